/*
 * Shows the parking lot prices available for one game event and lets the user start a purchase
 * from them. On activation the panel fills its list with a header tout and a loading row, then
 * requests the event's available lots; the reply is parsed into m_ParkingLotsPricesList, and
 * buildContentList turns it into rows. Tapping a lot row sends a second request for that lot:
 * success pushes a purchase detail panel, and failure removes the lot and rebuilds the list, or
 * pops the panel once no lots remain. m_ContentList, the lot list and the selected lot are shared
 * across these callbacks. The nested views draw the tout, lot, message and map-entry rows.
 */
package com.cynetor.stadium.ui.tickets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.ParkingLotPrice;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.CornerTriangleControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.explore.ExploreMapsPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

/**
 * List panel driven by two asynchronous requests. It listens for clicks from its own rows, because
 * lot rows are built with the panel as their click listener.
 */
public class TicketsAvailableListPanel extends ContentPanel implements View.OnClickListener {
    /**
     * Event whose lots are listed. activate, the request URLs and the tout rows all dereference
     * it, so the panel must be built with the three-argument constructor before it is activated.
     */
    protected GameEvents.GameEvent m_GameEvent = null;
    /**
     * Parsed reply of the available-lots request; null until that request succeeds. A lot is
     * removed from it when its check request fails.
     */
    protected ParkingLotPrice.List m_ParkingLotsPricesList = null;
    /**
     * Lot chosen by the last tap, kept for didLoad and onCheckLotFailed, which run after the check
     * request returns.
     */
    protected ParkingLotPrice m_LotPricesDetail = null;
    protected ListView m_ListView;
    protected ListViewAdapter m_ListAdaptor;
    /**
     * Rows currently shown. This list is kept across clearUIResources, so createUIResources can
     * restore the same rows.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    /**
     * Pending requests, held so deactivate can cancel them. Each is reset to null in its own
     * response handler.
     */
    protected Http.JsonRequest m_AvailableRequest = null;
    protected Http.JsonRequest m_CheckRequest = null;
    /**
     * Selects the header title and analytics name (1 and 2), and only type 2 produces lot rows in
     * buildContentList.
     */
    protected int m_TicketType;

    /**
     * Tag values compared against a clicked view's Integer tag in onClick.
     */
    public static class Tag {
        public static final int Unknwon = 0;
        public static final int Map = 1;
    }

    public TicketsAvailableListPanel(Context context) {
        super(context);

        // Header starts with an empty title; the three-argument constructor sets the real one.
        m_HeaderBar = HeaderBar.create(this, "");
        m_ListAdaptor = new ListViewAdapter(getContext(), 100);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);
    }

    public TicketsAvailableListPanel(Context context, int ticketType, GameEvents.GameEvent ge) {
        this(context);

        m_TicketType = ticketType;
        m_GameEvent = ge;

        String headerBarTitle = null;

        // Any type other than 1 or 2 leaves the title null.
        switch (m_TicketType) {
            case 1:
                headerBarTitle = "Available Tickets";
                break;

            case 2:
                headerBarTitle = "Available Parking";
                break;

            default:
                break;

        }

        m_HeaderBar.getTitleView().setText(headerBarTitle);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // layout header bar
        if (m_HeaderBar != null) {
            // Both views are null-checked because clearUIResources sets them to null while another
            // panel is pushed on top.
            int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
            y += headerBarHeight;
            // Clamped at 0 so a header taller than the content never yields a negative list
            // height.
            h = Math.max(h - headerBarHeight, 0);

        }

        // calculate the listview scroll area
        if (m_ListView != null) {
            // Width is exact, while height is a cap of h; the list is then laid out to the full
            // remaining area regardless of its measured height.
            m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            m_ListView.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public void activate() {
        super.activate();

        // The tout row type depends on the event: team-logo bitmaps for isNFL events, and logo
        // URLs or an event image for others.
        if (m_GameEvent.isNFL()) {
            m_ContentList.add(new TicketsAvailableListPrimaryToutListItemView.Item(m_GameEvent, m_TicketType));
        } else {
            m_ContentList.add(new TicketsAvailableListOtherPrimaryToutListItemView.Item(m_GameEvent, m_TicketType));
        }
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(16));
        // Placeholder row, replaced by buildContentList once the lots arrive. It stays if the
        // request is never sent or fails.
        m_ContentList.add(new AvailableDetailListItemView.Item("Loading... Please wait..."));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));

        m_ListAdaptor.Update(m_ContentList);
        m_ListAdaptor.notifyDataSetChanged();

        // Lays out with the placeholder rows first, then starts the network load, whose reply
        // rebuilds the list.
        doLayout();
        loadAvailable();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Cancels any pending load or lot check when the panel goes inactive and drops the
        // references, so a new activation starts clean.
        if (m_AvailableRequest != null) {
            m_AvailableRequest.cancel();
            m_AvailableRequest = null;
        }
        if (m_CheckRequest != null) {
            m_CheckRequest.cancel();
            m_CheckRequest = null;
        }
    }

    @Override
    public String getAnalyticsPanelName() {
        // Unknown ticket types report an empty name.
        String pageName = "";
        switch (m_TicketType) {
            case 1:
                pageName = "TicketsAvailableListPanel";
                break;

            case 2:
                pageName = "ParkingAvailableListPanel";
                break;

            default:
                break;
        }

        return pageName;
    }

    @Override
    public void onPanelDidPush(ContentPanel panel) {
        // Releases the list and header while another panel covers this one; onPanelWillPop
        // rebuilds them before this panel shows again.
        clearUIResources();
    }

    @Override
    public void onPanelWillPop(ContentPanel panel) {
        createUIResources();
    }

    @Override
    public void clearUIResources() {
        // Gives the adapter an empty list before the views go, while m_ContentList itself is kept
        // for createUIResources.
        m_ListAdaptor.Update(new ListViewAdapter.DisplayDataList(this));

        removeView(m_ListView);
        removeView(m_HeaderBar);

        m_ListView = null;
        m_HeaderBar = null;

        System.gc();
    }

    @Override
    public void createUIResources() {
        // Rebuilds what clearUIResources released, with the same title logic as the constructor,
        // then points the adapter back at the saved m_ContentList.
        String headerBarTitle = null;
        switch (m_TicketType) {
            case 1:
                headerBarTitle = "Available Tickets";
                break;

            case 2:
                headerBarTitle = "Available Parking";
                break;

            default:
                break;
        }

        m_HeaderBar = HeaderBar.create(this, headerBarTitle);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        // Restores the saved rows into the adapter. No notifyDataSetChanged is needed here because
        // the list view is new.
        m_ListAdaptor.Update(m_ContentList);

        doLayout();
    }

    protected void loadAvailable() {
        // Builds "<access host>events/<event uuid>/available_lots" and queues it with the user's
        // auth. With no environment, host or auth, nothing is sent and the loading row remains.
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String accessHost = (env != null) ? env.getAccessHost() : null;
        OAuth userAuth = User.getInstance().getUserAuthProvider();

        if ((accessHost != null) && (userAuth != null)) {
            String loadUrl = String.format("%sevents/%s/available_lots", accessHost, m_GameEvent.getEventUUID());

            m_AvailableRequest = new Http.JsonRequest(loadUrl, userAuth,
                    new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            didLoadAvailable(response);
                        }
                    }
            );
            // The reply is delivered to didLoadAvailable through the listener above.
            Requests.getInstance().getQueue().add(m_AvailableRequest);
        }
    }

    protected void didLoadAvailable(Http.ObjectQueryResponse response) {
        // Cleared first so deactivate has nothing to cancel once the reply has arrived.
        m_AvailableRequest = null;
        // Only status 200 counts as success. A null response or any other code shows an alert and
        // leaves the current rows, including the loading row, unchanged.
        if (response != null && response.getResponseCode() == 200) {
            JSONObject jsonObject = response.getObject();

            // Replaces any earlier lot list with the parsed reply.
            m_ParkingLotsPricesList = ParkingLotPrice.List.fromJSON(jsonObject);

            buildContentList();
        } else {
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            messageAlert.setMessage("Sorry, unable to connect to the server. Please check your connection. (available_lots)");
            // A null click listener means the button just closes the dialog.
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
            messageAlert.show();
        }
    }

    protected void buildContentList() {
        // Rebuilds every row from scratch in this order: tout, 20 spacing, map entry, 10 spacing,
        // lot rows, 30 spacing. For 3 lots the middle is row, 4, row, 4, row.
        m_ContentList.clear();

        if (m_GameEvent.isNFL()) {
            m_ContentList.add(new TicketsAvailableListPrimaryToutListItemView.Item(m_GameEvent, m_TicketType));
        } else {
            m_ContentList.add(new TicketsAvailableListOtherPrimaryToutListItemView.Item(m_GameEvent, m_TicketType));
        }
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

        // A null or empty lot list shows a single message row, with no map entry.
        if (m_ParkingLotsPricesList != null && m_ParkingLotsPricesList.size() > 0) {
            m_ContentList.add(new ExploreMapEntryItem(Tag.Map, R.drawable.explore_home_button_stadium_maps));
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));

            for (int index = 0; index < m_ParkingLotsPricesList.size(); ++index) {
                // Only ticket type 2 adds lot rows. Other types still get the map entry and the
                // 4-unit spacers, but no lot rows.
                switch (m_TicketType) {
                    case 2:
                        m_ContentList.add(new AvailableParkListItemView.Item(m_ParkingLotsPricesList.get(index)));
                        break;

                    default:
                        break;
                }
                // The spacer goes only between rows, so none follows the last lot.
                if (index < m_ParkingLotsPricesList.size() - 1) {
                    m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
                }
            }
        } else {
            m_ContentList.add(new AvailableDetailListItemView.Item("There are no passes available"));
        }
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));

        m_ListAdaptor.Update(m_ContentList);
        m_ListAdaptor.notifyDataSetChanged();

        // Re-lays out at the panel's current size so the new rows are placed without waiting for a
        // layout pass.
        doLayout(getWidth(), getHeight());
    }

    @Override
    public void onClick(View v) {
        // Routes a click by the view's tag. Lot rows tag themselves with their ParkingLotPrice in
        // update, and an Integer equal to Tag.Map opens the parking map.
        Object oTag = v.getTag();

        if (oTag != null) {
            if (oTag instanceof ParkingLotPrice) {
                checkLot((ParkingLotPrice) oTag);
            } else if (oTag instanceof Integer && (Integer) oTag == Tag.Map) {
                Meridian meridian = Meridian.getInstance();

                Meridian.MeridianMap parkingMap = meridian.getParkingLevelMap();

                // Nothing happens if no parking level map is available.
                if (parkingMap != null) {
                    pushContentPanel(new ExploreMapsPanel(getContext(), parkingMap.getId()));
                }
            }
        }
    }

    protected void checkLot(ParkingLotPrice lotPrices) {
        // Remembered before the request so the response handlers know which lot was checked.
        m_LotPricesDetail = lotPrices;
        com.cynetor.stadium.data.Environments.Environment env = Environments.getInstance().getEnvironment();
        String accessHost = (env != null) ? env.getAccessHost() : null;
        OAuth userAuth = User.getInstance().getUserAuthProvider();

        if ((accessHost != null) && (userAuth != null)) {
            // Builds "<access host>events/<event uuid>/lots/<lot uuid>". As in loadAvailable, a
            // missing host or auth means the tap does nothing.
            String loadUrl = String.format("%sevents/%s/lots/%s", accessHost, m_GameEvent.getEventUUID(), m_LotPricesDetail.getLotUUID());

            m_CheckRequest = new Http.JsonRequest(loadUrl, userAuth,
                    new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            didLoad(response);
                        }
                    }
            );
            Requests.getInstance().getQueue().add(m_CheckRequest);
        }

    }

    /**
     * Only the status code is used; the response body is ignored. A 200 pushes the purchase panel
     * for the remembered lot, and anything else goes to onCheckLotFailed.
     */
    protected void didLoad(Http.ObjectQueryResponse response) {
        m_CheckRequest = null;
        if (response != null && response.getResponseCode() == 200) {
            pushContentPanel(new TicketPurchaseDetailPanel(getContext(), m_LotPricesDetail, m_GameEvent, m_TicketType, null));
        } else {
            onCheckLotFailed();
        }
    }

    /**
     * Tells the user the lot is gone. All list changes happen only after the OK button is pressed.
     */
    private void onCheckLotFailed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = "Sorry, there are no longer any passes available for this lot.";
        alert.setTitle(title);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            if (m_ParkingLotsPricesList != null) {
                // Drops the failed lot locally. When no lots remain, the event is also removed
                // from ParkingLots' available events and the panel closes; otherwise the rows are
                // rebuilt without that lot.
                m_ParkingLotsPricesList.remove(m_LotPricesDetail);
                m_LotPricesDetail = null;

                if (m_ParkingLotsPricesList.size() == 0) {
                    ParkingLots.getInstance().removeAvailEvent(m_GameEvent.getEventUUID());
                    popContentPanel();
                } else {
                    buildContentList();
                }
            }
            }
        });

        alert.show();
    }

    /**
     * Map-entry row whose getType returns 5, distinct from the 2, 3 and 4 returned by the tout,
     * lot and message items in this file.
     */
    private static class ExploreMapEntryItem extends ListItem.ExploreMapEntryListItemView.Item {
        public ExploreMapEntryItem(int iId, int iconId) {
            super(iId, iconId);
        }

        public int getType() {
            return 5;
        }
    }

    /**
     * Tout for non-NFL events. It shows either home and guest logos around a VS label, or a single
     * event image, both loaded from URLs.
     */
    public static class TicketsAvailableListOtherPrimaryToutListItemView extends ListViewAdapter.ListItemView {
        protected int m_TicketType = 0;
        protected ImageView m_BackImageView;
        protected ImageControl m_ImageControl;
        protected ImageControl m_HomeImageControl;
        protected TextView m_VSView;
        protected ImageControl m_GuestImageControl;
        protected TextView m_HeadingView;
        protected TextView m_EventNameView;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;

        /**
         * Row height is width times this ratio, so a width of 800 gives a height of 500.
         */
        protected float m_ContentHeightRatio = 0.625f;
        protected int m_OuterGutterX = 20;
        protected int m_OuterGutterY = 20;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 10;

        private static class Item extends ListViewAdapter.BaseDataType {
            public GameEvents.GameEvent m_GameEvent = null;
            public int m_TicketType = 0;

            public Item(GameEvents.GameEvent ge, int ticketType) {
                m_GameEvent = ge;
                m_TicketType = ticketType;
            }

            /**
             * Same type number as the NFL tout item; the two items are never added to the same
             * list.
             */
            public int getType() {
                return 2;
            }

            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new TicketsAvailableListOtherPrimaryToutListItemView(context, m_TicketType);
            }
        }

        public TicketsAvailableListOtherPrimaryToutListItemView(Context context, int ticketType) {
            super(context);
            m_TicketType = ticketType;

            // Type 1 uses the tickets background, and every other type uses the parking one.
            m_BackImageView = Utils.Icon.create(this, (m_TicketType == 1) ? (R.drawable.tickets_list) : R.drawable.parking_list, ImageView.ScaleType.CENTER_CROP);

            m_ImageControl = ImageControl.create(this);
            m_HomeImageControl = ImageControl.create(this);
            m_VSView = Utils.Label.create(this, "VS", 24, -1, 16);
            m_GuestImageControl = ImageControl.create(this);

            m_EventNameView = Utils.Label.create(this, "", 24, -1, 16, 17, true);
            m_TitleView = Utils.Label.create(this, "", 32, -1, 6);
            m_DescriptionView = Utils.Label.create(this, "", 20, -855310, 6, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // layout the background image
            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);

            // outer gutter around contents
            y += Screen.ddpY(m_OuterGutterY);
            h = Math.max(h - Screen.ddpY(m_OuterGutterY), 0);

            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2, 0);

            // The logo band takes a third of the remaining height: for h = 480, the text starts
            // 160 pixels lower.
            int iconWrapSize = h / 3;
            int innerGutterX = Screen.ddpX(15);

            // Logos use a fixed scaled 80 by 80 size, independent of the band height.
            int iconWidth = Screen.ddpX(80);
            int iconHeight = Screen.ddpY(80);

            // calculate sizes
            m_VSView.measure(0, 0);
            int vsH = m_VSView.getMeasuredHeight();
            int vsW = m_VSView.getMeasuredWidth();

            // vs logo
            int vsX = x + (w - vsW) / 2;
            int vsY = y + (iconHeight - vsH) / 2;

            m_VSView.layout(vsX, vsY, vsX + vsW, vsY + vsH);

            m_HomeImageControl.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
            int homeIconH = m_HomeImageControl.getMeasuredHeight();
            int homeIconW = m_HomeImageControl.getMeasuredWidth();

            // screen home logo
            int homeIconX = vsX - innerGutterX - homeIconW;
            int homeIconY = y;

            m_HomeImageControl.layout(homeIconX, homeIconY, homeIconX + homeIconW, homeIconY + homeIconH);

            m_GuestImageControl.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
            int guestIconH = m_GuestImageControl.getMeasuredHeight();
            int guestIconW = m_GuestImageControl.getMeasuredWidth();

            // guest logo
            int guestIconX = vsX + vsW + innerGutterX;
            int guestIconY = y;

            m_GuestImageControl.layout(guestIconX, guestIconY, guestIconX + guestIconW, guestIconY + guestIconH);

            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY));
            int IconH = m_ImageControl.getMeasuredHeight();
            int IconW = m_ImageControl.getMeasuredWidth();

            // centered event logo
            int IconX = x + (w - IconW) / 2;
            int IconY = y;

            m_ImageControl.layout(IconX, IconY, IconX + IconW, IconY + IconH);

            y += iconWrapSize;
            h = Math.max(h - iconWrapSize, 0);

            // A height spec of 0 is UNSPECIFIED, so the label takes its natural height, capped at
            // the content width.
            m_EventNameView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int eH = m_EventNameView.getMeasuredHeight();
            int eW = m_EventNameView.getMeasuredWidth();

            // event name
            int eX = x + (w - eW) / 2;

            m_EventNameView.layout(eX, y, eX + eW, y + eH);

            // The remaining height shrinks by the event name so the date and time block is
            // centered in what is left below.
            h = Math.max(h - eH, 0);

            y += eH;

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int titleW = m_TitleView.getMeasuredWidth();

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int descrH = m_DescriptionView.getMeasuredHeight();
            int descrW = m_DescriptionView.getMeasuredWidth();

            // calculate the top of the text block
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            // The block height counts an inner gutter. For h = 200, title 40, gutter 10 and
            // description 30, textY = y + 60.
            int textH = titleH + innerGutterY + descrH;
            int textY = y + (h - textH) / 2;
            int titleX = x + (w - titleW) / 2;

            // layout the text
            m_TitleView.layout(titleX, textY, titleX + titleW, textY + titleH);
            textY += titleH;

            int descrX = x + (w - descrW) / 2;

            m_DescriptionView.layout(descrX, textY, descrX + descrW, textY + descrH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof Item) {
                    Item item = (Item) data;

                    GameEvents.GameEvent gameEvent = item.m_GameEvent;
                    if (gameEvent != null) {
                        String home = gameEvent.getUrlHomeTeamLogo();
                        String guest = gameEvent.getUrlAwayTeamLogo();

                        // Both logo URLs must be non-empty to show the VS layout; otherwise the
                        // event image is built from the environment's event URL.
                        if (home != null && home.length() > 0 && guest != null && guest.length() > 0) {
                            m_VSView.setVisibility(VISIBLE);
                            m_HomeImageControl.setVisibility(VISIBLE);
                            m_GuestImageControl.setVisibility(VISIBLE);
                            m_ImageControl.setVisibility(GONE);

                            m_HomeImageControl.update(home);
                            m_GuestImageControl.update(guest);

                        } else {
                            m_VSView.setVisibility(GONE);
                            m_HomeImageControl.setVisibility(GONE);
                            m_GuestImageControl.setVisibility(GONE);
                            m_ImageControl.setVisibility(VISIBLE);

                            Environments.Environment env = Environments.getInstance().getEnvironment();
                            if (env != null) {
                                String eventUrl = env.getEventUrl();
                                // The image URL is the event URL followed by the event UUID and
                                // "/event_lists_logo_80x80.webp"; with no environment the image is
                                // left as it was.
                                String eventImageUrl = eventUrl + gameEvent.getEventUUID() + "/event_lists_logo_80x80.webp";

                                m_ImageControl.update(eventImageUrl);
                            }
                        }
                    }

                    m_EventNameView.setText(item.m_GameEvent.getEventName());

                    m_TitleView.setText(item.m_GameEvent.getDateString());

                    String ts = item.m_GameEvent.getTimeString();

                    // A non-empty time is prefixed with "@", so "7:30" shows as "@7:30", and a
                    // null or empty time shows nothing.
                    if (ts != null && !ts.equals("")) {
                        ts = "@" + ts;
                    } else {
                        ts = "";
                    }

                    m_DescriptionView.setText(ts);

                    // Layout runs again because the visible controls and text sizes may have
                    // changed.
                    doLayout();
                }
            }
        }
    }

    /**
     * Tout for NFL events, using team logo bitmaps from Game.Team rather than URLs.
     */
    public static class TicketsAvailableListPrimaryToutListItemView extends ListViewAdapter.ListItemView {
        protected int m_TicketType = 0;
        protected ImageView m_BackImageView;
        protected ImageView m_HomeIconView;
        protected TextView m_VSView;
        protected ImageView m_GuestIconView;
        protected TextView m_HeadingView;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;

        protected float m_ContentHeightRatio = 0.625f;
        protected int m_OuterGutterX = 20;
        protected int m_OuterGutterY = 20;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 10;

        private static class Item extends ListViewAdapter.BaseDataType {
            public GameEvents.GameEvent m_GameEvent = null;
            public int m_TicketType = 0;

            public Item(GameEvents.GameEvent ge, int ticketType) {
                m_GameEvent = ge;
                m_TicketType = ticketType;
            }

            public int getType() {
                return 2;
            }

            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
                return new TicketsAvailableListPrimaryToutListItemView(context, m_TicketType);
            }
        }

        public TicketsAvailableListPrimaryToutListItemView(Context context, int ticketType) {
            super(context);
            m_TicketType = ticketType;

            m_BackImageView = Utils.Icon.create(this, (m_TicketType == 1) ? (R.drawable.tickets_list) : R.drawable.parking_list, ImageView.ScaleType.CENTER_CROP);

            m_HomeIconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
            m_VSView = Utils.Label.create(this, "VS", 24, -1, 16);
            m_GuestIconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);

            m_TitleView = Utils.Label.create(this, "", 32, -1, 6);
            m_DescriptionView = Utils.Label.create(this, "", 20, -855310, 6, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // layout the background image
            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);

            // outer gutter around contents
            y += Screen.ddpY(m_OuterGutterY);
            h = Math.max(h - Screen.ddpY(m_OuterGutterY), 0);

            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2, 0);

            // Here the logo band takes half the remaining height, and the logos scale with it.
            int iconWrapSize = h / 2;

            // calculate sizes
            m_HomeIconView.measure(MeasureSpec.makeMeasureSpec(iconWrapSize, MeasureSpec.EXACTLY), 0);
            int homeIconH = m_HomeIconView.getMeasuredHeight();
            int homeIconW = m_HomeIconView.getMeasuredWidth();

            m_GuestIconView.measure(MeasureSpec.makeMeasureSpec(iconWrapSize, MeasureSpec.EXACTLY), 0);
            int guestIconH = m_GuestIconView.getMeasuredHeight();
            int guestIconW = m_GuestIconView.getMeasuredWidth();

            m_VSView.measure(0, 0);
            int vsH = m_VSView.getMeasuredHeight();
            int vsW = m_VSView.getMeasuredWidth();

            // vs logo
            int vsX = x + (w - vsW) / 2;
            // VS and both logos are centered vertically within the band, with the logos an inner
            // gutter away from VS on each side.
            int vsY = y + (iconWrapSize - vsH) / 2;

            m_VSView.layout(vsX, vsY, vsX + vsW, vsY + vsH);

            // screen home logo
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            int homeIconX = vsX - innerGutterX - homeIconW;
            int homeIconY = y + (iconWrapSize - homeIconH) / 2;

            m_HomeIconView.layout(homeIconX, homeIconY, homeIconX + homeIconW, homeIconY + homeIconH);

            // guest logo
            int guestIconX = vsX + vsW + innerGutterX;
            int guestIconY = y + (iconWrapSize - guestIconH) / 2;

            m_GuestIconView.layout(guestIconX, guestIconY, guestIconX + guestIconW, guestIconY + guestIconH);

            y += iconWrapSize;
            h = Math.max(h - iconWrapSize, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int titleW = m_TitleView.getMeasuredWidth();

            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int descrH = m_DescriptionView.getMeasuredHeight();
            int descrW = m_DescriptionView.getMeasuredWidth();

            // calculate the top of the text block
            int innerGutterY = Screen.ddpY(m_InnerGutterY);
            int textH = titleH + innerGutterY + descrH;
            int textY = y + (h - textH) / 2;
            int titleX = x + (w - titleW) / 2;

            // layout the text
            m_TitleView.layout(titleX, textY, titleX + titleW, textY + titleH);
            textY += titleH;

            int descrX = x + (w - descrW) / 2;

            m_DescriptionView.layout(descrX, textY, descrX + descrW, textY + descrH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof TicketsAvailableListPrimaryToutListItemView.Item) {
                    TicketsAvailableListPrimaryToutListItemView.Item item = (TicketsAvailableListPrimaryToutListItemView.Item) data;
                    Game.Team homeTeam = item.m_GameEvent.getHomeTeam();
                    Game.Team awayTeam = item.m_GameEvent.getAwayTeam();

                    // A missing team sets a null bitmap, clearing any logo left from a reused
                    // view.
                    m_HomeIconView.setImageBitmap((homeTeam != null) ? (homeTeam.getLogo(getContext())) : (null));
                    m_GuestIconView.setImageBitmap((awayTeam != null) ? (awayTeam.getLogo(getContext())) : (null));
                    m_TitleView.setText(item.m_GameEvent.getDateString());
                    // Shown as "<short name> @ <time>".
                    m_DescriptionView.setText(String.format("%s @ %s", item.m_GameEvent.getShortName(), item.m_GameEvent.getTimeString()));

                    doLayout();
                }
            }
        }
    }

    /**
     * One lot row: a rounded panel with the lot type image, the lot name, the price and an arrow.
     * A count badge is also built but is hidden in update.
     */
    public static class AvailableParkListItemView extends ListViewAdapter.ListItemView {
        protected Item m_Item;
        protected RoundedCornerControl m_BackPanel;
        protected RoundedCornerControl m_CountBackPanel;
        protected CornerTriangleControl m_CountEdges;
        protected TextView m_CountView;
        protected ImageView m_IconView;
        protected TextView m_ParkingValueView;
        protected TextView m_DistanceValueView;
        protected ImageView m_ArrowView;
        protected int m_BackPanelRadius = 5;
        /**
         * Base row height, passed through Utils.AppView.getViewHeight and Screen.ddpY in
         * onMeasure.
         */
        protected int m_ContentH = 136;
        protected int m_OutsideGutterX = 10;
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 20;
        protected int m_InnerGutterX = 10;
        protected int m_InnerGutterY = 0;

        private static class Item extends ListViewAdapter.BaseDataType {
            public ParkingLotPrice m_ParkingLotsPrices;

            public Item(ParkingLotPrice parkingLotPrices) {
                m_ParkingLotsPrices = parkingLotPrices;
            }

            public int getType() {
                return 3;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new AvailableParkListItemView(context, listener);
            }
        }

        public AvailableParkListItemView(Context context, OnClickListener listner) {
            super(context);
            m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, -1);
            m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, -65536);
            m_CountBackPanel.setGradientColors(-4587520, -7929856);          // gradiant
            m_CountEdges = CornerTriangleControl.create(this, -12318710, 0, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT);

            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

            m_CountView = Utils.Label.create(this, "", 16, -1, 16);
            // The image is a child of the back panel, not of the row, so its layout coordinates
            // are relative to that panel.
            m_IconView = Utils.Icon.create(m_BackPanel, ImageView.ScaleType.FIT_XY);
            m_ParkingValueView = Utils.Label.create(this, "", 28, -15132391, 6, 17);
            m_DistanceValueView = Utils.Label.create(this, "", 28, -15132391, 6, 17);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            // The listener is the one passed to Item.create, which the panel's clicks rely on.
            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            x += Screen.ddpX(m_OutsideGutterX);
            w = Math.max(w - Screen.ddpX(m_OutsideGutterX) * 2, 0);

            int rounding = Screen.ddpX(m_BackPanelRadius);
            m_CountView.measure(0, 0);
            // The badge is the count text plus one corner radius of padding on each side.
            int countW = m_CountView.getMeasuredWidth() + (rounding * 2);
            int countH = m_CountView.getMeasuredHeight() + (rounding * 2);

            // The badge sticks a quarter of its height past the right edge of the panel: for x =
            // 10, w = 780, countW = 60 and countH = 40, countX = 740.
            int countX = x + w - countW + (countH / 4);
            m_CountBackPanel.layout(countX, y, countX + countW, y + countH);
            m_CountView.layout(countX + rounding, y + rounding, countX + countW - rounding, y + countH - rounding);

            // subtract out the edges from the center count panel
            m_CountEdges.setTriangleHeight(countH / 4);
            m_CountEdges.layout(countX - (countH / 4), y, countX + countW, y + countH + (countH / 4));

            // The back panel starts a quarter badge height lower, so the badge overlaps its top
            // edge.
            y += (countH / 4);
            h -= (countH / 4);

            m_BackPanel.layout(x, y, x + w, y + h);
            m_IconView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            // Laid out at 0,0 within the back panel, filling its width and height.
            m_IconView.layout(0, 0, w, h);

            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2, 0);

            y += Screen.ddpY(m_OuterGutterY);
            h = Math.max(h - Screen.ddpY(m_OuterGutterY), 0);

            int x1 = x;
            int w1 = w;

            m_ParkingValueView.measure(0, 0);
            int parkValueH = m_ParkingValueView.getMeasuredHeight();

            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();

            int arrowX = x1 + w1 - (arrowW);
            // The arrow is centered on the full row height, not on the shrunken text area.
            int arrowY = (contentHeight / 2) - (arrowH / 2);
            m_ArrowView.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);

            // The name and price are inset by the arrow's width on both sides, so they stay
            // centered and clear of the arrow.
            x1 += arrowW;
            w1 = Math.max(w1 - (arrowW * 2), 0);

            m_ParkingValueView.layout(x1, y, x1 + w1, y + parkValueH);

            y += parkValueH;
            h = Math.max(h - parkValueH, 0);

            int dx = x + h;
            int dw = Math.max(w - h, 0);

            m_DistanceValueView.measure(0, 0);
            int distanceValueH = m_DistanceValueView.getMeasuredHeight();
            // The price is placed half a name-height below the bottom of the name: a name at y =
            // 30 with height 40 puts it at y = 90.
            int valueY = y + (parkValueH / 2);
            m_DistanceValueView.layout(x1, valueY, x1 + w1, valueY + distanceValueH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof Item) {
                    int parkingLotType;

                    m_Item = (Item) data;
                    // The tag is what onClick casts back to ParkingLotPrice to start the lot
                    // check.
                    setTag(m_Item.m_ParkingLotsPrices);

                    // Falls back to type 0 when the item has no price data.
                    if (m_Item != null && m_Item.m_ParkingLotsPrices != null) {
                        parkingLotType = m_Item.m_ParkingLotsPrices.getParkingLotType();
                    } else {
                        parkingLotType = 0;
                    }

                    int parkingImageId = Tickets.Ticket.ParkingLotType.getListImageId(parkingLotType);

                    m_IconView.setImageResource(parkingImageId);

                    int type = m_Item.m_ParkingLotsPrices.getParkingLotType();
                    String lotName = Tickets.Ticket.ParkingLotType.getName(type);
                    String s;


                    // A known lot type gives "<type name> Lot <section>"; otherwise the lot's own
                    // name is used.
                    if (lotName != null) {
                        s = String.format("%s Lot %s", lotName, m_Item.m_ParkingLotsPrices.getParkingLotSection());
                    }
                    else {
                        s = m_Item.m_ParkingLotsPrices.getName();
                    }

                    m_ParkingValueView.setText(s);
                    // The second label shows the formatted price.
                    m_DistanceValueView.setText(Utils.Str.formatPrice(m_Item.m_ParkingLotsPrices.getPrice()));

                    // Always GONE, so the count badge and its edges never show.
                    int visability = View.GONE;

                    m_CountView.setVisibility(visability);
                    m_CountEdges.setVisibility(visability);
                    m_CountBackPanel.setVisibility(visability);

                    doLayout(getWidth(), getHeight());
                }
            }
        }
    }

    /**
     * Single centered text row, used for the loading placeholder and the "no passes" message.
     */
    public static class AvailableDetailListItemView extends ListViewAdapter.ListItemView {
        private static class Item extends ListViewAdapter.BaseDataType {
            public String m_Title;

            public Item(String title) {
                m_Title = title;
            }

            public int getType() {
                return 4;
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new AvailableDetailListItemView(context);
            }
        }

        protected static final int m_OuterGutterX = 10;
        protected TextView m_TitleView;

        public AvailableDetailListItemView(Context context) {
            super(context);
            m_TitleView = Utils.Label.create(this, "", 24, -15132391, 16, 17, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int maxTitleW = Math.max(contentWidth - outerGutterX * 2, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), 0);
            int contentHeight = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0;
            int y = 0;
            int w = contentWidth;

            //  outer gutter around contents
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            // Measured EXACTLY to the gutter-inset width, so the label spans that width.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();

            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data != null) {
                if (data instanceof AvailableDetailListItemView.Item) {
                    AvailableDetailListItemView.Item item = (AvailableDetailListItemView.Item) data;

                    // Sets the message text, then re-lays out at the current size so the row
                    // reflects it at once.
                    m_TitleView.setText(item.m_Title);

                    doLayout(getWidth(), getHeight());
                }
            }
        }
    }
}
