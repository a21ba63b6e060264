// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.directions.DirectionsSource.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

public class DirectionsSource extends Endpoint {
    private DirectionsSource(EditorKey placemarkKey, EditorKey mapKey, PointF point) {
        super(placemarkKey, mapKey, point);
    }

    public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsSource(placemarkKey, null, null);
    }

    public static DirectionsSource forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsSource(null, mapKey, point);
    }
}
