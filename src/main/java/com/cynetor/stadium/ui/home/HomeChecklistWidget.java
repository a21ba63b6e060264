/*
 * A home-screen row that shows a checkbox icon, a title and a right-hand arrow, whose text and
 * checked state reflect one piece of app status chosen by `type`. activate registers the one
 * listener that matches the type on its singleton, then calls update(); deactivate removes that
 * same listener. Each listener callback calls update(), which builds an ItemViewData through the
 * matching static create…ItemViewData method and redraws. When the row is used in a list,
 * ChecklistItem creates the widget and update(BaseDataType) applies a precomputed ItemViewData
 * instead. `type` must be set before activate and stay unchanged until deactivate, because both
 * branch on it.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Device;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

/**
 * HomeChecklistWidget
 */

public class HomeChecklistWidget extends HomePanelWidget implements ListViewAdapter.ListItemInterface {

    private TextView m_TitleView;
    private ImageView m_CheckedView;
    private ImageView m_ArrowView;
    /**
     * Row height is this fraction of the measured width: a width of 1000 gives a height of 200.
     */
    private double m_HeightRatio = 0.20;
    /**
     * Selects the status source that activate watches and the builder that update() uses; UNKNOWN
     * matches no branch, so no listener is registered and update() leaves the views unchanged.
     */
    public HomeChecklistType type = HomeChecklistType.UNKNOWN;

    /**
     * Shared by TICKET and PARKING rows; any status change rebuilds the row from the current
     * ticket counts.
     */
    private DataActivity.Listener ticketsListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            HomeChecklistWidget.this.update();
        }
    };
    private User.Listener userListener = new User.Listener() {
        @Override
        public void onCreditCardChanged() {
            HomeChecklistWidget.this.update();
        }
    };
    /**
     * Serves both LOYALTY and MY_INFO rows, so either callback refreshes the row whichever of the
     * two types it has.
     */
    private Settings.Listener settingsListener = new Settings.Listener() {
        @Override
        public void onFaithfulEmailChanged() {
            HomeChecklistWidget.this.update();
        }

        @Override
        public void onMyInfoDataStatusChanged() {
            HomeChecklistWidget.this.update();
        }
    };
    /**
     * Serves both BLUETOOTH and LOCATION_SERVICES rows; both callbacks refresh regardless of which
     * one the row shows.
     */
    private Device.Listener deviceListener = new Device.Listener() {
        @Override
        public void onBluetoothStatusChanged() {
            HomeChecklistWidget.this.update();
        }

        @Override
        public void onLocationOnOffStatusChanged() {
            HomeChecklistWidget.this.update();
        }
    };
    private Tracker.Listener trackerListener = new Tracker.Listener() {
        @Override
        public void onStatusChanged() {
            HomeChecklistWidget.this.update();
        }
    };

    // **
    // ** constructors
    // **
    /**
     * HomeChecklistWidget
     */
    public HomeChecklistWidget(Context context) {
        super(context);
        m_BackView = Utils.Layer.create(this); m_Radius = 3;
        // Starts with empty text; the title and the checkbox image are only filled in by update().
        m_TitleView = Utils.Label.create(this, "", 24, 0xff595959);
        m_CheckedView = Utils.Icon.create(this);
        // The arrow image is fixed, while the checkbox image is swapped by update() according to
        // the checked state.
        m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
    }

    // **
    // ** protected methods
    // **
    /**
     * onMeasure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measure must run first so getMeasuredWidth() has a value; the height it
        // measured is then replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int contentWidth = super.getMeasuredWidth();
        // The cast truncates: a width of 1001 gives 200.2, stored as 200.
        int contentHeight = (int)(contentWidth * m_HeightRatio);

        setMeasuredDimension(contentWidth, contentHeight);
    }

    /**
     * layoutInFrame
     */
    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {

        // background
        m_BackView.layout(x, y, x+w, y+h);

        // checked
        int innerGutterX = x;
        // The gutter equals the frame's x offset, so the checkbox starts at twice x: with x = 10
        // it starts at 20.
        int checkedX = x + innerGutterX;
        // Measuring with 0 specs (UNSPECIFIED) makes the view report its natural image size before
        // it is placed.
        m_CheckedView.measure(0, 0);

        int checkedW = m_CheckedView.getMeasuredWidth();
        int checkedH = m_CheckedView.getMeasuredHeight();
        // Centred on h alone, not offset by y: with h = 200 and a 30-pixel icon the top is 85.
        int checkedY = (h/2 - checkedH/2);

        m_CheckedView.layout(checkedX, checkedY, checkedX+checkedW, checkedY+checkedH);

        // title
        int titleX = checkedX + (checkedW + innerGutterX);
        // The title starts after the checkbox plus another gutter: with x = 10 and a 30-wide
        // checkbox, 20 + 30 + 10 = 60.
        m_TitleView.measure(0, 0);

        int titleW = m_TitleView.getMeasuredWidth();
        int titleH = m_TitleView.getMeasuredHeight();
        int titleY = (h/2 - titleH/2);

        m_TitleView.layout(titleX, titleY, titleX+titleW, titleY+titleH);

        // arrow
        m_ArrowView.measure(0, 0);

        int arrowW = m_ArrowView.getMeasuredWidth();
        int arrowH = m_ArrowView.getMeasuredHeight();
        // Right-aligned against w without the x offset: with w = 500 and an 8-wide arrow it starts
        // at 492.
        int arrowX = w - arrowW;
        int arrowY = ((h/2)-(arrowH/2));

        m_ArrowView.layout(arrowX, arrowY, arrowX+arrowW, arrowY+arrowH);
    }

    // **
    // ** ListItemInterface
    // **
    /**
     * ListItemInterface::getView
     */
    @Override
    public View getView() {
        // The widget itself serves as the list row view.
        return this;
    }

    /**
     * ListItemInterface::setData
     */
    @Override
    public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener) {
        super.setData(contentData, envUrl, baseWidth, baseHeight, listener);
    }

    // **
    // ** public methods
    // **
    @Override
    public void activate() {
        // At most one listener is added, chosen by type; a null singleton is skipped silently, and
        // the closing update() shows the current state straight away instead of waiting for the
        // first change.
        super.activate();
        if (type == HomeChecklistType.TICKET || type == HomeChecklistType.PARKING) {
            if (Tickets.getInstance() != null)
                Tickets.getInstance().addListener(ticketsListener);
        }
        else if (type == HomeChecklistType.CREDIT_CARD) {
            if (User.getInstance() != null)
                User.getInstance().addListener(userListener);
        }
        else if (type == HomeChecklistType.LOYALTY || type == HomeChecklistType.MY_INFO) {
            if (Settings.getInstance() != null)
                Settings.getInstance().addListener(settingsListener);
        }
        else if (type == HomeChecklistType.BLUETOOTH || type == HomeChecklistType.LOCATION_SERVICES) {
            if (Device.getInstance() != null)
                Device.getInstance().addListener(deviceListener);
        }
        else if (type == HomeChecklistType.TRACK_ME) {
            if (Tracker.getInstance() != null)
                Tracker.getInstance().addListener(trackerListener);
        }
        update();
    }

    @Override
    public void deactivate() {
        // Mirrors activate branch for branch, so it only removes the listener that was added if
        // type has the same value as it had then.
        super.deactivate();
        if (type == HomeChecklistType.TICKET || type == HomeChecklistType.PARKING) {
            if (Tickets.getInstance() != null)
                Tickets.getInstance().removeListener(ticketsListener);
        }
        else if (type == HomeChecklistType.CREDIT_CARD) {
            if (User.getInstance() != null)
                User.getInstance().removeListener(userListener);
        }
        else if (type == HomeChecklistType.LOYALTY || type == HomeChecklistType.MY_INFO) {
            if (Settings.getInstance() != null)
                Settings.getInstance().removeListener(settingsListener);
        }
        else if (type == HomeChecklistType.BLUETOOTH || type == HomeChecklistType.LOCATION_SERVICES) {
            if (Device.getInstance() != null)
                Device.getInstance().removeListener(deviceListener);
        }
        else if (type == HomeChecklistType.TRACK_ME) {
            if (Tracker.getInstance() != null)
                Tracker.getInstance().removeListener(trackerListener);
        }
    }

    @Override
    public void update(ListViewAdapter.BaseDataType data) {
        // data must be a ChecklistItem or the cast throws; the row's content is applied through
        // setData first, then its precomputed view data, and type is not consulted.
        ChecklistItem item = (ChecklistItem) data;
        ItemViewData ivd = item.m_DataItem;
        setData(item.data, item.envUrl, item.baseWidth, item.baseHeight, item.listener);
        update(ivd);
    }

    @Override
    public void update() {
        // The four if/else pairs are independent, but since type holds one value at most one
        // builder runs; UNKNOWN leaves ivd null.
        ItemViewData ivd = null;
        if ((type == HomeChecklistType.TICKET))
            ivd = createTicketItemViewData();
        else if ((type == HomeChecklistType.PARKING))
            ivd = createParkingItemViewData();

        if ((type == HomeChecklistType.CREDIT_CARD))
            ivd = createCreditCardItemViewData();
        else if ((type == HomeChecklistType.MY_INFO))
            ivd = createMyInfoItemViewData();

        if ((type == HomeChecklistType.LOYALTY))
            ivd = createLoyaltyItemViewData();
        else if ((type == HomeChecklistType.TRACK_ME))
            ivd = createTrackMeViewData();

        if ((type == HomeChecklistType.BLUETOOTH))
            ivd = createBluetoothItemViewData();
        else if ((type == HomeChecklistType.LOCATION_SERVICES))
            ivd = createLocationServicesItemViewData();

        // With no view data the title, icon and layout stay as they were.
        if (ivd != null) {
            m_TitleView.setText(ivd.m_Title);
            int checkedIcon = (ivd.m_Checked? R.drawable.checkbox_on_30 : R.drawable.checkbox_off_32);
            m_CheckedView.setImageResource(checkedIcon);

            // Layout is redone because the new title can change the measured label width.
            doLayout();
        }
    }

    /**
     * Same drawing as update() but with supplied data; a null ivd throws here because there is no
     * null check.
     */
    public void update(ItemViewData ivd) {
        m_TitleView.setText(ivd.m_Title);
        int checkedIcon = (ivd.m_Checked? R.drawable.checkbox_on_30 : R.drawable.checkbox_off_32);
        m_CheckedView.setImageResource(checkedIcon);

        doLayout();
    }

    // **
    // ** public static methods
    // **
    public static ItemViewData createTicketItemViewData() {
        // count stays 0 when either singleton is missing, which yields the unchecked "Tickets"
        // title.
        int count = 0;
        if (Tickets.getInstance() != null && GameEvents.getInstance() != null) {
            GameEvents.GameEvent ge = GameEvents.getInstance().getNextEvent();
            count = Tickets.getInstance().getTicketsCount(1, ge, Tickets.Ticket.TicketState.VALID);
        }
        String title = "Tickets"; boolean checked = false;
        if (count != 0) {
            // Pluralises by count: 1 gives "1 Ticket", 3 gives "3 Tickets"; any non-zero count
            // checks the box.
            title = String.format("%d %s", count, (count == 1? "Ticket" : "Tickets"));
            checked = true;
        }
        return (new ItemViewData(title, checked));
    }

    public static ItemViewData createParkingItemViewData() {
        int count = 0;
        if (Tickets.getInstance() != null && GameEvents.getInstance() != null) {
            GameEvents.GameEvent ge = GameEvents.getInstance().getNextEvent();
            // Same as the ticket count but with a different first argument; 2 gives "2 Parking
            // Passes".
            count = Tickets.getInstance().getTicketsCount(2, ge, Tickets.Ticket.TicketState.VALID);
        }
        String title = "Parking Passes"; boolean checked = false;
        if (count != 0) {
            title = String.format("%d Parking %s", count, (count == 1? "Pass" : "Passes"));
            checked = true;
        }
        return (new ItemViewData(title, checked));
    }

    public static ItemViewData createCreditCardItemViewData() {
        // Checked exactly when a credit card object is returned; the title never changes.
        User.CreditCard cc = (User.getInstance() != null ? User.getInstance().getCreditCard() : null);

        String title = "Payment Method";

        boolean checked = (cc != null);
        return (new ItemViewData(title, checked));
    }

    public static ItemViewData createMyInfoItemViewData() {
        boolean myInfoFilled = (Settings.getInstance() != null && Settings.getInstance().isMyInfoFilled());

        String title = "My Information";
        // One build target replaces the title at compile-time configuration; the checked state is
        // unaffected.
        if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY)
            title = "Update Billing Information";

        return (new ItemViewData(title,  myInfoFilled));
    }

    public static ItemViewData createLoyaltyItemViewData() {
        // Checked whenever the stored email is non-null, and the title switches between the
        // connected and connect wording on the same test.
        String loayltyEmail = (Settings.getInstance() != null ? Settings.getInstance().getNinersUserEmail() : null);

        String title ;
        if (loayltyEmail != null)
            title  = "Connected to Faithful 49";
        else
            title  = "Connect to Faithful 49";

        boolean checked = (loayltyEmail != null);
        return (new ItemViewData(title, checked));
    }
    public static ItemViewData createTrackMeViewData() {
        // Unchecked when the tracker singleton is absent.
        boolean on = (Tracker.getInstance() != null && Tracker.getInstance().isOn());
        String title = "Track Me";
        return (new ItemViewData(title, on));
    }

    public static ItemViewData createBluetoothItemViewData() {
        // Requires Bluetooth to be on; BLE support is only checked when MainActivity exists, so
        // without it the on state alone decides.
        boolean checked = Device.Bluetooth.isBluetoothOn();
        if (checked && MainActivity.getInstance() != null)
            checked = MainActivity.getInstance().isBLESupported();

        return (new ItemViewData("Bluetooth LE", checked));
    }

    public static ItemViewData createLocationServicesItemViewData() {
        // Checked state follows only the device location-services switch.
        boolean checked = Device.Location.isLocationServicesOn();
        return (new ItemViewData("Location Services", checked));
    }

    // **
    // ** public types
    // **
    /**
     * HomeChecklistType
     */
    public enum HomeChecklistType {

        /**
         * Each constant carries a string key that fromString matches case-insensitively.
         */
        UNKNOWN("unknown"),
        TICKET("home_checklist_tickets"),
        PARKING("home_checklist_parking"),
        CREDIT_CARD("home_checklist_creditcard"),
        MY_INFO("home_checklist_myinfo"),
        LOYALTY("home_checklist_faithful49"),
        TRACK_ME("home_checklist_track_me"),
        BLUETOOTH("home_checklist_bluetooth"),
        LOCATION_SERVICES("home_checklist_location_services");

        private final String name;

        HomeChecklistType(String s) {
            name = s;
        }

        /**
         * Returns null rather than UNKNOWN for null or unmatched text, so callers must handle
         * null; the text "unknown" maps to UNKNOWN.
         */
        public static HomeChecklistType fromString(String text) {
            if (text != null) {
                for (HomeChecklistType b : HomeChecklistType.values()) {
                    if (text.equalsIgnoreCase(b.name)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    /**
     * ChecklistItem
     */
    protected static class ChecklistItem extends WidgetHelper.Item {

        /**
         * Precomputed title and checked state that update(BaseDataType) applies to the row.
         */
        ItemViewData m_DataItem;

        public ChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            // The environment URL is always passed as null to the base item.
            super(contentData, null, baseWidth, baseHeight, listener);
            m_DataItem = dataItem;
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
            // Each call makes a fresh widget whose type is UNKNOWN, so its content comes only
            // through update(BaseDataType).
            return (new HomeChecklistWidget(context));
        }

        @Override
        public int getType() {
            // The base returns -1, while every subclass below returns 0.
            return -1;
        }
    }

    /**
     * TicketsChecklistItem
     */
    protected static class TicketsChecklistItem extends ChecklistItem {
        /**
         * Differs from ChecklistItem only by returning 0 from getType.
         */
        public TicketsChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * ParkingChecklistItem
     */
    protected static class ParkingChecklistItem extends ChecklistItem {
        /**
         * Like the other subclasses, only the getType value changes.
         */
        public ParkingChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * CreditCardChecklistItem
     */
    protected static class CreditCardChecklistItem extends ChecklistItem {
        public CreditCardChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * MyInfoChecklistItem
     */
    protected static class MyInfoChecklistItem extends ChecklistItem {
        public MyInfoChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * FaithfulChecklistItem
     */
    protected static class FaithfulChecklistItem extends ChecklistItem {
        public FaithfulChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * BluetoothChecklistItem
     */
    protected static class BluetoothChecklistItem extends ChecklistItem {
        public BluetoothChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * LocationServicesChecklistItem
     */
    protected static class LocationServicesChecklistItem extends ChecklistItem {
        public LocationServicesChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * TrackMeChecklistItem
     */
    protected static class TrackMeChecklistItem extends ChecklistItem {
        public TrackMeChecklistItem(ItemViewData dataItem, JSONObject contentData, double baseWidth, double baseHeight, Widget.ActionListener listener) {
            super(dataItem, contentData, baseWidth, baseHeight, listener);
        }

        @Override
        public int getType() {
            return 0;
        }
    }

    /**
     * ItemViewData
     */
    public static class ItemViewData {
        /**
         * Package-private, read directly by both update methods.
         */
        String m_Title;
        boolean m_Checked;

        public ItemViewData(String title, boolean checked) {
            m_Title = title;
            m_Checked = checked;
        }
    }
}
