/*
 * Shows the home list for either tickets (type 1) or parking passes (type 2): a sign-in banner,
 * the next upcoming event, the other upcoming events with per-event count ribbons, an optional
 * manual-scan card, and the signed-in account with a refresh button. buildContentList turns the
 * GameEvents, Tickets, ParkingLots and Configs singletons into a list of Item objects. Each Item
 * creates its matching row view, and ListViewAdapter passes the Item to that view's update. Row
 * taps reach onClick: an Integer tag starts sign-in, sign-out, refresh or scan, and a GameEvent
 * tag opens that event's tickets. activate registers the data listeners and deactivate removes
 * them. A launch Uri carrying a batch query parameter drives the transfer-accept flow, which ends
 * with an HTTP POST.
 */
package com.cynetor.stadium.ui.tickets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.controls.CornerTriangleControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.scanner.zxing.ZXingScannerPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content panel that owns the list, reacts to data changes through DataActivity listeners and
 * serves as the click listener for every row that carries a tag.
 */
public class TicketsHomePanel
	extends ContentPanel
	implements View.OnClickListener
{
    // Types
    //

	public static class Tag
	{
		/**
		 * Integer tags set on clickable views with setTag and read back in onClick; Unknwon has no
		 * case there, so a view tagged with it does nothing.
		 */
		public static final int Unknwon = 0x00;
		public static final int SignIn = 0x01;
		public static final int SignOut = 0x02;
		public static final int Refresh = 0x03;
		public static final int Scan = 0x04;
	}

    /**
     * Collects analytics properties for one event, so that optional values can be added without a
     * null check at each call site.
     */
    public static class AnalyticsProperties
    {
        // Members
        //

        private ArrayList<Analytics.Property> m_List = new ArrayList<Analytics.Property>();


        // Constructor
        //

        public AnalyticsProperties()
            {   }


        // Accessors
        //

        public void add(final Analytics.Properties key, final String value)
        {
            // A null or empty string is dropped rather than sent, which lets reportTicketScan pass
            // a missing email, account or seat field directly; the int overload below always adds.
            if ((value != null) && (value.length() > 0)) {
                m_List.add(new Analytics.Property(key, value));
            }
        }

        public void add(final Analytics.Properties key, final int value)
        {
            m_List.add(new Analytics.Property(key, value));
        }

        public Analytics.Property[] toArray()
        {
            // Copies into an exactly sized array in insertion order, the form that Analytics.send
            // takes as its last argument.
            return m_List.toArray(new Analytics.Property[m_List.size()]);
        }
    }

	/**
	 * Status values on top of DataActivity.Status; Loading is 1, the same value that the literal 1
	 * checks against Tickets.getInstance().getStatus() elsewhere in this file treat as loading.
	 */
	public static class Status
		extends DataActivity.Status
	{
		public static final int Loading = 1;
		public static final int Succeeded = 2;
		public static final int Failed = 3;
	}

    /**
     * Row showing one centered heading line, such as the "UPCOMING EVENTS" label added by
     * buildContentList; the row is exactly as tall as its text.
     */
    public static class HeadingListItemView
        extends ListViewAdapter.ListItemView
    {
        // Types
        //

        private static class Item
            extends ListViewAdapter.BaseDataType
        {
            // Members
            //

            public String m_Title;


            // Constructor
            //

            public Item(final String title)
            {
                m_Title = title;
            }


            // BaseDataType method(s)
            //

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
            {
                // The click listener is not passed on, so heading rows do not respond to taps.
                return new HeadingListItemView(context);
            }

            public int getType() { return 3; }
        }


        // Members
        //

	    protected int m_OutsideGutterX = 30;

	    protected TextView m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 18);


        // Constructor(s)
        //

        public HeadingListItemView(final Context context)
        {
            super(context);
        }

        // ListItemView method(s)
        //

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
		    final int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		    // Width left for the title after a gutter on each side, clamped at zero; for example,
		    // a 720 px row where Screen.ddpX(30) gives 45 leaves the title up to 630 px.
		    final int titleW = Math.max(contentWidth - Screen.ddpX(m_OutsideGutterX) * 2, 0);
		    // A height spec of 0 is MeasureSpec UNSPECIFIED, so the title may take as many lines
		    // as it needs, and the row height below follows it.
		    m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
		    final int contentHeight = m_TitleView.getMeasuredHeight();

		    setMeasuredDimension(contentWidth, contentHeight);
	    }
        @Override
        protected void doLayout(final int contentWidth, final int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

	        // Outside Gutter
	        final int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
	        x += outsideGutterX;
	        w = Math.max(w - (outsideGutterX * 2), 0);

	        final int titleW = m_TitleView.getMeasuredWidth();
	        final int titleH = m_TitleView.getMeasuredHeight();
	        // Centers the title inside the gutter-reduced area using the size measured in
	        // onMeasure; no new measure is done here.
	        final int titleX = x + ((w - titleW) / 2);
	        final int titleY = y + ((h - titleH) / 2);
	        m_TitleView.layout(titleX,
			        titleY,
			        titleX + titleW,
			        titleY + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
			// Anything other than a HeadingListItemView.Item leaves the previous title in place.
			if ((data != null) && (data instanceof Item)) {
				final Item item = (Item) data;

				m_TitleView.setText(item.m_Title);
			}
        }
    }

    /**
     * Compact row for the second and later upcoming events: an 80-unit logo on the left, the arrow
     * on the right, and the title with date text stacked between them.
     */
    public static class UpcommingEventListItemView
        extends EventListItemView
    {
        // Types
        //

        private static class Item
            extends EventListItemView.Item
        {
            // BaseDataType method(s)
            //

            public Item( final GameEvents.GameEvent ge, int ticketType)
            {
                super( ge, ticketType );
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
            {
                // Passes the panel's click listener through, so the base class makes the whole row
                // clickable.
                return new UpcommingEventListItemView(context, onClickListener);
            }

            public int getType() { return 4; }
        }


	    // Members
	    //

        protected ImageControl m_ImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

        protected TextView m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 16, true);
		protected TextView m_ExtraView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6, true);


	    // Constructor
	    //

        public UpcommingEventListItemView(final Context context, final OnClickListener onClickListener)
        {
            // 120 is the row height handed to EventListItemView, which forwards it to
            // ListItemView.
            super(context, 120, onClickListener);
        }


	    // EventListItemView method(s)
	    //

	    @Override
	    protected void layoutGameEventContent(int x, int y, int w, int h)
	    {
	        // Gutters
	        final int innerGutterX = Screen.ddpX(10);
		    final int innerGutterY = Screen.ddpY(10);

		    // Icon
		    final int iconW = Screen.ddpX(80);
		    final int iconH = Screen.ddpY(80);
		    // Centers the logo vertically inside the content rectangle given by
		    // EventListItemView.doLayout.
		    final int iconY = y + ((h - iconH) / 2);

		    m_ImageView.layout(x,
				    iconY,
				    x + iconW,
				    iconY + iconH);

		    // Titles
			x += iconW + innerGutterX;
			// Moves the text area past the logo and one gutter; for example, w = 600 with an icon
			// of 120 and a gutter of 15 gives x advanced by 135 and w = 465.
			w = Math.max(w - iconW - innerGutterX, 0);

		    // Layout arrow
		    m_ArrowView.measure(0, 0);
		    final int arrowW = m_ArrowView.getMeasuredWidth();
		    final int arrowH = m_ArrowView.getMeasuredHeight();
		    final int arrowY = y + ((h - arrowH) / 2);
		    // The arrow is pinned to the right edge of the remaining area, so it occupies the same
		    // place the base layout would give it.
		    m_ArrowView.layout(x + w - arrowW,
				    arrowY,
				    x + w,
				    arrowY + arrowH);

		    // Removes the arrow width and another gutter, so wrapped title or date text cannot run
		    // under the arrow.
		    w = Math.max((w - arrowW) - innerGutterX, 0);

	        // Both labels are measured AT_MOST the remaining width with unspecified height, so
	        // long text wraps and grows taller instead of being cut off.
	        m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
	        m_ExtraView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);

	        final int titleH = m_TitleView.getMeasuredHeight();
	        final int extraH = m_ExtraView.getMeasuredHeight();

	        // Shifts y so that the stacked block is vertically centered; the block height used for
	        // this includes innerGutterY as well as both label heights.
	        y += (h - (titleH + innerGutterY + extraH)) / 2;
	        m_TitleView.layout(x,
			        y,
			        x + m_TitleView.getMeasuredWidth(),
			        y + titleH);

	        y += titleH;
	        m_ExtraView.layout(
			        x,
			        y,
			        x + m_ExtraView.getMeasuredWidth(),
			        y + extraH);
	    }

		@Override
		public void updateGameEventContent()
		{
			// Team setup
			final GameEvents.GameEvent gameEvent = m_Item.m_GameEvent;

            // Use away team name as title for NFL game.
            if ( gameEvent.isNFL() )
            {
                final Game.Team guestTeam = m_Item.m_GameEvent.getAwayTeam();
                m_TitleView.setText((guestTeam != null) ? guestTeam.getName() : null);
            }
            else
            {
                m_TitleView.setText(m_Item.m_GameEvent.getEventName());
            }

			
            String url = null;
            // With a game event the logo URL is the environment's event URL, the event UUID and a
            // fixed file name; without one, null goes to the image control.
            if (gameEvent != null){
                final Environments.Environment env = Environments.getInstance().getEnvironment();
                final String envUrl = env.getEventUrl();
                url = envUrl + gameEvent.getEventUUID() + "/event_lists_logo_80x80.webp";                
            }
            
            m_ImageView.update( url );

			String extra = m_Item.m_GameEvent.getDateString();

			final String timeString = m_Item.m_GameEvent.getTimeString();
			// The time is appended only when it is non-empty, so "D" plus time "T" becomes "D @
			// T", while a blank time leaves just "D".
			if ((timeString != null) && (!timeString.equals(""))) {
				extra = extra + " @ " + timeString;
			}

            // Put the shortName above date & time
            if ( ( gameEvent.getShortName() != null ) && ( gameEvent.getShortName().length() > 0 ) )
            {
                // A non-empty short name goes on its own line above, giving "S\nD @ T" in the
                // extra label.
                extra = gameEvent.getShortName() + "\n" + extra;
            }

			m_ExtraView.setText(extra);
		}
    }

    /**
     * Large card for the first upcoming non-NFL event: a "Next Event" heading, then either home
     * and away logos around "VS" or one central event logo, then the event name and the date line.
     */
    public static class NextOtherEventListItemView
            extends EventListItemView
    {
        // Types
        //

        private static class Item
                extends EventListItemView.Item
        {
            // BaseDataType method(s)
            //

            public Item( final GameEvents.GameEvent ge, int ticketType)
            {
                super( ge, ticketType );
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
            {
                return new NextOtherEventListItemView(context, onClickListener);
            }

            public int getType() { return 5; }
        }


        // Members
        //

        protected int m_InnerGutterY = 2;

        protected TextView m_HeadingView;
        //for normal event
        protected ImageControl m_ImageControl;
        //for Home and Away Images
        protected ImageControl m_HomeImageControl;
        protected TextView m_VSView;
        protected ImageControl m_GuestImageControl;

        protected TextView m_EventView;
        protected TextView m_InfoView;


        // Constructor
        //

        public NextOtherEventListItemView(final Context context, final OnClickListener onClickListener)
        {
            // Row height 250 is passed up; the gutter fields of the base are reassigned after
            // super() and only read during layout, so the new value 20 is what doLayout uses.
            super(context, 250, onClickListener);

            // Defaults
            m_OuterGutterX = 20;
            m_OuterGutterY = 20;
            // Controls
            m_HeadingView = Utils.Label.create(this, "Next Event", 24, 0xFF000000, 22);
            //for normal event image
            m_ImageControl = ImageControl.create( this );
            //for home and Away images
            m_HomeImageControl = ImageControl.create( this );
            // All logo views and "VS" are created here and always laid out; updateGameEventContent
            // picks which of them are visible.
            m_VSView = Utils.Label.create(this, "VS", 24, 0xFF595959, 16);
            m_GuestImageControl = ImageControl.create( this );

            m_EventView = Utils.Label.create(this, "", 24, 0xFF000000, 16, 1, true);
            m_InfoView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6);

        }


        // EventListItemView method(s)
        //

        @Override
        protected void layoutGameEventContent(int x, int y, int w, int h)
        {
            // Heading layout
            final int innerGutterY = Screen.ddpY(m_InnerGutterY);

            m_HeadingView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            final int headingH = m_HeadingView.getMeasuredHeight();
            final int headingW = m_HeadingView.getMeasuredWidth();
            // Centers the heading horizontally at the top of the content area.
            final int headingX = x + ((w - headingW) / 2);
            final int headingY = y;
            m_HeadingView.layout(headingX,
                    headingY,
                    headingX + headingW,
                    headingY + headingH);

            // Logos start one inner gutter below the heading.
            int homeIconY = y + (headingH + innerGutterY);

            final int innerGutterX = Screen.ddpX(15);

            m_VSView.measure(0, 0);
            final int vsH = m_VSView.getMeasuredHeight();
            final int vsW = m_VSView.getMeasuredWidth();
            // VS is centered horizontally, and the two logos are placed relative to its position.
            final int vsX = x  + ((w - vsW )/2);
            final int vsY =  ((h - vsH )/2);
            m_VSView.layout(vsX,
                    vsY,
                    vsX + vsW,
                    vsY + vsH );


            //layout images
            final int iconWidth = Screen.ddpX(80);
            final int iconHeight = Screen.ddpY(80);

            //layout left home images

            m_HomeImageControl.measure(View.MeasureSpec.makeMeasureSpec(iconWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.EXACTLY));
            final int homeIconH = m_HomeImageControl.getMeasuredHeight();
            final int homeIconW = m_HomeImageControl.getMeasuredWidth();
            // Right edge of the home logo sits one 15-unit gutter left of VS; for example, vsX =
            // 300, a gutter of 22 and a width of 120 give homeIconX = 158.
            final int homeIconX = vsX - innerGutterX - homeIconW;
            m_HomeImageControl.layout(homeIconX,
                    homeIconY,
                    homeIconX + homeIconW,
                    homeIconY + homeIconH);

            //layout right guest image
            m_GuestImageControl.measure(View.MeasureSpec.makeMeasureSpec(iconWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.EXACTLY));
            final int guestIconH = m_GuestImageControl.getMeasuredHeight();
            final int guestIconW = m_GuestImageControl.getMeasuredWidth();
            // Mirror of the home logo: its left edge is one gutter right of the VS text.
            final int guestIconX = vsX + vsW + innerGutterX;
            final int guestIconY = homeIconY;
            m_GuestImageControl.layout(guestIconX,
                    guestIconY,
                    guestIconX + guestIconW ,
                    guestIconY + guestIconH );

            //if home images is not visible, the m_ImageControl will take over
            m_ImageControl.measure(View.MeasureSpec.makeMeasureSpec(iconWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.EXACTLY));
            final int IconH = m_ImageControl.getMeasuredHeight();
            final int IconW = m_ImageControl.getMeasuredWidth();
            final int IconX = x + ((w -IconW)/2);
            final int IconY = homeIconY;
            m_ImageControl.layout(IconX,
                    IconY,
                    IconX + IconW ,
                    IconY + IconH );

            // Event ,under VS
            int eventY = homeIconY + homeIconH+innerGutterY;
            // Measured EXACTLY at w, so eventW equals w and eventX works out to x, making the
            // label span the full width.
            m_EventView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
            final int eventH = m_EventView.getMeasuredHeight();
            final int eventW = m_EventView.getMeasuredWidth();
            final int eventX = x + ((w - eventW) / 2);
            m_EventView.layout(eventX,
                    eventY,
                    eventX + eventW,
                    eventY + eventH);


            //Date and Time info, the most bottom
            m_InfoView.measure(0, 0);
            final int infoH = m_InfoView.getMeasuredHeight();
            final int infoW = m_InfoView.getMeasuredWidth();
            final int infoX = x + ((w - infoW)/2 );
            // Date line is the lowest element, one gutter below the event name.
            final int infoY = eventY + eventH + innerGutterY;
            m_InfoView.layout(infoX,
                    infoY,
                    infoX + infoW,
                    infoY + infoH );

        }

        @Override
        public void updateGameEventContent()
        {

            // Team setup
            final GameEvents.GameEvent gameEvent = m_Item.m_GameEvent;

            if (gameEvent != null) {
                final String home = gameEvent.getUrlHomeTeamLogo();
                final String guest = gameEvent.getUrlAwayTeamLogo();
                // Pair mode needs both logo URLs non-empty; if either is missing, the card falls
                // back to the single event logo.
                if (home != null &&
                        home.length() > 0  && guest != null  && guest.length() > 0 ) {
                    m_VSView.setVisibility(View.VISIBLE);
                    m_HomeImageControl.setVisibility(View.VISIBLE);
                    m_GuestImageControl.setVisibility(View.VISIBLE);
                    m_ImageControl.setVisibility(View.GONE);

                    m_HomeImageControl.update( home );
                    m_GuestImageControl.update( guest );
                } else {
                    //hide the left icon and right icon if not available
                    m_VSView.setVisibility(View.GONE);
                    m_HomeImageControl.setVisibility(View.GONE);
                    m_GuestImageControl.setVisibility(View.GONE);
                    // show a single icon located in the center
                    m_ImageControl.setVisibility(View.VISIBLE);

                    //show event icon
                    final Environments.Environment env = Environments.getInstance().getEnvironment();
                    final String envUrl = env.getEventUrl();
                    // Same URL pattern as the compact row: environment event URL, event UUID and a
                    // fixed file name.
                    String url = envUrl + gameEvent.getEventUUID() + "/event_lists_logo_80x80.webp";
                    m_ImageControl.update(url);
                }
            }

            m_EventView.setText(gameEvent.getEventName());
            // Produces "D @ T" from the date and time strings, with no check for an empty time,
            // unlike the compact row.
            String formatedDate = String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString());

            m_InfoView.setText(formatedDate);

        }
    }

    /**
     * Card for the first upcoming event when it is NFL: home and away team logo bitmaps on either
     * side of "VS", a "Next Game" heading above, and short name plus date and time at the bottom.
     */
    public static class NextNFLEventListItemView
        extends EventListItemView
    {
        // Types
        //

        private static class Item
            extends EventListItemView.Item
        {
            // BaseDataType method(s)
            //

            public Item( final GameEvents.GameEvent ge, int ticketType)
            {
                super( ge, ticketType );
            }

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
            {
                return new NextNFLEventListItemView(context, onClickListener);
            }

            public int getType() { return 5; }
        }


        // Members
        //

        protected TextView m_HeadingView;
        protected ImageView m_HomeIconView;
        protected TextView m_VSView;
        protected ImageView m_GuestIconView;
        protected TextView m_ExtraView;


        // Constructor
        //

        public NextNFLEventListItemView(final Context context, final OnClickListener onClickListener)
        {
            // Row height 180 is passed up; the outer gutters are then reassigned to 20, which
            // doLayout reads at layout time.
            super(context, 180, onClickListener);

            // Defaults
            m_OuterGutterX = 20;
            m_OuterGutterY = 20;

            // Controls
            m_HeadingView = Utils.Label.create(this, "Next Game", 24, 0xFF000000, 22);
            m_HomeIconView = Utils.Icon.create(this);
            m_VSView = Utils.Label.create(this, "VS", 24, 0xFF595959, 16);
            m_GuestIconView = Utils.Icon.create(this);
            m_ExtraView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6, 1, true);
        }


        // EventListItemView method(s)
        //

        @Override
        protected void layoutGameEventContent(int x, int y, int w, int h)
        {
            // Layout center Graphics
            final int innerGutterX = Screen.ddpX(15);

            m_VSView.measure(0, 0);
            final int vsH = m_VSView.getMeasuredHeight();
            final int vsW = m_VSView.getMeasuredWidth();
            final int vsX = x + ((w - vsW) / 2);
            // VS is centered both ways in the content rectangle, and the logos are placed relative
            // to it.
            final int vsY = y + ((h - vsH) / 2);
            m_VSView.layout(vsX,
                    vsY,
                    vsX + vsW,
                    vsY + vsH);

            m_HomeIconView.measure(0, 0);
            final int homeIconH = m_HomeIconView.getMeasuredHeight();
            final int homeIconW = m_HomeIconView.getMeasuredWidth();
            // Home logo ends one gutter left of VS; the guest logo starts one gutter right of it,
            // and both are centered vertically.
            final int homeIconX = vsX - innerGutterX - homeIconW;
            final int homeIconY = y + ((h - homeIconH) / 2);
            m_HomeIconView.layout(homeIconX,
                    homeIconY,
                    homeIconX + homeIconW,
                    homeIconY + homeIconH);

            m_GuestIconView.measure(0, 0);
            final int guestIconH = m_GuestIconView.getMeasuredHeight();
            final int guestIconW = m_GuestIconView.getMeasuredWidth();
            final int guestIconX = vsX + vsW + innerGutterX;
            final int guestIconY = y + ((h - guestIconH) / 2);
            m_GuestIconView.layout(guestIconX,
                    guestIconY,
                    guestIconX + guestIconW,
                    guestIconY + guestIconH);


            // Layout arrow
            m_ArrowView.measure(0, 0);
            final int arrowW = m_ArrowView.getMeasuredWidth();
            final int arrowH = m_ArrowView.getMeasuredHeight();
            final int arrowY = y + ((h - arrowH) / 2);
            // Arrow pinned to the right edge, vertically centered.
            m_ArrowView.layout(x + w - arrowW,
                    arrowY,
                    x + w,
                    arrowY + arrowH);


            // Heading and extra info views
            x += (arrowW + innerGutterX);
            w = Math.max(w - (arrowW + innerGutterX) * 2, 0);

            m_HeadingView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            final int headingH = m_HeadingView.getMeasuredHeight();
            final int headingW = m_HeadingView.getMeasuredWidth();
            final int headingX = x + ((w - headingW) / 2);
            final int headingY = y;
            m_HeadingView.layout(headingX,
                    headingY,
                    headingX + headingW,
                    headingY + headingH);

            m_ExtraView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
            final int extraH = m_ExtraView.getMeasuredHeight();
            final int extraW = m_ExtraView.getMeasuredWidth();
            final int extraX = x + ((w - extraW) / 2);
            // The info text is aligned to the bottom of the content area while the heading stays
            // at the top.
            final int extraY = y + h - extraH;
            m_ExtraView.layout(extraX,
                    extraY,
                    extraX + extraW,
                    extraY + extraH);
        }

        @Override
        public void updateGameEventContent()
        {
            // Team setup
            final Game.Team homeTeam = m_Item.m_GameEvent.getHomeTeam();
            final Game.Team awayTeam = m_Item.m_GameEvent.getAwayTeam();

            // A missing team gives a null bitmap, which leaves that logo view empty.
            m_HomeIconView.setImageBitmap((homeTeam != null) ? homeTeam.getLogo( getContext() ) : null);
            m_GuestIconView.setImageBitmap((awayTeam != null) ? awayTeam.getLogo( getContext() ) : null);

            // Extra info
            final GameEvents.GameEvent gameEvent = m_Item.m_GameEvent;

            String formatedDate = String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString());
            // Two lines: the short name, then "D @ T".
            String info = String.format("%s\n%s", gameEvent.getShortName(), formatedDate);

            m_ExtraView.setText(info);
        }
    }

    /**
     * Base row for all event cards: a white rounded panel, a red count ribbon at the top right, a
     * small progress spinner and a right arrow. Subclasses fill the area inside the gutters
     * through layoutGameEventContent and set their text and images through updateGameEventContent.
     */
    public static class EventListItemView
        extends ListViewAdapter.ListItemView
    {
        // Types
        //

        public static abstract class Item
            extends ListViewAdapter.BaseDataType
        {
            // Members
            //

            public GameEvents.GameEvent m_GameEvent;
            /**
             * 1 for tickets, 2 for parking passes; it picks which counts are read and whether the
             * ribbon says tickets or passes.
             */
            public int m_TicketType;


            // Constructor
            //

            public Item(final GameEvents.GameEvent ge, int ticketType)
            {
                m_GameEvent = ge;
                m_TicketType = ticketType;
            }
        }


        // Members
        //

	    protected Item m_Item;

	    /**
	     * Gutter sizes in the units taken by Screen.ddpX and Screen.ddpY, converted at every
	     * layout, so subclasses may change them after construction.
	     */
	    protected int m_OutsideGutterX = 10;
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 10;
		protected int m_BackPanelRadius = 5;

        /**
         * Reads m_BackPanelRadius while fields are being initialized; this works only because that
         * field is declared above, so moving these lines would build the panels with radius 0.
         */
        protected RoundedCornerControl m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);
        protected RoundedCornerControl m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFFFF0000);
        protected CornerTriangleControl m_CountEdges;
	    protected TextView m_CountView;
		protected ProgressBar m_CountProgress;

        protected ImageView m_ArrowView;


        // Constructor
        //

        public EventListItemView(final Context context, final int height, final OnClickListener onClickListener)
        {
            super(context, height, onClickListener);

            // Controls
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            // Dark triangles on two corners give the ribbon its folded look next to the rounded
            // panel.
            m_CountEdges = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.TOP_LEFT | CornerTriangleControl.Corners.BOTTOM_RIGHT);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

	        m_CountView = Utils.Label.create(this, "", 16, 0xFFFFFFFF, 16);
	        m_CountProgress = Utils.Progress.create(this);

            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);


            // The whole row is clickable; update tags it with its GameEvent, and
            // TicketsHomePanel.onClick routes that tag to listTickets.
            setOnClickListener(onClickListener);
        }


        // ListItemView method(s)
        //

        @Override
        protected void doLayout(final int contentWidth, final int contentHeight)
        {
            int x = 0;
	        int y = 0;
	        int w = contentWidth;
	        int h = contentHeight;

	        // Calc vars
	        final int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
            final int outerGutterX = Screen.ddpX(m_OuterGutterX);
            final int outerGutterY = Screen.ddpY(m_OuterGutterY);
	        final int rounding = Screen.ddpX(m_BackPanelRadius);

	        // Ribbon layout
	        x += outsideGutterX;
	        w = Math.max(w - (outsideGutterX * 2), 0);

	        m_CountView.measure(0, 0);
	        // The ribbon is the label plus the rounding on every side; for a 100 by 20 label with
	        // rounding 5 this gives countW 110 and countH 30.
	        final int countW = m_CountView.getMeasuredWidth() + (rounding * 2);
	        final int countH = m_CountView.getMeasuredHeight() + (rounding * 2);
			// Shifts the ribbon right by a quarter of its height so it overhangs the panel edge;
			// with countH 30 that is 7, so countX = x + w - 103.
			final int countX = x + w - countW + (countH / 4); // NOTE: this for Ribbon with a points on top.
	        final int countY = y;

	        m_CountBackPanel.layout(countX,
			        countY,
			        countX + countW,
			        countY + countH);

	        m_CountView.layout(countX + rounding,
			        countY + rounding,
			        countX + countW - rounding,
			        countY + countH - rounding);

	        m_CountEdges.setTriangleHeight(countH / 4);
	        // The triangle layer starts countH/4 left of the ribbon and ends countH/4 below it,
	        // matching the overhang set by countX.
	        m_CountEdges.layout(countX - (countH / 4),
			        countY,
			        countX + countW,
			        countY + countH + (countH / 4));

	        // Background layout
	        y += countH / 4;
	        h -= countH / 4;
	        m_BackPanel.layout(x,
			        y,
			        x + w,
			        y + h);

	        // Update Calc vars
	        x += outerGutterX;
	        w = Math.max(w - (outerGutterX * 2), 0);
            y += outerGutterX;
            h = Math.max(h - (outerGutterX * 2), 0);

            // Layout progress indicator at the top right
            m_CountProgress.measure(View.MeasureSpec.makeMeasureSpec(outerGutterX * 2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(outerGutterY * 2, View.MeasureSpec.EXACTLY));
            final int progressBarWidth = m_CountProgress.getMeasuredWidth();
            final int progressBarHeight = m_CountProgress.getMeasuredHeight();
            final int progressBarX = x + w - progressBarWidth;
            m_CountProgress.layout(progressBarX,
                    y,
                    progressBarX + progressBarWidth,
                            y + progressBarHeight);

			// Subclasses receive only the inner rectangle and must place all their own views,
			// including the arrow if they override this.
			layoutGameEventContent(x, y, w, h);

        }

        /**
         * Default content layout when a subclass does not override it: only the arrow,
         * right-aligned and vertically centered.
         */
        protected void layoutGameEventContent(final int x, final int y, final int w, final int h)
        {
            m_ArrowView.measure(0, 0);
            final int arrowW = m_ArrowView.getMeasuredWidth();
            final int arrowH = m_ArrowView.getMeasuredHeight();
            final int arrowY = y + ((h - arrowH) / 2);
            m_ArrowView.layout(x + w - arrowW,
                arrowY,
                x + w,
                arrowY + arrowH);
        }

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if ((data != null) && (data instanceof Item)) {
				m_Item = (Item) data;
				// The tag is what onClick reads to open this event's tickets.
				setTag(m_Item.m_GameEvent);

				// Content and counts are updated before layout, so the layout measures the new
				// text.
				updateGameEventContent();
				updateTicketsContent();
				doLayout(getWidth(), getHeight());
			}
		}

		public void updateGameEventContent()
		{
		}

		public void updateTicketsContent()
		{
		    // Update counts and visibility.
		    final boolean loading = (Tickets.getInstance().getStatus() == 1);

		    int count = 0;
		    if (!loading) {
				// The ribbon counts valid and disabled items together; pending ones are not
				// counted here and go to the scan card's total instead.
				final int validCount = Tickets.getInstance().getTicketsCount(m_Item.m_TicketType, m_Item.m_GameEvent, Tickets.Ticket.TicketState.VALID);
				final int disabledCount = Tickets.getInstance().getTicketsCount(m_Item.m_TicketType, m_Item.m_GameEvent, Tickets.Ticket.TicketState.DISABLED);
				count = validCount + disabledCount;
		    }

		    String title = "";
			// Any count other than exactly 1 above 1 uses the plural, for example 3 gives "3
			// Tickets" and 1 gives "1 Ticket"; a type other than 1 or 2 leaves the word empty.
			switch (m_Item.m_TicketType) {
				case 1: {
					if (count > 1) {
						title = "Tickets";
					} else {
						title = "Ticket";
					}
					break;
				}

				case 2: {
					if (count > 1) {
						title = "Passes";
					} else {
						title = "Pass";
					}
					break;
				}
			}

		    if (m_Item.m_TicketType == 1) {

		    	m_CountView.setText(count + " " + title);

	        } else {

	        	// Check whether parking passes are available for the event.
		    	ParkingLots.List parkingLot = ParkingLots.getInstance().getList();

				// With no passes, the event is matched case-insensitively against the ParkingLots
				// list; a match forces count to 1, so the ribbon reads "Passes Available" and
				// stays visible.
				if (count < 1 && parkingLot!= null) {
					for (int i =0; i < parkingLot.size(); i++){
						if (m_Item.m_GameEvent.getEventUUID().compareToIgnoreCase(parkingLot.get(i)) == 0) {
							count = 1;
							title = "Passes Available";
							m_CountView.setText(title);
							break;
						}                    		
					}
				}
				else {
					// When count is 0 but the parking list is null, no text is set here, yet the
					// ribbon is still hidden because count stays 0.
					m_CountView.setText(count + " " + title);
				}    	            	
	        }

			final int visibility = (count > 0) ? View.VISIBLE : View.GONE;
			m_CountView.setVisibility(visibility);
			m_CountEdges.setVisibility(visibility);
			m_CountBackPanel.setVisibility(visibility);
            // The arrow follows the count too, so events with nothing to open show no arrow.
            m_ArrowView.setVisibility(visibility);
		    // The spinner is shown exactly while tickets are loading, whatever the count.
		    m_CountProgress.setVisibility((loading) ? View.VISIBLE : View.GONE);
		}
    }

    /**
     * Left-aligned text row; buildContentList uses it to show the signed-in account as "Account:"
     * and the email on a second line.
     */
    public static class TextListItemView
        extends ListViewAdapter.ListItemView
    {
        // Types
        //

        private static class Item
                extends ListViewAdapter.BaseDataType
        {
            // Members
            //

            public String m_Title;


            // Constructor
            //

            public Item(final String title)
            {
                m_Title = title;
            }


            // BaseDataType method(s)
            //

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
            {
                return new TextListItemView(context);
            }

            public int getType() { return 6; }
        }


        // Members
        //

	    protected int m_OutsideGutterX = 20;

	    protected TextView m_TitleView = Utils.Label.create(this, "", 20, 0xFF191919, 16, true);


        // Constructor(s)
        //

        public TextListItemView(final Context context)
        {
            super(context);
        }


		// Accessor(s)
		//

	    public void update(final String title)
	    {
	    	m_TitleView.setText(title);

	        // Lays out again right away with the current size, since the new text can change the
	        // title's measured height.
	        doLayout(getWidth(), getHeight());
	    }


        // ListItemView method(s)
        //

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
		    final int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		    // The row height follows the title wrapped to the width inside the two gutters.
		    final int titleW = Math.max(contentWidth - Screen.ddpX(m_OutsideGutterX) * 2, 0);
		    m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
		    final int contentHeight = m_TitleView.getMeasuredHeight();

		    setMeasuredDimension(contentWidth, contentHeight);
	    }

        @Override
        protected void doLayout(final int contentWidth, final int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

	        // Outside Gutter
	        final int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
	        x += outsideGutterX;
	        w = Math.max(w - (outsideGutterX * 2), 0);

			// Re-measures with the actual layout width instead of reusing the onMeasure result.
			m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
			final int titleH = m_TitleView.getMeasuredHeight();
			final int titleY = y + ((h - titleH) / 2);
			// The title box spans the full inner width, so the text sits at the left gutter.
			m_TitleView.layout(x,
					titleY,
					x + w,
					titleY + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
			if ((data != null) && (data instanceof Item)) {
				final Item item = (Item) data;

				m_TitleView.setText(item.m_Title);

				doLayout(getWidth(), getHeight());
			}
        }
    }

    /**
     * Full-width gradient button with a fixed height; in the list it serves as the Refresh button,
     * and the primary tout creates one directly as its Sign In button.
     */
    public static class PopupButtonListItemView
	    extends ListViewAdapter.ListItemView
    {
        // Types
        //

        private static class Item
                extends ListViewAdapter.BaseDataType
        {
            // Members
            //

            public int m_Tag;
            public String m_Title;


            // Constructor
            //

            public Item(final int tag, final String title)
            {
                super();
                m_Tag = tag;
                m_Title = title;
            }

            // BaseDataType method(s)
            //

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
            {
                // The title goes to the constructor as well as to update, so the button has text
                // before it is first bound.
                return new PopupButtonListItemView(context, m_Title, onClickListener);
            }

            public int getType() { return 7; }
        }


        // Members
        //

	    protected int m_BackPanelRadius = 5;

		/**
		 * Fixed content height, converted with Screen.ddpY in onMeasure.
		 */
		protected int m_ContentH = 60;

	    protected int m_OutsideGutterX = 20;
	    protected int m_InnerGutterX = 15;

	    protected View m_BackPanel = Utils.Layer.create(this);
	    protected TextView m_TextView;


        // Constructor
        //

        public PopupButtonListItemView(final Context context, final String title, final OnClickListener onClickListener)
        {
            super(context);

            // Controls
		    Drawables.setGradient(m_BackPanel,
				    0xFF2996C7,
				    0xFF0D87BF,
				    GradientDrawable.Orientation.LEFT_RIGHT,
				    m_BackPanelRadius);

	        // Text is centered both ways inside its label box, which spans the button width.
	        m_TextView = Utils.Label.create(this, title, 24, 0xFFFFFFFF, 6, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

			// Initialize
            setOnClickListener(onClickListener);
        }


        // Accessors
        //

        public void setTitle(final String title)
        {
            m_TextView.setText(title);
        }

        public void setTitle(final Spanned title)
        {
            m_TextView.setText(title);
        }


	    // ListItemView method(s)
	    //

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
	    	final int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
	    	// The height does not depend on the text, so a long title wraps inside the
	    	// fixed-height button.
	    	final int contentHeight = Screen.ddpY(m_ContentH);

	        setMeasuredDimension(contentWidth, contentHeight);
	    }

	    @Override
	    protected void doLayout(final int contentWidth, final int contentHeight)
	    {
		    int x = 0;
		    int y = 0;
		    int w = contentWidth;
		    int h = contentHeight;

	        // Gutters and args
		    final int outsideGutterX = Screen.ddpX(m_OutsideGutterX);

		    // Background layout
	        x += outsideGutterX;
	        w = Math.max(w - (outsideGutterX * 2), 0);
		    m_BackPanel.layout(x,
				    y,
				    x + w,
				    y + h);

		    // Title layout
	        m_TextView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
	        final int titleH = m_TextView.getMeasuredHeight();
	        // Vertical centering omits y, which is 0 here.
	        final int titleY = (h - titleH) / 2;
		    m_TextView.layout(x,
				    titleY,
				    x + w,
				    titleY + titleH);
	    }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if ((data != null) && (data instanceof Item)) {
                final Item item = (Item) data;

                // The Integer tag, for example Tag.Refresh, is how onClick tells this button apart
                // from the others.
                setTag(item.m_Tag);
                m_TextView.setText(item.m_Title);

                doLayout();
            }
        }
    }

    /**
     * Card explaining where tickets or passes come from, with a button that starts manual scanning
     * and a red ribbon showing how many scanned items are still pending.
     */
    public static class ScanListItemView
        extends ListViewAdapter.ListItemView
    {
        // Types
        //

        private static class Item
                extends ListViewAdapter.BaseDataType
        {
            // Members
            //

            public int m_TicketType;
            public int m_PendingCount;


            // Constructor
            //

            public Item(final int ticketType, final int pendingCount)
            {
                m_TicketType = ticketType;
                m_PendingCount = pendingCount;
            }


            // BaseDataType method(s)
            //

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener)
            {
                return new ScanListItemView(context, onClickListener);
            }

            public int getType() { return 9; }
        }


        // Members
        //

        protected int m_OutsideGutterX = 10;
        /**
         * Inner gutters are fractions of the card's pixel size rather than fixed units, so they
         * grow with the screen.
         */
        protected double m_OuterGutterXRatio = 0.0346;
        protected double m_OuterGutterYRatio = 0.0287;

        /**
         * The card's height is 0.75 of its width.
         */
        protected double m_HeightRatio = 0.75;

        protected RoundedCornerControl m_BackPanel = RoundedCornerControl.create(this, 5, 0xFFFFFFFF);
        protected RoundedCornerControl m_CountBackPanel = RoundedCornerControl.create(this, 3, 0xFFFF0000);
        protected CornerTriangleControl m_CountEdges;
	    protected TextView m_CountView;

        protected ButtonControl m_ScanButton;

	    protected TextView m_TitleView;
        protected TextView m_Info1;
        protected TextView m_Info2;


        // Constructor
        //

        public ScanListItemView(final Context context, final OnClickListener onClickListener)
        {
            super(context, onClickListener);

            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
            // Only the bottom-right triangle is drawn here, unlike the event rows' two corners.
            m_CountEdges = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);

            m_CountView = Utils.Label.create(this, "", 16, 0xFFFFFFFF, 16);

            // The button shares the panel's click listener; update tags it Tag.Scan so onClick
            // starts scanning.
            m_ScanButton = ButtonControl.create(this, "", onClickListener);

	        m_TitleView = Utils.Label.create(this, "Where are my tickets?", 30, 0xFF191919, 16);

	        final String info1Txt = "When you sign in with your Levi's® Stadium Ticket Account, your 49ers season tickets are added to the app. Other Stadium events or individual tickets to a 49ers game are not automatically available, but you can add those tickets to use mobile access at Levi's® Stadium.";
	        // These texts are placeholders until update sets the type-specific wording; smaller
	        // screens get smaller fonts.
	        m_Info1 = Utils.Label.create(this, info1Txt, (!Screen.isSmall()) ? 18 : 16, 0xFF7F7F7F, 6, Gravity.CENTER, true);

	        final String info2Txt = "MANUALLY ADDED TICKETS ARE NOT TRANSFERRABLE";
	        m_Info2 = Utils.Label.create(this, info2Txt, (!Screen.isSmall()) ? 20 : 18, 0xFF595959, 6, Gravity.CENTER, true);

            // Initialize
            setOnClickListener(onClickListener);
        }


        // ListItemView method(s)
        //

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Height follows width, for example 720 px wide gives 540 px tall.
            final int contentHeight = (int) (contentWidth * m_HeightRatio);

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(final int contentWidth, final int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

	        // Calc vars
	        final int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
	        // For 720 by 540 this gives outerGutterX = (int) 24.9 = 24 and outerGutterY = (int)
	        // 15.49 = 15.
	        final int outerGutterX = (int)(m_OuterGutterXRatio * contentWidth);
	        final int outerGutterY = (int)(m_OuterGutterYRatio * contentHeight);

	        // Background layout
	        x += outsideGutterX;
	        w = Math.max(w - (outsideGutterX * 2), 0);
	        m_BackPanel.layout(x,
	                y,
	                x + w,
	                y + h);

	        // Button layout
	        x += outerGutterX;
	        w = Math.max(w - (outerGutterX * 2), 0);

	        m_ScanButton.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
	        final int buttonW = m_ScanButton.getMeasuredWidth();
	        final int buttonH = m_ScanButton.getMeasuredHeight();
	        final int buttonX = x;
	        // The button is anchored to the bottom of the card and to the left inner gutter.
	        final int buttonY = contentHeight - outerGutterY - buttonH;
	        m_ScanButton.layout(buttonX,
	                buttonY,
	                buttonX + buttonW,
	                buttonY + buttonH);

	        // Vertical room left for the three labels after the button and four vertical gutters.
	        final int retainSpace = h - buttonH - outerGutterY * 4;
	        
	        m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
	        final int titleW = m_TitleView.getMeasuredWidth();
	        final int titleH = m_TitleView.getMeasuredHeight();

	        m_Info1.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
	        final int info1W = m_Info1.getMeasuredWidth();
	        final int info1H = m_Info1.getMeasuredHeight();

	        m_Info2.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
	        final int info2W = m_Info2.getMeasuredWidth();
	        final int info2H = m_Info2.getMeasuredHeight();

	        // get most space in between labels
	        final int labelsH = titleH + info1H + info2H;
	        // spilit remain gutters in between big labels
	        final int guttersH = retainSpace - labelsH;
	        // The room not used by label text is split into three equal gaps; it turns negative
	        // when the labels need more than the room, which draws them closer together.
	        final int innerGutterY = guttersH / 3;

	        // Labels are centered on the card's middle; because the insets on both sides are
	        // equal, this is also the middle of the inner area.
	        final int midX = contentWidth / 2;
	        
	        x = midX - titleW / 2;
	        // The title starts three vertical gutters from the top.
	        y = outerGutterY * 3;
	        m_TitleView.layout(x, y, x + titleW, y + titleH);
	        
	        y += (titleH + innerGutterY);
	        x = midX - info1W / 2;
	        m_Info1.layout(x, y, x + info1W, y + info1H);
	        
	        y += (info1H + innerGutterY);
	        x = midX - info2W / 2;
	        m_Info2.layout(x, y, x + info2W, y + info2H);
	        
	        // Ribbon layout
	        final int rounding = Screen.ddpX(3);
	        
	        m_CountView.measure(0, 0);
	        final int countW = m_CountView.getMeasuredWidth() ;
	        final int countH = m_CountView.getMeasuredHeight() ;

	        final int triangleHeight = countH / 4;
	        // Ribbon position: inside the right gutter, moved right by one triangle height so it
	        // overhangs the panel like the event rows.
	        final int cX = contentWidth - outerGutterX - countW - rounding + triangleHeight;
	        final int cY = 0;
	        
	        m_CountView.layout(cX,
					cY,
					cX + countW,
					cY + countH);

	        // The red panel extends one rounding beyond the label on every side, including above
	        // the card's top edge since cY is 0.
	        m_CountBackPanel.layout(cX - rounding,
			        cY - rounding,
			        cX + countW + rounding,
			        cY + countH + rounding);

	        m_CountEdges.setTriangleHeight(triangleHeight);
	        // The triangle layer reaches one triangle height left of and below the red panel.
	        m_CountEdges.layout(cX - rounding - triangleHeight,
			        cY - rounding,
			        cX + countW + rounding,
			        cY + countH + triangleHeight + rounding);
        }


        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if ((data != null) && (data instanceof Item)) {
                final Item item = (Item) data;

                m_ScanButton.setTag(Tag.Scan);

                // Set titles
                String scanTitleBtn = null;
                // Every type other than 1 gets the parking-pass wording.
                switch(item.m_TicketType)
                {
                	case 1:
                	{
                        scanTitleBtn = "Add Your Paper Tickets";
                        break;
                	}

                	default:
                	{
                        scanTitleBtn = "Add Your Paper Parking Pass";
                        break;
                	}
                }

                m_ScanButton.setTitle(scanTitleBtn);

                if (item.m_TicketType == 1){
                	m_TitleView.setText("Where are my tickets?");
	    	         
	    	        final String info1Txt = "When you sign in with your Levi's® Stadium Ticket Account, " +
	    	        		"your 49ers season tickets are added to the app. Other Stadium events or individual " +
	    	        		"tickets to a 49ers game are not automatically available, but you can add those " +
	    	        		"tickets to use mobile access at Levi's® Stadium.";
		        	m_Info1.setText(info1Txt);
		        	
			        final String info2Txt = "MANUALLY ADDED TICKETS ARE NOT TRANSFERRABLE";
			        m_Info2.setText(info2Txt);

            	} else { 
                	m_TitleView.setText("Where are my passes?");
 	    
            	    final String info1Txt = "When you sign in with your Levi's® Stadium Ticket Account, " +
    	        		"your 49ers season tickets and passes are added to the app. Other Stadium events or individual " +
    	        		"passes to a 49ers game are not automatically available, but you can add those " +
    	        		"passes to use mobile access at Levi's® Stadium.";
	        	    m_Info1.setText(info1Txt);

                	final String info2Txt = "MANUALLY ADDED PASSES ARE NOT TRANSFERRABLE";
                	m_Info2.setText(info2Txt);
            	}

                // Adjust counter
                final int pendingCount = item.m_PendingCount;
                // The pending ribbon is shown only when the count is above 0.
                final int visibility = (pendingCount > 0) ? View.VISIBLE : View.GONE;
                m_CountEdges.setVisibility(visibility);
                m_CountBackPanel.setVisibility(visibility);
                m_CountView.setVisibility(visibility);

                String pendingTxt = null;
                if (pendingCount > 0) {
                	String itemName = "";
                	
                	// The label reads "1 TICKET PENDING" or, for three passes, "3 PASSES PENDING";
                	// other types give an empty word between the number and "PENDING".
                	switch(item.m_TicketType) {
                		case 1: {
                			if (pendingCount > 1) {
                				itemName = "TICKETS";
                			}
                			else {
                				itemName = "TICKET";
                			}
                			
                			break;
                		}
                		
                		case 2: {
                			if (pendingCount > 1) {
                				itemName = "PASSES";
                			}
                			else {
                				itemName = "PASS";
                			}
                			
                			break;
                		}                		
                	}

                	pendingTxt = String.valueOf(pendingCount)+ " " + itemName + " PENDING";
                }

                // With no pending items the text becomes null, but the ribbon views are hidden
                // already.
                m_CountView.setText(pendingTxt);
            }
        }
    }

	/**
	 * Centered message row shown by buildContentList while tickets are loading.
	 */
	public static class StatusListItemView
		extends ListViewAdapter.ListItemView
	{
        // Types
        //

        private static class Item
                extends ListViewAdapter.BaseDataType
        {
            // Members
            //

            public int m_TicketType;


            // Constructor
            //

            public Item(final int ticketType) {
                m_TicketType = ticketType;
            }


            // BaseDataType method(s)
            //

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
                return new StatusListItemView(context);
            }

            public int getType() { return 8; }
        }


        // Members
        //

        protected int m_OutsideGutterX = 10;

	    protected TextView m_TitleView = Utils.Label.create(this, "", 20, 0xFF191919, 16, Gravity.CENTER, true);


        // Constructor(s)
        //

		public StatusListItemView(final Context context)
		{
			super(context);
		}


        // ListItemView method(s)
        //

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
		    final int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		    final int titleW = Math.max(contentWidth - Screen.ddpX(m_OutsideGutterX) * 2, 0);
		    m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
		    final int contentHeight = m_TitleView.getMeasuredHeight();

		    setMeasuredDimension(contentWidth, contentHeight);
	    }

        @Override
        protected void doLayout(final int contentWidth, final int contentHeight)
        {
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

	        // Outside Gutter
	        final int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
	        x += outsideGutterX;
	        w = Math.max(w - (outsideGutterX * 2), 0);

	        // Measured AT_MOST the row height as well, so the text cannot exceed the height chosen
	        // in onMeasure.
	        m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
			        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
	        final int titleW = m_TitleView.getMeasuredWidth();
	        final int titleH = m_TitleView.getMeasuredHeight();
	        final int titleX = x + ((w - titleW) / 2);
	        final int titleY = y + ((h - titleH) / 2);
	        m_TitleView.layout(titleX,
			        titleY,
			        titleX + titleW,
			        titleY + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
			if ((data != null) && (data instanceof Item)) {
				final Item item = (Item) data;

				String infoLabel = "";
				// Ticket types other than 1 and 2 give an empty message.
				switch(item.m_TicketType)
				{
					case 1:
						infoLabel = "It may take a few minutes for your tickets to load.";
						break;

					case 2:
						infoLabel = "It may take a few minutes for your parking passes to load.";
						break;
				}

				m_TitleView.setText(infoLabel);

				doLayout();
			}
        }
    }

	/**
	 * Banner at the top of the list: a configured background image whose aspect ratio sets the row
	 * height, with a Sign In button near its bottom that is hidden while an account is signed in.
	 */
	public static class TicketsPrimaryToutListItemView
		extends ListViewAdapter.ListItemView
	{
        // Types
        //

        private static class Item
                extends ListViewAdapter.BaseDataType
        {
            // Members
            //

            public int m_Tag;
            public int m_TicketType;


            // Constructor
            //

            public Item(final int tag, final int ticketType) {
                m_Tag = tag;
                m_TicketType = ticketType;
            }


            // BaseDataType method(s)
            //

            public ListViewAdapter.ListItemView create(Context context, OnClickListener onClickListener) {
                return new TicketsPrimaryToutListItemView(context, m_TicketType, onClickListener);
            }

            public int getType() { return 2; }
        }


        // Members
        //

	    protected int m_TicketType = 0;
        protected int m_OuterGutterX = 20;
        protected int m_OuterGutterY = 20;

        protected ImageControl m_BackImageControl;

        protected PopupButtonListItemView m_ConnectButton;


        // Constructor
        //

        public TicketsPrimaryToutListItemView(final Context context, final int ticketType, final OnClickListener onClickListener)
        {
            super(context, onClickListener);

            // Members
	        m_TicketType = ticketType;
	        String imageName = null;

	        // The image name depends on the ticket type; other types pass null to getImageSpec.
	        switch(m_TicketType)
	        {
	        	case 1:
	        	{
	                imageName = "tickets_home_tout";
	                break;
	        	}

	        	case 2:
	        	{
	                imageName = "parking_home_tout";
	                break;
	        	}
	        }

	        final Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec(imageName);
	        m_BackImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);

            // Controls
            m_ConnectButton = new PopupButtonListItemView(getContext(), "Sign In", onClickListener);
            addView(m_ConnectButton);
        }


        // ListItemView method(s)
        //

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
		    final int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		    // Height is width times the image's height ratio, so the image fills the banner
		    // without cropping the row.
		    final int contentHeight = (int) (contentWidth * m_BackImageControl.getHeightRatio());

		    setMeasuredDimension(contentWidth, contentHeight);
	    }

        @Override
        protected void doLayout(final int contentWidth, final int contentHeight)
        {
            int x = 0;
            int y = 0;
	        int w = contentWidth;
	        int h = contentHeight;

	        // Background layout
	        m_BackImageControl.measure(
			        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
			        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));

	        m_BackImageControl.layout(x,
			        y,
			        x + w,
			        y + h);

            // Outside Gutter
	        int outerGutterY = Screen.ddpY(m_OuterGutterY);
	        y += outerGutterY;
	        h = Math.max(h - (outerGutterY * 2), 0);

	        int outerGutterX = Screen.ddpX(m_OuterGutterX);
	        x += outerGutterX;
	        w = Math.max(w - (outerGutterX * 2), 0);

	        // Layout button
	        if (m_ConnectButton.getVisibility() == View.VISIBLE) {
		        m_ConnectButton.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), 0);
		        final int buttonW = m_ConnectButton.getMeasuredWidth();
		        final int buttonH = m_ConnectButton.getMeasuredHeight();
		        // Centered on the full banner width and anchored one vertical gutter above the
		        // bottom.
		        final int buttonX = (contentWidth / 2) - (buttonW / 2);
		        final int buttonY = contentHeight - outerGutterY - buttonH;
		        m_ConnectButton.layout(buttonX,
				        buttonY,
				        buttonX + buttonW,
				        buttonY + buttonH);
	        }
	    }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if ((data != null) && (data instanceof Item)) {
                final Item item = (Item) data;
                m_ConnectButton.setTag(item.m_Tag);
				m_BackImageControl.update();
            }

            // Update based on authorization.
            final String emailTM = Tickets.getInstance().getTMUserEmail();
            // Sign-in state is read on every update even without a matching Item: a null email
            // shows the button, any email hides it while keeping its space.
            m_ConnectButton.setVisibility((emailTM == null) ? View.VISIBLE : View.INVISIBLE);
        }
    }

	public TicketsHomePanel(Context context)
	{
		// m_TicketType keeps its initializer value 0, so create sets no title.
		super(context);

		create();
	}

    public TicketsHomePanel(final Context context, final int ticketType)
    {
        super(context);

	    // Field initializers run after super() and before this line, so the assignment is not
	    // overwritten; create must come last because it reads m_TicketType.
	    m_TicketType = ticketType;

        create();
    }

    public TicketsHomePanel(final Context context, final int ticketType, final Object arg)
    {
        super(context);

	    m_TicketType = ticketType;
        // Only a Uri is kept; it later starts the transfer-accept flow in activate.
        if ((arg != null) && (arg instanceof Uri)) {
            m_LaunchUrl = (Uri)arg;
        }

        create();
    }


    // Members
    //

    protected int m_TicketType = 0;

	protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;

	/**
	 * Non-null while an accept request is in flight; acceptInviteBatch refuses to start another
	 * until didAcceptInvite or cancelAcceptInvite clears it.
	 */
	protected Http.StringRequest m_AcceptInviteRequest = null;

	/**
	 * The list rebuilt by buildContentList; the same instance is reused and handed to the adapter
	 * again when UI resources are recreated.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);


    // Members
    //

    protected Uri m_LaunchUrl = null;

    // DataActivity.Listeners
	protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
		@Override
		public void onStatusChanged()
		{
			// Any status change of game events or tickets rebuilds the whole list.
			buildContentList();
		}
    };

	protected DataActivity.Listener m_ParkingLotsListener = new DataActivity.Listener() {
		@Override
		public void onStatusChanged()
		{
			// Parking lot changes only refresh the count ribbons of rows on screen, without
			// rebuilding the list.
			updateTicketsContent();
		}
	};

    private ZXingScannerPanel.Listener m_ScanListener = new ZXingScannerPanel.Listener()
    {
        @Override
        public void ticketFound(final Tickets.Ticket ticket, final String barcode)
        {
        	String ticketString;

    	    // Returns to this panel before the result alert appears, so the alert shows over the
    	    // home list.
    	    m_ContentStack.popTo(TicketsHomePanel.this);

	        // Stays the title only when no ticket was returned.
	        String title = "Verification failed";
	        String body;
	        ticketString = (m_TicketType == 1) ? "ticket" : "pass";

            if (ticket != null) {
                if (Tickets.getInstance() != null) {
                    // The scanned ticket goes into Tickets whether it is pending or already
                    // verified.
                    Tickets.getInstance().addScannedTicket(ticket);
                }

                if (ticket.isPending()) {
					title = "Pending Verification";
	                body = "Your " + ticketString + " is being verified. This process may take several hours.";
                } else {
					title = "Verification Complete";
					body = "Your " + ticketString + " has been verified. You can now use it for mobile access at Levi's® Stadium.";
                }
            } else {
	            body = "We are unable to verify your " + ticketString + ". Use your printed ticket to access Levi's® Stadium.";
            }

            // The alert title doubles as the result value sent to analytics.
            reportTicketScan(title, barcode, ticket);
            showAlert(title, body);
	    }

        @Override
        public void ticketNotFound(final String barcode)
        {
	        // Same return to this panel, but with the false argument to popTo, unlike ticketFound.
	        m_ContentStack.popTo(TicketsHomePanel.this, false);

	        String title = "Verification Failed";

	        String ticketString = (m_TicketType == 1) ? "ticket" : "pass";
	        String body = "We are unable to verify your " + ticketString + ". Use your printed ticket to access Levi's® Stadium.";

            reportTicketScan(title, barcode, null);
            showAlert(title, body);
	    }

        private void showAlert(final String title, final String message)
	    {
		    final AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
		    messageAlert.setTitle(title);
		    messageAlert.setMessage(message);
		    // The OK button only closes the alert.
		    messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
		    {
			    public void onClick(DialogInterface dialog, int id)
			    {
	                // Nothing to do here.
		    	}
	    	});
		    messageAlert.show();
	    }
    };


	// OnClickListener method(s)
	//

	@Override
	  public void onClick(final View v)
	{
		// Integer tags come from the Sign In, Refresh and Scan buttons; GameEvent tags come from
		// event rows; any other or missing tag is ignored.
		final Object oTag = v.getTag();
		if (oTag != null) {
			if (oTag instanceof Integer) {
				switch((Integer)oTag) {
                case Tag.SignIn:
                    linkTMAccount();
                    break;

                case Tag.SignOut:
                    unlinkTMAccount();
                    break;

				case Tag.Refresh:
					refreshTickets();
					// Scroll top, to show refresh status
					m_ListView.post(new Runnable() {
						@Override
						public void run() {
							m_ListView.smoothScrollToPosition(0);
						}
					});
					break;

				case Tag.Scan:
					scan();
					break;
				}
			} else if (oTag instanceof GameEvents.GameEvent) {
				listTickets((GameEvents.GameEvent)oTag);
			}
		}
	}
	
	private void scan()
	{
		// A signed-in account goes straight to the pre-scan panel; otherwise an alert explains
		// that an account is needed, and Continue leads to the same panel.
		String authEmail = Tickets.getInstance().getTMUserEmail();

		if (authEmail != null) {
			showPreScan();
		}
		else
		{
			final AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
			messageAlert.setTitle("Account Required");
	        if (m_TicketType == 1)
	        {
	        	messageAlert.setMessage("You must sign into Levi's® Stadium Ticket Account or create a new account to add your ticket.");
	        }
	        else
	        {
	        	messageAlert.setMessage("You must sign into Levi's® Stadium Ticket Account or create a new account to add your pass.");
	        }
			messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
	        
			messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					
					showPreScan();
				}
			});
			messageAlert.show();
		}
	}
	
	private void showPreScan()
	{
		// The result from the accept panel picks the next step: 1 sign in, 2 create an account, 0
		// scan, anything else cancel.
		TicketsAcceptTransferPanel.Listener listener = new TicketsAcceptTransferPanel.Listener() {
			protected void onComplete(TicketsAcceptTransferPanel authPanel) {
				final int result = authPanel.getResult();

				switch(result) {
					case 1: // Sign in.
						doScanSignInPopup();
						break;

					case 2: // Create account.
						doScanCreate();
						break;

					case 0: // Accept.
						doScan();
						break;

					default: // Cancel
						doScanCancel();
						break;
				}
			}
		};

		// Opened with mode 2, the value this scan flow passes; the transfer flow in showAccept
		// passes 0.
		MainActivity.getInstance().getMainFrame().showPopupPanel(new TicketsAcceptTransferPanel(getContext(), m_TicketType, 2, listener));
	}
	
	private void doScanSignInPopup() {
		// When already signed in, the user must confirm signing out first; Yes opens the sign-in
		// panel and No leaves things as they are.
		final String authEmail = Tickets.getInstance().getTMUserEmail();
		if (authEmail != null) {
	   		final String messageText = "Are you sure you want to sign out from your current account to accept this transfer?<br/><br/>" + authEmail;
	   		final Spanned message = Html.fromHtml(messageText);
	   		final String buttonPositiveTitle = "Yes";
	   		final String buttonNegativeTitle = "No";
	   		
	   		signInScanCancelAlertMessageTM( message, buttonPositiveTitle, buttonNegativeTitle );
		}
		else {
			doScanSignIn();
		}
	}
	
	private void signInScanCancelAlertMessageTM( final Spanned spanned, final String buttonPositiveTitle, final String buttonNegativeTitle )
    {
        final AlertDialog messageAlert = new AlertDialog.Builder( getContext() ).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage( spanned );
        messageAlert.setButton( DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.cancel();
            		doScanSignIn();
            }
        });
	        
        messageAlert.setButton( DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }

	private void doScanSignIn()
	{
		// After sign-in completes, the email is read again, because completion alone does not mean
		// an account is signed in.
		TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {
            protected void onCancel(TicketsAuthPanel authPanel) {
            	MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel authPanel) {
                // Authentication successful.
                final String authEmail = Tickets.getInstance().getTMUserEmail();
				if (authEmail != null) {
					doScan();
	            } else {
                	// Authentication failed.
					MainActivity.getInstance().getMainFrame().closePopupPanel();
					m_LaunchUrl = null;
				}
            }
        };

		// Switch panel to sign-in.
		MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), -1, listener));
	}
	
	private void doScanCreate()
	{
		// A created account first gets a confirmation dialog whose OK leads on to doScan.
		TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {
            protected void onCancel(TicketsAuthPanel authPanel) {
            	MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel authPanel) {
                // Authentication successful.
                final String authEmail = Tickets.getInstance().getTMUserEmail();
				if (authEmail != null) {
					// Show success.
					doScanCreatedPopup();
	            } else {
                	// Authentication failed.
					MainActivity.getInstance().getMainFrame().closePopupPanel();
					m_LaunchUrl = null;
				}
            }
        };

		// Switch panel to create.
		MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), 2, listener));
	}
	
	private void doScanCancel()
	{
        // Close panel without sign in.
		MainActivity.getInstance().getMainFrame().closePopupPanel();
		// Clears any pending transfer launch so it is not offered again.
		m_LaunchUrl = null;
	}
	
	private void doScanCreatedPopup()
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		
		final String title = String.format("Your Levi's® Stadium Ticket Account has been created.");
		alert.setTitle(title);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
				doScan();
			}
		});
		alert.show();
	}
	
	private void doScan()
	{
		// Close the popup, and switch panel to scan.
		MainActivity.getInstance().getMainFrame().closePopupPanel();
		// The scanner reports back through m_ScanListener, which returns to this panel and shows
		// the result.
		pushContentPanel(new ZXingScannerPanel(getContext(), m_TicketType, m_ScanListener));
	}
	
	private void reportTicketScan(final String result, final String barcode, final Tickets.Ticket ticket) {
        // Sends a single event whose properties are email, barcode, account, event name, section,
        // row, seat and result; empty or null strings are skipped by AnalyticsProperties.
        final AnalyticsProperties properties = new AnalyticsProperties();

        // Populate parameter list.
        final String authEmail = (Tickets.getInstance() != null) ? Tickets.getInstance().getTMUserEmail() : null;
        properties.add(Analytics.Properties.TICKET_EMAIL, authEmail);

        if (barcode != null) {
            properties.add(Analytics.Properties.TICKET_BARCODE, barcode);
        }

        if (ticket != null) {
            // Additionals.
            final Seat seat = ticket.getSeat();

            properties.add(Analytics.Properties.TICKET_ACCOUNT, ticket.getTicketMasterAccId());
            properties.add(Analytics.Properties.TICKET_EVENT_NAME, ticket.getEventName());

            if (seat != null) {
                properties.add(Analytics.Properties.TICKET_SECTION, seat.getSection());
                properties.add(Analytics.Properties.TICKET_ROW, seat.getRow());
                properties.add(Analytics.Properties.TICKET_SEAT, seat.getSeat());
            }
        }

        properties.add(Analytics.Properties.TICKET_RESULT, result);

        // Submit.
        Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_MANUAL_SCAN, properties.toArray());
    }
	
	protected void listTickets( GameEvents.GameEvent ge )
	{
		// For passes, lotAvail records whether the event has parking lots available.
		boolean lotAvail = false;
		
		if (m_TicketType == 2) {
			int avavlNum = ParkingLots.getInstance().getLotsCount(ge.getEventUUID());
			if (avavlNum > 0) {
				lotAvail = true;
			}
		}
		
		int count = 0;
		int disabledCount = 0;
		final Tickets tickets = Tickets.getInstance();
		if (tickets != null) {
			count = Tickets.getInstance().getTicketsCount(m_TicketType, ge, Tickets.Ticket.TicketState.VALID);
			disabledCount = Tickets.getInstance().getTicketsCount(m_TicketType, ge, Tickets.Ticket.TicketState.DISABLED);
		}
    		
		// Owned items of any valid or disabled state open the ticket list; with none, passes with
		// available lots open the available list, and otherwise the tap does nothing. For example,
		// type 2 with 0 passes and 3 lots opens TicketsAvailableListPanel.
		if (count > 0 || disabledCount > 0) {
			pushContentPanel(new TicketsListPanel( getContext(), m_TicketType, ge, lotAvail));
		} else {
			if (lotAvail){
				pushContentPanel(new TicketsAvailableListPanel( getContext(), m_TicketType, ge));
			}
		}
	}
	
    protected void refreshTickets() {
		final int status = Tickets.getInstance().getStatus();
		// Does nothing while loading (status 1); with tickets already listed only their barcodes
		// are refreshed, and otherwise a full refresh runs.
		if (status != 1) {
		    final Tickets.List tickets = Tickets.getInstance().getList();
		    if ( (tickets != null) && (tickets.size() > 0) ) {
		        Tickets.getInstance().refreshTicketsBarcodes();
		    } else {
				Tickets.getInstance().refresh();
		    }
		}
    }

    protected void unlinkTMAccount() {

		// Asks for confirmation first; only Yes signs the account out.
		final String messageText = "Sign out of your account?";
		final Spanned message = Html.fromHtml(messageText);
		final String buttonPositiveTitle = "Yes";
		final String buttonNegativeTitle = "No";

		cancelAlertMessageTM( message, buttonPositiveTitle, buttonNegativeTitle );	
    }
    
    protected void cancelAlertMessageTM( final Spanned spanned, final String buttonPositiveTitle, final String buttonNegativeTitle )
    {
        final AlertDialog messageAlert = new AlertDialog.Builder( getContext() ).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage( spanned );
        messageAlert.setButton( DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                // Signs out before closing the dialog.
                unlink();
                dialog.cancel();
            }
        });
        messageAlert.setButton( DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }


 	protected void unlink() {
		// Sign out of the ticket account.
		final String emailTM = Tickets.getInstance().getTMUserEmail();
		// Does nothing when no account is signed in; otherwise it sends the unlink event with the
		// email, then clears the email.
		if (emailTM != null) {
			Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.TICKET_UNLINK_ACCOUNT, new Analytics.Property[] { new Analytics.Property(Analytics.Properties.TICKET_EMAIL, emailTM) });
			Tickets.getInstance().setTMUserEmail(null);
		}
 	}
 	
    protected void linkTMAccount() {
		// Both cancel and completion simply close the popup; the list updates through the data
		// listeners, not here.
		TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {
            protected void onCancel(TicketsAuthPanel authPanel) {
				MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel authPanel) {
	            // Authentication completed.
				MainActivity.getInstance().getMainFrame().closePopupPanel();	
            }
        };
        
		// Switch panel to sign-in.
		MainActivity.getInstance().getMainFrame().showPopupPanel(new TicketsAuthPanel(getContext(), -1, listener));
	}

    protected void showAccept() {
		// Same result codes as the scan flow, but each result leads to the accept steps instead of
		// the scanner.
		TicketsAcceptTransferPanel.Listener listener = new TicketsAcceptTransferPanel.Listener() {
            protected void onComplete(TicketsAcceptTransferPanel authPanel) {
                final int result = authPanel.getResult();
                switch(result) {
                    case 1: // Sign in.
                        doAcceptSignInPopup();
                        break;

                    case 2: // Create account.
                        doAcceptCreate();
                        break;

                    case 0: // Accept.
                        doAccept();
                        break;

                    default: // Cancel
                        doAcceptCancel();
                        break;
                }
            }
        };

		// Show the accept transfer panel.
		MainActivity.getInstance().getMainFrame().showPopupPanel(new TicketsAcceptTransferPanel(getContext(), m_TicketType, 0, listener));
	}
    
    protected void doAcceptSignInPopup() {
		final String authEmail = Tickets.getInstance().getTMUserEmail();
		// When an account is already signed in, the user must confirm signing out from it before
		// signing in to accept the transfer.
		if (authEmail != null) {
	   		final String messageText = "Are you sure you want to sign out from your current account to accept this transfer?<br/><br/>" + authEmail;
	   		final Spanned message = Html.fromHtml(messageText);
	   		final String buttonPositiveTitle = "Yes";
	   		final String buttonNegativeTitle = "No";
	   		
	    	signInCancelAlertMessageTM( message, buttonPositiveTitle, buttonNegativeTitle );
		}
		else {
			doAcceptSignIn();
		}
	}
    
    protected void signInCancelAlertMessageTM( final Spanned spanned, final String buttonPositiveTitle, final String buttonNegativeTitle )
    {
        final AlertDialog messageAlert = new AlertDialog.Builder( getContext() ).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage( spanned );
        messageAlert.setButton( DialogInterface.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.cancel();
            		doAcceptSignIn();
            }
        });
	        
        messageAlert.setButton( DialogInterface.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }
    
	protected void doAcceptSignIn() {
		TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {
            protected void onCancel(TicketsAuthPanel authPanel) {
            	MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            // Only a signed-in account goes on to accept; otherwise the popup closes and the
            // launch Uri is dropped.
            protected void onComplete(TicketsAuthPanel authPanel) {
	            // Authentication successful.
				final String authEmail = Tickets.getInstance().getTMUserEmail();
				if (authEmail != null) {
					doAccept();
				} else {
					// Authentication failed.
					MainActivity.getInstance().getMainFrame().closePopupPanel();
					m_LaunchUrl = null;
	            }
            }
        };

		// Switch panel to sign-in.
		MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), -1, listener));
	}
	
	protected void doAcceptCreate() {
		TicketsAuthPanel.Listener listener = new TicketsAuthPanel.Listener() {
            protected void onCancel(TicketsAuthPanel authPanel) {
                // Close panel without sign in.
				MainActivity.getInstance().getMainFrame().closePopupPanel();
            }

            protected void onComplete(TicketsAuthPanel authPanel) {
                // Authentication successful.
				final String authEmail = Tickets.getInstance().getTMUserEmail();
				if (authEmail != null) {
					// Show success.
					doAcceptCreatedPopup();
	            } else {
                	// Authentication failed.
					MainActivity.getInstance().getMainFrame().closePopupPanel();
					m_LaunchUrl = null;
				}
            }
        };

		// Switch panel to create.
		MainActivity.getInstance().getMainFrame().replacePopupPanel(new TicketsAuthPanel(getContext(), 0, listener));
	}

    protected void doAcceptCancel() {
        // Close panel without sign in.
		MainActivity.getInstance().getMainFrame().closePopupPanel();
		m_LaunchUrl = null;
	}

	/**
	 * Confirms account creation; OK goes on to the accept step.
	 */
	protected void doAcceptCreatedPopup()
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		
		final String title = String.format("Your Levi's® Stadium Ticket Account has been created.");
		alert.setTitle(title);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int whichButton )
			{
				doAccept();
			}
		});
		alert.show();
	}
	
    protected void doAccept() {
        // Issue the accept.
		MainActivity.getInstance().getMainFrame().closePopupPanel();

        // Accepting needs a launch Uri with path "/" and a non-empty batch query parameter, for
        // example "/?batch=AB12" gives "AB12"; any other Uri only closes the popup and keeps
        // m_LaunchUrl.
        final String path = (m_LaunchUrl != null) ? m_LaunchUrl.getPath() : null;
        final String batch = (m_LaunchUrl != null) ? m_LaunchUrl.getQueryParameter("batch") : null;
		if ((path != null) && (path.equalsIgnoreCase("/")) &&
            (batch != null) && (batch.length() > 0)) {
			// Accept batch.
			acceptInviteBatch(batch);
		}
	}

	protected void acceptInviteBatch(final String batch) {
		final String tmUser = Tickets.getInstance().getTMUserEmail();
		final String url = Tickets.getAcceptInviteByBatchUrl(batch);
		// Requires an accept URL, a signed-in account and no request already in flight; otherwise
		// nothing is sent.
		if ((url != null) && (tmUser != null) && (m_AcceptInviteRequest == null) ) {
			// Create post as JSON string, with the batch number escaped as a JSON string.
			final String postFormat = "{\"ticket_batch_number\":%s}";
			// JSONObject.quote wraps and escapes the value, so a batch AB"1 becomes
			// {"ticket_batch_number":"AB\"1"}.
			final String post = String.format(postFormat, JSONObject.quote(batch));
			// The request is stored as it is queued, which marks it as in flight until the
			// response.
			Requests.getInstance().getQueue().add(m_AcceptInviteRequest = new Http.StringRequest(
					url,
					post,
					User.getInstance().getUserAuthProvider(),
					new Response.Listener<Http.StringQueryResponse>()
					{
						@Override
						public void onResponse( Http.StringQueryResponse response )
						{
							didAcceptInvite(response);
						}
					}
			));
		}
	}

	protected void didAcceptInvite(final Http.StringQueryResponse response) {
	    // Clearing first lets a later accept be sent again.
	    m_AcceptInviteRequest = null;

        // Path and batch are read again from the launch Uri for the error text and analytics.
        final String path = (m_LaunchUrl != null) ? m_LaunchUrl.getPath() : null;
        final String batch = (m_LaunchUrl != null) ? m_LaunchUrl.getQueryParameter("batch") : null;

		String msg = null;
		// HTTP 200 counts as success; a ticket type other than 1 or 2 leaves the message null.
		if (response.getResponseCode() == 200) {
			if (m_TicketType == 1)
			{
				msg = "Ticket Transfer proccessing, it will take a few minutes to complete.";
			}
			else if (m_TicketType == 2)
			{
				msg = "Parking Pass Transfer proccessing, it will take a few minutes to complete";
			}
		} else {
			String detail = "";

			// Check for bad format.
			if (response.getResponseCode() == 422) {
				// Unrecognized invite.
				detail = "Not a valid transfer batch number";
				detail += "\n";
				// The batch is shown only when the Uri has the same shape that doAccept requires.
				detail += ((path != null) && (path.equalsIgnoreCase("/")) && (batch != null) && (batch.length() > 0)) ? batch : "";
			} else {
				detail = "Response Code: " + response.getResponseCode();
				detail += "\n";

	            // Check for server message.
	            if (response.getString() != null) {
	                String serverMessage = response.getString();

	                try {
	                    // Uses the "errors" field when the body parses as JSON and falls back to
	                    // the raw body; if parsing fails the raw body stays.
	                    serverMessage = Utils.JSON.optString(JSONObjectInstrumentation.init(response.getString()), "errors", serverMessage);
	                } catch (JSONException jex) {
	                    // Ignoring parse failure, use return message itself.
	                }

	                detail += serverMessage;
	            }
			}

			msg = "Ticket Transfer Failed\n\n" + detail;

			// Parking passes replace the ticket failure heading with their own.
			if (m_TicketType == 2) {
				msg = "Parking Pass Transfer Failed\n\n" + detail;
			}

		}

		final int responseCode = response.getResponseCode();
		// Exactly one of the game and parking counts is 1, chosen by ticket type.
		final int gameCount = (m_TicketType == 1) ? 1 : 0;
        final int parkingCount = (m_TicketType == 2) ? 1 : 0;
        Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_TRANSFER_ACCEPTED,
		        new Analytics.Property[] {
		        new Analytics.Property(Analytics.Properties.TICKET_EMAIL, Tickets.getInstance().getTMUserEmail()),
                new Analytics.Property(Analytics.Properties.TICKET_ACTIVE_BATCH, batch),
                new Analytics.Property(Analytics.Properties.TICKET_PARKING_COUNT, parkingCount),
		        new Analytics.Property(Analytics.Properties.TICKET_GAME_COUNT, gameCount),
		        new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, responseCode) });

		// Pressing Continue clears the launch Uri, so the accept flow is not offered again on the
		// next activate.
		alertMessage(msg, "Continue", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Acknowledgement complete.
				didReportAcceptInvite();
			}
		});
	}

	protected void didReportAcceptInvite() {
	    // Clear the launch URL.
	    m_LaunchUrl = null;
	}

    protected void cancelAcceptInvite() {
		// Does nothing when no request is in flight; deactivate calls this so a response does not
		// arrive after the panel is left.
		if (m_AcceptInviteRequest != null) {
		    m_AcceptInviteRequest.cancel();
		    m_AcceptInviteRequest = null;
		}
	}

    protected void alertMessage(final String message) {
        alertMessage(message, "OK", null);
    }

    protected void alertMessage(final String message, final String buttonTitle, final DialogInterface.OnClickListener buttonHandler)
    {
        final AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle( getResources().getString(R.string.app_name) );
        messageAlert.setMessage(message);
        // A null button title shows the alert with no button.
        if (buttonTitle != null) {
            messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonTitle, buttonHandler);
        }
        messageAlert.show();
    }


	// ContentPanel method(s)
	//

		public void create() {
			String title = null;
			
			// The header title depends on ticket type; other types give a null title.
			switch(m_TicketType)
			{
				case 1:
	            {
	                title = "Tickets";
					break;
	            }
			
				case 2:
	            {
					title = "Parking";
	                break;
	            }
			}
	
			m_HeaderBar = HeaderBar.create( this, title);
	
			// Data adapter
			m_ListAdaptor = new ListViewAdapter( getContext(), 10 );
	
			// Controls
	        m_ListView = new ListView( getContext() );
	        m_ListView.setBackgroundColor(m_BackgroundColor);

	        m_ListView.setAdapter(m_ListAdaptor);
	        // No dividers; spacing between rows comes from the SpacingListItemView items that
	        // buildContentList adds.
	        m_ListView.setDividerHeight(0);
	        
			addView(m_ListView);
		}
    
		@Override
		protected void doLayout( final int width, final int height ) {
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;
	
			// header
			if (m_HeaderBar != null) {
				// The header bar takes its scaled height at the top, and the list gets the rest.
				int headerBarH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
				m_HeaderBar.layout(0, 0, w, 0 + headerBarH);
				y += headerBarH;
				h = Math.max(h - headerBarH, 0);
			}
			
			if ( m_ListView != null )
			{
				// Width is exact and height is at most the space left under the header.
				m_ListView.measure(View.MeasureSpec.makeMeasureSpec( width, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( h, View.MeasureSpec.AT_MOST ) );
				m_ListView.layout(x,y, x+w, y+h);
			}
		}
	
		/* ====================== */
		
		@Override
		public void activate()
		{
			super.activate();
		    
			// Check tickets.
			Tickets.getInstance().refresh();
	
			// Remove other panels from Content Panel stack
			discardOthersPanels();
	
		    // Build content list.
			buildContentList();
		    
			// Monitor status changes.
			// Parking lots
			if (m_TicketType == 2) {
				// The listener is added before the refresh so the status change caused by it
				// reaches updateTicketsContent.
				ParkingLots.getInstance().addListener(m_ParkingLotsListener);
				ParkingLots.getInstance().refreshAvailableEvents();
			}
			
			// Game Events
			GameEvents.getInstance().addListener(m_DataListner);
			// Tickets
			Tickets.getInstance().addListener(m_DataListner);
			
			// A launch Uri starts the transfer-accept flow after the list is built and the
			// listeners are in place.
			if (m_LaunchUrl != null) {
				showAccept();
			} 
		}

		@Override
		public void deactivate() {
			super.deactivate();
	
			// stop monitoring status changes.
			if (m_TicketType == 2) {
				// Removes the listeners that activate added, for the same ticket type.
				ParkingLots.getInstance().removeListener(m_ParkingLotsListener);
			}
			
			GameEvents.getInstance().removeListener(m_DataListner);
			Tickets.getInstance().removeListener(m_DataListner);
	
			// Cancel accept invite request.
			cancelAcceptInvite();
		}

    @Override
    public void onPanelDidPush(final ContentPanel panel) {
        // Another panel pushed on top frees this panel's list and header, and onPanelWillPop
        // rebuilds them when it leaves.
        clearUIResources();
    }

    @Override
    public void onPanelWillPop(final ContentPanel panel) {
        createUIResources();
    }

    @Override
    public void clearUIResources() {
		// Discard resources to free memory.
        m_ListAdaptor.Update(new ListViewAdapter.DisplayDataList(this));
		removeView(m_ListView);
        removeView(m_HeaderBar);

		// The null values are checked by doLayout and updateTicketsContent while the panel is
		// covered.
		m_ListView = null;
        m_HeaderBar = null;

        // Asks the runtime to collect the freed views; the call only suggests a collection.
        System.gc();
    }

    @Override
    public void createUIResources() {
        String title = null;
        
		// Matches create, except that the existing adapter is reused and refilled from
		// m_ContentList.
		switch(m_TicketType)
		{
			case 1:
            {
                title = "Tickets";
				break;
            }
		
			case 2:
            {
				title = "Parking";
                break;
            }
		}

        m_HeaderBar = HeaderBar.create( this, title);
        
		// Controls
        m_ListView = new ListView( getContext() );
        m_ListView.setBackgroundColor(m_BackgroundColor);

        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        
		addView(m_ListView);

	    // Restores the rows as last built without fetching data again.
	    m_ListAdaptor.Update(m_ContentList);

        doLayout();
    }

    // ContentPanel method(s)
    //
    
	private void discardOthersPanels()
	{
		// Remove other panels from Content Panel stack
	    getContentPanelStack().popTo(this, false );	

	    // After popping every panel above this one, any open popup is closed too, so the home list
	    // is the only thing showing.
	    final MainFrame mainFrame = MainActivity.getInstance().getMainFrame();
        final ContentPanel popupPanel = mainFrame.getPopupPanel();
        if (popupPanel != null) {
            mainFrame.closePopupPanel();
        }		
	}
    
	// Build the list of upcoming events, manual ticket entry and account items.
	protected void buildContentList() {
	    // A missing event list counts as zero events, which leaves only the tout, status, scan and
	    // account rows.
	    final GameEvents.List gameEvents = GameEvents.getInstance().getList();
	    final int gameEventCount = (gameEvents != null) ? gameEvents.size() : 0;

	    // The same list instance is refilled and passed to the adapter below.
	    m_ContentList.clear();

	    // Add main heading.
	    m_ContentList.add(new TicketsPrimaryToutListItemView.Item(Tag.SignIn, m_TicketType));

	    // Add loading listitem if refetching all tickets.
	    final boolean isRefreshing = (Tickets.getInstance().getStatus() == 1);
	    // While loading, the message row replaces the top spacing.
	    if (isRefreshing) {
	        // Add loading list item
	        m_ContentList.add(new StatusListItemView.Item(m_TicketType));
	    } else {
	        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
	    }
        int displayCount = 0;
        int pendingCount = 0;
        // Only upcoming events are shown; for example, with events A past and B, C, D upcoming, B
        // becomes the large next-event card, then a heading, then C and D as compact rows.
        for(int index = 0; index < gameEventCount; index++) {
            final GameEvents.GameEvent ge = gameEvents.get(index);
			final boolean upComing = ge.isUpcomming();

			if (upComing) {

                // The first shown event gets the large card, NFL or other depending on the event.
                if (displayCount == 0) {
                    m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
                    if ( ge.isNFL() ) {
                        m_ContentList.add( new NextNFLEventListItemView.Item( ge, m_TicketType ) );
                    }else {
                        m_ContentList.add( new NextOtherEventListItemView.Item( ge, m_TicketType ) );
                    }

                } else {
                    // The "UPCOMING EVENTS" heading is added once, right before the second shown
                    // event.
                    if (displayCount == 1) {
                        // Add Upcoming events heading.
                        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
                        m_ContentList.add(new HeadingListItemView.Item("UPCOMING EVENTS"));
                    }

                    m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
                    m_ContentList.add( new UpcommingEventListItemView.Item( ge, m_TicketType ) );

                }

                displayCount++;

				if (Tickets.getInstance() != null) {
					// Pending items are summed over the shown events only and go to the scan
					// card's ribbon.
					pendingCount += Tickets.getInstance().getTicketsCount(m_TicketType, ge, Tickets.Ticket.TicketState.PENDING);
				}
		    }
		}

		if (displayCount > 0) {
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
		}

        // Show manual entry only when ticket scan is enabled in the config.
        final Configs configs = Configs.getInstance();
        // The scan card appears only when the config has ticket scan enabled.
        if (configs != null) {
            final Configs.Config config = configs.getConfig();
            if ((config != null) && (config.isHasTicketScan())) {
                m_ContentList.add(new ScanListItemView.Item(m_TicketType, pendingCount));
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
            }
        }

	    // Add account email and manual refresh button.
	    final String tmAuthEmail = Tickets.getInstance().getTMUserEmail();
	    // Account and refresh rows appear only while an account is signed in.
	    if (tmAuthEmail != null) {
	        m_ContentList.add(new TextListItemView.Item("Account:\n"+ tmAuthEmail ));
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));

	        String refreshText = "Refresh My Tickets";
	        // Every type other than 1 uses the passes wording.
	        if ( m_TicketType != 1 ) {
	            refreshText = "Refresh My Passes";
	        }
	        m_ContentList.add(new PopupButtonListItemView.Item(Tag.Refresh, refreshText));
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
	    }
	    
	    m_ListAdaptor.Update(m_ContentList);
		
		// Refresh and refresh display.
		m_ListAdaptor.notifyDataSetChanged();
		// Lays out again so the list is resized to the panel right away.
		doLayout( getWidth(), getHeight() );
	}
	
	protected void updateTicketsContent() {
		// Only the rows currently on screen are ListView children; other rows get fresh counts
		// when the adapter binds them through update.
		if (m_ListView != null) {
			for (int index = 0; index < m_ListView.getChildCount(); index++) {
				final View child = m_ListView.getChildAt(index);
				if ((child != null) && (child instanceof EventListItemView)) {
					final EventListItemView child2 = (EventListItemView) child;
					child2.updateTicketsContent();
					// Lays the row out again so the ribbon fits its new text.
					child2.doLayout();		// Refresh layout post change.
				}
			}
		}
	}

	// ContentPanel method(s)
	//
	
	@Override
	public String getAnalyticsPanelName()
	{
		String pageName = "";

		// The analytics page name follows ticket type; other types return an empty string.
		switch(m_TicketType)
		{
			case 1:
			{
				pageName = "TicketsHomePanel";
				break;
			}

			case 2:
			{
				pageName = "ParkingHomePanel";
				break;
			}
		}
		return pageName;
	}

    // Public method(s)
    //

    public void ticketBought() {
        // Refresh tickets and return to this panel.
		refreshTickets();
        getContentPanelStack().popTo(this);
	}
}
