package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.cynetor.stadium.utils.Screen;

/**
 * A dotted divider along the longer side of the view: stretches of spaceLength design pixels in
 * the space colour alternate with dots of dotLength in the dot colour, starting with a space.
 */
public class DotControl extends View
{
    protected int m_SpaceLength;
    protected int m_DotLength;
    protected Paint m_Paint = new Paint();

    public DotControl(Context context, int spaceLength, int dotLength, int spaceColor, int dotColor)
    {
        super(context);

        m_SpaceLength = spaceLength;
        m_DotLength = dotLength;
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(dotColor);
        setBackgroundColor(spaceColor);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        boolean vertical = h >= w;
        int length = vertical ? h : w;
        int space = vertical ? Screen.ddpY(m_SpaceLength) : Screen.ddpX(m_SpaceLength);
        int dot = Math.max(vertical ? Screen.ddpY(m_DotLength) : Screen.ddpX(m_DotLength), 1);

        for (int p = space; p < length; p += space + dot)
        {
            int e = Math.min(p + dot, length);
            if (vertical)
                canvas.drawRect(0, p, w, e, m_Paint);
            else
                canvas.drawRect(p, 0, e, h, m_Paint);
        }
    }
}
