// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.Marker.
package com.valrorio.meridian.maps;

import android.graphics.Bitmap;

/**
 * Something shown at a point of a map. Subclasses supply the bitmap.
 */
public abstract class Marker {
    private float x;
    private float y;
    private final float anchorX;
    private final float anchorY;
    private final float rotation;
    private String name;
    private boolean showsCallout;
    private MarkerListener listener;

    /**
     * Anchored at its centre, unrotated.
     */
    protected Marker(float x, float y) {
        this(x, y, 0.5f, 0.5f, 0f);
    }

    /**
     * The anchor is the fraction of the bitmap's width and height that sits on the point.
     */
    protected Marker(float x, float y, float anchorX, float anchorY, float rotation) {
        this.x = x;
        this.y = y;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.rotation = rotation;
    }

    public abstract Bitmap getBitmap();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * A plain marker has no callout text of its own.
     */
    public String getCalloutText() {
        return null;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        if (listener != null) {
            listener.onMarkerMoved(this);
        }
    }

    public void setShowsCallout(boolean showsCallout) {
        this.showsCallout = showsCallout;
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }
}
