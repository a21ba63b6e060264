/*
 * Shows a "Recent Activity" back face listing the user's points history. Each activation clears
 * the list and queues an OAuth JSON request on the shared Volley queue. Both the success and error
 * listeners end in buildContent, which hides the progress bar and shows the column heading and
 * list. On success it turns each entry of the "points" array into a row plus a thin separator; on
 * failure it shows an error label. layoutContent stacks the title, heading and list vertically and
 * centres the spinner and status label over the card. The heading and row views split their width
 * the same way, so column labels line up with row values.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.OAuthJsonObjectRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.gameday.BackView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C07AccessPassBackView extends BackView implements View.OnClickListener
{
	/**
	 * Data items handed to the adapter. Cleared at the start of every load and filled by
	 * buildContent with two entries per points record: a row, then a separator.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList( this );
	
	protected TextView m_TitleView;
	protected ListViewAdapter m_ListAdaptor;
	protected ListView m_ListView;
	protected RecentActivityHeadingView m_HeadingView;
	protected ProgressBar m_Progress;
	protected TextView m_StatusLabel;
	
	public C07AccessPassBackView( Context context )
	{
		super( context, 7 );
		
		m_TitleView = Utils.Label.create( this, "Recent Activity", 24, Color.WHITE, 18, Gravity.LEFT );
		
		m_ListAdaptor = new ListViewAdapter( getContext(), 4 );

		m_ListView = new ListView( getContext() );
		m_ListView.setBackgroundColor( 0xFF555555 );
		m_ListView.setAdapter( m_ListAdaptor );
		m_ListView.setDividerHeight( 0 );
		// The list and heading start hidden; only buildContent makes them visible, after a
		// response or an error.
		m_ListView.setVisibility( GONE );
		addView( m_ListView );
		
		m_HeadingView = new RecentActivityHeadingView( context );
		m_HeadingView.setVisibility( GONE );
		addView( m_HeadingView );
		
		m_Progress = Utils.Progress.create( this );
		
		// Starts empty and hidden; buildContent fills it only when the request fails or the
		// response has no "points" array.
		m_StatusLabel = Utils.Label.create( this, "", 24, 0xFF191919, 6, Gravity.CENTER, true );
		m_StatusLabel.setVisibility( GONE );
	}
	
	@Override
	protected void layoutContent( int x, int y, int w, int h )
	{
		super.layoutContent( x, y, w, h );
		
		// pw and ph are the content size plus two padding units per axis. The spinner and status
		// label are centred in this box measured from the view's origin, not from x and y.
		int pw = w + Screen.ddpX( 0 ) * 2;
		int ph = h + Screen.ddpY( 0 ) * 2;

		int outerGutterX = Screen.ddpX( 0 );
		
		int titleX = x + outerGutterX;
		int contentWidth = Math.max( w - ( outerGutterX * 2 ), 0 );
		int lblH = m_HeaderHeight;
		
		// A height spec of 0 is UNSPECIFIED, so the title takes its natural height; AT_MOST only
		// caps its width at contentWidth.
		m_TitleView.measure( MeasureSpec.makeMeasureSpec( contentWidth, MeasureSpec.AT_MOST ), 0 );
		int titleW = m_TitleView.getMeasuredWidth();
		int titleH = m_TitleView.getMeasuredHeight();
		// Centres the title in the header band; for example, a 60-pixel header and a 40-pixel
		// title give an offset of 10.
		int titleY = y + ( lblH - titleH ) / 2;
		
		m_TitleView.layout( titleX, titleY, titleX + titleW, titleY + titleH );
		
		int contentY = y + lblH;
		// Space below the header minus one bottom padding unit, clamped so a small card never
		// yields a negative height here.
		int contentHeight = Math.max( h - lblH - Screen.ddpY( 0 ), 0 );
		
		m_HeadingView.measure( MeasureSpec.makeMeasureSpec( contentWidth, MeasureSpec.AT_MOST ), 0 );
		
		int headingW = m_HeadingView.getMeasuredWidth();
		int headingH = m_HeadingView.getMeasuredHeight();
		
		titleY = contentY;
		
		m_HeadingView.layout( titleX, titleY, titleX + headingW, titleY + headingH );
		
		// The list fills the space below the heading row
		titleY = contentY + headingH;
		contentHeight -= headingH;
		
		// EXACTLY makes rows span the full content width. The layout call below still gives the
		// list the whole remaining height, whatever it measured.
		m_ListView.measure( MeasureSpec.makeMeasureSpec( contentWidth, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( contentHeight, MeasureSpec.AT_MOST ) );
		m_ListView.layout( titleX, titleY, titleX + contentWidth, titleY + contentHeight );
		
		m_Progress.measure( 0, 0 );
		
		// The spinner is laid out at twice its measured size; for example, a 48×48 measurement
		// gives a 96×96 box.
		int progressW = m_Progress.getMeasuredWidth() * 2;
		int progressH = m_Progress.getMeasuredHeight() * 2;
		
		titleX = pw / 2 - progressW / 2;
		titleY = ph / 2 - progressH / 2;
		
		m_Progress.layout( titleX, titleY, titleX + progressW, titleY + progressH );
		
		// The status label's width is capped at four fifths of the content width (for example, 500
		// gives 400), so the message stays clear of the card edges.
		m_StatusLabel.measure( MeasureSpec.makeMeasureSpec( contentWidth * 4 / 5, MeasureSpec.AT_MOST ), 0 );
		
		int statusW = m_StatusLabel.getMeasuredWidth();
		int statusH = m_StatusLabel.getMeasuredHeight();
		
		titleX = pw / 2 - statusW / 2;
		titleY = ph / 2 - statusH / 2;
		
		m_StatusLabel.layout( titleX, titleY, titleX + statusW, titleY + statusH );
	}

	@Override
	public void activate()
	{
		super.activate();
		
		// Each activation queues a new request, so the list is rebuilt from fresh data every time
		// the card is shown.
		loadContent();
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
	}

	/**
	 * optJSONArray returns null when "points" is missing or is not an array, so such a response
	 * takes the same error path as a network failure.
	 */
	protected void loadContent()
	{
		m_ContentList.clear();

		User user = User.getInstance();
		OAuthJsonObjectRequest req = new OAuthJsonObjectRequest( user.getPointsInfoUrl(), user.getUserAuthProvider(),
				new Response.Listener<JSONObject>()
				{
					@Override	
					public void onResponse( JSONObject response )
					{
						C07AccessPassBackView.this.buildContent( response.optJSONArray("points") );
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse( VolleyError error )
					{
						C07AccessPassBackView.this.buildContent( null );
					}
				} );
		Requests.getInstance().getQueue().add( req );
	}
	
	private void buildContent( JSONArray list )
	{
		m_HeadingView.setVisibility( VISIBLE );
		m_ListView.setVisibility( VISIBLE );
		m_Progress.setVisibility( GONE );
		// Even on error, the heading and the list (now empty) stay visible; the error label is
		// drawn over them.
		if ( list == null )
		{
			m_StatusLabel.setText( "Error occured" );
			m_StatusLabel.setVisibility( VISIBLE );
			doLayout();
		} else 
		{
			m_StatusLabel.setVisibility( GONE );
			int count = ( list != null ? list.length() : 0 );
			JSONObject json = null;
			for ( int i = 0; i < count; i++ )
			{
				try
				{
					json = list.getJSONObject( i );
				} catch (JSONException e) {
				}
				
				if ( json != null )
				{
					String date = json.optString( "AwardDate", "" );
					String aname = json.optString( "PointActivityName", "" );
					String points = json.optString( "PointsAwarded", "0" );
					
					// A date longer than ten characters that starts with a digit keeps only its
					// first ten, the length of a yyyy-MM-dd value, so PointsListItemView.update
					// can parse it. Text starting with a letter is kept whole for the month-name
					// pattern.
					m_ContentList.add( new PointsListItemView.Item( date.length() > 10 && Character.isDigit( date.charAt( 0 ) ) ? date.substring( 0,  10 ) : date, aname, points ) );
					// A 1-pixel separator in its given colour follows every row.
					m_ContentList.add( new ListViewAdapter.SpacingListItemView.Item( 1, 0xFFA5ACAF ) );
				}
			}
			
			// The adapter receives the whole list at once; doLayout then re-places the views whose
			// visibility just changed.
			m_ListAdaptor.Update( m_ContentList );
			
			doLayout();
		}
	}

	@Override
	public void onClick( View view )
	{
		
	}
	
	/**
	 * A fixed-height column header with Date, Activity and Yards labels, split the same way as
	 * PointsListItemView.
	 */
	public static class RecentActivityHeadingView extends BaseView 
	{
		protected TextView m_DateView;
		protected TextView m_ActivityView;
		protected TextView m_ChangeView;
		
		protected int m_BackPanelRadius = 5;
		protected int m_ContentH = 60;
		
		protected int m_OuterGutterX = 0;
		protected int m_InnerGutterX = 15;
		
		public RecentActivityHeadingView( Context context )
		{
			super( context );
			
			setBackgroundColor( 0xFF555555 );

			m_DateView = Utils.Label.create( this, "Date", 24, Color.WHITE, 6, Gravity.LEFT|Gravity.CENTER_VERTICAL );
			m_ActivityView = Utils.Label.create( this, "Activity", 24, Color.WHITE, 6, Gravity.LEFT|Gravity.CENTER_VERTICAL );
			m_ChangeView = Utils.Label.create( this, "Yards", 24, Color.WHITE, 6, Gravity.RIGHT|Gravity.CENTER_VERTICAL );
		}

		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
		{
			final int width = MeasureSpec.getSize( widthMeasureSpec );
			// The height ignores the parent's spec and comes from m_ContentH alone. That is why
			// layoutContent can measure this view with a height spec of 0.
			final int height = Screen.ddpY( Utils.AppView.getViewHeight( m_ContentH ) );
			
			setMeasuredDimension( width, height );
		}
		
		@Override
		protected void doLayout( int width, int height )
		{
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;

			int outerGutterX = Screen.ddpX( m_OuterGutterX );
			int innerGutterX = Screen.ddpX( m_InnerGutterX );
			
			x += outerGutterX;
			w = Math.max( w - ( outerGutterX * 2 ), 0 );

			// The columns take a quarter, a half and a third of w. The Yards column is anchored to
			// the right edge, not placed after Activity; for w=1200 and a 30-pixel gutter, Date
			// spans 30–330, Activity 330–930 and Yards 770–1170.
			m_DateView.measure( MeasureSpec.makeMeasureSpec( w/4, MeasureSpec.EXACTLY ), 0 );
			m_ActivityView.measure( MeasureSpec.makeMeasureSpec( w/2, MeasureSpec.EXACTLY ), 0 );
			m_ChangeView.measure( MeasureSpec.makeMeasureSpec( w/3, MeasureSpec.EXACTLY ), 0 );

			// All three labels are placed with the date label's height, which relies on their
			// matching text size.
			int lblH = m_DateView.getMeasuredHeight();
			int dateW = m_DateView.getMeasuredWidth();
			int actW = m_ActivityView.getMeasuredWidth();
			int changeW = m_ChangeView.getMeasuredWidth();
			
			int titleX = x + innerGutterX;
			int titleY = y + ( h - lblH ) / 2;

			m_DateView.layout( titleX, titleY, titleX + dateW, titleY + lblH );
			
			titleX += dateW;
			
			m_ActivityView.layout( titleX, titleY, titleX + actW, titleY + lblH );
			
			titleX = w - changeW - innerGutterX;
			
			m_ChangeView.layout( titleX, titleY, titleX + changeW, titleY + lblH );
		}
	}
	
	/**
	 * One list row per points record. A background panel fills the row, and the labels use the
	 * same quarter/half/third split as the heading.
	 */
	public static class PointsListItemView extends ListViewAdapter.ListItemView
	{
		protected RoundedRectControl m_BackPanel;
		protected TextView m_DateView;
		protected TextView m_ActivityView;
		protected TextView m_ChangeView;
		
		protected int m_BackPanelRadius = 0;
		protected int m_ContentH = 60;
		
		protected int m_InnerGutterX = 15;
		
		public PointsListItemView( Context context )
		{
			super( context );
			
			int bgColour = 0xFF555555;
			int fgColour = Color.WHITE;
			
			m_BackPanel = RoundedRectControl.create( this, m_BackPanelRadius, bgColour );
			m_DateView = Utils.Label.create( this, "", 18, fgColour, 6, Gravity.LEFT|Gravity.CENTER_VERTICAL );
			m_ActivityView = Utils.Label.create( this, "", 18, fgColour, 6, Gravity.LEFT|Gravity.CENTER_VERTICAL, true );
			m_ChangeView = Utils.Label.create( this, "", 18, fgColour, 6, Gravity.RIGHT|Gravity.CENTER_VERTICAL );
		}

		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
		{
			final int width = MeasureSpec.getSize( widthMeasureSpec );
			final int height = Screen.ddpY( Utils.AppView.getViewHeight( m_ContentH ) );
			
			setMeasuredDimension( width, height );
		}
		
		@Override
		protected void doLayout( int width, int height )
		{
			int x = 0;
			int y = 0;
			int w = width;
			int h = height;

			int outerGutterX = 0;
			
			x += outerGutterX;
			// Adding outerGutterX*0 leaves w unchanged, so the back panel covers the full row
			// width.
			w = Math.max( w + ( outerGutterX * 0 ), 0 );
			
			m_BackPanel.layout( x, y, x + w, y + h );

			int innerGutterX = Screen.ddpX( m_InnerGutterX );
			
			m_DateView.measure( MeasureSpec.makeMeasureSpec( w/4, MeasureSpec.EXACTLY ), 0 );
			m_ActivityView.measure( MeasureSpec.makeMeasureSpec( w/2, MeasureSpec.EXACTLY ), 0 );
			m_ChangeView.measure( MeasureSpec.makeMeasureSpec( w/3, MeasureSpec.EXACTLY ), 0 );

			int lblH = m_DateView.getMeasuredHeight();
			int dateW = m_DateView.getMeasuredWidth();
			int actW = m_ActivityView.getMeasuredWidth();
			int actH = m_ActivityView.getMeasuredHeight();
			int changeW = m_ChangeView.getMeasuredWidth();
			
			int titleX = x + innerGutterX;
			int titleY = y + ( h - lblH ) / 2;

			m_DateView.layout( titleX, titleY, titleX + dateW, titleY + lblH );
			
			titleX += dateW;
			
			// The activity label is created with an extra true argument and can measure taller
			// than the others, so it is centred by its own height rather than by lblH.
			int actY = y + ( h - actH ) / 2;
			m_ActivityView.layout( titleX, actY, titleX + actW, actY + actH );
			
			titleX = w - changeW - innerGutterX;
			
			m_ChangeView.layout( titleX, titleY, titleX + changeW, titleY + lblH );			
		}
			
		@Override
		@SuppressLint("SimpleDateFormat")
		public void update( ListViewAdapter.BaseDataType item )
		{
			// Ignores anything that is not an Item, such as separator entries; instanceof is also
			// false for null.
			if ( item != null && item instanceof Item )
			{
				Item obj = (Item) item;
				
				Date date = null;
				
				if ( obj.m_Date != null )
				{
					// Tries the numeric form first, then a full month name such as "September 07
					// 2014". If both fail, the raw text is shown unchanged.
					date = Utils.DateTime.parseDate( obj.m_Date, "yyyy-MM-dd" );
					if ( date == null )
					{
						date = Utils.DateTime.parseDate( obj.m_Date, "MMMM dd yyyy" );
					}
				}
					
				if ( date != null )
				{
					// Success renders month without padding and day with two digits; for example,
					// month 9, day 7 becomes "9/07".
					SimpleDateFormat dtFormat = new SimpleDateFormat( "M/dd" );
					String dateStr = dtFormat.format( date );
					m_DateView.setText( dateStr );
				} else 
				{
					m_DateView.setText( obj.m_Date );
				}
				
				m_ActivityView.setText( obj.m_Name );
				// Always prefixed with a plus; the "0" default from buildContent shows as "+0".
				m_ChangeView.setText( "+" + obj.m_Points );
				
				// Re-places the labels at the row's current size, because the new text changes
				// their measured widths.
				doLayout( getWidth(), getHeight() );				
			}
		}

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Date;
			public String m_Name;
			public String m_Points;
			
			public Item( String date, String name, String points )
			{
				m_Date = date;
				m_Name = name;
				m_Points = points;
			}

			@Override
			public ListViewAdapter.ListItemView create( Context context, OnClickListener listener )
			{
				return new PointsListItemView( context );
			}

			@Override
			public int getType()
			{
				return 3;
			}
		}
	}
}
