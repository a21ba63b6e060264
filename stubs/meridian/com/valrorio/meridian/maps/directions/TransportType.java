// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.directions.TransportType.
package com.valrorio.meridian.maps.directions;

/**
 * WALKING may change level by stairs, escalator or elevator; ACCESSIBLE only by elevator.
 */
public enum TransportType {
    WALKING,
    ACCESSIBLE
}
