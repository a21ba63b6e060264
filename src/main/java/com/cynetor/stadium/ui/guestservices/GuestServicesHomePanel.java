/*
 * Builds a support screen: a header bar above a ListView of contact cards, a text line and a
 * button, each row drawn by one of the nested ListItemView subclasses. Each row's Item creates its
 * view through create and, in update, stores an int action code as the view's tag; onClick reads
 * that tag back and onTag routes it to a phone call, an email chooser, an external app launch or
 * the report flow. Reporting by email first fetches the user's profile through a Volley request
 * held in m_UserInfoRequest, so repeat taps and deactivate can see and cancel it. A
 * ReportFeedbackPanel opens only when that profile has a non-empty email; otherwise an alert
 * offers to open the profile editor.
 */
package com.cynetor.stadium.ui.guestservices;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.profile.ProfileInfoPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class GuestServicesHomePanel extends ContentPanel implements View.OnClickListener
{
    /**
     * Action codes stored as view tags and switched on in onTag; Unknwon (0) means no action, and
     * onClick also falls back to it for any view without an Integer tag.
     */
    public static class Tag
    {
        public static final int Unknwon = 0;
        public static final int Report = 1;
        public static final int StadiumOperations = 2;
        public static final int TicketingOperationsPhone = 3;
        public static final int TicketingOperationsMail = 4;
        public static final int SMS = 5;
        public static final int SeatUpgradeEmail = 6;
        public static final int F49Email = 7;
        public static final int LiveSafe = 8;

    }

    // -------------------------------------------------------------------------------------------------
	// --- Member Variables ------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------------------------
	
	protected static int                   m_OuterGutterX = 20;

    /**
     * Rows in display order; the constructor fills this list and hands it to m_ListAdaptor.Update.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    protected ListViewAdapter                 m_ListAdaptor;
    protected ListView                        m_ListView;

    /**
     * Pending profile lookup started by checkEmailOnFile; while it is non-null a second lookup is
     * refused. didLoadUserInfo and cancelUserInfo reset it to null.
     */
    protected ProfileInfoPanel.ProfileInfoRequest m_UserInfoRequest;
		
	// --------------------------------------------------------------------------------------------------
	// --- Constructors ---------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------
	
	public GuestServicesHomePanel(Context context)
	{
		super(context);

		// The header bar's m_ContentHeight is read back in doLayout to size the list below it.
		m_HeaderBar = ContentPanel.HeaderBar.create(this, "Report an Issue");

        // Each Item class below builds its own row view in create and returns its own getType
        // value (3, 4, 5 or 6).
        m_ListAdaptor = new ListViewAdapter(getContext(), 7);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // Zero divider height makes rows sit flush, so every visible gap comes from the spacing
        // items added below.
        m_ListView.setDividerHeight(0);

        this.addView(m_ListView);

        ListViewAdapter.DisplayDataList data = m_ContentList;

        // Spacing items take a height; the values here set the gaps between cards. Only the first
        // contact card passes isRounded true, so only it gets a corner radius in
        // SafetyListItemView.update; the others draw square corners.
        data.add(new ListViewAdapter.SpacingListItemView.Item(25));
        data.add(new GuestServicesHomePanel.DarkHeadingListItemView.Item("CONTACTS"));
        data.add(new GuestServicesHomePanel.SafetyListItemView.Item("LiveSafe Mobile App", "Use LiveSafe to communicate with Stadium Security", Tag.LiveSafe, true));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        // The number shown on this card and the number dialled in onTag are separate literals, so
        // changing one leaves the other as it was.
        data.add(new GuestServicesHomePanel.SafetyListItemView.Item("Guest Services", "555-010-0100", Tag.StadiumOperations, false));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        data.add(new GuestServicesHomePanel.SafetyListItemView.Item("Security", "Send a Text", Tag.SMS, false));
        data.add(new ListViewAdapter.SpacingListItemView.Item(4));
        data.add(new GuestServicesHomePanel.SafetyListItemView.Item("Fan App Support", "Send Email", Tag.F49Email, false));
        data.add(new ListViewAdapter.SpacingListItemView.Item(15));
        data.add(new GuestServicesHomePanel.DetailListItemView.Item("Having trouble with the app?"));
        data.add(new ListViewAdapter.SpacingListItemView.Item(10));
        // Tag.Report goes to report(false), the email flow that checks the profile before any
        // panel opens.
        data.add(new GuestServicesHomePanel.PopupButtonListItemView.Item(Tag.Report, "Report App Issue"));
        data.add(new ListViewAdapter.SpacingListItemView.Item(25));
        m_ListAdaptor.Update(data);
    }
	
	// --------------------------------------------------------------------------------------------------
	// --- Layout ---------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // Header height is in design units and converted by Screen.ddpY; the list gets what is
        // left, floored at 0. Example: content 800 and header 100 give a list 700 high, while a
        // header taller than the content gives 0 rather than a negative height.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;

        h = Math.max(h - headerBarHeight, 0);
        // Width is forced to the content width and height capped at the space left; the layout
        // call then gives the list that full height whatever it measured.
        m_ListView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);
	}
	
	// --------------------------------------------------------------------------------------------------
	// --- Data Cycle -----------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------

	@Override
	public void activate()
	{
		super.activate();
    }

	@Override
	public void deactivate()
	{
        super.deactivate();

        // Cancelling on deactivate stops a late profile response from opening a popup over a panel
        // that is no longer active; Volley does not deliver responses for cancelled requests.
        cancelUserInfo();
	}

    protected void cancelUserInfo()
    {
        // Setting the field back to null after cancel lets the next checkEmailOnFile start a new
        // lookup instead of being blocked.
        if(m_UserInfoRequest != null) {m_UserInfoRequest.cancel(); m_UserInfoRequest = null;}
    }

	// --------------------------------------------------------------------------------------------------
	// --- Events ---------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        Object  oTag = view.getTag();
        // Rows store their tag with setTag on an int, which autoboxes to Integer; any other tag,
        // or none, counts as Unknwon and the click is ignored.
        int     tag  = ((oTag != null) && (oTag instanceof Integer)) ? ((Integer)oTag) : Tag.Unknwon;
        if(tag != Tag.Unknwon) {onTag(tag);}
    }

    protected void onTag(int tag)
    {
        // Codes not listed, Unknwon included, do nothing. For the email and external-app cases
        // logAnalytics runs after the helper returns whether or not an activity started, because
        // those helpers swallow ActivityNotFoundException; dial logs its own event only after a
        // call starts.
        switch(tag)
        {
            case Tag.Report:                report(false);                          break;
            case Tag.StadiumOperations:     dial("555-010-0100", "GuestServices");  break;
            case Tag.TicketingOperationsPhone: dial("555-010-0149", "TicketingOperations"); break;
            case Tag.TicketingOperationsMail:  email("ticketing@venue.example");        break;
            case Tag.SMS:                   report(true);                           break;
            case Tag.SeatUpgradeEmail:      email("feedback@upgrades.example");     logAnalytics("SeatUpgrade");   break;
            case Tag.F49Email:              email("help@fanapp.example");           logAnalytics("Faithful49");    break;
            case Tag.LiveSafe:              liveSafe();                             logAnalytics("LiveSafe");      break;
        }
    }

    protected void email(String email)
    {
        // The message/rfc822 type limits the chooser to mail-capable apps, and EXTRA_EMAIL must be
        // a String array even for one address.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Support");
        intent.putExtra(Intent.EXTRA_TEXT, "");

        try
        {
            // Wrapping in a chooser lets the user pick a mail app each time; if no activity can
            // handle it the exception is swallowed and nothing is shown.
            getContext().startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch(ActivityNotFoundException ex) {}
    }

    protected void liveSafe()
    {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, which sends control to the store-page branch.
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.livesafe.activities");

        if(launchIntent != null)
        {
            try
            {
                getContext().startActivity(launchIntent);
            }
            catch(ActivityNotFoundException ex) {}
        }
        else
        {
            // Not installed: open its store page instead
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.livesafe.activities"));
            try
            {
                // With no app able to open the market URI either, the exception is swallowed and
                // the tap has no visible effect.
                getContext().startActivity(goToMarket);
            }
            catch(ActivityNotFoundException ex) {}
        }
    }

    /**
     * With sms true the feedback panel opens at once; with false the panel opens only later and
     * asynchronously, from didLoadUserInfo once the profile shows an email.
     */
    protected void report(boolean sms)
    {
        if(sms == false)
        {
            checkEmailOnFile();
        }
        else
        {
            // Same panel as the email branch in didLoadUserInfo apart from the sms flag; its
            // listener closes the popup when the panel reports completion.
            MainActivity.getInstance().getMainFrame().showPopupPanel(new ReportFeedbackPanel(getContext(), sms, "55500","Support ", null, new ReportFeedbackPanel.Listener()
            {
                @Override
                protected void onComplete(ReportFeedbackPanel panel)
                    {
                        MainActivity.getInstance().getMainFrame().closePopupPanel();
                    }
            }));
        }
    }

    protected void checkEmailOnFile()
    {
        // A tap while a lookup is pending is ignored, and with no User instance nothing happens at
        // all: no request, panel or alert.
        if(m_UserInfoRequest == null)
        {
            User user = User.getInstance();

            if(user != null)
            {
                // The field is assigned inside the add call, so it is already set before the queue
                // can deliver a response to didLoadUserInfo.
                Requests.getInstance().getQueue().add(m_UserInfoRequest = new ProfileInfoPanel.ProfileInfoRequest(user.getRetrieveUrl(), user.getUserAuthProvider(), new Response.Listener<User.ProfileInfo>()
                {

                    @Override
                    public void onResponse(User.ProfileInfo response)
                    {
                        didLoadUserInfo(response);
                    }
                }));
            }
        }
    }

    protected void didLoadUserInfo(User.ProfileInfo responseProfileInfo)
    {
        // Cleared first so the next report tap issues a new lookup instead of being refused by
        // checkEmailOnFile.
        m_UserInfoRequest = null;

        User.ProfileInfo  userProfileInfo = responseProfileInfo;
        String            email           = (userProfileInfo != null) ? userProfileInfo.getEmail() : null;
        // A null profile, a null email and an empty string all count as no email on file; any
        // string of length one or more counts as on file.
        boolean           emailOnFile     = ((email == null) || (email.length() <= 0)) ? false : true;

        if(emailOnFile)
        {
            MainActivity.getInstance().getMainFrame().showPopupPanel(new ReportFeedbackPanel(getContext(), false,"55500","Support ", null, new ReportFeedbackPanel.Listener()
            {
                @Override
                protected void onComplete(ReportFeedbackPanel panel)
                {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                }
            }));
        }
        else
        {
            String  alertMessage = "You're email address is required to report an application issue. Do you want to add your email address?";
            String  positive     = "Yes";
            String  negitive     = "No";

            emailRequiredAlertMessage(alertMessage, positive, negitive);
        }
    }

    /**
     * Title comes from the app_name string resource. Yes dismisses the dialog and opens the
     * profile editor; No only dismisses. Neither button resumes the report, so after adding an
     * email the user taps the report button again, which starts a fresh lookup.
     */
    protected void emailRequiredAlertMessage(String message, String buttonPositiveTitle, String buttonNegativeTitle)
    {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);

        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                doProfileInfo();
            }
        });

        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }

    protected void doProfileInfo()
    {
        // The popup listener only closes the profile panel on completion; it does not re-enter the
        // report flow.
        MainActivity.getInstance().getMainFrame().showPopupPanel(new ProfileInfoPanel(getContext(), new ProfileInfoPanel.Listener()
        {
            @Override
            protected void onComplete(ProfileInfoPanel panel)
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
            }
        }));
    }

    protected void dial(final String number, final String which)
    {
        // ACTION_CALL places the call directly rather than opening the dialer, and Android throws
        // SecurityException when the app lacks the call permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));

        // Both failure catches return before the analytics call, so only calls that started are
        // logged.
        try
        {
            getContext().startActivity(intent);
        }
        catch(ActivityNotFoundException ex) {return;}
        catch(SecurityException ex) {return;}

        // Phone calls log delivery value 0 with the caller's department label, where logAnalytics
        // logs 3; both log problem type 0.
        Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                new Analytics.Property[]{new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY,0),
                new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, which)});
    }

    /**
     * Shared event for the email and external-app actions in onTag; externalApp is sent as the
     * WHICH_DEPARTMENT value.
     */
    private void logAnalytics(String externalApp)
    {
        Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                new Analytics.Property[]{new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 3),
                new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, externalApp)});
    }

    // --------------------------------------------------------------------------------------------------
    // --- Sub View Types -------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------------

    public static class SafetyListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * White contact card with a title and an underlined second line. Radius is applied only to
         * items flagged m_IsRounded; m_ContentH is a design height converted in onMeasure.
         */
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH        = 90;
        protected int m_InnerGutterX    = 25;

        protected View      m_BackPanel;
        protected TextView  m_TitleView;
        protected TextView  m_ExtraView;

        /**
         * The listener passed in by Item.create receives this row's taps; the action is the tag
         * set in update.
         */
        public SafetyListItemView(Context context, OnClickListener listner)
        {
            super(context);

            m_BackPanel = Utils.Layer.create(this, Color.WHITE);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFF1D1F21, Gravity.CENTER_VERTICAL);
            m_ExtraView = Utils.Label.create(this, "", 18, 0xFFAA0000, Gravity.CENTER_VERTICAL, true);

            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Row height is fixed from m_ContentH through getViewHeight and ddpY, whatever the
            // text length; width is taken from the parent's spec.
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // Reads the outer class's static m_OuterGutterX, shared with the detail and button
            // rows; DarkHeadingListItemView declares its own field of that name instead.
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - (outerGutterX * 2), 0);

            m_BackPanel.layout(x, y, x + w, y + h);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            x += innerGutterX;

            // The text width loses three inner gutters: two here and one more on the next line.
            // Example with gutters already in pixels at 20 and 25 and content width 720: card 680,
            // then 630, then 605; text starts one gutter in, leaving two on the right.
            int fw = Math.max(w - (innerGutterX * 2),0);
            fw = Math.max(fw - innerGutterX, 0);

            // A raw 0 height spec is UNSPECIFIED mode, so the label reports its natural height for
            // the given width.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(fw, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int titleW = fw;
            int titleX = x;
            int titleY = y;

            m_ExtraView.measure(MeasureSpec.makeMeasureSpec(fw, MeasureSpec.AT_MOST), 0);
            int extraH = m_ExtraView.getMeasuredHeight();
            int extraW = fw;
            int extraX = x;

            // Title and extra line are centred together as one block
            titleY = y  + ((h - titleH - extraH)/2);
            // Example: row 90 high, title 30, extra 24 gives title at 18 and extra at 48, ending
            // at 72. Text taller than the row makes the offset negative and the block overflows
            // both edges.
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
            titleY += titleH;
            m_ExtraView.layout(extraX, titleY, extraX + extraW, titleY + extraH);

        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // Data of any other type is ignored and the row keeps its previous contents.
            if((data != null) && (data instanceof SafetyListItemView.Item))
            {
                SafetyListItemView.Item item = (SafetyListItemView.Item)data;

                m_TitleView.setText(item.m_Title);
                // m_Extra is placed inside the underline markup as it stands, so any HTML
                // characters in it are parsed as markup.
                m_ExtraView.setText(Html.fromHtml("<u>"+item.m_Extra+"</u>"));
                int radius = item.m_IsRounded ? m_BackPanelRadius : 0;
                // Only the bottom corners are rounded, with radius 5 for flagged items and 0 for
                // the rest.
                Drawables.setRounded(m_BackPanel, Color.WHITE, radius, Drawables.Rounding.BOTTOM);
                // This Integer tag is what onClick reads to choose the action.
                this.setTag(item.m_Tag);

                // Places the labels again at the current size right away, since the new text can
                // change their measured heights.
                doLayout(this.getWidth(), this.getHeight());
            }
        }

        /**
         * Row descriptor: create builds a SafetyListItemView wired to the given listener, and
         * getType returns 4 for this row kind.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;
            public String m_Extra;
            public int    m_Tag;
            public boolean m_IsRounded;

            public Item(String title, String extra, int tag, boolean isRounded)
            {
                this.m_Title = title;
                this.m_Extra = extra;
                this.m_Tag   = tag;
                this.m_IsRounded = isRounded;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new SafetyListItemView(context, listener);
            }

            public int getType()
            {
                return 4;
            }
        }
    }

    //------------------------------------------------------------------------------------------------

    public static class DetailListItemView extends ListViewAdapter.ListItemView
    {
        //--------------------------------------------------------------------------------------------
        // --- Member Variables ---------------------------------------------------------------------
        //--------------------------------------------------------------------------------------------

        protected TextView  m_TitleView = Utils.Label.create(this, "", 21, 0xFF1D1F21, 6, Gravity.LEFT | Gravity.CENTER_VERTICAL, true);

        //--------------------------------------------------------------------------------------------
        // --- Constructors -------------------------------------------------------------------------
        //--------------------------------------------------------------------------------------------

        public DetailListItemView(Context context)
        {
            // Text-only row whose height follows its wrapped text; it takes no click listener, so
            // it carries no action.
            super(context);
        }

        //--------------------------------------------------------------------------------------------
        // --- Layout -------------------------------------------------------------------------------
        //--------------------------------------------------------------------------------------------

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Row height is the title's height at the inner width. Example: text wrapping to two
            // lines makes the row two lines tall.
            int w = MeasureSpec.getSize(widthMeasureSpec);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            int fw = Math.max(w - (outerGutterX * 2), 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(fw, MeasureSpec.AT_MOST), 0);

            int h = m_TitleView.getMeasuredHeight();

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - (outerGutterX * 2), 0);

            // Measured EXACTLY here, unlike AT_MOST in onMeasure, so the label spans the whole
            // inner width and its left gravity applies across it; the width is the same, so the
            // height agrees with onMeasure.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            int titleX = x;
            int titleY = y;

            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
        }

        //--------------------------------------------------------------------------------------------
        // --- Data Cycle ---------------------------------------------------------------------------
        //--------------------------------------------------------------------------------------------

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // Data of any other type is ignored.
            if((data != null) && (data instanceof DetailListItemView.Item))
            {
                DetailListItemView.Item item = (Item)data;

                m_TitleView.setText(item.m_Title);

                doLayout(this.getWidth(), this.getHeight());
            }
        }

        //--------------------------------------------------------------------------------------------
        // --- Sub Class: Data-Objects --------------------------------------------------------------
        //--------------------------------------------------------------------------------------------

        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;

            public Item(String title)
            {
                this.m_Title = title;
            }

            /**
             * Ignores the listener it is given, so this row never reports clicks; getType returns
             * 5.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new DetailListItemView(context);
            }

            public int getType()
            {
                return 5;
            }
        }
    };


    //------------------------------------------------------------------------------------------------

    public static class DarkHeadingListItemView extends ListViewAdapter.ListItemView
    {
        // --------------------------------------------------------------------------------------------
        // --- Member Variables -----------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        protected int m_BackPanelRadius = 5;
        /**
         * Dark heading bar. This class has its own m_OuterGutterX field, so changing the outer
         * class's static gutter does not move this row.
         */
        protected int m_ContentH        = 60;
        protected int m_OuterGutterX    = 20;
        protected int m_InnerGutterX    = 20;

        protected View     m_BackPanel;
        protected TextView m_TitleView;
        
        // --------------------------------------------------------------------------------------------
        // --- Constructors ---------------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        public DarkHeadingListItemView(Context context)
        {
            super(context);

            // Gradient and top-corner rounding are set once here, unlike SafetyListItemView, which
            // sets its rounding on every update.
            m_BackPanel = new View(context);
            Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, m_BackPanelRadius, Drawables.Rounding.TOP);
            addView(m_BackPanel);

            m_TitleView = Utils.Label.create(this, "", 24, Color.WHITE, 18, Gravity.CENTER);
        }

        // -------------------------------------- ------------------------------------------------------
        // --- Layout ---------------------------------------------------------------------------------
        // -------------------------------------- ------------------------------------------------------

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Fixed height from m_ContentH, independent of the title text.
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            x += outerGutterX;
            w = Math.max(w - (outerGutterX * 2), 0);

            m_BackPanel.layout(x, y, x + w, y + h);

            // The title keeps its measured width and starts one inner gutter from the bar's left
            // edge. Example: bar 60 high and title 30 high gives a top offset of 15.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            int titleX = x +innerGutterX;
            int titleY = y +((h - titleH)/2);

            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
        }

        // --------------------------------------------------------------------------------------------
        // --- Data Cycle -----------------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // Data of any other type is ignored.
            if((data != null) && (data instanceof DarkHeadingListItemView.Item))
            {
                DarkHeadingListItemView.Item item = (DarkHeadingListItemView.Item)data;

                m_TitleView.setText(item.m_Title);

                doLayout(this.getWidth(), this.getHeight());
            }
        }

        // --------------------------------------------------------------------------------------------
        // --- Sub Class: Data-Objects --------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;

            public Item(String title)
            {
                this.m_Title = title;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                // Ignores the listener, so headings are not clickable; getType returns 3.
                return new DarkHeadingListItemView(context);
            }

            public int getType()
            {
                return 3;
            }
        }
    };

    //------------------------------------------------------------------------------------------------

    public static class PopupButtonListItemView extends ListViewAdapter.ListItemView
    {
        // --------------------------------------------------------------------------------------------
        // --- Member Variables -----------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        protected int m_BackPanelRadius = 5;
        /**
         * Full-width gradient button row. Its outer gutter is the outer class's static
         * m_OuterGutterX.
         */
        protected int m_ContentH        = 60;
        protected int m_InnerGutterX    = 15;

        protected View     m_BackPanel;
        protected TextView m_TextView;

        // --------------------------------------------------------------------------------------------
        // --- Constructors ---------------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        public PopupButtonListItemView(Context context, OnClickListener listener)
        {
            super(context);

            m_BackPanel = Utils.Layer.create(this);
            Drawables.setGradient(m_BackPanel, 0xFF2996C7, 0xFF0D87BF, GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);

            m_TextView = Utils.Label.create(this, "", 24, Color.WHITE, 6, Gravity.CENTER);

            // Taps go to the listener from Item.create; the action is the tag set in update.
            setOnClickListener(listener);
        }

        // -------------------------------------- ------------------------------------------------------
        // --- Layout ---------------------------------------------------------------------------------
        // -------------------------------------- ------------------------------------------------------

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Height is ddpY of m_ContentH directly, without the Utils.AppView.getViewHeight step
            // the other fixed-height rows use.
            int h = Screen.ddpY(m_ContentH);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            x += outerGutterX;
            w = Math.max(w - (outerGutterX * 2), 0);

            m_BackPanel.layout(x, y, x + w, y + h);

            m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

            int textH = m_TextView.getMeasuredHeight();
            int textX = x;
            int textY = y +((h - textH)/2);

            // The label is laid out across the full button width, not its measured width, so its
            // centre gravity centres the text horizontally. Example: button 60 high and text 28
            // high gives a top offset of 16.
            m_TextView.layout(textX, textY, textX + w, textY + textH);
        }

        // --------------------------------------------------------------------------------------------
        // --- Data Cycle -----------------------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if((data != null) && (data instanceof PopupButtonListItemView.Item))
            {
                PopupButtonListItemView.Item item = (PopupButtonListItemView.Item)data;

                m_TextView.setText(item.m_Title);
                // The tag comes from the Item; the list here uses Tag.Report, which onTag routes
                // to report(false).
                this.setTag(item.m_Tag);

                doLayout(this.getWidth(), this.getHeight());
            }
        }

        // --------------------------------------------------------------------------------------------
        // --- Sub Class: Data-Objects --------------------------------------------------------------
        // --------------------------------------------------------------------------------------------

        private static class Item extends ListViewAdapter.BaseDataType
        {
            public int    m_Tag;
            public String m_Title;

            public Item(int tag, String title)
            {
                this.m_Tag   = tag;
                this.m_Title = title;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                // Builds the button wired to the given listener; getType returns 6.
                return new PopupButtonListItemView(context, listener);
            }

            public int getType()
            {
                return 6;
            }
        }
    }

}
