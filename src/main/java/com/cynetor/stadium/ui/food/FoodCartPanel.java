/*
 * Renders a checkout screen for one cart and submits it as a new order, or as an edit of an
 * existing order. When the panel activates it asks a loyalty host whether the cart total can be
 * redeemed in yards. It then fills a scrolling list with product rows, fees, the total, contact
 * and payment entries and action buttons. Placing an order builds JSON from the cart, seat,
 * location, email and payment type and sends it with POST; an edit sends PUT. The response goes
 * either to an error dialog or to the panel stack for navigation. Cart, seat and card listeners
 * are registered after each load and removed in deactivate.
 */
package com.cynetor.stadium.ui.food;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.OAuthJsonObjectRequest;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Cart;
import com.cynetor.stadium.data.stadium.Menu;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Product;
import com.cynetor.stadium.data.stadium.ProductInfo;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ContentPanelStack;
import com.cynetor.stadium.ui.home.HomeFragmentsPanel;
import com.cynetor.stadium.ui.profile.ProfileCreditCardPanel;
import com.cynetor.stadium.ui.profile.ProfileInfoPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout panel whose content is rebuilt on each activation and whose rows are refreshed in place
 * through the ListItemView update hooks.
 */
public class FoodCartPanel extends ContentPanel {
    /**
     * The cart being shown. The constructors and most methods dereference it without a check, so
     * it must be non-null.
     */
    protected Cart m_Cart = null;
    /**
     * The order POST in flight. While it is non-null, requestOrder refuses to start another one;
     * didPostOrder clears it.
     */
    protected OrderRequest m_OrderRequest = null;
    /**
     * Cancelled and cleared through cancelUserInfo when the panel deactivates.
     */
    protected ProfileInfoPanel.ProfileInfoRequest m_UserInfoRequest;
    /**
     * The loyalty redemption check. didLoadContent clears it, and deactivate cancels it if it is
     * still pending.
     */
    private OAuthJsonObjectRequest m_YardsRequest = null;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected InfoListItemView infoView;
    protected CreateActionView m_CompleteOrderView;
    /**
     * Exists only while m_RedeemYards is positive; buildContent resets it to null before every
     * rebuild.
     */
    protected YardsActionView m_CompleteYardsOrderView;

    /**
     * When non-null, the panel edits this order through buildUpdateOrderContent and updateOrder
     * instead of creating a new one.
     */
    private Order updateOrder;
    protected ActionView updateOrderView;
    /**
     * The PUT in flight. While it is non-null, updateOrder does nothing; didUpdateOrder clears it.
     */
    protected OrderUpdateRequest orderUpdateRequest = null;

    protected Listener m_Listener = null;

    /**
     * Yards cost returned by the loyalty check. It is 0 whenever redemption is not offered, and
     * that hides the yards button.
     */
    protected int m_RedeemYards = 0;
    /**
     * Set to true by the card button and to false by the yards button just before an order is
     * posted.
     */
    protected boolean m_PayingWithCC = true;

    /**
     * Builds the header and a scroll view that wraps a vertical layout; the public constructor
     * chains here and then fills in content.
     */
    private FoodCartPanel(Context context) {
        super(context);
        m_HeaderBar = HeaderBar.create(this, "");

        m_ContentScrollView = new ScrollView(getContext());

        m_ContentLayoutView = new LinearLayout(getContext());
        // Width matches the parent and height wraps its content, so the scroll view can scroll the
        // layout's full measured height.
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(0), Screen.ddpY(0), Screen.ddpX(0), Screen.ddpY(10));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        m_ContentScrollView.addView(m_ContentLayoutView);

        addView(m_ContentScrollView);
    }

    public FoodCartPanel(Context context, Cart cart, Order order, Listener listener) {
        this(context);

        m_Cart = cart;
        updateOrder = order;

        String headerName = "";
        Menu menu = m_Cart.getMenu();
        Stand stand = m_Cart.getStand();
        String serviceType = menu.getServiceTypeName();
        // The header title comes from the service type name. For example, "Delivery" gives
        // "In-Seat Delivery". Any other name gives the stand name plus the menu display name, such
        // as "North Grill". With no stand name the title stays empty. A switch on a String needs a
        // non-null value.
        switch (serviceType) {
            case "Concessions":
                headerName = "Express Pickup";
                break;
            case "Delivery":
                headerName = "In-Seat Delivery";
                break;
            default:
                if (stand != null && stand.getName() != null) {
                    headerName = String.format("%s %s", stand.getName(), menu.getDisplayName() != null ? menu.getDisplayName() : "");
                }
                break;
        }
        ((WidgetHeaderBar)m_HeaderBar).getTitleView().setText(headerName);

        // Placeholder content; the first buildContent call removes it together with all other
        // children.
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 25));
        Utils.Label.create(m_ContentLayoutView, "PLease wait...", 18, 0xFF7F7F7F, 6, Gravity.CENTER);

        setListener(listener);
    }

    /**
     * Content reloads on every activation, so a returning user sees a fresh yards check and a
     * rebuilt list.
     */
    @Override
    public void activate() {
        super.activate();
        loadContent();
    }

    /**
     * Cancels the update, user-info and yards requests and unregisters the three listeners that
     * didLoadContent adds.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        if (orderUpdateRequest != null) {
            orderUpdateRequest.cancel();
            orderUpdateRequest = null;
        }
        cancelUserInfo();
        if (m_YardsRequest != null) {
            m_YardsRequest.cancel();
            m_YardsRequest = null;
        }

        m_Cart.removeListener(m_CartListener);
        Stadium.getInstance().removeListener(m_StadiumListener);
        User.getInstance().removeListener(m_UserListener);
    }

    protected void cancelUserInfo() {
        if (m_UserInfoRequest != null) {
            m_UserInfoRequest.cancel();
            m_UserInfoRequest = null;
        }
    }

    /**
     * Places the header at the top, with a height taken from its m_ContentHeight scaled by
     * Screen.ddpY, and gives the scroll view the rest. For example, a height of 800 and a header
     * of 56 leave 744.
     */
    @Override
    protected void doLayout(int width, int height) {
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;

        int btnHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + btnHeight);
        x = 0;
        y += btnHeight;
        w = width;
        h = Math.max(h - btnHeight, 0);

        // A height spec of 0 is UNSPECIFIED mode, so the layout takes its natural height. It is
        // then laid out at that height, which lets the scroll view scroll it.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
        m_ContentScrollView.layout(x, y, x + w, y + h);
    }

    public Listener getListener() { return m_Listener; }
    public void setListener(Listener value) {
        m_Listener = value;
    }

    /**
     * Works out the cart total in cents and an alcohol flag. It starts the loyalty check only when
     * the user is logged in, an email is saved, a loyalty host is known and the total is above 0.
     * In every other case it calls didLoadContent(null) at once, so content is built either way.
     */
    protected void loadContent() {
        User user = User.getInstance();
        Environments envs = Environments.getInstance();
        String loyaltyHost = null;
        if (envs != null && envs.getEnvironment() != null) {
            loyaltyHost = envs.getEnvironment().getLoyaltyHost();
        }
        // The email only decides whether the check is made; it is not sent with the request.
        String email = Settings.getInstance().getNinersUserEmail();
        int priceInCents = 0;
        boolean hasAlcohol = false;

        if (m_Cart != null) {
            // Converts the float total to whole cents, so a total of 12.50 gives 1250.
            priceInCents = Math.round(m_Cart.getTotalPrice()*100f);

            if (m_Cart.getTotalAlcoholQuantity() > 0) {
                hasAlcohol = true;
            }else {
                hasAlcohol = false;
            }
        }

        if (user.isLoggedIn()) {
            if (email != null && loyaltyHost != null && priceInCents > 0) {
                // The path is appended directly, so loyaltyHost must end with a slash. A total of
                // 1250 cents gives host + "api/redemptions/check/1250.json", with
                // "?has_alcohol=true" added when the cart holds alcohol.
                String yardsURL = loyaltyHost + "api/redemptions/check/"+priceInCents+".json";
                if(hasAlcohol) {
                    yardsURL = yardsURL + "?has_alcohol=true";
                }

               // The request is stored as it is queued so that deactivate can cancel it. Both the
               // success and the error callback lead to didLoadContent.
               Requests.getInstance().getQueue().add(m_YardsRequest = new OAuthJsonObjectRequest(yardsURL, user.getUserAuthProvider(),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                didLoadContent(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        didLoadContent(null);
                    }
                }));
            }else {
                didLoadContent(null);
            }
        }else{
            didLoadContent(null);
        }
    }

    /**
     * Sets the redeemable yards: the cost counts only when enough_yards is true and cost_in_yards
     * is positive. For example, {"enough_yards":true,"cost_in_yards":300} gives 300, and
     * enough_yards false gives 0. It then builds the list and registers the listeners, which
     * deactivate removes.
     */
    protected void didLoadContent(JSONObject data) {
        m_YardsRequest = null;
        if(data != null) {
            boolean hasEnoughYards = data.optBoolean("enough_yards", false);
            int costYards = data.optInt("cost_in_yards", 0);
            m_RedeemYards = hasEnoughYards && costYards > 0 ? costYards : 0;
        }else {
            m_RedeemYards = 0;
        }
        buildContent();

        m_Cart.addListener(m_CartListener);
        Stadium.getInstance().addListener(m_StadiumListener);
        User.getInstance().addListener(m_UserListener);
    }

    /**
     * Clears every row and drops the action-view references, so the listener callbacks never
     * update buttons that were removed. It then picks the edit or the create layout and lays out
     * again.
     */
    protected void buildContent() {
        m_ContentLayoutView.removeAllViews();

        m_CompleteOrderView = null;
        m_CompleteYardsOrderView = null;
        if (m_Cart != null) {
            if (updateOrder != null) {
                buildUpdateOrderContent();
            } else {
                buildCreateOrderContent();
            }

            doLayout();
        }
    }

    /**
     * Builds the create layout from top to bottom: products, optional delivery fee, total,
     * splitter, contact and payment info, optional tax note, card button, optional yards button,
     * and the secure-checkout notes.
     */
    private void buildCreateOrderContent() {
        for (Product product : m_Cart.getProducts()) {
            m_ContentLayoutView.addView(new ProductListItemView(getContext(), m_Cart, product));
        }

        // Delivery Fee
        int vendorType = m_Cart.getMenu().getServiceType();
        // Service type 2 adds the fee row. The same value makes InfoListItemView show a seat entry
        // and makes postOrder demand a valid email.
        if (vendorType == 2) {
            m_ContentLayoutView.addView(new DeliveryFeeListItemView(getContext(), m_Cart));
        }

        // Order Total
        m_ContentLayoutView.addView(new OrderTotalListItemView(getContext(), m_Cart));
        m_ContentLayoutView.addView(new SplitterListItemView(getContext()));
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));

        // Order info
        m_ContentLayoutView.addView(infoView = new InfoListItemView(getContext(), vendorType, m_InfoViewClickListener));
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));

        // Taxes may apply
        Stand stand = m_Cart.getStand();
        // The tax notice appears only for stands whose product type is 2.
        if (stand != null && stand.getProductType() == 2) {
            Utils.Label.create(m_ContentLayoutView, "Taxes may apply", 18, 0xFF7F7F7F, 6, Gravity.CENTER);
            m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));
        }

        // Order Now
        m_ContentLayoutView.addView(m_CompleteOrderView = new CreateActionView(getContext(), m_Cart, "Buy with Credit Card", m_CompleteOrderClickListener));

        // Adds a payment notice in one build target only.
        if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
            m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));
            Utils.Label.create(m_ContentLayoutView, "Disney Dining Plan is not accepted", 18, 0xFF191919, 6, Gravity.CENTER);
        }

        // Shown only when the loyalty check returned a positive cost; a cost of 300 gives the
        // label "Redeem 300 Yards".
        if (m_RedeemYards > 0) {
            m_ContentLayoutView.addView(m_CompleteYardsOrderView = new YardsActionView(getContext(), m_Cart, "Redeem " + m_RedeemYards + " Yards", m_CompleteOrderYardsClickListener));
        }

        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));

        // Secure Checkout text
        m_ContentLayoutView.addView(new SecureCheckoutView(getContext()));
        // Service type 1 adds a note that the card is authorized, with padded sides so the wrapped
        // text keeps clear of the edges.
        if (vendorType == 1) {
            String infoTxt = "Your card will be authorized, but not charged until you pickup your order. Orders not picked up will be cancelled at end of the event without charge.";
            TextView infoSecureLbl = Utils.Label.create(m_ContentLayoutView, infoTxt, 18, 0xFF595959, 6, Gravity.CENTER, true);
            infoSecureLbl.setPadding(Screen.ddpX(10),0,Screen.ddpX(10),0);
        }

        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));
    }

    /**
     * The edit layout has no info view, no yards button and no create button, so postOrder cannot
     * be reached from it; only "Update Order" triggers updateOrder.
     */
    private void buildUpdateOrderContent() {
        for (Product product : m_Cart.getProducts()) {
            m_ContentLayoutView.addView(new ProductListItemView(getContext(), m_Cart, product));
        }

        // Delivery Fee
        if (m_Cart.getMenu().getServiceType() == 2) {
            m_ContentLayoutView.addView(new DeliveryFeeListItemView(getContext(), m_Cart));
        }

        // Order Total
        m_ContentLayoutView.addView(new OrderTotalListItemView(getContext(), m_Cart));
        m_ContentLayoutView.addView(new SpacingListItemView(getContext(), 10));

        // Update Now
        m_ContentLayoutView.addView(updateOrderView = new ActionView(getContext(), m_Cart, "Update Order", m_UpdateOrderClickListener));
    }

    /**
     * Every quantity change in the cart refreshes the rows and the enabled state of the buttons.
     */
    Cart.Listener m_CartListener = new Cart.Listener() {
        @Override
        public void onProductQuantityChanged(Product product) {
            updateCartContent();
        }
    };

    /**
     * Calls updateCart on each direct child that is a ListItemView and skips labels, action views
     * and the secure-checkout view. It then re-checks whichever order buttons exist, because their
     * enabled state depends on the cart quantity.
     */
    protected void updateCartContent() {
        for (int index = 0; index < m_ContentLayoutView.getChildCount(); ++index) {
            View view = m_ContentLayoutView.getChildAt(index);

            view = view instanceof ListItemView ? (ListItemView)view : null;
            if (view != null) {
                ((ListItemView)view).updateCart();
            }
        }

        if ( m_CompleteOrderView != null ) {
            m_CompleteOrderView.update();
        }

        if (m_CompleteYardsOrderView != null) {
            m_CompleteYardsOrderView.update();
        }
    }

    Stadium.Listener m_StadiumListener = new Stadium.Listener() {
        @Override
        public void onSeatChanged() {
            updateSeatContent();
        }
    };

    /**
     * Only InfoListItemView overrides updateSeat; every other row inherits the empty base method.
     */
    protected void updateSeatContent() {
        for (int index = 0; index < m_ContentLayoutView.getChildCount(); ++index) {
            View view = m_ContentLayoutView.getChildAt(index);

            view = view instanceof ListItemView ? (ListItemView)view : null;
            if (view != null) {
                ((ListItemView)view).updateSeat();
            }
        }
    }

    User.Listener m_UserListener = new User.Listener() {
        @Override
        public void onCreditCardChanged() {
            updateCreditCardContent();
        }
    };

    /**
     * Refreshes the card entry and the card button. The yards button's state does not depend on
     * the card, so it is left alone.
     */
    protected void updateCreditCardContent() {
        for (int index = 0; index < m_ContentLayoutView.getChildCount(); ++index) {
            View view = m_ContentLayoutView.getChildAt(index);

            view = view instanceof ListItemView ? (ListItemView)view : null;
            if (view != null) {
                ((ListItemView)view).updateCreditCard();
            }
        }

        if ( m_CompleteOrderView != null ) {
            m_CompleteOrderView.update();
        }
    }

    /**
     * Reads the tag that InfoEntryView put on its background pane; the clicked view must carry an
     * Integer tag for the unboxing cast. Only the payment entry reacts: it opens the card popup,
     * and when that completes the card rows are refreshed and the popup is closed.
     */
    protected View.OnClickListener m_InfoViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tag = (int) view.getTag();
            if (tag == InfoListItemView.Tag.PaymentMethod) {
                MainActivity.getInstance().getMainFrame().showPopupPanel(new ProfileCreditCardPanel(getContext(), new ProfileCreditCardPanel.Listener() {
                    @Override
                    protected void onComplete(ProfileCreditCardPanel panel) {
                        updateCreditCardContent();
                        MainActivity.getInstance().getMainFrame().closePopupPanel();
                    }
                }));
            }
        }
    };

    /**
     * Base row with a background pane and a one-line top splitter. Its height is fixed by
     * m_ContentHeight, and three empty hooks let subclasses react to cart, seat and card changes.
     */
    public static class ListItemView extends BaseView {
        protected View m_BgPaneView = null;
        protected View m_TopSplitterView = null;

        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 10;

        protected int m_SplitterHeight = 2;
        protected int m_ContentHeight = 0;

        public ListItemView(Context context) {
            super(context);

            int topGradientColor = 0xFFE2E4E5;
            // The same color three times gives a flat fill. The splitter's middle stop is darker,
            // so the line fades towards both edges.
            m_BgPaneView = Utils.Layer.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { topGradientColor, topGradientColor, topGradientColor }));
            m_TopSplitterView = Utils.Splitter.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { topGradientColor, 0xFF777777, topGradientColor }));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is taken from the spec size whatever its mode. Height is m_ContentHeight
            // passed through Utils.AppView.getViewHeight and Screen.ddpY.
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int x = 0;
            int y = 0;
            int w = width;
            int h = height;
            int splitterHeight = Screen.ddpY(m_SplitterHeight);

            // The background covers the whole row, and the splitter is drawn over its top edge at
            // the scaled m_SplitterHeight.
            m_BgPaneView.layout(x, y, x + w, y + h);
            m_TopSplitterView.layout(x, y, x + w, y + splitterHeight);
        }

        public void updateCart() {
        }

        public void updateSeat() {
        }

        public void updateCreditCard() {
        }
    }

    /**
     * Shows "Total" with the cart's formatted total price, refreshed on each cart change.
     */
    public static class OrderTotalListItemView extends SimpleListItemView {
        public OrderTotalListItemView(Context context, Cart cart) {
            super(context, cart);

            m_TitleView = Utils.Label.create(this, "Total", 20, 0xFF7F7F7F, 18);
            m_PriceView = Utils.Label.create(this, "", 20, 0xFF191919, 18);

            updateCart();
        }

        @Override
        public void updateCart() {
            // A null cart shows the formatted value of 0 instead of failing.
            m_PriceView.setText(Utils.Str.formatPrice(m_Cart != null ? m_Cart.getTotalPrice() : 0));

            doLayout();
        }
    }

    /**
     * Shows the menu's service-fee product price while the cart has items, and "$0.00" when the
     * cart is empty or the menu has no fee product. Unlike the total row, this row needs a
     * non-null cart.
     */
    public static class DeliveryFeeListItemView extends SimpleListItemView {
        public DeliveryFeeListItemView(Context context, Cart cart) {
            super(context, cart);

            m_TitleView = Utils.Label.create(this, "Delivery Fee", 20, 0xFF7F7F7F, 6);
            m_PriceView = Utils.Label.create(this, "", 20, 0xFF191919, 16);

            updateCart();
        }

        @Override
        public void updateCart() {
            Product product = !m_Cart.isEmpty() ? m_Cart.getMenu().getServiceFeeProduct() : null;
            m_PriceView.setText(product != null ? Utils.Str.formatPrice(product.getPrice()) : "$0.00");

            doLayout();
        }
    }

    /**
     * Row with a title on the left and a price on the right, 45 units tall; subclasses create the
     * two labels.
     */
    public static class SimpleListItemView extends ListItemView {
        protected TextView m_TitleView = null;
        protected TextView m_PriceView = null;

        protected Cart m_Cart = null;

        public SimpleListItemView(Context context) {
            super(context);

            m_ContentHeight = 45;
        }

        public SimpleListItemView(Context context, Cart cart) {
            this(context);

            m_Cart = cart;
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int x = outerGutterX;
            int y = 0;
            // Example with a scaled gutter of 10 and a width of 400: x is 10 and w is 380. The
            // price is measured at most 126 wide (380/3) and right-aligned. The title then gets
            // what remains after the price and the inner gutter.
            int w = Math.max(width - outerGutterX * 2, 0);
            int h = height;

            if (m_PriceView != null) {
                m_PriceView.measure(MeasureSpec.makeMeasureSpec(w / 3, MeasureSpec.AT_MOST), 0);

                int lw = m_PriceView.getMeasuredWidth();
                int lh = m_PriceView.getMeasuredHeight();
                int lx = x + w - lw;
                int ly = y + (h - lh) / 2;

                m_PriceView.layout(lx, ly, lx + lw, ly + lh);

                w = Math.max(w - lw - innerGutterX, 0);
            }

            if (m_TitleView != null) {
                m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

                int lw = m_TitleView.getMeasuredWidth();
                int lh = m_TitleView.getMeasuredHeight();
                int lx = x;
                int ly = y + (h - lh) / 2;

                m_TitleView.layout(lx, ly, lx + lw, ly + lh);
            }
        }
    }

    /**
     * Cart line showing a quantity badge, a title and a line price. Tapping the badge switches
     * editing mode, which reveals plus and minus buttons on a dark pane.
     */
    public static class ProductListItemView extends ListItemView {
        protected View m_CtrlPaneView = null;

        protected TextView m_TitleView = null;

        protected TextView m_PriceView = null;

        protected ImageView m_CartQuantityButton = null;
        protected TextView m_CartQuantityView = null;
        protected ImageView m_CartIncButton = null;
        protected ImageView m_CartDecButton = null;

        protected int m_OuterGutterY = 5;
        protected int m_InnerButtonGutterX = 1;

        protected Product m_Product;
        protected Cart m_Cart;
        protected boolean m_Editing;

        View.OnClickListener m_ButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quantity button shows or hides plus and minus, which change the cart by one.
                if (view == m_CartQuantityButton) {
                    toggleEditing();
                } else if (m_Cart != null && m_Product != null) {
                    // The quantity is read from the cart on every tap rather than cached. The cart
                    // listener then calls updateCartContent, and that rewrites this row's texts.
                    int quantity = m_Cart.getQuantityForProduct(m_Product);
                    m_Cart.setProductQuantity(m_Product, view == m_CartIncButton ? quantity + 1 : quantity - 1);
                }
            }
        };

        /**
         * Starts with the control pane and both step buttons hidden, matching m_Editing being
         * false; the title may wrap to two lines.
         */
        public ProductListItemView(Context context) {
            super(context);

            m_ContentHeight = 60;

            m_CtrlPaneView = Utils.Layer.create(this, 0xFF555555);
            m_CtrlPaneView.setVisibility(GONE);

            m_TitleView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6, true);
            m_TitleView.setMaxLines(2);
            m_PriceView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 16);

            m_CartQuantityButton = Utils.Icon.create(this, R.drawable.button_cart_entry_status);
            m_CartQuantityView = Utils.Label.create(this, "", 18, 0xFFFFFFFF, 16);
            m_CartIncButton = Utils.Icon.create(this, R.drawable.button_cart_entry_plus_enabled); m_CartIncButton.setVisibility(GONE);
            m_CartDecButton = Utils.Icon.create(this, R.drawable.button_cart_entry_minus_enabled); m_CartDecButton.setVisibility(GONE);

            m_CartQuantityButton.setOnClickListener(m_ButtonListener);
            m_CartIncButton.setOnClickListener(m_ButtonListener);
            m_CartDecButton.setOnClickListener(m_ButtonListener);
        }

        /**
         * Binds the cart and product and fills the title, quantity and price at once through
         * update.
         */
        public ProductListItemView(Context context, Cart cart, Product product) {
            this(context);

            m_Cart = cart;
            m_Product = product;

            update();
        }

        /**
         * Places the price at the right edge, at most a fifth of the width. The badge goes at the
         * left with its quantity text centered inside. The plus and minus buttons and the dark
         * pane behind them follow, then the title. The step buttons are laid out even while
         * hidden, so toggling needs only a visibility change and a relayout.
         */
        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            // Kept at least 1 px, so the plus and minus buttons never touch even when scaling
            // rounds the gutter to 0.
            int innerButtonGutterX = Math.max(Screen.ddpX(m_InnerButtonGutterX), 1);
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            y += outerGutterY;
            // The vertical gutter is taken from both top and bottom, but the horizontal gutter
            // only from the right here; the left gets half a gutter further down.
            h = Math.max(h - outerGutterY *2, 0);
            w = Math.max(w - outerGutterX, 0);

            int lw;
            int lh;
            int lx;
            int ly;
            int dx;
            int dw;

            m_PriceView.measure(MeasureSpec.makeMeasureSpec(w / 5, MeasureSpec.AT_MOST), 0);

            lw = m_PriceView.getMeasuredWidth();
            lh = m_PriceView.getMeasuredHeight();
            lx = x + w - lw;
            ly = y + (h - lh) / 2;

            m_PriceView.layout(lx, ly, lx+lw, ly+lh);

            w = Math.max(w - lw - innerGutterX, 0);

            x += outerGutterX / 2;
            w = Math.max(w - outerGutterX / 2, 0);

            m_CartQuantityButton.measure(0, 0);

            lw = m_CartQuantityButton.getMeasuredWidth();
            lh = m_CartQuantityButton.getMeasuredHeight();
            lx = x;
            ly = y + (h - lh) / 2;
            m_CartQuantityButton.layout(lx, ly, lx+lw, ly+lh);

            // The quantity text may use at most three quarters of the badge width and is centered
            // on the badge both ways.
            m_CartQuantityView.measure(MeasureSpec.makeMeasureSpec(lw * 3 / 4, MeasureSpec.AT_MOST), 0);

            int tw = m_CartQuantityView.getMeasuredWidth();
            int th = m_CartQuantityView.getMeasuredHeight();
            int tx = lx + (lw - tw) / 2;
            int ty = ly + (lh - th) / 2;

            m_CartQuantityView.layout(tx, ty, tx+tw, ty+th);

            x += lw;
            w = Math.max(w - lw, 0);

            x += innerGutterX;
            w = Math.max(w - innerGutterX, 0);

            dx = x;
            dw = w;

            // The step buttons start half an inner gutter to the left of the title's normal start,
            // so they sit closer to the badge.
            dx -= innerGutterX / 2;
            dw += innerGutterX / 2;

            m_CartIncButton.measure(0, 0);

            lw = m_CartIncButton.getMeasuredWidth();
            lh = m_CartIncButton.getMeasuredHeight();
            lx = dx;
            ly = y + (h - lh) / 2;

            m_CartIncButton.layout(lx, ly, lx + lw, ly + lh);

            dx += lw + innerButtonGutterX;
            dw = Math.max(dw - lw - innerButtonGutterX, 0);

            m_CartDecButton.measure(0, 0);
            lw = m_CartDecButton.getMeasuredWidth();
            lh = m_CartDecButton.getMeasuredHeight();
            lx = dx;
            ly = y + (h - lh) / 2;

            m_CartDecButton.layout(lx, ly, lx+lw, ly+lh);

            dx += lw + innerGutterX;
            dw = Math.max(dw - lw - innerGutterX, 0);

            // The dark pane spans the full row height, from the left edge to one inner gutter past
            // the minus button, so it covers the badge and both buttons.
            m_CtrlPaneView.layout(0, 0, dx, height);

            dx += innerGutterX;
            dw = Math.max(dw - innerGutterX, 0);

            // In editing mode the title starts after the control pane; otherwise it keeps its
            // place next to the badge and lies under the hidden controls.
            if (m_Editing) {
                x = dx;
                w = dw;
            }

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

            tw = m_TitleView.getMeasuredWidth();
            th = m_TitleView.getMeasuredHeight();
            tx = x;
            ty = y + (h - th) / 2;

            m_TitleView.layout(tx, ty, tx+tw, ty+th);
        }

        /**
         * The title is the product name, or the product info's name when that is empty. When both
         * it and the variant group name are non-empty they are joined, so "Burger" and "Size" give
         * "Burger / Size". The product info must be non-null.
         */
        public void update() {
            String title = null;
            if (m_Product != null) {
                ProductInfo productInfo = m_Product.getProductInfo();

                String productTitle = m_Product.getName() != null && m_Product.getName().length() > 0 ? m_Product.getName() : productInfo.getName();

                title = Utils.Str.Lenght(productTitle) > 0 && Utils.Str.Lenght(productInfo.getVariantGroupName()) > 0 ? String.format("%s / %s", productTitle, productInfo.getVariantGroupName()) : productTitle;
            }

            m_TitleView.setText(title);

            updateCart();
        }

        /**
         * The quantity comes from the cart, and the line price is the unit price times the
         * quantity, so 4.50 × 3 gives 13.50 formatted. Without a product, both texts are set to
         * null.
         */
        @Override
        public void updateCart() {
            String price = null;
            int quantity = m_Cart != null ? m_Cart.getQuantityForProduct(m_Product) : 0;
            String quantityTitle = m_Product != null ? String.valueOf(quantity) : null;

            m_CartQuantityView.setText(quantityTitle);

            price = m_Product != null ? Utils.Str.formatPrice(m_Product.getPrice() * quantity) : price;

            m_PriceView.setText(price);

            doLayout();
        }

        /**
         * Swaps the badge image and turns the quantity text from white to black in editing mode,
         * and shows or hides the pane and both step buttons together.
         */
        protected void updateEditing() {
            m_CartQuantityButton.setImageResource(m_Editing ? R.drawable.button_cart_entry_quantity : R.drawable.button_cart_entry_status);
            m_CartQuantityView.setTextColor(m_Editing ? 0xFF000000 : 0xFFFFFFFF);

            m_CtrlPaneView.setVisibility(m_Editing ? VISIBLE : GONE);
            m_CartIncButton.setVisibility(m_Editing ? VISIBLE : GONE);
            m_CartDecButton.setVisibility(m_Editing ? VISIBLE : GONE);
        }

        /**
         * Relayout is needed because the title's x position depends on m_Editing.
         */
        protected void toggleEditing() {
            m_Editing = !m_Editing;

            updateEditing();

            doLayout();
        }
    }

    /**
     * Stacks entry views for the seat (optional), the order email and the payment method on a flat
     * background without a splitter.
     */
    public static class InfoListItemView extends ListItemView {
        protected int m_OuterGutterY = 5;
        protected int m_InnerGutterY = 10;

        protected InfoEntryView m_SeatInfoView;
        protected InfoEntryView emailInfoView;
        protected InfoEntryView m_CardInfoView;

        public InfoListItemView(Context context,int vendorTypeId, OnClickListener onClickListener) {
            super(context);

            m_BgPaneView.setBackgroundColor(0xFFE2E4E5);
            m_TopSplitterView.setVisibility(GONE);

            boolean usesSeatLocation = false;
            Configs.Config config = Configs.getInstance().getConfig();
            if(config != null) {
                // When a config exists, its stand settings must be non-null.
                usesSeatLocation = config.getStandSettings().isUsesSeatLocation();
            }
            // The seat entry exists only for service type 2 with seat location enabled. Otherwise
            // m_SeatInfoView stays null, and every later use checks for that.
            if(vendorTypeId == 2 && usesSeatLocation) {
                addView(m_SeatInfoView = new InfoEntryView(getContext(), Tag.DeliverTo, "Deliver To", getSeatLocation(), onClickListener));
            }


            Settings settings = Settings.getInstance();
            // Prefers the saved orders email and falls back to the user email. didPostOrder saves
            // the email of each successful order as the orders email, so the field is prefilled
            // next time.
            String emailAddress = settings.getUserOrdersEmail() != null && settings.getUserOrdersEmail().length() > 0 ? settings.getUserOrdersEmail() : settings.getUserEmail();
            String emailAddressTitle = "Email";
            if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
                emailAddressTitle = "Please enter a valid address.\nWe'll only use your email to send you order information.";
            }

            addView(emailInfoView = new InfoEntryView(getContext(), Tag.Email, emailAddressTitle, emailAddress, onClickListener));
            // Created with empty texts; updateCreditCard fills in the title and the card or prompt
            // just below.
            addView(m_CardInfoView = new InfoEntryView(getContext(), Tag.PaymentMethod, "", "", onClickListener));

            updateCreditCard();
        }

        /**
         * Height is the gutter plus each entry's height plus a gutter. With a scaled gutter of 5
         * and two entries 100 tall, that gives 5 + 105 + 105 = 215. The entries are measured with
         * unspecified specs, since their heights do not depend on width.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = 0;

            int outerGutterY = Screen.ddpY(m_OuterGutterY);

            contentHeight += outerGutterY;
            emailInfoView.measure(0, 0);
            contentHeight += emailInfoView.getMeasuredHeight() + outerGutterY;
            m_CardInfoView.measure(0, 0);
            contentHeight += m_CardInfoView.getMeasuredHeight() + outerGutterY;
            if(m_SeatInfoView != null) {
                m_SeatInfoView.measure(0, 0);
                contentHeight += m_SeatInfoView.getMeasuredHeight() + outerGutterY;
            }

            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Lays the entries out top to bottom at the width minus both side gutters, in the order
         * seat, email, card, with the inner vertical gutter between them.
         */
        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int x = outerGutterX;
            int y = outerGutterY;
            int w = Math.max(width - outerGutterX * 2, 0);

            int lw;
            int lh;
            int lx;
            int ly;

            if(m_SeatInfoView != null) {
                m_SeatInfoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

                lw = m_SeatInfoView.getMeasuredWidth();
                lh = m_SeatInfoView.getMeasuredHeight();
                lx = x;
                ly = y;

                m_SeatInfoView.layout(lx, ly, lx + lw, ly + lh);

                y += lh + innerGutterY;
            }

            if(emailInfoView != null) {
                emailInfoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

                lw = emailInfoView.getMeasuredWidth();
                lh = emailInfoView.getMeasuredHeight();
                lx = x;
                ly = y;

                emailInfoView.layout(lx, ly, lx + lw, ly + lh);

                y += lh + innerGutterY;
            }

            if(m_CardInfoView != null) {
                m_CardInfoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

                lw = m_CardInfoView.getMeasuredWidth();
                lh = m_CardInfoView.getMeasuredHeight();
                lx = x;
                ly = y;

                m_CardInfoView.layout(lx, ly, lx + lw, ly + lh);
            }

        }

        /**
         * Rewrites the seat entry from the stadium's current seat; it does nothing when there is
         * no seat entry.
         */
        @Override
        public void updateSeat() {
            if(m_SeatInfoView != null) {
                m_SeatInfoView.update(getSeatLocation());
            }
        }

        /**
         * The title changes in one build target. The value is the saved card's string form, or
         * "Add Credit Card" when no card is saved.
         */
        @Override
        public void updateCreditCard() {
            String title = "Payment Method";

            if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
                title = "For your convenience, we will store your card information\nfor later use. To edit or remove your payment information,\nplease visit the Settings page.";
            }

            if (m_CardInfoView != null) {
                User.CreditCard creditCard = User.getInstance().getCreditCard();
                if (creditCard != null) {
                    m_CardInfoView.update(title, creditCard.toString());
                } else {
                    m_CardInfoView.update(title, "Add Credit Card");
                }
            }
        }

        /**
         * Returns null when no seat is selected.
         */
        protected String getSeatLocation() {
            Seat seat = Stadium.getInstance().getSeat();
            return seat != null ? seat.toString() : null;
        }

        /**
         * Returns the live text of the email field, or null when no email entry or edit field
         * exists.
         */
        protected String getEmail() {
            return emailInfoView != null && emailInfoView.editValueView != null ? emailInfoView.editValueView.getText().toString() : null;
        }

        /**
         * A title label above a rounded white pane that holds the value. The email tag gets an
         * editable field, other tags a plain label, and the payment tag also gets a next arrow.
         */
        public static class InfoEntryView extends BaseView {
            protected View m_BgPaneView = null;
            protected TextView m_TitleView = null;
            protected TextView m_ValueView = null;
            protected EditText editValueView = null;
            protected ImageView m_NextIndView = null;

            protected int m_PanelHeight = 60;
            protected int m_InnerGutterX = 10;
            protected int m_InnerGutterY = 5;

            public InfoEntryView(Context context, int tag, String title, String value, OnClickListener onClickListener) {
                super(context);

                create(tag, title, value, onClickListener);
            }

            protected void create(int tag, String title, String value, OnClickListener onClickListener) {
                m_BgPaneView = Utils.Layer.create(this, 0xFFFFFFFF);
                Drawables.setRounded(m_BgPaneView, 0xFFFFFFFF, 5);
                m_TitleView = Utils.Label.create(this, title, 15, 0xFF7F7F7F, 6, true);

                // Only the email entry is editable. Its m_ValueView stays null, so the update
                // methods below must not be called on it.
                if (tag == Tag.Email) {
                    editValueView = Utils.Edit.create(this, value, 20, 0xFF7F7F7F, Gravity.CENTER_VERTICAL);
                    editValueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    editValueView.setHint("Email Address");
                    editValueView.setPadding(0, 0, 0, 0);
                } else {
                    m_ValueView = Utils.Label.create(this, value, 20, tag == Tag.PaymentMethod ? 0xFF191919 : 0xFF7F7F7F, Gravity.CENTER_VERTICAL, false);
                }

                if (tag == Tag.PaymentMethod) {
                    m_NextIndView = Utils.Icon.create(this, R.drawable.next_indicator_g_05x13);
                }

                // add listener
                m_BgPaneView.setTag(tag);
                m_BgPaneView.setOnClickListener(onClickListener);
            }

            /**
             * Height is the title height plus the inner gutter plus a fixed pane height of 60
             * units scaled; width comes from the spec.
             */
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
                int contentHeight = 0;
                m_TitleView.measure(0, 0);
                contentHeight += m_TitleView.getMeasuredHeight();
                contentHeight += Screen.ddpY(m_InnerGutterY) + Screen.ddpY(m_PanelHeight);

                setMeasuredDimension(contentWidth, contentHeight);
            }

            @Override
            protected void doLayout(int width, int height) {
                super.doLayout(width, height);

                int innerGutterY = Screen.ddpY(m_InnerGutterY);
                int innerGutterX = Screen.ddpX(m_InnerGutterX);
                int x = 0;
                int y = 0;
                int w ;
                int h ;

                int lw;
                int lh;
                int lx;
                int ly;

                m_TitleView.measure(0, 0);
                lw = m_TitleView.getMeasuredWidth();
                lh = m_TitleView.getMeasuredHeight();
                lx = x;
                ly = y;

                m_TitleView.layout(lx, ly, lx + lw, ly + lh);

                // The pane starts below the title and the gutter and fills the rest of the height.
                y += lh + innerGutterY;
                w = width;
                h = height - lh - innerGutterY;

                m_BgPaneView.layout(x, y, x + w, y + h);

                lw = 0;
                lh = 0;
                int arrowWidth = 0;

                if (m_NextIndView != null) {
                    m_NextIndView.measure(0, 0);

                    arrowWidth = m_NextIndView.getMeasuredWidth();
                    lw = m_NextIndView.getMeasuredWidth();
                    lh = m_NextIndView.getMeasuredHeight();
                    // The arrow is right-aligned one inner gutter from the edge and vertically
                    // centered in the pane.
                    lx = x + width - innerGutterX - lw;
                    ly = y + h / 2 - lh / 2;

                    m_NextIndView.layout(lx, ly, lx + lw, ly + lh);
                }

                // The value area leaves a gutter on each side and room for the arrow. With a width
                // of 300, a gutter of 10 and an arrow of 5, it is 275 wide.
                int valueWidth = width - arrowWidth - innerGutterX * 2;
                if (m_ValueView != null) {
                    m_ValueView.measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.AT_MOST), 0);

                    lw = m_ValueView.getMeasuredWidth();
                    lh = m_ValueView.getMeasuredHeight();
                    lx = x + innerGutterX;
                    ly = y + h / 2 - lh / 2;

                    m_ValueView.layout(lx, ly, lx + lw, ly + lh);
                }

                if (editValueView != null) {
                    // The edit field is forced to exactly the value width and the pane height, so
                    // the whole pane acts as the text box.
                    editValueView.measure(MeasureSpec.makeMeasureSpec(valueWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                    lw = editValueView.getMeasuredWidth();
                    lh = editValueView.getMeasuredHeight();
                    lx = x + innerGutterX;
                    ly = y + h / 2 - lh / 2;

                    editValueView.layout(lx, ly, lx + lw, ly + lh);
                }
            }

            /**
             * Intended for label entries only, such as the seat entry; it relayouts after setting
             * the text.
             */
            public void update(String value) {
                m_ValueView.setText(value);

                doLayout();
            }

            public void update(String title, String value) {
                m_TitleView.setText(title);
                m_ValueView.setText(value);
                doLayout();
            }
        }

        /**
         * Values stored as view tags. They are compared in InfoEntryView.create and in
         * m_InfoViewClickListener, so they must stay distinct.
         */
        public static class Tag {
            public static final int DeliverTo = 0;
            public static final int PaymentMethod = 1;
            public static final int Email = 2;
        }
    }

    /**
     * A padlock icon and a text label, centered horizontally as one group.
     */
    public static class SecureCheckoutView extends BaseView {
        protected TextView m_TitleView = null;

        protected ImageView m_PadlockView = null;

        public SecureCheckoutView(Context context) {
            super(context);

            create();
        }

        protected void create() {
            m_TitleView = Utils.Label.create(this, " 100% Secure Checkout", 18, 0xFF7F7F7F, 6);
            m_PadlockView = Utils.Icon.create(this, R.drawable.padlock_icon_12x16);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = 0;

            m_TitleView.measure(0, 0);
            m_PadlockView.measure(0, 0);

            // The view is as tall as the taller of the text and the icon.
            contentHeight = Math.max(m_TitleView.getMeasuredHeight(), m_PadlockView.getMeasuredHeight());

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int x;
            int y;

            m_TitleView.measure(0, 0);
            m_PadlockView.measure(0, 0);

            int tw = m_TitleView.getMeasuredWidth();
            int th = m_TitleView.getMeasuredHeight();

            int pw = m_PadlockView.getMeasuredWidth();
            int ph = m_PadlockView.getMeasuredHeight();

            // Centers the combined width: a width of 300, text 150 wide and a padlock 12 wide give
            // (300 - 162) / 2 = 69. The offset is not clamped, so a group wider than the view
            // starts left of 0.
            int dw = (width - (tw + pw)) / 2;

            x = dw;
            y = Math.max((height - ph) / 2, 0);

            m_PadlockView.layout(x, y, x + pw, y + ph);

            x += pw;
            y = Math.max((height - th) / 2, 0);

            m_TitleView.layout(x, y, x + tw, y + th);
        }
    }

    /**
     * Flat filler row whose height in units is given by the caller; it has no splitter line.
     */
    public static class SpacingListItemView extends ListItemView {
        public SpacingListItemView(Context context, int height) {
            super(context);

            m_ContentHeight = height;

            m_BgPaneView.setBackgroundColor(0xFFE2E4E5);
            m_TopSplitterView.setVisibility(GONE);
        }
    }

    /**
     * The row is exactly as tall as its splitter, so only the fading line shows.
     */
    public static class SplitterListItemView extends ListItemView {
        public SplitterListItemView(Context context) {
            super(context);

            m_ContentHeight = m_SplitterHeight;
        }
    }

    /**
     * Posts only when a card is saved and the cart has items. If a card password or PIN is saved,
     * the prompt is shown first; otherwise the order is posted straight away.
     */
    protected View.OnClickListener m_CompleteOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            m_PayingWithCC = true;
            boolean hasCreditCard = User.getInstance().getCreditCard() != null;
            boolean hasProducts = m_Cart.getTotalQuantity() > 0;

            if (hasCreditCard && hasProducts) {
                if(Settings.getInstance().getUserCCPassword() != null) {
                    checkCCPasswordPanel();
                }else if(Settings.getInstance().getUserCCPin() != null) {
                            checkCCPasswordPanel();
                }else {
                    postOrder("credit_card");
                }
            }
        }
    };

    /**
     * Asks for the saved password as hidden text, or for the PIN with a numeric keypad when only a
     * PIN is saved. A match posts the order. An empty or wrong entry opens a new prompt, and
     * Cancel only hides the keyboard.
     */
    protected void checkCCPasswordPanel() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = "";
        title = String.format("Order Protection");
        alert.setTitle(title);

        final EditText input = new EditText(getContext());
        if(Settings.getInstance().getUserCCPassword() != null) {
            alert.setMessage("Please enter your password. If you forgot your password, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else {
            alert.setMessage("Please enter your 4 digit PIN code. If you forgot your PIN code, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.Keyboard.hide(input);
                Editable value = input.getText();
                String valResult = value.toString();
                // Checks against the password first and then the PIN, so the input is accepted
                // when it equals whichever value is saved.
                if(valResult.length() > 0 && Settings.getInstance().getUserCCPassword() != null && Settings.getInstance().getUserCCPassword().compareTo(valResult)==0) {
                    postOrder("credit_card");
                }else if(valResult.length() > 0 && Settings.getInstance().getUserCCPin() != null && Settings.getInstance().getUserCCPin().compareTo(valResult)==0){
                    postOrder("credit_card");
                } else {
                    // Each failed attempt builds and shows a fresh dialog; the only way to stop is
                    // to cancel.
                    checkCCPasswordPanel();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.Keyboard.hide(input);
            }
        });

        alert.show();
    }

    /**
     * Posts with the "yards" payment type only when redemption is offered and the cart has items.
     */
    protected View.OnClickListener m_CompleteOrderYardsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            m_PayingWithCC = false;
            boolean hasProducts = m_Cart.getTotalQuantity() > 0;
            if (m_RedeemYards > 0 && hasProducts) {
                postOrder("yards");
            }
        }
    };

    protected View.OnClickListener m_UpdateOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateOrder();
        }
    };

    /**
     * For service type 2 the email must be valid. If it is not, a dialog is shown and the method
     * returns before the button is disabled. Otherwise the card button's control and spinner,
     * which serve both payment types, are turned off and on respectively before the request
     * starts.
     */
    protected void postOrder(String paymentType) {
        if (m_Cart != null && paymentType != null) {
            String email;

            int vendorType = m_Cart.getMenu().getServiceType();

            email = infoView.getEmail();

            if (vendorType == 2) {
                if (Utils.Str.isValidEmail(email))
                    Utils.Keyboard.hide(infoView);
                else {
                    reportInvalidEmail();
                    return;
                }
            }

            m_CompleteOrderView.getSwipeControl().setEnabled(false);
            m_CompleteOrderView.setProgress(true);

            requestOrder(paymentType);
        }
    }

    /**
     * Builds the order JSON from the cart. It adds the seat when settings use seat location and a
     * seat exists, the tracker location when settings use it and one exists, then the email and
     * the payment type. It POSTs the result to the stadium host's "v2/orders.json", queued through
     * the app queue wrapper with arguments 10000 and 0.
     */
    private void requestOrder(String paymentType) {
        if (m_OrderRequest != null) {
            // A second call while a request is pending is only logged; the button stays disabled
            // until the first response arrives.
            CyneTorLog.d(this, "Stadium: Order - omitted: active order request");
        }
        else {
            int vendorType = m_Cart.getMenu().getServiceType();
            String email = infoView.getEmail();

            String url;
            String postData;

            JSONObject orderJson = m_Cart.toJSON();

            Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();
            if (standSettings.isUsesSeatLocation()) {
                Seat seat = Stadium.getInstance().getSeat();

                JSONObject seatJson = seat != null ? seat.toJSON() : null;
                if (orderJson != null && seatJson != null) {
                    try {
                        orderJson.put("seat", seatJson);
                    } catch (Exception e) {
                    }
                }
            }

            if (standSettings.isUsesMeridianLocation()) {
                JSONObject locationJson = Tracker.getInstance().getCurrentLocation();
                if (orderJson != null && locationJson != null) {
                    try {
                        orderJson.put("location", locationJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (orderJson != null) {
                try {
                    // JSONObject.NULL keeps the key present with a JSON null, whereas putting a
                    // Java null would remove it.
                    orderJson.put("email", email != null ? email : JSONObject.NULL);
                }
                catch (Exception e) {
                }
            }

            try{
                // If orderJson is null, the NullPointerException here is swallowed, and the null
                // check below ends the call with a log line.
                orderJson.put("payment_type", paymentType);
            }catch (Exception ex) { }

            postData = orderJson != null ? orderJson instanceof JSONObject ? JSONObjectInstrumentation.toString(orderJson) : orderJson.toString() : null;

            if (postData != null) {
                CyneTorLog.d(this, String.format("Stadium: Order - POST\n%s", postData));

                url = String.format("%sv2/orders.json", Environments.getInstance().getEnvironment().getStadiumHost());

                // No error listener is passed, because OrderRequest.deliverError turns every
                // failure into an OrderResponse without an order and delivers it through this
                // listener.
                m_OrderRequest = new OrderRequest(Request.Method.POST,
                        url, postData,
                        User.getInstance().getUserAuthProvider(),
                        new Response.Listener<OrderResponse>() {
                            @Override
                            public void onResponse(OrderResponse response) {
                                didPostOrder(response);
                            }
                        }, null);

                // The analytics start event is sent before queuing, and only when the cart has a
                // stand.
                Stand stand = m_Cart.getStand();
                if (stand != null) {
                    orderInitiated(stand.getStandUuid());
                }

                Requests.getInstance().getQueue().add(m_OrderRequest, 10000, 0);
            }
            else {
                CyneTorLog.d(this, "Stadium: Order - omitted: invalid JSON Object");
            }
        }
    }

    /**
     * Shows a one-button dialog; the order is not sent and the button stays enabled.
     */
    protected void reportInvalidEmail() {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();

        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Please enter a valid email address");
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }

    /**
     * Clears the request guard and stops the spinner. On failure it re-enables the button, logs a
     * failure analytics event chosen by the stand's service type and shows the error dialog. On
     * success it stores the order, saves its email for prefilling, logs the event and navigates.
     */
    protected void didPostOrder(OrderResponse response) {
        m_OrderRequest = null;

        m_CompleteOrderView.setProgress(false);

        if (response.getOrder() == null) {
            CyneTorLog.d(this, String.format("Stadium: Order - failed: %d\n%s", response.getResponseCode(), response.getResponseString()));

            m_CompleteOrderView.getSwipeControl().setEnabled(true);
            if ( m_Cart != null && m_Cart.getStand() != null) {
                Stand stand = m_Cart.getStand();
                if (stand.getServiceType() == 2) {
                    Seat seat = Stadium.getInstance().getSeat();
                    // A missing seat is reported as an empty string.
                    deliveryOrderSubmissionFailed(stand.getStandUuid(), seat != null ? seat.toShortString() : "", response.getResponseCode());
                } else {
                    expressOrderSubmissionFailed(stand.getStandUuid(), response.getResponseCode());
                }
            }

             showOrderFailedMessage(response);
        }
        else {
            Order order = response.getOrder();
            CyneTorLog.d(this, String.format("Stadium: Order - succeeded; order_id = %s\n%s", order.getOrderUuid(), response.getResponseString()));

            Stadium.getInstance().addOrder(order);
            Settings.getInstance().setUserOrdersEmail(order.getEmail());

            orderSubmission(order, response.getResponseCode());

            finishedOrder(order);
        }
    }

    /**
     * The first pass looks for the panel that matches the order's vendor type. For type 1 a
     * FoodHomePanel receives the order; for type 2 a HomeFragmentsPanel pops back to itself and
     * shows game-day view 5. If nothing matched, the second pass uses the first
     * HomeFragmentsPanel: view 4 for type 1, 5 for type 2 and 0 for any other type.
     */
    private void finishedOrder(Order order) {
        int vendorType = order.getVendorType();

        ContentPanelStack contentStack = getContentPanelStack();
        if ( contentStack != null ) {
            for (int index = 0; index < contentStack.getPanelCount(); ++index) {
                ContentPanel panel = contentStack.getPanel(index);

                if (vendorType == 1) {
                    if (panel instanceof FoodHomePanel) {
                        ((FoodHomePanel)panel).orderComplete(order);
                        return;
                    }
                }
                else if (vendorType == 2) {
                    if (panel instanceof HomeFragmentsPanel) {
                        ((HomeFragmentsPanel)panel).popContentPanelsToSelf();
                        MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(5, order);
                        return;
                    }
                }
            }

            for (int index = 0; index < contentStack.getPanelCount(); ++index) {
                ContentPanel panel = contentStack.getPanel(index);

                if (panel instanceof HomeFragmentsPanel) {
                    ((HomeFragmentsPanel)panel).popContentPanelsToSelf();
                    int preferredView = 0;
                    switch (vendorType) {
                        case 1:
                            preferredView = 4;
                            break;
                        case 2:
                            preferredView = 5;
                            break;
                    }

                    MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(preferredView, order);
                    break;
                }
            }
        }
    }

    /**
     * Starts from a connection message. For a 422 with a body, it searches case-insensitively in
     * this order for payment, not-accepting and duplicate phrases. Any JSON "errors" object then
     * overrides the text: {"errors":{"base":["Stand closed"]}} shows "Stand closed". A body that
     * is not JSON throws, and the exception is swallowed, keeping the earlier text.
     */
    protected void showOrderFailedMessage(OrderResponse response) {
        String errorTitle = "Sorry, unable to place order. Please check your connection.";
        String responseString = response.getResponseString() != null ? response.getResponseString() : "";

        if (response.getResponseCode() == 422 && responseString.length() > 0) {
            // Pattern.quote makes each phrase match literally rather than as a regular expression.
            Pattern paymentPattern = Pattern.compile(Pattern.quote("payment_authorization"), Pattern.CASE_INSENSITIVE);
            Matcher matcher = paymentPattern.matcher(responseString);
            if (matcher.find()) {
                errorTitle = "Payment failed. Please check your credit card.";
            }else {
                Pattern vendorPattern = Pattern.compile(Pattern.quote("not currently accepting"), Pattern.CASE_INSENSITIVE);
                Matcher vendorMatcher = vendorPattern.matcher(responseString);
                if (vendorMatcher.find()) {
                    errorTitle = "We're sorry but this stand is not currently taking orders.";
                }else {
                    Pattern duplicateOrderPattern = Pattern.compile(Pattern.quote("existing duplicate order"), Pattern.CASE_INSENSITIVE);
                    Matcher duplicateOrderMatcher = duplicateOrderPattern.matcher(responseString);
                    if (duplicateOrderMatcher.find()) {
                        errorTitle = "Failed to place order. Duplicate order.";
                    }
                }
            }
        }

        try {
            JSONObject responseJson = JSONObjectInstrumentation.init(responseString);
            if (responseJson != null) {
                JSONObject errorsJson = responseJson.optJSONObject("errors");
                if (errorsJson != null) {
                    // Only the first key the iterator yields, and only its first message, are
                    // used.
                    Iterator<String> errorsJsonIterator = errorsJson.keys();
                    if (errorsJsonIterator.hasNext()) {
                        String errorsJsonKey = errorsJsonIterator.next();
                        JSONArray errorsJsonArray = errorsJson.optJSONArray(errorsJsonKey);
                        if (errorsJsonArray != null && errorsJsonArray.length() > 0) {
                            errorTitle = errorsJsonArray.getString(0);
                        }
                    }
                }
            }
        } catch(Exception e) {
        }

        Context ctx = getContext();
        AlertDialog messageAlert = new AlertDialog.Builder(ctx).create();

        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(errorTitle);
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog reports the failure to the panel's listener.
                doFailed();
            }
        });
        messageAlert.show();
    }

    /**
     * Does nothing when no listener is set.
     */
    protected void doFailed() {
        if (m_Listener != null) {
            m_Listener.onFailed(this);
        }
    }

    /**
     * Runs only when no PUT is pending, the order has a UUID and the cart produces JSON. Seat and
     * location are added only for service type 2, and no email or payment type is sent. The body
     * goes to the stadium host's "v2/orders/<uuid>.json".
     */
    private void updateOrder() {
        if (orderUpdateRequest == null) {
            if (updateOrder.getOrderUuid() != null) {
                JSONObject orderJson = m_Cart.toJSON();
                if (orderJson != null) {
                    updateOrderView.getSwipeControl().setEnabled(false);
                    updateOrderView.setProgress(true);

                    int vendorType = m_Cart.getMenu().getServiceType();

                    Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();
                    if (vendorType == 2) {
                        if (standSettings.isUsesSeatLocation()) {
                            Seat seat = Stadium.getInstance().getSeat();

                            JSONObject seatJson = seat != null ? seat.toJSON() : null;
                            if (orderJson != null && seatJson != null) {
                                try {
                                    orderJson.put("seat", seatJson);
                                } catch (Exception e) {
                                }
                            }
                        }

                        if (standSettings.isUsesMeridianLocation()) {
                            JSONObject locationJson = Tracker.getInstance().getCurrentLocation();
                            if (orderJson != null && locationJson != null) {
                                try {
                                    orderJson.put("location", locationJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    String body = orderJson instanceof JSONObject ? JSONObjectInstrumentation.toString(orderJson) : orderJson.toString();
                    String baseURL = String.format("%sv2/orders/%s.json", Environments.getInstance().getEnvironment().getStadiumHost(), updateOrder.getOrderUuid());

                    orderUpdateRequest = new OrderUpdateRequest(baseURL, body, User.getInstance().getUserAuthProvider(),
                    new Response.Listener<OrderResponse>() {
                        @Override
                        public void onResponse(OrderResponse response) {
                            didUpdateOrder(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            didUpdateOrder(null);
                        }
                    });

                    Requests.getInstance().getQueue().add(orderUpdateRequest);
                }
            }
        }
    }

    /**
     * Re-enables the update button and stops its spinner first. A response with an order updates
     * the stadium's copy and navigates through finishedOrder; one without an order shows the error
     * dialog.
     */
    private void didUpdateOrder(OrderResponse response) {
        orderUpdateRequest = null;

        updateOrderView.getSwipeControl().setEnabled(true);
        updateOrderView.setProgress(false);

        Order order = response.getOrder();
        if (order != null) {
            Stadium.getInstance().updateOrder(order);

            finishedOrder(order);
        }else {
            showOrderFailedMessage(response);
        }
    }

    /**
     * A full-width button with an optional spinner centered over it. Subclasses override update to
     * set the button's enabled state; the base version does nothing.
     */
    public static class ActionView extends BaseView {
        protected ProgressBar m_ProgressBar;

        protected ButtonControl m_ButtonDone;

        protected Cart m_Cart = null;

        protected int m_OuterGutterY = 0;
        protected int m_OuterGutterX = 10;

        public ActionView(Context context, Cart cart, String title, OnClickListener onClickListener) {
            super(context);

            m_Cart = cart;

            m_ButtonDone =  new ButtonControl(getContext(), title, -1, onClickListener);

            addView(m_ButtonDone);

            // Called from the constructor, so an override runs before the subclass constructor
            // body. The shown overrides read only m_Cart, set above, and state of the outer panel.
            update();
        }

        /**
         * Returns the button; callers use it to enable or disable submission.
         */
        public ButtonControl getSwipeControl() {
            return m_ButtonDone;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            m_ButtonDone.measure(MeasureSpec.makeMeasureSpec(Math.max(contentWidth - outerGutterX * 2, 0), MeasureSpec.EXACTLY), 0);

            int outerGutterY = Screen.ddpY(m_OuterGutterY);

            // Height is the button height plus 2 px plus the top gutter.
            contentHeight = m_ButtonDone.getMeasuredHeight()+2 + outerGutterY;

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);

            int x = outerGutterX;
            int y = outerGutterY;

            int w = Math.max(width - outerGutterX * 2, 0);
            int h = Math.max(height - outerGutterY * 2, 0);

            int lw;
            int lh;
            int lx;
            int ly;

            // The button is forced to exactly the padded area; the spinner, if present, is
            // centered over it.
            m_ButtonDone.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            lw = m_ButtonDone.getMeasuredWidth();
            lh = m_ButtonDone.getMeasuredHeight();
            lx = x + (w - lw) / 2;
            ly = y + (h - lh) / 2;

            m_ButtonDone.layout(lx, ly, lx + lw, ly + lh);

            if (m_ProgressBar != null) {
                m_ProgressBar.measure(0, 0);

                lw = m_ProgressBar.getMeasuredWidth();
                lh = m_ProgressBar.getMeasuredHeight();
                lx = x + (w - lw) / 2;
                ly = y + (h - lh) / 2;

                m_ProgressBar.layout(lx, ly, lx + lw, ly + lh);
            }
        }

        /**
         * Progress is on exactly when a spinner view exists.
         */
        public boolean getProgress() {
            return m_ProgressBar != null;
        }
        /**
         * Adds a small spinner and relayouts, or removes it. It does nothing when the view is
         * already in the requested state.
         */
        public void setProgress(boolean value) {
            if (getProgress() != value) {
                if (m_ProgressBar == null) {
                    addView(m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));

                    doLayout();
                }
                else {
                    removeView(m_ProgressBar);

                    m_ProgressBar = null;
                }
            }
        }

        public void update() {
        }
    }

    /**
     * Same parsing and error handling as OrderRequest, but sent with PUT.
     */
    public static class OrderUpdateRequest extends OrderRequest {

        public OrderUpdateRequest(String url, String jsonRequest, OAuth user, Response.Listener<OrderResponse> listener, Response.ErrorListener errorListener) {
            super(Request.Method.PUT, url, jsonRequest, user, listener, errorListener);
        }
    }
    /**
     * Parses every body into an OrderResponse and turns each Volley error into one, so callers
     * always receive an OrderResponse through the success listener.
     */
    public static class OrderRequest extends OAuthJsonRequest<OrderResponse> {
        public OrderRequest(int method, String url, String jsonRequest, OAuth user, Response.Listener<OrderResponse> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, user, listener, errorListener);
        }

        @Override
        protected Response<OrderResponse> parseNetworkResponse(NetworkResponse response) {
            try {
                String responseString = parseResponseString(response);
                int statusCode = response.statusCode;

                // Malformed JSON or an undecodable body becomes a ParseError, which Volley sends
                // on to deliverError.
                Order order = Order.fromJSON(JSONObjectInstrumentation.init(responseString));

                return Response.success(new OrderResponse(statusCode, responseString, order), HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        /**
         * Takes the status and body from the network response when there is one. With no response,
         * such as a timeout, it uses code 1000 and the error message. It then delivers an
         * OrderResponse without an order instead of calling the error listener.
         */
        @Override
        public void deliverError(VolleyError error) {
            int responseCode = 1000;
            String responseString = null;
            if (error.networkResponse != null) {
                responseCode = error.networkResponse.statusCode;
                try {
                    responseString = parseResponseString(error.networkResponse);
                } catch (UnsupportedEncodingException e1) {
                    responseString = e1.getMessage();
                }
            }
            else {
                responseString = error.getMessage();
            }

            deliverResponse(new OrderResponse(responseCode, responseString, null));
        }
    }

    /**
     * Immutable holder for the HTTP status, the raw body and the parsed order, which is null on
     * failure.
     */
    static class OrderResponse {
        protected int m_ResponseCode;
        protected String m_ResponseString;
        protected Order m_Order;

        public OrderResponse(int responseCode, String responseString, Order order) {

            m_ResponseCode = responseCode;
            m_ResponseString = responseString;
            m_Order = order;
        }

        public int getResponseCode() {
            return m_ResponseCode;
        }
        public String getResponseString() {
            return m_ResponseString;
        }
        public Order getOrder() {
            return m_Order;
        }
    }

    /**
     * Reports that an order was started for the given stand.
     */
    private void orderInitiated(String standId) {
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_INITIATED,
                new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, standId));
    }

    /**
     * Sent only when the order has a UUID. Vendor type 2 reports the delivery event with the seat
     * and a fixed estimate of 10; every other type reports the express event.
     */
    private void orderSubmission(Order order, int status) {
        if (order.getOrderUuid() != null) {
            if (order.getVendorType() == 2) {
                Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_DELIVERY,
                        new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, order.getStandUuid()),
                        new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, order.getOrderUuid() ),
                        new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, status),
                        new Analytics.Property(Analytics.Properties.FOOD_SEAT, order.getSeat() != null ? order.getSeat().toShortString() : ""),
                        new Analytics.Property(Analytics.Properties.FOOD_DELIVERY_ESTIMATE, 10));
            } else {
                Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_EXPRESS,
                        new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, order.getStandUuid()),
                        new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, order.getOrderUuid() ),
                        new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, status));
            }
        }
    }

    /**
     * Failure event with an empty order GUID, since no order was created.
     */
    private void expressOrderSubmissionFailed(String standUuid, int code) {
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_EXPRESS,
                new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, standUuid),
                new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, ""),
                new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, code));
    }

    /**
     * Delivery failure event with the seat's short string and the same fixed estimate of 10 as a
     * successful delivery.
     */
    private void deliveryOrderSubmissionFailed(String standUuid, String seat, int status) {
        Analytics.getInstance().send(Analytics.Categories.F_AND_B, Analytics.Actions.FOOD_ORDER_SUBMISSION_DELIVERY,
                new Analytics.Property(Analytics.Properties.FOOD_STAND_GUID, standUuid),
                new Analytics.Property(Analytics.Properties.FOOD_ORDER_GUID, ""),
                new Analytics.Property(Analytics.Properties.FOOD_RETURN_CODE, status ),
                new Analytics.Property(Analytics.Properties.FOOD_SEAT, seat),
                new Analytics.Property(Analytics.Properties.FOOD_DELIVERY_ESTIMATE, 10));
    }

    /**
     * Card-payment button, enabled only when a credit card is saved and the cart has items.
     */
    private class CreateActionView extends FoodCartPanel.ActionView {
        public CreateActionView(Context context, Cart cart, String title, OnClickListener onClickListener) {
            super(context, cart, title, onClickListener);
        }

        @Override
        public void update() {
            boolean hasCreditCard = User.getInstance().getCreditCard() != null;
            boolean hasProducts = m_Cart.getTotalQuantity() > 0;

            m_ButtonDone.setButtonEnabled(hasCreditCard && hasProducts);
        }
    }

    /**
     * Yards button, enabled only when the outer panel's redeemable yards are positive and the cart
     * has items.
     */
    private class YardsActionView extends FoodCartPanel.ActionView {
        public YardsActionView(Context context, Cart cart, String title, OnClickListener onClickListener) {
            super(context, cart, title, onClickListener);
        }

        @Override
        public void update() {
            boolean hasYards = m_RedeemYards > 0;
            boolean hasProducts = m_Cart.getTotalQuantity() > 0;

            m_ButtonDone.setButtonEnabled(hasYards && hasProducts);
        }
    }

    /**
     * Callback base class; the no-op onFailed lets callers override only what they need.
     */
    public static class Listener {
        protected void onFailed(FoodCartPanel panel) { }
    }
}
