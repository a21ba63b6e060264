/*
 * Builds a settings screen that stacks read-only labels for app version, environment name, user
 * identifier, device identifier and user token, followed by a dropdown for the game-day status.
 * The constructor creates a header bar and a scroll view wrapping a vertical linear layout, and
 * every label and the dropdown are appended to that layout in creation order. activate reads the
 * stored status from EventActivity and selects the matching dropdown item. Picking an item writes
 * its integer value back to EventActivity. doLayout pins the header to the top and gives the
 * scroll view the remaining area inside the outer gutters.
 */
package com.cynetor.stadium.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.ui.controls.ComboBoxControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class SettingsPanel extends ContentPanel {
    /**
     * Gutter sizes are in unscaled units and are converted to pixels with Screen.ddpX and
     * Screen.ddpY wherever they are applied.
     */
    protected static final int m_OuterGutterX = 10;
    protected static final int m_OuterGutterY = 10;
    protected static final int m_MenuButtonSize = 50;

    protected ScrollView m_ContentScrollView;
    /**
     * Sole child of the scroll view; it grows to the height of all its rows, which is what lets
     * the scroll view scroll.
     */
    protected LinearLayout m_ContentLayoutView;

    protected TextView m_verLabel;
    protected TextView m_envLabel;
    protected TextView m_envVLabel;
    protected TextView m_userLabel;
    protected TextView m_userVLabel;
    protected TextView m_deviceLabel;
    protected TextView m_deviceVLabel;
    protected TextView m_tokenLabel;
    protected TextView m_tokenVLabel;

    protected TextView m_gameDayStatusLabel;
    protected ComboBoxControl m_gameDayStatusCombo;


    public SettingsPanel(Context context) {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Settings");

        m_ContentScrollView = new ScrollView(getContext());

        // First child of the scroller
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));

        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);


        // Shows "Dev" when the version resource is empty.
        String ver = getContext().getResources().getString(R.string.app_version);
        if (ver == null || ver.length() == 0) {
            ver = "Dev";
        }

        m_verLabel = Utils.Label.create(m_ContentLayoutView, "Version: " + ver, 20, Color.BLACK, 16, true);
        m_envLabel = Utils.Label.create(m_ContentLayoutView, "Environment:", 20, Color.BLACK, 16, true);
        // Null names are replaced with an empty string so the label always receives text; the same
        // rule applies to the user, device and token rows below.
        m_envVLabel = Utils.Label.create(m_ContentLayoutView, Environments.getInstance().getEnvironment().getName() != null ? Environments.getInstance().getEnvironment().getName() : "", 20, Color.BLACK, 16, true);
        m_userLabel = Utils.Label.create(m_ContentLayoutView, "User:", 20, Color.BLACK, 16, true);
        m_userVLabel = Utils.Label.create(m_ContentLayoutView, User.getInstance().getUserUUID() != null ? User.getInstance().getUserUUID() : "", 20, Color.BLACK, 16, true);
        m_deviceLabel = Utils.Label.create(m_ContentLayoutView, "Device:", 20, Color.BLACK, 16, true);
        m_deviceVLabel = Utils.Label.create(m_ContentLayoutView, User.getDeviceUUID() != null ? User.getDeviceUUID() : "", 20, Color.BLACK, 16, true);
        m_tokenLabel = Utils.Label.create(m_ContentLayoutView, "Token:", 20, Color.BLACK, 16, true);
        m_tokenVLabel = Utils.Label.create(m_ContentLayoutView, User.getInstance().getUserToken() != null ? User.getInstance().getUserToken() : "", 20, Color.BLACK, 16, true);

        m_gameDayStatusLabel = Utils.Label.create(m_ContentLayoutView, "GameDay Status:", 20, Color.BLACK, 16);
        // The listener field is already assigned here, because Java runs instance field
        // initializers before the constructor body that follows super().
        m_gameDayStatusCombo = ComboBoxControl.create(m_ContentLayoutView, getGameDayStatusItems(), m_GameDayStatusListener);
    }

    @Override
    public void activate() {
        super.activate();

        // The selection is refreshed on every activation, so changes made to the status elsewhere
        // show up the next time the panel opens.
        int gameDayStatus = EventActivity.getInstance().getStatus();
        // The item is found by its integer value, which matches the numbers assigned in
        // getGameDayStatusItems.
        m_gameDayStatusCombo.setSelectedItem(m_gameDayStatusCombo.getItems().find(gameDayStatus));

        doLayout();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x  = 0;
        int y  = 0;
        int w  = contentWidth;
        int h  = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

        //
        // Layout header bar
        //

        m_HeaderBar.layout(x, y,x + w, y + headerBarHeight);
        y = y + headerBarHeight;
        // Clamped to zero so a header taller than the panel cannot produce a negative height.
        h = Math.max(h - headerBarHeight, 0);

        // Margins
        x = x + Screen.ddpX(m_OuterGutterX);
        w = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2, 0);
        y = y + Screen.ddpY(m_OuterGutterY);
        h = Math.max(h - Screen.ddpY(m_OuterGutterY) * 2, 0);

        m_ContentScrollView.layout(x, y,x + w, y + h);

        // Width is forced to the scroll view's width; a height spec of 0 is UNSPECIFIED, so the
        // layout measures to its full natural height.
        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        // Coordinates are relative to the scroll view, so the content always starts at its
        // top-left corner.
        m_ContentLayoutView.layout(0,0, w, m_ContentLayoutView.getMeasuredHeight());

    }


    /**
     * Returns fifteen items, five phases by three locations, numbered phase index times three plus
     * location index plus one. Example: "Event / Parking" is phase 2, location 1, giving
     * 2*3+1+1=8.
     */
    protected ComboBoxControl.Dropdown.Items getGameDayStatusItems() {
        Game.GameSummary summary = Game.getInstance().getSummary();
        if (summary != null) {
            summary.getQuarter();
        }

        return new ComboBoxControl.Dropdown.Items(
                new ComboBoxControl.Dropdown.Item("BeforeEvent / Unknown", Integer.valueOf(1)),
                new ComboBoxControl.Dropdown.Item("BeforeEvent / Parking", Integer.valueOf(2)),
                new ComboBoxControl.Dropdown.Item("BeforeEvent / Stadium", Integer.valueOf(3)),

                new ComboBoxControl.Dropdown.Item("PreEvent / Unknown", Integer.valueOf(4)),
                new ComboBoxControl.Dropdown.Item("PreEvent / Parking", Integer.valueOf(5)),
                new ComboBoxControl.Dropdown.Item("PreEvent / Stadium", Integer.valueOf(6)),

                new ComboBoxControl.Dropdown.Item("Event / Unknown", Integer.valueOf(7)),
                new ComboBoxControl.Dropdown.Item("Event / Parking", Integer.valueOf(8)),
                new ComboBoxControl.Dropdown.Item("Event / Stadium", Integer.valueOf(9)),

                new ComboBoxControl.Dropdown.Item("Intermission / Unknown", Integer.valueOf(10)),
                new ComboBoxControl.Dropdown.Item("Intermission / Parking", Integer.valueOf(11)),
                new ComboBoxControl.Dropdown.Item("Intermission / Stadium", Integer.valueOf(12)),

                new ComboBoxControl.Dropdown.Item("PostEvent / Unknown", Integer.valueOf(13)),
                new ComboBoxControl.Dropdown.Item("PostEvent / Parking", Integer.valueOf(14)),
                new ComboBoxControl.Dropdown.Item("PostEvent / Stadium", Integer.valueOf(15)));

    }

    /**
     * Handles a pick in three steps: shows the chosen item, stores its integer value as the new
     * status, then relayouts the panel.
     */
    protected ComboBoxControl.Dropdown.Listener m_GameDayStatusListener = new ComboBoxControl.Dropdown.Listener() {
        @Override
        public void onItemSelected(ComboBoxControl control, ComboBoxControl.Dropdown.Item item) {
            m_gameDayStatusCombo.setSelectedItem(item);

            // Save the new status
            EventActivity.getInstance().setStatus(item.intData());

            doLayout();
        }

    };



}
