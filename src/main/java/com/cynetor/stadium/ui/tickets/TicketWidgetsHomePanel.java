/*
 * Builds a scrolling home screen of ticket or parking-pass widgets from a JSON content panel, and
 * turns widget actions into sign-in, sign-out, refresh, scan, purchase and list flows. The type
 * given at construction (1 or 2) picks the content panel name, the singular and plural labels, and
 * whether parking-lot data is watched. activate registers listeners on the tickets, events and
 * configs singletons, plus parking lots for type 2, and each change calls initContent; deactivate
 * removes the same listeners, so the two calls must stay paired. Scanning runs through a chain of
 * popups (a pre-scan choice, then optional sign-in or account creation) before it pushes a scanner
 * panel. The scanner's listener records the scanned ticket, reports the result to analytics and
 * shows an alert.
 */
package com.cynetor.stadium.ui.tickets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.ui.controls.CornerTriangleControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.scanner.zxing.ZXingScannerPanel;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.ui.shared.WidgetsScrollPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketWidgetsHomePanel extends WidgetsScrollPanel implements Widget.ActionListener
{
    /**
     * Maps the panel type to the name of the content panel that create looks up in the config.
     */
    public static class TicketPanelType
    {
        /**
         * Type 2 gives "passes"; 1 and any other value fall back to "tickets", so an unexpected
         * type such as 0 still resolves to a panel name.
         */
        public static String getPanelName(int type)
        {
            String titlePrefix;
            switch (type)
            {
                case 1: {
                    titlePrefix = "tickets";
                } break;
                case 2: {
                    titlePrefix = "passes";
                } break;
                default: {
                    titlePrefix = "tickets";
                }
            }

            return titlePrefix;
        }
    }

    // 1 = tickets, 2 = parking passes
    protected int m_TicketType = 0;
    /**
     * One instance is registered with both GameEvents and Tickets in activate, so deactivate must
     * remove it from both.
     */
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            initContent();
        }
    };
    /**
     * Kept apart from m_DataListner because it is added and removed only when the panel shows
     * passes (type 2).
     */
    protected DataActivity.Listener m_ParkingLotsListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            initContent();
        }
    };
    /**
     * Registered only when the Configs singleton exists, so a config update rebuilds the widgets
     * from the new content.
     */
    protected Configs.Listener configsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            initContent();
        }
    };

    /**
     * Only a Uri param is kept, as the launch link; any other object, or null, leaves m_LaunchUrl
     * null. contentData may be null when create finds no config.
     */
    public TicketWidgetsHomePanel(Context context, JSONObject contentData, int type, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, Object param)
    {
        super(context, contentData, widgetsPanelListener);

        m_TicketType = type;

        if (param != null)
        {
            if (param instanceof Uri)
                m_LaunchUrl = (Uri)param;
        }
    }

    @Override
    public void activate()
    {
        super.activate();

        // Tickets are refreshed on every activation, whatever the type.
        Tickets.getInstance().refresh();
        // Parking-lot data is needed only for passes, where Event widgets check lot availability.
        if( m_TicketType == 2 ) {
            ParkingLots.getInstance().addListener(m_ParkingLotsListener);
            ParkingLots.getInstance().refreshAvailableEvents();
        }
        GameEvents.getInstance().addListener(m_DataListner);
        Tickets.getInstance().addListener(m_DataListner);
        if (Configs.getInstance() != null)
            Configs.getInstance().addListener(configsListener);
        // A transfer link (.../?batch=N) starts the accept flow of TicketsHomePanel, once.
        if (m_LaunchUrl != null) {
            // A throwaway TicketsHomePanel is built with this panel's type and link, just to run
            // its accept flow.
            new TicketsHomePanel(getContext(), m_TicketType, m_LaunchUrl).showAccept();
            m_LaunchUrl = null;
        }
    }

    @Override
    public void deactivate()
    {
        // Undoes activate, with the same null check and type test, so each listener is removed
        // exactly where it was added.
        super.deactivate();

        if (Configs.getInstance() != null)
            Configs.getInstance().removeListener(configsListener);
        if( m_TicketType == 2 ) {
            ParkingLots.getInstance().removeListener(m_ParkingLotsListener);
        }
        GameEvents.getInstance().removeListener(m_DataListner);
        Tickets.getInstance().removeListener(m_DataListner);
    }

    @Override
    protected void buildContent(JSONArray contentData, String contextUrl)
    {
        // Each array entry becomes one widget. The five ticket-specific types are built here; any
        // other type is passed to WidgetHelper.
        for (int i = 0; i < contentData.length(); i++)
        {
            JSONObject obj = contentData.optJSONObject(i);

            try {

                // Entries that are not JSON objects are skipped. A missing "type" key makes
                // getString throw, and the catch below drops only that entry.
                if(obj == null){
                    continue;
                }
                String widgetType = obj.getString("type");

                if(widgetType == null){
                    continue;
                }

                Widget widget = null;

                if(widgetType.equals("tickets_tout")) {
                    widget = new TicketsTout(getContext());
                }
                else if(widgetType.equals("event")){
                    widget = new TicketWidgetsHomePanel.Event(getContext());
                }
                else if(widgetType.equals("tickets_scan")){
                    widget = new TicketWidgetsHomePanel.TicketScan(getContext());
                }
                else if(widgetType.equals("tickets_account")){
                    widget = new TicketWidgetsHomePanel.TicketAccount(getContext());
                }
                else if(widgetType.equals("tickets_signedin_image")){
                    widget = new TicketWidgetsHomePanel.TicketSignedInImage(getContext());
                }

                if (widget != null)
                {
                    // Local widgets are given fixed base width and height values and updated at
                    // once, so their first state matches the current sign-in and ticket data.
                    widget.setData(obj, contextUrl, 320, 568, this);
                    widget.update();
                }
                else
                {
                    widget = WidgetHelper.createWidget(getContext(), obj, contextUrl, this);
                }

                // WidgetHelper can return null for a type it does not know, and such entries add
                // nothing.
                if (widget != null)
                    contentView.addView(widget);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Layout runs once, after every widget has been added.
        doLayout();
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action)
    {
        // Dispatches on the action name. Names not handled here go on to the panel's
        // widgetListener.
        CyneTorLog.d(this, "action: " + action.m_Name + " params: " + action.m_Params);

        if (action.m_Name.equals("tickets_signin"))
        {
            linkTMAccount();
        }
        else if (action.m_Name.equals("tickets_refresh"))
        {
            refreshTickets();
        }
        else if (action.m_Name.equals("tickets_signout"))
        {
            unlinkTMAccount();
        }
        else if (action.m_Name.equals("tickets_scan"))
        {
            scan();
        }
        else if (action.m_Name.equals("tickets_purchase"))
        {
            // optString returns an empty string, not null, when the params lack event_uuid.
            String uuid = action.m_Params.optString("event_uuid");
            ticketPurchase(uuid);
        }
        else if (action.m_Name.equals("tickets_list"))
        {
            String uuid = action.m_Params.optString("event_uuid");
            triggerListAction(widget, uuid);
        }
        else
            widgetListener.onAction(widget, action);
    }
    
    /**
     * Full-size background image with a sign-in image on top; the sign-in image is hidden once the
     * user is logged in.
     */
    private class TicketsTout extends Widget
    {
        Widget.ImageWidget mBackground;
        Widget.ImageWidget mSignInView;

        public TicketsTout(Context context) {

            super(context);

            mBackground = new Widget.ImageWidget(context);
            mSignInView = new Widget.ImageWidget(context);

            addView(mBackground);
            addView(mSignInView);
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            mBackground.layout(x, y, x + w, y + h);

            // The sign-in image is placed from the tickets_signin action's frame only when the
            // content defines that action; otherwise it is left unplaced.
            Widget.WidgetAction action = getAction("tickets_signin");
            if (action != null)
                WidgetHelper.fitWidgetToAction(mSignInView, action);
        }

        @Override
        public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener actionListener)
        {
            super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);

            // The sign-in image takes its data from the "signin" sub-object. If that key is
            // absent, opt returns null and null is passed on.
            mSignInView.setData((JSONObject)contentData.opt("signin"), envUrl, baseWidth, baseHeight, actionListener);
            mBackground.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
        }

        @Override
        public void update()
        {
            super.update();

            mSignInView.update();
            mBackground.update();

            // Visibility is recomputed on each update, and a sign-in change reaches here through
            // the listeners that rebuild the content.
            mSignInView.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Card for one game event. It shows the event image, the event's short name along the bottom,
     * a corner badge with the ticket or pass count, and a spinner while the data loads.
     */
    private class Event extends Widget
    {
        protected RoundedCornerControl m_BackPanel;

        protected int m_OutsideGutterX = 15;
        protected int m_BackPanelRadius = 5;
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 10;
        /**
         * Fraction of the widget's width used as the side gutter; the content's "gutter-ratio"
         * overrides it.
         */
        protected double mGutterRatio = 0.05;
        protected int m_TitlePadding = 10;

        protected TextView m_TitleView;

        protected RoundedCornerControl m_CountBackPanel;
        protected CornerTriangleControl m_CountEdges;
        protected TextView m_CountView;
        protected ProgressBar m_CountProgress;

        protected Widget.ImageWidget mBackground;

        private String mUuid;
        private boolean mUpdateCount;
        /**
         * Last count set by updateTicketsContent. triggerListAction reads it to decide whether to
         * open the list.
         */
        private int mTicketsCount;

        public Event(Context context)
        {
            super(context);

            mBackground = new Widget.ImageWidget(context);
            addView(mBackground);

            m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.RED);
            m_CountBackPanel.setGradientColors(-4587520, -7929856);

            m_CountEdges = CornerTriangleControl.create(this, -12318710, Color.TRANSPARENT, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT);

            // The badge rounds its bottom-left and top-right corners, while m_CountEdges draws
            // triangles on the other two corners.
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

            m_CountView = Utils.Label.create(this, "", 16, Color.WHITE, 16);

            m_TitleView = Utils.Label.create(this, "", 16, -15132391, 20, 5, false);
            m_CountProgress = Utils.Progress.create(this);
        }

        @Override
        public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener actionListener)
        {
            super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);

            mUuid = contentData.optString("event_uuid");
            mUpdateCount = contentData.optBoolean("check_count");

            mBackground.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);

            // optDouble gives NaN for a missing key. NaN, zero and negative values all fail the
            // test, so the default ratio stays.
            double r = contentData.optDouble("gutter-ratio");
            if (r > 0) {
                mGutterRatio = r;
            }
        }

        @Override
        protected void doLayout(int w, int h)
        {
            super.doLayout(w, h);

            int x = 0;
            int y = 0;
            int iw = w;
            int ih = h;
            final int X_GUTTER = Screen.ddpX(m_OuterGutterX);
            final int Y_GUTTER = Screen.ddpY(m_OuterGutterY);

            // The gutter uses getWidth() rather than the w argument. For example, a width of 400
            // with ratio 0.05 gives 20, leaving iw = 360.
            final int OUTSIDE_GUTTER = (int)(getWidth() * mGutterRatio);
            final int RADIUS = Screen.ddpX(m_BackPanelRadius);

            x += OUTSIDE_GUTTER;
            iw = Math.max(iw - 2 * OUTSIDE_GUTTER, 0);

            // measure(0, 0) passes UNSPECIFIED specs, so the label reports its natural text size.
            m_TitleView.measure(0, 0);
            int textW = m_TitleView.getMeasuredWidth();
            int textH = m_TitleView.getMeasuredHeight();

            m_CountView.measure(0, 0);

            // The badge is the label plus one radius of padding on each side. A 60x20 label with
            // RADIUS 5 gives cw = 70 and ch = 30.
            int cw = m_CountView.getMeasuredWidth() + 2 * RADIUS;
            int ch = m_CountView.getMeasuredHeight() + 2 * RADIUS;

            // The badge overhangs the right inner edge by a quarter of its height. With x = 20, iw
            // = 360, cw = 70 and ch = 30: cx = 20 + 360 - 70 + 7 = 317.
            int cx = x + iw - cw + ch / 4;
            int cy = y;

            m_CountBackPanel.layout(cx, y, cx + cw, y + ch);

            m_CountView.layout(cx + RADIUS, cy + RADIUS, cx + cw - RADIUS, cy + ch - RADIUS);

            m_CountEdges.setTriangleHeight(ch / 4);
            // Edges span one triangle height (30 / 4 = 7) to the left of and below the badge, here
            // from 310 to 387 across and 0 to 37 down.
            m_CountEdges.layout(cx - ch/4, cy, cx + cw, cy + ch + ch / 4);    // top triangles need to extend below

            // Content starts one triangle height down, so the badge sticks up above the top of the
            // image.
            y += ch / 4;
            ih -= ch / 4;

            mBackground.layout(0, y, w, h);
            // The title is pinned to the bottom of the widget. m_TitlePadding is used in raw
            // pixels, not scaled through Screen like the gutters.
            m_TitleView.layout(m_TitlePadding + x, h - textH - m_TitlePadding, x + iw - m_TitlePadding, h - m_TitlePadding);

            x += X_GUTTER;
            iw = Math.max(iw - 2 * X_GUTTER, 0);

            y += Y_GUTTER;
            ih = Math.max(ih - 2 * Y_GUTTER, 0);

            // The spinner is forced to exactly twice the gutters and sits at the top-right of the
            // area left inside both gutters.
            m_CountProgress.measure(View.MeasureSpec.makeMeasureSpec(2 * X_GUTTER, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2 * Y_GUTTER, View.MeasureSpec.EXACTLY));
            int progressW = m_CountProgress.getMeasuredWidth();
            int progressH = m_CountProgress.getMeasuredHeight();
            int progressX = x + iw - progressW;
            int progressY = y;

            m_CountProgress.layout(progressX, progressY, progressX + progressW, progressY + progressH);
        }

        @Override
        public void update()
        {
            super.update();

            mBackground.update();
            updateTicketsContent();
        }

        /**
         * Recomputes the badge text and visibility. Loading counts as true while tickets report
         * status 1 or while the event is not yet in the event list.
         */
        public void updateTicketsContent() {

            int count = 0;
            int data_status = Tickets.getInstance().getStatus();
            boolean loading = false;
            // status 1 means the tickets are still loading
            if (data_status == 1) {
                loading = true;
            }

            GameEvents.GameEvent event = getEventByUuid(mUuid);
            if (event == null) {
                loading = true;
            }

            if (!loading) {
                // Valid and disabled tickets are both counted for this event and type; other
                // states are left out.
                int validCount = Tickets.getInstance().getTicketsCount(m_TicketType, event, Tickets.Ticket.TicketState.VALID);
                int disabledCount = Tickets.getInstance().getTicketsCount(m_TicketType, event, Tickets.Ticket.TicketState.DISABLED);

                count = validCount + disabledCount;
            }

            // Falls back to the raw uuid when the event is unknown or has an empty short name.
            m_TitleView.setText( event != null && event.getShortName().length() > 0 ? event.getShortName() : mUuid );

            String title = "";

            // The singular label is used for 0 and 1 and the plural from 2 up. Any type other than
            // 1 or 2 leaves the title empty.
            switch( m_TicketType ) {
                case 1:
                {
                    if( count > 1 ) {
                        title = "Tickets";
                    } else {
                        title = "Ticket";
                    }
                }break;
                case 2:
                {
                    if( count > 1 ) {
                        title = "Passes";
                    } else {
                        title = "Pass";
                    }
                }break;
            }

            if (m_TicketType == 1)
                m_CountView.setText(""+count+" "+title);
            else
            {
                // For passes with none owned, the badge reads "Passes Available" if the event's
                // uuid matches a parking-lot entry, ignoring case, and count becomes 1 so the
                // badge shows and the list action opens. With no match, count stays 0 and the
                // badge hides.
                ParkingLots.List parkingLot = ParkingLots.getInstance().getList();
                if( count < 1 && parkingLot != null ) {
                    for (int i = 0; i < parkingLot.size(); i++) {
                        if( event != null && event.getEventUUID().compareToIgnoreCase( parkingLot.get(i) ) == 0 ) {
                            count = 1;
                            title = "Passes Available";
                            m_CountView.setText(title);
                            break;
                        }
                    }
                }else {
                    m_CountView.setText(""+count+" "+title);
                }

            }
            // Stored after that override, so a value of 1 for passes can mean passes are available
            // rather than owned.
            mTicketsCount = count;

            // All three badge parts show only for a positive count; the spinner follows the
            // loading flag on its own.
            int visability = ( count > 0 ) ? View.VISIBLE : View.GONE;
            m_CountView.setVisibility( visability );
            m_CountEdges.setVisibility( visability );
            m_CountBackPanel.setVisibility( visability );
            m_CountProgress.setVisibility(loading ? View.VISIBLE: View.GONE);
        }

        public int getTicketsCount()
        {
            return mTicketsCount;
        }
    }

    protected Uri m_LaunchUrl = null;

    /**
     * Receives scanner results. Each path returns to this panel, reports the scan to analytics and
     * then shows an alert.
     */
    private ZXingScannerPanel.Listener m_ScanListener = new ZXingScannerPanel.Listener() {

        @Override
        public void ticketFound(Tickets.Ticket ticket, String code)
        {
            // Pops the scanner and anything above it so the alert appears over this panel.
            m_ContentStack.popTo(TicketWidgetsHomePanel.this);
            String msg = "Verification failed";
            String barcode = code;

            String ticketName = (m_TicketType == 1) ? "ticket" : "pass";

            if (ticket != null)
            {
                // A found ticket is handed to Tickets whether or not it is still pending.
                if (Tickets.getInstance() != null)
                    Tickets.getInstance().addScannedTicket(ticket);

                // A pending ticket gets the "may take several hours" message; any other found
                // ticket counts as verified.
                if (ticket.isPending())
                {
                    msg = "Pending Verification";
                    ticketName = "Your " + ticketName + " is being verified. This process may take several hours.";
                }
                else {
                    msg = "Verification Complete";
                    ticketName = "Your " + ticketName + " has been verified. You can now use it for mobile access at Levi's® Stadium.";
                }
            }
            else
            {
                ticketName = "We are unable to verify your " + ticketName + ". Use your printed ticket to access Levi's® Stadium.";
            }

            reportTicketScan(msg, barcode, ticket);
            showAlert(msg, ticketName);
        }

        @Override
        public void ticketNotFound(String code)
        {
            // Same pop back to this panel as ticketFound, here with an extra false flag.
            m_ContentStack.popTo(TicketWidgetsHomePanel.this, false);
            String msg = "Verification Failed";
            String ticketName = (m_TicketType == 1) ? "ticket" : "pass";
            ticketName = "We are unable to verify your " + ticketName + ". Use your printed ticket to access Levi's® Stadium.";
            String barcode = code;

            reportTicketScan(msg, barcode, null);
            showAlert(msg, ticketName);
        }

        // The email is null when Tickets is missing or no one is signed in. Account, event and
        // seat fields are added only when a ticket, and for seat fields a seat, is known.
        private void reportTicketScan(String result, String code, Tickets.Ticket ticket)
        {
            TicketsHomePanel.AnalyticsProperties properties = new TicketsHomePanel.AnalyticsProperties();

            String authEmail = null;
            if (Tickets.getInstance() != null) {
                authEmail = Tickets.getInstance().getTMUserEmail();
            }
            properties.add(Analytics.Properties.TICKET_EMAIL, authEmail);
            properties.add(Analytics.Properties.TICKET_BARCODE, code);

            if (ticket != null)
            {
                Seat seat = ticket.getSeat();
                properties.add(Analytics.Properties.TICKET_ACCOUNT, ticket.getTicketMasterAccId());
                properties.add(Analytics.Properties.TICKET_EVENT_NAME, ticket.getEventName());

                if (seat != null)
                {
                    properties.add(Analytics.Properties.TICKET_SECTION, seat.getSection());
                    properties.add(Analytics.Properties.TICKET_ROW, seat.getRow());
                    properties.add(Analytics.Properties.TICKET_SEAT, seat.getSeat());
                }
            }

            properties.add(Analytics.Properties.TICKET_RESULT, result);

            Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_MANUAL_SCAN, properties.toArray());
        }

        // The OK handler is empty because an AlertDialog button press already dismisses the
        // dialog.
        private void showAlert(String msg, String ticketName)
        {
            AlertDialog messageAlert = new AlertDialog.Builder(TicketWidgetsHomePanel.this.getContext()).create();
            messageAlert.setTitle( msg );
            messageAlert.setMessage(ticketName);
            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            messageAlert.show();
        }

    };

    /**
     * Image widget visible only while a user is signed in, rechecked on each update.
     */
    private class TicketSignedInImage extends Widget.ImageWidget
    {
        public TicketSignedInImage(Context context)
        {
            super(context);
            CyneTorLog.d(this, "TicketSignedInImage");
        }

        @Override
        public void update()
        {
            super.update();

            updateVisibiliti(isLoggedIn());
        }

        protected void updateVisibiliti(boolean isLoggedIn)
        {
            setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Separate type for "tickets_scan" entries, with the same signed-in-only visibility.
     */
    private class TicketScan extends TicketSignedInImage
    {
        public TicketScan(Context context)
        {
            super(context);
        }
    }

    /**
     * Shows the signed-in email. When signed out, the text set by super.update stays unchanged.
     */
    private class TicketAccount extends Widget.TextWidget
    {
        public TicketAccount(Context context)
        {
            super(context);

            CyneTorLog.d(this, "TicketAccount Called");
        }

        @Override
        public void update()
        {
            super.update();

            String email = Tickets.getInstance().getTMUserEmail();
            if (email != null) {
                setText("Account: " + email);
            }
        }
    }

    /**
     * Signed in means Tickets holds a non-null TM user email.
     */
    private boolean isLoggedIn()
    {
        return (Tickets.getInstance().getTMUserEmail() != null);
    }

    /**
     * Picks the content panel by type name. With no config, the panel is built with null content.
     */
    public static TicketWidgetsHomePanel create(Context context, int type, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, Object param)
    {
        Configs.Config config = Configs.getInstance().getConfig();

        JSONObject contentData = (config != null)? config.getContentPanel(TicketPanelType.getPanelName(type)) : null;

        return new TicketWidgetsHomePanel(context, contentData, type, widgetsPanelListener, param);
    }

    protected void unlinkTMAccount()
    {
        // Only asks for confirmation; unlink runs from the dialog's positive button.
        cancelAlertMessageTM(Html.fromHtml("Sign out of your account?"), "Yes", "No");
    }

    protected void cancelAlertMessageTM(Spanned text, String buttonPositiveTitle, String buttonNegativeTitle)
    {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();

        messageAlert.setTitle(getResources().getString(R.string.app_name));


        messageAlert.setMessage(text);

        // The positive button unlinks first and then closes the dialog; the negative button only
        // closes it.
        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        unlink();

                        dialog.cancel();
                    }
                });

        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        messageAlert.show();
    }

    protected void unlink()
    {
        // The analytics event goes out before the email is cleared, since the email is its only
        // property. When no one is signed in, nothing happens.
        String email = Tickets.getInstance().getTMUserEmail();
        if (email != null) {
            Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.TICKET_UNLINK_ACCOUNT, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.TICKET_EMAIL, email)});
            Tickets.getInstance().setTMUserEmail(null);
        }
    }

    protected void linkTMAccount() {
        // Does nothing when already signed in. Both the cancel and complete callbacks just close
        // the auth popup, leaving the listeners to refresh the widgets.
        if (!isLoggedIn()) {
            MainActivity.getInstance().getMainFrame().showPopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener()
            {
                @Override
                protected void onCancel(TicketsAuthPanel authPanel)
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                }

                @Override
                protected void onComplete(TicketsAuthPanel authPanel)
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                }
            }));
        }
    }

    protected void ticketPurchase(String uuid) {
        // An unknown uuid does nothing.
        GameEvents.GameEvent ge = getEventByUuid(uuid);
        if (ge != null) {
            pushContentPanel(new TicketsAvailableListPanel(getContext(), m_TicketType, ge));
        }
    }

    protected void triggerListAction(Widget widget, String uuid) {
        // Only Event widgets give a count, so the action from any other widget, or from an event
        // with count 0, does nothing.
        int ticketsCount = 0;
        boolean canBuy = false;
        if (widget instanceof TicketWidgetsHomePanel.Event) {
            ticketsCount = ((TicketWidgetsHomePanel.Event)widget).getTicketsCount();
        }

        if (ticketsCount != 0) {
            GameEvents.GameEvent ge = getEventByUuid(uuid);
            // Buying is offered only for passes, when the event is known and has at least one
            // parking lot; ge may still be null when passed on.
            if( ge != null && m_TicketType == 2 )
            {
                int count = ParkingLots.getInstance().getLotsCount( uuid );
                if( count > 0 ) {
                    canBuy = true;
                }
            }
            pushContentPanel(new TicketsListPanel(getContext(), m_TicketType, ge, canBuy ) );
        }
    }

    protected void refreshTickets()
    {
        // Ignored while tickets are loading. With tickets present only their barcodes are
        // refreshed; otherwise a full refresh runs.
        int data_status = Tickets.getInstance().getStatus();
        if (data_status == 1)
            return;

        Tickets.List tickets = Tickets.getInstance().getList();

        if (tickets != null && tickets.size() > 0)
        {
            Tickets.getInstance().refreshTicketsBarcodes();
        }
        else {
            Tickets.getInstance().refresh();
        }
    }

    private void scan()
    {
        String email = Tickets.getInstance().getTMUserEmail();

        // Signed-in users go straight to the pre-scan popup. Others see an alert whose Continue
        // button leads to the same popup, where sign-in and account creation are offered.
        if (email != null)
        {
            showPreScan();
        }
        else {
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle("Account Required");

            String ticketName = (m_TicketType == 1) ? "ticket" : "pass";

            messageAlert.setMessage("You must sign into Levi's® Stadium Ticket Account or create a new account to add your " + ticketName + ".");

            messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    showPreScan();
                }
            });

            messageAlert.show();
        }
    }

    private void showPreScan()
    {
        // The popup's result code selects the next step: 0 scans, 1 signs in, 2 creates an
        // account, and any other value cancels.
        MainActivity.getInstance().getMainFrame().showPopupPanel(new TicketsAcceptTransferPanel(getContext(), m_TicketType, 2, new TicketsAcceptTransferPanel.Listener()
        {
            @Override
            protected void onComplete(TicketsAcceptTransferPanel authPanel)
            {
                int result = authPanel.getResult();

                switch (result) {
                    case 0: {
                        doScan();
                    } break;
                    case 1: {
                        doScanSignInPopup();
                    } break;
                    case 2: {
                        doScanCreate();
                    } break;
                    default: {
                        doScanCancel();
                    } break;
                }
            }
        }));
    }

    private void doScanSignInPopup() {
        // With a user already signed in, a confirmation showing the current email comes first;
        // otherwise the auth panel opens at once.
        String email = Tickets.getInstance().getTMUserEmail();

        if (email != null)
            signInScanCancelAlertMessageTM(Html.fromHtml("Are you sure you want to sign out from your current account to accept this transfer?<br/><br/>" + email), "Yes", "No" );
        else
            doScanSignIn();
    }

    private void doScanSignIn() {
        // replacePopupPanel swaps out the pre-scan popup rather than stacking on it. On success it
        // scans; otherwise it closes and drops the launch link.
        MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener()
        {
            @Override
            protected void onCancel(TicketsAuthPanel authPanel)
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            @Override
            protected void onComplete(TicketsAuthPanel authPanel)
            {
                String email = Tickets.getInstance().getTMUserEmail();

                if (email != null) {
                    doScan();
                } else {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    m_LaunchUrl = null;
                }
            }
        }));
    }

    private void doScanCreate() {
        // Same flow as doScanSignIn but opens the auth panel with 2. A successful creation first
        // shows a confirmation whose OK button starts the scan.
        MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), 2, new TicketsAuthPanel.Listener()
        {
            @Override
            protected void onCancel(TicketsAuthPanel authPanel)
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            @Override
            protected void onComplete(TicketsAuthPanel authPanel)
            {
                String email = Tickets.getInstance().getTMUserEmail();

                if (email != null)
                    doScanCreatedPopup();
                else
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    m_LaunchUrl = null;
                }
            }
        }));
    }

    private void doScanCancel() {
        // Closes the popup and drops the launch link so it is not reused.
        MainActivity.getInstance().getMainFrame().closePopupPanel();
        m_LaunchUrl = null;
    }

    private void doScan()
    {
        // The popup is closed before the scanner is pushed, and m_ScanListener receives the
        // result.
        MainActivity.getInstance().getMainFrame().closePopupPanel();
        pushContentPanel(new ZXingScannerPanel(getContext(), m_TicketType, m_ScanListener));
    }

    private void doScanCreatedPopup()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        final String msg = "Your Levi's® Stadium Ticket Account has been created.";
        String title = String.format(msg);

        alert.setTitle(title);

        // Only OK starts the scan. Dismissing the dialog any other way, such as with back, skips
        // the listener and no scan happens.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doScan();
            }
        });

        alert.show();
    }

    private void signInScanCancelAlertMessageTM(Spanned text, String buttonPositiveTitle, String buttonNegativeTitle) {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();

        messageAlert.setTitle(getResources().getString(R.string.app_name));

        messageAlert.setMessage(text);

        // Yes closes this dialog and moves on to the auth panel; No just closes it, leaving the
        // pre-scan popup as it was.
        messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        doScanSignIn();
                    }
                });

        messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        messageAlert.show();
    }

    public static GameEvents.GameEvent getEventByUuid( String uuid )
    {
        // Linear search returning the first event whose uuid equals the argument exactly, with
        // case counting. Events with a null uuid are skipped, and a missing list or no match gives
        // null.
        GameEvents.List eventList = GameEvents.getInstance().getList();
        GameEvents.GameEvent event = null;
        if( eventList != null )
        {
            for (Iterator<GameEvents.GameEvent> it = eventList.iterator(); it.hasNext(); )
            {
                GameEvents.GameEvent tempEvent = it.next();
                if (tempEvent.getEventUUID() != null && tempEvent.getEventUUID().equals(uuid) )
                {
                    event = tempEvent;
                    break;
                }
            }
        }
        return event;
    }
}
