/*
 * Builds the home screen's fragments panel from the "home" content panel of the current config.
 * create and getContent both read that panel; getWidgetsFragment packs widget JSON strings
 * together with the panel itself into a Bundle for a WidgetsFragment, and getWidgets turns each
 * string back into a Widget. WidgetHelper is tried first and HomePanelWidget by "type" second.
 * getFragment maps one fragment name to a flavor-supplied fragment.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.flavors.FlavorServiceImpl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.shared.FragmentsPanel;
import com.cynetor.stadium.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HomeFragmentsPanel
 */
public class HomeFragmentsPanel extends FragmentsPanel implements Serializable {

    // **
    // ** constructors
    // **
    /**
     * HomeFragmentsPanel
     */
    public HomeFragmentsPanel(Context context, JSONObject contentData, FragmentsPanel.FragmentsPanelListener fragmentsPanelListener) {
        super(context, contentData, fragmentsPanelListener);
    }

    // **
    // ** protected methods
    // **
    /**
     * getWidgets
     */
    @Override
    protected ArrayList<Widget> getWidgets(String[] widgetsArr) {

        ArrayList<Widget> widgets = new ArrayList<>();
        // A parse error on any entry ends the loop, and the widgets built before it are still
        // returned.
        try {
            Configs.Config config = Configs.getInstance().getConfig();
            // With no config the content base URL is an empty string.
            String baseUrl = (config != null? config.getContentBaseUrl() : "");

            for(int i=0; i<widgetsArr.length; i++) {
                JSONObject objData = new JSONObject(widgetsArr[i]);

                Widget widget = WidgetHelper.createWidget(getContext(), objData, baseUrl, widgetListener);
                // Types the shared factory does not know fall back to the home-specific factory,
                // keyed by the JSON "type" field (null when absent).
                if (widget == null) {
                    String widgetType = Utils.JSON.optString(objData, "type", null);
                    widget = HomePanelWidget.createWidget(getContext(), objData, widgetType, widgetListener);
                }
                // Entries neither factory recognises are dropped without error.
                if (widget != null)
                    widgets.add(widget);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return (widgets);
    }

    /**
     * getContent
     */
    @Override
    protected JSONObject getContent() {

        Configs.Config config = Configs.getInstance().getConfig();
        // Null when no config is loaded.
        JSONObject contentPanel = (config != null? config.getContentPanel("home") : null);
        return (contentPanel);
    }

    /**
     * getWidgetsFragment
     */
    @Override
    protected Fragment getWidgetsFragment(ArrayList<String> widgets) {
        // A Bundle needs a String array, so the list is copied in order.
        String[] widgetsArr = new String[widgets.size()];
        for(int i=0; i<widgets.size(); i++)
            widgetsArr[i] = widgets.get(i);

        FragmentsPanel.WidgetsFragment wFragment = new FragmentsPanel.WidgetsFragment();

        Bundle wParams = new Bundle();
        // The panel itself is stored under "fragments_panel" as a Serializable, alongside the
        // widget strings under "widgets".
        wParams.putSerializable("fragments_panel", this);
        wParams.putStringArray("widgets", widgetsArr);
        wFragment.setArguments(wParams);
        return (wFragment);
    }

    /**
     * getFragment
     */
    @Override
    protected Fragment getFragment(String name) {

        Fragment fragment = null;
        // Only "ln_fragment" is recognised; any other name yields null, and a null name throws.
        if (name.equals("ln_fragment"))
            fragment = FlavorServiceImpl.getInstance().getHelloWorldFragment();

        return (fragment);
    }

    // **
    // ** public methods
    // **
    public static HomeFragmentsPanel create(Context context, FragmentsPanel.FragmentsPanelListener fragmentsPanelListener){

        Configs.Config config = Configs.getInstance().getConfig();
        // Same lookup as getContent; the panel passed to the constructor may be null.
        JSONObject contentPanel = (config != null? config.getContentPanel("home") : null);
        return (new HomeFragmentsPanel(context, contentPanel, fragmentsPanelListener));
    }
}
