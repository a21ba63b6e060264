/*
 * Shows one food order as a scrolling column that is rebuilt from the latest copy of the order
 * held by Stadium. The column holds the heading, destination, state, a pickup QR code for open QR
 * pickup orders, the confirmation number, item lines split into regular and special items, the
 * total, and the buttons the order's flags allow. While active it listens to Stadium, so an order
 * or status change runs updateOrder: it looks the order up by uuid, then buildContent redraws.
 * Cancel and rush go out as POST requests on the shared queue. Their handlers clear the pending
 * request, send analytics, set the status line and, on success, refresh orders and rebuild.
 * Reporting a problem pushes a questions panel, pops back here and then branches on its answer.
 */
package com.cynetor.stadium.ui.food;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.tickets.TicketDetailPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order: its state, where it goes, the pickup QR code, its items and total, and the actions
 * the order allows (modify, cancel, report a problem). Follows the Stadium orders while active.
 */
public class FoodOrderTicketPanel extends ContentPanel
{
    /**
     * Gutters in design pixels; buildContent and doLayout scale them through Screen.
     */
    protected static final int OuterGutterX = 20;
    protected static final int OuterGutterY = 20;
    protected static final int InnerGutterY = 10;
    /** Side of the pickup QR code, in design pixels. */
    protected static final int QRCodeSize = 300;

    /**
     * Replaced by updateOrder whenever Stadium has a newer object for the same uuid, so other code
     * must not hold on to an old reference.
     */
    protected Order m_Order;
    /**
     * The lookup key into Stadium's orders. It stays fixed while m_Order is swapped.
     */
    protected String m_OrderUuid;
    /** Set by the "Report a Problem" callers: the report starts when the panel first shows. */
    protected boolean m_ReportProblem;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected TicketDetailPanel.QRCodeView m_QRCodeView;
    protected TextView m_StatusLabel;

    /**
     * Non-null while a cancel is in flight. cancelOrder ignores new requests until the response
     * clears it, and deactivate drops it.
     */
    protected Http.JsonRequest m_CancelRequest;
    /**
     * Non-null while a rush is in flight, which keeps a second rush from being sent before the
     * first one answers.
     */
    protected OrderRequest m_RushRequest;

    public FoodOrderTicketPanel(Context context, Order order, boolean reportProblem)
    {
        super(context);
        m_Order = order;
        // A null order leaves both fields null, so buildContent shows the loading or not-found
        // text.
        m_OrderUuid = (order != null) ? order.getOrderUuid() : null;
        m_ReportProblem = reportProblem;
        create();
    }

    /**
     * Command 19: the param is a JSONObject with the order's "order_uuid", or an Order.
     */
    public FoodOrderTicketPanel(Context context, Object param)
    {
        super(context);
        // Any param other than an Order or a JSONObject leaves the order and its uuid null.
        if (param instanceof Order) {
            m_Order = (Order) param;
            m_OrderUuid = m_Order.getOrderUuid();
        } else if (param instanceof JSONObject) {
            // A missing "order_uuid" key yields null, and the panel then starts without an order
            // until Stadium supplies one.
            m_OrderUuid = Utils.JSON.optString((JSONObject) param, "order_uuid", null);
        }
        create();
    }

    protected void create()
    {
        m_HeaderBar = HeaderBar.create(this, "My Order");

        // The scroll view holds one vertical LinearLayout, which buildContent empties and refills
        // on every update.
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);
    }

    @Override
    public void activate()
    {
        super.activate();
        // The listener is added before the first update, so order changes that arrive after
        // activation trigger a rebuild.
        Stadium.getInstance().addListener(m_StadiumListener);
        updateOrder();
    }

    /**
     * The report starts once this panel's own push has finished (the stack drops pushes made
     * while it animates).
     */
    @Override
    public void onPanelDidPush()
    {
        super.onPanelDidPush();
        // The flag is cleared before reportProblem so the report starts only once. If only a uuid
        // is known and no order exists yet, the flag stays set.
        if (m_ReportProblem && m_Order != null) {
            m_ReportProblem = false;
            reportProblem();
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        Stadium.getInstance().removeListener(m_StadiumListener);
        // Stops the QR view that buildContent activated while this panel was active.
        if (m_QRCodeView != null)
            m_QRCodeView.deactivate();
        if (m_CancelRequest != null) {
            // Volley does not deliver a response for a cancelled request, so a pending cancel
            // cannot update a panel that is no longer shown.
            m_CancelRequest.cancel();
            m_CancelRequest = null;
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        // Clamped so a header taller than the content never gives the scroll view a negative
        // height.
        h = Math.max(h - headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // A height spec of 0 is UNSPECIFIED, so the column takes its full natural height, and the
        // scroll view scrolls over whatever exceeds h.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    /**
     * Takes the newest copy of the order from Stadium (polls and pushes replace the objects), then
     * rebuilds the content.
     */
    protected void updateOrder()
    {
        // If Stadium returns no order for the uuid, the previous object is kept and drawn again.
        Order current = Stadium.getInstance().getOrder(m_OrderUuid);
        if (current != null)
            m_Order = current;
        buildContent();
    }

    protected void buildContent()
    {
        // The status text and colour are read before the views are removed, and the new status
        // label is created with them. Without this, a message such as "Processing..." would vanish
        // on every poll.
        String status = (m_StatusLabel != null) ? m_StatusLabel.getText().toString() : "";
        int statusColor = (m_StatusLabel != null) ? m_StatusLabel.getCurrentTextColor() : 0xFFBFBFBF;
        // Polls rebuild the content; the scroll position is kept across it.
        int scrollY = m_ContentScrollView.getScrollY();

        if (m_QRCodeView != null)
            m_QRCodeView.deactivate();
        m_QRCodeView = null;
        m_ContentLayoutView.removeAllViews();

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(ll);
        ListItem.Spacing.create(ll, OuterGutterY);

        Order order = m_Order;
        if (order == null) {
            // Orders status 0 or Loading shows "Loading..."; any other status means the list is
            // ready and this uuid is absent. onStatusChanged reruns this while no order is known.
            int ordersStatus = Stadium.getInstance().getOrdersStatus();
            String text = (ordersStatus == 0 || ordersStatus == Stadium.Status.Loading) ? "Loading..." : "Sorry, this order could not be found.";
            Utils.Label.create(ll, text, 22, 0xFF191919, 6, Gravity.CENTER, true);
            // No status label in this state, so setStatus calls do nothing until an order is
            // found.
            m_StatusLabel = null;
            doLayout();
            return;
        }

        int vendorType = order.getVendorType();
        Stand vendor = Stadium.getInstance().getVendor(order.getStandUuid());

        // Heading: service, place, state and time
        String title = (order.getServiceTypeDisplayName() != null) ? order.getServiceTypeDisplayName() : "Order";
        Utils.Label.create(ll, title, 28, 0xFF191919, 18, Gravity.CENTER, true);

        String place = null;
        // For vendor type 2 the place is the order's seat. For any other type it is the stand
        // name, preferring the vendor list's name over the order's own, plus the section when
        // known. For example, "Grill" with section "112" gives "Grill\nNear Section 112".
        if (vendorType == 2) {
            place = (order.getSeat() != null) ? order.getSeat().toString() : null;
        } else {
            String name = (vendor != null) ? vendor.getName() : order.getStandName();
            place = name;
            if (vendor != null && vendor.getSection() != null)
                place = name + "\nNear Section " + vendor.getSection();
        }
        if (place != null)
            Utils.Label.create(ll, place, 20, 0xFF595959, 6, Gravity.CENTER, true);

        String state = Order.State.toDisplayString(order.getOrderState(), vendorType);
        // A state with no display string adds no label.
        if (state != null)
            Utils.Label.create(ll, state, 24, 0xFFAA0000, 18, Gravity.CENTER, true);

        if (order.getDateCreated() != null)
            Utils.Label.create(ll, Utils.Str.formatDate(order.getDateCreated(), "MMM d, yyyy h:mm a"), 18, 0xFF7F7F7F, 6, Gravity.CENTER, true);

        // Pickup code, shown while a pickup order is open
        String orderNumber = (order.getSubmissionResult() != null) ? order.getSubmissionResult().getOrderNumber() : null;
        // The order's own QR data wins; otherwise the confirmation number is encoded.
        String qrData = (order.getQrCodeData() != null) ? order.getQrCodeData() : orderNumber;
        // The code appears only for vendor type 1, on an open order that uses QR codes, and only
        // when some data exists.
        if (vendorType == 1 && order.isUsesQrCode() && order.isOpen() && qrData != null) {
            ListItem.Spacing.create(ll, InnerGutterY);
            int qs = Screen.ddpX(QRCodeSize);
            m_QRCodeView = new TicketDetailPanel.QRCodeView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(qs, qs);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            ll.addView(m_QRCodeView, params);
            m_QRCodeView.setQRBarcode(qrData, null);
            // Started only when the panel is active; deactivate, or the next rebuild, stops it.
            if (m_Activated)
                m_QRCodeView.activate();
            ListItem.Spacing.create(ll, InnerGutterY);
            Utils.Label.create(ll, "Show this code at the Express Pickup window.", 18, 0xFF595959, 6, Gravity.CENTER, true);
        }

        ListItem.Spacing.create(ll, OuterGutterY);
        if (orderNumber != null)
            Utils.Label.create(ll, "CONFIRMATION # " + orderNumber, 20, 0xFF191919, 18, Gravity.CENTER, true);
        ListItem.Spacing.create(ll, InnerGutterY);

        // Items: regular items, then fees and taxes below a splitter, then the total
        Order.Item.List items = order.getItems();
        // Item rows go straight into m_ContentLayoutView rather than the padded ll, so they span
        // the full width. Regular items come first, then the splitter, then special items, then
        // the total.
        if (items != null && items.size() > 0) {
            for (Order.Item item : items) {
                if (!item.isSpecialType())
                    m_ContentLayoutView.addView(new FoodOrderProblemPrePanel.ProductListItemView(getContext(), item));
            }
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10, 0xFFFFFFFF));
            m_ContentLayoutView.addView(new ListItem.Splitter(getContext(), 0xFFE2E4E5, 1));
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10, 0xFFFFFFFF));
            for (Order.Item item : items) {
                if (item.isSpecialType())
                    m_ContentLayoutView.addView(new FoodOrderProblemPrePanel.ProductListItemView(getContext(), item));
            }
            m_ContentLayoutView.addView(new FoodOrderProblemPrePanel.TotalListItemView(getContext(), order));
        }

        // Actions
        LinearLayout al = new LinearLayout(getContext());
        al.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        al.setOrientation(LinearLayout.VERTICAL);
        al.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(al);
        ListItem.Spacing.create(al, OuterGutterY);

        // Modify and Cancel need an open order plus their own flag; Report a Problem depends only
        // on canReportProblem.
        if (order.isOpen() && order.isModifyable()) {
            ButtonControl.create(al, "Modify Order", m_ModifyClickListener);
            ListItem.Spacing.create(al, InnerGutterY);
        }
        if (order.isOpen() && order.getIsOrderCancellable()) {
            ButtonControl.create(al, "Cancel Order", m_CancelClickListener);
            ListItem.Spacing.create(al, InnerGutterY);
        }
        if (order.canReportProblem()) {
            ButtonControl.create(al, "Report a Problem", m_ReportProblemClickListener);
            ListItem.Spacing.create(al, InnerGutterY);
        }
        m_StatusLabel = Utils.Label.create(al, status, 18, statusColor, 6, Gravity.CENTER, true);
        ListItem.Spacing.create(al, OuterGutterY);

        // Laying out at once gives the column its new height before scrollTo. ScrollView.scrollTo
        // clamps, so a shorter order ends scrolled to its bottom.
        requestLayout();
        doLayout();
        m_ContentScrollView.scrollTo(0, scrollY);
    }

    protected void setStatus(String status, int color)
    {
        // Does nothing when the order is missing, because buildContent leaves m_StatusLabel null
        // in that case.
        if (m_StatusLabel != null) {
            m_StatusLabel.setText(status);
            m_StatusLabel.setTextColor(color);
        }
    }

    // Modify
    // ---------------------------------------------------------------------------------------

    protected void modifyOrder()
    {
        // MenuPanel finds the stand from the order when the vendor list does not hold it.
        Stand stand = Stadium.getInstance().getVendor(m_Order.getStandUuid());
        // The stand may be null here when the vendor list lacks it.
        pushContentPanel(new MenuPanel(getContext(), stand, m_Order));
    }

    // Cancel
    // ---------------------------------------------------------------------------------------

    protected void promptCancelOrder()
    {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Are you sure that you want to cancel this order?");
        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Yes closes the dialog first, then starts the request.
                dialog.cancel();
                cancelOrder();
            }
        });
        messageAlert.show();
    }

    protected void cancelOrder()
    {
        // Ignored while a cancel is in flight, so repeated taps send a single request.
        if (m_CancelRequest != null)
            return;

        Environments.Environment env = Environments.getInstance().getEnvironment();
        String stadiumHost = (env != null) ? env.getStadiumHost() : null;
        OAuth auth = User.getInstance().getUserAuthProvider();
        // Without a host or a signed-in auth provider, nothing is sent and no status is shown.
        if (stadiumHost == null || auth == null)
            return;

        // The host is joined without a separator, so it must end in "/" for the path to be well
        // formed.
        String url = stadiumHost + "v2/orders/" + m_Order.getOrderUuid() + "/cancel.json";
        setStatus("Processing...", 0xFFBFBFBF);
        m_CancelRequest = new Http.JsonRequest(url, Request.Method.POST, auth, new Response.Listener<Http.ObjectQueryResponse>()
        {
            @Override
            public void onResponse(Http.ObjectQueryResponse response)
            {
                didCancelOrder(response);
            }
        });
        Requests.getInstance().getQueue().add(m_CancelRequest);
    }

    protected void didCancelOrder(Http.ObjectQueryResponse response)
    {
        // Cleared first so a later cancel can be attempted after a failure.
        m_CancelRequest = null;
        int code = response.getResponseCode();

        // Analytics is sent for every outcome, with the raw response code.
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_CANCEL,
                new Analytics.Property[] {
                        new Analytics.Property(Analytics.Properties.FOOD_CANCEL_GUID, m_Order.getOrderUuid()),
                        new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, code) });

        // Only 200 counts as success. Marking the order cancelled locally lets the rebuild hide
        // the actions before refreshOrders brings the server copy. The status is blanked first
        // because buildContent copies it.
        if (code == 200) {
            setStatus("", 0xFFBFBFBF);
            m_Order.setOrderCancelled();
            Stadium.getInstance().refreshOrders();
            buildContent();
        } else {
            setStatus("Sorry, unable to cancel this order. Please check your connection.", 0xFFFF0000);
        }
    }

    // Report a problem
    // ---------------------------------------------------------------------------------------

    /**
     * First the pre-panel's questions; then the items panel for missing or damaged items, a rush
     * of the whole order when it never arrived, or the seat settings when it went to the wrong
     * seat.
     */
    protected void reportProblem()
    {
        // Answers are handled in onComplete; cancelling the questions panel uses the listener's
        // default behaviour.
        pushContentPanel(new FoodOrderProblemPrePanel(getContext(), m_Order, new FoodOrderProblemPrePanel.Listener()
        {
            @Override
            protected void onComplete(FoodOrderProblemPrePanel panel)
            {
                int result = panel.getResult();
                // Returns here without animation first, because a push made while the stack
                // animates is dropped. Results other than the three cases only pop back.
                popToSelf();
                switch (result) {
                    case FoodOrderProblemPrePanel.Result.Modify:
                        reportItemsProblem();
                        break;
                    case FoodOrderProblemPrePanel.Result.Resend:
                        rushOrder();
                        break;
                    case FoodOrderProblemPrePanel.Result.Seat:
                        // Opens the profile seat command with this panel as its source, so the
                        // user can correct the seat.
                        MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.ProfileSeat, null, FoodOrderTicketPanel.this);
                        break;
                }
            }
        }));
    }

    /**
     * Back to this panel without animation, so the next panel can be pushed at once.
     */
    protected void popToSelf()
    {
        // Does nothing when the panel is not in a content stack.
        if (m_ContentStack != null)
            m_ContentStack.popTo(this, false);
    }

    protected void reportItemsProblem()
    {
        pushContentPanel(new FoodOrderProblemPanel(getContext(), m_Order, new FoodOrderProblemPanel.Listener()
        {
            @Override
            protected void onComplete(FoodOrderProblemPanel panel, String orderUuid)
            {
                // A non-null uuid means the items panel sent a report. That is logged with code
                // 200 and orders are refreshed. The content is rebuilt either way, so the flags
                // shown stay current.
                popToSelf();
                if (orderUuid != null) {
                    sendProblemAnalytics("Items Missing or Damaged", 200);
                    Stadium.getInstance().refreshOrders();
                }
                buildContent();
            }
        }));
    }

    /**
     * Asks for the whole order again: every line item with its quantity and modifiers, to the seat
     * or location the stand settings use.
     */
    protected void rushOrder()
    {
        // One rush at a time; further calls return until didRushOrder clears the field.
        if (m_RushRequest != null)
            return;

        Environments.Environment env = Environments.getInstance().getEnvironment();
        String stadiumHost = (env != null) ? env.getStadiumHost() : null;
        if (stadiumHost == null)
            return;
        // Same host-plus-path form as the cancel URL, so the host must also end in "/" here.
        String url = String.format("%sv2/orders/%s/rush.json", stadiumHost, m_Order.getOrderUuid());

        JSONObject body = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            if (m_Order.getItems() != null) {
                for (Order.Item item : m_Order.getItems()) {
                    // Lines without a menu item uuid are left out of the rush body, since it can
                    // only name menu items.
                    if (item.getMenuItemUuid() != null) {
                        JSONObject jsonItem = new JSONObject();
                        jsonItem.put("menu_item_uuid", item.getMenuItemUuid());
                        jsonItem.put("quantity", item.getQuantity());
                        jsonItem.put("modifiers", FoodOrderProblemPanel.modifiersJSON(item.getModifiers()));
                        items.put(jsonItem);
                    }
                }
            }
            body.put("reason", "Order not received");
            body.put("stand_menu_uuid", m_Order.getStandMenuUuid());
            body.put("order_menu_items", items);
            body.put("email", m_Order.getEmail());

            Configs.Config config = Configs.getInstance().getConfig();
            Configs.StandSettings standSettings = (config != null) ? config.getStandSettings() : null;
            // Seat and location are each added independently according to the stand settings, so a
            // body may carry both or neither. A seat whose toJSON is null is skipped.
            if (standSettings != null && standSettings.isUsesSeatLocation()) {
                Seat seat = Stadium.getInstance().getSeat();
                if (seat != null && seat.toJSON() != null)
                    body.put("seat", seat.toJSON());
            }
            if (standSettings != null && standSettings.isUsesMeridianLocation()) {
                JSONObject location = Tracker.getInstance().getCurrentLocation();
                if (location != null)
                    body.put("location", location);
            }
        } catch (JSONException e) {
            // A JSON failure abandons the rush before any status is set or request made.
            return;
        }

        setStatus("Processing...", 0xFFBFBFBF);
        m_RushRequest = new OrderRequest(url, JSONObjectInstrumentation.toString(body), User.getInstance().getUserAuthProvider(),
                new Response.Listener<OrderResponse>()
                {
                    @Override
                    public void onResponse(OrderResponse response)
                    {
                        didRushOrder(response);
                    }
                });
        Requests.getInstance().getQueue().add(m_RushRequest, 10000, 0);
    }

    protected void didRushOrder(OrderResponse response)
    {
        m_RushRequest = null;
        int code = response.getResponseCode();
        // Logged for every outcome, including failures and Http.NoResponse.
        sendProblemAnalytics("Order Not Received", code);

        // Both 200 and 201 are accepted. Marking the problem reported locally updates
        // canReportProblem for the rebuild before the refreshed orders arrive.
        if (code == 200 || code == 201) {
            setStatus("We\u2019ve sent notice of your problem to the kitchen.", 0xFF191919);
            m_Order.setOrderProblemReported();
            Stadium.getInstance().refreshOrders();
            buildContent();
        } else {
            setStatus("Sorry, unable to place rush order. Please check your connection.", 0xFFFF0000);
        }
    }

    protected void sendProblemAnalytics(String problemType, int code)
    {
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_DELIVERY_PROBLEM,
                new Analytics.Property[] {
                        new Analytics.Property(Analytics.Properties.FOOD_DELIVERY_PROBLEM_GUID, m_Order.getOrderUuid()),
                        new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, problemType),
                        new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, code) });
    }

    // Events
    // ---------------------------------------------------------------------------------------

    protected View.OnClickListener m_ModifyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            modifyOrder();
        }
    };

    protected View.OnClickListener m_CancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            promptCancelOrder();
        }
    };

    protected View.OnClickListener m_ReportProblemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            reportProblem();
        }
    };

    /** Kept in a field: Stadium holds its listeners weakly. */
    protected Stadium.Listener m_StadiumListener = new Stadium.Listener()
    {
        @Override
        public void onOrdersChanged()
        {
            updateOrder();
        }

        @Override
        public void onStatusChanged()
        {
            if (m_Order == null)
                updateOrder();
        }
    };

    // Requests
    // ---------------------------------------------------------------------------------------

    /**
     * POSTs a JSON body to an order endpoint (rush, problem report) and answers with the order the
     * server returns. Failures are delivered as responses carrying the code and no order.
     */
    public static class OrderRequest extends OAuthJsonRequest<OrderResponse>
    {
        public OrderRequest(String url, String jsonRequest, OAuth user, Response.Listener<OrderResponse> listener)
        {
            // No error listener is passed, because deliverError below turns every failure into an
            // OrderResponse for the success listener.
            super(Request.Method.POST, url, jsonRequest, user, listener, null);
        }

        @Override
        protected Response<OrderResponse> parseNetworkResponse(NetworkResponse response)
        {
            try {
                String responseString = parseResponseString(response);
                Order order = null;
                String text = (responseString != null) ? responseString.trim() : "";
                // Only a body starting with "{" is parsed; anything else, such as an empty body,
                // gives a response with the code and no order. A malformed object raises
                // ParseError, which has no network response, so deliverError reports it as
                // Http.NoResponse with the error message.
                if (text.startsWith("{"))
                    order = Order.fromJSON(JSONObjectInstrumentation.init(text));
                return Response.success(new OrderResponse(response.statusCode, responseString, order), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        public void deliverError(VolleyError error)
        {
            // Used when there was no network response at all, for example on a timeout or a lost
            // connection.
            int responseCode = Http.NoResponse;
            String responseString = null;
            if (error.networkResponse != null) {
                responseCode = error.networkResponse.statusCode;
                try {
                    responseString = parseResponseString(error.networkResponse);
                } catch (UnsupportedEncodingException e) {
                    // The response text falls back to the exception message when the body cannot
                    // be decoded.
                    responseString = e.getMessage();
                }
            } else {
                responseString = error.getMessage();
            }
            // Failures go through the same listener as successes, so callers check only the code
            // and whether an order is present.
            deliverResponse(new OrderResponse(responseCode, responseString, null));
        }
    }

    /**
     * The result of an OrderRequest: the HTTP status or Http.NoResponse, the raw text, and the
     * parsed order when the body was a JSON object.
     */
    public static class OrderResponse
    {
        protected int m_ResponseCode;
        protected String m_ResponseString;
        protected Order m_Order;

        public OrderResponse(int responseCode, String responseString, Order order)
        {
            m_ResponseCode = responseCode;
            m_ResponseString = responseString;
            m_Order = order;
        }

        public int getResponseCode()
        {
            return m_ResponseCode;
        }

        public String getResponseString()
        {
            return m_ResponseString;
        }

        public Order getOrder()
        {
            return m_Order;
        }
    }
}
