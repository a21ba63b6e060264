// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.directions.Route.
package com.valrorio.meridian.maps.directions;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps from source to destination. The distance is the steps' sum and the expected travel time
 * is that distance at walking speed.
 */
public class Route {
    /** Metres per second. */
    public static final double WALKING_SPEED = 1.4;

    private final List<RouteStep> steps;
    private final double distance;

    public Route(List<RouteStep> steps) {
        this.steps = new ArrayList<>(steps);
        double sum = 0;
        for (RouteStep step : steps) {
            sum += step.getDistance();
        }
        distance = sum;
    }

    /** Metres. */
    public double getDistance() { return distance; }

    /** Seconds. */
    public double getExpectedTravelTime() { return distance / WALKING_SPEED; }

    public List<RouteStep> getSteps() { return steps; }
}
