/*
 * Shows a single card holding an accessible-routes checkbox and a line explaining it. Each toggle
 * is written straight to Settings, and activate copies the stored value back into the box.
 * doLayout places the header bar, then sizes the card from the measured heights of its two texts.
 */
package com.cynetor.stadium.ui.profile;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * The user's settings: whether routes inside the stadium use accessible paths (the walking times
 * and directions of the explore and food panels follow it).
 */
public class ProfileSettingsPanel extends ContentPanel
{
    /**
     * These are dp values, converted to pixels with Screen.ddpX/ddpY in doLayout.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 25;
    protected static final int m_InnerGutter = 15;

    protected View m_BackPanel;
    protected CheckBox m_AccessibleCheck;
    protected TextView m_AccessibleInfo;

    public ProfileSettingsPanel(Context context)
    {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Settings");

        m_BackPanel = RoundedRectControl.create(this, 5, 0xFFFFFFFF);
        m_AccessibleCheck = Utils.Check.create(this, "Use accessible routes", 24, 0xFF191919, 16, true);
        m_AccessibleInfo = Utils.Label.create(this, "Directions and walking times inside the stadium use paths without stairs or escalators.", 18, 0xFF7F7F7F, 6, true);

        m_AccessibleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The setChecked call in activate also fires this whenever it changes the box,
                // which writes back the value it has just read.
                Settings.getInstance().setUseAccessible(isChecked);
            }
        });
    }

    @Override
    public void activate()
    {
        super.activate();

        // Shows the stored value each time the panel is shown.
        m_AccessibleCheck.setChecked(Settings.getInstance().getUseAccessible());
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int w = contentWidth;
        int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, w, headerH);

        int x = Screen.ddpX(m_OuterGutterX);
        int y = headerH + Screen.ddpY(m_OuterGutterY);
        // Both widths are clamped at 0. For example, with w = 1080, x = 40 and inner = 30, cardW
        // is 1000 and textW is 940.
        int cardW = Math.max(w - x * 2, 0);
        int inner = Screen.ddpX(m_InnerGutter);
        int textW = Math.max(cardW - inner * 2, 0);

        m_AccessibleCheck.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
        m_AccessibleInfo.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
        int checkH = m_AccessibleCheck.getMeasuredHeight(), infoH = m_AccessibleInfo.getMeasuredHeight();

        // The card's height is both texts plus an inner gutter above and below, so the text keeps
        // that margin inside the card.
        m_BackPanel.layout(x, y, x + cardW, y + checkH + infoH + inner * 2);
        y += inner;
        m_AccessibleCheck.layout(x + inner, y, x + inner + textW, y + checkH);
        y += checkH;
        m_AccessibleInfo.layout(x + inner, y, x + inner + textW, y + infoH);
    }
}
