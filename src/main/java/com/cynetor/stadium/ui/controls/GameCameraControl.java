/*
 * Builds a rounded camera chip whose label is the given title, or "Cam " and the camera number
 * when the title is null or empty. setCamera and the constructor both rebuild the label through
 * updateTitle. setSelected switches the back colour and keeps the flag that getSelected returns.
 * The width follows the label plus padding, and the height is at least m_ContentH scaled.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * A camera choice in the player: a rounded button with the camera's title (or "Cam" and its
 * number when the feed has no name), highlighted while selected.
 */
public class GameCameraControl extends RoundedCornerControl
{
    protected static final int SELECTED_COLOR = 0xFF0D87BF;
    protected static final int NORMAL_COLOR = 0xCC2E3326;

    public int m_ContentH = 60;
    protected int m_PaddingX = 15;

    protected String m_Title;
    /**
     * Shown only in the fallback label, and 0 until setCamera is called.
     */
    protected int m_Camera;
    protected boolean m_Selected;
    protected TextView m_TitleView;

    public GameCameraControl(Context context, String title)
    {
        super(context, 5, NORMAL_COLOR);

        m_Title = title;
        m_TitleView = Utils.Label.create(this, "", 22, 0xFFFFFFFF, 16, Gravity.CENTER);
        updateTitle();
    }

    /**
     * The camera's number as shown to the user (from 1).
     */
    public void setCamera(int camera)
    {
        m_Camera = camera;
        updateTitle();
    }

    @Override
    public void setSelected(boolean selected)
    {
        // Super keeps the View's own selected state, and m_Selected mirrors it for getSelected().
        super.setSelected(selected);
        m_Selected = selected;
        setBackColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
    }

    public boolean getSelected()
    {
        return m_Selected;
    }

    protected void updateTitle()
    {
        // A title of "" or null gives, for example, "Cam 2" after setCamera(2). requestLayout
        // follows because the width depends on the text.
        m_TitleView.setText((m_Title != null && m_Title.length() > 0) ? m_Title : "Cam " + m_Camera);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        m_TitleView.measure(0, 0);
        int width = m_TitleView.getMeasuredWidth() + Screen.ddpX(m_PaddingX) * 2;
        // The label's height wins if it is taller than the scaled m_ContentH. resolveSize then
        // applies the parent's limits on each axis.
        int height = Math.max(m_TitleView.getMeasuredHeight(), Screen.ddpY(m_ContentH));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void doLayout(int width, int height)
    {
        // The label fills the whole chip, and its centre gravity places the text.
        m_TitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        m_TitleView.layout(0, 0, width, height);
    }
}
