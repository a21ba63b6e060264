// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.MapButton.
package com.valrorio.meridian.maps;

import android.content.Context;
import android.widget.ImageButton;

/**
 * A map control button showing one icon.
 */
public class MapButton extends ImageButton {
    public MapButton(Context context, int iconResource) {
        super(context);
        setIconResource(iconResource);
    }

    public void setIconResource(int iconResource) {
        setImageResource(iconResource);
    }
}
