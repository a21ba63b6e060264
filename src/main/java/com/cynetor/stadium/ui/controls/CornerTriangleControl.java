/*
 * Fills a right triangle of side m_TriangleHeight in each corner selected by the Corners bit mask,
 * over a solid back colour. Each triangle has its right angle on the inner corner of a t-by-t
 * square and its hypotenuse cutting off the outer corner. All selected triangles go into one Path
 * and are drawn with one drawPath call. Nothing but the background shows until setTriangleHeight
 * sets a positive height.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * The folds of a ribbon: in each chosen corner a right triangle of the triangle height (pixels),
 * with its right angle toward the inside, so it joins the ribbon edge to the panel edge. The
 * rest of the view shows the back colour.
 */
public class CornerTriangleControl extends View
{
    /**
     * Bit flags combined with |. For example, TOP_LEFT | BOTTOM_LEFT is 9 and marks both left
     * corners.
     */
    public static class Corners
    {
        public static final int NONE = 0;
        public static final int TOP_LEFT = 1;
        public static final int TOP_RIGHT = 2;
        public static final int BOTTOM_RIGHT = 4;
        public static final int BOTTOM_LEFT = 8;
    }

    protected int m_Corners;
    /**
     * Pixels. It stays 0 until setTriangleHeight, so no triangles are drawn.
     */
    protected int m_TriangleHeight;
    protected Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Path m_Path = new Path();

    public CornerTriangleControl(Context context, int color, int backColor, int corners)
    {
        super(context);

        m_Corners = corners;
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(color);
        setBackgroundColor(backColor);
    }

    public static CornerTriangleControl create(ViewGroup parent, int color, int backColor, int corners)
    {
        CornerTriangleControl control = new CornerTriangleControl(parent.getContext(), color, backColor, corners);
        parent.addView(control);
        return control;
    }

    public void setTriangleHeight(int height)
    {
        // An unchanged height skips the redraw.
        if (m_TriangleHeight != height)
        {
            m_TriangleHeight = height;
            invalidate();
        }
    }

    public void setColor(int color)
    {
        m_Paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int t = m_TriangleHeight;
        int w = getWidth();
        int h = getHeight();
        // The background has already been drawn by super, so a height of zero or less shows only
        // the back colour.
        if (t <= 0)
            return;

        // Reset so triangles from an earlier draw do not pile up in the reused path.
        m_Path.reset();
        if ((m_Corners & Corners.TOP_LEFT) != 0)
            addTriangle(t, t, 0, t, t, 0);
        if ((m_Corners & Corners.TOP_RIGHT) != 0)
            addTriangle(w - t, t, w, t, w - t, 0);
        if ((m_Corners & Corners.BOTTOM_RIGHT) != 0)
            addTriangle(w - t, h - t, w, h - t, w - t, h);
        if ((m_Corners & Corners.BOTTOM_LEFT) != 0)
            addTriangle(t, h - t, 0, h - t, t, h);
        canvas.drawPath(m_Path, m_Paint);
    }

    private void addTriangle(float x0, float y0, float x1, float y1, float x2, float y2)
    {
        m_Path.moveTo(x0, y0);
        m_Path.lineTo(x1, y1);
        m_Path.lineTo(x2, y2);
        m_Path.close();
    }
}
