/*
 * Adds factory methods to the rounded panel; the corner mask stays at its default of all four
 * corners.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A panel with all four corners rounded (design units), filled with one colour or a vertical
 * gradient.
 */
public class RoundedRectControl extends RoundedCornerControl
{
    public RoundedRectControl(Context context, int rounding, int backColor)
    {
        super(context, rounding, backColor);
    }

    public static RoundedRectControl create(ViewGroup parent, int rounding, int backColor)
    {
        RoundedRectControl control = new RoundedRectControl(parent.getContext(), rounding, backColor);
        parent.addView(control);
        return control;
    }

    public static RoundedRectControl create(ViewGroup parent, int rounding, int topColor, int bottomColor)
    {
        // The control is built first with the top colour as a solid fill and then switched to the
        // gradient, so both colours are in place before the caller gets it.
        RoundedRectControl control = create(parent, rounding, topColor);
        control.setGradientColors(topColor, bottomColor);
        return control;
    }
}
