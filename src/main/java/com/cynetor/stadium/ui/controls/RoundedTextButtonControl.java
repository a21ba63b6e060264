/*
 * A clickable rounded panel with radius 5 that holds one centred label. onMeasure decides the
 * button's size, and doLayout gives the label the full height between the side paddings.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * A rounded button with a centred title of the given size and colours. Unless given exactly, its
 * height is m_ContentH design pixels; offered no width it is as wide as the title plus padding.
 */
public class RoundedTextButtonControl extends RoundedCornerControl
{
    public int m_ContentH = 80;
    protected int m_PaddingX = 20;

    protected TextView m_TitleView;

    public RoundedTextButtonControl(Context context, String title, int size, int textColor, int backColor, View.OnClickListener listener)
    {
        super(context, 5, backColor);

        m_TitleView = Utils.Label.create(this, title, size, textColor, 16, Gravity.CENTER);
        setOnClickListener(listener);
    }

    public void setTitle(CharSequence title)
    {
        m_TitleView.setText(title);
        // requestLayout is needed because the title's natural width feeds onMeasure when the width
        // is unspecified.
        requestLayout();
        doLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        m_TitleView.measure(0, 0);

        // Only an UNSPECIFIED width shrinks the button to the title; under AT_MOST or EXACTLY it
        // takes the whole offered width.
        int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
                ? m_TitleView.getMeasuredWidth() + Screen.ddpX(m_PaddingX) * 2
                : MeasureSpec.getSize(widthMeasureSpec);
        // Only an EXACTLY height is honoured. Otherwise the fixed content height is used, even
        // where it exceeds an AT_MOST limit.
        int height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                ? MeasureSpec.getSize(heightMeasureSpec)
                : Screen.ddpY(m_ContentH);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void doLayout(int width, int height)
    {
        int paddingX = Screen.ddpX(m_PaddingX);
        int titleW = Math.max(width - paddingX * 2, 0);
        // The label fills the full height, so its centre gravity centres the text vertically as
        // well as horizontally.
        m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        m_TitleView.layout(paddingX, 0, paddingX + titleW, height);
    }
}
