/*
 * Shows a progress spinner with a wrapping status line beneath it, and centres the pair vertically
 * as one block. onMeasure reports the natural size of the stacked pair. doLayout works both
 * children out again for the actual size: the text spans the full width less the side gutters.
 * When the text is empty, the gap between spinner and text is dropped so the spinner sits alone in
 * the middle.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * A spinner with a status text below it, both centred in the control. Callers lay it over the
 * whole content area and show or hide it.
 */
public class LoadingControl extends BaseView
{
    /**
     * Design units, scaled per axis through Screen before use: m_OuterGutterX insets the text from
     * each side, and m_InnerGutterY separates the spinner from the text.
     */
    protected int m_OuterGutterX = 20;
    protected int m_InnerGutterY = 20;

    protected ProgressBar m_ProgressBar;
    protected TextView m_TextView;

    public LoadingControl(Context context, String text)
    {
        super(context);

        m_ProgressBar = Utils.Progress.create(this);
        m_TextView = Utils.Label.create(this, text, 22, 0xFF191919, 16, Gravity.CENTER, true);
    }

    public static LoadingControl create(ViewGroup parent, String text)
    {
        LoadingControl control = new LoadingControl(parent.getContext(), text);
        parent.addView(control);
        return control;
    }

    public void setText(CharSequence text)
    {
        m_TextView.setText(text);
        doLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A spec of 0 is UNSPECIFIED, so both children report their natural size. The desired size
        // stacks them with the inner gutter between, and resolveSize fits that into the parent's
        // spec.
        m_ProgressBar.measure(0, 0);
        m_TextView.measure(0, 0);

        int width = Math.max(m_ProgressBar.getMeasuredWidth(), m_TextView.getMeasuredWidth());
        int height = m_ProgressBar.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY) + m_TextView.getMeasuredHeight();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void doLayout(int width, int height)
    {
        int gutterX = Screen.ddpX(m_OuterGutterX);
        int textW = Math.max(width - gutterX * 2, 0);

        m_ProgressBar.measure(0, 0);
        int progressW = m_ProgressBar.getMeasuredWidth();
        int progressH = m_ProgressBar.getMeasuredHeight();

        // Empty or null text counts as absent: the text gets no height and no gutter, so the block
        // is the spinner alone.
        boolean hasText = m_TextView.getText() != null && m_TextView.getText().length() > 0;
        int textH = 0;
        if (hasText)
        {
            // The text is measured EXACTLY at the gutter-inset width so long text wraps; a height
            // spec of 0 leaves its height free.
            m_TextView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
            textH = m_TextView.getMeasuredHeight();
        }
        int gutterY = hasText ? Screen.ddpY(m_InnerGutterY) : 0;

        // This centres the whole block. With height 600, spinner 48, gutter 20 and text 40 pixels,
        // y = (600 - 48 - 20 - 40) / 2 = 246, and the text starts at 246 + 48 + 20 = 314.
        int y = (height - progressH - gutterY - textH) / 2;
        int x = (width - progressW) / 2;
        m_ProgressBar.layout(x, y, x + progressW, y + progressH);

        y += progressH + gutterY;
        m_TextView.layout(gutterX, y, gutterX + textW, y + textH);
    }
}
