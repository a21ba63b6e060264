// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.directions.DirectionsDestination.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

public class DirectionsDestination extends Endpoint {
    private DirectionsDestination(EditorKey placemarkKey, EditorKey mapKey, PointF point) {
        super(placemarkKey, mapKey, point);
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsDestination(placemarkKey, null, null);
    }

    public static DirectionsDestination forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsDestination(null, mapKey, point);
    }
}
