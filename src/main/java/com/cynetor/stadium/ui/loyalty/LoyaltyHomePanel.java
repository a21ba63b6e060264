/*
 * Switches between two states depending on whether Settings holds a linked loyalty email: unlinked
 * shows an invitation and a Link button, while linked loads the account and its points and shows a
 * card, a check-in button, an activity heading and a list. updateContent sets every view's
 * visibility; it runs on activate, after each reply, from the Settings email listener and after
 * linking. Three tracked Volley requests (account, points, check-in) are each cleared by their
 * reply and cancelled by cancelRequests, and m_InfoStatus and m_PointsStatus hold LoadStatus
 * values that drive the progress bar, the status label and the list.
 */
package com.cynetor.stadium.ui.loyalty;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuthJsonObjectRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.gameday.cards.C07AccessPassBackView;
import com.cynetor.stadium.ui.tickets.TicketDetailPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loyalty home (command 23). Without a linked Faithful 49 account it offers the link; with one it
 * shows the loyalty card (walk-up QR code, yards, rank), a check-in for the next event's
 * attendance yards, and the recent points activity.
 */
public class LoyaltyHomePanel extends ContentPanel implements View.OnClickListener
{
    /**
     * Side and vertical margins in design units, scaled by Screen.ddpX and ddpY; SummaryView uses
     * the same values for its insets.
     */
    protected static final int OuterGutterX = 20;
    protected static final int OuterGutterY = 20;
    /** Height of the loyalty card, in design pixels. */
    protected static final int SummaryHeight = 260;

    /**
     * Per-load states: None means not started or reset, and for the account it makes updateContent
     * load; Loading lasts while the request runs, followed by Succeeded or Failed.
     */
    protected static class LoadStatus
    {
        public static final int None = 0, Loading = 1, Succeeded = 2, Failed = 3;
    }

    protected TextView m_InfoLabel;
    protected ButtonControl m_LinkButton;
    protected SummaryView m_SummaryView;
    protected ButtonControl m_CheckInButton;
    protected C07AccessPassBackView.RecentActivityHeadingView m_HeadingView;
    protected ListView m_ListView;
    protected ListViewAdapter m_ListAdaptor;
    /**
     * Rows of the activity list, rebuilt by buildPointsList and cleared on unlinking; the adapter
     * is handed the list after each change.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    protected ProgressBar m_Progress;
    protected TextView m_StatusLabel;

    /** The email the shown data belongs to. */
    protected String m_Email;
    /**
     * Account data from the last successful account reply or check-in; null while loading, after
     * unlinking or after a failure.
     */
    protected User.LoyaltyData m_LoyaltyData;
    protected int m_InfoStatus = LoadStatus.None;
    protected int m_PointsStatus = LoadStatus.None;
    protected OAuthJsonObjectRequest m_InfoRequest;
    protected OAuthJsonObjectRequest m_PointsRequest;
    /**
     * The check-in post in flight; while it is set, the check-in button is disabled and checkIn
     * returns at once, so only one check-in runs.
     */
    protected Http.JsonRequest m_CheckInRequest;

    public LoyaltyHomePanel(Context context)
    {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Faithful 49");

        m_InfoLabel = Utils.Label.create(this, "Link your Faithful 49 account to earn yards at every game and redeem them for food, drinks and merchandise.",
                22, 0xFF191919, 6, Gravity.CENTER, true);
        m_LinkButton = ButtonControl.create(this, "Link Account", this);

        m_SummaryView = new SummaryView(context);
        addView(m_SummaryView);
        m_CheckInButton = ButtonControl.create(this, "Check In at the Game", this);
        m_HeadingView = new C07AccessPassBackView.RecentActivityHeadingView(context);
        addView(m_HeadingView);

        m_ListAdaptor = new ListViewAdapter(getContext(), 3);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        // The progress bar starts GONE and the status label empty; updateContent sets both.
        m_Progress = Utils.Progress.create(this, View.GONE);
        m_StatusLabel = Utils.Label.create(this, "", 22, 0xFF191919, 6, Gravity.CENTER, true);
    }

    @Override
    public void activate()
    {
        super.activate();
        Settings.getInstance().addListener(m_SettingsListener);
        // The QR view is activated with the panel and deactivated with it in deactivate.
        m_SummaryView.m_QRCodeView.activate();
        // A failed load is tried again each time the panel shows.
        if (m_InfoStatus == LoadStatus.Failed || m_PointsStatus == LoadStatus.Failed)
            m_InfoStatus = LoadStatus.None;
        // updateContent then sees None and calls loadContent, which reloads both the account and
        // the points even when only the points load failed.
        updateContent();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        Settings.getInstance().removeListener(m_SettingsListener);
        m_SummaryView.m_QRCodeView.deactivate();
        // Pending loads are cancelled and their statuses reset to None, so the next activate loads
        // again.
        cancelRequests();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int w = contentWidth;
        int h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, w, headerBarHeight);
        int y = headerBarHeight;

        int gutterX = Screen.ddpX(OuterGutterX);
        int gutterY = Screen.ddpY(OuterGutterY);
        int innerW = Math.max(w - gutterX * 2, 0);

        // Not linked: the invitation and the link button
        m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.AT_MOST), 0);
        // Both states are laid out on every pass; the views the current state hides are GONE and
        // are not drawn.
        int infoW = m_InfoLabel.getMeasuredWidth();
        int infoH = m_InfoLabel.getMeasuredHeight();
        int infoX = (w - infoW) / 2;
        // The invitation sits centred two gutters below the header, and the link button one gutter
        // under it.
        m_InfoLabel.layout(infoX, y + gutterY * 2, infoX + infoW, y + gutterY * 2 + infoH);
        m_LinkButton.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY), 0);
        int buttonY = y + gutterY * 3 + infoH;
        m_LinkButton.layout(gutterX, buttonY, gutterX + innerW, buttonY + m_LinkButton.getMeasuredHeight());

        // Linked: card, activity heading and list
        int summaryH = Screen.ddpY(SummaryHeight);
        // The card is full width and fixed at 260 design units, directly under the header.
        m_SummaryView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(summaryH, MeasureSpec.EXACTLY));
        m_SummaryView.layout(0, y, w, y + summaryH);
        y += summaryH;

        // The check-in row takes space only when it is visible; it sits half a gutter below the
        // card and advances y by its height plus one gutter, leaving half a gutter above and below
        // it.
        if (m_CheckInButton.getVisibility() == View.VISIBLE) {
            m_CheckInButton.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY), 0);
            int checkInH = m_CheckInButton.getMeasuredHeight();
            m_CheckInButton.layout(gutterX, y + gutterY / 2, gutterX + innerW, y + gutterY / 2 + checkInH);
            y += checkInH + gutterY;
        }

        m_HeadingView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        int headingH = m_HeadingView.getMeasuredHeight();
        m_HeadingView.layout(0, y, w, y + headingH);
        y += headingH;

        // The list fills what is left down to the bottom, or gets no height if the content above
        // overflows.
        int listH = Math.max(h - y, 0);
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(listH, MeasureSpec.AT_MOST));
        m_ListView.layout(0, y, w, y + listH);

        m_Progress.measure(0, 0);
        // The spinner is drawn at twice its natural size, centred in the whole content area.
        int progressW = m_Progress.getMeasuredWidth() * 2;
        int progressH = m_Progress.getMeasuredHeight() * 2;
        m_Progress.layout((w - progressW) / 2, (h - progressH) / 2, (w + progressW) / 2, (h + progressH) / 2);

        // The status message wraps within four fifths of the inner width and is centred in the
        // content area; with an inner width of 600 it is at most 480 wide.
        m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(innerW * 4 / 5, MeasureSpec.AT_MOST), 0);
        int statusW = m_StatusLabel.getMeasuredWidth();
        int statusH = m_StatusLabel.getMeasuredHeight();
        m_StatusLabel.layout((w - statusW) / 2, (h - statusH) / 2, (w + statusW) / 2, (h + statusH) / 2);
    }

    /**
     * Shows the link invitation, or loads and shows the linked account's card and activity.
     */
    protected void updateContent()
    {
        // A null email means not linked; any non-null value counts as linked.
        String email = Settings.getInstance().getNinersUserEmail();
        boolean linked = (email != null);

        // A load starts when the linked email differs from the one the data belongs to, or when
        // the account status is None; a Failed status does not reload here, only through activate.
        if (linked && (!email.equals(m_Email) || m_InfoStatus == LoadStatus.None))
            loadContent(email);
        // Unlinking drops the requests, the data and the statuses and empties the list, so nothing
        // of the old account stays on screen.
        if (!linked) {
            cancelRequests();
            m_Email = null;
            m_LoyaltyData = null;
            m_InfoStatus = LoadStatus.None;
            m_PointsStatus = LoadStatus.None;
            m_ContentList.clear();
            m_ListAdaptor.Update(m_ContentList);
        }

        // The progress bar shows while either load runs, but the error message shows only for a
        // failed account load; a failed points load just hides the heading and the list.
        boolean loading = linked && (m_InfoStatus == LoadStatus.Loading || m_PointsStatus == LoadStatus.Loading);
        boolean failed = linked && (m_InfoStatus == LoadStatus.Failed);

        m_InfoLabel.setVisibility(linked ? View.GONE : View.VISIBLE);
        m_LinkButton.setVisibility(linked ? View.GONE : View.VISIBLE);
        m_SummaryView.setVisibility(linked && m_InfoStatus == LoadStatus.Succeeded ? View.VISIBLE : View.GONE);
        // Check-in needs the loaded account and an upcoming event.
        boolean canCheckIn = linked && m_InfoStatus == LoadStatus.Succeeded && GameEvents.getInstance().getNextEvent() != null;
        m_CheckInButton.setVisibility(canCheckIn ? View.VISIBLE : View.GONE);
        // Disabled while a check-in post is pending.
        m_CheckInButton.setButtonEnabled(m_CheckInRequest == null);
        m_HeadingView.setVisibility(linked && m_PointsStatus == LoadStatus.Succeeded ? View.VISIBLE : View.GONE);
        m_ListView.setVisibility(linked && m_PointsStatus == LoadStatus.Succeeded ? View.VISIBLE : View.GONE);
        m_Progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        m_StatusLabel.setText(failed ? "Sorry, unable to load your Faithful 49 account. Please check your connection." : "");
        m_StatusLabel.setVisibility(failed ? View.VISIBLE : View.GONE);

        // The card is updated even when hidden, and its values are cleared when m_LoyaltyData is
        // null.
        m_SummaryView.update(m_LoyaltyData, email);
        doLayout();
    }

    protected void cancelRequests()
    {
        // Each status is reset only when its request was still pending, so a finished Succeeded or
        // Failed status survives a cancel.
        if (m_InfoRequest != null) {
            m_InfoRequest.cancel();
            m_InfoRequest = null;
            m_InfoStatus = LoadStatus.None;
        }
        if (m_PointsRequest != null) {
            m_PointsRequest.cancel();
            m_PointsRequest = null;
            m_PointsStatus = LoadStatus.None;
        }
        if (m_CheckInRequest != null) {
            m_CheckInRequest.cancel();
            m_CheckInRequest = null;
        }
    }

    /**
     * The account (GET loyalty_users) and its points (GET points), both signed by the user.
     */
    protected void loadContent(String email)
    {
        // Earlier requests are cancelled first, so replies for a previous email cannot overwrite
        // data for the new one.
        cancelRequests();
        // m_Email is set before the requests run, so updateContent does not start the load again
        // while it is in progress.
        m_Email = email;
        m_LoyaltyData = null;

        User user = User.getInstance();
        String infoUrl = user.getLinkInfoUrl();
        String pointsUrl = user.getPointsInfoUrl();
        // Without a logged-in user or either URL, both loads are marked Failed at once, so the
        // error message shows and no request is made.
        if (!user.isLoggedIn() || infoUrl == null || pointsUrl == null) {
            m_InfoStatus = LoadStatus.Failed;
            m_PointsStatus = LoadStatus.Failed;
            return;
        }

        m_InfoStatus = LoadStatus.Loading;
        m_InfoRequest = new OAuthJsonObjectRequest(infoUrl, user.getUserAuthProvider(),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        m_InfoRequest = null;
                        m_LoyaltyData = User.LoyaltyData.fromJSON(response);
                        // A reply that LoyaltyData cannot be built from counts as a failure.
                        m_InfoStatus = (m_LoyaltyData != null) ? LoadStatus.Succeeded : LoadStatus.Failed;
                        updateContent();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        m_InfoRequest = null;
                        m_InfoStatus = LoadStatus.Failed;
                        updateContent();
                    }
                });
        Requests.getInstance().getQueue().add(m_InfoRequest);

        // The points load runs alongside the account load, and each reply calls updateContent on
        // its own.
        loadPoints();
    }

    protected void loadPoints()
    {
        // A pending points request is replaced, as happens when a check-in reloads the activity.
        if (m_PointsRequest != null)
            m_PointsRequest.cancel();
        User user = User.getInstance();
        m_PointsStatus = LoadStatus.Loading;
        m_PointsRequest = new OAuthJsonObjectRequest(user.getPointsInfoUrl(), user.getUserAuthProvider(),
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        m_PointsRequest = null;
                        // A reply without a "points" array gives null, which buildPointsList
                        // treats as a failure.
                        buildPointsList(response.optJSONArray("points"));
                        updateContent();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        m_PointsRequest = null;
                        buildPointsList(null);
                        updateContent();
                    }
                });
        Requests.getInstance().getQueue().add(m_PointsRequest);
    }

    /**
     * One row per points record, newest as the server orders them; a failed load shows none.
     */
    protected void buildPointsList(JSONArray points)
    {
        m_ContentList.clear();
        // The status comes from the array itself: null means Failed, and an array of any length
        // means Succeeded.
        m_PointsStatus = (points != null) ? LoadStatus.Succeeded : LoadStatus.Failed;
        int count = (points != null) ? points.length() : 0;
        for (int i = 0; i < count; i++) {
            JSONObject json = points.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (json == null)
                continue;
            String date = json.optString("AwardDate", "");
            // A date longer than ten characters with a dash at index 4, such as
            // yyyy-MM-ddThh:mm:ss, is cut to its yyyy-MM-dd part; other dates pass through
            // unchanged, and a missing PointsAwarded becomes "0".
            m_ContentList.add(new PointsListItemView.Item(date.length() > 10 && date.charAt(4) == '-' ? date.substring(0, 10) : date,
                    json.optString("PointActivityName", ""), json.optString("PointsAwarded", "0")));
            // Each record is followed by a thin coloured spacer row, which serves as the divider
            // because the list's own divider height is 0.
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(1, 0xFFA5ACAF));
        }
        // An empty but valid array shows one placeholder row; a failed load shows no rows.
        if (count == 0 && points != null)
            m_ContentList.add(new PointsListItemView.Item("", "No activity yet", ""));
        m_ListAdaptor.Update(m_ContentList);
    }

    /**
     * Records attendance at the next event (POST points/attend); the reply is the account with the
     * yards awarded, and the activity is loaded again.
     */
    protected void checkIn()
    {
        GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();
        User user = User.getInstance();
        String url = user.getAttendUrl();
        // Without an event or a URL, or while a check-in is already running, the tap does nothing.
        if (event == null || url == null || m_CheckInRequest != null)
            return;

        JSONObject body = new JSONObject();
        try {
            body.put("event_uuid", event.getEventUUID());
        } catch (JSONException e) {
            // If the body cannot be built, no request is made.
            return;
        }
        m_CheckInRequest = new Http.JsonRequest(url, body.toString(), user.getUserAuthProvider(),
                new Response.Listener<Http.ObjectQueryResponse>()
                {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response)
                    {
                        didCheckIn(response);
                    }
                });
        Requests.getInstance().getQueue().add(m_CheckInRequest);
        // updateContent runs right away so the button is disabled while the post is pending.
        updateContent();
    }

    protected void didCheckIn(Http.ObjectQueryResponse response)
    {
        m_CheckInRequest = null;
        // 200 or 201 means success, 422 is read as already checked in, and any other code as a
        // failure.
        int code = response.getResponseCode();
        String message;
        if (code == 200 || code == 201) {
            User.LoyaltyData data = User.LoyaltyData.fromJSON(response.getObject());
            // The card takes the returned account only if it parses; otherwise the old values
            // stay.
            if (data != null)
                m_LoyaltyData = data;
            // The activity is loaded again so the new points record appears.
            loadPoints();
            message = "You are checked in. Your yards have been added.";
        } else if (code == 422) {
            message = "You have already checked in to this event.";
        } else {
            message = "Sorry, unable to check in. Please check your connection.";
        }
        // Content is refreshed before the alert opens, so the button is already enabled again
        // beneath the dialog.
        updateContent();

        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        // With a null listener, OK only dismisses the dialog.
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
        messageAlert.show();
    }

    @Override
    public void onClick(View view)
    {
        if (view == m_CheckInButton) {
            checkIn();
        }
        else if (view == m_LinkButton) {
            // Linking happens in a popup; on completion the popup closes and updateContent reads
            // the email again, which loads the account if one was linked.
            MainActivity.getInstance().getMainFrame().showPopupPanel(new LoyaltyLinkSF49Panel(getContext(), new LoyaltyLinkSF49Panel.Listener()
            {
                @Override
                protected void onComplete(LoyaltyLinkSF49Panel panel)
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    updateContent();
                }
            }));
        }
    }

    /** Kept in a field: Settings holds its listeners weakly. */
    protected Settings.Listener m_SettingsListener = new Settings.Listener()
    {
        @Override
        public void onFaithfulEmailChanged()
        {
            updateContent();
        }
    };

    /**
     * The loyalty card: the walk-up QR code on the left, yards and rank on the right, the account
     * email below them.
     */
    protected static class SummaryView extends BaseView
    {
        protected TicketDetailPanel.QRCodeView m_QRCodeView;
        protected TextView[] m_TitleViews;
        protected TextView[] m_ValueViews;
        protected TextView m_EmailView;

        /**
         * Three title and value label pairs, kept in matching arrays so update and doLayout can
         * index them together.
         */
        public SummaryView(Context context)
        {
            super(context);
            setBackgroundColor(Color.WHITE);
            m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);
            String[] titles = { "TOTAL YARDS", "REDEEMABLE YARDS", "RANK" };
            m_TitleViews = new TextView[titles.length];
            m_ValueViews = new TextView[titles.length];
            for (int i = 0; i < titles.length; i++) {
                m_TitleViews[i] = Utils.Label.create(this, titles[i], 16, 0xFFAA0000, 6);
                m_ValueViews[i] = Utils.Label.create(this, "", 28, 0xFF191919, 18);
            }
            m_EmailView = Utils.Label.create(this, "", 16, 0xFF595959, 6);
        }

        public void update(User.LoyaltyData data, String email)
        {
            // With null data, every value and the QR code are cleared; the email is shown as
            // given.
            m_QRCodeView.setQRBarcode(data != null ? data.getWalkUpCode() : null, null);
            m_ValueViews[0].setText(data != null ? String.valueOf(data.getTotalYards()) : "");
            m_ValueViews[1].setText(data != null ? String.valueOf(data.getRedeemableYards()) : "");
            m_ValueViews[2].setText(data != null ? String.valueOf(data.getRank()) : "");
            m_EmailView.setText(email);
            doLayout();
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int gutterX = Screen.ddpX(OuterGutterX);
            int gutterY = Screen.ddpY(OuterGutterY);

            // The QR code is a square as tall as the card less its top and bottom gutters, so a
            // 260-high card with 20-unit gutters gives 220.
            int qs = Math.max(h - gutterY * 2, 0);
            m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(qs, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(qs, MeasureSpec.EXACTLY));
            m_QRCodeView.layout(gutterX, gutterY, gutterX + qs, gutterY + qs);

            // Text starts one gutter to the right of the code; titles and values stack from the
            // top with 4 extra units after each pair, while the email is pinned one gutter above
            // the bottom.
            int x = gutterX * 2 + qs;
            int textW = Math.max(w - x - gutterX, 0);
            int y = gutterY;
            for (int i = 0; i < m_TitleViews.length; i++) {
                m_TitleViews[i].measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
                int th = m_TitleViews[i].getMeasuredHeight();
                m_TitleViews[i].layout(x, y, x + m_TitleViews[i].getMeasuredWidth(), y + th);
                y += th;
                m_ValueViews[i].measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
                int vh = m_ValueViews[i].getMeasuredHeight();
                m_ValueViews[i].layout(x, y, x + m_ValueViews[i].getMeasuredWidth(), y + vh);
                y += vh + Screen.ddpY(4);
            }
            m_EmailView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
            int eh = m_EmailView.getMeasuredHeight();
            int ey = h - gutterY - eh;
            m_EmailView.layout(x, ey, x + m_EmailView.getMeasuredWidth(), ey + eh);
        }
    }

    /**
     * One points record: date, activity and yards gained (with a plus) or spent, in the columns
     * of the activity heading.
     */
    public static class PointsListItemView extends ListViewAdapter.ListItemView
    {
        protected TextView m_DateView;
        protected TextView m_ActivityView;
        protected TextView m_ChangeView;
        /**
         * Side inset in design units, scaled at layout.
         */
        protected int m_InnerGutterX = 15;

        public PointsListItemView(Context context)
        {
            super(context, 60);
            setBackgroundColor(Color.WHITE);
            m_DateView = Utils.Label.create(this, "", 18, 0xFF191919, 6, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            m_ActivityView = Utils.Label.create(this, "", 18, 0xFF191919, 6, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);
            m_ChangeView = Utils.Label.create(this, "", 18, 0xFF191919, 18, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            // The columns are a quarter, a half, and the rest less both insets: at a width of 640
            // with a 15 inset, the date gets 160, the activity 320 and the change 130,
            // right-aligned to the inset.
            m_DateView.measure(MeasureSpec.makeMeasureSpec(w / 4, MeasureSpec.EXACTLY), 0);
            m_ActivityView.measure(MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.EXACTLY), 0);
            m_ChangeView.measure(MeasureSpec.makeMeasureSpec(Math.max(w - w / 4 - w / 2 - innerGutterX * 2, 0), MeasureSpec.EXACTLY), 0);

            int x = innerGutterX;
            int dateH = m_DateView.getMeasuredHeight();
            // The date column starts at the inset, and the activity follows it directly with no
            // gap.
            m_DateView.layout(x, (h - dateH) / 2, x + m_DateView.getMeasuredWidth(), (h + dateH) / 2);
            x += m_DateView.getMeasuredWidth();

            int actH = m_ActivityView.getMeasuredHeight();
            m_ActivityView.layout(x, (h - actH) / 2, x + m_ActivityView.getMeasuredWidth(), (h + actH) / 2);

            int changeW = m_ChangeView.getMeasuredWidth();
            int changeH = m_ChangeView.getMeasuredHeight();
            x = w - changeW - innerGutterX;
            m_ChangeView.layout(x, (h - changeH) / 2, x + changeW, (h + changeH) / 2);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data instanceof Item) {
                Item item = (Item) data;
                // "2015-09-13" shows as "9/13"; other text is shown as it came.
                Date date = Utils.DateTime.parseDate(item.m_Date, "yyyy-MM-dd");
                // A second format is tried when the first fails; if neither parses, the raw text
                // is shown.
                if (date == null)
                    date = Utils.DateTime.parseDate(item.m_Date, "MMMM dd yyyy");
                m_DateView.setText(date != null ? Utils.Str.formatDate(date, "M/dd") : item.m_Date);
                m_ActivityView.setText(item.m_Name);
                // Any non-empty value that does not start with a minus gets a plus: "25" shows as
                // "+25", "-10" stays as it is, and the placeholder's empty value stays empty.
                m_ChangeView.setText(item.m_Points.length() > 0 && !item.m_Points.startsWith("-") ? "+" + item.m_Points : item.m_Points);
                // Laid out again at the current size, since the new text can change the label
                // heights.
                doLayout(getWidth(), getHeight());
            }
        }

        public static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Date;
            public String m_Name;
            public String m_Points;

            public Item(String date, String name, String points)
            {
                m_Date = date;
                m_Name = name;
                m_Points = points;
            }

            @Override
            public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener)
            {
                return new PointsListItemView(context);
            }

            @Override
            public int getType()
            {
                return 2;
            }
        }
    }
}
