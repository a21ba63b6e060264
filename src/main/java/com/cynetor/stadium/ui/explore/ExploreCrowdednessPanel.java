/*
 * Shows a modal card over a full-size back layer for one map placemark, with its title, its type
 * and a crowdedness icon for each of the stand's two lines. The constructor builds every view
 * once, and activate() calls updateContent(), which finds the stand for the placemark, fills the
 * text, shows or hides each row and runs the layout again. doLayout() first measures the visible
 * rows to size and vertically centre the card, then places them top to bottom with the same step
 * sizes, so the two passes must stay in agreement.
 */
package com.cynetor.stadium.ui.explore;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.meridian.editor.Placemark;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * Popup over the map for a tapped placemark: its name and how crowded the stand there is, for the
 * walk-up line and the express pickup line. Any tap closes it.
 */
public class ExploreCrowdednessPanel extends ContentPanel implements View.OnClickListener
{
    /**
     * Inner padding in design units, scaled through Screen.ddpX; half of it also separates the
     * rows.
     */
    protected static final int m_InnerGutter = 20;

    protected Placemark m_Placemark;

    protected View m_Back;
    protected View m_Card;
    protected TextView m_TitleView;
    protected TextView m_TypeView;
    protected TextView m_WalkupLabel;
    protected ImageView m_WalkupIcon;
    protected TextView m_ExpressLabel;
    protected ImageView m_ExpressIcon;
    protected TextView m_StatusView;

    public ExploreCrowdednessPanel(Context context, Placemark placemark)
    {
        super(context, 0x7F000000);

        m_Placemark = placemark;

        // A full-size layer under the card, so a tap anywhere closes the popup.
        m_Back = new View(context);
        // Added before the other views, so it lies under everything added after it and takes the
        // taps that land outside them.
        m_Back.setOnClickListener(this);
        addView(m_Back);

        m_Card = RoundedRectControl.create(this, 5, Color.WHITE);
        // The card gets the same listener as the back layer, so a tap on the card itself also
        // reaches onClick and closes the popup.
        m_Card.setOnClickListener(this);

        m_TitleView = Utils.Label.create(this, "", 28, 0xFF191919, 18, Gravity.CENTER, true);
        m_TypeView = Utils.Label.create(this, "", 20, 0xFF7F7F7F, 6, Gravity.CENTER, true);
        m_WalkupLabel = Utils.Label.create(this, "Walk-up line", 22, 0xFF191919, 6);
        m_WalkupIcon = Utils.Icon.create(this, ImageView.ScaleType.FIT_CENTER);
        m_ExpressLabel = Utils.Label.create(this, "Express pickup", 22, 0xFF191919, 6);
        m_ExpressIcon = Utils.Icon.create(this, ImageView.ScaleType.FIT_CENTER);
        m_StatusView = Utils.Label.create(this, "", 20, 0xFF595959, 6, Gravity.CENTER, true);
    }

    @Override
    public void activate()
    {
        super.activate();

        // Content is rebuilt on each activation, so the icons reflect the stand as it is when the
        // popup is shown.
        updateContent();
    }

    /**
     * The stand is the pickup vendor (food, else merchandise) whose POI is this placemark.
     */
    protected Stand getStand()
    {
        // Any missing link (placemark, key, id or stadium instance) gives null, and updateContent
        // then falls back to the placemark alone.
        String id = (m_Placemark != null && m_Placemark.getKey() != null) ? m_Placemark.getKey().getId() : null;
        Stadium stadium = Stadium.getInstance();
        if (id == null || stadium == null)
            return null;

        // Looks up kind 1 first and only asks for kind 2 when that finds nothing, so a POI found
        // under both shows the first.
        Stand stand = stadium.getPickupVendor(1, id);
        return (stand != null) ? stand : stadium.getPickupVendor(2, id);
    }

    protected static int getCrowdIconId(int crowdedness)
    {
        switch (crowdedness)
        {
            case Stand.Crowdedness.Green: return R.drawable.crowd_green;
            case Stand.Crowdedness.Yellow: return R.drawable.crowd_yellow;
            case Stand.Crowdedness.Red: return R.drawable.crowd_red;
        }
        // Any value other than the three known levels maps to 0, which updateContent treats as no
        // data and uses to hide that row.
        return 0;
    }

    protected void updateContent()
    {
        Stand stand = getStand();

        // The stand's name wins; without a stand or its name the placemark's own name is used, and
        // an empty string when both are null.
        String title = (stand != null && stand.getName() != null) ? stand.getName() : (m_Placemark != null ? m_Placemark.getName() : null);
        m_TitleView.setText(title != null ? title : "");
        String type = (m_Placemark != null) ? m_Placemark.getTypeName() : null;
        m_TypeView.setText(type != null ? type : "");
        m_TypeView.setVisibility(Utils.Str.Lenght(type) > 0 ? View.VISIBLE : View.GONE);

        int walkup = (stand != null) ? getCrowdIconId(stand.getWalkupCrowdedness()) : 0;
        int express = (stand != null) ? getCrowdIconId(stand.getExpressCrowdedness()) : 0;

        // Label and icon are shown or hidden together, and doLayout checks only the icon, so the
        // two must keep the same visibility.
        m_WalkupLabel.setVisibility(walkup != 0 ? View.VISIBLE : View.GONE);
        m_WalkupIcon.setVisibility(walkup != 0 ? View.VISIBLE : View.GONE);
        if (walkup != 0)
            m_WalkupIcon.setImageResource(walkup);

        m_ExpressLabel.setVisibility(express != 0 ? View.VISIBLE : View.GONE);
        m_ExpressIcon.setVisibility(express != 0 ? View.VISIBLE : View.GONE);
        if (express != 0)
            m_ExpressIcon.setImageResource(express);

        m_StatusView.setText("Crowdedness is not available for this location.");
        // The status line appears only when neither line has data, e.g. no stand was found or both
        // values are unknown.
        m_StatusView.setVisibility(walkup == 0 && express == 0 ? View.VISIBLE : View.GONE);

        doLayout();
    }

    @Override
    protected void doLayout(int width, int height)
    {
        m_Back.layout(0, 0, width, height);

        // With a width of 1080 the side margin x is 72 and the card is 936 wide; the text column
        // is the card less one gutter on each side.
        int x = width / 15;
        int cardW = Math.max(width - x * 2, 0);
        int gutter = Screen.ddpX(m_InnerGutter);
        int textW = Math.max(cardW - gutter * 2, 0);
        int iconS = Screen.ddpY(40);

        // The rows are measured first so the card can be centred at their total height.
        int contentH = 0;
        // Each visible row adds its height plus half a gutter, exactly what layoutText and
        // layoutRow add to y, so the card fits what is placed later.
        View[] texts = new View[] { m_TitleView, m_TypeView, m_StatusView };
        for (View view : texts)
        {
            if (view.getVisibility() == View.VISIBLE)
            {
                view.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
                contentH += view.getMeasuredHeight() + gutter / 2;
            }
        }
        if (m_WalkupIcon.getVisibility() == View.VISIBLE)
            contentH += iconS + gutter / 2;
        if (m_ExpressIcon.getVisibility() == View.VISIBLE)
            contentH += iconS + gutter / 2;

        // The card adds a gutter above and below the rows; the last row's half gutter remains as
        // extra space at the bottom.
        int cardH = contentH + gutter * 2;
        // Clamped at 0 so a card taller than the view starts at the top instead of above it.
        int y = Math.max((height - cardH) / 2, 0);
        m_Card.layout(x, y, x + cardW, y + cardH);

        int tx = x + gutter;
        y += gutter;
        y = layoutText(m_TitleView, tx, y, textW, gutter);
        y = layoutText(m_TypeView, tx, y, textW, gutter);
        y = layoutRow(m_WalkupLabel, m_WalkupIcon, tx, y, textW, iconS, gutter);
        y = layoutRow(m_ExpressLabel, m_ExpressIcon, tx, y, textW, iconS, gutter);
        layoutText(m_StatusView, tx, y, textW, gutter);
    }

    protected int layoutText(TextView view, int x, int y, int w, int gutter)
    {
        // A hidden view leaves y unchanged, so it takes no space in the card.
        if (view.getVisibility() != View.VISIBLE)
            return y;
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        view.layout(x, y, x + w, y + view.getMeasuredHeight());
        return y + view.getMeasuredHeight() + gutter / 2;
    }

    protected int layoutRow(TextView label, ImageView icon, int x, int y, int w, int iconS, int gutter)
    {
        if (icon.getVisibility() != View.VISIBLE)
            return y;
        // The label gets the width left of the icon and is centred on the icon's height, e.g. an
        // icon 40 tall and a label 30 tall put the label 5 below the row top.
        label.measure(MeasureSpec.makeMeasureSpec(Math.max(w - iconS, 0), MeasureSpec.AT_MOST), 0);
        int lh = label.getMeasuredHeight();
        label.layout(x, y + (iconS - lh) / 2, x + Math.max(w - iconS, 0), y + (iconS - lh) / 2 + lh);
        icon.layout(x + w - iconS, y, x + w, y + iconS);
        return y + iconS + gutter / 2;
    }

    @Override
    public void onClick(View v)
    {
        closePopupPanel();
    }
}
