/*
 * Lets a user report a problem with a food order and request replacements. It lists the order's
 * non-special items as rows, each with a selection check box, an editable replacement quantity and
 * a Modify link, then takes a short problem description. Rows write their selection, quantities
 * and per-unit modifier lists into static maps, which the Send handler and the modifier editor
 * read back. Rows are built on the first activate. Send checks the input, assembles the
 * order_menu_items JSON and calls sendOrder. The response updates the status label and hands
 * control to the Listener, whose default pops the panel.
 */
package com.cynetor.stadium.ui.food;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// class
public class FoodOrderProblemPanel extends ContentPanel
{	
    /**
     * Padding around the content column, in units that Screen.ddpX and Screen.ddpY scale; the
     * private constructor applies it on all four sides.
     */
    protected static final int m_OuterGutterX 				= 20;
    protected static final int m_OuterGutterY 				= 20;		
    /**
     * Receives completion and cancel; when null, a successful send closes the popup and back is
     * left to the base panel.
     */
    protected Listener m_Listener 							= null;

    /**
     * Attached to the description field in buildContentList but does nothing; the description is
     * read from m_Edit only when Send is tapped, and again in sendOrder.
     */
    protected TextWatcher m_TextWatcher 					= new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    protected View.OnClickListener m_SendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            //check for items and modifiers

            //assemble json
            String reason = (m_Edit.getText() != null) ? m_Edit.getText().toString() : "";
            // The description is checked before anything else, so an empty one blocks sending even
            // when items are selected, and no quantity is validated.
            if (reason.length() == 0)
            {
                alertError("Problem description is missing");
            } else
            {
                StringBuilder orderItems = new StringBuilder();
                if (m_Order != null)
                {
                    for (Order.Item item : m_Order.getItems())
                    {
                        // Only items whose uuid a row's check box put into the shared selection
                        // are sent; special-type items never get a row, so they are skipped too.
                        if (m_SelectedItems.contains(item.getItemUuid()))
                        {
                            // The row's text watcher also runs when update first fills the field
                            // with the original quantity, so a selected row has an entry here even
                            // if its field was never touched.
                            int quantity = m_ReplaceQuantities.get(item.getItemUuid());
                            // Validation stops at the first bad row with an alert and returns, so
                            // nothing is sent for any row.
                            if (quantity > item.getQuantity()) {
                                alertError("Quantities cannot be greater than your original order");
                                return;
                            }
                            if (quantity < 1) {
                                alertError("Quantities cannot be 0");
                                return;
                            }
                            // Modifier lists, selection and quantities are all keyed by the item
                            // uuid, so two lines of the same menu item keep their own modifiers.
                            ArrayList<Order.ModifierItem.List> modifiers = modifiersQuantities.get(item.getItemUuid());
                            JSONArray jsonArray = modifiersJSON(modifiers);
                            // Each selected row becomes one object, e.g. quantity 2 with one
                            // modifier list gives {"modifiers":[[…]], "menu_item_uuid": "…",
                            // "quantity": 2}; the menu item uuid, not the line's item uuid, names
                            // what to re-order.
                            orderItems.append("{\"modifiers\":" + jsonArray + ", \"menu_item_uuid\": \"" + item.getMenuItemUuid() + "\", \"quantity\": "+quantity+"}");

                            // Every object gets a separator after it, and the last one is trimmed
                            // after the loop.
                            orderItems.append(", ");
                        }
                    }
                }
                if (orderItems.length() > 0) {
                    // Drops the trailing ", ": two selected rows give "{A}, {B}, " and become
                    // "{A}, {B}", which sendOrder wraps in square brackets.
                    String orderItemsJson = orderItems.substring(0, orderItems.length() - 2);
                    // On this target the order is sent only after the user taps OK. Dismissing the
                    // dialog any other way is blocked by setCancelable(false) and
                    // setCanceledOnTouchOutside(false), and only that path sends.
                    if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
                        //make sure the dialog doesn't show a deprecation warning
                        @SuppressWarnings("deprecation")
                        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
                        messageAlert.setTitle(getResources().getString(R.string.app_name));
                        messageAlert.setCancelable(false);
                        messageAlert.setCanceledOnTouchOutside(false);
                        messageAlert.setMessage("We’ve sent notice of your problem to the kitchen, and re-ordered the missing or damaged items.");
                        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request starts only from this button, after the confirmation
                                // message has already been shown.
                                sendOrder(orderItemsJson);
                            }
                        });
                        messageAlert.show();
                    }
                    else {
                        sendOrder(orderItemsJson);
                    }
                }
                 else
                {
                    // Reached when no row is checked or the order is null.
                    alertError("No items have been selected");
                }
                // The keyboard is hidden whether or not anything was sent, once a description
                // exists and no quantity was rejected.
                Utils.Keyboard.hide(m_SendButton);
            }
        }
    };

    /**
     * An item's modifiers as an order body sends them: one array per unit, each holding that
     * unit's modifier uuids and quantities; empty for none.
     */
    static JSONArray modifiersJSON(ArrayList<Order.ModifierItem.List> modifiers)
    {
        JSONArray jsonArray = new JSONArray();
        // A null list gives an empty array, so an item without modifiers sends "modifiers":[].
        if (modifiers != null) {

            try {
                // The outer array holds one entry per modifier list, e.g. two lists, the first
                // with one modifier of quantity 1 and the second empty, give
                // [[{"menu_item_uuid":"…","quantity":1}],[]].
                for (Order.ModifierItem.List mod : modifiers) {
                    JSONArray jsonMods = new JSONArray();

                    for (Order.ModifierItem modItem : mod) {

                        JSONObject modJSON = new JSONObject();
                        modJSON.put("menu_item_uuid", modItem.getMenuItemUuid());
                        modJSON.put("quantity", modItem.getQuantity());

                        jsonMods.put(modJSON);
                    }

                    jsonArray.put(jsonMods);
                }
            } catch (JSONException e) {
                // On a JSONException the trace is printed and the arrays built so far are
                // returned, so the caller still sends whatever was assembled.
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    // members
    protected LinearLayout m_ContentLayoutView 				= null;
    protected ScrollView m_ContentScrollView 				= null;
    /**
     * The order whose items are listed and whose uuid, stand menu uuid and email go into the
     * request; set once by the public constructor.
     */
    protected Order m_Order 								= null;
    /**
     * These are static so the static nested ProductListItemView can write to them. Every panel
     * instance shares them; each new panel clears the selection.
     */
    protected static HashSet<String> m_SelectedItems		= new HashSet<>();
    /**
     * Replacement quantity per item uuid, rewritten on every edit of a row's quantity field,
     * including the first fill; an empty field stores 0.
     */
    protected static HashMap<String, Integer> m_ReplaceQuantities = new HashMap<>();
    /**
     * Modifier lists per item uuid: buildContentList stores a copy of each item's lists, the
     * quantity watcher trims them to the first qty lists, and the modifier editor replaces them.
     * Unlike the selection, this map and m_ReplaceQuantities are not cleared by the constructor;
     * entries are overwritten per item uuid.
     */
    protected static HashMap<String, ArrayList<Order.ModifierItem.List>> modifiersQuantities = new HashMap<>();
    /**
     * Created in buildContentList together with the Send button, so setStatus can only be reached
     * once it exists.
     */
    protected TextView m_LabelStatus 						= null;
    protected ButtonControl m_SendButton 					= null;
    protected EditText m_Edit 								= null;
    // construction
    private FoodOrderProblemPanel(Context context)
    {
        // Builds only the header and the scroll container; rows are added later by
        // buildContentList, once the order is known.
        super(context);
        
        // header
        m_HeaderBar = ContentPanel.HeaderBar.create(this, "");

        // content layout view
        m_ContentLayoutView = new LinearLayout(getContext());
        // A wrap-content height lets the column grow taller than the scroll view, so it scrolls.
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        // content scroll view
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentScrollView.addView(m_ContentLayoutView);		
        addView(m_ContentScrollView);
    }

    public FoodOrderProblemPanel(Context context, Order order, Listener listener)
    {
        this(context);
        m_Order = order;
        // The set is static, so this keeps a previous panel's choices from being sent with this
        // order.
        m_SelectedItems.clear();

        // The cast requires HeaderBar.create to have returned a WidgetHeaderBar; the title is set
        // here because the private constructor passed an empty one.
        ContentPanel.WidgetHeaderBar headerBar = (WidgetHeaderBar) m_HeaderBar;
        headerBar.getTitleView().setText("Delivery Problem");
        
        setListener(listener);
    }

    // methods
    public void activate()
    {
        super.activate();
        // Rows are built on the first activation only, so later activations keep the existing rows
        // and any values typed into them.
        if (m_ContentLayoutView.getChildCount() == 0)
            buildContentList();
    }
    public void deactivate()
    {
        super.deactivate();
    }

    // layout
    protected void doLayout(int width, int height)
    {
        int     x = 0;
        int     y = 0;
        int     w = width;
        int     h = height;

        // header bar
        if (m_HeaderBar != null)
        {
            // The header height is scaled with Screen.ddpY and taken off the top; the rest,
            // clamped at 0, goes to the scroll view.
            int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout(x,y,x+w,y+headerH);
            y += headerH;
            h = Math.max(h-headerH, 0);
        }
        // content scroll view
        m_ContentScrollView.layout(x,y,x+w,y+h);

        // content layout view
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        m_ContentLayoutView.layout(0,0,w,m_ContentLayoutView.getMeasuredHeight());
    }
    
    // properties
    public Listener getListener()
    {
        return m_Listener;
    }
    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }
    // UI construction
    protected void buildContentList()
    {
        int fontSizeNormal 	= 24;
        int fontSizeSmall 	= 18;
        int textColor 		= 0xFF191919; 
        int hintColor 		= 0xFF7F7F7F;

        // spread for cart order items
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        // label
        Utils.Label.create(m_ContentLayoutView, "Please select the menu items and quantities that should be replaced:", fontSizeNormal, textColor, 6, true);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        if (m_Order != null)
        {
            for (Order.Item item : m_Order.getItems())
            {
                // Special-type items get no row, so they can never be selected or sent.
                if (!item.isSpecialType())
                {
                    // modListener opens the modifier editor for the item that the row stores as
                    // its Modify label's tag.
                    ProductListItemView view = new ProductListItemView(getContext(), item, modListener);
                    m_ContentLayoutView.addView(view);

                    // This runs after the row's constructor, whose first quantity fill may already
                    // have trimmed the lists, so every item with modifiers starts from a copy of
                    // all its lists.
                    if (item.getModifiers() != null)
                        modifiersQuantities.put(item.getItemUuid(), new ArrayList<>(item.getModifiers()));
                }
            }
            // spread for cart order items
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        }

        Utils.Label.create(m_ContentLayoutView, "Please enter a short description of the problem:", fontSizeNormal, textColor, 6, true);
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        
        // edit
        m_Edit = Utils.Edit.create(m_ContentLayoutView, "", fontSizeNormal, textColor, 6, Gravity.LEFT | Gravity.TOP);
        m_Edit.setInputType(InputType.TYPE_CLASS_TEXT);
        m_Edit.setHint("Describe Problem Here");
        m_Edit.setHintTextColor(hintColor);
        m_Edit.setLines(4);
        // The watcher added here is a no-op; the text is only read on Send.
        m_Edit.addTextChangedListener(m_TextWatcher);

        // spacer
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        // status
        m_LabelStatus = Utils.Label.create(m_ContentLayoutView, "", fontSizeSmall, 0xFFBFBFBF, 8+8);

        // Tapping Send runs m_SendClickListener, which checks the input and then calls sendOrder.
        m_ContentLayoutView.addView(m_SendButton = new ButtonControl(getContext(), "Send", m_SendClickListener));
        
        // spacer
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
        
        doLayout();
    }
    // helpers
    protected void setStatus(String status, int color)
    {
        // Used only after buildContentList has created the label.
        m_LabelStatus.setText(status);
        m_LabelStatus.setTextColor(color);
    }
    // server
    private void sendOrder(String orderItemsJson) {
        // url
        String host;
        // The URL is the host followed directly by v2/orders/<order uuid>/rush.json with no
        // separator added, so the host string supplies any trailing slash.
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        if (environment != null) {
            host = environment.getStadiumHost();
        } else host = null;
        String url = String.format("%sv2/orders/%s/rush.json", host, m_Order.getOrderUuid());

        // data
        String reason = (m_Edit.getText() != null) ? m_Edit.getText().toString() : "";

        m_Order.getVendorType();

        // The stand settings decide which position data, if any, goes into the body.
        Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();
        // seat
        String seatData = null;
        // A seat is added only when the stand uses seat location and a current seat with JSON
        // exists.
        if (standSettings.isUsesSeatLocation()) {
            Seat seat = Stadium.getInstance().getSeat();
            JSONObject jsonSeat = (seat != null) ? seat.toJSON() : null;
            if (jsonSeat != null) {
                seatData = "\"seat\": " + (jsonSeat instanceof JSONObject ? JSONObjectInstrumentation.toString( jsonSeat ) : jsonSeat.toString());
            }
        }

        // meridian location
        if (standSettings.isUsesMeridianLocation()) {
            JSONObject location = Tracker.getInstance().getCurrentLocation();
            if (location != null) {
                seatData = "\"location\": " + (location instanceof JSONObject ? JSONObjectInstrumentation.toString( location ) : location.toString());
            }
        }

        // Example body: {"reason":"Cold
        // fries","stand_menu_uuid":"…","order_menu_items":[{…}],"seat": {…},"email":"…"}. The
        // reason goes through JSONObject.quote, and the seat or location part, with its trailing
        // comma, appears only when seatData is set.
        String data = "{\"reason\":" + JSONObject.quote(reason) + ",\"stand_menu_uuid\":\""+m_Order.getStandMenuUuid()+"\"," + "\"order_menu_items\":["+orderItemsJson+"]," + (seatData != null ? seatData + "," : "") + "\"email\":\"" + m_Order.getEmail() + "\"}";

        String status = "Processing...";
        setStatus(status, 0xFFBFBFBF);
        CyneTorLog.d("modifiers", data);
        // The parsed response is handed to onReportProblemComplete on the request queue's response
        // callback.
        Requests.getInstance().getQueue().add(new FoodOrderTicketPanel.OrderRequest(url, data, User.getInstance().getUserAuthProvider(), new Response.Listener<FoodOrderTicketPanel.OrderResponse>() {
            @Override
            public void onResponse(FoodOrderTicketPanel.OrderResponse response) {
                onReportProblemComplete(response);
            }
        }), 10000, 0);

    }

    private void onReportProblemComplete(FoodOrderTicketPanel.OrderResponse response) {
        // A null response changes nothing, so the status stays at Processing...
        if (response != null) {
            int statusCode = response.getResponseCode();
            // Both 200 and 201 count as success; any other code shows the red message and leaves
            // the panel open.
            if (statusCode != 200 && statusCode != 201) {
                setStatus("Sorry, unable to place rush order. Please check your connection.", 0xFFFF0000);
            } else {
                setStatus("Succeeded!", 0xFFFFFFFF);
                // The original order is marked as problem-reported before control passes on.
                m_Order.setOrderProblemReported();
                if (m_Listener != null) {
                    // The listener gets the uuid of the order in the response, or null when the
                    // response carries none.
                    String orderUuid = (response.getOrder() != null) ? response.getOrder().getOrderUuid() : null;
                    m_Listener.onComplete(this, orderUuid);
                }
                else
                    closePopupPanel();
            }
        }
    }

    // events
    public boolean onBackPressed()
    {
        // With a listener, back is consumed and turned into onCancel, whose default pops the
        // panel; without one, the base class decides.
        boolean loaded = false;
        if (m_Listener != null)
        {
            m_Listener.onCancel(this);
            loaded = true;
        }
        else
        {
            loaded = super.onBackPressed();
        }
        return loaded;
    }
    
    // alert error	
    protected void alertError(String error)
    {
        // A null message shows nothing; the dialog's only button, OK, has no handler and just
        // dismisses it.
        if (error != null)
        {
            //make sure the dialog doesn't show a deprecation warning
            @SuppressWarnings("deprecation")
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setMessage(error);
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener)null);
            messageAlert.show();
        }
    }

    /**
     * One row per order item: the check box toggles the item's uuid in the shared selection, the
     * number field records the replacement quantity and trims the modifier lists, and the Modify
     * label opens the editor.
     */
    public static class ProductListItemView extends ListItemView
    {
        /**
         * Width of the quantity field before Screen.ddpX scaling.
         */
        protected static int m_QuantityW = 60;
        /**
         * The row's selection check box, created with empty label text.
         */
        protected CheckBox m_PriceView = null;
        protected TextView m_TitleView = null;
        protected EditText m_QuantityView = null;
        protected TextView modifyLabel = null;
        private View.OnClickListener modifyListener;
        protected Order.Item m_OrderItem = null;
        protected TextWatcher m_QtyWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every change rewrites the stored value, so it always matches the field; an empty
                // field counts as 0, which Send and didModify then reject.
                if (s != null && s.length() > 0)
                {
                    updateReplaceQuantity(s.toString());
                }
                else updateReplaceQuantity("0");
            }
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

        public ProductListItemView(Context context, Order.Item item, View.OnClickListener listener)
        {
            super(context, false);
            // Row height before scaling, read by ListItemView.onMeasure.
            m_ContentHeight = 60;
            m_OrderItem = item;
            this.modifyListener = listener;
            // create attaches the quantity watcher before update fills the field, so that first
            // fill already records the original quantity.
            create();
            update();
        }
        // construction
        protected void create()
        {
            // selection check box
            m_PriceView = Utils.Check.create(this, "", 32, 0xFF7F7F7F, Gravity.CENTER_VERTICAL);
            // A click listener, unlike a checked-change listener, fires only on user taps, so only
            // those change the selection.
            m_PriceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox)v;
                    boolean checked = checkBox.isChecked();
                    if (checked)
                        m_SelectedItems.add(m_OrderItem.getItemUuid());
                    else
                        m_SelectedItems.remove(m_OrderItem.getItemUuid());
                    // update decides Modify's visibility from the checked state, so it has to run
                    // after each toggle.
                    ProductListItemView.this.update();
                }
            });

            m_TitleView = Utils.Label.create(this, "", 20, 0xFF7F7F7F, Gravity.CENTER_VERTICAL, true);

            m_QuantityView = Utils.Edit.create(this, "", 20, 0xFF7F7F7F, 16, Gravity.RIGHT);
            // Number input without the signed flag, so no minus sign can be typed.
            m_QuantityView.setInputType(InputType.TYPE_CLASS_NUMBER);
            m_QuantityView.addTextChangedListener(m_QtyWatcher);
            m_QuantityView.setBackgroundColor(0xFFA5ACAF);

            modifyLabel = Utils.Label.create(this, "Modify", 20, 0xFF2552ED, Gravity.CENTER_VERTICAL);

            modifyLabel.setOnClickListener(modifyListener);
            // The tag lets the shared modListener tell which item's label was tapped.
            modifyLabel.setTag(m_OrderItem);
            // Hidden until update finds the row checked and the item has modifiers.
            modifyLabel.setVisibility(GONE);
        }
        // layout
        protected void doLayout(int width, int height)
        {
            super.doLayout(width, height);
            int     x = 0;
            int     y = 0;
            int     w = 0;
            int     h = 0;
            int     innerGutterX = Screen.ddpX(m_InnerGutterX);

            x = 0;
            x += innerGutterX;
            // selection check box
            m_PriceView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            w = m_PriceView.getMeasuredWidth();
            h = m_PriceView.getMeasuredHeight();
            y = (height - h) / 2;
            m_PriceView.layout(x,y,x+w,y+h);

            // The quantity field is measured at a fixed scaled width, which the title width below
            // subtracts.
            w = Screen.ddpX(m_QuantityW);
            m_QuantityView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            w = m_QuantityView.getMeasuredWidth();
            h = m_QuantityView.getMeasuredHeight();

            int editQuantityWidth = w;

            int labelTitleWidth = 0, labelTitleHeight = 0;
            // A hidden Modify label keeps width and height at 0, so the title takes its space.
            if (modifyLabel.getVisibility() == VISIBLE) {
                modifyLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                labelTitleWidth = modifyLabel.getMeasuredWidth();
                labelTitleHeight = modifyLabel.getMeasuredHeight();
            }

            // The title gets whatever is left after the check box, label, quantity and four
            // gutters, e.g. width 600, check box 40, gutter 10, quantity 60 and hidden label give
            // 600 - (40 + 0 + 40 + 60) = 460.
            w = width - (m_PriceView.getMeasuredWidth() + labelTitleWidth + 4 * innerGutterX + editQuantityWidth);
            // title
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            w = m_TitleView.getMeasuredWidth();
            h = m_TitleView.getMeasuredHeight();
            x += innerGutterX;
            x += m_PriceView.getMeasuredWidth();

            y = (height - h) / 2;
            m_TitleView.layout(x,y,x+w,y+h);

            // modify label right after the title
            x += m_TitleView.getMeasuredWidth();
            // Centred vertically; when the label is hidden this places a zero-size box at the
            // title's end.
            y = height / 2 - labelTitleHeight / 2;
            modifyLabel.layout(x, y, x+labelTitleWidth, y+labelTitleHeight);

            // quantity
            x = width;
            x -= editQuantityWidth;
            x -= innerGutterX;
            y = (height-m_QuantityView.getMeasuredHeight()) / 2;
            m_QuantityView.layout(x,y,x+editQuantityWidth,y + m_QuantityView.getMeasuredHeight());
        }
        protected void update()
        {
            // The field is filled only while empty, so taps on the check box keep typed values,
            // but a field the user erased is filled again with the original quantity on the next
            // update.
            if (m_QuantityView.getText() == null || m_QuantityView.getText().length() == 0)
                m_QuantityView.setText( (m_OrderItem != null) ? String.valueOf(m_OrderItem.getQuantity()) : null);

            // An original quantity of 1 is locked, since 1 is the only value Send and didModify
            // accept for it.
            if (m_OrderItem != null && m_OrderItem.getQuantity() == 1) {
                m_QuantityView.setEnabled(false);
            }

            m_TitleView.setText( (m_OrderItem != null) ? m_OrderItem.getName() : null);

            // Modify shows only for a checked row whose item has at least one modifier list.
            boolean showModifyBtn = m_OrderItem.getModifiers() != null && m_OrderItem.getModifiers().size() > 0 && m_PriceView.isChecked();

            int visibility = GONE;
            if (showModifyBtn) {
                visibility = VISIBLE;
            }

            modifyLabel.setVisibility(visibility);
            modifyLabel.setTag(m_OrderItem);
        }
        protected void updateReplaceQuantity(String quantity)
        {
            int qty = Integer.parseInt(quantity);
            m_ReplaceQuantities.put(m_OrderItem.getItemUuid(), qty);

            ArrayList<Order.ModifierItem.List> modifiers = m_OrderItem.getModifiers();
            if (modifiers != null) {
                // Keeps the first qty lists when 1 ≤ qty ≤ the number of lists, e.g. three lists
                // and quantity 2 store lists 0 and 1; outside that range the stored lists stay as
                // they were.
                if (qty > 0 && qty <= modifiers.size()) {
                    ArrayList<Order.ModifierItem.List> tempList = new ArrayList<>();
                    for (int i=0; i<qty; ++i) {
                        tempList.add(modifiers.get(i));
                    }
                    modifiersQuantities.put(m_OrderItem.getItemUuid(), tempList);

                }
            }

        }
    }
    /**
     * Shared by every row's Modify label; taps on labels whose tag is not an order item are
     * ignored.
     */
    private View.OnClickListener modListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Order.Item) {
                didModify((Order.Item) tag);
            }
        }
    };

    private void didModify(Order.Item orderItem)
    {
        // Applies the same quantity range as Send before the editor is opened.
        int quantity = m_ReplaceQuantities.get(orderItem.getItemUuid());

        if (quantity > orderItem.getQuantity()) {
            alertError("Quantities cannot be greater than your original order");
        } else if (quantity <1) {
            alertError("Quantities cannot be 0");
        } else {
            final MainFrame mainFrame = MainActivity.getInstance().getMainFrame();
            // The editor gets both the item's original lists and the stored ones, which may
            // already be trimmed or edited.
            ArrayList<Order.ModifierItem.List> originalValues = orderItem.getModifiers();
            ArrayList<Order.ModifierItem.List> modifiersArray = modifiersQuantities.get(orderItem.getItemUuid());

            FoodOrderProblemModifiersPanel panel = new FoodOrderProblemModifiersPanel(getContext(), orderItem, originalValues, modifiersArray, new FoodOrderProblemModifiersPanel.Listener() {
                @Override
                protected void onComplete(FoodOrderProblemModifiersPanel panel, Order.Item orderItem, ArrayList<Order.ModifierItem.List> modifiedValues) {
                    // This panel is restored first, then the edited lists replace the stored ones
                    // for this item.
                    mainFrame.replacePopupPanel(FoodOrderProblemPanel.this);
                    modifiersQuantities.put(orderItem.getItemUuid(), modifiedValues);
                }
            });
            // Swaps this popup for the editor; the editor's completion swaps this same instance
            // back, with its rows intact.
            mainFrame.replacePopupPanel(panel);
        }
    }

    // ListItemSplitterView
    public static class SplitterListItemView extends ListItemView
    {
        public SplitterListItemView(Context context)
        {
            super(context, true);
            // The row's height equals the splitter thickness, so the row is just the line.
            m_ContentHeight = m_SplitterHeight;
        }
    }

    // class ListItemView
    public static class ListItemView extends BaseView
    {		
        // views
        protected View m_BgPaneView 	= null;
        protected View m_TopSplitterView = null;

        // members
        protected int m_BackgroundColor	= 0xFFE2E4E5;
        protected int m_OuterGutterX 	= 0;
        /**
         * Gap around row elements before Screen.ddpX scaling; ProductListItemView spaces its
         * children with it.
         */
        protected int m_InnerGutterX 	= 10;
        protected int m_SplitterHeight 	= 2;
        protected int m_ContentHeight 	= 0;

        // construction
        public ListItemView(Context context, boolean hasTopSplitter)
        {
            super(context);

            // background
            m_BgPaneView = Utils.Splitter.create(this, 
                    new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, 
                            new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF }));

            // top splitter
            if (hasTopSplitter)
            {
                // The gradient runs from the background colour through grey and back, drawing a
                // line that fades at both edges.
                m_TopSplitterView = Utils.Splitter.create(this, 
                        new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, 
                                new int[] { m_BackgroundColor, 0xFF777777, m_BackgroundColor }));
            }
        }

        // layout
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {			
            // Width is taken from the spec; height ignores the spec and comes from
            // m_ContentHeight, passed through Utils.AppView.getViewHeight and then Screen.ddpY.
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Utils.AppView.getViewHeight(m_ContentHeight);
            int measuredHeight = Screen.ddpY(contentHeight);

            setMeasuredDimension(measuredWidth,measuredHeight);
        }
        protected void doLayout(int width, int height)
        {
            super.doLayout(width, height);
            int    	x = 0;
            int    	y = 0;
            int    	w = 0;
            int    	h = 0;
            // The background is inset by the outer gutter on each side and spans the full height;
            // the splitter spans the full width along the top edge.
            int    	splitterH = Screen.ddpY(m_SplitterHeight);
            int    	outerX = Screen.ddpX(m_OuterGutterX);

            // background
            w = width - (outerX * 2);
            h = height;
            x = outerX;
            m_BgPaneView.layout(x,y,x+w, y+h);

            // top splitter
            if (m_TopSplitterView != null)
            {
                w = width;
                h = splitterH;
                x = 0;
                y = 0;
                m_TopSplitterView.layout(x, y, x + w, y + h);
            }
        }
        /**
         * Empty hooks; none of the row classes here override them.
         */
        public void updateSeat() {};
        public void updateCart(){}
    }
    
    // class Listener
    public static class Listener
    {
        /**
         * onDone and onCancel both fall through to onComplete with a null uuid.
         */
        protected void onDone(FoodOrderProblemPanel panel)
        {
            onComplete(panel, null);
        }
        protected void onCancel(FoodOrderProblemPanel panel)
        {
            onComplete(panel, null);		
        }
        /**
         * The default pops the panel, so overriding only this method changes what all three
         * callbacks do.
         */
        protected void onComplete(FoodOrderProblemPanel panel, String orderUuid)
        {
            panel.popContentPanel();
        }
    }
}
