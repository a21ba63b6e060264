/*
 * Shows a header above a vertical radio group of UI config states and stores the state the user
 * picks in Settings. Buttons are created only for two specific build targets; for any other target
 * the group stays empty. Each button's tag holds its config key. activate checks the button whose
 * tag equals the stored value, and clicking a button saves that tag, calls Configs.load() and
 * closes the panel.
 */
package com.cynetor.stadium.ui.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;

import java.util.ArrayList;

public class UIConfigStatesPanel extends ContentPanel {

    private RadioGroup radioGroup;

    public UIConfigStatesPanel(Context context) {
        super(context);

        m_HeaderBar = ContentPanel.HeaderBar.create(this,"UI Config states");

        radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        addView(radioGroup);

        // Every button shares the single click listener, which tells them apart by their tags.
        ArrayList<RadioButton> buttons = getRadioButtons(context);
        for (RadioButton rb :
                buttons) {
            rb.setOnClickListener(rbListener);
            radioGroup.addView(rb);
        }
    }

    private ArrayList<RadioButton> getRadioButtons(Context context) {
        ArrayList<RadioButton> buttons = new ArrayList<>();

        // Any other build target gets an empty list, leaving the panel with only its header.
        if (BuildConfig.APP_TARGET == App.AppTarget.LIVE_NATION
                || BuildConfig.APP_TARGET == App.AppTarget.LIVE_NATION_LABS) {

            RadioButton rb = new RadioButton(context);
            rb.setText("No Tickets");
            // The tag is the string that gets saved to Settings and compared in update, so each
            // button needs its own distinct tag.
            rb.setTag("no_tickets");
            buttons.add(rb);

            rb = new RadioButton(context);
            rb.setText("Upcoming Show");
            rb.setTag("upcoming_show");
            buttons.add(rb);

            rb = new RadioButton(context);
            rb.setText("Pre-Show");
            rb.setTag("pre_show");
            buttons.add(rb);

            rb = new RadioButton(context);
            rb.setText("At Show");
            rb.setTag("at_show");
            buttons.add(rb);


            rb = new RadioButton(context);
            rb.setText("At Show w/out Tickets");
            rb.setTag("at_show_no_tics");
            buttons.add(rb);

            rb = new RadioButton(context);
            rb.setText("Unknown");
            rb.setTag("unknown");
            buttons.add(rb);
        }

        return buttons;
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x  = 0;
        int y  = 0;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);

        //
        // Layout header bar
        //

        m_HeaderBar.layout(x, y,x + contentWidth, y + headerBarHeight);
        y = y + headerBarHeight;

        // Width is forced to the panel width while the height is left unspecified; the group is
        // placed right below the header at its natural size and does not scroll.
        radioGroup.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
        int vWidth = radioGroup.getMeasuredWidth();
        int vHeight = radioGroup.getMeasuredHeight();
        radioGroup.layout(x, y, x + vWidth, y + vHeight);
    }

    @Override
    public void activate() {
        super.activate();
        // Passing an empty string when nothing is stored leaves every button unchecked.
        update(Settings.getInstance().getUIConfig() != null ? Settings.getInstance().getUIConfig() : "");
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    /**
     * Exactly the buttons whose tag equals uiConfig end up checked and all the others unchecked,
     * so an unknown value clears the whole selection.
     */
    public void update(String uiConfig) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View v = radioGroup.getChildAt(i);
            Object tag = v.getTag();

            if (v instanceof RadioButton) {
                // The cast relies on every child being a RadioButton tagged with a String, as
                // getRadioButtons creates them.
                String vTag = (String) tag;
                RadioButton rb = (RadioButton)v;
                rb.setChecked(vTag.equals(uiConfig));
            }
        }
        doLayout();
    }

    private View.OnClickListener rbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof RadioButton) {
                RadioButton rb = (RadioButton)v;
                String uiConfig = (String)rb.getTag();
                // The new key is stored before Configs.load() runs and before the panel closes.
                Settings.getInstance().setUIConfig(uiConfig);
                Configs.getInstance().load();
                closePanel();
            }
        }
    };
}
