/*
 * Wraps a caller-supplied TextView in a solid-coloured box. onMeasure sizes the box to the text
 * plus padding, within what the parent allows. doLayout places the text inside the horizontal
 * padding.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Screen;

/**
 * A coloured tag around a caller-made label: as wide as the text plus padding (at most the width
 * offered) and as high as the text plus padding.
 */
public class TextIndicatorControl extends BaseView
{
    protected int m_PaddingX = 12;
    protected int m_PaddingY = 6;

    protected TextView m_TextView;

    public TextIndicatorControl(Context context, TextView textView, int backColor)
    {
        super(context);

        m_TextView = textView;
        // The TextView becomes this control's child here, so it must not already have a parent.
        addView(m_TextView);
        setBackgroundColor(backColor);
    }

    public static TextIndicatorControl create(ViewGroup parent, TextView textView, int backColor)
    {
        TextIndicatorControl control = new TextIndicatorControl(parent.getContext(), textView, backColor);
        parent.addView(control);
        return control;
    }

    public void setText(CharSequence text)
    {
        m_TextView.setText(text);
        // requestLayout is needed because the box's size follows the text.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int paddingX = Screen.ddpX(m_PaddingX);
        int paddingY = Screen.ddpY(m_PaddingY);

        // With no width limit, the text measures at its natural width. Otherwise it may use at
        // most the offered width less both paddings, so it wraps instead of overflowing: 300
        // pixels offered with 12-pixel padding leave 276.
        int textSpec = 0;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            textSpec = MeasureSpec.makeMeasureSpec(Math.max(MeasureSpec.getSize(widthMeasureSpec) - paddingX * 2, 0), MeasureSpec.AT_MOST);
        m_TextView.measure(textSpec, 0);

        int width = m_TextView.getMeasuredWidth() + paddingX * 2;
        int height = m_TextView.getMeasuredHeight() + paddingY * 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void doLayout(int width, int height)
    {
        int paddingX = Screen.ddpX(m_PaddingX);
        int textW = Math.max(width - paddingX * 2, 0);
        // The text is given the full height here; the vertical padding added in onMeasure is not
        // subtracted in layout.
        m_TextView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        m_TextView.layout(paddingX, 0, paddingX + textW, height);
    }
}
