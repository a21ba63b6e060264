/*
 * Paints a filled triangle whose base is the top edge and whose apex touches the bottom centre, in
 * one colour that setBackColor can change.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pointer under the selected tab: a triangle pointing down from the top edge, as wide and
 * as high as the view.
 */
public class TabIndicatorControl extends View
{
    protected Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Path m_Path = new Path();

    public TabIndicatorControl(Context context, int backColor)
    {
        super(context);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(backColor);
    }

    public static TabIndicatorControl create(ViewGroup parent, int backColor)
    {
        TabIndicatorControl control = new TabIndicatorControl(parent.getContext(), backColor);
        parent.addView(control);
        return control;
    }

    public void setBackColor(int backColor)
    {
        m_Paint.setColor(backColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // One Path is reused and rebuilt on every draw, so it always matches the current size.
        // With w = 40 and h = 20, the apex is at (20, 20).
        m_Path.reset();
        m_Path.moveTo(0, 0);
        m_Path.lineTo(w, 0);
        m_Path.lineTo(w / 2.0f, h);
        m_Path.close();
        canvas.drawPath(m_Path, m_Paint);
    }
}
