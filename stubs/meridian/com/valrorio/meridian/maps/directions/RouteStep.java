// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.directions.RouteStep.
package com.valrorio.meridian.maps.directions;

/**
 * One leg of a route: a walk on one map or a change of level.
 */
public class RouteStep {
    private final double distance;

    public RouteStep(double distance) {
        this.distance = distance;
    }

    /** Metres. */
    public double getDistance() { return distance; }
}
