// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.MarkerListener.
package com.valrorio.meridian.maps;

/**
 * Told when a marker moves, so whoever shows it can follow.
 */
public interface MarkerListener {
    void onMarkerMoved(Marker marker);
}
