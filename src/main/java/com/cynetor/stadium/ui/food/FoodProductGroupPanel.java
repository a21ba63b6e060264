/*
 * Shows one product group as a scrolling page: a large photo, a detail card with add and remove
 * buttons and an "N ADDED" badge, and, when more than one variant is in stock, a row for each such
 * variant. The second constructor builds the views in a fixed order. activate and deactivate add
 * and remove a cart listener, so each quantity change refreshes the header, the card and every
 * variant row. The header's cart button opens the cart either directly or through a pickup-info
 * popup. If the cart panel reports a failure, this panel pops back and notifies its own Listener.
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
import com.cynetor.stadium.data.stadium.ProductGroup;
import com.cynetor.stadium.data.stadium.ProductInfo;
import com.cynetor.stadium.ui.controls.CornerTriangleControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.shared.CategoryView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * A header bar sits on top and a vertical LinearLayout sits inside a ScrollView below it. Each
 * child view reads the shared Cart itself, so the panel only has to tell them when to refresh.
 */
public class FoodProductGroupPanel extends ContentPanel {
    /**
     * Owners subclass this and override onFailed. clearCart calls it after the cart panel opened
     * from this page reports a failure; the default does nothing.
     */
    public static class Listener {
        protected void onFailed(FoodProductGroupPanel panel)  {}
    }

    protected ProductGroup m_Product;
    protected Cart m_Cart;
    protected Listener m_Listener		= null;
    /**
     * Only passed on to FoodCartPanel in showCart; nothing else in this panel reads it.
     */
    private Order updateOrder;

    /**
     * Field initializers, including m_HeaderBar, have already run by the time this body executes,
     * so the header exists when it is added. The content layout has WRAP_CONTENT height so it can
     * grow taller than the scroll view and scroll.
     */
    public FoodProductGroupPanel(Context context) {
        super(context);

        addView(m_HeaderBar);

        m_ContentScrollView = new ScrollView(getContext());
        addView(m_ContentScrollView);

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
    }

    /**
     * Children are added top to bottom in display order: photo tout, detail card, then the
     * optional variant section. m_Cart and m_Product must be set before the child views are built,
     * because each child reads them in its constructor.
     */
    public FoodProductGroupPanel(Context context, Cart cart, ProductGroup product, Order updateOrder, Listener listener) {
        this(context);
        m_Cart		= cart;
        m_Product		= product;
        this.updateOrder = updateOrder;

        /* Build the UI */
        m_ContentLayoutView.addView(m_FoodPrimaryToutListItemView = new FoodPrimaryToutView(getContext(), m_Product));
        m_ContentLayoutView.addView(m_FoodDetailView = new FoodDetailView(getContext(), m_Product, m_Cart));

        Product.List allVariantProducts;

        // With no product group the variant list stays null, and the loop below is skipped,
        // leaving variantProducts empty.
        if (m_Product != null)
        {
            allVariantProducts = m_Product.getProductVariants();
        }
        else
        {
            allVariantProducts = null;
        }

        Product.List variantProducts = new Product.List();

        if(allVariantProducts != null)
        {
            // Only variants whose inventory state is available get a row. For example, three
            // variants with one unavailable give two rows.
            for(Product p : allVariantProducts)
            {
                if(p.isInventoryStateAvailable())
                {
                    variantProducts.add(p);
                }
            }
        }

        // The section appears only for two or more available variants. With a single one, the
        // detail card's own add button covers the choice, since that button acts on the first
        // variant.
        if (variantProducts.size() > 1)
        {
            CategoryView variantCategoryView = new CategoryView(context);
            ProductInfo productInfo = m_Product.getProductInfo();
            String headingText;
            // With no variant group name the heading falls back to "Pick an Entry"; otherwise, for
            // a name "Size", it reads "Pick a Size".
            if (productInfo.getVariantGroupName() != null) {
                headingText = String.format("Pick a %s", productInfo.getVariantGroupName());
            }
            else {
                headingText = "Pick an Entry";
            }
            variantCategoryView.update(headingText);
            m_ContentLayoutView.addView(variantCategoryView);
            for (Product v : variantProducts)
            {
                m_ContentLayoutView.addView(new ProductVariantView(context, v, m_Cart));
                // A 2-unit spacer follows each variant row, and a larger 18-unit spacer closes the
                // section.
                m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 2));
            }
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 18));
        }

        setListener(listener);
    }

    /**
     * The header takes its content height scaled by Screen.ddpY, and the scroll view gets the
     * rest, clamped at 0 so a short panel never produces a negative height.
     */
    @Override protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // The content is measured at the exact panel width with a zero height spec, which is
        // UNSPECIFIED, so it reports its full natural height. It is then laid out at that height,
        // letting the scroll view scroll over any overflow.
        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    /**
     * The listener is added here rather than in the constructor, so only an active panel reacts to
     * cart changes. The immediate refresh picks up changes made while the panel was inactive, for
     * example in the cart panel.
     */
    @Override public void activate() {
        super.activate();
        m_Cart.addListener(m_CartListener);
        updateHeaderView();
        updateFoodDetailView();
    }

    /**
     * Removes the same listener object activate added, keeping the two calls paired. Without this,
     * a hidden panel would keep refreshing and stay referenced by the cart.
     */
    @Override public void deactivate() {
        super.deactivate();
        m_Cart.removeListener(m_CartListener);
        m_FoodPrimaryToutListItemView.disconnect();
    }

    @Override public HeaderBar getHeaderBar()	{ return m_HeaderBar; }
    public Listener getListener()			{ return m_Listener; }
    public void setListener(Listener listener)	{ m_Listener = listener; }

    // -----------------------------------------------------------------------------------------------------------------
    // UI
    // -----------------------------------------------------------------------------------------------------------------

    // **********************
    // Header Bar
    // **********************
    Cart.Listener m_CartListener = new Cart.Listener() {
        // The changed product is ignored: the header, the detail card and every ProductVariantView
        // child are refreshed, because one change can affect the group badge as well as any single
        // row.
        @Override public void onProductQuantityChanged(Product product) {
            updateHeaderView();
            updateFoodDetailView();
            for (int i = 0; i < m_ContentLayoutView.getChildCount(); i++) {
                View child = m_ContentLayoutView.getChildAt(i);
                if (child instanceof ProductVariantView) {
                    ((ProductVariantView) child).update();
                }
            }
        }
    };

    /**
     * Click handler given to the header bar. Its name differs from m_CartListener, the
     * Cart.Listener above. An empty cart makes the click do nothing.
     */
    View.OnClickListener m_CartListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!m_Cart.isEmpty())
                {
                    // Only the DISNEY build target shows the charge notice first; every other
                    // target goes straight to processCart.
                    if(BuildConfig.APP_TARGET == App.AppTarget.DISNEY)
                    {
                        preProcessCart();
                    }
                    else
                    {
                        processCart();
                    }
                }
            }

            private void preProcessCart()
            {
                // The dialog cannot be dismissed by touching outside it, and only its OK button
                // goes on to processCart.
                AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
                messageAlert.setTitle(getResources().getString(R.string.app_name));
                messageAlert.setCanceledOnTouchOutside(false);
                messageAlert.setMessage("You will not be charged until your order is received.");
                messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                processCart();
                            }
                        });

                messageAlert.show();
            }

            private void processCart()
            {
                // A menu service type of 2 opens the cart directly; every other value first shows
                // the pickup info popup, whose completion then opens the cart.
                if(m_Cart.getMenu().getServiceType() == 2)
                {
                    showCart();
                }
                else
                {
                    showExpressPickupInfo();
                }
            }
        };

    /**
     * Field initializers run in the order they are written, so m_CartListner above is already set
     * when it is passed here. Moving this declaration above it would hand the header a null click
     * listener.
     */
    protected MenuPanel.FoodMenuHeaderBar m_HeaderBar = new MenuPanel.FoodMenuHeaderBar(this, m_CartListner);

    private void updateHeaderView() {
        m_HeaderBar.update(m_Cart);
    }

    // **********************
    // Content
    // **********************
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;

    protected FoodPrimaryToutView m_FoodPrimaryToutListItemView;
    protected FoodDetailView m_FoodDetailView;

    private void updateFoodDetailView() {
        if (m_FoodDetailView != null) {
            m_FoodDetailView.update();
        }
    }

    /**
     * Example: an image server host H and a stand uuid U give the URL H + "order/U.webp". No
     * separator is inserted, so the host value has to supply any trailing slash.
     */
    protected void showExpressPickupInfo()
    {
        Environments.Environment env = Environments.getInstance().getEnvironment();

        String url = String.format("%sorder/%s.webp", env.getImageServerHost(), m_Cart.getStand().getStandUuid());

        MainActivity.getInstance().getMainFrame().showPopupPanel(new FoodExpressPickupInfoPanel(getContext(), url,
                new FoodExpressPickupInfoPanel.Listener() {
                    @Override
                    protected void onComplete(FoodExpressPickupInfoPanel linkPanel) {
                        // The popup is closed before the cart panel is pushed, so the cart panel
                        // opens over this page and not behind the popup.
                        MainActivity.getInstance().getMainFrame().closePopupPanel();
                        showCart();
                    }
                    @Override
                    protected void onCancel(FoodExpressPickupInfoPanel linkPanel) {
                        MainActivity.getInstance().getMainFrame().closePopupPanel();
                    }
                }));

   }

   protected void showCart() {
        // The cart panel receives the same Cart and the updateOrder given to this panel. Its
        // failure callback first pops the cart panel itself, then runs clearCart here.
        pushContentPanel(new FoodCartPanel(this.getContext(), this.m_Cart, updateOrder, new FoodCartPanel.Listener() {
            @Override
            protected void onFailed(FoodCartPanel panel) {
                panel.popContentPanel();
                clearCart();
            }
        }));
   }

    /**
     * This method does not empty the cart itself. It notifies the owner's Listener, then refreshes
     * the header and the detail card and re-lays out, so whatever the listener did to the cart
     * shows immediately.
     */
    protected void clearCart() {
        if (m_Listener != null)
            m_Listener.onFailed(this);
        updateHeaderView();
        updateFoodDetailView();
        doLayout();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // ProductVariantView
    // - One row per available variant, with add / remove buttons
    // -----------------------------------------------------------------------------------------------------------------
    public static class ProductVariantView extends BaseView {
        /**
         * One row per in-stock variant: a white pane with the title and price on the left, add and
         * remove icons on the right, and an "N ADDED" badge in the top-right corner. The row
         * updates itself after its own clicks, and the panel's cart listener also updates it.
         */
        public View m_InteriorPaneView                              = null;
        protected RoundedCornerControl m_CountBackPanel              = null;
        protected TextView m_CountView                               = null;
        protected CornerTriangleControl m_CountEdges                 = null;
        protected TextView m_TitleView                               = null;
        protected TextView m_PriceView                               = null;
        protected ImageView m_CartIncButton                          = null;
        protected ImageView m_CartDecButton                          = null;
        protected Product m_Product                                  = null;
        protected Cart m_Cart                                        = null;

        protected int m_OuterGutterX         = 10;
        protected int m_InnerGutterX         = 10;

        /**
         * The new quantity is the cart's current one plus or minus 1; which icon was clicked
         * decides the sign. update only shows the remove icon when the quantity is above 0, so a
         * visible remove click never starts from 0.
         */
        View.OnClickListener m_ButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_Cart != null && m_Product != null) {
                    int productQuantity = m_Cart.getQuantityForProduct(m_Product);
                    if (v == m_CartIncButton) {
                        productQuantity++;
                    } else if (v == m_CartDecButton) {
                        productQuantity--;
                    }
                    m_Cart.setProductQuantity(m_Product, productQuantity);
                    update();
                }
            }
        };

        /**
         * update at the end fills in the title, price, badge and button visibility from the cart,
         * so a row for a variant already in the cart shows its count at once.
         */
        public ProductVariantView(Context context, Product product, Cart cart) {
            super(context);
            m_Product = product;
            m_Cart = cart;

            m_InteriorPaneView              = Utils.Layer.create(this, Color.WHITE);

            m_CountBackPanel                = RoundedCornerControl.create(this, 3, 0xFFFF0000);
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT |
                    RoundedCornerControl.Rounding.TOP_RIGHT);
            m_CountEdges                    = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);

            m_CountView                     = Utils.Label.create(this, "", 16, Color.WHITE, 16);
            m_TitleView                     = Utils.Label.create(this, "", 20, 0xFF191919, 16, true);
            m_PriceView                     = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6);

            m_CartIncButton                 = Utils.Icon.create(this, R.drawable.cart_add_button, m_ButtonListener);
            m_CartDecButton                 = Utils.Icon.create(this, R.drawable.cart_remove_button, m_ButtonListener);

            update();
        }

        /**
         * The height spec is ignored and the row is always one fifth of its width: 500 px wide
         * gives 100 px tall.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(contentWidth, (int) (contentWidth * 0.2));
        }

        /**
         * Worked example at scale 1 with contentWidth 500 and 40 px icons. The pane spans 10 to
         * 490. The remove icon is placed at 500-10-10-40 = 440. The add icon is 20 + 40 further
         * left, at 380. The title is then allowed 460 - 80 - 10 = 370 px.
         */
        @Override protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int x = outerGutterX, y = 0;
            int w = Math.max(contentWidth - outerGutterX * 2, 0);
            m_InteriorPaneView.layout(x, y, x + w, y + contentHeight);
            w -= innerGutterX * 2;

            // Buttons on the right, remove button outermost
            x = contentWidth - outerGutterX - innerGutterX;
            // Only the remove icon is measured for size; the add icon is laid out with the same
            // width and height, so the row assumes both drawables have equal size.
            m_CartDecButton.measure(0, 0);
            int buttonW = m_CartDecButton.getMeasuredWidth();
            int buttonH = m_CartDecButton.getMeasuredHeight();
            x -= buttonW;
            y = contentHeight / 2 - buttonH / 2;
            m_CartDecButton.layout(x, y, x + buttonW, y + buttonH);
            x -= innerGutterX * 2 + buttonW;
            m_CartIncButton.measure(0, 0);
            m_CartIncButton.layout(x, y, x + buttonW, y + buttonH);

            // Title and price stacked on the left
            int maxTitleWidth = w - buttonW * 2 - innerGutterX;
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.AT_MOST), 0);
            m_PriceView.measure(MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.AT_MOST), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            int priceW = m_PriceView.getMeasuredWidth();
            int priceH = m_PriceView.getMeasuredHeight();
            x = outerGutterX + innerGutterX;
            // Title and price are stacked as one block and centered vertically: with a 100 px row,
            // a 24 px title and a 20 px price, the title starts at y = 28.
            y = contentHeight / 2 - (titleH + priceH) / 2;
            m_TitleView.layout(x, y, x + titleW, y + titleH);
            y += titleH;
            m_PriceView.layout(x, y, x + priceW, y + priceH);

            // Lay out the top right count view
            int rounding			= Screen.ddpX(3);
            m_CountView.measure(0, 0);
            int countW				= m_CountView.getMeasuredWidth();
            int countH				= m_CountView.getMeasuredHeight();

            // The badge's triangle is a quarter of the label height. Adding it to cX pushes the
            // badge past the pane's right edge by that amount: with countW 60, countH 20 and
            // rounding 3, cX is 432 and the back panel ends at 495, 5 px beyond the pane. The back
            // panel also starts 3 px above the row.
            int triangleHeight      = countH / 4;
            int cX = contentWidth - outerGutterX - countW - rounding + triangleHeight;
            int cY = 0;

            m_CountView.layout(cX, cY, cX+countW, cY+countH);

            m_CountBackPanel.layout(cX-rounding, cY-rounding, cX+countW+rounding, cY+countH+rounding);

            m_CountEdges.setTriangleHeight(triangleHeight);
            m_CountEdges.layout(cX-rounding-triangleHeight, cY-rounding, cX+countW+rounding, cY+countH+triangleHeight+rounding);
        }

        /**
         * The title shows the variant's variant group name, not its product name. The badge and
         * the remove icon are shown only when the quantity is above 0, and the text is cleared
         * otherwise.
         */
        public void update() {
            if (m_Product != null && m_Cart != null) {
                m_TitleView.setText(m_Product.getProductInfo().getVariantGroupName());
                m_PriceView.setText(Utils.Str.formatPrice(m_Product.getPrice()));
                int productQuantity = m_Cart.getQuantityForProduct(m_Product);
                m_CartDecButton.setVisibility(productQuantity > 0 ? VISIBLE : GONE);
                m_CountEdges.setVisibility(productQuantity > 0 ? VISIBLE : GONE);
                m_CountBackPanel.setVisibility(productQuantity > 0 ? VISIBLE : GONE);
                m_CountView.setVisibility(productQuantity > 0 ? VISIBLE : GONE);
                m_CountView.setText(productQuantity > 0 ? (String.valueOf(productQuantity) + " ADDED") : null);

                // Ordering not enabled? Hide the buttons
                if (m_Cart != null && m_Cart.getMenu() != null && !m_Cart.getMenu().isOrdersEnabled()) {
                    m_CartDecButton.setVisibility(GONE);
                    m_CartIncButton.setVisibility(GONE);
                }
                // Re-lays out at once, because the badge text width and the shown buttons may have
                // changed.
                doLayout();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // FoodDetailView
    // - Detail view
    // -----------------------------------------------------------------------------------------------------------------
    public static class FoodDetailView extends BaseView {
        /**
         * Corner radius passed to the card background when it is created.
         */
        protected int m_DetailPanelRadius    = 5;
        protected ProductGroup m_Product;
        protected Cart m_Cart;

        protected RoundedRectControl m_DetailPanel;
        protected TextView m_TitleView;
        protected TextView m_PriceView;
        protected TextView m_DescriptionView;
        protected RoundedTextButtonControl m_RemoveBtnControl;
        protected RoundedTextButtonControl m_AddBtnControl;
        protected RoundedCornerControl m_CountBackPanel              = null;
        protected TextView m_CountView                               = null;
        protected CornerTriangleControl m_CountEdges                 = null;

        protected int m_CountRounding        = 3;
        protected int m_OuterGutterX         = 10;
        protected int m_OuterGutterY         = 20;
        protected int m_InnerGutterX         = 20;
        protected int m_InnerGutterY         = 12;

        /**
         * Title, price and description come from the group's ProductInfo; the title and the
         * description are each limited to 3 lines.
         */
        public FoodDetailView(Context context, ProductGroup product, Cart m_Cart) {
            super(context);
            this.m_Product = product;
            this.m_Cart = m_Cart;
            m_DetailPanel = RoundedRectControl.create(this, m_DetailPanelRadius, -1);

            m_CountBackPanel                = RoundedCornerControl.create(this, m_CountRounding, 0xFFFF0000);
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT |
                    RoundedCornerControl.Rounding.TOP_RIGHT);
            m_CountEdges	                = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT |
                    CornerTriangleControl.Corners.TOP_LEFT);


            m_CountView                     = Utils.Label.create(this, "", 16, Color.WHITE, 16);

            m_TitleView = Utils.Label.create(this, m_Product.getProductInfo().getName(), 24, 0xFF191919, 16, 3, true);
            m_TitleView.setMaxLines(3);
            // A price of 0 or less (including the no-product case) leaves the price label empty
            // instead of showing a zero amount.
            float price = 0;
            if(m_Product != null)
            {
                price = m_Product.getProductInfo().getDefaultPrice();
            }
            m_PriceView = Utils.Label.create(this, price > 0 ? Utils.Str.formatPrice(price) : null, 18, 0xFF191919, 6);
            m_DescriptionView = Utils.Label.create(this, product.getProductInfo().getDescription(), 16, 0xFF7F7F7F, 6, true);
            m_DescriptionView.setMaxLines(3);

            m_RemoveBtnControl = new RoundedTextButtonControl(context, "-", 24, 0xFFFFFFFF, 0xFFA5ACAF, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons act only on the first variant of the group, whatever the
                    // variant rows below show. The decrement writes back the cart's quantity minus
                    // 1.
                    Product product = m_Product.getProductVariants().size() > 0 ? m_Product.getProductVariants().get(0) : null;
                    m_Cart.setProductQuantity(product, m_Cart.getQuantityForProduct(product)-1);
                }
            });

            addView(m_RemoveBtnControl);

            // The add button color depends on the build target; the DISNEY target uses its own
            // color.
            int activeButtonColor = 0xFF0180B3;

            if(BuildConfig.APP_TARGET == App.AppTarget.DISNEY)
            {
                activeButtonColor = 0xFF2F8C8C;
            }

            m_AddBtnControl = new RoundedTextButtonControl(context, "+ Add", 24, 0xFFFFFFFF, activeButtonColor, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Product product = m_Product.getProductVariants().size() > 0 ? m_Product.getProductVariants().get(0) : null;
                    if (product != null) {
                        m_Cart.setProductQuantity(product, m_Cart.getQuantityForProduct(product)+1);
                    }
                }
            });

            addView(m_AddBtnControl);


            // Ordering not enabled? Disable the buttons
            if (m_Cart != null && m_Cart.getMenu() != null && !m_Cart.getMenu().isOrdersEnabled()) {
                m_RemoveBtnControl.setVisibility(GONE);
                m_AddBtnControl.setVisibility(GONE);
            }
        }

        /**
         * Measures the title, price, add button and description at the card's inner width, and the
         * height is their sum plus the gutters. At scale 1 the gutters alone add 40 + 24 + 3 × 12
         * = 100 px. doLayout reuses these measurements for the title, price and description.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int w = Math.max(contentWidth - outerGutterX * 2, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w - innerGutterX * 2, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();

            m_PriceView.measure(MeasureSpec.makeMeasureSpec(w - innerGutterX * 2, MeasureSpec.AT_MOST), 0);
            int priceH = m_PriceView.getMeasuredHeight();

            m_AddBtnControl.measure(MeasureSpec.makeMeasureSpec(w - innerGutterX * 2, MeasureSpec.EXACTLY), 0);
            int aBtnH = m_AddBtnControl.getMeasuredHeight();

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w - innerGutterX * 2, MeasureSpec.AT_MOST), 0);
            int dH = m_DescriptionView.getMeasuredHeight();

            int contentHeight = outerGutterY * 2 + innerGutterY * 2;

            contentHeight += titleH + innerGutterY + priceH + innerGutterY + aBtnH + innerGutterY + dH;
            setMeasuredDimension(contentWidth, contentHeight);
        }
        /**
         * The card background is inset by the outer gutters, and the contents by the inner
         * gutters. Rows are placed in the same order and spacing as onMeasure adds them up, so the
         * two methods must change together.
         */
        @Override protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            x += outerGutterX; y += outerGutterY;
            w = Math.max(w - outerGutterX * 2, 0);
            h = Math.max(h - outerGutterY * 2, 0);
            m_DetailPanel.layout(x, y, x + w, y + h);

            x += innerGutterX; y += innerGutterY;

            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();

            m_TitleView.layout(x, y, x + titleW, y + titleH);
            y += titleH + innerGutterY;

            int priceW = m_PriceView.getMeasuredWidth();
            int priceH = m_PriceView.getMeasuredHeight();

            m_PriceView.layout(x, y, x + priceW, y + priceH);
            y += priceH + innerGutterY;


            // The remove button is laid out only while the cart holds some of this group;
            // otherwise it is never positioned and the add button takes the full width.
            int groupQuantity = 0;

            if (m_Cart != null)
            {
               groupQuantity = m_Cart.getQuantityForProductGroup(m_Product);
            }

            m_AddBtnControl.measure(MeasureSpec.makeMeasureSpec(w - innerGutterX * 2, MeasureSpec.EXACTLY), 0);
            int aBtnH = m_AddBtnControl.getMeasuredHeight();
            int aBtnW = m_AddBtnControl.getMeasuredWidth();
            int buttonsX = x;
            if (groupQuantity > 0) {
                m_RemoveBtnControl.measure(0, 0);
                int rBtnH = m_RemoveBtnControl.getMeasuredHeight();
                // The height is used as the width on purpose, so the remove button is square
                // whatever width it measures.
                int rBtnW = m_RemoveBtnControl.getMeasuredHeight(); // that's square
                m_RemoveBtnControl.layout(buttonsX, y, buttonsX + rBtnW, y + rBtnH);
                // The add button shrinks so both buttons end at the same right edge. Example with
                // w 480, inner gutter 20 and a 40 px remove button: the add button alone is 440
                // wide; with remove shown, it starts 60 px further right and is 480 - 60 - 40 =
                // 380 wide, ending at the same spot.
                m_AddBtnControl.measure(MeasureSpec.makeMeasureSpec(w - innerGutterX * 3 - rBtnW, MeasureSpec.EXACTLY), 0);
                aBtnH = m_AddBtnControl.getMeasuredHeight();
                aBtnW = m_AddBtnControl.getMeasuredWidth();
                buttonsX += rBtnW + innerGutterX;
            }
            m_AddBtnControl.layout(buttonsX, y, buttonsX + aBtnW, y + aBtnH);

            y += aBtnH + innerGutterY;

            int dW = m_DescriptionView.getMeasuredWidth();
            int dH = m_DescriptionView.getMeasuredHeight();
            m_DescriptionView.layout(x, y, x + dW, y + dH);

            // Lay out the top right count view
            int rounding			= Screen.ddpX(m_CountRounding);
            m_CountView.measure(0, 0);
            int countW				= m_CountView.getMeasuredWidth();
            int countH				= m_CountView.getMeasuredHeight();

            int triangleHeight      = countH / 4;
            // Same badge geometry as the variant row, but the badge is lifted by half the triangle
            // height from the card's top edge, so it straddles that edge.
            int cX = contentWidth - outerGutterX - countW - rounding + triangleHeight;
            int cY = outerGutterY - triangleHeight/2;

            m_CountView.layout(cX, cY, cX+countW, cY+countH);

            m_CountBackPanel.layout(cX-rounding, cY-rounding, cX+countW+rounding, cY+countH+rounding);

            m_CountEdges.setTriangleHeight(triangleHeight);
            m_CountEdges.layout(cX-rounding-triangleHeight, cY-rounding, cX+countW+rounding, cY+countH+triangleHeight+rounding);
        }

        /**
         * The badge counts the cart's quantity for the whole group, not one variant. Re-laying out
         * also re-decides whether the remove button is placed, since doLayout reads the same group
         * quantity.
         */
        public void update() {
            int total = 0;
            if (m_Cart != null) {
                total = m_Cart.getQuantityForProductGroup(m_Product);
            }
            m_CountEdges.setVisibility(total > 0 ? VISIBLE : GONE);
            m_CountBackPanel.setVisibility(total > 0 ? VISIBLE : GONE);
            m_CountView.setVisibility(total > 0 ? VISIBLE : GONE);
            m_CountView.setText(total > 0 ? (String.valueOf(total) + " ADDED") : null);
            doLayout();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // FoodPrimaryToutView
    // - Large photo
    // -----------------------------------------------------------------------------------------------------------------

    public static class FoodPrimaryToutView extends BaseView {
        /**
         * Full-width photo with a title band and a description drawn over it; it is sized from its
         * width alone.
         */
        protected ProductGroup m_Product;

        protected ImageControl 	m_ImageControl;
        protected View 			m_TitleLayer;
        protected TextView		m_TitleView;
        protected TextView		m_DescriptionView;

        /**
         * Height as a fraction of width: 400 px wide gives round(300) = 300 px tall.
         */
        protected float			m_ContentHeightRatio = 0.75f;
        protected int			m_TitleLayerH		= 60;
        protected int			m_OuterGutterX		= 20;
        protected int			m_InnerGutterX		= 10;
        protected int			m_OuterGutterY		= 40;


        public FoodPrimaryToutView(Context context, ProductGroup product) {
            super(context);
            m_Product = product;

            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_TitleLayer = Utils.Layer.create(this);
            m_TitleView = Utils.Label.create(this, "", 32, Color.WHITE, 18, Gravity.CENTER, true);
            m_DescriptionView = Utils.Label.create(this, "", 20, Color.WHITE, 16, true/*multiLine*/);

            update();
        }
        /**
         * Called by the panel's deactivate; its body is empty, so nothing is released here.
         */
        public void disconnect() {

        };

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width * m_ContentHeightRatio);
            setMeasuredDimension(width, height);
        }
        /**
         * The image fills the whole view. The title band starts one outer gutter down, the title
         * is centered vertically inside the band, and the description goes below the band. Example
         * at scale 1 with height 300: the band covers 40 to 100, and the description may use at
         * most 300 - 80 - 60 = 160 px.
         */
        @Override protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;

            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + w, y + h);

            // Title layer
            int outerGutterY 		= Screen.ddpY(m_OuterGutterY);
            y += outerGutterY;
            h = Math.max(h - outerGutterY * 2, 0);

            int titleLayerH 		= Screen.ddpY(m_TitleLayerH);
            m_TitleLayer.layout(x, y, x + w, y + titleLayerH);

            // Title
            int outerGutterX 		= Screen.ddpX(m_OuterGutterX);
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            int innerGutterX 		= Screen.ddpX(m_InnerGutterX);
            // The title width leaves one inner gutter free on the right only, and the title is
            // laid out at that full width, not its measured width.
            int titleW				= Math.max(w - innerGutterX, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int titleH				= m_TitleView.getMeasuredHeight();
            int titleX				= x;
            int titleY				= y + (titleLayerH - titleH) / 2;
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
            y += titleLayerH;
            h = Math.max(h - titleLayerH, 0);

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            m_DescriptionView.layout(x, y, x + w, y + m_DescriptionView.getMeasuredHeight());
        }

        /**
         * Loads only the image: the first detail image URL, or null when the group is null or has
         * no detail images. The title and description labels are created empty and are not filled
         * here.
         */
        protected void update() {
            String productUrl = null;

            if (m_Product != null) {
                ProductInfo productInfo = m_Product.getProductInfo();

                if(productInfo.getDetailImageUrls().size() > 0)
                {
                    productUrl = productInfo.getDetailImageUrls().get(0);
                }
            }
            m_ImageControl.update(productUrl);
        }
    }

}
