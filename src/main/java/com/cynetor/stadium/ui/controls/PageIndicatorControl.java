/*
 * Draws one filled circle per page in a horizontal row centred in the view, and colours the dot at
 * the selected index differently. setPageCount and setSelectedPage store state and invalidate only
 * when a value changes, so onDraw repaints from those two fields alone.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.cynetor.stadium.utils.Screen;

/**
 * A row of dots, one per page, with the selected page's dot highlighted. Its natural size is the
 * row of dots with a dot's gap around it.
 */
public class PageIndicatorControl extends View
{
    protected int m_DotSize = 12;
    protected int m_DotGap = 12;
    protected int m_SelectedColor = 0xFF0180B3;
    protected int m_NormalColor = 0xFFA5ACAF;

    protected int m_PageCount;
    protected int m_SelectedPage;
    protected Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicatorControl(Context context)
    {
        super(context);
        m_Paint.setStyle(Paint.Style.FILL);
    }

    public void setPageCount(int count)
    {
        if (m_PageCount != count)
        {
            // A negative count is stored as 0. The selection is pulled back to the last page, or
            // to 0, so it stays within the new count.
            m_PageCount = Math.max(count, 0);
            if (m_SelectedPage >= m_PageCount)
                m_SelectedPage = Math.max(m_PageCount - 1, 0);
            invalidate();
        }
    }

    public void setSelectedPage(int page)
    {
        if (m_SelectedPage != page)
        {
            m_SelectedPage = page;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int dot = Screen.ddpY(m_DotSize);
        int gap = Screen.ddpY(m_DotGap);
        // The natural width puts a gap before, between and after the dots. Three pages with
        // 12-pixel dots and 12-pixel gaps give 3*12 + 4*12 = 84, and no pages measure 0 wide.
        int width = (m_PageCount > 0) ? m_PageCount * dot + (m_PageCount + 1) * gap : 0;
        int height = dot + gap * 2;

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (m_PageCount <= 0)
            return;

        int dot = Screen.ddpY(m_DotSize);
        int gap = Screen.ddpY(m_DotGap);
        // The drawn row counts only the gaps between dots, so centring it turns the outer gaps
        // into margins. x starts at the first dot's centre, one radius in from the row's left
        // edge.
        int rowW = m_PageCount * dot + (m_PageCount - 1) * gap;
        float radius = dot / 2.0f;
        float x = (getWidth() - rowW) / 2.0f + radius;
        float y = getHeight() / 2.0f;

        for (int i = 0; i < m_PageCount; i++)
        {
            m_Paint.setColor(i == m_SelectedPage ? m_SelectedColor : m_NormalColor);
            canvas.drawCircle(x, y, radius, m_Paint);
            x += dot + gap;
        }
    }
}
