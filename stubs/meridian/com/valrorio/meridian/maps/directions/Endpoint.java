// Part of the Meridian SDK stand-in: what DirectionsSource and DirectionsDestination hold.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Either a placemark (by key) or a point on a map.
 */
abstract class Endpoint {
    final EditorKey placemarkKey;
    final EditorKey mapKey;
    final PointF point;

    Endpoint(EditorKey placemarkKey, EditorKey mapKey, PointF point) {
        this.placemarkKey = placemarkKey;
        this.mapKey = mapKey;
        this.point = point != null ? new PointF(point.x, point.y) : null;
    }
}
