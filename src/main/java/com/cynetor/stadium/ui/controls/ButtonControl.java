/*
 * Builds a rounded push button whose title label spans the width inside side padding, while any
 * other child views are centred at their own size. onMeasure takes the offered width, or the title
 * width plus padding when the width is unconstrained. Height comes from m_ContentH unless the
 * parent gives an exact height. doLayout first centres the extra children, then stretches the
 * title over the padded box. setButtonEnabled keeps the back colour in step with the enabled
 * state.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * A full-width rounded push button with a centred title. It takes the width it is offered and
 * m_ContentH design pixels of height unless the height is given exactly. Other views (a progress
 * spinner) may be added on top; they are centred.
 */
public class ButtonControl extends RoundedCornerControl
{
    protected static final int ENABLED_COLOR = 0xFF0180B3;
    protected static final int DISABLED_COLOR = 0xFFA5ACAF;

    /**
     * Design pixels. onMeasure passes this through Utils.AppView.getViewHeight and then
     * Screen.ddpY, and uses it only when the height spec is not EXACTLY.
     */
    public int m_ContentH = 80;
    protected int m_PaddingX = 20;

    protected TextView m_TitleView;

    public ButtonControl(Context context, String title, View.OnClickListener listener)
    {
        this(context, title, 0xFFFFFFFF, listener);
    }

    /**
     * titleColor is the colour of the title text.
     */
    public ButtonControl(Context context, String title, int titleColor, View.OnClickListener listener)
    {
        super(context, 5, ENABLED_COLOR);

        m_TitleView = Utils.Label.create(this, title, 28, titleColor, 16, Gravity.CENTER);
        setOnClickListener(listener);
    }

    public static ButtonControl create(ViewGroup parent, String title, View.OnClickListener listener)
    {
        ButtonControl button = new ButtonControl(parent.getContext(), title, listener);
        parent.addView(button);
        return button;
    }

    public void setTitle(CharSequence title)
    {
        m_TitleView.setText(title);
        // A new title can change the measured width in unspecified mode, so a new layout pass is
        // requested. doLayout() also re-places the title at once.
        requestLayout();
        doLayout();
    }

    /**
     * A disabled button is grey and takes no taps.
     */
    public void setButtonEnabled(boolean enabled)
    {
        // A disabled View ignores taps, so only the colour needs switching by hand.
        setEnabled(enabled);
        setBackColor(enabled ? ENABLED_COLOR : DISABLED_COLOR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A spec of 0 means UNSPECIFIED with size 0, so this yields the title's natural width.
        m_TitleView.measure(0, 0);

        int paddingX = Screen.ddpX(m_PaddingX);
        // If ddpX returned its input, a 200 px title in an unconstrained parent would give 200 +
        // 20 * 2 = 240.
        int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
                ? m_TitleView.getMeasuredWidth() + paddingX * 2
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                ? MeasureSpec.getSize(heightMeasureSpec)
                : Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void doLayout(int width, int height)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // The title is placed separately below, over the full padded width.
            if (child == m_TitleView)
                continue;
            child.measure(0, 0);
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Integer halves round down: width 101 with a 40 px child gives cx = 30.
            int cx = (width - cw) / 2;
            int cy = (height - ch) / 2;
            child.layout(cx, cy, cx + cw, cy + ch);
        }

        int paddingX = Screen.ddpX(m_PaddingX);
        // Clamped so a button narrower than twice the padding gives the title a zero width, not a
        // negative one.
        int titleW = Math.max(width - paddingX * 2, 0);
        m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        m_TitleView.layout(paddingX, 0, paddingX + titleW, height);
    }
}
