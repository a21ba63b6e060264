/*
 * Draws an anti-aliased filled oval across the whole view, in the colour given to setCircleColor.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle (an oval in a non-square view).
 */
public class CircleControl extends View
{
    protected Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleControl(Context context)
    {
        super(context);
        m_Paint.setStyle(Paint.Style.FILL);
        // Colour 0 is fully transparent, so nothing shows until setCircleColor is called.
        m_Paint.setColor(0);
    }

    public void setCircleColor(int color)
    {
        m_Paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawOval(0, 0, getWidth(), getHeight(), m_Paint);
    }
}
