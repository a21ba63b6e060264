/*
 * Shows one food product as a header bar with a cart button above a scrolling column: an image
 * tout, a detail row with add and remove quantity buttons, and, when toggled on, modifier
 * checkboxes for each unit in the cart. activate registers a cart listener and rebuilds the
 * column, and deactivate removes that listener, so the two calls must be paired. Cart quantity
 * changes refresh the header, detail row and modifier list. Tapping the cart button on a non-empty
 * cart leads, sometimes through a notice dialog or pickup popup, to a pushed cart panel whose
 * failure reaches this panel's Listener.
 */
package com.cynetor.stadium.ui.food;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.stadium.Cart;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Product;
import com.cynetor.stadium.data.stadium.ProductInfo;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class FoodProductPanel extends ContentPanel {

    /**
     * Receives onFailed when the pushed cart panel fails; it may stay null, because clearCart
     * checks for null before calling it.
     */
    protected Listener m_Listener = null;

    protected Product m_Product;
    protected Cart m_Cart;
    /**
     * Not read here except to be passed unchanged to FoodCartPanel in showCart.
     */
    private Order updateOrder;
    protected ProductDetailView productDetailView;
    protected ModifiersView modifiersView;

    protected MenuPanel.FoodMenuHeaderBar m_HeaderBar;
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    /**
     * Starts false, so the modifier list is hidden until the Modify label is tapped; buildContent
     * reapplies the current value, so the toggle survives a deactivate and activate cycle.
     */
    private boolean modifyProducts;
    protected FoodPrimaryToutView m_FoodPrimaryToutListItemView;

    /**
     * Registered in activate and removed in deactivate. A quantity change refreshes all three
     * views, because the count, the remove button and the number of modifier groups all depend on
     * quantity; a modifier change affects only the check icons.
     */
    Cart.Listener m_CartListener = new Cart.Listener() {
        @Override
        public void onProductQuantityChanged(Product product) {
            updateHeaderView();
            updateProductDetailView();
            updateModifiersView();
        }

        @Override
        public void onUpdatedModifierKey() {
            updateModifiersView();
        }
    };

    /**
     * Click handler given to the header bar's cart button; taps on an empty cart do nothing.
     */
    View.OnClickListener m_CartListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!m_Cart.isEmpty()) {
                // The Disney target first shows a notice dialog, and processCart runs only from
                // its OK button; touching outside cannot dismiss it, but any other dismissal skips
                // processing.
                if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
                    preProcessCart();
                } else {
                    processCart();
                }
            }
        }

        private void preProcessCart() {
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setCanceledOnTouchOutside(false);
            messageAlert.setMessage("You will not be charged until your order is received.");
            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            processCart();
                        }
                    });
            messageAlert.show();
        }

        private void processCart() {
            // Service type 2 goes straight to the cart; any other type first shows the pickup info
            // popup, whose completion then opens the cart.
            if (m_Cart.getMenu().getServiceType() == 2) {
                showCart();
            } else {
                showExpressPickupInfo();
            }
        }
    };

    /**
     * Builds only the view tree; m_Cart and m_Product stay null, so activate needs the
     * five-argument constructor or equivalent setup first.
     */
    public FoodProductPanel(Context context) {
        super(context);

        m_HeaderBar = new MenuPanel.FoodMenuHeaderBar(this, m_CartListner);
        addView(m_HeaderBar);

        m_ContentScrollView = new ScrollView(getContext());
        addView(m_ContentScrollView);

        m_ContentLayoutView = new LinearLayout(getContext());
        // Full width with wrapped height, so the column grows with its children and the scroll
        // view can scroll it.
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
    }

    public FoodProductPanel(Context context, Cart cart, Product product, Order order, Listener listener) {
        this(context);
        m_Cart = cart;
        m_Product = product;
        updateOrder = order;
        setListener(listener);
    }

    /**
     * The header takes a fixed height converted by Screen.ddpY and the scroll view fills the rest;
     * for example, a content height of 1000 and a header of 120 put the scroll view at y 120 with
     * height 880, and a header taller than the panel clamps that height to 0.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        {
            int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);

            y += headerBarHeight;
            h = Math.max(h - headerBarHeight, 0);
        }

        m_ContentScrollView.layout(x, y, x+w, y+h);
        // A height spec of 0 is UNSPECIFIED, so the column measures to its natural height and is
        // laid out at that height inside the scroll view, which scrolls when it is taller than h.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    @Override
    public void activate() {
        super.activate();

        // Registered before the views are rebuilt; the update methods below then sync the new
        // views with the current cart.
        m_Cart.addListener(m_CartListener);

        // Discards and recreates every child view on each activation, so a reactivated panel
        // reflects the current product and cart.
        buildContent();
        updateHeaderView();
        updateProductDetailView();
        updateModifiersView();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        m_Cart.removeListener(m_CartListener);
        // The tout view is created in buildContent, so deactivate must come after at least one
        // activate.
        m_FoodPrimaryToutListItemView.disconnect();
    }

    private void buildContent() {
        int spacing = 15;

        // Clears the previous build, so repeated activations do not stack duplicate views.
        m_ContentLayoutView.removeAllViews();

        {
            m_ContentLayoutView.addView(m_FoodPrimaryToutListItemView = new FoodPrimaryToutView(getContext(), m_Product));
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), spacing));
        }

        {
            m_ContentLayoutView.addView(productDetailView = new ProductDetailView(getContext(), m_Product, m_Cart));
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), spacing));
        }

        {
            m_ContentLayoutView.addView(modifiersView = new ModifiersView(getContext()));
        }

        // Applies the current modifyProducts state to the freshly built modifier view.
        updateProducts();
    }

    /**
     * GONE removes the modifier list from the column's measurement entirely rather than leaving
     * blank space, and the relayout lets the column's height change.
     */
    private void updateProducts() {
        if (!modifyProducts) {
            modifiersView.setVisibility(GONE);
        } else {
            modifiersView.setVisibility(VISIBLE);
        }
        doLayout();
    }

    @Override
    public HeaderBar getHeaderBar() {
        return m_HeaderBar;
    }

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    private void updateHeaderView() {
        m_HeaderBar.update(m_Cart);
    }

    /**
     * The detail and modifier views are null until buildContent has run once, so a cart callback
     * before then is ignored.
     */
    private void updateProductDetailView() {
        if (productDetailView != null) {
            productDetailView.update();
        }
    }

    private void updateModifiersView() {
        if (modifiersView != null) {
            modifiersView.update();
        }
    }

    /**
     * The image host is used as a plain prefix with no separator inserted, so the host value
     * itself must supply any trailing slash before "order/".
     */
    protected void showExpressPickupInfo() {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String url = String.format("%sorder/%s.webp", env.getImageServerHost(), m_Cart.getStand().getStandUuid());

        MainActivity.getInstance().getMainFrame()
                .showPopupPanel(new FoodExpressPickupInfoPanel(getContext(), url,
                        new FoodExpressPickupInfoPanel.Listener() {
                            @Override
                            protected void onComplete(FoodExpressPickupInfoPanel linkPanel) {
                                // Both paths close the popup; only completion goes on to the cart.
                                MainActivity.getInstance().getMainFrame().closePopupPanel();
                                showCart();
                            }

                            @Override
                            protected void onCancel(FoodExpressPickupInfoPanel linkPanel) {
                                MainActivity.getInstance().getMainFrame().closePopupPanel();
                            }
                        }
                ));
    }

    protected void showCart() {
        // On failure the cart panel pops itself, and clearCart then notifies this panel's
        // listener; nothing here empties the cart itself.
        pushContentPanel(new FoodCartPanel(getContext(), m_Cart, updateOrder, new FoodCartPanel.Listener() {
            @Override
            protected void onFailed(FoodCartPanel panel) {
                panel.popContentPanel();
                clearCart();
            }
        }));
    }

    /**
     * Notifies the listener and refreshes the header and layout so they reflect whatever state the
     * listener leaves the cart in.
     */
    protected void clearCart() {
        if (m_Listener != null) {
            m_Listener.onFailed(this);
        }

        updateHeaderView();
        doLayout();
    }

    /**
     * A row with the product title and price on the left, and add and remove buttons with the
     * quantity count between them on the right.
     */
    public class ProductDetailView extends BaseView {
        private double gutterXRatio = 0.04;

        protected Product m_Product;
        protected Cart m_Cart;
        protected TextView m_CountView;
        protected TextView m_TitleView;
        protected TextView m_PriceView;
        protected TextView modifyLabel;
        protected ImageView addBtnImage;
        protected ImageView removeBtnImage;

        public ProductDetailView(Context context, Product product, Cart cart) {
            super(context);

            m_Product = product;
            m_Cart = cart;
            // Empty until update writes the current quantity.
            m_CountView = Utils.Label.create(this, "", 16, Color.BLACK, 16);

            // product title
            m_TitleView = Utils.Label.create(this, m_Product.getName(), 24, 0xff191919, 16, 3, true);
            m_TitleView.setMaxLines(3);

            float price;

            // A price that is not positive yields null text below, so free items show no price.
            if (m_Product != null) {
                price = m_Product.getProductInfo().getDefaultPrice();
            } else {
                price = 0;
            }

            // product price
            m_PriceView = Utils.Label.create(this, (price > 0) ? Utils.Str.formatPrice(price) : null, 18, 0xff191919, 18);

            // Lowers the quantity by one; Cart.setProductQuantity decides what happens below zero,
            // and update makes this button invisible once the quantity reaches 0.
            removeBtnImage = Utils.Icon.create(this, R.drawable.cart_remove_button2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int cartQuantity = m_Cart.getQuantityForProduct(m_Product);
                    m_Cart.setProductQuantity(m_Product, cartQuantity - 1);
                }
            });

            if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
            }

            addBtnImage = Utils.Icon.create(this, R.drawable.cart_add_button2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int cartQuantity = m_Cart.getQuantityForProduct(m_Product);
                    m_Cart.setProductQuantity(m_Product, cartQuantity + 1);
                }
            });

            // Menus with ordering disabled hide both buttons; update leaves the remove button
            // alone once the add button is GONE, so both stay hidden.
            if (m_Cart != null && m_Cart.getMenu() != null) {
                if (!m_Cart.getMenu().isOrdersEnabled()) {
                    removeBtnImage.setVisibility(View.GONE);
                    addBtnImage.setVisibility(View.GONE);
                }
            }

            // Toggles the outer panel's modifier list. It starts GONE and update shows it only
            // while the product has a positive quantity.
            modifyLabel = Utils.Label.create(this, "Modify", 20, 0xff2552ed, 16);
            modifyLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifyProducts = !modifyProducts;
                    updateProducts();
                }
            });
            modifyLabel.setVisibility(GONE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int  w = MeasureSpec.getSize(widthMeasureSpec);
            // Height is 35% of the width; for example, a width of 1080 gives 378.
            int  h = (int)(w * 0.35);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int i;

            // The side gutter is 4% of the width; for example, a width of 1080 gives 43.
            i = (int)(contentWidth * gutterXRatio);
            x += i;

            removeBtnImage.measure(0, 0);
            int rW = removeBtnImage.getMeasuredWidth();
            int rH = removeBtnImage.getMeasuredHeight();

            // The remove button is right-aligned inside the gutter, and the add button sits 1.5
            // remove-widths to its left. With width 1080, gutter 43 and both buttons 100 wide,
            // remove spans 937 to 1037 and add spans 687 to 787.
            x = contentWidth - i;
            x -= rW;
            removeBtnImage.layout(x, y, x+rW, y+rH);

            addBtnImage.measure(0, 0);
            int aW = addBtnImage.getMeasuredWidth();
            int aH = addBtnImage.getMeasuredHeight();
            int buttonsDist = (int)(1.5*rW);
            x -= buttonsDist;
            x -= aW;
            addBtnImage.layout(x, y, x+aW, y+aH);

            // The title's maximum width leaves room for the buttons only while they are visible;
            // with the same numbers this is 1080 minus (200 + 150 + 86) = 644, or 1080 minus 86 =
            // 994 without buttons. The add button's width is assumed equal to rW.
            i = addBtnImage.getVisibility() == View.VISIBLE ?
                    contentWidth - (rW*2 + buttonsDist + 2*i) : contentWidth - 2*i;
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(i, MeasureSpec.AT_MOST), 0);
            int tW = m_TitleView.getMeasuredWidth();
            int tH = m_TitleView.getMeasuredHeight();
            int titleX = (int)(contentWidth * gutterXRatio);
            m_TitleView.layout(titleX, y, titleX+tW, y+tH);

            // count sits centered between the add and remove buttons
            m_CountView.measure(0, 0);
            int cW = m_CountView.getMeasuredWidth();
            int cH = m_CountView.getMeasuredHeight();
            // x holds the add button's left edge, so this centers the count in the gap between the
            // two buttons: 687 + 100 + 75 minus half the count width. y centers it on the add
            // button's height.
            x += buttonsDist/2 - cW/2 + aW;
            y += aH/2 - cH/2;
            m_CountView.layout(x, y, x+cW, y+cH);

            m_PriceView.measure(0, 0);
            int prW = m_PriceView.getMeasuredWidth();
            int prH = m_PriceView.getMeasuredHeight();
            x = (int)(contentWidth * gutterXRatio);
            // y restarts below the title, plus half a gutter, so the price sits under the title
            // whatever number of lines the title wraps to.
            y = tH + (int)(contentWidth * gutterXRatio / 2);
            m_PriceView.layout(x, y, x+prW, y+prH);

            modifyLabel.measure(0, 0);
            int mW = modifyLabel.getMeasuredWidth();
            // The label is laid out at twice its measured height, which doubles its clickable area
            // below the text.
            int mH = 2 * modifyLabel.getMeasuredHeight();
            x = (int)(contentWidth * gutterXRatio);
            y += (int)(contentWidth * gutterXRatio / 2) + prH;
            modifyLabel.layout(x, y, x+mW, y+mH);
        }

        /**
         * A null cart counts as quantity 0. The count is GONE at zero, while the Modify label and
         * remove button turn INVISIBLE; remove is changed only while add is not GONE, so a menu
         * with ordering disabled keeps both buttons hidden.
         */
        public void update() {
            int q = (m_Cart != null) ? m_Cart.getQuantityForProduct(m_Product) : 0;

            m_CountView.setVisibility((q > 0) ? VISIBLE : GONE);
            m_CountView.setText((q > 0) ? String.valueOf(q) : null);
            modifyLabel.setVisibility((q > 0) ? VISIBLE : INVISIBLE);
            if (addBtnImage.getVisibility() != View.GONE) {
                removeBtnImage.setVisibility((q > 0) ? VISIBLE : INVISIBLE);
            }

            doLayout();
        }
    }

    /**
     * A column of per-unit modifier sections, rebuilt completely on each update.
     */
    public class ModifiersView extends BaseView {
        private LinearLayout contentView = new LinearLayout(getContext());

        public ModifiersView(Context context) {
            super(context);

            contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            contentView.setOrientation(LinearLayout.VERTICAL);
            contentView.setBackgroundColor(FoodProductPanel.this.m_BackgroundColor);
            addView(contentView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int  w = MeasureSpec.getSize(widthMeasureSpec);

            // Measures the column at the exact width with natural height and adopts that size, so
            // this view is as tall as its sections.
            contentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            w = contentView.getMeasuredWidth();
            int h = contentView.getMeasuredHeight();

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            contentView.layout(0, 0, contentWidth, contentHeight);
        }

        /**
         * For each unit in the cart, adds an optional spacer, a numbered heading, and one toggle
         * row per modifier. For example, quantity 2 with 3 modifiers gives heading "Name 1", 3
         * rows, a spacer, heading "Name 2" and 3 rows, 9 views in all; quantity 0 leaves the
         * column empty.
         */
        public void update() {
            int cartEntryIndex;

            contentView.removeAllViews();

            int productsCount = m_Cart.getQuantityForProduct(m_Product);

            for (int productIndex = 0; productIndex < productsCount; productIndex++) {
                // The unit's index is passed to each row, so each unit in the cart keeps its own
                // modifier selection.
                cartEntryIndex = productIndex;

                if (productIndex > 0) {
                    contentView.addView(new ListItem.Spacing(getContext(), 10));
                }

                String productTitle;

                // Falls back to the product info's name when the product has none.
                if (m_Product.getName() != null) {
                    productTitle = m_Product.getName();
                } else {
                    productTitle = m_Product.getProductInfo().getName();
                }

                String productHeading = String.format("%s %d", productTitle, productIndex + 1);
                ModifierHeadingView modifierHeading = new ModifierHeadingView(getContext(), productHeading);
                contentView.addView(modifierHeading);

                for (Product modifier : m_Product.getProductInfo().getProductModifiersList()) {
                    ModifierView modifierView = new ModifierView(getContext(), m_Product, cartEntryIndex, modifier);
                    contentView.addView(modifierView);
                }
            }
            // The number of children changed, so this view's measured height must be recomputed.
            requestLayout();
        }
    }

    /**
     * A section heading with the title between thin top and bottom rules.
     */
    public class ModifierHeadingView extends BaseView {
        private View topLine;
        private View bottomLine;
        private TextView titleView;

        public ModifierHeadingView(Context context, String title) {
            super(context);

            topLine = Utils.Layer.create(this, 0xff555555);
            titleView = Utils.Label.create(this, title, 24, 0xff191919, 16, 3, true);
            bottomLine = Utils.Layer.create(this, 0xff555555);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int  w = MeasureSpec.getSize(widthMeasureSpec);
            // Height is 10% of the width; for example, a width of 1080 gives 108.
            int  h = (int)(w * 0.1);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;

            int i = (int)(contentWidth * 0.04);
            x += i;

            int w = contentWidth - 2 * i;
            // Both rules are one ddp unit thick and span the width inside 4% side gutters; the
            // title is vertically centered between them.
            int linesHeight = Screen.ddpY(1);

            topLine.layout(x, y, x+w, y+linesHeight);

            titleView.measure(0, 0);
            int tW = titleView.getMeasuredWidth();
            int tH = titleView.getMeasuredHeight();
            y = contentHeight/2 - tH/2;
            titleView.layout(x, y, x+tW, y+tH);

            y = contentHeight - linesHeight;
            bottomLine.layout(x, y, x+w, y+linesHeight);
        }
    }


    /**
     * One tappable checkbox row for a single modifier on one unit of the product.
     */
    public class ModifierView extends BaseView {

        private Product product;
        private int cartEntryIndex;
        private Product modifier;
        private ImageView checkIcon;
        private TextView titleView;

        public ModifierView(Context context, Product product, int cartEntryIndex, Product modifier) {
            super(context);

            this.product = product;
            this.cartEntryIndex = cartEntryIndex;
            this.modifier = modifier;

            checkIcon = Utils.Icon.create(this);
            titleView = Utils.Label.create(this, modifier.getName(), 20, 0xff7f7f7f, 6, 3, true);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click only toggles the modifier in the cart; the cart's
                    // onUpdatedModifierKey callback rebuilds the whole modifier list, and the new
                    // rows read the fresh state, since this row sets its icon only in its
                    // constructor.
                    m_Cart.toggleModifier(modifier.getMenuItemUuid(), product, cartEntryIndex);
                }
            });

            updateCheckIcon();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int  w = MeasureSpec.getSize(widthMeasureSpec);
            int  h = (int)(w * 0.1);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;

            int i = (int)(contentWidth * 0.04);
            x += i;

            checkIcon.measure(0, 0);
            int cW = checkIcon.getMeasuredWidth();
            int cH = checkIcon.getMeasuredHeight();
            // The icon and the title are each centered vertically; the title starts half a gutter
            // to the right of the icon.
            y = contentHeight/2 - cH/2;
            checkIcon.layout(x, y, x+cW, y+cH);

            titleView.measure(0, 0);
            int tW = titleView.getMeasuredWidth();
            int tH = titleView.getMeasuredHeight();
            x += i/2 + cW;
            y = contentHeight/2 - tH/2;
            titleView.layout(x, y, x+tW, y+tH);
        }

        private void updateCheckIcon() {
            boolean hasModifier = m_Cart.hasModifier(modifier.getMenuItemUuid(), product, cartEntryIndex);
            checkIcon.setImageResource(hasModifier ? R.drawable.checkmark_icon1_32x32_on : R.drawable.checkmark_icon1_32x32_off);
        }
    }

    /**
     * The product's hero image, with a title band and a description overlaid on it.
     */
    public static class FoodPrimaryToutView extends BaseView {
        protected Product m_Product;

        /**
         * The height is 75% of the width. The other values are unscaled units that doLayout
         * converts with Screen.ddpX or Screen.ddpY.
         */
        protected float m_ContentHeightRatio = 0.75f;
        protected int m_TitleLayerH = 60;
        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 10;
        protected int m_OuterGutterY = 40;

        protected ImageControl m_ImageControl;
        protected View m_TitleLayer;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;

        public FoodPrimaryToutView(Context context, Product product) {
            super(context);
            m_Product = product;
            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            m_TitleLayer = Utils.Layer.create(this);
            m_TitleView = Utils.Label.create(this, "", 32, 0xffffffff, 18, Gravity.CENTER, true);
            m_DescriptionView = Utils.Label.create(this, "", 20, 0xffffffff, 16, true);

            setBackgroundColor(0xffa5acaf);

            update();
        }

        public void disconnect() {
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Math.round(w * m_ContentHeightRatio);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // The image fills the whole view, and the later children draw over it in creation
            // order.
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x+w, y+h);

            {
                // The vertical gutter is removed from both the top and the bottom of the space
                // left for the title band and description.
                int outerGutterY = Screen.ddpY(m_OuterGutterY);

                y += outerGutterY;
                h = Math.max(h - outerGutterY*2, 0);
            }

            {
                // The band spans the full width, while the title is inset by the outer gutter on
                // each side; the inner gutter narrows only the width the title may measure to.
                int titleLayerH = Screen.ddpY(m_TitleLayerH);
                m_TitleLayer.layout(x, y, x+w, y+titleLayerH);

                {
                    int i = Screen.ddpX(m_OuterGutterX);

                    x += i;
                    w = Math.max(w - i*2, 0);

                    i = Screen.ddpX(m_InnerGutterX);
                    {
                        int titleW = Math.max(w - i, 0);
                        m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
                        int tH = m_TitleView.getMeasuredHeight();

                        int titleX = x;
                        int titleY = y + (titleLayerH-tH)/2;

                        // The title is laid out at the full allowed width rather than its measured
                        // width, so its centered gravity centers the text in that span, and it is
                        // vertically centered within the band.
                        m_TitleView.layout(titleX, titleY, titleX+titleW, titleY+tH);
                    }
                }

                y += titleLayerH;
                h = Math.max(h - titleLayerH, 0);
            }

            // The description sits under the band, capped at the remaining width and height.
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            m_DescriptionView.layout(x, y, x+w, y+m_DescriptionView.getMeasuredHeight());
        }

        protected void update() {
            String productUrl = null;

            if (m_Product != null) {
                ProductInfo productInfo = m_Product.getProductInfo();
                // Uses the first detail image URL, or null when there is none or no product is
                // set.
                if (productInfo.getDetailImageUrls().size() > 0) {
                    productUrl = productInfo.getDetailImageUrls().get(0);
                }
            }

            m_ImageControl.update(productUrl);
        }
    }

    /**
     * Default callbacks do nothing; callers subclass it and override only what they need.
     */
    public static class Listener {
        protected void onFailed(FoodProductPanel panel) {
        }
    }
}
