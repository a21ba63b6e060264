/*
 * Draws a fixed-height category header row: a gradient panel with rounded top corners, inset by
 * the outer gutter, and a white title label vertically centred inside it. onMeasure takes the full
 * offered width and derives the height from m_ContentHeight. update sets the title text and
 * relayouts.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class CategoryView extends BaseView {

    protected View m_BackPanel;
    protected TextView m_TitleView = null;

    protected int m_BackPanelRadius = 5;

    protected int m_ContentHeight = 60;
    protected int m_OuterGutterX = 10;
    protected int m_InnerGutterX = 20;

    public CategoryView(Context context) {
        super(context);

        m_BackPanel = new View(context);
        Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, 5, Drawables.Rounding.TOP);
        addView(m_BackPanel);

        m_TitleView = Utils.Label.create(this, "", 20, Color.WHITE, 18, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The height spec is ignored, so the row height stays the same whatever its parent offers.
        setMeasuredDimension(contentWidth, Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight)));
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x  = 0;
        int y  = 0;
        int w  = contentWidth;
        int h  = contentHeight;

        //
        // Layout back panel
        //

        x = x + Screen.ddpX(m_OuterGutterX);
        // Example: with a 1080 px width and a gutter that scales to 30 px, the panel spans x=30 to
        // 1050.
        w = Math.max((w - Screen.ddpX(m_OuterGutterX) * 2), 0);
        m_BackPanel.layout(x, y,x + w, y + h);

        //
        // Layout title
        //

        x = x + Screen.ddpX(m_InnerGutterX);
        // Only the left inner gutter is taken off, so the title may extend to the panel's right
        // edge.
        w = Math.max((w - Screen.ddpX(m_InnerGutterX)), 0);

        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int titleHeight = m_TitleView.getMeasuredHeight();
        // Centres the title vertically. Example: a 180 px row with a 60 px title puts its top at
        // y+60.
        m_TitleView.layout(x, y + ((h - titleHeight) / 2), x + w, y + ((h - titleHeight) / 2) + titleHeight);
    }

    public void update(String title) {
        m_TitleView.setText(title);
        doLayout();
    }
}
