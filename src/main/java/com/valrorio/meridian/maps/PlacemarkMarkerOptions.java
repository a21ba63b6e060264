/*
 * Holds the icon colour, text colour and text size that PlacemarkMarker uses in place of the
 * placemark's own values. Instances come only from fromPlacemark, which copies the placemark
 * colour into both colours and starts at the default text size.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;

import java.io.Serializable;

public class PlacemarkMarkerOptions implements Serializable {
    private int iconColor, textColor;
    private float textSize;

    /**
     * A null placemark leaves all three fields at zero, which is a fully transparent colour and a
     * zero text size.
     */
    private PlacemarkMarkerOptions(Placemark placemark) {
        if (placemark != null) {
            this.iconColor = placemark.getColor();
            this.textColor = placemark.getColor();
            this.textSize = PlacemarkMarker.DEFAULT_TEXT_SIZE;
        }
    }

    protected static PlacemarkMarkerOptions fromPlacemark(Placemark placemark) {
        return new PlacemarkMarkerOptions(placemark);
    }

    public int getIconColor() {
        return iconColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setIconColor(int color) {
        this.iconColor = color;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * The size is kept in pixels: the dp value is converted on the way in, and getTextSize returns
     * the converted figure.
     */
    public void setTextSizeInDP(float textSizeInDP) {
        this.textSize = Dev.get().dpToPix(textSizeInDP);
    }
}
