// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.directions.DirectionsResponse.
package com.valrorio.meridian.maps.directions;

import java.util.List;

/**
 * The routes found, best first; empty when the destination cannot be reached.
 */
public class DirectionsResponse {
    private final List<Route> routes;

    DirectionsResponse(List<Route> routes) {
        this.routes = routes;
    }

    public List<Route> getRoutes() { return routes; }
}
