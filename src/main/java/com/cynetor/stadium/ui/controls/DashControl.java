/*
 * Paints rectangles of m_DashLength pixels, m_GapLength apart, along the view's longer side and
 * across its whole thickness.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dashed line along the longer side of the view, as thick as the shorter side. Dash and gap
 * lengths are in pixels.
 */
public class DashControl extends View
{
    protected int m_DashLength;
    protected int m_GapLength;
    protected Paint m_Paint = new Paint();

    public DashControl(Context context, int color, int dashLength, int gapLength)
    {
        super(context);

        // A dash of at least 1 keeps the loop step positive so the loop ends, and the gap is never
        // negative.
        m_DashLength = Math.max(dashLength, 1);
        m_GapLength = Math.max(gapLength, 0);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(color);
    }

    public static DashControl create(ViewGroup parent, int color, int dashLength, int gapLength)
    {
        DashControl control = new DashControl(parent.getContext(), color, dashLength, gapLength);
        parent.addView(control);
        return control;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // A square view is drawn as vertical.
        boolean vertical = h >= w;
        int length = vertical ? h : w;

        for (int p = 0; p < length; p += m_DashLength + m_GapLength)
        {
            // With length 25, dash 4 and gap 3, dashes start at 0, 7, 14 and 21, and the last one
            // is cut to end at 25.
            int e = Math.min(p + m_DashLength, length);
            if (vertical)
                canvas.drawRect(0, p, w, e, m_Paint);
            else
                canvas.drawRect(p, 0, e, h, m_Paint);
        }
    }
}
