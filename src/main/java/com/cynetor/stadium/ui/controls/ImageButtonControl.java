/*
 * Builds an ImageView that scales its picture to fit, is clickable, and drops to half opacity
 * while pressed.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A tappable image that dims while pressed.
 */
public class ImageButtonControl extends ImageView
{
    public ImageButtonControl(Context context, int resId)
    {
        super(context);

        setScaleType(ScaleType.FIT_CENTER);
        // A resId of 0 leaves the view empty so an image can be set later.
        if (resId != 0)
            setImageResource(resId);
        // Clickable, so the pressed state and the dimming happen even without a listener.
        setClickable(true);
    }

    public static ImageButtonControl create(ViewGroup parent, int resId)
    {
        ImageButtonControl button = new ImageButtonControl(parent.getContext(), resId);
        parent.addView(button);
        return button;
    }

    public static ImageButtonControl create(ViewGroup parent, int resId, View.OnClickListener listener)
    {
        ImageButtonControl button = create(parent, resId);
        // A null listener leaves the view without a click listener.
        if (listener != null)
            button.setOnClickListener(listener);
        return button;
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Called whenever the drawable state changes, pressed state included, so the alpha follows
        // each press and release.
        setAlpha(isPressed() ? 0.5f : 1.0f);
    }
}
