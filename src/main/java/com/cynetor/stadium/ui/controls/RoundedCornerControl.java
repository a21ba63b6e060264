/*
 * Backs a panel with a rounded solid or two-colour vertical gradient drawable built by Drawables,
 * and clips its children to the same rounded outline. Every fill setting (radius, corner mask,
 * colour or gradient pair) feeds updateBackground, which rebuilds the background when one of them
 * changes. dispatchDraw builds the clip path lazily from the current size and corners. A size or
 * corner change drops the path so it is rebuilt on the next draw.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Drawables;

/**
 * A panel filled with one colour or a vertical gradient, with the chosen corners rounded
 * (rounding in design units). Children added to it are clipped to the rounded shape and placed
 * by the caller.
 */
public class RoundedCornerControl extends BaseView
{
    /**
     * Corner flags, combined with |; the same values as Drawables.Rounding.
     */
    public static class Rounding
    {
        /**
         * Each single corner is its own bit, so the combinations below are plain unions and any
         * mask from 0 to 15 is a valid value.
         */
        public static final int NONE = 0;
        public static final int TOP_LEFT = 1;
        public static final int TOP_RIGHT = 2;
        public static final int BOTTOM_RIGHT = 4;
        public static final int BOTTOM_LEFT = 8;
        public static final int LEFT = TOP_LEFT | BOTTOM_LEFT;
        public static final int RIGHT = TOP_RIGHT | BOTTOM_RIGHT;
        public static final int TOP = TOP_LEFT | TOP_RIGHT;
        public static final int BOTTOM = BOTTOM_LEFT | BOTTOM_RIGHT;
        public static final int ALL = TOP_LEFT | TOP_RIGHT | BOTTOM_RIGHT | BOTTOM_LEFT;
    }

    /**
     * Radius in design units, fixed at construction; a value of 0 skips the child clip entirely.
     */
    protected int m_Rounding;
    protected int m_Corners = Rounding.ALL;
    protected int m_BackColor;
    /**
     * When non-null, this holds the top and bottom colours in that order and takes precedence over
     * m_BackColor.
     */
    protected int[] m_GradientColors;
    protected Path m_ClipPath;

    public RoundedCornerControl(Context context, int rounding, int backColor)
    {
        super(context);

        m_Rounding = rounding;
        m_BackColor = backColor;
        updateBackground();
    }

    public static RoundedCornerControl create(ViewGroup parent, int rounding, int backColor)
    {
        RoundedCornerControl control = new RoundedCornerControl(parent.getContext(), rounding, backColor);
        parent.addView(control);
        return control;
    }

    public void setCorners(int corners)
    {
        if (m_Corners != corners)
        {
            m_Corners = corners;
            // The cached clip was built for the old corners, so it is discarded.
            m_ClipPath = null;
            updateBackground();
        }
    }

    /**
     * A solid fill; replaces any gradient.
     */
    public void setBackColor(int backColor)
    {
        m_BackColor = backColor;
        m_GradientColors = null;
        updateBackground();
    }

    /**
     * A top-to-bottom gradient fill.
     */
    public void setGradientColors(int topColor, int bottomColor)
    {
        // m_BackColor is left as it is but is ignored while a gradient is set.
        m_GradientColors = new int[] {topColor, bottomColor};
        updateBackground();
    }

    protected void updateBackground()
    {
        if (m_GradientColors != null)
            Drawables.setVerticalGradient(this, m_GradientColors[0], m_GradientColors[1], m_Rounding, m_Corners);
        else
            Drawables.setRounded(this, m_BackColor, m_Rounding, m_Corners);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached clip path holds the old width and height.
        m_ClipPath = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Clipping is skipped when there is no radius, no rounded corner, or no child to draw over
        // the background.
        if (m_Rounding != 0 && m_Corners != Rounding.NONE && getChildCount() > 0)
        {
            if (m_ClipPath == null)
            {
                m_ClipPath = new Path();
                m_ClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                        Drawables.createRoundings(m_Rounding, m_Corners), Path.Direction.CW);
            }
            // save and restore confine the clip to the children so it does not carry into any
            // drawing that follows.
            canvas.save();
            canvas.clipPath(m_ClipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
        else
        {
            super.dispatchDraw(canvas);
        }
    }
}
