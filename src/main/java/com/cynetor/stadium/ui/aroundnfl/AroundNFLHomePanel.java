/*
 * Shows a scrolling list of game scores under a header bar and reloads it while the panel is
 * active. activate calls loadStats, which sends one search request through the shared Volley
 * queue. didLoadStats parses the reply into an NFLStats.List and rebuilds m_ContentList through
 * buildContent or buildNoContent, then arms a Timer that calls loadStats again on the UI thread.
 * deactivate cancels both the timer and any pending request. The nested view classes draw the row
 * kinds that the list holds: week heading, game heading, score table rows and a drive or status
 * banner. Each nested item class creates its view and reports a type number.
 */
package com.cynetor.stadium.ui.aroundnfl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.NFLStats;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ImageButtonControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AroundNFLHomePanel extends ContentPanel implements View.OnClickListener {

	public AroundNFLHomePanel(Context context) {
		super(context);

		m_HeaderBar = ContentPanel.HeaderBar.create(this, "Around the NFL");
		m_BackgroundColor = 0xffffffff;

		setBackgroundColor(0xffffffff);
		
		m_ListAdaptor = new ListViewAdapter(getContext(), 100);
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(0xffffffff);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
		
		// Until the first response arrives, the list holds only this spacer. Each rebuild fills
		// m_ContentList again and hands it to the adapter with Update followed by
		// notifyDataSetChanged.
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
		
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();
	}

	@Override
	protected void doLayout(int width, int height) {
		int x = 0;
		int y = 0;
		int w = width;
		int h = height;
		
		{
			// The header height is converted with Screen.ddpY and the list gets what is left below
			// it. The remainder is clamped at zero so a short panel never gives the list a
			// negative height.
			int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
			m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
			
			y += headerBarHeight;
			h = Math.max(h - headerBarHeight, 0);
		}
		
		if ( m_ListView != null ) {
			// The list takes the full width exactly, but its height is only capped at the space
			// below the header.
			m_ListView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
	        m_ListView.layout(x, y, x + w, y + h);
		}
	}

	@Override
	public void activate() {
		super.activate();

		// Only the first load is started here; every later reload comes from the timer that
		// didLoadStats arms after each response.
		loadStats();
	}
	
	@Override
	public void deactivate() {
		// The timer is nulled before the request is cancelled. A reload already posted to the UI
		// thread then sees null and skips, and a cancelled Volley request delivers no response to
		// didLoadStats.
		if ( m_Timer != null ) {
			m_Timer.cancel();
			m_Timer = null;
		}
		
		if ( m_Request != null ) {
			m_Request.cancel();
			m_Request = null;
		}
		
		super.deactivate();
	}

	@Override
	public void onClick(View source) {
		// Any click routed to this panel opens the video, whatever view was clicked.
		playRedZone();
	}
	
	protected void playRedZone() {
		JSONObject params = new JSONObject();
		// JSONObject.put declares the checked JSONException; with a fixed key and string value
		// this catch only satisfies the compiler.
		try {
			params.put("video_type", "red_zone");
		}
		catch (Exception ee) {
		}

		// The player is shown as a popup on the main frame only when create returns a panel.
		PlayerContentPanel contentPanel = PlayerContentPanel.create(getContext(), params);
		if (contentPanel != null) {
			MainActivity.getInstance().getMainFrame().showPopupPanel(contentPanel);
		}

	}
	
	protected void loadStats() {
		// Each reload cycle cancels the old timer here, and a new one is armed only when a
		// response arrives. If the host or auth provider is missing, no request is sent and no
		// timer is left, so reloading stops until activate runs again.
		if ( m_Timer != null ) {
			m_Timer.cancel();
			m_Timer = null;
		}
		
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String host = env != null ? env.getESClusterHost() : null;
		
		OAuth oAuth = User.getInstance().getUserAuthProvider();

		// A non-null m_Request means a request is already in flight, so overlapping calls do not
		// send a second one.
		if ( host !=  null && oAuth != null && m_Request == null ) {
			// The host is prefixed with no separator, so it must end with "/". The query asks for
			// at most 100 hits sorted by gameDateAndTimeEastern.
			String url = String.format("%snfl/scores/_search?size=100&sort=gameDateAndTimeEastern", host);
			
			m_Request = new Http.JsonRequest(url, oAuth, new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					didLoadStats(response);
				}
			});
			Requests.getInstance().getQueue().add(m_Request);
		}
	}
	
	protected void didLoadStats(Http.ObjectQueryResponse response) {
		// m_Request is cleared first so the next loadStats can send a new request.
		m_Request = null;
		
		// A null or non-200 response shows the "no statistics" row. A 200 response that parses to
		// null leaves the current rows on screen unchanged.
		if ( response != null && response.getResponseCode() == 200 ) {
			m_NFLStats = NFLStats.List.fromJSON(response != null ?  response.getObject() : null);
			if ( m_NFLStats != null ) {
				buildContent();
			}
			
		}
		else {
			buildNoContent();
		}

		// The period is in milliseconds, so 60000 is one minute; the first run also waits one full
		// period.
		int iPeriod = 60000;
		
		// Reload the scores every minute on the UI thread
		m_Timer = new Timer();
		// Although scheduled at a fixed rate, the task's first run calls loadStats, which cancels
		// this timer. Each timer therefore fires at most once. TimerTask runs on the Timer's own
		// thread, which is why the work is posted to the UI thread.
		m_Timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if ( m_Timer != null ) {
					Utils.Thread.runOnUiThread(getContext(), new Runnable() {
						@Override
						public void run() {
							// m_Timer is checked again on the UI thread because deactivate may
							// have run between posting and execution.
							if ( m_Timer != null ) {
								loadStats();
							}
						}
					});
				}
			}
		}, iPeriod, iPeriod);
	}
	
	protected void buildNoContent() {
		// The content is replaced by one centred message between two spacers.
		m_ContentList.clear();
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));

		String text = "No statistics currently available.";
		
		m_ContentList.add(new HeadingListItemView.Item(text));
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
		
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();

		// Layout is redone at the current size so the list is measured again against its new rows.
		doLayout(getWidth(), getHeight());
	}
	
	protected void buildContent() {
		// This clears any pending reload; didLoadStats arms a fresh timer after this method
		// returns.
		if ( m_Timer != null ) {
			m_Timer.cancel();
			m_Timer = null;
		}
		
		// Worked example: two complete games give 1 top spacer, 2 rows for the week heading, 10
		// rows per game and 1 closing spacer, for 23 entries in all.
		m_ContentList.clear();
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
		
		int count = m_NFLStats.size();
		for(int i = 0; i < count; ++i) {
			NFLStats.NFLItem item = m_NFLStats.get(i);
			
			// The week heading is taken from the first item only.
			if ( i == 0 && item != null ) {
				m_ContentList.add(new WeekHeadingListItemView.Item(item.getWeek()));
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
			}
			
			// A game missing any of these seven fields adds no rows at all, including no heading.
			if ( item.getGame() != null && 
				 item.getGame().getHomeTeam() != null && 
				 item.getGame().getVisitorTeam() != null &&
				 item.getGame().getScore() != null && 
				 item.getGame().getScore().getHomeTeamScore() != null &&
				 item.getGame().getScore().getVisitorTeamScore() != null && 
				 item.getGame().getPossessionTeam() != null ) {
				
				String headerText = "";
				
				if ( item.getGame() != null && 
					 item.getGame().getHomeTeam() != null && 
					 item.getGame().getVisitorTeam() != null ) {
					// The heading reads visitor first, then home, joined by " @ ".
					headerText = item.getGame().getVisitorTeam().getDisplayName() + " @ " + 
								 item.getGame().getHomeTeam().getDisplayName();
					
					m_ContentList.add(new HeadingListItemView.Item(headerText));
					m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(3));
				}
				
				if ( item.getGame() != null && 
					 item.getGame().getScore() != null && 
					 item.getGame().getScore().getHomeTeamScore() != null && 
					 item.getGame().getScore().getVisitorTeamScore() != null ) {
					m_ContentList.add(new ScoresTableListItemView.Header());
					// A column header is followed by the visitor row and then the home row. The
					// splitter colour fills the score cells' background.
					m_ContentList.add(new ScoresTableListItemView.Item(item.getGame(), false, m_SplitterBackColor));
					
					m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(3));
					m_ContentList.add(new ScoresTableListItemView.Item(item.getGame(), true, m_SplitterBackColor));
					
					m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(3));
				}
				
				if ( item.getGame() != null && 
					 item.getGame().getPossessionTeam() != null &&
					 item.getGame().getScore() != null ) {
					// Passing an empty local time and expanded=false gives a banner with all
					// corners rounded.
					m_ContentList.add(new DriveHeaderListItemView.Item(item.getGame().getPossessionTeam(), item.getGame().getScore(), "", false));
					m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(3));
				}
				
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));	
			}
		}
		
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
		
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();

		doLayout(getWidth(), getHeight());
	}
		
	/**
	 * These are integer tag values; AroundNFLListItemView stores its item's tag on the view, or 0
	 * when no video is available.
	 */
	public static class Tag {
		public static final int Unknwon = 0;
		public static final int Play = 1;
		public static final int Stat = 2;
		
	}
	
	/**
	 * The rows handed to the adapter are rebuilt in place by buildContent and buildNoContent.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
	protected int m_SplitterBackColor = 0xffe2e4e5;
	
	protected ListViewAdapter m_ListAdaptor;
	protected ListView m_ListView;
	
	/**
	 * This is non-null only while a request is in flight and blocks duplicate loads.
	 */
	protected Http.JsonRequest m_Request = null;
	protected NFLStats.List m_NFLStats = null;
	/**
	 * This is non-null only while a reload is pending. Timer callbacks also read it as a "still
	 * active" flag.
	 */
	protected Timer m_Timer = null;
	
	public static class AroundNFLListItemView extends ListViewAdapter.ListItemView {
		/**
		 * The row height is this fraction of the width; for example, a 400 px width gives
		 * Math.round(260.0) = 260 px.
		 */
		protected float	m_ContentHeightRatio = 0.65f;
		
		protected int 	m_TitleLayerH = 60;
		protected int 	m_OuterGutterX = 20;
		protected int 	m_InnerGutterX = 10;
		protected int 	m_OuterGutterY = 40;
		
		protected ImageView   		m_BackImageView = Utils.Icon.create(this, R.drawable.tout_around_nfl, ImageView.ScaleType.CENTER_CROP);
		protected ImageButtonControl	m_PlayButton = ImageButtonControl.create(this, R.drawable.video_play_old);
		protected View 		  		m_TitleLayer = Utils.Layer.create(this);
		protected TextView     		m_TitleView = Utils.Label.create(this, "", 32, 0xffffffff, 18);
		protected TextView     		m_DescriptionView = Utils.Label.create(this, "", 20, 0xffffffff, 16, true);
		
		public static final int m_PlayButtonSize = 90;
		
		public AroundNFLListItemView(Context context, View.OnClickListener listener) {
			super(context);
			
			m_PlayButton.setOnClickListener(listener);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = View.MeasureSpec.getSize(widthMeasureSpec);
			int h = Math.round(w * m_ContentHeightRatio);
			
			setMeasuredDimension(w, h);
		}
		
		@Override
		protected void doLayout(int w, int h) {
			int x = 0;
			int y = 0;

			// The background image and the centred play button use the whole row, before any
			// gutters are applied.
			m_BackImageView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
	        m_BackImageView.layout(x, y, x + w, y + h);
	        
	        {
		        int bW = Screen.ddpX(m_PlayButtonSize);
		        int bH = Screen.ddpY(m_PlayButtonSize);
		        int bX = x + ((w - bW) / 2);
		        int bY = y + ((h - bH) / 2);

	            m_PlayButton.layout(bX, bY, bX + bW, bY + bH);
	        }
	        
			{
				int outerGutterY = Screen.ddpY(m_OuterGutterY);
				
				// An equal vertical gutter is taken from the top and bottom, clamped so the height
				// stays non-negative.
				y += outerGutterY;
				h = Math.max(h - (outerGutterY * 2), 0);
			}
			
	        {
				{
					int gutterY = Screen.ddpY(m_TitleLayerH);
					
			        // The title band spans the full width; the horizontal gutter is applied only
			        // afterwards, to the text.
			        m_TitleLayer.layout(x, y, x + w, y + gutterY);
				}
				
				{
					int gutterX = Screen.ddpX(m_OuterGutterX);
					
					x += gutterX;
					w = Math.max(w - (gutterX * 2), 0);
				}
	        }
	        
	        {
	        	int titleLayerH = Screen.ddpY(m_TitleLayerH);
	        	int innerGutterX = Screen.ddpX(m_InnerGutterX);
	        	// The title width also gives up the inner gutter on the right, and the title is
	        	// centred vertically in the band.
	        	int titleWidth = Math.max(w - innerGutterX, 0);
	        	
				// A height spec of 0 equals MeasureSpec UNSPECIFIED, so the label picks its own
				// height.
				m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleWidth, View.MeasureSpec.AT_MOST), 0);

		        int tW = titleWidth;
		        int tH = m_TitleView.getMeasuredHeight();
		        int tX = x;
		        int tY = y + ((titleLayerH - tH) / 2);

	            m_TitleView.layout(tX, tY, tX + tW, tY + tH);
		        
	            y += titleLayerH;
				h = Math.max(h - titleLayerH, 0);
	        }
	        
			// The description sits below the title band and is limited to the width and height
			// that remain.
			m_DescriptionView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
	        m_DescriptionView.layout(x, y, x + w, y + m_DescriptionView.getMeasuredHeight());
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data) {
			if ( data != null && data instanceof Item ) {
				Item item = (Item)data;
				
				{
					Game game = Game.getInstance();
					String redVideoUrl = game != null ? game.getRedzoneVideoUrl() : null;
					
					// The play button shows only when a Game instance has a non-empty red zone
					// video URL; otherwise it is hidden and the tag is reset to 0.
					if ( Game.getInstance() != null && redVideoUrl != null && redVideoUrl.length() > 0 ) {
						m_PlayButton.setVisibility(View.VISIBLE);
						
						setTag(item.m_Tag);
					}
					else {
						m_PlayButton.setVisibility(View.GONE);
						
						setTag(0);
					}
				}
				
				doLayout();
			}
		}
		
		private static class Item extends ListViewAdapter.BaseDataType {
			public int m_Tag;
			
			public Item(int tag) {
				m_Tag = tag;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
				return new AroundNFLListItemView(context, listener);
			}
			
			@Override
			public int getType() {
				// Each item class here returns a different type number: 3, 4, 5, 6 and 7.
				return 7;
			}
		}
	}
	
	public static class ScoresTableListItemView extends ListViewAdapter.ListItemView {
		/**
		 * The six cells hold Q1 to Q4, overtime and the total, from left to right.
		 */
		protected TextView[] m_Views = new TextView[6];
		
		protected int m_OuterGutter = 10;
		protected int m_Gutter = 3;
		protected ImageView m_IconViewTeam = null;
		protected TextView 	m_TitleView;
		
		public ScoresTableListItemView(Context context) {
			super(context);
			
			m_IconViewTeam = Utils.Icon.create(this);
			m_IconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			m_TitleView = Utils.Label.create(this, "", 24, 0xff000000, 18);
			
			for(int i = 0; i < m_Views.length; ++i) {
				m_Views[i] = Utils.Label.create(this, "", 20, 0xff7f7f7f, 6, Gravity.CENTER);
			}
		}
		
		@SuppressLint("DefaultLocale") 
		@Override
		public void update(ListViewAdapter.BaseDataType data) {
			// Item is tested before Header because Item extends Header, so an Item would also
			// match the Header branch.
			if ( data != null && data instanceof Item ) {
				Item item = (Item)data;
				
				m_TitleView.setVisibility(View.GONE);
				m_ContentHeight = 70;

				NFLStats.NFLItemScore score = item.m_Game.getScore();
				NFLStats.NFLItemTeamScore teamScore;
				
				if ( item.m_Home ) {
					teamScore = score.getHomeTeamScore();
				}
				else {
					teamScore = score.getVisitorTeamScore();
				}
				
				// Cells 0 to 4 get the quarter and overtime points in grey. Cell 5 gets the total
				// in style 18, black.
				for(int i = 0; i < m_Views.length; ++i) {
					TextView view = m_Views[i];
					int style = 6;
					int color = item.m_Color;
					int text = 0xff7f7f7f;
					
					switch( i ) {
						case 0: view.setText(teamScore.getPointQ1()); break;

						case 1: view.setText(teamScore.getPointQ2()); break;

						case 2: view.setText(teamScore.getPointQ3()); break;
						
						case 3: view.setText(teamScore.getPointQ4()); break;

						case 4: view.setText(teamScore.getPointOT()); break;

						case 5: view.setText(teamScore.getPointTotal());
							style = 18;
							text = 0xff000000;
							
							break;
						
					}
					
					Utils.Label.setFontStyle(view, style);
					view.setBackgroundColor(color);
					view.setTextColor(text);
					
					// The left column shows the chosen team's logo on that team's colour.
					if ( item.m_Home ) {
						m_IconViewTeam.setImageBitmap(item.m_Game.getHomeTeam().getLogo(getContext()) );
						m_IconViewTeam.setBackgroundColor(item.m_Game.getHomeTeam().getColor());
					}
					else {
						m_IconViewTeam.setImageBitmap(item.m_Game.getVisitorTeam().getLogo(getContext()));
						m_IconViewTeam.setBackgroundColor(item.m_Game.getVisitorTeam().getColor());
					}
					
					m_IconViewTeam.setVisibility(View.VISIBLE);
				}
			}
			else if ( data != null && data instanceof Header ) {
				// The header variant hides the logo, shows the title, and labels the cells 1 to 4,
				// "OT" and "T" on transparent backgrounds.
				m_ContentHeight = 30;

				m_IconViewTeam.setVisibility(View.GONE);
				m_TitleView.setVisibility(View.VISIBLE);
				
				// Only the first four cells get numeric labels; the last two are set just below.
				for(int i = 0; i < m_Views.length - 2; ++i) {
					TextView view = m_Views[i];
					view.setText(String.format("%d", i + 1));
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				{
					TextView view =  m_Views[m_Views.length - 2];
					view.setText("OT");
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				{
					TextView view =  m_Views[m_Views.length - 1];
					view.setText("T");
					Utils.Label.setFontStyle(view, 16);
					view.setBackgroundColor(Color.TRANSPARENT);
					view.setTextColor(0xff808080);
				}
			}
		}
		
		@Override
		protected void doLayout(int w, int h) {
			// Worked example, with Screen.ddpX returning 10 and 3 and a width of 400: w becomes
			// 380 and splitter is 126. colWidth is 254/6-3 = 39, and titleColWidth is 380-42*6 =
			// 128. The cells then run from x=141 to 390, ending exactly at the right gutter. Any
			// remainder from the integer division goes to the title column.
			final int outerGutter = Screen.ddpX(m_OuterGutter);
			final int gutter = Screen.ddpX(m_Gutter);
			int x = 0, y = 0;
			
			x += outerGutter;
			w -= (outerGutter * 2);
			
			int splitter = w / 3;
			int colWidth = ((w - splitter) / m_Views.length) - gutter;
			int titleColWidth =  w - ((colWidth + gutter) * m_Views.length);
			
			if ( m_IconViewTeam != null ) {
				m_IconViewTeam.measure(View.MeasureSpec.makeMeasureSpec(titleColWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				m_IconViewTeam.layout(x, y, x + titleColWidth, y + h);
			}
			
			// The title label is one fifth of the inner width, laid over the left column.
			m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w / 5, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			m_TitleView.layout(x, y, x + m_TitleView.getMeasuredWidth(), y + h);
			
			x += titleColWidth + gutter;
			
			for(TextView view : m_Views) {
				view.measure(View.MeasureSpec.makeMeasureSpec(colWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				view.layout(x, y, x + colWidth, y + h);
				
				x += colWidth + gutter;
			}
		}
		
		/**
		 * Item extends Header so that both share create and type 3 and are drawn by the same view
		 * class. For that reason, update sets the icon and title visibility in both branches.
		 */
		private static class Item extends Header {
			public NFLStats.NFLItemGame m_Game;
			public boolean m_Home;
			public int m_Color;
			
			public Item(NFLStats.NFLItemGame game, boolean home, int color) {
				m_Game = game;
				m_Home = home;
				m_Color = color;
			}

		}
		
		private static class Header extends ListViewAdapter.BaseDataType {
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
				return new ScoresTableListItemView(context);
			}
			
			@Override
			public int getType() {
				return 3;
			}
			
		}
	}
	
	public static class DriveHeaderListItemView extends ListViewAdapter.ListItemView {
		protected int 	m_BackPanelRadius = 5;
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 15;
		
		protected RoundedCornerControl m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0);
		protected ImageView m_IconViewTeam = null;
		protected TextView 	m_TitleView;
		
		public DriveHeaderListItemView(Context context) {
			super(context, 70);
			
			m_IconViewTeam = Utils.Icon.create(this);
			m_IconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			m_TitleView = Utils.Label.create(this, "", 20, 0xffffffff, 6, Gravity.CENTER, true);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data) {
			if ( data != null && data instanceof Item ) {
				Item item = (Item)data;
				if ( item.m_NFLItemTeam != null && item.m_NFLItemScore != null ) {
					// An expanded banner rounds only its top corners; otherwise all four are
					// rounded.
					m_BackPanel.setCorners(item.m_Expanded ? RoundedCornerControl.Rounding.TOP : RoundedCornerControl.Rounding.ALL);
					
					// The final, final overtime, halftime and pregame phases (compared ignoring
					// case) show a black banner with no logo and just the phase text.
					if ( item.m_NFLItemScore.getPhase() != null && item.m_NFLItemScore.getPhase().compareToIgnoreCase("final") == 0 ) {
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.setImageBitmap(null);
						m_TitleView.setText(String.format("%s", item.m_NFLItemScore.getPhase()));
					}
					else if ( item.m_NFLItemScore.getPhase() != null && item.m_NFLItemScore.getPhase().compareToIgnoreCase("final overtime") == 0 ) {
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.setImageBitmap(null);
						m_TitleView.setText(String.format("%s", item.m_NFLItemScore.getPhase()));
					}
					else if ( item.m_NFLItemScore.getPhase() != null && item.m_NFLItemScore.getPhase().compareToIgnoreCase("halftime") == 0 ) {
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.setImageBitmap(null);
						m_TitleView.setText(String.format("%s", item.m_NFLItemScore.getPhase()));
					}
					else if ( item.m_NFLItemScore.getPhase() != null && item.m_NFLItemScore.getPhase().compareToIgnoreCase("pregame") == 0 ) {
						m_BackPanel.setBackColor(0xff000000);
						m_IconViewTeam.setImageBitmap(null);
						// Pregame text also appends the item's local time, separated by a space.
						m_TitleView.setText(String.format("%s", item.m_NFLItemScore.getPhase() + " " + item.m_LocalTime));
					}
					else {
						int color =  0xff000000;
						
						// Live play uses the possession team's colour and logo.
						color = item.m_NFLItemTeam.getColor();
						
						m_BackPanel.setBackColor(color);
						m_IconViewTeam.setImageBitmap(item.m_NFLItemTeam.getLogo(getContext()));
				
						
						String phase = item.m_NFLItemScore.getPhase();
						String down = item.m_NFLItemScore.getDown() != null ? item.m_NFLItemScore.getDown() : "";
						String sDown = "";
						
						// A down of "1" to "4", or "Q1" to "Q4", becomes an ordinal such as "3rd
						// Down ". Any other value is shown as given, followed by a space.
						if ( down.compareToIgnoreCase("1") == 0 || down.compareToIgnoreCase("Q1") == 0) {
			        		sDown = "1st Down ";
			        	}
			        	else if ( down.compareToIgnoreCase("2") == 0 || down.compareToIgnoreCase("Q2") == 0) {
			        		sDown = "2nd Down ";
			        	}
			        	else if ( down.compareToIgnoreCase("3") == 0 || down.compareToIgnoreCase("Q3") == 0) {
			        		sDown = "3rd Down ";
			        	}
			        	else if ( down.compareToIgnoreCase("4") == 0 || down.compareToIgnoreCase("Q4") == 0) {
			        		sDown = "4th Down ";
			        	}
			        	else {
			        		sDown = down + " ";
			        	}
						
						if ( phase != null && !phase.contains("overtime") ) {
							if ( phase.contains("Overtime") ) {
								
							}
						}
						
						// Example: phase "Q3", time "5:12", abbreviation "ABC", down "3", yards to
						// go "7" and yard line "35" give "Q3 5:12 ABC 3rd Down and 7 at the 35
						// Yard Line". Null yards or yard line drop their phrase.
						m_TitleView.setText(String.format("%s %s %s %s%s%s", 
								phase, 
								item.m_NFLItemScore.getTime(),
								item.m_NFLItemTeam.getAbbr(),
								sDown,
								(item.m_NFLItemScore.getYardsToGo() != null ? "and " + item.m_NFLItemScore.getYardsToGo() + " " : ""),
								(item.m_NFLItemScore.getYardLine() != null ? "at the " + item.m_NFLItemScore.getYardLine() + " Yard Line" : "")));
					}
				}
			}
		}
		
		@Override
		protected void doLayout(int w, int h) {
			int x = 0;
			int y = 0;

			{
				// The back panel is inset from the row edges by the outer gutter on each side.
				final int outerGutterX = Screen.ddpX(m_OuterGutterX);
				
				x += outerGutterX;
				w -= (outerGutterX * 2);
				
				m_BackPanel.layout(x, y, x + w, y + h);
			}
			
			{
				// The content is inset again inside the panel, also by the outer gutter amount.
				final int gutter = Screen.ddpX(m_OuterGutterX);
				
				x += gutter;
				w = Math.max((w - (gutter * 2)), 0);
			}
			
			{
				// The logo is measured as an h-by-h square at the left edge of the content and
				// centred vertically.
				m_IconViewTeam.measure(View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				
				int iTH = m_IconViewTeam.getMeasuredHeight();
				int iTW = m_IconViewTeam.getMeasuredWidth();
				int iTX = x;
				int iTY = y + ((h - iTH) / 2);
				
		        m_IconViewTeam.layout(iTX, iTY, iTX + iTW, iTY + iTH);
		        
		        {
					final int gutter = Screen.ddpX(m_InnerGutterX);
					
					x += iTW + gutter;
					w = Math.max((w - iTW - gutter), 0);
		        }
			}
			
	        {
	        	// The title fills all the width left after the logo and the inner gutter, and is
	        	// centred vertically.
	        	m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 0);
	        	
		        int tTH = m_TitleView.getMeasuredHeight();
		        int tTX = x;
		        int tTY = y + ((h - tTH) / 2);

	            m_TitleView.layout(tTX, tTY, tTX + w, tTY + tTH);
	        }
		}
		
		public static class Item extends ListViewAdapter.BaseDataType {
			public NFLStats.NFLItemTeam m_NFLItemTeam;
			public NFLStats.NFLItemScore m_NFLItemScore;
			public String m_LocalTime;
			public boolean m_Expanded;
			
			public Item(NFLStats.NFLItemTeam nflTeam, NFLStats.NFLItemScore nflScore, String localTime, boolean expanded) {
				m_NFLItemTeam = nflTeam;
				m_NFLItemScore = nflScore;
				m_LocalTime = localTime;
				m_Expanded = expanded;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
				return new DriveHeaderListItemView(context);
			}
			
			@Override
			public int getType() {
				return 4;
			}
		}
	}

	public static class HeadingListItemView extends ListViewAdapter.ListItemView {
		protected int m_OutsideGutterX = 30;
		protected TextView m_TitleView = Utils.Label.create(this, "", 20, 0xff191919, 16, Gravity.CENTER, true);
		
		public HeadingListItemView(Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The row's height follows its title: the text is measured at no more than the width
			// inside the gutters, so long headings wrap and make the row taller.
			int w = View.MeasureSpec.getSize(widthMeasureSpec);
			int h = 0;

			{
				int gutter = Screen.ddpX(m_OutsideGutterX);
				int titleW = Math.max(w - (gutter * 2), 0);
				
				m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
				h = m_TitleView.getMeasuredHeight();
			}
			
			setMeasuredDimension(w, h);
		}
		
		@Override
		protected void doLayout(int w, int h) {
			int x = 0;
			int y = 0;

			{
				int gutter = Screen.ddpX(m_OutsideGutterX);
				
				x += gutter;
				w = Math.max(w - (gutter * 2), 0);
			}
			
	        {
		        int tW = m_TitleView.getMeasuredWidth();
		        int tH = m_TitleView.getMeasuredHeight();
		        // The title keeps its measured size and is centred inside the gutters.
		        int tX = x + ((w - tW) / 2);
		        int tY = y + ((h - tH) / 2);

	            m_TitleView.layout(tX, tY, tX + tW, tY + tH);
		        
			}
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data) {
			if ( data != null && data instanceof Item ) {
				Item item = (Item)data;
				
				m_TitleView.setText(item.m_Title);
			}
		}
		
		private static class Item extends ListViewAdapter.BaseDataType {
			public String m_Title;
			
			public Item(String title) {
				m_Title = title;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
				return new HeadingListItemView(context);
			}
			
			@Override
			public int getType() {
				return 5;
			}
		}
	}
	
	
	public static class WeekHeadingListItemView extends ListViewAdapter.ListItemView {
		protected int m_OutsideGutterX = 30;
		/**
		 * This is the same layout as HeadingListItemView, but in a larger font for the week label.
		 */
		protected TextView m_TitleView = Utils.Label.create(this, "", 28, 0xff191919, 6, Gravity.CENTER, true);
		
		public WeekHeadingListItemView(Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = View.MeasureSpec.getSize(widthMeasureSpec);
			int h = 0;

			{
				int gutter = Screen.ddpX(m_OutsideGutterX);
				int titleW = Math.max(w - (gutter * 2), 0);
				
				m_TitleView.measure(View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST), 0);
				
				h = m_TitleView.getMeasuredHeight();
			}
			
			setMeasuredDimension(w, h);
		}
		
		@Override
		protected void doLayout(int w, int h) {
			int x = 0;
			int y = 0;

			{
				int gutter = Screen.ddpX(m_OutsideGutterX);
				
				x += gutter;
				w = Math.max(w - (gutter * 2), 0);
			}
			
	        {
		        int tW = m_TitleView.getMeasuredWidth();
		        int tH = m_TitleView.getMeasuredHeight();
		        int tX = x + ((w - tW) / 2);
		        int tY = y + ((h - tH) / 2);

	            m_TitleView.layout(tX, tY, tX + tW, tY + tH);
		        
			}
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data) {
			if ( data != null && data instanceof Item ) {
				Item item = (Item)data;
				
				m_TitleView.setText(item.m_Title);
			}
		}
		
		private static class Item extends ListViewAdapter.BaseDataType {
			public String m_Title;
			
			public Item(String title) {
				m_Title = title;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) {
				return new WeekHeadingListItemView(context);
			}
			
			@Override
			public int getType() {
				return 6;
			}
		}
	}
	
	
	
	public static class NoDataListItemView extends BaseView {

		/**
		 * The height is this fraction of the width, set in onMeasure.
		 */
		protected float m_ContentHeightRatio = 0.6f;
		
		protected int m_TitleLayerH = 60;
		protected int m_OuterGutterX = 20;
		protected int m_InnerGutterX = 10;
		protected int m_OuterGutterY = 40;
		
		protected ImageView   m_BackImageView = Utils.Icon.create(this, R.drawable.game_center_no_data, ImageView.ScaleType.CENTER_CROP);
		/**
		 * The description covers the whole area over the background image, with its text centred.
		 */
		protected TextView   m_DescriptionView = Utils.Label.create(this, "Keep track of other games around the NFL while you are attending a game at Levi's® Stadium", 20, 0xff000000, 6, Gravity.CENTER, true);
		
		public NoDataListItemView(Context context) {
			super(context);
			
			// Horizontal padding keeps the centred text away from the left and right edges.
			m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = View.MeasureSpec.getSize(widthMeasureSpec);
			int h = Math.round(w * m_ContentHeightRatio);
			
			setMeasuredDimension(w, h);
		}
		
		@Override
		protected void doLayout(int w, int h) {
			int x = 0;
			int y = 0;

			m_BackImageView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
	        m_BackImageView.layout(x, y, x + w, y + h);
	        
	        m_DescriptionView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
	        m_DescriptionView.layout(x, y, x + w, y + h);
		}
	}
	
}
