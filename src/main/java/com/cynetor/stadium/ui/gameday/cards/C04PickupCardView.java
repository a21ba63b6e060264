/*
 * Widget card for a single pickup order. It picks a configuration state from the "pickup_card"
 * config's "order_states", keyed by the order's state. It fills metaDataContent with status,
 * number, QR code, stand name and location and client name, then shows or hides the cancel widget.
 * While active it listens to Stadium and swaps in the refreshed order when orders change.
 * deactivate removes the listener and cancels a pending cancel request. Widget actions either POST
 * a cancel for the order or open navigation to its stand, and after navigation the game-day panel
 * reopens on this card's type.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.explore.ExploreStadiumNavigatePanel;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class C04PickupCardView extends WidgetsCardView
{
    //-----------------------------------------------------------
    private enum WidgetMetaTextKey {
        /**
         * Each constant's string is the key under which initCardLocalMetaContent stores a value in
         * metaDataContent.
         */
        ORDER_STATUS("order_status"),
        ORDER_NUMBER("order_number"),
        ORDER_QR_CODE("order_qrcode"),
        STAND_NAME("stand_name"),
        STAND_LOCATION("stand_location"),
        CLIENT_NAME("client_name"),
        ;

        private WidgetMetaTextKey(String name)
        {
            this.name = name;
        }
        /**
         * This private field hides Enum.name(), so ORDER_STATUS.name reads "order_status", not
         * "ORDER_STATUS".
         */
        private final String name;
    }

    //-----------------------------------------------------------
    private enum PickupWidgetCommand {
        /**
         * These strings are compared with WidgetAction.m_Name in updateCommandWidget and onAction.
         */
        CANCEL_ORDER("cancel_order"),
        DIRECTIONS("directions"),
        ;

        private PickupWidgetCommand(String name)
        {
            this.name = name;
        }
        private final String name;
    }

    //-----------------------------------------------------------
    private Order order;
    /**
     * The number last encoded into the QR code, kept so the bitmap is rebuilt only when the number
     * changes.
     */
    private String orderNumber;
    /**
     * The cancel request in flight. Its being non-null also blocks a second cancel.
     */
    private Http.JsonRequest cancelOrderRequest;
    /**
     * The card_state string of the configuration state currently applied; null after clearCard.
     */
    private String cardState;

    //-----------------------------------------------------------
    private Stadium.Listener stadiumListener = new Stadium.Listener() {
        @Override
        public void onOrdersChanged() {
            // The order is swapped for Stadium's current instance with the same uuid, when one
            // exists, so the card reflects the updated order list.
            Order current = order.getOrderUuid() != null ? Stadium.getInstance().getOrder(order.getOrderUuid()) : null;
            // When Stadium has no order with that uuid, the old order is kept and the card is not
            // redrawn.
            if (current != null) {
                order = current;
                updateCard();
            }
        }
    };

    //-----------------------------------------------------------
    protected C04PickupCardView(Context context, Order order)
    {
        // Card type number 4 is handed to the base card.
        super(context, 4);
        this.order = order;
    }

    //-----------------------------------------------------------
    @Override
    public void activate()
    {
        super.activate();
        CyneTorLog.d(this, "PickupCard.activate()");
        if (Stadium.getInstance() != null) {
            // Registered on every activate and removed in deactivate, so the two calls must stay
            // paired.
            Stadium.getInstance().addListener(stadiumListener);
        }
    }

    //-----------------------------------------------------------
    @Override
    public void deactivate()
    {
        super.deactivate();
        if (Stadium.getInstance() != null) {
            Stadium.getInstance().removeListener(stadiumListener);
        }

        if (cancelOrderRequest != null)
        {
            // Cancelling stops didLoad from popping the panel stack after the card has gone away.
            cancelOrderRequest.cancel();
            cancelOrderRequest = null;
        }
    }

    //-----------------------------------------------------------
    @Override
    protected void didInfo()
    {
        // The back view gets the same order object that this card is displaying.
        m_ContentStack.showPopupPanel(new C04PickupBackView(getContext(), order));
    }

    //-----------------------------------------------------------
    @Override
    protected JSONObject getCardData()
    {
        // Returns null when Configs, its config or the "pickup_card" entry is missing.
        Configs.Config config = Configs.getInstance() != null && Configs.getInstance().getConfig() != null ? Configs.getInstance().getConfig() : null;
        return config != null ? config.getCard("pickup_card") : null;
    }

    //-----------------------------------------------------------
    @Override
    protected JSONObject getState()
    {
        // "order_states" maps each Order.State string to a state object. A state with no entry
        // yields null, which updateCard skips.
        JSONObject stateHolderData = getCardData().optJSONObject("order_states");

        return stateHolderData.optJSONObject(Order.State.toString(order.getOrderState()));
    }

    //-----------------------------------------------------------
    @Override
    protected void clearCard()
    {
        // Resetting cardState makes the next updateCard run a full initCardState.
        super.clearCard();
        cardState = null;
    }

    //-----------------------------------------------------------
    @Override
    protected void initCardState(JSONObject state)
    {
        super.initCardState(state);
        // org.json optString gives an empty string when "card_state" is absent, so cardState is
        // non-null after this call.
        cardState = state.optString("card_state");
        updateCommands();
    }

    //-----------------------------------------------------------
    private void updateCard()
    {
        JSONObject stateData = getState();
        if (stateData != null)
        {
            String state = stateData.optString("card_state");
            // If the new state keeps the same card_state, only the meta params and command
            // visibility are refreshed. For example, two order states that share one card_state
            // switch without rebuilding the layout. A different card_state reinitialises the whole
            // card.
            if (cardState != null && cardState.equals(state)) {
                initCardMetaContent(stateData.optJSONObject("meta_params"));
                updateCommands();
            }
            else {
                initCardState(stateData);
            }
        }
    }

    //-----------------------------------------------------------
    @Override
    protected void initCardLocalMetaContent()
    {
        // The display string depends on the vendor type as well as the state. It is upper-cased
        // when present and stored as null otherwise.
        String OrderStateString = Order.State.toDisplayString(order.getOrderState(),order.getVendorType());
        if ( OrderStateString != null)
        {
            OrderStateString = OrderStateString.toUpperCase();
        }
        metaDataContent.put(WidgetMetaTextKey.ORDER_STATUS.name, OrderStateString);

        String number = order.getSubmissionResult() != null ? order.getSubmissionResult().getOrderNumber() : null;
        // True on the first call even if number is null, and afterwards only when the number
        // changes. When it is false, the bitmap stored earlier stays in metaDataContent.
        boolean reCreateQRCode = orderNumber == null || (orderNumber != null && !orderNumber.equals(number));
        orderNumber = number;

        // Shows "---" until the submission result carries an order number.
        metaDataContent.put(WidgetMetaTextKey.ORDER_NUMBER.name, number != null ? number : "---");

        if (reCreateQRCode) {
            // Encodes the current order number at size 168.
            Bitmap bitmap = Utils.Image.createQRBitmap(orderNumber, 168);
            metaDataContent.put(WidgetMetaTextKey.ORDER_QR_CODE.name, bitmap);
        }

        String name = null;
        String location = null;
        Stand vendor = Stadium.getInstance().getVendor(order);
        if (vendor != null) {
            // Falls back to the order's own stand name when the vendor has none. With no vendor at
            // all, both name and location stay null.
            name = vendor.getName() != null ? vendor.getName() : order.getStandName();

            if (vendor.getCategory() != null && vendor.getSection() != null) {
                // Built only when both parts exist; for example, category "Bar" and section "112"
                // give "Bar near section 112".
                location = String.format("%s near section %s", vendor.getCategory(), vendor.getSection());
            }
        }
        metaDataContent.put(WidgetMetaTextKey.STAND_NAME.name, name);
        metaDataContent.put(WidgetMetaTextKey.STAND_LOCATION.name, location);

        String clientName = order.getSubmissionResult() != null ? order.getSubmissionResult().getClientName() : null;
        metaDataContent.put(WidgetMetaTextKey.CLIENT_NAME.name, clientName);
    }

    //-----------------------------------------------------------
    private void updateCommands()
    {
        updateCommandWidgets();
    }

    //-----------------------------------------------------------
    private void updateCommandWidgets()
    {
        // Only direct children of backPanel that are Widgets are visited here; updateCommandWidget
        // then recurses into nested widgets.
        for (int i = 0; i < backPanel.getChildCount(); i++) {
            View v = backPanel.getChildAt(i);
            if (v instanceof Widget) {
                Widget tb = (Widget)v;
                updateCommandWidget(tb);
            }
        }
    }

    //-----------------------------------------------------------
    private void updateCommandWidget(Widget widget)
    {
        ArrayList<Widget> widgets = widget.getWidgets();
        // Children are handled before the widget's own actions, so the whole widget tree is
        // covered depth first.
        for (Widget w : widgets) {
            updateCommandWidget(w);
        }

        ArrayList<Widget.WidgetAction> actions = widget.getActions();
        for (Widget.WidgetAction action : actions) {
            String name = action.m_Name;
            if (name != null)
            {
                if (name.equals(PickupWidgetCommand.CANCEL_ORDER.name)) {
                    // The widget that carries the cancel action is hidden unless the order is
                    // cancellable and not completed. This is re-evaluated on every state or meta
                    // update.
                    widget.setVisibility( order.getIsOrderCancellable() && !order.isCompleted() ? View.VISIBLE : View.GONE);
                }
                else if (name.equals(PickupWidgetCommand.DIRECTIONS.name)) {
                    // no conditions for directions
                }
            }

        }
    }

    //-----------------------------------------------------------
    @Override
    public void onAction(Widget widget, Widget.WidgetAction action)
    {
        // A null action or a null name is ignored. Names this card does not know go to the base
        // class.
        if (action != null && action.m_Name != null)
        {
            String name = action.m_Name;
            if (name.equals(PickupWidgetCommand.CANCEL_ORDER.name)) {
                cancelOrder();
            }
            else if (name.equals(PickupWidgetCommand.DIRECTIONS.name)) {
                directions();
                CyneTorLog.d(this, "Directions Called by Action");
            }
            else {
                super.onAction(widget, action);
            }
        }
    }
    //-----------------------------------------------------------
    private void cancelOrder()
    {
        CyneTorLog.d(this, "didLoad");
        // Only one cancel request can be in flight; further taps do nothing until didLoad clears
        // the field.
        if (cancelOrderRequest == null)
        {
            final Environments.Environment env = Environments.getInstance().getEnvironment();
            String host = env != null ? env.getStadiumHost() : null;
            final OAuth user = User.getInstance().getUserAuthProvider();
            // Without a stadium host or user auth provider, no request is sent.
            if (host != null && user != null) {

                // The host is joined without a separator, for example host +
                // "v2/orders/<uuid>/cancel.json".
                String url = host + "v2/orders/" + order.getOrderUuid() +  "/cancel.json";

                cancelOrderRequest = new Http.JsonRequest( url,
                        Request.Method.POST,
                        User.getInstance().getUserAuthProvider(),
                        new Response.Listener<Http.ObjectQueryResponse>() {
                            @Override
                            public void onResponse(Http.ObjectQueryResponse response) {
                                didLoad(response);
                            }
                        });

                Requests.getInstance().getQueue().add(cancelOrderRequest);

            }
        }
    }

    //-----------------------------------------------------------
    protected void didLoad(Http.ObjectQueryResponse response)
    {
        CyneTorLog.d(this, "didLoad");
        // Cleared so that another cancel can be sent later.
        cancelOrderRequest = null;
        if (response.getResponseCode() == 200) {
            // The local order is marked cancelled only on a 200 response. The pop to root below
            // runs for every response code.
            order.setOrderCancelled();
        }

        //Update now by popping back to root shows changes
        getContentPanelStack().popToRoot();
    }
    //-----------------------------------------------------------
    private void directions()
    {
        CyneTorLog.d(this, "Directions Called");
        // The stand's point of interest is found by the order's stand uuid. If there is none, the
        // action does nothing.
        POI poi = Stadium.getInstance().getStandPOI(order.getStandUuid());
        if (poi != null)
        {
            MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
            ExploreStadiumNavigatePanel panel = new ExploreStadiumNavigatePanel(this.getContext(), null, poi, 0xFFFF, navigationListener);
            mainPanel.pushContentPanel(panel);
            // The navigation panel is pushed first, then the game-day panel is hidden so the map
            // is visible.
            mainPanel.hideGameDayPanel();
        }
    }
    //-----------------------------------------------------------
    protected ExploreStadiumNavigatePanel.Listener navigationListener = new ExploreStadiumNavigatePanel.Listener()
    {
        @Override
        public void didNavigtion() {
            MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
            CyneTorLog.d(this, "didNavigtion()");
            // When navigation ends, the game-day panel reopens on this card's type.
            mainPanel.showGameDayPanel(C04PickupCardView.this.cardType);
        }
    };


    //-----------------------------------------------------------
    @Override
    public boolean isSourceOf(Object sourceItem)
    {
        // Matches only an Order whose uuid equals this card's order uuid. Null, non-Order items
        // and a null uuid give false.
        Order order = sourceItem != null && sourceItem instanceof Order ? (Order)sourceItem : null;
        return order != null && order.getOrderUuid() != null && order.getOrderUuid().equals(this.order.getOrderUuid());
    }

    //-----------------------------------------------------------
    public static ArrayList<?> getAvailableSourceItems()
    {
        Order.List orders = Stadium.getInstance().getOrders();
        // Null when Stadium has no order list. Otherwise the list holds the orders that qualify
        // for a pickup card.
        return orders != null ? orders.getPickupCardOrders() : null;
    }

    //-----------------------------------------------------------
    public static CardView createInstance(Context context, Object sourceItem)
    {
        // A source item that is not an Order produces a card with a null order.
        Order order = sourceItem != null && sourceItem instanceof Order ? (Order)sourceItem : null;
        return new C04PickupCardView(context, order);
    }

}
