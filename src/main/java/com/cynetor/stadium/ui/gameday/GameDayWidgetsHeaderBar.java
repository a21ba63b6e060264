/*
 * Builds the game-day header strip from the "header" card of the current config. Three header
 * layers (active, inactive-enabled, inactive-disabled) occupy the same rectangle, and visibility
 * picks one of them from the setActive flag and whether the game-day panel has active cards.
 * activate registers listeners with the config, stadium and tickets singletons and loads content,
 * and deactivate unregisters them, so the two calls are meant to be paired. Listener callbacks
 * refresh a shared map of meta text (card title, order, ticket and pass counts) that is pushed to
 * the widgets of all three layers. Widget actions arrive through one listener that turns command
 * names into main-panel navigation.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.CircleControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDayWidgetsHeaderBar extends ContentPanel
{
    /**
     * Fade duration in milliseconds; it also sets the delay before a layer's visibility flips at
     * the end of a fade.
     */
    final private int ANIMATION_TIME = 500;
    private boolean active;
    /**
     * Holds meta text keyed by the WidgetMetaTextKey strings; it persists across updates, so a
     * refresh of one key leaves the other keys' last values in place.
     */
    private Map<String, Object> metaDataContent = new HashMap<>();
    /**
     * Replaced from config in initContent; HeaderAnimationType.fromString can leave it null, and
     * startAnimation treats null like an unmatched value and switches layers at once.
     */
    private HeaderAnimationType animationType = HeaderAnimationType.UNKNOWN;
    /**
     * Read from the header "size" object; 0 when absent, which makes the measured height 0 too.
     */
    private double bHeight; // base height
    /**
     * bHeight multiplied by screen height / 568, e.g. bHeight 60 on a 1136 px screen gives 120;
     * onMeasure reports this as the view height.
     */
    private int height;     // scaled height
    private GameDayPanel gameDayPanel;
    private GameDayWidgetHeaderLayer activeLayer;
    private GameDayWidgetHeaderLayer inactiveEnabledLayer;
    private GameDayWidgetHeaderLayer inactiveDisabledLayer;
    /**
     * The layer most recently chosen to be shown; null until the first updateHeaderLayer, and
     * compared by the delayed fade callback to decide whether a layer ends visible or gone.
     */
    private GameDayWidgetHeaderLayer currentLayer;
    private DataActivity.Listener mTktsListener;
    private Stadium.Listener mStadiumListener;
    private Configs.Listener configsListener;
    private Widget.ActionListener listener;
    /**
     * Command names matched case-sensitively against the action name in the widget action
     * listener; names not listed here go to processCommandAction.
     */
    private enum HeaderWidgetCommand
    {
        OPEN("open"),
        CLOSE("close"),
        LOYALTY("loyalty"),
        ORDERS("orders"),
        TICKETS("tickets"),
        PARKING("parking");

        private final String name;

        private HeaderWidgetCommand(String name)
        {
            this.name = name;
        }

        private String getName()
        {
            return name;
        }
    }

    public GameDayWidgetsHeaderBar(Context context, GameDayPanel gameDayPanel)
    {
        super(context);
        // Counts are refreshed only when the tickets status equals 2; any other status change
        // leaves the ticket and pass counts untouched.
        mTktsListener = new DataActivity.Listener() {
            @Override
            public void onStatusChanged()
            {
                int status = Tickets.getInstance().getStatus();

                if (status == 2)
                {
                    WidgetMetaTextKey[] keys = {WidgetMetaTextKey.TICKETS_COUNT, WidgetMetaTextKey.PASSES_COUNT};
                    updateMetaTextForKey(keys);
                }
            }
        };
        // Any change in stadium orders recomputes only the orders count.
        mStadiumListener = new Stadium.Listener()
        {
            @Override
            public void onOrdersChanged()
            {
                WidgetMetaTextKey[] keys = {WidgetMetaTextKey.ORDERS_COUNT};
                updateMetaTextForKey(keys);
            }
        };
        // A config update rebuilds all layer content and re-selects the layer without animation.
        configsListener = new Configs.Listener()
        {
            @Override
            public void onConfigsUpdated()
            {
                initContent();
            }
        };
        // Shared by every widget in the three layers; each recognised command opens a main-panel
        // screen, and the numbers passed to showGameDayPanel are used as given.
        listener = new Widget.ActionListener()
        {
            @Override
            public void onAction(Widget widget, Widget.WidgetAction action)
            {
                // Actions without a name are ignored, so params are never read for them.
                if (action == null || action.m_Name == null)
                {
                    return;
                }

                String name = action.m_Name;
                JSONObject params = action.m_Params;

                if (name.equals(HeaderWidgetCommand.OPEN.getName()))
                {
                    MainActivity.getInstance().getMainFrame().getMainPanel().setGameDayOn(true);
                }
                else if (name.equals(HeaderWidgetCommand.CLOSE.getName()))
                {
                    MainActivity.getInstance().getMainFrame().getMainPanel().setGameDayOn(false);
                }
                else if (name.equals(HeaderWidgetCommand.LOYALTY.getName()))
                {
                    MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(7);
                }
                else if (name.equals(HeaderWidgetCommand.ORDERS.getName()))
                {
                    // Prefers the first delivery-card order, then the first pickup-card order, and
                    // opens a fallback screen when neither list has an entry or there are no
                    // orders at all.
                    boolean bHaveDelivery = false;
                    Order dorder = null;
                    boolean bHavePickup = false;
                    Order porder = null;
                    Order.List orders = Stadium.getInstance().getOrders();

                    if (orders != null)
                    {
                        Order.List orderList = orders.getDeliveryCardOrders();

                        if (orderList != null && orderList.size() > 0)
                        {
                            bHaveDelivery = true;
                            dorder = orderList.get(0);
                        }

                        orderList = orders.getPickupCardOrders();

                        if (orderList != null && orderList.size() > 0)
                        {
                            bHavePickup = true;
                            porder = orderList.get(0);
                        }
                    }

                    if (bHaveDelivery)
                    {
                        MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(5, dorder);
                    }
                    else if (bHavePickup)
                    {
                        MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(4, porder);
                    }
                    else
                    {
                        MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(13);
                    }
                }
                else if (name.equals(HeaderWidgetCommand.TICKETS.getName()))
                {
                    MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(6);
                }
                else if (name.equals(HeaderWidgetCommand.PARKING.getName()))
                {
                    MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(9);
                }
                else
                {
                    // Any other action name is handed to the main panel together with its JSON
                    // params.
                    MainActivity.getInstance().getMainFrame().getMainPanel().processCommandAction(name, params, null);
                }
            }
        };
        // The three layers start GONE; the first initContent call makes one of them visible. Child
        // order places inactiveEnabledLayer on top when several are visible.
        this.gameDayPanel = gameDayPanel;
        activeLayer = new GameDayWidgetHeaderLayer(context);
        addView(activeLayer);
        activeLayer.setVisibility(View.GONE);
        inactiveDisabledLayer = new GameDayWidgetHeaderLayer(context);
        addView(inactiveDisabledLayer);
        inactiveDisabledLayer.setVisibility(View.GONE);
        inactiveEnabledLayer = new GameDayWidgetHeaderLayer(context);
        addView(inactiveEnabledLayer);
        inactiveEnabledLayer.setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width follows the parent's spec, while height ignores it and uses the config-derived
        // height.
        int w = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(w, height);
    }

    @Override
    protected void doLayout(int innerWidth, int innerHeight)
    {
        // All three layers are placed at the same origin with the full inner size and a 320-wide
        // base, so they overlap exactly and only visibility tells them apart.
        int l = 0;
        int t = 0;
        {
            activeLayer.setBaseSize(320.0, bHeight);
            activeLayer.setParentSize(innerWidth, innerHeight);
            activeLayer.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));

            int mW = activeLayer.getMeasuredWidth();
            int mH = activeLayer.getMeasuredHeight();

            activeLayer.layout(l, t, l + mW, t + mH);
        }
        {
            inactiveDisabledLayer.setBaseSize(320.0, bHeight);
            inactiveDisabledLayer.setParentSize(innerWidth, innerHeight);
            inactiveDisabledLayer.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));

            int mW = inactiveDisabledLayer.getMeasuredWidth();
            int mH = inactiveDisabledLayer.getMeasuredHeight();

            inactiveDisabledLayer.layout(l, t, l + mW, t + mH);
        }
        {
            inactiveEnabledLayer.setBaseSize(320.0, bHeight);
            inactiveEnabledLayer.setParentSize(innerWidth, innerHeight);
            inactiveEnabledLayer.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));

            int mW = inactiveEnabledLayer.getMeasuredWidth();
            int mH = inactiveEnabledLayer.getMeasuredHeight();

            inactiveEnabledLayer.layout(l, t, l + mW, t + mH);
        }
    }

    @Override
    public void activate()
    {
        super.activate();
        // Each singleton is checked for null before registering, so activating before a singleton
        // exists simply skips that listener.
        if (Configs.getInstance() != null)
        {
            Configs.getInstance().addListener(configsListener);
        }
        if (Stadium.getInstance() != null)
        {
            Stadium.getInstance().addListener(mStadiumListener);
        }
        if (Tickets.getInstance() != null)
        {
            Tickets.getInstance().addListener(mTktsListener);
        }

        // Content is loaded after registration, so a config update arriving from now on triggers
        // initContent again.
        initContent();
        activeLayer.activate();
        inactiveEnabledLayer.activate();
        inactiveDisabledLayer.activate();
    }

    @Override
    public void deactivate()
    {
        // Mirrors activate: the same three listeners are removed, so callbacks stop updating this
        // view while it is inactive.
        super.deactivate();

        if (Configs.getInstance() != null)
        {
            Configs.getInstance().removeListener(configsListener);
        }
        if (Stadium.getInstance() != null)
        {
            Stadium.getInstance().removeListener(mStadiumListener);
        }
        if (Tickets.getInstance() != null)
        {
            Tickets.getInstance().removeListener(mTktsListener);
        }

        activeLayer.deactivate();
        inactiveEnabledLayer.deactivate();
        inactiveDisabledLayer.deactivate();
    }

    private void initContent()
    {
        // When no config is available, layer data is left as it was, but the meta text and layer
        // selection below still run.
        if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null)
        {
            Configs.Config config = Configs.getInstance().getConfig();

            JSONObject headerData = config.getCard("header");

            if (headerData != null)
            {
                JSONObject sizeData = headerData.optJSONObject("size");
                // A missing "size" object or "h" key yields 0.
                bHeight = Utils.JSON.optDouble(sizeData, "h", 0);
                // Heights in config are given against a 568-unit screen height, matching the 320 x
                // 568 base passed to the layers.
                double scale = (double) Screen.height() / 568.0;
                height = (int) (bHeight * scale);
                String animationTypeString = headerData.optString("header_animation_type");
                animationType = HeaderAnimationType.fromString(animationTypeString);
                // Sections that are missing keep the layer's previous data, since setData is only
                // called for keys that exist.
                if (headerData.has("active"))
                {
                    JSONObject headerActive = headerData.optJSONObject("active");
                    activeLayer.setData(headerActive, config.getContentBaseUrl(), 320.0, 568.0, listener);
                }
                if (headerData.has("inactive"))
                {
                    JSONObject headerInactive = headerData.optJSONObject("inactive");

                    // The "inactive" object may hold either or both of "enabled" and "disabled";
                    // each fills its own layer.
                    if (headerInactive.has("enabled"))
                    {
                        JSONObject enabled = headerInactive.optJSONObject("enabled");
                        inactiveEnabledLayer.setData(enabled, config.getContentBaseUrl(), 320.0, 568.0, listener);
                    }
                    if (headerInactive.has("disabled"))
                    {
                        JSONObject disabled = headerInactive.optJSONObject("disabled");
                        inactiveDisabledLayer.setData(disabled, config.getContentBaseUrl(), 320.0, 568.0, listener);
                    }
                }
            }
        }

        // Recomputes every key so freshly built widgets receive the full meta text map.
        updateMetaTextForKey(WidgetMetaTextKey.values());

        // No animation on content load: the chosen layer is shown and the previous one hidden
        // immediately.
        updateHeaderLayer(false);
    }

    public void setActive(boolean active)
    {
        // Re-setting the same value does nothing, so no fade is restarted.
        if (active != this.active)
        {
            this.active = active;

            updateHeaderLayer(true);
        }
    }

    /**
     * Only the card title depends on the current card, so just that key is refreshed.
     */
    public void onCurrentCardChanged()
    {
        updateMetaTextForKey(new WidgetMetaTextKey[]{WidgetMetaTextKey.CARD_TITLE});
    }

    /**
     * The set of active cards decides between the two inactive layers, hence the re-selection with
     * animation.
     */
    public void onActiveCardsUpdated()
    {
        updateHeaderLayer(true);
    }

    private void updateHeaderLayer(boolean animation)
    {
        // The layer currently shown becomes the one to hide; when the new choice is the same layer
        // nothing happens.
        GameDayWidgetHeaderLayer hideView = currentLayer;
        GameDayWidgetHeaderLayer showView = null;

        if (active)
        {
            showView = activeLayer;
        }
        else
        {
            // While inactive, a non-empty active card list selects the enabled layer; a null or
            // empty list selects the disabled one.
            ArrayList<CardView> activeCards = gameDayPanel.getActiveCards();

            if (activeCards != null && activeCards.size() != 0)
            {
                showView = inactiveEnabledLayer;
            }
            else
            {
                showView = inactiveDisabledLayer;
            }
        }

        if (showView != hideView)
        {
            // currentLayer switches to the new layer before either fade runs, which is what lets
            // the delayed callbacks tell the incoming layer from the outgoing one.
            if (animation)
            {
                currentLayer = showView;
                if (showView != null)
                {
                    startAnimation(0, 1, showView, true);
                }
                // On the first call hideView is null, so only the fade-in runs.
                if (hideView != null)
                {
                    startAnimation(1, 0, hideView, false);
                }
            }
            else
            {
                updateVisibility(showView, hideView);
            }
        }
    }

    /**
     * The whole layer's visibility changes only after a delay equal to the animation duration.
     * currentLayer is set before the fade starts, and the delayed switch shows the layer only if it
     * is still current.
     */
    private void startAnimation(float from, float to, final GameDayWidgetHeaderLayer view, final boolean show)
    {
        AlphaAnimation animation = new AlphaAnimation(from, to);

        animation.setDuration(ANIMATION_TIME);

        View viewToAnimate = null;

        // FULL fades the whole layer, EXPAND_ONLY fades just the layer's expand widget; any other
        // value, including UNKNOWN or null, takes the immediate branch.
        if (animationType == HeaderAnimationType.FULL)
        {
            viewToAnimate = view;
        }
        else if (animationType == HeaderAnimationType.EXPAND_ONLY)
        {
            viewToAnimate = view.getExpandWidget();
        }

        if (viewToAnimate != null)
        {
            final View finalViewToAnimate = viewToAnimate;

            // Runs after the animation duration on the thread that created the Handler; it clears
            // the animation and then sets visibility from whether this layer is still
            // currentLayer, so a layer re-chosen mid-fade ends visible.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finalViewToAnimate.clearAnimation();
                    if (view == currentLayer)
                    {
                        view.setVisibility(View.VISIBLE);
                        currentLayer = view;
                    }
                    else
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }, animation.getDuration());
            viewToAnimate.startAnimation(animation);
        }
        else
        {
            // no animation configured: switch the layer right away
            if (show)
            {
                view.setVisibility(View.VISIBLE);
                currentLayer = view;
            }
            else
            {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Immediate switch used when no animation is requested; the shown layer becomes currentLayer
     * before the hidden one is set GONE.
     */
    private void updateVisibility(GameDayWidgetHeaderLayer showView, View hideView)
    {
        if (showView != null)
        {
            showView.setVisibility(View.VISIBLE);
            currentLayer = showView;
        }
        if (hideView != null)
        {
            hideView.setVisibility(View.GONE);
        }
    }

    /**
     * Each constant's string is the key stored in metaDataContent and handed to widgets through
     * applyMetaData.
     */
    private enum WidgetMetaTextKey
    {
        CARD_TITLE("card_title"),
        ORDERS_COUNT("orders_count"),
        TICKETS_COUNT("tickets_count"),
        PASSES_COUNT("passes_count");

        private final String name;

        WidgetMetaTextKey(String name)
        {
            this.name = name;
        }
    }

    /**
     * Computes values for the given keys into the shared map, then pushes the whole map, including
     * untouched keys, to every widget of all three layers.
     */
    private void updateMetaTextForKey(WidgetMetaTextKey[] keys)
    {
        for (WidgetMetaTextKey key : keys)
        {
            if (key == WidgetMetaTextKey.CARD_TITLE)
            {

                // With no current card view the title key is not written, so any earlier title
                // stays in the map.
                if (gameDayPanel.m_CurrentCardView != null)
                {
                    int cardType = gameDayPanel.m_CurrentCardView.getCardType();
                    String title = Card.getTitle(cardType);

                    metaDataContent.put(key.name, title);
                }
            }
            else if (key == WidgetMetaTextKey.ORDERS_COUNT)
            {
                // Cancelled orders are skipped; e.g. three orders with one cancelled give "2". A
                // null order list gives "0".
                Order.List orders = Stadium.getInstance().getOrders();
                int orderCount = 0;

                if (orders != null)
                {
                    for (Order each : orders)
                    {
                        if (each.getOrderState() != Order.State.OrderCancelled)
                        {
                            orderCount++;
                        }
                    }
                }
                metaDataContent.put(key.name, String.format("%d", orderCount));
            }
            else if (key == WidgetMetaTextKey.TICKETS_COUNT)
            {
                // Both counts use the next game event and only VALID tickets; the first argument
                // to getTicketsList, 1 or 2, selects which list is counted, and a null list counts
                // as 0.
                GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();
                Tickets.List tList = Tickets.getInstance().getTicketsList(1, event, Tickets.Ticket.TicketState.VALID);
                int tickets = 0;

                if (tList != null)
                {
                    tickets = tList.size();
                }
                metaDataContent.put(key.name, String.format("%d", tickets));
            }
            else if (key == WidgetMetaTextKey.PASSES_COUNT)
            {
                GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();
                Tickets.List pList = Tickets.getInstance().getTicketsList(2, event, Tickets.Ticket.TicketState.VALID);
                int passes = 0;

                if (pList != null)
                {
                    passes = pList.size();
                }
                metaDataContent.put(key.name, String.format("%d", passes));
            }
        }

        // Every layer receives the same map, so hidden layers are already current when they are
        // shown.
        activeLayer.updateMetaDataContent(metaDataContent);
        inactiveEnabledLayer.updateMetaDataContent(metaDataContent);
        inactiveDisabledLayer.updateMetaDataContent(metaDataContent);
    }

    /**
     * One header variant: a background view, a row of content widgets built from config, an expand
     * widget at the right edge, and top and bottom splitters framing the row.
     */
    private class GameDayWidgetHeaderLayer extends Widget
    {
        /**
         * Holds only the content widgets built from the "content" array, so clearing it never
         * removes the expand widget or the splitters.
         */
        private ArrayList<Widget> widgets = new ArrayList<>();
        private ExpandWidget expandWidget;
        private LayerWidget topSplitter;
        private LayerWidget bottomSplitter;

        public GameDayWidgetHeaderLayer(Context context)
        {
            super(context);
            m_BackView = Utils.Layer.create(this);
            expandWidget = new ExpandWidget(context);
            addView(expandWidget);
            topSplitter = new LayerWidget(context);
            addView(topSplitter);
            bottomSplitter = new LayerWidget(context);
            addView(bottomSplitter);
        }

        /**
         * Can be called again on every config update; old content widgets are removed first, while
         * expand and splitter widgets are reused and only refreshed when their keys exist.
         */
        @Override
        public void setData(JSONObject data, String baseUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            super.setData(data, baseUrl, baseWidth, baseHeight, listener);
            clearWidgetsContent();
            JSONArray contentArray = data.optJSONArray("content");

            if (contentArray != null)
            {
                try
                {
                    for (int i = 0; i < contentArray.length(); i++)
                    {
                        // Entries without a "type" are skipped; a JSONException stops the loop,
                        // keeping the widgets added before it.
                        JSONObject objJson = (JSONObject) contentArray.get(i);
                        Widget widget = null;
                        String type = Utils.JSON.optString(objJson, "type", null);

                        if (type != null)
                        {
                            // The custom header button is built here; any other type, or a button
                            // that failed to build, falls back to WidgetHelper.createWidget.
                            if (type.equals("gameday_header_button"))
                            {
                                widget = new GameDayHeaderButtonWidget(getContext());
                                widget.setData(objJson, baseUrl, baseWidth, baseHeight, listener);
                            }

                            if (widget == null)
                            {
                                widget = WidgetHelper.createWidget(getContext(), objJson, baseUrl, listener);
                            }

                            // Widgets that could not be built are left out of both the view tree
                            // and the list.
                            if (widget != null)
                            {
                                addView(widget);
                                widgets.add(widget);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // The optional "expand", "top-splitter" and "bottom-splitter" sections configure the
            // fixed child widgets.
            JSONObject expand = data.optJSONObject("expand");
            if (expand != null)
            {
                expandWidget.setData(expand, baseUrl, baseWidth, baseHeight, listener);
            }

            JSONObject tSplitter = data.optJSONObject("top-splitter");
            if (tSplitter != null)
            {
                topSplitter.setData(tSplitter, baseUrl, baseWidth, baseHeight, listener);
            }

            JSONObject bSplitter = data.optJSONObject("bottom-splitter");
            if (bSplitter != null)
            {
                bottomSplitter.setData(bSplitter, baseUrl, baseWidth, baseHeight, listener);
            }
        }


        /**
         * Detaches each tracked content widget before emptying the list, so repeated setData calls
         * do not stack duplicates.
         */
        private void clearWidgetsContent()
        {
            for (Widget w : widgets)
            {
                removeView(w);
            }
            widgets.clear();
        }

        @Override
        protected void layoutInFrame(int l, int t, int w, int h)
        {
            // The background spans the whole frame.
            m_BackView.layout(l, t, l + w, t + h);
            expandWidget.measure(0, 0);
            int eW = expandWidget.getMeasuredWidth();
            int eH = expandWidget.getMeasuredHeight();
            // Puts the expand widget flush right at the top: with l=0, w=320 and eW=40 it spans
            // 280 to 320; a nonzero l shifts it by twice l.
            int eX = l * 2 + w - eW;
            int eY = 0;

            expandWidget.layout(eX, eY, eX + eW, eY + eH);

            // Splitters take the full frame width and their own height; the top one sits at t and
            // the bottom one ends at h.
            topSplitter.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int tSW = topSplitter.getMeasuredWidth();
            int tSH = topSplitter.getMeasuredHeight();
            int tSX = l;
            int tSY = t;
            topSplitter.layout(tSX, tSY, tSX + tSW, tSY + tSH);

            bottomSplitter.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int bSW = bottomSplitter.getMeasuredWidth();
            int bSH = bottomSplitter.getMeasuredHeight();
            int bSY = h - bSH;
            int bSX = l;
            bottomSplitter.layout(bSX, bSY, bSX + bSW, bSY + bSH);

            // The content band lies between the splitters and left of the expand widget: e.g.
            // h=60, tSH=1, bSH=1 gives cH=58 starting at t+1, with cW = w - eW.
            int cT = t + tSH;
            int cW = w - eW;
            int cH = h - (tSH + bSH);
            int cX = l;

            for (Widget each : widgets)
            {
                // The layer's own configured size wins over the base size passed in whenever it is
                // positive.
                double baseWidth = m_SizeWidth > 0 ? m_SizeWidth : this.baseWidth;
                double baseHeight = m_SizeHeight > 0 ? m_SizeHeight : this.baseHeight;

                each.setBaseSize(baseWidth, baseHeight);
                each.setParentSize(w, h);
                // AT_MOST lets each widget choose a size up to the content band; header buttons
                // measure as a fraction of these limits.
                each.measure(MeasureSpec.makeMeasureSpec(cW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(cH, MeasureSpec.AT_MOST));

                int mW = each.getMeasuredWidth();
                int mH = each.getMeasuredHeight();
                int mX = cX;
                // Centres each widget vertically in the band: with cT=t+1, cH=58 and mH=40 the
                // widget top is t+10.
                int mY = cT + cH / 2 - mH / 2;

                each.layout(mX, mY, mX + mW, mY + mH);

                // Widgets are packed left to right with no gap; nothing stops the row from running
                // past cW.
                cX += mW;
            }
        }

        /**
         * Passes the map to content widgets only; the expand widget and splitters receive no meta
         * text.
         */
        private void updateMetaDataContent(Map<String, Object> metaDataContent)
        {
            for (Widget widget : widgets)
            {
                widget.applyMetaData(metaDataContent);
            }
        }

        public ExpandWidget getExpandWidget()
        {
            return expandWidget;
        }

    }

    /**
     * Header button made of an icon, a title under it and a badge (a coloured circle with text) on
     * the icon's upper-right edge; only the badge text takes meta data.
     */
    private class GameDayHeaderButtonWidget extends Widget
    {
        private TextWidget title;
        private ImageWidget icon;
        private CircleControl badgeCircle;
        private TextWidget badgeText;
        /**
         * Default 0 until config provides the factors; the badge size depends on these.
         */
        private double radiusFactorW = 0;
        private double radiusFactorH = 0;
        private double wFactor = 0;
        private double hFactor = 0;
        public GameDayHeaderButtonWidget(Context context)
        {
            super(context);
            icon = new ImageWidget(context);
            addView(icon);
            title = new TextWidget(context);
            addView(title);
            badgeCircle = new CircleControl(context);
            addView(badgeCircle);
            badgeText = new TextWidget(context);
            addView(badgeText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Size is a fraction of the limits the parent offers: with an AT_MOST width of 280 and
            // a "w" factor of 0.25 the button is 70 wide. Without "size-factor" both factors stay
            // 0 and the button measures 0 x 0.
            int oW = (int) (w * wFactor);
            int oH = (int) (h * hFactor);

            setMeasuredDimension(oW, oH);
        }

        @Override
        public void setData(JSONObject data, String baseUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            super.setData(data, baseUrl, baseWidth, baseHeight, listener);

            // Missing "w" or "h" inside "size-factor" default to 0.
            JSONObject sizeFactor = data.optJSONObject("size-factor");

            if (sizeFactor != null)
            {
                wFactor = Utils.JSON.optDouble(sizeFactor, "w", 0);
                hFactor = Utils.JSON.optDouble(sizeFactor, "h", 0);
            }

            JSONObject iconData = data.optJSONObject("icon");
            if (iconData != null)
            {
                icon.setData(iconData, baseUrl, baseWidth, baseHeight, listener);
                icon.update();
            }

            JSONObject titleData = data.optJSONObject("title");
            if (titleData != null)
            {
                title.setData(titleData, baseUrl, baseWidth, baseHeight, listener);
            }

            JSONObject badgeData = data.optJSONObject("badge");
            if (badgeData != null)
            {
                JSONObject textData = badgeData.optJSONObject("text");
                badgeText.setData(textData, baseUrl, baseWidth, baseHeight, listener);

                // The circle colour falls back to 0 when "color" is absent.
                int color = Utils.JSON.optHexColor(badgeData, "color", 0);

                badgeCircle.setCircleColor(color);

                // The radius factors scale the badge text's measured size into the circle size
                // during layout.
                JSONObject factorObj = badgeData.optJSONObject("radius-factor");
                if (factorObj != null)
                {
                    radiusFactorW = factorObj.optDouble("w");
                    radiusFactorH = factorObj.optDouble("h");
                }
            }
        }

        @Override
        protected void layoutInFrame(int l, int t, int w, int h)
        {
            // A 10% vertical margin: for h=80, oY is 8, so the icon starts at t+8 and the title
            // ends 8 above the bottom.
            int oY = (int) (h * 0.1);
            int iconY = t + oY;

            icon.measure(0, 0);

            int iW = icon.getMeasuredWidth();
            int iH = icon.getMeasuredHeight();

            int iX = w / 2 - iW / 2;

            icon.layout(iX, iconY, iX + iW, iconY + iH);

            badgeText.measure(0, 0);

            int bW = badgeText.getMeasuredWidth();
            int bH = badgeText.getMeasuredHeight();

            // The badge is laid out only when its text measures to a positive size, so an empty
            // badge keeps its previous bounds.
            if (bW > 0 && bH > 0)
            {
                int cH = (int) (bH * radiusFactorH);
                // The circle is at least as wide as it is tall: e.g. bW=10, bH=12 with both
                // factors 1.5 gives cH=18 and cW=max(15,18)=18.
                int cW = (int) Math.max(bW * radiusFactorW, cH);
                // Centres the circle on the icon's right edge and raises it by half the margin,
                // e.g. iX=20, iW=30, cW=18 gives cX=41, straddling x=50.
                int cX = iX + (iW - cW / 2);
                int cY = iconY - oY / 2;

                badgeCircle.layout(cX, cY, cX + cW, cY + cH);

                int bX = cX + cW / 2 - bW / 2;
                int bY = cY + cH / 2 - bH / 2;

                badgeText.layout(bX, bY, bX + bW, bY + bH);
            }

            // The title may not exceed the button width; it is centred horizontally and
            // bottom-aligned above the margin.
            title.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

            int tW = title.getMeasuredWidth();
            int tH = title.getMeasuredHeight();
            int tX = w / 2 - tW / 2;
            int tY = h - oY - tH;

            title.layout(tX, tY, tX + tW, tY + tH);
        }

        /**
         * Only the badge text consumes meta data, e.g. a count from metaDataContent.
         */
        @Override
        public void applyMetaData(Map<String, Object> metaData)
        {
            if (badgeText != null)
            {
                badgeText.applyMetaData(metaData);
            }
        }
    }

    /**
     * Control at the header's right edge: an icon centred in its frame with a full-width splitter
     * drawn through its vertical middle.
     */
    private class ExpandWidget extends Widget
    {
        private ImageWidget icon;
        private LayerWidget splitter;
        public ExpandWidget(Context context)
        {
            super(context);

            icon = new ImageWidget(context);
            addView(icon);
            splitter = new LayerWidget(context);
            addView(splitter);
        }

        @Override
        public void setData(JSONObject data, String baseUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            super.setData(data, baseUrl, baseWidth, baseHeight, listener);

            JSONObject iconData = data.optJSONObject("icon");
            if (iconData != null)
            {
                icon.setData(iconData, baseUrl, baseWidth, baseHeight, listener);
                icon.update();
            }

            JSONObject splitterData = data.optJSONObject("splitter");
            if (splitterData != null)
            {
                splitter.setData(splitterData, baseUrl, baseWidth, baseHeight, listener);
            }
        }

        @Override
        protected void layoutInFrame(int l, int t, int w, int h)
        {
            icon.measure(0, 0);

            int iW = icon.getMeasuredWidth();
            int iH = icon.getMeasuredHeight();
            // Centring uses the widget's own w and h and ignores l and t.
            int iX = w / 2 - iW / 2;
            int iY = h / 2 - iH / 2;

            icon.layout(iX, iY, iX + iW, iY + iH);

            splitter.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

            int sW = splitter.getMeasuredWidth();
            int sH = splitter.getMeasuredHeight();
            int sX = 0;
            // The splitter spans the full width at x=0 and is centred vertically, crossing behind
            // the icon's middle.
            int sY = h / 2 - sH / 2;

            splitter.layout(sX, sY, sX + sW, sY + sH);
        }
    }

    /**
     * Selects what the layer-switch fade animates, read from the header's "header_animation_type".
     */
    private enum HeaderAnimationType
    {
        FULL("full"),
        EXPAND_ONLY("expand_only"),
        UNKNOWN("unknown");
        private final String name;

        private HeaderAnimationType(String name)
        {
            this.name = name;
        }

        /**
         * Case-insensitive match on the constant's string, e.g. "Expand_Only" gives EXPAND_ONLY.
         */
        public static HeaderAnimationType fromString(String text) {
            if (text != null) {
                for (HeaderAnimationType b : HeaderAnimationType.values()) {
                    if (text.equalsIgnoreCase(b.name)) {
                        return b;
                    }
                }
            }
            // Null input or an unmatched string yields null rather than UNKNOWN.
            return null;
        }
    }
}
