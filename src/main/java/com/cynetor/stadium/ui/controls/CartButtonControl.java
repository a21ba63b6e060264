/*
 * Lays out a pill holding a "View Cart" label and a price label side by side, centred as a pair.
 * The width is the two texts plus a gutter and side padding, limited by the parent through
 * resolveSize. The height is the exact one given, or m_ContentH scaled. update changes the price
 * and asks for a new measure, because the width follows the text.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * The header's cart button: a rounded pill with "View Cart" and the cart total. Its width
 * follows the texts; its height is the one given (or m_ContentH design pixels).
 */
public class CartButtonControl extends RoundedCornerControl
{
    public int m_ContentH = 60;
    protected int m_PaddingX = 20;
    protected int m_InnerGutterX = 12;

    protected TextView m_TitleView;
    protected TextView m_PriceView;

    public CartButtonControl(Context context, int backColor, int textColor, int rounding, View.OnClickListener listener)
    {
        super(context, rounding, backColor);

        m_TitleView = Utils.Label.create(this, "View Cart", 24, textColor, 6, Gravity.CENTER);
        m_PriceView = Utils.Label.create(this, "", 24, textColor, 16, Gravity.CENTER);
        setOnClickListener(listener);
    }

    /**
     * price is the formatted cart total.
     */
    public void update(String price)
    {
        m_PriceView.setText(price);
        // The price width feeds into the measured width, so a new layout pass is needed.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        m_TitleView.measure(0, 0);
        m_PriceView.measure(0, 0);

        // If ddpX returned its input, a 100 px title and a 60 px price would give 100 + 12 + 60 +
        // 40 = 212.
        int width = m_TitleView.getMeasuredWidth() + Screen.ddpX(m_InnerGutterX) + m_PriceView.getMeasuredWidth()
                + Screen.ddpX(m_PaddingX) * 2;
        // Unlike ButtonControl, m_ContentH here is scaled directly, without
        // Utils.AppView.getViewHeight.
        int height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                ? MeasureSpec.getSize(heightMeasureSpec)
                : Screen.ddpY(m_ContentH);

        // resolveSize keeps the content width under AT_MOST, unless the parent's limit is smaller,
        // and takes the parent's size under EXACTLY.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }

    @Override
    protected void doLayout(int width, int height)
    {
        m_TitleView.measure(0, 0);
        m_PriceView.measure(0, 0);
        int titleW = m_TitleView.getMeasuredWidth();
        int priceW = m_PriceView.getMeasuredWidth();
        int gutter = Screen.ddpX(m_InnerGutterX);

        // When the given width is less than the texts need, x is negative and the pair spills past
        // both edges equally.
        int x = (width - titleW - gutter - priceW) / 2;
        int titleH = m_TitleView.getMeasuredHeight();
        // Each label is centred vertically on its own, so labels of different heights still share
        // a centre line.
        int y = (height - titleH) / 2;
        m_TitleView.layout(x, y, x + titleW, y + titleH);

        x += titleW + gutter;
        int priceH = m_PriceView.getMeasuredHeight();
        y = (height - priceH) / 2;
        m_PriceView.layout(x, y, x + priceW, y + priceH);
    }
}
