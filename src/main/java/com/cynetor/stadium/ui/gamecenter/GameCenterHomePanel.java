/*
 * Builds the game-center screen as a scrolling list of widget rows and keeps its score, highlights
 * and recent-plays rows in step with live game data. buildContent turns each JSON entry into a
 * row, first through WidgetHelper and otherwise by its "type"; the highlights and recent-plays
 * rows start as placeholders chosen by the event status. activate registers four listeners on the
 * Game, GameEvents, EventActivity and Configs singletons, and deactivate removes them again. Each
 * callback swaps or flags a row in contentList and then pushes the whole list to listAdaptor. The
 * nested views draw those rows, including a paged carousel of recent plays whose play button opens
 * a player popup through this panel's onClick.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.aroundnfl.AroundNFLHomePanel;
import com.cynetor.stadium.ui.controls.ImageButtonControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.controls.TextIndicatorControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.ui.shared.HighlightsView;
import com.cynetor.stadium.ui.shared.NAHighlightsView;
import com.cynetor.stadium.ui.shared.ScoreView;
import com.cynetor.stadium.ui.shared.WebPanel;
import com.cynetor.stadium.ui.shared.WidgetsListPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Volley listener for the highlights request and as the click listener for play
 * buttons in the recent-plays carousel.
 */
public class GameCenterHomePanel extends WidgetsListPanel implements Response.Listener<Game.Plays>, View.OnClickListener
{
	/**
	 * Last highlights list delivered by the request; null until the first response, and
	 * getHighlightsItem shows the real highlights row only when this is non-empty.
	 */
	protected Game.Plays m_Highlights = null;
	/**
	 * The highlights request still in flight, kept so that a newer load can cancel it; reset to
	 * null when its response arrives.
	 */
	protected Request<?> m_Request = null;
	/**
	 * Entry JSON of the highlights row, saved in buildContent because getHighlightsItem reads it
	 * again every time the placeholder row is rebuilt.
	 */
	protected JSONObject m_GameCenterJSON = null;
	/**
	 * Set once buildContent has added a recent-plays row.
	 */
	protected boolean m_HasPlays = false;
	/**
	 * Entry JSON of the recent-plays row, kept so later rebuilds of the placeholder in
	 * getRecentPlaysItems still have its content.
	 */
	protected JSONObject m_RecetPlaysJSON = null;

	public GameCenterHomePanel(Context context, JSONObject data)
	{
		// The count passed on is the common widget types plus this panel's own; with N common
		// types it is N + 4, above the highest type number N + 3 that GameCenterWidgetItem hands
		// out.
		super(context, data, null, WidgetsListPanel.CommonWidgetItem.getCount() + GameCenterWidgetItem.getCount());
	}

	@Override
	public void activate()
	{
		super.activate();

		// Each of the four listeners added here is removed in deactivate through the same field,
		// so activate and deactivate must stay paired.
		Game.getInstance().addListener(m_GameDataListner);
		GameEvents.getInstance().addListener(m_GameEventsDataListner);
		EventActivity.getInstance().addListener(m_GameDayActivityListner);
		Configs.getInstance().addListener(m_ConfigsListener);
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		Game.getInstance().removeListener(m_GameDataListner);
		GameEvents.getInstance().removeListener(m_GameEventsDataListner);
		EventActivity.getInstance().removeListener(m_GameDayActivityListner);
		Configs.getInstance().removeListener(m_ConfigsListener);
	}

	@Override
	protected void buildContent(JSONArray data, String envUrl) 
	{
		// Rows get this panel as their click listener: a highlight's play button opens its play.
		contentList.m_Listener = this;
		// Tracks whether a highlights row was added, so the network load below only starts when
		// there is a row for its response to replace.
		boolean hasHighlights = false;
		for(int i=0; i<data.length(); i++)
		{
			JSONObject entryData = data.optJSONObject(i);
			if (entryData != null)
			{
				// A generic widget from WidgetHelper takes priority; only entries it does not
				// produce a row for fall through to the three game-center types below.
				ListViewAdapter.BaseDataType bdt = WidgetHelper.create(entryData, envUrl, gcActionListener);
				if (bdt != null)
				{
					contentList.add(bdt);
					continue;
				}

				// An entry whose type matches none of the three names below produces no row.
				String type = entryData.optString("type");
				if (type != null)
				{
					if (type.equals("gamecenter_score"))
						contentList.add(new ScoreItem(entryData));
					else if (type.equals("gamecenter_highlights"))
					{
						// Stored before getHighlightsItem runs, because that method reads this
						// field to build the placeholder.
						m_GameCenterJSON = entryData;
						// The row starts as a placeholder, or as the real list if highlights were
						// already fetched; onResponse later swaps it in place.
						ListViewAdapter.BaseDataType highlightsItem = getHighlightsItem();
						if (highlightsItem != null)
						{
							contentList.add(highlightsItem);
							hasHighlights = true;
						}
					}
					else if (type.equals("gamecenter_lastplay"))
					{
						// Stored before getRecentPlaysItems runs, since the placeholder item is
						// built from it.
						m_RecetPlaysJSON = entryData;
						ListViewAdapter.BaseDataType lastPlaysItem = getRecentPlaysItems();
						if (lastPlaysItem != null)
						{
							contentList.add(lastPlaysItem);
							m_HasPlays = true;
						}
					}
				}
			}
		}

		// The fetch starts only after every row exists, so updateHighlights can find the
		// highlights slot to replace.
		if (hasHighlights)
			loadHighlightsItem();
		
		// The adapter is refreshed once with the whole list rather than per added row.
		listAdaptor.Update(contentList);
		doLayout();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refetches highlights each time the panel resumes, so the row reflects data that changed
		// while it was hidden.
		loadHighlightsItem();
	}
	
	/**
	 * Chooses the recent-plays row from the event status: 7 or more with at least one recent play
	 * gives the carousel; otherwise 4 or more gives the no-plays message, and anything lower gives
	 * the attend message. For example, status 8 with an empty play list falls to the no-plays
	 * message because 8 is also at least 4. Returns null only when there is no EventActivity
	 * instance.
	 */
	private ListViewAdapter.BaseDataType getRecentPlaysItems()
	{
		ListViewAdapter.BaseDataType item = null;
		EventActivity activity = EventActivity.getInstance();
		if (activity != null)
		{
			int status = EventActivity.getInstance().getStatus();
			Game.Plays recentPlays = Game.getInstance().getRecentPlays();
			if (status >= 7 && recentPlays != null && recentPlays.size() > 0)
			{
				// The panel passes itself as click listener, so play buttons in the carousel reach
				// onClick.
				item = new RecentPlaysListItemView.Item(recentPlays, this);
			}
			else if (status >= 4)
			{
				String message = "No Plays yet. Return throughout the event for plays.";
				item = new NARecentPlayListItemView.Item(m_RecetPlaysJSON, R.drawable.game_center_noplays, message, 0);
			}
			else
			{
				String message = "Event plays appear here while attending an event at Example Field";
				item = new NARecentPlayListItemView.Item(m_RecetPlaysJSON, R.drawable.game_center_noplays, message, 0);
			}
		}
		return item;
	}

	/**
	 * Rebuilds the recent-plays row for the current status and puts it at the index of the first
	 * existing carousel or placeholder row, so the row keeps its place in the list. If no such row
	 * exists nothing is inserted, but the adapter is still refreshed.
	 */
	private void updateRecentPlayItems()
	{
		ListViewAdapter.BaseDataType recentsItem = getRecentPlaysItems();
		if (recentsItem != null)
		{
			for(ListViewAdapter.BaseDataType bdt : contentList)
			{
				if (isRecentItem(bdt))
				{
					ListViewAdapter.BaseDataType newRecentsItem = getRecentPlaysItems();
					// The index is looked up and set, then the loop breaks at once, so the
					// iterator never continues over the changed list.
					int itemIndex = contentList.indexOf(bdt);
					contentList.set(itemIndex, newRecentsItem);
					break;
				}
			}
			
			listAdaptor.Update(contentList);
		}
	}
	
	/**
	 * The carousel item and the placeholder item both count as the recent-plays slot, so either
	 * can replace the other.
	 */
	private boolean isRecentItem(ListViewAdapter.BaseDataType bdt)
	{
		if ((bdt instanceof RecentPlaysListItemView.Item) ||
			(bdt instanceof NARecentPlayListItemView.Item))
				return true;
		
		return false;
	}	
	
	/**
	 * The score row reads its state when it is rebound, so a clock or status change needs only the
	 * adapter refresh.
	 */
	private void updateScoreItem()
	{
		listAdaptor.Update(contentList);
	}

	/**
	 * Flags the first score row so that its next bind calls updateOnGameChanged instead of a full
	 * update from its JSON; GameCenterScoreWidget.update clears the flag once it has used it.
	 */
	private void updateGameChangedScore()
	{
		for(ListViewAdapter.BaseDataType bdt : contentList)
		{
			if (bdt instanceof ScoreItem)
			{
				ScoreItem item = (ScoreItem) bdt;
				item.gameChanged = true;
				break;
			}
		}

		listAdaptor.Update(contentList);
		doLayout();
	}

	/**
	 * Like updateGameChangedScore but sets gameEventsChanged, which makes the score widget redraw
	 * only its icons; if both flags are set, gameChanged is handled first and this one waits for
	 * the following bind.
	 */
	private void updateGameEventsChangedScore()
	{
		for(ListViewAdapter.BaseDataType bdt : contentList)
		{
			if (bdt instanceof ScoreItem)
			{
				ScoreItem item = (ScoreItem) bdt;
				item.gameEventsChanged = true;
				break;
			}
		}

		listAdaptor.Update(contentList);
		doLayout();
	}

	/**
	 * Chooses the highlights row: status 3 or below shows the attend message, and above 6 with a
	 * non-empty highlights list shows the real list. Every other case, such as status 5, or status
	 * 7 before any highlights arrive, shows the no-highlights message when GameEvents has a next
	 * event and the attend message when it has none or there is no GameEvents instance. Returns
	 * null only when there is no EventActivity instance.
	 */
	private ListViewAdapter.BaseDataType getHighlightsItem()
	{
		ListViewAdapter.BaseDataType item = null;

		EventActivity activity = EventActivity.getInstance();
		if (activity != null)
		{
			int status = EventActivity.getInstance().getStatus();
			if (status <= 3)
			{
				item = new GameCenterNAHighlightsListItemView.Item(m_GameCenterJSON, "Keep track of game stats while attending a game at Example Field", 0);
			}
			else if (status > 6 && m_Highlights != null && m_Highlights.size() > 0)
				item = new GameCenterHighlightsListItemView.Item(Tag.Highlight, m_Highlights);
			else
			{
				GameEvents gameEvents = GameEvents.getInstance();
				if (gameEvents != null)
				{
					GameEvents.GameEvent ge = gameEvents.getNextEvent();
					if (ge != null)
						item = new GameCenterNAHighlightsListItemView.Item(m_GameCenterJSON, "No Highlights yet. Return throughout the event for highlights.", 0);
					else
						item = new GameCenterNAHighlightsListItemView.Item(m_GameCenterJSON, "Keep track of game stats while attending a game at Example Field", 0);
				}
				else
					item = new GameCenterNAHighlightsListItemView.Item(m_GameCenterJSON, "Keep track of game stats while attending a game at Example Field", 0);
			}
		}

		return item;
	}

	/**
	 * Cancels any earlier request before queuing a new one, since a cancelled Volley request does
	 * not deliver its response; an older, slower reply thus cannot overwrite newer highlights. The
	 * new request is stored in m_Request in the same statement that queues it.
	 */
	protected void loadHighlightsItem()
	{
		if (m_Request != null)
			m_Request.cancel();
		Requests.getInstance().getQueue().add(m_Request = new Game.Plays.Request(
				Game.Plays.getHighlightsUrl(), this));
	}

	@Override
	public void onResponse(Game.Plays data)
	{
		// Clearing the field first leaves the next loadHighlightsItem nothing to cancel.
		m_Request = null;
		m_Highlights = data;
		updateHighlights();
	}

	/**
	 * Swaps the first highlights-slot row for one built from the new data, keeping its position;
	 * when no slot exists the list is left as it is and only refreshed.
	 */
	private void updateHighlights()
	{
		ListViewAdapter.BaseDataType highlightsItem = getHighlightsItem();
		if (highlightsItem != null)
		{
			for(ListViewAdapter.BaseDataType bdt : contentList)
			{
				if (isHighligthsItem(bdt))
				{
					ListViewAdapter.BaseDataType newHighlightsItem = getHighlightsItem();
					int itemIndex = contentList.indexOf(bdt);
					contentList.set(itemIndex, newHighlightsItem);
					break;
				}
			}
			
			listAdaptor.Update(contentList);
		}
	}
	
	/**
	 * Both highlights item types fill the same slot, so a placeholder can become the real list and
	 * back again.
	 */
	private boolean isHighligthsItem(ListViewAdapter.BaseDataType bdt)
	{
		if ((bdt instanceof GameCenterNAHighlightsListItemView.Item) ||
			(bdt instanceof GameCenterHighlightsListItemView.Item))
				return true;
		
		return false;
	}	

	@Override
	public void onClick(View v)
	{
		// The carousel's play button carries its Game.Play as tag, set in RecentPlayView.setPlay;
		// views tagged with anything else are ignored.
		Object oTag = v.getTag();
		if (oTag != null && (oTag instanceof Game.Play))
		{
			Game.Play play = oTag != null && (oTag instanceof Game.Play) ? (Game.Play) oTag : null;
			// Opens the chosen play in a player popup over the main frame.
			if (play != null)
				MainActivity.getInstance().getMainFrame().showPopupPanel(new PlayerContentPanel(getContext(), play));
		}
	}

	/**
	 * Asks for a live stream and, when no player can be created for it, tells the user so in a
	 * one-button dialog whose OK only closes it.
	 */
	protected void playLive()
	{
		JSONObject params = new JSONObject();
		// JSONObject.put throws only for a null key or a non-finite number, so putting these two
		// strings does not reach the catch.
		try { params.put("video_type", "live"); }
		catch(Exception ex) {}
		if (!playVideo(params))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext()); 

			alert.setTitle(getResources().getString(R.string.app_name));
			String message = String.format("Live video is not available at this time.");
			alert.setMessage(message); 
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {  

				}
			});
			alert.show();
		}
	}

	/**
	 * Returns true only when PlayerContentPanel.create produced a player and it was shown;
	 * playLive uses false to report that nothing played.
	 */
	protected boolean playVideo(JSONObject params)
	{		
		PlayerContentPanel player = PlayerContentPanel.create(getContext(), params);
		if (player != null)
		{
			MainActivity.getInstance().getMainFrame().showPopupPanel(player);
			return true;
		}

		return false;
	}

	/**
	 * This and the navigation methods below each push a new panel on top of this one.
	 */
	protected void aroundNFL()
	{
		pushContentPanel(new AroundNFLHomePanel(getContext()));
	}
	
	/**
	 * Picks the detail panel from the game's event type: the single type listed in the switch gets
	 * GameCenterPeriodicPanel, every other type the play-by-play panel. Without game info nothing
	 * is pushed.
	 */
	protected void playByPlay() 
	{
		ContentPanel panel = null;
		Game.GameInfo gameInfo = Game.getInstance().getGameInfo();
		if(gameInfo != null){
			String eventType = gameInfo.getEventType();
			switch(eventType) {	
				case "nhl":
					panel = new GameCenterPeriodicPanel(getContext());
					break;
				default:
					panel = new GameCenterPlayByPlayPanel(getContext());
					break;
			}
		}
		if (panel != null){
			pushContentPanel(panel);
		}
	}

	protected void stats()
	{
		pushContentPanel(new GameCenterStatsPanel(getContext()));
	}

	protected void roster()
	{
		pushContentPanel(new GameCenterRosterPanel(getContext()));
	}

	protected void updates()
	{
		pushContentPanel(new GameCenterUpdatesPanel(getContext()));
	}

	protected void videos()
	{
		pushContentPanel(new GameCenterVideosPanel(getContext()));
	}

	protected void webPanel(JSONObject params)
	{
		pushContentPanel(new WebPanel(getContext(), params));
	}
	
	/**
	 * Reacts to game data: a game change flags the score row, a clock tick only refreshes the
	 * list, a highlights change refetches them over the network, and a recent-plays change
	 * rebuilds the carousel row.
	 */
	Game.Listener m_GameDataListner = new Game.Listener()
	{
		@Override
		public void onGameChanged()
		{
			updateGameChangedScore();
		}

		@Override
		public void onClockChanged()
		{
			updateScoreItem();
		}

		@Override
		public void onHighlightsChanged()
		{
			loadHighlightsItem();
		}

		@Override
		public void onRecentPlaysChanged()
		{
			updateRecentPlayItems();
		}
	};

	/**
	 * GameEvents status changes mark the score row so that only its icons are redrawn.
	 */
	protected DataActivity.Listener m_GameEventsDataListner = new DataActivity.Listener()
	{
		@Override
		public void onStatusChanged()
		{
			updateGameEventsChangedScore();
		}		
	};

	/**
	 * EventActivity status changes refresh the list only; the highlights and recent-plays rows
	 * keep the items chosen under the old status until updateHighlights or updateRecentPlayItems
	 * rebuilds them.
	 */
	protected DataActivity.Listener m_GameDayActivityListner = new DataActivity.Listener()
	{
		@Override
		public void onStatusChanged()
		{
			updateScoreItem();
		}		
	};

	/**
	 * When a new configuration arrives, takes its "game_center" content panel (null without a
	 * config) as contentData and runs initContent again.
	 */
	private Configs.Listener m_ConfigsListener = new Configs.Listener()
	{
		@Override
		public void onConfigsUpdated()
		{
			Configs.Config config = Configs.getInstance().getConfig();
			contentData = config != null ?
			config.getContentPanel("game_center") : null;
			initContent();
		}
	};
	
	/**
	 * Maps widget action names to the navigation methods of this panel; sender and action must
	 * both be non-null, and a name matching none of the eight strings is ignored. Only play_video
	 * and web_panel use the action's parameters.
	 */
	Widget.ActionListener gcActionListener = new Widget.ActionListener()
	{
		@Override
		public void onAction(Widget sender, Widget.WidgetAction action)
		{
			if (sender != null && action != null)
			{
				String actionName = action.m_Name;
				if (actionName != null)
				{
					if (actionName.equals("play_video"))
						playVideo(action.m_Params);
					else if (actionName.equals("aroundnfl"))
						aroundNFL();
					else if (actionName.equals("game_playbyplay"))
						playByPlay();
					else if (actionName.equals("game_stats"))
						stats();
					else if (actionName.equals("game_roster"))
						roster();
					else if (actionName.equals("game_updates"))
						updates();
					else if (actionName.equals("videos"))
						videos();
					else if (actionName.equals("web_panel"))
						webPanel(action.m_Params);
				}
			}
		}
	};
	
	/**
	 * List item for the score row; the two flags are one-shot hints set by the panel's listeners
	 * and cleared by GameCenterScoreWidget.update.
	 */
	private class ScoreItem extends WidgetHelper.Item
	{
		boolean gameChanged;
		boolean gameEventsChanged;
		
		public ScoreItem(JSONObject data)
		{
			super(data, null, 320, 568, null);
		}

		@Override
		public int getType()
		{
			return GameCenterWidgetItem.GAME_CENTER_SCORE.getNumber();
		}

		@Override
		public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener)
		{
			return new GameCenterScoreWidget(context);
		}
	}
	
	/**
	 * Widget whose whole frame is a ScoreView, refreshed from the ScoreItem it is bound to.
	 */
	private class GameCenterScoreWidget extends Widget implements ListViewAdapter.ListItemInterface
	{
		public GameCenterScoreWidget(Context context)
		{
			super(context);

			m_BackView = new ScoreView(context);
			
			addView(m_BackView);
		}

		@Override
		protected void layoutInFrame(int x, int y, int w, int h)
		{
			m_BackView.layout(x, y, x + w, y + h);
		}

		@Override
		public View getView()
		{
			return this;
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Every bind first re-applies the widget data, then does exactly one score update: the
			// game change, else the events change, else a full update from the item's "score-data"
			// object.
			if (data != null)
			{
				try
				{
					ScoreItem item = (ScoreItem)data;
					JSONObject contentData = item.data;
					setData(
							contentData,
							item.envUrl, 
							item.baseWidth, item.baseHeight,
							item.listener
					);
					
					ScoreView scoreView = (ScoreView) m_BackView;
					
					if (item.gameChanged)
					{
						item.gameChanged = false;
						scoreView.updateOnGameChanged();
					}
					else if (item.gameEventsChanged)
					{
						item.gameEventsChanged = false;
						scoreView.updateIcons();
					}
					else
					{
						// getJSONObject throws when "score-data" is missing or not an object; the
						// catch only prints the trace and the score view keeps its previous
						// content.
						JSONObject scoreData = contentData.getJSONObject("score-data");
						scoreView.update(scoreData);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}				
			}
		}
	}
	
	/**
	 * Row showing the fetched highlights through HighlightsView; its item shares
	 * GAME_CENTER_HIGHLIGHT with the placeholder so the two can replace each other in one slot.
	 */
	public static class GameCenterHighlightsListItemView extends HighlightsView implements ListViewAdapter.ListItemInterface
	{
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;
			public Game.Plays m_Highlights;

			public Item(int tag, Game.Plays highlights)
			{
				m_Tag = tag;
				m_Highlights = highlights;
			}

			@Override
			public int getType()
			{
				return GameCenterWidgetItem.GAME_CENTER_HIGHLIGHT.getNumber();
			}

			@Override
			public ListViewAdapter.ListItemInterface create(Context context, OnClickListener listener)
			{
				return new GameCenterHighlightsListItemView(context, listener);
			}
		}
		
		public GameCenterHighlightsListItemView(Context context, OnClickListener listner)
		{
			super(context, listner);
		}

		@Override
		public View getView()
		{
			return this;
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				// The tag is the item's int, Tag.Highlight for rows built by getHighlightsItem.
				setTag(item.m_Tag);

				setHighlights(item.m_Highlights);
				
				doLayout();
			}
		}
	}

	/**
	 * Placeholder row for highlights: a message over a background taken from the entry's "na" JSON
	 * when present, otherwise from a drawable id.
	 */
	public static class GameCenterNAHighlightsListItemView extends NAHighlightsView implements ListViewAdapter.ListItemInterface
	{
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;
			public int m_BackIconId;
			public String m_Message;
			public JSONObject m_ContentData;

			public Item(JSONObject contentData, String message, int tag)
			{
				m_ContentData = contentData;
				m_Message = message;
				m_Tag = tag;
			}

			/**
			 * Builds an item with only a drawable id; m_ContentData stays null, so create uses the
			 * icon constructor.
			 */
			public Item(int backIconId, String message, int tag)
			{
				m_BackIconId = backIconId;
				m_Message = message;
				m_Tag = tag;
			}

			@Override
			public int getType()
			{
				return GameCenterWidgetItem.GAME_CENTER_HIGHLIGHT.getNumber();
			}

			@Override
			public ListViewAdapter.ListItemInterface create(Context context, OnClickListener listener)
			{
				GameCenterNAHighlightsListItemView naLastPlaysListItemView = null;
				try {
					// If "na" exists but is not a JSON object, getJSONObject throws and create
					// returns null.
					naLastPlaysListItemView = m_ContentData != null && m_ContentData.has("na") ?
							new GameCenterNAHighlightsListItemView(context, m_Message, m_ContentData.getJSONObject("na")) :
							new GameCenterNAHighlightsListItemView(context, m_Message, m_BackIconId);
				}
				catch(JSONException ex)
				{}
				return naLastPlaysListItemView;
			}
		}
		
		public GameCenterNAHighlightsListItemView(Context context, String message, int backIconId)
		{
			super(context, message, backIconId);
		}

		public GameCenterNAHighlightsListItemView(Context context, String message, JSONObject jsonData)
		{
			super(context, message, jsonData);
		}

		@Override
		public View getView()
		{
			return this;
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Rebinding changes only the tag and the message; the background chosen when the view
			// was created stays.
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				setTag(item.m_Tag);
				
				update(item.m_Message);
			}
		}
	}

	/**
	 * Carousel row that pages through the most recent plays with a ViewPager, one RecentPlayView
	 * per page.
	 */
	public static class RecentPlaysListItemView extends ListViewAdapter.ListItemView
	{
		/*
		 * Protected Members...
		 */
		protected Game.Plays m_RecentPlays;
		/**
		 * True only while the user drags the pager; page arrows are hidden during a drag.
		 */
		protected boolean m_Scrolling;
		protected float m_ContentHeightRatio;
		/**
		 * Click listener given to every page's play button; set once in the constructor.
		 */
		View.OnClickListener m_Listener;
		
		/**
		 * Holds at most two plays, as setPlays trims longer lists.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			private Game.Plays m_RecentPlays;
			private View.OnClickListener listener;

			public Item(Game.Plays recentPlays, View.OnClickListener listener)
			{
				setPlays(recentPlays);
				this.listener = listener;
			}

			/**
			 * More than two plays are copied into a new list of just the first two, so five plays
			 * become plays 0 and 1; two or fewer keep the caller's list object itself. The list
			 * must be non-null, which getRecentPlaysItems ensures before building the item.
			 */
			public void setPlays(Game.Plays recentPlays)
			{
				if(recentPlays.size()>2){
					m_RecentPlays = new Game.Plays();
					m_RecentPlays.add(recentPlays.get(0));
					m_RecentPlays.add(recentPlays.get(1));
				} else {
					m_RecentPlays = recentPlays;
				}
			}

			@Override
			public int getType()
			{
				return GameCenterWidgetItem.GAME_CENTER_LAST_PLAY.getNumber();
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				// The item's own listener is used rather than the one passed in, so clicks reach
				// the panel given when the item was built.
				return new RecentPlaysListItemView(context, this.listener);
			}
		}
		
		/**
		 * Pages come from a pool of recycled views: destroyItem returns a view to the pool and
		 * instantiateItem takes any pooled view before creating a new one.
		 */
		protected PagerAdapter m_RecentPlaysPagerAdapter = new PagerAdapter()
		{
			/*
			 * Protected Members...
			 */
			protected HashSet<RecentPlayView> m_FreeRecentPlaysViews = new HashSet<RecentPlayView>();

			@Override
			public int getCount()
			{
				return m_RecentPlays != null ? m_RecentPlays.size() : 0;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				RecentPlayView playView = null;
				Iterator<RecentPlayView> i = m_FreeRecentPlaysViews.iterator();
				if (i.hasNext())
				{
					playView = i.next();
					i.remove();
				}

				if (playView == null)
					playView = new RecentPlayView(container.getContext(), m_Listener);

				Game.Play play = null;
				if (m_RecentPlays != null && position >= 0 && position < m_RecentPlays.size())
					play = m_RecentPlays.get(position);

				// A recycled view is rebound to the play at this position; a position outside the
				// list binds null.
				playView.setPlay(play, position);
				// Previous arrow only after the first page and next arrow only before the last,
				// neither while dragging; with two plays, page 0 shows only next and page 1 only
				// previous.
				playView.setPrevAvailable(
						!m_Scrolling &&
						m_RecentPlays != null && position > 0 );
				playView.setNextAvailable(
						!m_Scrolling && 
						m_RecentPlays != null && position + 1 < m_RecentPlays.size());

				playView.activate();		

				container.addView(playView);

				return playView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				RecentPlayView playView = object != null && object instanceof RecentPlayView ? (RecentPlayView) object : null;
				if (playView != null)
				{
					playView.deactivate();

					// The view is kept in the pool for reuse once the pager removes it.
					m_FreeRecentPlaysViews.add(playView);

					container.removeView(playView);
				}
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// instantiateItem returns the page view itself as its key, so the match is between
				// view and key.
				return view.equals(object);
			}

			@Override
			public Parcelable saveState()
			{
				return null;
			}

			@Override
			public int getItemPosition(Object object)
			{
				// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so a new
				// plays list never leaves stale pages.
				return POSITION_NONE;
			}
		};

		protected ViewPager.OnPageChangeListener m_RecentPlaysPageChangeListener = new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// A drag start sets m_Scrolling and showPageNav hides the arrows; any other scroll
				// state clears it and shows them again.
				m_Scrolling = state == ViewPager.SCROLL_STATE_DRAGGING;
				showPageNav();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				doLayout();
			}
		};

		protected ViewPager m_RecentPlaysViewPager;

		/*
		 * Constructors...
		 */
		public RecentPlaysListItemView(Context context, OnClickListener listener)
		{
			super(context);

			// The same ratio as RecentPlayView, so one page fills the row; width 600 gives height
			// 630.
			m_ContentHeightRatio = 1.05f;
			m_Listener = listener;

			m_RecentPlaysViewPager = new ViewPager(getContext());
			m_RecentPlaysViewPager.setAdapter(m_RecentPlaysPagerAdapter);
			m_RecentPlaysViewPager.setOnPageChangeListener(m_RecentPlaysPageChangeListener);

			addView(m_RecentPlaysViewPager);
		}

		/*
		 * Layout Support...
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = Math.round(w * m_ContentHeightRatio);

			setMeasuredDimension(w, h);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			int x = 0, y = 0;

			// The pager is measured exactly to the row size before layout so its pages get the
			// full frame.
			m_RecentPlaysViewPager.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
			);
			m_RecentPlaysViewPager.layout(x, y, x + w, y + h);
		}

		/*
		 * UI Support...
		 */
		public Game.Plays getRecentPlays()
		{
			return m_RecentPlays;
		}
		
		/**
		 * Notifying the adapter rebuilds all pages for the new list, as getItemPosition returns
		 * POSITION_NONE.
		 */
		void setRecentPlays(Game.Plays recentPlays)
		{
			m_RecentPlays = recentPlays;
			m_RecentPlaysPagerAdapter.notifyDataSetChanged();
			doLayout();
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			// The cast requires the bound data to be this class's Item.
			Item item = (Item) data;
			setRecentPlays(item.m_RecentPlays);
			doLayout();
		}

		/**
		 * Recomputes the arrows for pages currently attached to the pager, finding each page's
		 * position by matching its play back into m_RecentPlays.
		 */
		protected void showPageNav()
		{
			for(int i=0; i<m_RecentPlaysViewPager.getChildCount(); i++)
			{
				View childView = m_RecentPlaysViewPager.getChildAt(i);
				if (childView instanceof RecentPlayView)
				{
					RecentPlayView playView = (RecentPlayView)childView;

					int playPosition = getPlayIndex(playView.getPlay());

					playView.setPrevAvailable( !m_Scrolling && 
							m_RecentPlays != null && playPosition != -1 && playPosition > 0);
					playView.setNextAvailable( !m_Scrolling && 
							m_RecentPlays != null && playPosition != -1 && playPosition + 1 < m_RecentPlays.size());
				}
			}
		}

		/**
		 * Returns -1 for null or a play not in the list, and showPageNav then hides both arrows
		 * for that page.
		 */
		protected int getPlayIndex(Game.Play play)
		{
			if (play != null)
			{
				// Match by identity, not equals()
				for(int i=0; i<m_RecentPlays.size(); i++)
				{
					if (m_RecentPlays.get(i) == play)
						return i;
				}
				return -1;
			}
			return -1;
		}
	}

	/**
	 * Card for one play: a 16:9 video image with flag icons, a centred play button and a status
	 * label, then title, down and yard line, and description below it. Its height is 1.05 times
	 * its width.
	 */
	public static class RecentPlayView extends BaseView
	{
		public static final int m_PlayButtonSize = 50;
		public static final int m_SplitterH = 1;
		/**
		 * Height over width of the video area; width 640 gives 360.
		 */
		public static final float m_VideoImageRatio = 9.0f / 16.0f;
		public static final int m_ContentInnerGutterY = 25;
		protected float m_ContentHeightRatio;
		protected int m_TitleLayerH;
		protected int m_OuterGutterX;
		protected int m_InnerGutterX;
		protected int m_OuterGutterY;
		
		protected static final int m_PaneGutterX = 6;
		protected static final int m_PaneGutterY = 6;

		protected int m_BackPanelRadius;
		protected Game.Play m_Play;
		protected int m_PlayIndex;
		protected boolean m_PlayInProgress;
		protected boolean m_NeedsUpdate;

		protected View m_BackPanel;
		protected ImageControl m_VideoImageControl;
		protected ImageView m_FlagImageView1;
		protected ImageView m_FlagImageView2;
		protected ImageView m_FlagImageView3;
		protected ImageView m_FlagImageView4;
		protected ImageButtonControl m_PlayButton;
		protected TextIndicatorControl m_StatusIndicatorControl;
		protected TextView m_TitleView;
		protected TextView m_InfoHighlightView;
		protected TextView m_DescriptionView;
		protected ImageView m_NextArrowView;
		protected ImageView m_PrevArrowView;

		/**
		 * Timer that re-checks play readiness once the video delay has passed; checkPlayReady
		 * cancels any previous one first, so at most one is pending.
		 */
		protected Timer m_PlayDelayTimer;

		/*
		 * Constructors...
		 */
		public RecentPlayView(Context context, OnClickListener listener)
		{
			super(context);

			m_ContentHeightRatio = 1.05f;
			
			m_TitleLayerH = 60;
			m_OuterGutterX = 10;
			m_InnerGutterX = 20;
			m_OuterGutterY = 40;
			m_BackPanelRadius = 5;
			
			m_Play = null;
			m_PlayIndex = 0;
			m_PlayInProgress = false;
			m_NeedsUpdate = false;

			m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);

			m_VideoImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, 0xFFE2E4E5);
			m_VideoImageControl.makeDarker();
			m_VideoImageControl.setRetryCount(3);

			m_FlagImageView1 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
			m_FlagImageView2 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
			m_FlagImageView3 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
			m_FlagImageView4 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);

			m_PlayButton = ImageButtonControl.create(this, R.drawable.video_play_button_t_40x40);
			// Clicks go to the given listener; setPlay tags the button with its play so the
			// listener can tell which play was chosen.
			m_PlayButton.setOnClickListener(listener);

			TextView indicatorTextView = Utils.Label.create(
					getContext(),
					"",
					Screen.isSmall() ? 15 : 24,
					0xFFF2F2F2,
					18, Gravity.CENTER, false);
			int indicatorBK = 0xFFAA0000;
			m_StatusIndicatorControl = TextIndicatorControl.create(this, indicatorTextView, indicatorBK);

			m_TitleView = Utils.Label.create(this, "", Screen.isSmall() ? 22 : 28, 0xFF595959, 18, true);
			m_InfoHighlightView = Utils.Label.create(this, "", Screen.isSmall() ? 19 : 22, 0xFF595959, 18, 19);
			m_DescriptionView = Utils.Label.create(this, "", Screen.isSmall() ? 17 : 18, 0xFF7F7F7F, 6, true);

			m_NextArrowView = Utils.Icon.create(this);
			m_PrevArrowView = Utils.Icon.create(this);
		}

		/*
		 * Layout Support...
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = Math.round(w * m_ContentHeightRatio);

			setMeasuredDimension(w, h);
		}

		protected void doLayout(int w, int h)
		{
			int x = 0, y = 0;
			// The back panel takes the whole card; from here on h is reused for the height of the
			// video area.
			m_BackPanel.layout(x, y, x + w, y + h);
			// Vertical gap between text rows, relative to the full content height
			int innerGutterY = (int)(h * 0.01);

			x = 0; y = 0;
			// The video area is w * 9 / 16, e.g. 360 for width 640; innerGutterY was taken from
			// the full card height before this reassignment, e.g. 6 for height 672.
			h = Math.round(w * m_VideoImageRatio);

			m_VideoImageControl.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_VideoImageControl.layout(x, y, x + w, y + h);

			{
				int dX = Screen.ddpX(m_OuterGutterX);
				int dW, dH;

				m_NextArrowView.measure(0, 0);
				dW = m_NextArrowView.getMeasuredWidth();
				dH = m_NextArrowView.getMeasuredHeight();
				// Next arrow right-aligned inside the outer gutter and vertically centred on the
				// video area.
				x = x + w - dX - dW;
				y = y + h / 2 - dH / 2;
				m_NextArrowView.layout(x, y, x + dW, y + dH);

				m_PrevArrowView.measure(0, 0);
				dW = m_PrevArrowView.getMeasuredWidth();
				dH = m_PrevArrowView.getMeasuredHeight();
				// Previous arrow mirrors it at the left gutter; x is set outright because the
				// block above moved it.
				x = dX;
				y = h / 2 - dH / 2;
				m_PrevArrowView.layout(x, y, x + dW, y + dH);
			}
			
			{
				x = 0; y = 0;
				
				int gutterX = Screen.ddpX(m_PaneGutterX);
				int gutterY = Screen.ddpY(m_PaneGutterY);
				int vW = Screen.ddpX(39);
				int vH = Screen.ddpY(39);
				int vX = x + gutterX;
				int vY = y + gutterY;
	
				// Up to four flag icons, each 39 ddp square, run left to right from the top-left
				// corner; hidden ones still get a frame.
				m_FlagImageView1.layout(vX, vY, vX + vW, vY + vH); vX += vW;
				m_FlagImageView2.layout(vX, vY, vX + vW, vY + vH); vX += vW;
				m_FlagImageView3.layout(vX, vY, vX + vW, vY + vH); vX += vW;
				m_FlagImageView4.layout(vX, vY, vX + vW, vY + vH);				
			}

			{
				x = 0; y = 0;

				int vW = Screen.ddpX(m_PlayButtonSize);
				int vH = Screen.ddpY(m_PlayButtonSize);
				// Centred in the video area, not in the whole card.
				int vX = x + (w - vW) / 2;
				int vY = y + (h - vH) / 2;

				m_PlayButton.layout(vX, vY, vX + vW, vY + vH);
			}

			{
				m_StatusIndicatorControl.measure(
						MeasureSpec.makeMeasureSpec((int)(w * 0.85), MeasureSpec.AT_MOST),
						0);
				int vW = m_StatusIndicatorControl.getMeasuredWidth();
				int vH = m_StatusIndicatorControl.getMeasuredHeight();
				// Relies on x and y having been reset to 0 in the play-button block; the indicator
				// sits at the bottom-left of the video, at most 85% of its width.
				int vX = x, vY = y + h - vH;
				m_StatusIndicatorControl.layout(vX, vY, vX + vW, vY + vH);
			}

			// Text starts one gutter below the video area.
			x = 0; y = h + innerGutterY;
			{
				int dX = Screen.ddpX(m_InnerGutterX);
				int dW = w;
				int dH = 0;

				x = x + dX;
				dW = Math.max(dW - dX * 2, 0);

				// An empty title keeps dH at 0, so the next row moves up and only the gutter is
				// added.
				if (m_TitleView.getText().length() > 0)
				{
					m_TitleView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), 0);
					dH = m_TitleView.getMeasuredHeight();
					m_TitleView.layout(x, y, x + dW, y + dH);
				}
				y = y + dH + innerGutterY;

				m_InfoHighlightView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), 0);
				dH = m_InfoHighlightView.getMeasuredHeight();
				m_InfoHighlightView.layout(x, y, x + dW, y + dH);
				y = y + dH + innerGutterY;

				m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), 0);
				dH = m_DescriptionView.getMeasuredHeight();
				m_DescriptionView.layout(x, y, x + dW, y + dH);
			}
		}

		/*
		 * Public UI Support...
		 */
		public void activate()
		{
		}

		public void deactivate()
		{
		}

		/*
		 * UI Support...
		 */
		public void setNextAvailable(boolean value)
		{
			if (value)
			{
				m_NextArrowView.setImageResource(R.drawable.next_indicator_g_10x19);
				m_NextArrowView.setVisibility(View.VISIBLE);
			}
			else
				m_NextArrowView.setVisibility(View.GONE);
		}

		public void setPrevAvailable(boolean value)
		{
			if (value)
			{
				m_PrevArrowView.setImageResource(R.drawable.prev_indicator_g_10x19);
				m_PrevArrowView.setVisibility(View.VISIBLE);
			}
			else
				m_PrevArrowView.setVisibility(View.GONE);
		}

		/**
		 * Shows the play button only when the play has a guid and at least one video, and the
		 * first video's delay has passed since the play time. Times are in seconds and compared in
		 * milliseconds: play time 1000 with delay 30 is ready at 1,030,000 ms. Until then the
		 * button is hidden and a timer fires at that moment to run this check again.
		 */
		protected void checkPlayReady()
		{
			// Cancels any pending timer so repeated calls never leave two running.
			if (m_PlayDelayTimer != null)
			{
				m_PlayDelayTimer.cancel();
				m_PlayDelayTimer = null;
			}

			if (m_Play != null && m_Play.getGuid() != null && m_Play.getVideos().size() > 0)
			{
				Game.VideoFeed videoFeed = m_Play.getVideos().get(0);
				// A zero or negative play time or delay skips the wait and shows the button at
				// once.
				if (m_Play.getTime() > 0 && videoFeed.getDelay() > 0 &&
					System.currentTimeMillis() < (m_Play.getTime() + videoFeed.getDelay()) * 1000L)
				{
					if (m_PlayDelayTimer == null)
					{
						m_PlayDelayTimer = new Timer();
						try
						{
							m_PlayDelayTimer.schedule(new TimerTask()
							{
								@Override
								public void run()
								{
									// A TimerTask runs on the Timer's own thread, so this check,
									// which changes views, is posted to the UI thread.
									Utils.Thread.runOnUiThread(getContext(), new Runnable()
									{
										@Override
										public void run()
										{
											checkPlayReady();
										}
									});
								}
							}, (m_Play.getTime() + videoFeed.getDelay()) * 1000L - System.currentTimeMillis());
						}
						catch (IllegalArgumentException ex) {}
					}
					m_PlayButton.setVisibility(View.GONE);
				}
				else
					m_PlayButton.setVisibility(View.VISIBLE);
			}
			else
				m_PlayButton.setVisibility(View.GONE);

		}

		public Game.Play getPlay()
		{
			return m_Play;
		}

		/**
		 * Stores the play and its index, tags the play button with it for the panel's onClick, and
		 * refreshes the card.
		 */
		public void setPlay(Game.Play play, int playIndex)
		{
			m_Play = play;
			m_PlayIndex = playIndex;
			m_PlayButton.setTag(play);
			update();
		}

		/**
		 * With a play, applies its content and fades the video image in over three seconds; a null
		 * play only lays the card out again.
		 */
		public void update()
		{
			if (m_Play != null)
			{
				setTag(m_Play);
				applyContent();

				// Fade in the video image...
				{
					int duration = 3000;

					Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
					animation1.setDuration(duration);

					animation1.setInterpolator(new AccelerateInterpolator());

					m_VideoImageControl.startAnimation(animation1);
				}
			}
			doLayout();
		}

		@SuppressLint("DefaultLocale")
		protected void applyContent()
		{
			m_VideoImageControl.update(m_Play != null ? m_Play.getImage(): null);

			// All flags are hidden first, then each flag the play has takes the next free slot in
			// fixed order: penalty, injury, challenge, review. A play with injury and review uses
			// slots 0 and 1.
			m_FlagImageView1.setVisibility(View.GONE);
			m_FlagImageView2.setVisibility(View.GONE);
			m_FlagImageView3.setVisibility(View.GONE);
			m_FlagImageView4.setVisibility(View.GONE);
			ImageView[] views = new ImageView[] {
					m_FlagImageView1, m_FlagImageView2,
					m_FlagImageView3, m_FlagImageView4 };
			int i = 0;
			
			if (m_Play.getHasPenalty())
			{
				views[i].setImageResource(R.drawable.play_flag_penalty);
				views[i].setVisibility(View.VISIBLE);
				i += 1;
			}
			if (m_Play.getHasInjury())
			{
				views[i].setImageResource(R.drawable.play_flag_injury);
				views[i].setVisibility(View.VISIBLE);
				i += 1;
			}
			if (m_Play.getHasChallenge())
			{
				views[i].setImageResource(R.drawable.play_flag_challenge);
				views[i].setVisibility(View.VISIBLE);
				i += 1;
			}
			if (m_Play.getHasReview())
			{
				views[i].setImageResource(R.drawable.play_flag_review);
				views[i].setVisibility(View.VISIBLE);
			}
			
			// Runs on every content change so the play button and its timer follow the new play.
			checkPlayReady();

			m_StatusIndicatorControl.setText(getStatusText());
			m_StatusIndicatorControl.setVisibility(m_Play != null ? View.VISIBLE: View.GONE);

			String title = "";
			{
				String playTypeAbbr = m_Play != null ? m_Play.getTitle() : null;

				// Title is the upper-cased play title plus signed yards: title "run" with 12 yards
				// gives "RUN +12YDS", and -1 yard gives "-1YD"; zero yards adds nothing.
				if (Utils.Str.Lenght(playTypeAbbr) > 0)
					title = title + playTypeAbbr.toUpperCase();

				Integer yardsGainedValue = m_Play != null ? m_Play.getYardsGained(): null;

				int yardsGained = yardsGainedValue != null ? yardsGainedValue : 0;
				if (yardsGained != 0)
				{
					if (title.length() > 0)
						title = title + " ";

					title = title + String.format("%+d", yardsGained);
					title = title + (Math.abs(yardsGained) != 1 ? "YDS" : "YD");
				}

				m_TitleView.setText(title);
				m_TitleView.setVisibility(Utils.Str.Lenght(title) > 0 ? View.VISIBLE : View.GONE);
			}

			{
				// Down and yard line joined by a space; a missing part becomes an empty string.
				String infoHighlight = m_Play != null && m_Play.getDown() != null ? m_Play.getDown(): "";
				String infoNormal = m_Play != null && m_Play.getYardline() != null ? m_Play.getYardline(): "";
				m_InfoHighlightView.setText(infoHighlight + " " + infoNormal);
			}

			{
				String description = m_Play != null ? m_Play.getDescription() : null;
				// Falls back to the raw description when the formatted one is null or empty.
				if (description == null || description.length() == 0)
					description = m_Play != null ? m_Play.getRawDescription() : null;
				m_DescriptionView.setText(description);
				m_DescriptionView.setVisibility(Utils.Str.Lenght(description) > 0 ? View.VISIBLE : View.GONE);
			}

			doLayout();
		}

		/**
		 * Maps the page index to the label: 0 gives LAST VIDEO or PLAY IN PROGRESS, 1 PREVIOUS
		 * VIDEO, 2 LAST 3RD PLAY, and 3 upward the formatted form, e.g. index 3 gives LAST 4TH
		 * PLAY. A negative index gives null.
		 */
		@SuppressLint("DefaultLocale")
		protected String getStatusText()
		{
			String statusTex = m_PlayIndex == 0 ?
					(m_PlayInProgress ? "PLAY IN PROGRESS" : "LAST VIDEO") :
					(m_PlayIndex == 1 ? "PREVIOUS VIDEO" :
					(m_PlayIndex == 2 ? "LAST 3RD PLAY" :
					(2 < m_PlayIndex ?  String.format("LAST %dTH PLAY", m_PlayIndex + 1) :
					null)));
			return statusTex;
		}
	}

	/**
	 * Full-width row with one tappable live-video image inset by the outer gutter; the listener is
	 * attached to the image, not to the row.
	 */
	public static class WatchLiveListItemView extends ListViewAdapter.ListItemView
	{
		/*
		 * Protected Members...
		 */
		protected int m_ContentH;
		protected int m_OuterGutterX;
		protected int m_InnerGutterX;

		protected ImageView m_IconViewPlay;

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;

			public Item(int tag)
			{
				m_Tag = tag;
			}

			@Override
			public int getType()
			{
				return 3;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new WatchLiveListItemView(context, listener);
			}
		}

		/*
		 * Constructors...
		 */
		public WatchLiveListItemView(Context context, OnClickListener listener)
		{
			super(context);

			m_ContentH = 200;
			m_OuterGutterX = 10;
			m_InnerGutterX = 15;

			m_IconViewPlay = Utils.Icon.create(this, R.drawable.game_center_watchlive, ImageView.ScaleType.FIT_CENTER);

			m_IconViewPlay.setOnClickListener(listener);
		}

		/*
		 * Layout Support...
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// Height does not depend on width: the fixed content height goes through
			// AppView.getViewHeight and then ddpY.
			int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(w, h);
		}

		/*
		 * UI Support...
		 */
		@Override
		protected void doLayout(int w, int h)
		{
			int x = 0, y = 0;

			int dX = Screen.ddpX(m_OuterGutterX);
			w = Math.max(w - dX * 2, 0);

			x += dX;
			m_IconViewPlay.layout(x, y, x + w, y + h);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				// The image and the row both carry the tag, so a handler reading either sees the
				// same value.
				m_IconViewPlay.setTag(item.m_Tag);
				setTag(item.m_Tag);
				doLayout();
			}
		}
	}

	/**
	 * Centred title row; it passes the listener to its base class and also sets it on itself.
	 */
	public static class HeadingListItemView extends ListViewAdapter.ListItemView
	{
		/*
		 * Protected Members...
		 */
		protected int m_ContentH;
		protected int m_OuterGutterX;
		protected int m_InnerGutterX;

		protected TextView m_TitleView;

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;
			public String m_Title;

			public Item(int tag, String title)
			{
				m_Tag = tag;
				m_Title = title;
			}

			@Override
			public int getType()
			{
				return 4;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new HeadingListItemView(context, listener);
			}
		}

		/*
		 * Constructors...
		 */
		public HeadingListItemView(Context context, OnClickListener listener)
		{
			super(context, listener);

			m_ContentH = 50;
			m_OuterGutterX = 10;
			m_InnerGutterX = 15;

			setOnClickListener(listener);

			m_TitleView = Utils.Label.create(this, "", 24, 0xFF000000, 18, Gravity.CENTER);
		}

		/*
		 * Layout Support...
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(w, h);
		}

		/*
		 * UI Support...
		 */
		@Override
		protected void doLayout(int w, int h)
		{
			int x = 0, y = 0;

			int dX = Screen.ddpX(m_InnerGutterX);
			// Width loses the inner gutter on one side only; the title is then centred vertically.
			int dW = Math.max(w - dX, 0);
			int dH;

			m_TitleView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.AT_MOST),  0);
			dH =m_TitleView.getMeasuredHeight();
			m_TitleView.layout(x, y + (h - dH) / 2, x + dW, y + (h - dH) / 2 + dH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				m_TitleView.setText(item.m_Title);
				setTag(item.m_Tag);
				doLayout();
			}
		}
	}

	/**
	 * Row with an icon, a title and a trailing arrow on a rounded white panel; the whole row is
	 * the click target.
	 */
	public static class ActionEntryListItemView extends ListViewAdapter.ListItemView
	{
		/*
		 * Protected Members...
		 */
		protected int m_BackPanelRadius;
		protected int m_ContentH;
		protected int m_OuterGutterX;
		protected int m_InnerGutterX;

		protected View m_BackPanel;
		protected ImageView m_IconView;
		protected TextView m_TitleView;
		protected ImageView m_ArrowView;

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Icon;
			public int m_Tag;
			public String m_Title;

			public Item(int tag, String title, int icon)
			{
				m_Tag = tag;
				m_Title = title;
				m_Icon = icon;
			}

			@Override
			public int getType()
			{
				return 5;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new ActionEntryListItemView(context, listener);
			}
		}

		/*
		 * Constructors...
		 */
		public ActionEntryListItemView(Context context, OnClickListener listner)
		{
			super(context);

			m_BackPanelRadius = 5;
			m_ContentH = 90;
			m_OuterGutterX = 10;
			m_InnerGutterX = 15;

			setOnClickListener(listner);

			m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);

			m_IconView = Utils.Icon.create(this);
			m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 16);
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
		}

		/*
		 * Layout Support...
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(w, h);
		}

		/*
		 * UI Support...
		 */
		@Override
		protected void doLayout(int w, int h)
		{
			// Insets twice: the outer gutter defines the back panel, then the inner gutter defines
			// the content area; x and w carry each inset into the next block.
			int x = 0, y = 0;

			{
				int dX = Screen.ddpX(m_OuterGutterX);
				x += dX;
				w = Math.max(w - dX * 2, 0);
			}
			
			{
				m_BackPanel.layout(x, y, x + w, y + h);
			}

			{
				int dX = Screen.ddpX(m_InnerGutterX);
				x += dX;
				w = Math.max(w - dX * 2, 0);
			}
			
			{
				int iconW, iconH;

				{
					m_IconView.measure(0, 0);
					iconH = m_IconView.getMeasuredHeight();
					iconW = m_IconView.getMeasuredWidth();
					m_IconView.layout(x, y + (h - iconH) / 2, x + iconW, y + (h - iconH) / 2 + iconH);
				}

				{
					m_ArrowView.measure(0, 0);
					int arrowW = m_ArrowView.getMeasuredWidth();
					int arrowH = m_ArrowView.getMeasuredHeight();

					int dX = Screen.ddpX(m_InnerGutterX);
					{
						// The title gets whatever width is left after icon, arrow and two gaps, so
						// the arrow lands one gap from the right edge: content width 400, icon 40,
						// gap 15 and arrow 8 give the title 322 and start the arrow at offset 377.
						int dW = Math.max(w - iconW - dX - arrowW - dX, 0);
						m_TitleView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.AT_MOST),  0);
						int dH = m_TitleView.getMeasuredHeight();
						m_TitleView.layout(x + iconW + dX, y + (h - dH) / 2, x + iconW + dX + dW, y + (h - dH) / 2 + dH);

						x = x + iconW + dX + dW;
						y = y + (h - arrowH) / 2;
						m_ArrowView.layout(x, y, x + arrowW, y + arrowH);
					}
				}
			}
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				m_TitleView.setText(item.m_Title);
				m_IconView.setImageResource(item.m_Icon);
				setTag(item.m_Tag);
				doLayout();
			}
		}
	}

	/**
	 * Same layout as WatchLiveListItemView with a different image and a taller fixed content
	 * height.
	 */
	public static class AroundNFLListItemView extends ListViewAdapter.ListItemView
	{
		/*
		 * Protected Members...
		 */
		protected int m_ContentH;
		protected int m_OuterGutterX;
		protected int m_InnerGutterX;

		protected ImageView m_IconViewPlay;

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;

			public Item(int tag)
			{
				m_Tag = tag;
			}

			@Override
			public int getType()
			{
				return 10;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new AroundNFLListItemView(context, listener);
			}
		}

		/*
		 * Constructors...
		 */
		public AroundNFLListItemView(Context context, OnClickListener listener)
		{
			super(context);

			m_ContentH = 210;
			m_OuterGutterX = 10;
			m_InnerGutterX = 15;

			m_IconViewPlay = Utils.Icon.create(this, R.drawable.menu_around_nfl, ImageView.ScaleType.FIT_CENTER);

			m_IconViewPlay.setOnClickListener(listener);
		}

		/*
		 * Layout Support...
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(w, h);
		}

		/*
		 * UI Support...
		 */
		@Override
		protected void doLayout(int w, int h)
		{
			int x = 0, y = 0;

			int dX = Screen.ddpX(m_OuterGutterX);
			w = Math.max(w - dX * 2, 0);

			x += dX;
			m_IconViewPlay.layout(x, y, x + w, y + h);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				m_IconViewPlay.setTag(item.m_Tag);
				setTag(item.m_Tag);
				doLayout();
			}
		}
	}
	
	/**
	 * Placeholder for the recent-plays slot: a background, either a drawable or a JSON image
	 * widget, with a centred message.
	 */
	public static class NARecentPlayListItemView extends ListViewAdapter.ListItemView
	{
		/**
		 * Height over width; the JSON constructor replaces it with the image widget's ratio, while
		 * the drawable constructor keeps 0.6, so width 500 gives height 300.
		 */
		private float m_ContentHeightRatio = 0.6f;
		protected Widget.ImageWidget m_BackImageWidget;
		protected ImageView m_BackImageView;
		protected TextView m_DescriptionView;

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;
			public int m_BackIconId;
			public String m_Message;
			public JSONObject m_ContentData;

			public Item(JSONObject contentData, int backIconId, String message, int tag)
			{
				m_ContentData = contentData;
				m_BackIconId = backIconId;
				m_Message = message;
				m_Tag = tag;
			}

			@Override
			public int getType()
			{
				// Shares GAME_CENTER_LAST_PLAY with the carousel item so either can fill the
				// recent-plays slot.
				return GameCenterWidgetItem.GAME_CENTER_LAST_PLAY.getNumber();
			}

			@Override
			public ListViewAdapter.ListItemInterface create(Context context, OnClickListener listener)
			{
				NARecentPlayListItemView naLastPlaysListItemView = null;
				try {
					// Uses the entry's "na" object for the background when present; if "na" is not
					// a JSON object, the exception leaves the result null.
					naLastPlaysListItemView = m_ContentData != null && m_ContentData.has("na") ?
							new NARecentPlayListItemView(context, m_Message, m_ContentData.getJSONObject("na")) :
							new NARecentPlayListItemView(context, m_Message, m_BackIconId);
				}
				catch(JSONException ex)
				{}
				return naLastPlaysListItemView;
			}
		}
		
		public NARecentPlayListItemView(Context context, String message, int backIconId)
		{
			super(context);

			m_BackImageView = Utils.Icon.create(this, backIconId, ImageView.ScaleType.CENTER_CROP);
			m_DescriptionView = Utils.Label.create(this, message, 20, 0xFF000000, 6, Gravity.CENTER, true);
			m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
			
			update(message);
		}

		public NARecentPlayListItemView(Context context, String message, JSONObject jsonData)
		{
			super(context);

			
			Configs configs = Configs.getInstance();
			// An empty base URL is used when no configuration is loaded yet.
			String envUrl = "";
			if (configs != null && configs.getConfig() != null)
				envUrl = configs.getConfig().getContentBaseUrl();
			
			m_BackImageWidget = new Widget.ImageWidget(context);
			m_BackImageWidget.setData(jsonData, envUrl, 320, 568, null);
			addView(m_BackImageWidget);

			// Taken from the widget after setData, so onMeasure sizes the row by the widget's
			// ratio instead of the 0.6 default.
			m_ContentHeightRatio = (float)m_BackImageWidget.getSizeRatioH();
			m_BackImageWidget.update();
			m_DescriptionView = Utils.Label.create(this, message, 20, 0xFF000000, 6, Gravity.CENTER, true);
			m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
			
			update(message);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = Math.round(w * m_ContentHeightRatio);
			
			setMeasuredDimension(w, h);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			int x = 0, y = 0;

			{
				// Only one background exists: the drawable view from the first constructor or the
				// widget from the second.
				View backImageView = m_BackImageView != null ? m_BackImageView : m_BackImageWidget;
				
				backImageView.measure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
				);
				backImageView.layout(x, y, x + w, y + h);
			}

			{
				m_DescriptionView.measure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
						0);
				
				int vW = m_DescriptionView.getMeasuredWidth();
				int vH = m_DescriptionView.getMeasuredHeight();
				// The message spans the full width and is centred vertically; its 20 ddp side
				// padding keeps text off the edges.
				int vX = x, vY = y + h / 2 - vH / 2;
				m_DescriptionView.layout(vX, vY, vX + vW, vY + vH);
			}
		}

		/*
		 * UI Support...
		 */
		public void update(String message)
		{
			// Both constructors call this, so the first layout already has the message set.
			m_DescriptionView.setText(message);
			doLayout();
		}

		/*
		 * UI Support...
		 */
		public float getHeightRatio()
		{
			return m_ContentHeightRatio;
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				setTag(item.m_Tag);
				update(item.m_Message);
			}
		}
	}
	
	/**
	 * Type numbers for this panel's rows, placed right after the common widget types: with N
	 * common types they are N + 1 to N + 3.
	 */
	public enum GameCenterWidgetItem
	{
		GAME_CENTER_SCORE(WidgetsListPanel.CommonWidgetItem.getCount() + 1),
		GAME_CENTER_HIGHLIGHT(WidgetsListPanel.CommonWidgetItem.getCount() + 2),
		GAME_CENTER_LAST_PLAY(WidgetsListPanel.CommonWidgetItem.getCount() + 3);
		
		private final int number;
		
		GameCenterWidgetItem(int number)
		{
			this.number = number;
		}
		
		public int getNumber()
		{
			return number;
		}
		
		public static int getCount()
		{
			// One more than the number of constants, 3 + 1 = 4; the panel constructor adds this to
			// the common count.
			return GameCenterWidgetItem.values().length + 1;
		}
	}
	
	/**
	 * Integer tags put on rows; getHighlightsItem uses Highlight, and placeholder items pass 0,
	 * the value of Unknwon.
	 */
	public static class Tag
	{
		public static final int Unknwon = 0;
		public static final int Watch = 1;
		public static final int Plays = 2;
		public static final int Stats = 3;
		public static final int Roster = 4;
		public static final int Updates = 5;
		public static final int Videos = 6;
		public static final int Highlight = 7;
		public static final int Score = 8;
		public static final int RecentPlays = 9;
		public static final int AroundNFL = 10;
	}
	
	/**
	 * Builds the panel from the current configuration's "game_center" content, or with null data
	 * when no configuration is loaded.
	 */
	public static GameCenterHomePanel create(Context context)
	{
		Configs.Config config = Configs.getInstance().getConfig();
		JSONObject contentData = config != null ? config.getContentPanel("game_center"): null;

		return new GameCenterHomePanel(context, contentData);
	}
}
