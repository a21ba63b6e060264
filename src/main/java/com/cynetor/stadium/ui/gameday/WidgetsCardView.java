/*
 * An abstract card that builds Widget views from JSON card data for one state and places them in a
 * portrait back panel and a separate landscape layer, showing the landscape layer only while the
 * device is in landscape. activate registers a Configs listener and builds the widgets, each
 * configs update rebuilds them, and deactivate unregisters the listener and removes them. A build
 * reads the state from getState, finds its entry under "card_states" in getCardData, and adds
 * widgets from the "portrait" and "landscape" content arrays. It then copies the state's meta
 * params into a map that is handed to the widgets. When a landscape layout exists, showing the
 * card unlocks rotation and hiding it locks back to portrait.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.BaseView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the card data, the current state and the local meta content, while this class
 * owns widget creation, layout and orientation handling.
 */
public abstract class WidgetsCardView extends CardView implements MainPanel.OrientationClient, Widget.ActionListener
{
    public static class Constants
    {
        /**
         * Key in the state object whose object value is copied into metaDataContent.
         */
        public final static String META_PARAMS_KEY = "meta_params";
        /**
         * Key in the state object whose string picks the entry under "card_states".
         */
        public final static String CARD_STATE_KEY = "card_state";

        protected Constants()
        {
        }
    }

    /**
     * Action names the card handles itself instead of forwarding them to the main panel.
     */
    private enum CardWidgetCommand {
        INFO("info");

        private final String name;

        private CardWidgetCommand(String name) {
            this.name = name;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    protected Map<String, Object> metaDataContent = new HashMap<>();

    /**
     * Holds the landscape widgets and stays GONE except in landscape orientation, so it takes no
     * space in portrait.
     */
    private BaseView landscapeLayer;

    /**
     * Set true only when the current state has a "landscape" entry, and it gates rotation
     * unlocking and full-screen requests.
     */
    private boolean hasLandscapeMode = false;
    /**
     * Recorded on show as true when FLAG_FULLSCREEN is absent from the window flags.
     */
    private boolean systemBarVisible;
    /**
     * Portrait base size from the state's "base-size", kept at its previous value when a state has
     * no portrait data.
     */
    private double mBaseCardHeight;
    private double mBaseCardWidth;

    protected WidgetsCardView(Context context, int cardTypeId)
    {
        super(context, cardTypeId);
        // The landscape layer starts hidden until updateOrientation runs on activate.
        landscapeLayer = BaseView.create(this);
        landscapeLayer.setVisibility(View.GONE);
        infoButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void layoutContent(int left, int top, int width, int height)
    {
        // The landscape layer fills the whole content rect, and its widgets are placed against
        // that full size with no margin.
        landscapeLayer.layout(left, top, left + width, top + height);
        layoutLayer(landscapeLayer, left, top, width, height);

        // portrait widgets are laid out inside a 10px margin
        left = 10;
        top = 10;
        // Example: a width of 300 gives an inner width of 280, and widths below 20 clamp to 0 so
        // the measure specs never get a negative size.
        width = Math.max(width - 20, 0);
        height = Math.max(height - 20, 0);

        layoutLayer(backPanel, left, top, width, height);
    }

    private void layoutLayer(BaseView layer, int left, int top, int width, int height)
    {
        for (int i = 0; i < layer.getChildCount(); ++i)
        {
            View child = layer.getChildAt(i);
            if (child instanceof Widget)
            {
                Widget c = (Widget) child;
                // Each widget learns the layer size before measuring, and the AT_MOST specs cap
                // its measured size at that layer size.
                c.setParentSize(width, height);
                c.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                          MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

                int w = c.getMeasuredWidth();
                int h = c.getMeasuredHeight();

                // Position is a fraction of the layer size plus the origin, so ratios 0.5 and 0.25
                // in a 280x400 area at 10,10 put the top-left at 150,110.
                int x = left + (int) (c.getXPosRatio() * width);
                int y = top + (int) (c.getYPosRatio() * height);

                c.layout(x, y, x + w, y + h);
            }
        }
    }

    @Override
    public void onCardDidShow()
    {
        super.onCardDidShow();

        if (hasLandscapeMode)
        {
            MainActivity m = MainActivity.getInstance();
            WindowManager.LayoutParams params = m.getWindow().getAttributes();

            int systemBarFlag = 0;
            // clearFlags below runs only when this is true, because only then is systemBarFlag
            // nonzero.
            systemBarVisible = (params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (systemBarVisible)
                systemBarFlag |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            // Rotation follows the sensor while the card is shown, so the card can be turned to
            // landscape.
            m.setEnableOrientation(true);
            m.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (systemBarFlag != 0) {
                m.getWindow().clearFlags(systemBarFlag);
            }

            // setSystemUiVisibility exists from API 11, and SYSTEM_UI_FLAG_VISIBLE asks for the
            // system bars to show.
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
            {
                int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                setSystemUiVisibility(uiOptions);
            }
        }
    }

    @Override
    public void onCardDidHide()
    {
        super.onCardDidHide();

        // Only cards with a landscape layout relock to portrait, so other cards leave the
        // activity's orientation setting as it is.
        if (hasLandscapeMode)
            lockToPortrait();
    }

    /**
     * Used on hide and when a new state drops the landscape layout.
     */
    private void lockToPortrait()
    {
        MainActivity m = MainActivity.getInstance();

        m.setEnableOrientation(false);
        m.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void activate()
    {
        super.activate();

        // Without a Configs instance no listener is added, and the card is not rebuilt on config
        // updates.
        if (Configs.getInstance() != null)
            Configs.getInstance().addListener(configsListener);

        initCard();

        // The widgets are built first, then the landscape layer's visibility is set for the
        // current orientation.
        updateOrientation();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        if (Configs.getInstance() != null)
            Configs.getInstance().removeListener(configsListener);

        // Widgets and the meta map are dropped here, and activate rebuilds them from scratch.
        clearCard();
    }

    @Override
    public void onOrientationChanged()
    {
        super.onOrientationChanged();

        updateOrientation();
    }

    /**
     * A rebuild picks up the content base URL that addWidgetsInLayer reads from Configs.
     */
    private Configs.Listener configsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            initCard();
        }
    };

    private void initCard()
    {
        clearCard();
        // Subclasses may also call initCardState directly with a state other than getState's.
        initCardState(getState());
    }

    protected void clearCard()
    {
        clearWidgetsFromLayer(backPanel);
        clearWidgetsFromLayer(landscapeLayer);
        metaDataContent.clear();
    }

    protected void initCardState(JSONObject state)
    {
        clearCard();
        // The previous value is kept so that a shown card losing its landscape layout can be
        // relocked below.
        boolean hadLandscapeMode = hasLandscapeMode;
        hasLandscapeMode = false;

        JSONObject cardData = getCardData();
        // Without card data, a "card_states" entry or a state, the card stays empty with no
        // landscape mode and an empty meta map.
        if (cardData != null && cardData.has("card_states") && state != null)
        {
            final String cardState = state.optString(Constants.CARD_STATE_KEY);

            // TODO: Here we need to make sure that cardState is a valid state of the supported states.
            JSONObject cardStates = cardData.optJSONObject("card_states");
            // A state name with no entry gives null here, so no widgets are added but meta params
            // are still applied.
            JSONObject statesData = cardStates.optJSONObject(cardState);

            if (statesData != null)
            {
                JSONObject portraitData = statesData.optJSONObject("portrait");
                if (portraitData != null)
                {
                    JSONObject baseSize = portraitData.optJSONObject("base-size");
                    // optDouble yields NaN when w or h is missing, and these base dimensions go to
                    // every widget created for the layer.
                    double width = baseSize.optDouble("w");
                    double height = baseSize.optDouble("h");
                    mBaseCardHeight = height;
                    mBaseCardWidth = width;
                    // Only the portrait size is stored for getBaseWidth and getBaseHeight.
                    addWidgetsInLayer(backPanel, width, height, portraitData);
                }

                JSONObject landscapeData = statesData.optJSONObject("landscape");
                if (landscapeData != null)
                {
                    hasLandscapeMode = true;
                    JSONObject baseSize = landscapeData.optJSONObject("base-size");
                    double width = baseSize.optDouble("w");
                    double height = baseSize.optDouble("h");
                    addWidgetsInLayer(landscapeLayer, width, height, landscapeData);
                }
            }

            // Meta params come after both layers are filled, so they reach every new widget.
            JSONObject stateMetaContentData = state.optJSONObject(Constants.META_PARAMS_KEY);

            if (stateMetaContentData != null)
                initCardMetaContent(stateMetaContentData);
        }

        // A shown card whose new state has no landscape layout locks back to portrait, as on hide.
        if (hadLandscapeMode && !hasLandscapeMode && cardShown)
            lockToPortrait();
    }

    private void addWidgetsInLayer(BaseView layer, double width, double height, JSONObject layerData)
    {
        JSONArray content = layerData.optJSONArray("content");
        String baseUrl = null;
        if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null)
            baseUrl = Configs.getInstance().getConfig().getContentBaseUrl();

        try
        {
            for (int i = 0; i < content.length(); ++i)
            {
                JSONObject widgetData = content.getJSONObject(i);
                // Widgets for which WidgetHelper returns null are skipped.
                Widget widget = WidgetHelper.createWidget(getContext(), width, height, widgetData, baseUrl, this);

                if ( widget != null )
                    layer.addView(widget);
            }
        }
        catch (Exception ex)
        {
            // An exception on one entry ends the loop, and the widgets added before it stay in the
            // layer.
            ex.printStackTrace();
        }
    }

    protected abstract JSONObject getState();

    protected abstract JSONObject getCardData();

    protected abstract void initCardLocalMetaContent();

    protected void initCardMetaContent(JSONObject metaData)
    {
        // The subclass adds local entries first and the state's params are put after them, so a
        // key in both ends with the state's value.
        metaDataContent.clear();

        initCardLocalMetaContent();

        // With null metaData the local entries stay in the map but are not pushed to the widgets.
        if (metaData != null)
        {
            try
            {
                JSONArray names = metaData.names();
                if (names != null)
                {
                    for (int i = 0; i < names.length(); ++i)
                    {
                        // names() holds the object's keys as strings, so the cast holds.
                        final String name = (String) names.get(i);
                        final Object dataItem = metaData.get(name);
                        metaDataContent.put(name, dataItem);
                    }
                }

                // Both layers get the same map, hidden landscape widgets included.
                initCardMetaContentForLayer(backPanel);
                initCardMetaContentForLayer(landscapeLayer);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void initCardMetaContentForLayer(BaseView layer)
    {
        for (int i = 0; i < layer.getChildCount(); ++i)
        {
            View child = layer.getChildAt(i);
            if (child instanceof Widget)
            {
                Widget c = (Widget) child;
                c.applyMetaData(metaDataContent);
            }
        }
    }

    private void clearWidgetsFromLayer(BaseView layer)
    {
        // iterate backwards so removing a child does not skip the next one
        for (int i = layer.getChildCount() - 1; i >= 0; --i)
        {
            View child = layer.getChildAt(i);
            if (child instanceof Widget)
            {
                layer.removeView(child);
            }
        }
    }

    private void updateOrientation()
    {
        int orientation = getOrientation();
        // Any orientation other than landscape hides the landscape layer.
        landscapeLayer.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean getWantsFullScreen()
    {
        // let main layout knows that we want to go full screen
        // full screen is only valid when device is rotated to landscape too
        return hasLandscapeMode && getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action)
    {
        // Actions without a name are ignored.
        if ((action != null) && (action.m_Name != null))
        {
            String name = action.m_Name;
            // An action named "info" calls didInfo, and any other name goes to the main panel with
            // the action's params.
            if (name.equals(CardWidgetCommand.INFO.name))
            {
                didInfo();
            }
            else
            {
                MainPanel maniPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
                maniPanel.processCommandAction(name, action.m_Params, null);
            }
        }
    }

    public double getBaseWidth() {
        // Stays 0 until a state with portrait data has been loaded.
        return mBaseCardWidth;
    }

    public double getBaseHeight() {
        return mBaseCardHeight;
    }

}
