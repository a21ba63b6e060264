/*
 * Shows a purchase screen for one game ticket or parking pass and sends the order to the server.
 * The constructor builds a header bar and a scrolling column. The column holds a large tout view,
 * which is the team-logo variant for NFL events and the single-icon variant otherwise, then a
 * price line, a payment-method row, a status label and a buy button. Tapping buy runs a chain that
 * may open an account-transfer popup and then a password or PIN dialog before buy() posts the
 * order. m_BuyRequest is the shared in-flight marker: while it is set, further buys, the header
 * back button and the system back key are ignored, and onBuyComplete clears it and decides where
 * navigation goes.
 */
package com.cynetor.stadium.ui.tickets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.ParkingLotPrice;
import com.cynetor.stadium.data.ParkingLotsOrders;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ContentPanelStack;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.profile.ProfileCreditCardPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class TicketPurchaseDetailPanel extends ContentPanel
{
    /**
     * Row showing the chosen payment method: a small title on top and, under it, a rounded white
     * pane holding the value text on the left and an arrow on the right. Only the pane receives
     * the click listener passed in.
     */
    public static class PaymentMethodView extends BaseView
    {
        protected View			m_BgPaneView = null;

        protected TextView		m_TitleView = null;// "Payment Method" label
        protected TextView		m_ValueView = null;// "****11234" value label
        protected ImageView		m_NextIndView = null;// Next/Right arrow indicator icon

        /**
         * These values are not used as stored. Each one goes through Screen.ddpX or Screen.ddpY
         * before it is used in layout, and the pane height first goes through
         * Utils.AppView.getViewHeight.
         */
        protected int			m_PanelHeight = 60;
        protected int			m_InnerGutterX = 10;
        protected int			m_InnerGutterY = 5;

        public PaymentMethodView(Context context, View.OnClickListener listener)
        {
            super(context);

            create(listener);
        }

        /**
         * Called once from the constructor. The listener is attached to the background pane, not
         * to the whole view, so the title label above the pane is not part of the clickable area.
         */
        protected void create(View.OnClickListener listener)
        {
            m_BgPaneView = Utils.Layer.create(this, Color.WHITE);
            Drawables.setRounded(m_BgPaneView, Color.WHITE, 5);

            m_TitleView = Utils.Label.create(this, "Payment Method", 15, 0xFF7F7F7F, 6);
            m_ValueView = Utils.Label.create(this, "", 20, 0xFF191919, 16, false);
            m_NextIndView = Utils.Icon.create(this, R.drawable.next_indicator_g_05x13);

            m_BgPaneView.setOnClickListener(listener);
        }

        /**
         * The width is taken from the spec as given, but the height ignores measureSpecHeight. It
         * is the sum of the title's natural height, the vertical gutter and the pane height.
         * measure(0, 0) passes UNSPECIFIED on both axes, so the title reports its natural size.
         */
        @Override
        protected void onMeasure(int measureSpecWidth, int measureSpecHeight)
        {
            int width = MeasureSpec.getSize(measureSpecWidth);

            m_TitleView.measure(0, 0);
            int titleHeight = m_TitleView.getMeasuredHeight();

            // Content height = title label + inner gutter + background pane
            int height = Screen.ddpY(m_InnerGutterY) + titleHeight + Screen.ddpY(Utils.AppView.getViewHeight(m_PanelHeight));

            setMeasuredDimension(width, height);
        }

        /**
         * Stacks the title at the top left and gives the pane everything below it, so the pane's
         * height is h minus the title height and the gutter. The arrow and the value are then
         * centred vertically inside that pane.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            super.doLayout(w, h);

            int x = 0, y = 0;

            int innerGutterY = Screen.ddpY(m_InnerGutterY);// Spacing between "Title"-"BgPanel" label

            int innerGutterX = Screen.ddpX(m_InnerGutterX);// Panel-Label/Value framing

            // "PAYMENT METHOD" lbl
            {
                m_TitleView.measure(0, 0);
                int measuredW = m_TitleView.getMeasuredWidth();
                int measuredH = m_TitleView.getMeasuredHeight();
                m_TitleView.layout(x, y, x + measuredW, y + measuredH);
                y += measuredH + innerGutterY;
            }

            // "BG" pane
            {
                // prevW and prevH keep the pane size so the arrow and the value can be centred on
                // it after y has moved past the title.
                int contentW = w;
                int contentH = h - y;
                m_BgPaneView.layout(x, y, x + contentW, y + contentH);
                int prevW = contentW;
                int prevH = contentH;

                // ">"(right arrow)
                int nextX = 0;
                int nextY = 0;
                int nextW = 0;
                int NextH = 0;
                if (m_NextIndView != null)
                {
                    m_NextIndView.measure(0, 0);
                    nextW = m_NextIndView.getMeasuredWidth();
                    NextH = m_NextIndView.getMeasuredHeight();
                    // The arrow is right-aligned inside the pane with innerGutterX of margin. For
                    // example, w = 300, innerGutterX = 20 and an arrow 10 px wide give nextX =
                    // 270. When m_NextIndView is null, nextW stays 0 and the value gets the width
                    // the arrow would have used.
                    nextX = x + w - innerGutterX - nextW;
                    nextY = y + prevH / 2 - NextH / 2;
                    m_NextIndView.layout(nextX, nextY, nextX + nextW, nextY + NextH);
                }

                // "**** 1234" lbl
                {
                    // The value may use the width left after both side gutters and the arrow. With
                    // the numbers above that is 300 - 10 - 40 = 250 px at most, so long text is
                    // kept from running under the arrow.
                    int contentW2 = w - nextW - innerGutterX * 2;
                    m_ValueView.measure(MeasureSpec.makeMeasureSpec(contentW2, View.MeasureSpec.AT_MOST), 0);
                    int measuredW = m_ValueView.getMeasuredWidth();
                    int measuredH = m_ValueView.getMeasuredHeight();
                    // x is reset to the gutter rather than advanced from the title, because the
                    // value sits inside the pane, not beside the title.
                    x = innerGutterX;
                    int valueY = y + prevH / 2 - measuredH / 2;
                    m_ValueView.layout(x, valueY, x + measuredW, valueY + measuredH);
                }
            }
        }

        /**
         * The value's measured width depends on its text, so layout is run again after each
         * change. updateCreditCardContent calls this with either the card text or "Add Credit
         * Card".
         */
        public void update(String content)
        {
            m_ValueView.setText(content);

            doLayout();
        }
    }

    /**
     * One full-width text row, used for the "Purchase this ... for <price>" sentence built in
     * build(). Its height is the wrapped label height, and an m_OuterGutterX of 0 means no side
     * inset.
     */
    public static class PriceDetailListItemView extends BaseView
    {
        protected int m_OuterGutterX = 0;

        protected TextView m_TitleView;

        public PriceDetailListItemView(Context context, String content)
        {
            super(context);

            m_TitleView = Utils.Label.create(this, content, 24, 0xFF595959, 6, 3, true);
        }

        /**
         * The label is measured AT_MOST the inner width so that it wraps, and its resulting height
         * becomes the row height. The parent's height spec is ignored. Math.max keeps the width at
         * 0 rather than negative when the gutters exceed the width.
         */
        @Override
        protected void onMeasure(int measureSpecWidth, int measureSpecHeight)
        {
            int width = MeasureSpec.getSize(measureSpecWidth);

            // Content
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int titleW = Math.max(width - outerGutterX * 2, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(width, contentHeight);
        }

        /**
         * Unlike onMeasure, this measures the label with EXACTLY the inner width, so the label's
         * bounds span the whole inner width of the row.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0, y = 0;

            // Content
            {
                int contentW = w;

                // Title
                {
                    x += Screen.ddpX(m_OuterGutterX);
                    contentW = Math.max(contentW - Screen.ddpX(m_OuterGutterX) * 2, 0);
                    m_TitleView.measure(MeasureSpec.makeMeasureSpec(contentW, View.MeasureSpec.EXACTLY), 0);
                    int measuredW = m_TitleView.getMeasuredWidth();
                    int measuredH = m_TitleView.getMeasuredHeight();
                    m_TitleView.layout(x, y, x + measuredW, y + measuredH);
                }
            }
        }
    }

    /**
     * Value bundle handed to the tout views: the ticket type, the event and the price. The panel's
     * switches treat type 1 as a game ticket and type 2 as a parking pass. Item is an inner class,
     * so creating one needs an enclosing TicketPurchaseDetailPanel instance, which the constructor
     * provides.
     */
    public class Item
    {
        public int m_TicketType;
        public GameEvents.GameEvent m_GameEvent;
        public ParkingLotPrice m_Price;

        public Item(int ticketType, GameEvents.GameEvent ge, ParkingLotPrice price)
        {
            m_TicketType = ticketType;
            m_GameEvent = ge;
            m_Price = price;
        }
    }

    public static class Tag
    {
        public static final int Unknwon = 0;
        public static final int Buy = 1;
    }

    /**
     * Default completion handler, used by onBuyComplete when no tickets home panel is found in the
     * stack. It pops this panel; a subclass can override onComplete to navigate elsewhere.
     */
    public static class Listener
    {
        protected void onComplete(TicketPurchaseDetailPanel panel)
        {
            panel.popContentPanel();
        }
    }

    /**
     * May be null; in that case onBuyComplete closes the popup panel instead.
     */
    protected Listener		m_Listener = null;
    /**
     * Non-null exactly while a buy request is in flight. It is set in buy() and cleared in
     * onBuyComplete and deactivate(). isBuying() reads it to block repeat buys and back
     * navigation.
     */
    protected OAuthJsonRequest<?> m_BuyRequest = null;

    /**
     * POST request whose result is only the HTTP status code; the response body is not parsed.
     */
    public static class Request extends OAuthJsonRequest<Integer>
    {
        public Request(String url, String requestBody, OAuth oauth, Response.Listener<Integer> listener, Response.ErrorListener errorListener)
        {
            super(Method.POST, url, requestBody, oauth, listener, errorListener);
        }

        @Override
        protected Response<Integer> parseNetworkResponse(NetworkResponse response)
        {
            // The cache entry is built by HttpHeaderParser from the response headers.
            return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * Kept from the constructor. The price supplies the amount, the lot UUID and the price code,
     * and the event supplies the UUID for the order. m_TicketType chooses the titles, texts, tout
     * layout and analytics name.
     */
    protected ParkingLotPrice			m_Price;

    protected int		m_TicketType;
    protected GameEvents.GameEvent		m_GameEvent;

    /**
     * Large header view for NFL events. For game tickets it shows a background image with home and
     * away logos around a "VS" label, above the date, time and open-lots text. For parking passes,
     * a coloured lot card sits above that same game block.
     */
    public class TicketPurchaseDetailPrimaryToutListItemView extends BaseView
    {
        /**
         * Each gutter goes through Screen.ddpX or ddpY before use. The outer gutters inset the
         * game block from the view edges, and the inner gutters space the logos and the text.
         */
        protected int	m_OuterGutterX = 20;
        protected int	m_OuterGutterY = 20;
        protected int	m_InnerGutterX = 15;
        protected int	m_InnerGutterY = 10;

        protected Item				m_Item;

        protected ImageView m_BackImageView;

        protected View m_BackImageLayer;

        protected View m_ParkLayer1;
        protected View m_ParkLayer2;

        protected View m_ParkSplitter;
        protected TextView m_ParkLotTitle;
        protected TextView m_ParkSectionName;
        protected TextView m_ParkLotName;

        protected ImageView m_HomeIconView;
        protected TextView m_VSView;
        protected ImageView m_GuestIconView;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        protected TextView m_OpenFacilityView;

        /**
         * All children are created before build(), because build fills them with text, images,
         * colours and visibility taken from the item. The item, its game event and its price must
         * be non-null, since build dereferences all three.
         */
        public TicketPurchaseDetailPrimaryToutListItemView(Context context, Item item)
        {
            super(context);

            m_Item = item;

            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);

            m_BackImageLayer = Utils.Layer.create(this, 0xA0C0C0C0);

            m_ParkLayer1 = Utils.Layer.create(this, 0xFFFFFFFF);
            m_ParkLayer2 = Utils.Layer.create(this, 0xFFE2E4E5);

            m_ParkSplitter = Utils.Layer.create(this, 0xFFFFFFFF);
            m_ParkLotTitle = Utils.Label.create(this, "PARKING LOT", 24, 0xFFFFFFFF, 18, 17);
            m_ParkSectionName = Utils.Label.create(this, "", 144, 0xFFFFFFFF, 18, 17);
            m_ParkLotName = Utils.Label.create(this, "", 29, 0xFFFFFFFF, 18, 17);

            m_HomeIconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
            m_VSView = Utils.Label.create(this, "VS", 24, 0xFF191919, 16);
            m_GuestIconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
            m_TitleView = Utils.Label.create(this, "", 32, 0xFFAA0000, 6);
            m_DescriptionView = Utils.Label.create(this, "", 20, 0xFF191919, 6, true);
            m_OpenFacilityView = Utils.Label.create(this, "", 19, 0xFFBFBFBF, 6, 17);

            build();
        }

        /**
         * The height follows the width, not the parent's height spec. A width of 1000 gives 880
         * for a game ticket (ratio 0.88), 1250 for a parking pass (1.25), and 1000 for any other
         * type or a null item.
         */
        @Override
        protected void onMeasure(int measureSpecWidth, int measureSpecHeight)
        {
            float heightRatio = 1.0f;

            if (m_Item != null)
            {
                switch (m_Item.m_TicketType)
                {
                    case 1:// Image will show game ticket's detail
                        heightRatio = 0.88f;
                        break;
                    case 2:
                        heightRatio = 1.25f;
                        break;
                }
            }

            int width = MeasureSpec.getSize(measureSpecWidth);
            int height = Math.round(width * heightRatio);

            setMeasuredDimension(width, height);
        }

        /**
         * The background image and the layer over it always fill the whole view. The foreground
         * layout then depends on the ticket type; any other type shows only the background.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0, y = 0;

            // background image view
            {
                m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                m_BackImageView.layout(x, y, x + w, y + h);

                m_BackImageLayer.layout(x, y, x + w, y + h);
            }

            if (m_Item != null)
            {
                switch (m_Item.m_TicketType)
                {
                    case 1:
                        layoutGameContent(x, y, w, h);
                        break;
                    case 2:
                        layoutParkContent(x, y, w, h);
                        break;
                    default:

                        break;
                }
            }
        }

        /**
         * Lays out the logo row and the text block inside (x, y, w, h). A top gutter is removed
         * but no bottom one, and the side gutter is removed on both sides. The top half of what
         * remains is the logo row, and the text block is centred in the bottom half. Example: h =
         * 880 with a 40 px top gutter leaves 840, so the logo row is 420 px tall and the text
         * block is centred in the next 420 px.
         */
        protected void layoutGameContent(int x, int y, int w, int h)
        {
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            y = y + outerGutterY;
            h = Math.max(h - outerGutterY, 0);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x = x + outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            // Each logo is measured EXACTLY iconWrapSize wide with an unspecified height, so a
            // logo can be as wide as half the remaining height.
            int iconWrapSize = h / 2;

            m_HomeIconView.measure(MeasureSpec.makeMeasureSpec(iconWrapSize, View.MeasureSpec.EXACTLY), 0);
            int homeIconHeight = m_HomeIconView.getMeasuredHeight();
            int homeIconWidth = m_HomeIconView.getMeasuredWidth();

            m_GuestIconView.measure(MeasureSpec.makeMeasureSpec(iconWrapSize, View.MeasureSpec.EXACTLY), 0);
            int guestIconHeight = m_GuestIconView.getMeasuredHeight();
            int guestIconWidth = m_GuestIconView.getMeasuredWidth();

            m_VSView.measure(0, 0);
            int vsHeight = m_VSView.getMeasuredHeight();
            int vsWidth = m_VSView.getMeasuredWidth();
            // VS is centred horizontally in the inner width and vertically in the logo row. The
            // two logos are then placed relative to it, each innerGutterX away from the VS label
            // on its own side.
            int vsX = x + (w - vsWidth) / 2;
            int vsY = y + (iconWrapSize - vsHeight) / 2;
            m_VSView.layout(vsX, vsY, vsX + vsWidth, vsY + vsHeight);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            // The home logo's left edge is the VS left edge minus the gutter minus the logo's own
            // width, so the logo ends innerGutterX before the VS label.
            int homeIconX = vsX - innerGutterX - homeIconWidth; // Guider from vs left
            int homeIconY = y + (iconWrapSize - homeIconHeight) / 2;
            m_HomeIconView.layout(homeIconX, homeIconY, homeIconX + homeIconWidth, homeIconY + homeIconHeight);

            int guestIconX = vsX + vsWidth + innerGutterX; // Guider from vs right
            int guestIconY = y + (iconWrapSize - guestIconHeight) / 2;
            m_GuestIconView.layout(guestIconX, guestIconY, guestIconX + guestIconWidth, guestIconY + guestIconHeight);

            // The logo row's height is consumed here so that y and h now describe the text area
            // below it.
            y = y + iconWrapSize;
            h = Math.max(h - iconWrapSize, 0);

            // All three labels are measured AT_MOST the inner width so they wrap instead of
            // overflowing, and each is centred horizontally by its own measured width.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int titleHeight = m_TitleView.getMeasuredHeight();
            int titleWidth = m_TitleView.getMeasuredWidth();

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int descrHeight = m_DescriptionView.getMeasuredHeight();
            int descrWidth = m_DescriptionView.getMeasuredWidth();

            m_OpenFacilityView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int facHeight = m_OpenFacilityView.getMeasuredHeight();
            int facWidth = m_OpenFacilityView.getMeasuredWidth();

            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            // compsH includes innerGutterY, although the labels below are placed back to back. The
            // centring offset is therefore taken from a height one gutter taller than the stacked
            // labels. For example, h = 420 and compsH = 150 give compsY = y + 135.
            int compsH = titleHeight + innerGutterY +  descrHeight + facHeight;

            int compsY = y + (h - compsH) / 2;

            int titlex = x + (w - titleWidth) / 2;
            m_TitleView.layout(titlex, compsY, titlex + titleWidth, compsY + titleHeight);
            compsY += titleHeight;

            int descrx = x + (w - descrWidth) / 2;
            m_DescriptionView.layout(descrx, compsY, descrx + descrWidth, compsY + descrHeight);
            compsY += descrHeight;

            int facx = x + (w - facWidth) / 2;
            m_OpenFacilityView.layout(facx, compsY, facx + facWidth, compsY + facHeight);
        }

        /**
         * Draws the parking card as a square 60% of the width, centred horizontally, with a top
         * margin equal to its side margin. It then lays out the game block below the card. With w
         * = 1000 the square spans (200, 200) to (800, 800). For h = 1250, layoutGameContent then
         * gets y + 800 and a height of 450.
         */
        void layoutParkContent(int x, int y, int w, int h)
        {
            int lotLayerSize = Math.round(w * 0.60f);
            int lotLayerBounds = (w - lotLayerSize) / 2;

            int lotX = x + lotLayerBounds;
            int lotY = y + lotLayerBounds;
            int lotW = lotLayerSize;
            int lotH = lotLayerSize;

            // m_ParkLayer1 is the outer square. m_ParkLayer2 sits inside it, inset by ddpX(5) on
            // every side, so the outer layer shows as a border around the lot colour set in
            // build().
            m_ParkLayer1.layout(lotX, lotY, lotX + lotW, lotY + lotH);

            int lotLayerGutter = Screen.ddpX(5);
            lotX += lotLayerGutter;
            lotW = Math.max(lotW - lotLayerGutter  * 2, 0);
            lotY += lotLayerGutter;
            lotH = Math.max(lotH - lotLayerGutter  * 2, 0);
            m_ParkLayer2.layout(lotX, lotY, lotX + lotW, lotY + lotH);

            // The text area inside the card is inset by 10 on each side, 15 from the top and 10
            // from the bottom. All of these are converted with ddpX, the vertical ones included.
            lotX += Screen.ddpX(10);// Horizontal inset 10
            lotW = Math.max(lotW - Screen.ddpX(10) * 2, 0);
            lotY += Screen.ddpX(15);// 15 space from top
            lotH = Math.max(lotH - Screen.ddpX(15) - Screen.ddpX(10), 0);


            // Fills the card from both ends. The "PARKING LOT" title goes at the top and the lot
            // name is pinned to the bottom. A 1 px splitter sits ddpY(10) above the name, and the
            // large section name is centred in the height left between the title and the splitter.
            m_ParkLotTitle.measure(MeasureSpec.makeMeasureSpec(lotW, View.MeasureSpec.AT_MOST), 0);
            int lotTitleH = m_ParkLotTitle.getMeasuredHeight();
            m_ParkLotTitle.layout(lotX, lotY, lotX + lotW, lotY + lotTitleH);
            lotY += lotTitleH;
            lotH = Math.max(lotH - lotTitleH, 0);

            m_ParkLotName.measure(MeasureSpec.makeMeasureSpec(lotW, View.MeasureSpec.AT_MOST), 0);
            int lotNameH = m_ParkLotName.getMeasuredHeight();
            int lotNameY = lotY + lotH - lotNameH;
            m_ParkLotName.layout(lotX, lotNameY, lotX + lotW, lotNameY + lotNameH);
            // lotH now ends ddpY(10) above the name, so the splitter placed at lotY + lotH leaves
            // that gap between itself and the name.
            lotH = Math.max(lotH - lotNameH - Screen.ddpY(10), 0);

            int lotSplitterH = 1;
            int lotSplitterY = lotY + lotH;
            m_ParkSplitter.layout(lotX, lotSplitterY, lotX + lotW, lotSplitterY + lotSplitterH);
            lotH = Math.max(lotH - lotSplitterH, 0);

            m_ParkSectionName.measure(MeasureSpec.makeMeasureSpec(lotW, View.MeasureSpec.AT_MOST), 0);
            int lotSectionH = m_ParkSectionName.getMeasuredHeight();
            int loySectionY = lotY + (lotH - lotSectionH) / 2;
            m_ParkSectionName.layout(lotX, loySectionY, lotX + lotW, loySectionY + lotSectionH);

            // The game block below the card receives the full view width, not the card width; the
            // side gutters in layoutGameContent supply its inset.
            layoutGameContent(x, y + (lotLayerBounds + lotLayerSize), w, Math.max(h - lotLayerBounds - lotLayerSize, 0));
        }

        /**
         * Fills every child from m_Item once, and nothing here re-reads the event later. Children
         * that belong to the other ticket type are set INVISIBLE, so they are hidden but still
         * laid out.
         */
        private void build()
        {
            String openSeats = null;

            Game.Team homeTeam = m_Item.m_GameEvent.getHomeTeam();
            Game.Team awayTeam = m_Item.m_GameEvent.getAwayTeam();
            // A missing team gives a null bitmap, and setImageBitmap(null) leaves that icon
            // without an image.
            Bitmap homeTeamLogo = (homeTeam != null) ? homeTeam.getLogo(getContext()) : null;
            Bitmap awayTeamLogo = (awayTeam != null) ? awayTeam.getLogo(getContext()) : null;

            m_HomeIconView.setImageBitmap(homeTeamLogo);
            m_GuestIconView.setImageBitmap(awayTeamLogo);
            m_TitleView.setText(m_Item.m_GameEvent.getDateString());
            m_DescriptionView.setText(String.format("%s @ %s", m_Item.m_GameEvent.getShortName(), m_Item.m_GameEvent.getTimeString()));
            // The section name is set for every type, but the visibility rules below show it only
            // for parking passes.
            m_ParkSectionName.setText(m_Item.m_Price.getParkingLotSection());

            boolean isGameDetail = (m_Item.m_TicketType == 1);
            boolean isParkDetail = (m_Item.m_TicketType == 2);

            // A type other than 1 or 2 leaves the background image unset.
            if (isGameDetail)
            {
                m_BackImageView.setImageResource(R.drawable.ticket_detail_top);
            }
            else if (isParkDetail)
            {
                int lotType = m_Item.m_Price.getParkingLotType();
                m_BackImageView.setImageResource(Tickets.Ticket.ParkingLotType.getHeadingImageId(lotType));

                m_ParkLayer2.setBackgroundColor(Tickets.Ticket.ParkingLotType.getColor(lotType));
                m_ParkLotName.setText(Tickets.Ticket.ParkingLotType.getName(lotType));
            }

            m_BackImageLayer.setVisibility(isGameDetail ? VISIBLE : INVISIBLE);

            m_ParkLayer1.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkLayer2.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkSplitter.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkLotTitle.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkSectionName.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkLotName.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);

            // The text colours switch with the type: type 1 gets the game-ticket colours, and
            // every other type uses one shared colour for all three labels.
            m_VSView.setTextColor(isGameDetail ? 0xFF191919 : 0xFFF2F2F2);
            m_TitleView.setTextColor(isGameDetail ? 0xFFAA0000 : 0xFFF2F2F2);
            m_DescriptionView.setTextColor(isGameDetail ? 0xFF191919 : 0xFFF2F2F2);

            openSeats = m_Item.m_GameEvent.getLotsOpen();
            // Without an open-lots value the label is given null text, which TextView displays as
            // empty.
            m_OpenFacilityView.setText(openSeats != null ? "Lots Open: " + openSeats : null);

            doLayout();
        }
    }

    /**
     * Header view for events that are not NFL. It uses the same background and parking card as the
     * NFL view, but its game block shows one event-type icon and the event name instead of two
     * team logos. It is static and takes everything from the Item passed in.
     */
    public static class TicketPurchaseDetailOtherPrimaryToutListItemView extends BaseView
    {

        protected int	m_OuterGutterX = 20;
        protected int	m_OuterGutterY = 20;
        protected int	m_InnerGutterX = 15;
        protected int	m_InnerGutterY = 10;

        protected Item				m_Item;

        protected ImageView m_BackImageView;

        protected View m_BackImageLayer;

        protected View m_ParkLayer1;
        protected View m_ParkLayer2;

        protected View m_ParkSplitter;
        protected TextView m_ParkLotTitle;
        protected TextView m_ParkSectionName;
        protected TextView m_ParkLotName;

        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        protected ImageView m_EventIconView;
        protected TextView m_EventNameView;
        protected TextView m_OpenFacilityView;

        public TicketPurchaseDetailOtherPrimaryToutListItemView(Context context, Item item)
        {
            super(context);

            m_Item = item;

            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);

            m_BackImageLayer = Utils.Layer.create(this, 0xA0C0C0C0);

            m_ParkLayer1 = Utils.Layer.create(this, 0xFFFFFFFF);
            m_ParkLayer2 = Utils.Layer.create(this, 0xFFE2E4E5);

            m_ParkSplitter = Utils.Layer.create(this, 0xFFFFFFFF);
            m_ParkLotTitle = Utils.Label.create(this, "PARKING LOT", 24, 0xFFFFFFFF, 18, 17);
            m_ParkSectionName = Utils.Label.create(this, "", 144, 0xFFFFFFFF, 18, 17);
            m_ParkLotName = Utils.Label.create(this, "", 29, 0xFFFFFFFF, 18, 17);

            m_EventIconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
            m_EventNameView = Utils.Label.create(this, "", 24, 0xFF191919, 16, 17, true);
            m_TitleView = Utils.Label.create(this, "", 32, 0xFFAA0000, 6);
            m_DescriptionView = Utils.Label.create(this, "", 20, 0xFF191919, 6, true);
            m_OpenFacilityView = Utils.Label.create(this, "", 19, 0xFFBFBFBF, 6, 17);

            build();
        }

        /**
         * The height follows the width in the same way as the NFL view, except for parking passes.
         * A width of 1000 gives 1350 here (ratio 1.35) against 1250 there; game tickets stay at
         * 0.88.
         */
        @Override
        protected void onMeasure(int measureSpecWidth, int measureSpecHeight)
        {
            float heightRatio = 1.0f;

            if (m_Item != null)
            {
                switch (m_Item.m_TicketType)
                {
                    case 1:// Image will show game ticket's detail
                        heightRatio = 0.88f;
                        break;
                    case 2:
                        heightRatio = 1.35f;
                        break;
                }
            }

            int width = MeasureSpec.getSize(measureSpecWidth);
            int height = Math.round(width * heightRatio);

            setMeasuredDimension(width, height);
        }

        /**
         * Same structure as the NFL view's doLayout; the ticket type chooses between this class's
         * own game and parking layouts.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0, y = 0;

            // background image view
            {
                m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                m_BackImageView.layout(x, y, x + w, y + h);

                m_BackImageLayer.layout(x, y, x + w, y + h);
            }

            if (m_Item != null)
            {
                switch (m_Item.m_TicketType)
                {
                    case 1:
                        layoutGameContent(x, y, w, h);
                        break;
                    case 2:
                        layoutParkContent(x, y, w, h);
                        break;
                    default:

                        break;
                }
            }
        }

        /**
         * Splits the area below the top gutter into thirds. The top third centres a fixed icon
         * sized ddpX(80) by ddpY(80), the event name follows directly under that third, and the
         * date, time and open-lots labels are centred in what is left. Example: h = 840 after the
         * gutter gives a 280 px icon band; with a 60 px event name, the text block is centred in
         * the last 500 px.
         */
        protected void layoutGameContent(int x, int y, int w, int h)
        {
            int outerGutterY = Screen.ddpY(m_OuterGutterY);
            y = y + outerGutterY;
            h = Math.max(h - outerGutterY, 0);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x = x + outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            int iW = Screen.ddpX(80);
            int iH = Screen.ddpY(80);
            int iconWrapSize = h / 3;

            // The icon is measured EXACTLY at the fixed size, so it keeps that size whatever the
            // drawable. If the band is shorter than the icon, homeIconY lands above the top of the
            // band.
            m_EventIconView.measure(MeasureSpec.makeMeasureSpec(iW, View.MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iH, View.MeasureSpec.EXACTLY));
            int homeIconH = m_EventIconView.getMeasuredHeight();
            int homeIconW = m_EventIconView.getMeasuredWidth();

            int homeIconX = x + (w - homeIconW) / 2;
            int homeIconY = y + (iconWrapSize - homeIconH) / 2;

            m_EventIconView.layout(homeIconX, homeIconY, homeIconX + homeIconW, homeIconY + homeIconH);

            y = y + iconWrapSize;
            h = Math.max(h - iconWrapSize, 0);

            // The event name is wrapped to the inner width and centred horizontally. Its height is
            // subtracted from the remaining area before the text block is centred.
            m_EventNameView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int eH = m_EventNameView.getMeasuredHeight();
            int eW = m_EventNameView.getMeasuredWidth();

            int eX = x + (w - eW) / 2;
            m_EventNameView.layout(eX, y, eX + eW, y + eH);

            y = y + eH;// Add event name's view height
            h = Math.max(h - eH, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int titleHeight = m_TitleView.getMeasuredHeight();
            int titleWidth = m_TitleView.getMeasuredWidth();

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int descrHeight = m_DescriptionView.getMeasuredHeight();
            int descrWidth = m_DescriptionView.getMeasuredWidth();

            m_OpenFacilityView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            int facHeight = m_OpenFacilityView.getMeasuredHeight();
            int facWidth = m_OpenFacilityView.getMeasuredWidth();

            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            // As in the NFL view, compsH counts innerGutterY while the labels are stacked with no
            // gap, so the gutter only affects the centring offset.
            int compsH = titleHeight + innerGutterY +  descrHeight + facHeight;

            int compsY = y + (h - compsH) / 2;

            int titlex = x + (w - titleWidth) / 2;
            m_TitleView.layout(titlex, compsY, titlex + titleWidth, compsY + titleHeight);
            compsY += titleHeight;

            int descrx = x + (w - descrWidth) / 2;
            m_DescriptionView.layout(descrx, compsY, descrx + descrWidth, compsY + descrHeight);
            compsY += descrHeight;

            int facx = x + (w - facWidth) / 2;
            m_OpenFacilityView.layout(facx, compsY, facx + facWidth, compsY + facHeight);
        }

        /**
         * Same as the NFL view's parking layout, including the 60% square and the text-area
         * insets; that method carries a worked example.
         */
        void layoutParkContent(int x, int y, int w, int h)
        {
            int lotLayerSize = Math.round(w * 0.60f);
            int lotLayerBounds = (w - lotLayerSize) / 2;

            int lotX = x + lotLayerBounds;
            int lotY = y + lotLayerBounds;
            int lotW = lotLayerSize;
            int lotH = lotLayerSize;

            m_ParkLayer1.layout(lotX, lotY, lotX + lotW, lotY + lotH);

            int lotLayerGutter = Screen.ddpX(5);
            lotX += lotLayerGutter;
            lotW = Math.max(lotW - lotLayerGutter  * 2, 0);
            lotY += lotLayerGutter;
            lotH = Math.max(lotH - lotLayerGutter  * 2, 0);
            m_ParkLayer2.layout(lotX, lotY, lotX + lotW, lotY + lotH);

            lotX += Screen.ddpX(10);// Horizontal inset 10
            lotW = Math.max(lotW - Screen.ddpX(10) * 2, 0);
            lotY += Screen.ddpX(15);// 15 space from top
            lotH = Math.max(lotH - Screen.ddpX(15) - Screen.ddpX(10), 0);


            m_ParkLotTitle.measure(MeasureSpec.makeMeasureSpec(lotW, View.MeasureSpec.AT_MOST), 0);
            int lotTitleH = m_ParkLotTitle.getMeasuredHeight();
            m_ParkLotTitle.layout(lotX, lotY, lotX + lotW, lotY + lotTitleH);
            lotY += lotTitleH;
            lotH = Math.max(lotH - lotTitleH, 0);

            m_ParkLotName.measure(MeasureSpec.makeMeasureSpec(lotW, View.MeasureSpec.AT_MOST), 0);
            int lotNameH = m_ParkLotName.getMeasuredHeight();
            int lotNameY = lotY + lotH - lotNameH;
            m_ParkLotName.layout(lotX, lotNameY, lotX + lotW, lotNameY + lotNameH);
            lotH = Math.max(lotH - lotNameH - Screen.ddpY(10), 0);

            int lotSplitterH = 1;
            int lotSplitterY = lotY + lotH;
            m_ParkSplitter.layout(lotX, lotSplitterY, lotX + lotW, lotSplitterY + lotSplitterH);
            lotH = Math.max(lotH - lotSplitterH, 0);

            m_ParkSectionName.measure(MeasureSpec.makeMeasureSpec(lotW, View.MeasureSpec.AT_MOST), 0);
            int lotSectionH = m_ParkSectionName.getMeasuredHeight();
            int loySectionY = lotY + (lotH - lotSectionH) / 2;
            m_ParkSectionName.layout(lotX, loySectionY, lotX + lotW, loySectionY + lotSectionH);

            layoutGameContent(x, y + (lotLayerBounds + lotLayerSize), w, Math.max(h - lotLayerBounds - lotLayerSize, 0));
        }

        // Called on constructor method
        public void build()
        {
            String openSeats = null;

            // Chooses the event icon: soccer first, then football, otherwise a default drawable.
            // The getEventType() null checks come first, so isSoccer and isFootball are consulted
            // only when a type is present.
            if (m_Item.m_GameEvent.getEventType() != null && m_Item.m_GameEvent.isSoccer())
            {
                m_EventIconView.setImageResource(R.drawable.soccer);
            }
            else if (m_Item.m_GameEvent.getEventType() != null && m_Item.m_GameEvent.isFootball())
            {
                m_EventIconView.setImageResource(R.drawable.football);
            }
            else
            {
                m_EventIconView.setImageResource(R.drawable.team_logo_sf);
            }

            m_EventNameView.setText(m_Item.m_GameEvent.getEventName());
            m_TitleView.setText(m_Item.m_GameEvent.getDateString());

            // A null or empty time becomes an empty description; otherwise the time gets an "@"
            // prefix, so "7:30 PM" becomes "@7:30 PM".
            String game_time = m_Item.m_GameEvent.getTimeString();
            if(game_time != null && !game_time.equals(""))
            {
                game_time = "@" + game_time;
            }
            else
            {
                game_time = "";
            }

            m_DescriptionView.setText(game_time);
            m_ParkSectionName.setText(m_Item.m_Price.getParkingLotSection());

            boolean isGameDetail = (m_Item.m_TicketType == 1);
            boolean isParkDetail = (m_Item.m_TicketType == 2);

            if (isGameDetail)
            {
                m_BackImageView.setImageResource(R.drawable.ticket_detail_top);
            }
            else if (isParkDetail)
            {
                int lotType = m_Item.m_Price.getParkingLotType();
                m_BackImageView.setImageResource(Tickets.Ticket.ParkingLotType.getHeadingImageId(lotType));

                m_ParkLayer2.setBackgroundColor(Tickets.Ticket.ParkingLotType.getColor(lotType));
                m_ParkLotName.setText(Tickets.Ticket.ParkingLotType.getName(lotType));
            }

            m_BackImageLayer.setVisibility(isGameDetail ? VISIBLE : INVISIBLE);

            m_ParkLayer1.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkLayer2.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkSplitter.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkLotTitle.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkSectionName.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);
            m_ParkLotName.setVisibility(isParkDetail ? VISIBLE : INVISIBLE);

            // As in the NFL view, type 1 keeps the game-ticket colours and every other type uses
            // one shared colour for the three labels.
            m_EventNameView.setTextColor(isGameDetail ? 0xFF191919 : 0xFFF2F2F2);
            m_TitleView.setTextColor(isGameDetail ? 0xFFAA0000 : 0xFFF2F2F2);
            m_DescriptionView.setTextColor(isGameDetail ? 0xFF191919 : 0xFFF2F2F2);

            openSeats = m_Item.m_GameEvent.getLotsOpen();
            m_OpenFacilityView.setText(openSeats != null ? "Lots Open: " + openSeats : null);

            doLayout();
        }
    }

    /**
     * Construction order matters. The header and the scroll container are built first, then the
     * tout view and extraLayoutView are added. build() then creates m_PaymentMethodView and
     * m_ButtonBuy, and only after that can updateCreditCardContent() use them. The event and the
     * price are dereferenced here and in the tout views, so neither may be null.
     */
    public TicketPurchaseDetailPanel(Context context, ParkingLotPrice price, GameEvents.GameEvent ge, int ticketType, Listener listener)
    {

        super(context);

        m_Listener = listener;
        m_Price = price;
        m_TicketType =ticketType;
        m_GameEvent = ge;

        String headerBarTitle = null;

        // Types other than 1 and 2 give a null header title.
        switch (m_TicketType)
        {
            case 1:
                headerBarTitle = "Purchase Ticket";
                break;
            case 2:
                headerBarTitle = "Purchase Pass";
                break;
            default:

                break;
        }

        m_HeaderBar = (ContentPanel.HeaderBar.create(this, headerBarTitle));
        ((WidgetHeaderBar)m_HeaderBar).backBtnListener = m_PurchasePassBackButtonListener;

        // The scroll view holds a single vertical LinearLayout, which in turn holds the tout view
        // and extraLayoutView. doLayout sizes the scroll view and lays this column out at its top.
        m_ContentScrollView = new ScrollView(getContext());
        {
            m_ContentLayoutView = new LinearLayout(getContext());
            m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
            m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
            m_ContentScrollView.addView(m_ContentLayoutView);
        }
        addView(m_ContentScrollView);

        LinearLayout extraLayoutView = new LinearLayout(getContext());
        {
            extraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            extraLayoutView.setOrientation(LinearLayout.VERTICAL);
            extraLayoutView.setBackgroundColor(m_BackgroundColor);
            // This is the static panel-level m_OuterGutterX, declared as 10, not the tout views'
            // fields of the same name.
            extraLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), 0 , Screen.ddpX(m_OuterGutterX), 0);// Horizontal padding for the views below
        }

        // The chosen tout view gets its own Item, built from the type, event and price passed to
        // this constructor.
        if (m_GameEvent.isNFL())// NFL events show home and away team logos
        {
            m_ContentLayoutView.addView(new TicketPurchaseDetailPrimaryToutListItemView(getContext(), new Item(m_TicketType, m_GameEvent, m_Price)));
        } else
        {
            m_ContentLayoutView.addView(new TicketPurchaseDetailOtherPrimaryToutListItemView(getContext(), new Item(m_TicketType, m_GameEvent, m_Price)));
        }

        m_ContentLayoutView.addView(extraLayoutView);

        build(extraLayoutView);
        updateCreditCardContent();
    }

    /**
     * Appends, from top to bottom: spacing, the price sentence, spacing, the payment row, spacing,
     * the status label, the buy button and bottom spacing. It also stores the payment row, the
     * status label and the button in fields that setStatus, updateCreditCardContent and the buy
     * flow rely on.
     */
    public void build(LinearLayout extraLayoutView)
    {
        extraLayoutView.addView(new ListItem.Spacing(getContext(), 10));

        String detailInfo = "";
        String btnBuyTitle = "";

        switch (m_TicketType)
        {
            case 1:
                // The price text comes from Utils.Str.formatPrice applied to m_Price.getPrice(). A
                // type other than 1 or 2 leaves both the sentence and the button title empty.
                detailInfo = "Purchase this ticket for " + Utils.Str.formatPrice(m_Price.getPrice());
                btnBuyTitle = "Buy Ticket";
                break;
            case 2:
                detailInfo = "Purchase this parking pass for " + Utils.Str.formatPrice(m_Price.getPrice());
                btnBuyTitle = "Buy Pass";
                break;
            default:

                break;
        }

        extraLayoutView.addView(new PriceDetailListItemView(getContext(), detailInfo));

        extraLayoutView.addView(new ListItem.Spacing(getContext(), 5));

        m_PaymentMethodView = new PaymentMethodView(getContext(), m_CreditCardClickListener);
        extraLayoutView.addView(m_PaymentMethodView);

        extraLayoutView.addView(new ListItem.Spacing(getContext(), 5));

        // Unlike the other rows, the status label is not passed to addView; Utils.Label.create
        // receives extraLayoutView as its parent instead.
        m_LabelStatus = Utils.Label.create(extraLayoutView, "", 18, 0xFFBFBFBF, 16, true);

        m_ButtonBuy = new ButtonControl(getContext(), btnBuyTitle, m_BuyClickListener);
        extraLayoutView.addView(m_ButtonBuy);

        // Bottom spacing
        extraLayoutView.addView(new ListItem.Spacing(getContext(), 35));
    }

    /**
     * Paired with deactivate(). While the panel is active, credit-card changes reported by User
     * refresh the payment row and the buy button.
     */
    @Override
    public void activate()
    {
        super.activate();

        User.getInstance().addListener(m_UserListener);
    }

    /**
     * Besides removing the user listener, this cancels any in-flight purchase and clears
     * m_BuyRequest, so isBuying() is false again if the panel is shown later. Volley does not
     * deliver responses for a cancelled request, so onBuyComplete does not run for it.
     */
    @Override
    public void deactivate()
    {
        super.deactivate();

        User.getInstance().removeListener(m_UserListener);

        if (m_BuyRequest != null)
        {
            m_BuyRequest.cancel();
            m_BuyRequest = null;
        }

    }

    /**
     * Shows progress and result text, in the given colour, in the label between the payment row
     * and the buy button.
     */
    private void setStatus(String statusText, int color)
    {
        m_LabelStatus.setText(statusText);
        m_LabelStatus.setTextColor(color);
    }

    /**
     * Reports a different analytics page name for each ticket type; any other type reports an
     * empty string.
     */
    @Override
    public String getAnalyticsPanelName()
    {
        String pageName = "";

        switch (m_TicketType)
        {
            case 1:
                pageName = "TicketPurchaseDetailPanel";
                break;
            case 2:
                pageName = "ParkingPurchaseDetailPanel";
                break;
            default:

                break;
        }

        return pageName;
    }

    /**
     * Static, so every instance of this panel shares it. It sets the horizontal padding of
     * extraLayoutView in the constructor.
     */
    protected static int m_OuterGutterX = 10;


    protected ScrollView		m_ContentScrollView;
    protected LinearLayout		m_ContentLayoutView;

    protected PaymentMethodView m_PaymentMethodView;

    protected TextView			m_LabelStatus;
    protected ButtonControl     m_ButtonBuy;

    /**
     * The header bar takes its m_ContentHeight, converted with ddpY, from the top, and the scroll
     * view takes the rest. The content column is measured at the exact width with an unspecified
     * height (a measure spec of 0), so it can grow taller than the viewport and scroll. It is laid
     * out at (0, 0) in the scroll view's own coordinates.
     */
    @Override
    protected void doLayout(int w, int h)
    {
        int x = 0;
        int y = 0;

        int height = m_HeaderBar.m_ContentHeight;
        m_HeaderBar.layout(x, y, x + w, y + Screen.ddpY(height));
        y += Screen.ddpY(height);
        // Math.max keeps the scroll view height at 0 when the header is taller than the panel.
        h = Math.max(h - Screen.ddpY(height), 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);

        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    /**
     * Opens the card editor as a popup. When the editor completes, the popup is closed and the
     * payment row and buy button are refreshed from the stored card.
     */
    View.OnClickListener m_CreditCardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Show [CREDIT CARD] DETAIL
            MainActivity.getInstance().getMainFrame().showPopupPanel(new ProfileCreditCardPanel(getContext(), new ProfileCreditCardPanel.Listener()
            {
                @Override
                protected void onComplete(ProfileCreditCardPanel panel)
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    updateCreditCardContent();
                }
            }));
        }
    };

    /**
     * The only place that enables or disables the buy button. With a stored card, the row shows
     * the card's text and the button is enabled; without one, the row shows "Add Credit Card" and
     * the button is disabled. It is called at construction, after the card popup completes and on
     * credit-card change events.
     */
    private void updateCreditCardContent()
    {
        String value;

        // Show credit card number
        User.CreditCard creditCard = User.getInstance().getCreditCard();
        if (creditCard != null)
        {
            value = creditCard.toString();

            m_PaymentMethodView.update(value);

            m_ButtonBuy.setButtonEnabled(true);
        }
        else
        {
            value = "Add Credit Card";
            m_PaymentMethodView.update(value);
            m_ButtonBuy.setButtonEnabled(false);
        }
    }

    /**
     * Keeps the payment row and buy button in step with card changes made elsewhere while this
     * panel is active.
     */
    User.Listener m_UserListener = new User.Listener()
    {
        @Override
        public void onCreditCardChanged()
        {
            updateCreditCardContent();
        }
    };


    /**
     * Does nothing when no card is stored. With a card, an existing ticket-account email goes
     * straight to the card-protection check. Without one, the transfer-accept popup runs first,
     * and its account steps lead back to checkCCProtection through doAccept.
     */
    View.OnClickListener m_BuyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            User.CreditCard creditCard = User.getInstance().getCreditCard();
            if (creditCard != null)
            {
                // authenticate user for ticket ownership transfer (access to ticketmaster user account)
                String oldemail = Tickets.getInstance().getTMUserEmail();
                if (oldemail != null)
                {
                    checkCCProtection();
                }
                else
                {
                    showAccept();
                }
            }
        }
    };

    /**
     * A stored password takes priority over a stored PIN. With neither stored, the purchase starts
     * at once with no prompt.
     */
    private void checkCCProtection()
    {
        if (Settings.getInstance().getUserCCPassword() != null)
        {
            showCCProtectionMessage(false);
        }
        else if (Settings.getInstance().getUserCCPin() != null)
        {
            showCCProtectionMessage(true);
        }
        else {
            buy();
            return;
        }
    }

    /**
     * Asks for the stored password or PIN in a dialog. The OK handler accepts input that matches
     * either stored value, whichever prompt was shown. Empty or wrong input reopens the dialog,
     * and Cancel only dismisses it, so the purchase is not started.
     */
    private void showCCProtectionMessage(final boolean isPin)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = String.format("Purchase Protection");
        alert.setTitle(title);

        final EditText input = new EditText(getContext());
        // The two modes differ only in the message and the keyboard: text-password input for the
        // password, numeric input for the PIN.
        if (isPin == false)
        {
            alert.setMessage("Please enter your password. If you forgot your password, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else
        {
            alert.setMessage("Please enter your 4 digit PIN code. If you forgot your PIN code, you will need to re-enter your Credit Card details.");
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Editable value = input.getText();
                String inputText = value.toString();
                String ccPassword = Settings.getInstance().getUserCCPassword();
                String ccPin = Settings.getInstance().getUserCCPin();

                // The length check keeps an empty entry from ever being accepted.
                if (inputText.length() > 0 && ccPassword != null && ccPassword.equals(inputText))
                {
                    buy();
                }
                else if (inputText.length() > 0 && ccPin != null && ccPin.equals(inputText))
                {
                    buy();
                }
                else
                {
                    // A failed entry opens a fresh dialog in the same mode.
                    showCCProtectionMessage(isPin);
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alert.show();
    }


    /**
     * Shows the transfer-accept popup for this ticket type, passing 1 as its second value, and
     * maps its result. 0 continues toward the purchase, 1 opens sign-in, 2 opens account creation,
     * and anything else closes the popup.
     */
    protected void showAccept()
    {
        MainActivity.getInstance().getMainFrame().showPopupPanel(new TicketsAcceptTransferPanel(getContext(), m_TicketType, 1, new TicketsAcceptTransferPanel.Listener()
        {
            @Override
            protected void onComplete(TicketsAcceptTransferPanel panel)
            {
                int result = panel.getResult();

                switch (result)
                {
                    case 0:
                        doAccept();
                        break;
                    case 1:
                        doAcceptSignIn();
                        break;
                    case 2:
                        doAcceptCreate();
                        break;
                    default:
                        doAcceptCancel();
                        break;
                }
            }
        }));
    }

    /**
     * Replaces the accept popup with the auth panel, passing -1. On completion the purchase
     * continues only if an account email is now stored; otherwise the popup just closes.
     * Cancelling also just closes it.
     */
    protected void doAcceptSignIn()
    {
        MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener()
        {
            protected void onCancel(TicketsAuthPanel panel)
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel panel)
            {
                String authEmail = Tickets.getInstance().getTMUserEmail();

                if (authEmail != null)
                {
                    doAccept();
                }
                else
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                }
            }
        }));
    }

    /**
     * Same flow as doAcceptSignIn, except that TicketsAuthPanel receives 1 instead of -1.
     */
    protected void doAcceptCreate()
    {
        MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), 1, new TicketsAuthPanel.Listener()
        {
            protected void onCancel(TicketsAuthPanel panel)
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel panel)
            {
                String authEmail = Tickets.getInstance().getTMUserEmail();

                if (authEmail != null)
                {
                    doAccept();
                }
                else
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                }
            }
        }));
    }

    protected void doAcceptCancel()
    {
        MainActivity.getInstance().getMainFrame().closePopupPanel();
    }

    /**
     * Closes the popup first, then continues with the same protection check the buy button uses
     * when an account email already exists.
     */
    protected void doAccept()
    {
        MainActivity.getInstance().getMainFrame().closePopupPanel();
        // The purchase goes on with the account just signed in or created.
        checkCCProtection();
    }

    /**
     * True while m_BuyRequest is set; read by buy(), the header back button and onBackPressed.
     */
    private boolean isBuying()
    {
        return (m_BuyRequest != null);
    }

    /**
     * Repeat calls while a request is in flight are ignored. With no environment, no access host
     * or no user auth provider, the method returns without any status text. Otherwise it POSTs to
     * the access host followed by "parking_pass_orders", whatever m_TicketType is. No separator is
     * added, so any needed slash must already end accessHost.
     */
    protected void buy()
    {
        if (!isBuying())
        {
            String accessHost = null;

            Environments.Environment e = Environments.getInstance().getEnvironment();
            if (e != null)
            {
                accessHost = e.getAccessHost();
            }

            OAuth authProvider = User.getInstance().getUserAuthProvider();

            if (accessHost != null && authProvider != null)
            {
                String requestUrl = String.format("%sparking_pass_orders", accessHost);

                // The JSON body carries the event UUID, the lot UUID and the price code, each
                // inserted as it is into its quoted field.
                String requestBody = String.format("{\"event_uuid\": \"%s\",\"lot_uuid\": \"%s\",\"price_code\": \"%s\"}", m_GameEvent.getEventUUID(), m_Price.getLotUUID(), m_Price.getPriceCode());

                setStatus("Please wait, This can take some time...", 0xFFBFBFBF);

                // 60000 and 0 are passed to the queue wrapper as the timeout and retry count.
                // m_BuyRequest is assigned inside the add call, so isBuying() is true from that
                // point on.
                int post_timeout = 60000;// Add timeout for buy Action
                int maxNumRetries = 0;
                Requests.getInstance().getQueue().add(m_BuyRequest = new Request(requestUrl, requestBody, authProvider, new Response.Listener<Integer>()
                {
                    @Override
                    public void onResponse(Integer response)
                    {// Handle response
                        TicketPurchaseDetailPanel.this.onBuyComplete(response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Any Volley error is reported as -1, which onBuyComplete treats like any
                        // other code that is not 200.
                        TicketPurchaseDetailPanel.this.onBuyComplete(-1);
                    }
                }), post_timeout, maxNumRetries);
            }
        }
    }

    /**
     * Clears m_BuyRequest first, so back navigation and new buys work again whatever the outcome.
     * Only status 200 counts as success. Every other code, including -1, shows the failure message
     * in red and leaves the panel open with the buy button as it was.
     */
    public void onBuyComplete(int responseCode)
    {
        m_BuyRequest = null;

        if (responseCode == 200)
        {
            setStatus("Succeeded", Color.WHITE);

            // The parking orders are refreshed before any navigation below.
            ParkingLotsOrders.getInstance().refresh();

            ContentPanelStack panelStack = getContentPanelStack();
            if (panelStack != null)
            {
                // The loop stops at the first tickets home in the stack (TicketsHomePanel, or the
                // TicketWidgetsHomePanel the commands open). When one is found, the tickets are
                // refreshed and the stack returns to it; neither m_Listener nor closePopupPanel runs.
                for (int i = 0; i < panelStack.getPanelCount(); i++)
                {
                    ContentPanel panel = panelStack.getPanel(i);

                    if (panel instanceof TicketsHomePanel)
                    {
                        ((TicketsHomePanel)panel).ticketBought();
                        return;
                    }
                    if (panel instanceof TicketWidgetsHomePanel)
                    {
                        Tickets.getInstance().refresh();
                        panelStack.popTo(panel);
                        return;
                    }
                }
            }

            // Reached only when the stack is null or holds no tickets home panel.
            if (m_Listener != null)
            {
                m_Listener.onComplete(this);
            }
            else
            {
                closePopupPanel();
            }

        }
        else
        {
            setStatus("Parking Pass purchase cannot be completed at this time.", Color.RED);
        }
    }

    /**
     * Installed on the header bar in the constructor. While a purchase is in flight the tap is
     * ignored, so the panel is not popped while a request is pending.
     */
    protected View.OnClickListener m_PurchasePassBackButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (!isBuying())
            {
                popContentPanel();
            }
        }
    };

    /**
     * Returning true while buying consumes the back press so the panel stays; otherwise the base
     * class handles it.
     */
    @Override
    public boolean onBackPressed()
    {
        if (isBuying())
        {
            return true;
        }
        else
        {
            return super.onBackPressed();
        }
    }
}
