// Stand-in for the Meridian SDK's com.valrorio.meridian.location.MeridianLocation.
package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;
import java.util.Date;

/**
 * A point on a map, stamped with the time it was created. The point is kept as two floats because
 * PointF is not Serializable.
 */
public class MeridianLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    private EditorKey map;
    private boolean hasPoint;
    private float x;
    private float y;
    private final long timestamp = System.currentTimeMillis();

    public EditorKey getMap() { return map; }
    public void setMap(EditorKey map) { this.map = map; }

    /**
     * A new PointF each call; null until a point is set.
     */
    public PointF getPoint() {
        return hasPoint ? new PointF(x, y) : null;
    }

    public void setPoint(PointF point) {
        hasPoint = point != null;
        if (hasPoint) {
            x = point.x;
            y = point.y;
        }
    }

    public Date getTimestamp() {
        return new Date(timestamp);
    }

    public long getAgeMillis() {
        return System.currentTimeMillis() - timestamp;
    }
}
