/*
 * Shows live game statistics as a list that holds either a box score or per-player stats for one
 * team. activate registers for game changes and calls loadData, which shows a spinner and queues a
 * StatsRequest. The parsed GameStats, or null on any error, arrives in onResponse, which rebuilds
 * the selected tab or shows a placeholder and then schedules a timer that calls loadData again
 * about 60 seconds later. The build methods flatten the stats into a DisplayDataList of row items
 * that the nested view classes render, with spacer rows giving every gap. Clicks return to onClick
 * as view tags: tab and team tags change what is built, while score and player-key tags open other
 * panels.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameStats;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.controls.TabIndicatorControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Acts as the response listener for its own StatsRequest and as the click handler that decodes the
 * tags the row views below attach to their clickable views. The selected tab and team live in
 * fields, so every rebuild reproduces what the user was looking at.
 */
public class GameCenterStatsPanel extends ContentPanel implements View.OnClickListener, Response.Listener<GameStats>
{
	/**
	 * Integer tags set on the tab titles and team logos; onClick matches them to switch tabs or
	 * teams.
	 */
	public static class Tag
	{
		public static final int
			Unknwon = 0,
			Boxscore = 1,
			Players = 2,
			Home = 3,
			Visiting = 4;
	}

	/**
	 * Background for the score and team-stat rows and their spacers on the box score tab; it is
	 * the same value buildPlayers uses as the player-stats page background.
	 */
	protected int m_SplitterBackColor = 0xffe2e4e5;
	/**
	 * Which tab and which team are selected. The defaults open the box score and the home team,
	 * and both survive refreshes because onResponse rebuilds from these flags.
	 */
	protected boolean m_BoxScoresTab = true, m_HomeTab = true;
	protected ListView m_ListView;
	protected ProgressBar m_ProgressBar = null;
	/**
	 * Filled by updateContent from the current Game, with an empty string when a team is absent.
	 */
	protected String m_HomeName = null, m_VisitingName = null;
	/**
	 * Most recent successful response. A later failed refresh leaves it in place because doNoData
	 * does not clear it.
	 */
	protected GameStats m_GameStats = null;
	protected ListViewAdapter m_ListAdaptor;
	/**
	 * Request currently in flight, or null. It is cancelled before a replacement is queued and on
	 * deactivate, so a stale response cannot reach onResponse.
	 */
	protected StatsRequest m_Request = null;
	/**
	 * Pending refresh timer, or null when none is scheduled; the timer task checks it both before
	 * and after hopping to the UI thread.
	 */
	protected Timer m_Timer = null;

	public GameCenterStatsPanel(Context context)
	{
		super(context);

		m_HeaderBar = HeaderBar.create(this, "Game Stats");

		// Row items in this file report getType values from 2 to 10: player-stat rows give 8 or 9
		// and the error row gives 10.
		m_ListAdaptor = new ListViewAdapter(context, 11);
		m_ListView = new ListView(context);
		m_ListView.setBackgroundColor(Color.TRANSPARENT);
		m_ListView.setAdapter(m_ListAdaptor);
		// Spacer rows supply every gap between rows, so the list draws no dividers of its own.
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
	}

	/**
	 * Places the header bar at the top, the list in the rest of the height, and, while loading,
	 * the spinner centred over the whole panel rather than over the list. The list height is
	 * clamped at 0 so a header taller than the panel cannot give it a negative size.
	 */
	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int w = contentWidth, h = contentHeight;
		int l = 0, t = 0;
		int pixels;

		// Header
		pixels = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(l, t, l + w, t + pixels);
		t += pixels;

		// Content
		h = Math.max(h - pixels, 0);
		m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
		                   MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		m_ListView.layout(l, t, l + w, t + h);

		// The spinner box is 1.5 times its natural size and centred. Example: a 32x32 spinner on a
		// 480x800 panel becomes 48x48 with left (480-48)/2 = 216 and top (800-48)/2 = 376.
		if (m_ProgressBar != null)
		{
			m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

			w = (int)(m_ProgressBar.getMeasuredWidth() * 1.5);
			h = (int)(m_ProgressBar.getMeasuredHeight() * 1.5);
			l = (contentWidth - w) / 2;
			t = (contentHeight - h) / 2;
			m_ProgressBar.layout(l, t, l + w, t + h);
		}
	}

	/**
	 * Registers for game changes and refreshes the cached team names before the first load;
	 * deactivate must undo both.
	 */
	@Override
	public void activate()
	{
		super.activate();

		Game.getInstance().addListener(m_GameDataListner);
		updateContent();
		loadData();
	}

	/**
	 * Undoes everything activate and onResponse started. Without cancelling the timer it would
	 * keep reloading, and a late response would rebuild an inactive panel.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();

		Game.getInstance().removeListener(m_GameDataListner);

		if (m_Timer != null)
		{
			m_Timer.cancel();
			m_Timer = null;
		}

		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}
	}

	/**
	 * Reloads when the panel resumes. loadData first cancels any timer and in-flight request, so
	 * repeated resumes do not stack requests.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		loadData();
	}

	// View.OnClickListener routines
	public void onClick(View view)
	{
		// Dispatches on the tag of the clicked view. Integer tags come from the tab titles and the
		// team logos; a GameStats.Score tag comes from a scoring row and opens a player popup; a
		// String tag is the player key set by a stat row and pushes the player detail panel. Views
		// without a tag, or with a tag of another type, are ignored. Tab rows appear only in lists
		// built from a response, so m_GameStats is set whenever these handlers rebuild.
		Object oTag = view.getTag();

		if (oTag != null)
		{
			if (oTag instanceof Integer)
			{
				int tag = ((Integer)oTag).intValue();
	
				switch (tag)
				{
					// The tab titles pass force false, so tapping the tab that is already selected
					// does nothing; the team logos always rebuild.
					case Tag.Boxscore: updateTab(true, false); break;
					case Tag.Players: updateTab(false, false); break;
					case Tag.Home: updatePlayersTab(true); break;
					case Tag.Visiting: updatePlayersTab(false); break;
				}
			}
			else if (oTag instanceof GameStats.Score)
			{
				MainActivity.getInstance().getMainFrame().showPopupPanel(new PlayerContentPanel(getContext(), (GameStats.Score)oTag));
			}
			else if (oTag instanceof String)
			{
				this.pushContentPanel(new GameCenterPlayerDetailPanel(getContext(), (String)oTag));
			}
		}
	}

	/**
	 * Adds the spinner at most once and removes it only if it is present, so repeated calls with
	 * the same flag are harmless. A new spinner triggers a relayout so doLayout can centre it.
	 */
	protected void showProgress(boolean show)
	{
		if (show && m_ProgressBar == null)
		{
			m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			addView(m_ProgressBar);
			doLayout();
		}
		else if (show == false && m_ProgressBar != null)
		{
			removeView(m_ProgressBar);
			m_ProgressBar = null;
		}
	}

	/**
	 * Stops the refresh timer first, because onResponse creates the next timer; this keeps at most
	 * one timer and one request alive at a time.
	 */
	protected void loadData()
	{
		if (m_Timer != null)
		{
			m_Timer.cancel();
			m_Timer = null;
		}

		showProgress(true);

		// Volley does not deliver a response for a cancelled request, so the replaced request
		// cannot call onResponse.
		if (m_Request != null)
		{
			m_Request.cancel();
		}

		// The new request is stored in the same statement that queues it, so m_Request always
		// names the request whose answer is awaited.
		Requests.getInstance().getQueue().add(m_Request = new StatsRequest(this));
	}

	// Response.Listener<GameStats> routines
	public void onResponse(GameStats response)
	{
		// Receives the parsed stats, or null because StatsRequest turns every error into a null
		// response. The rebuild is forced because the data changed even though the selected tab
		// did not.
		m_Request = null;
		showProgress(false);

		if (response != null)
		{
			m_GameStats = response;
			updateTab(m_BoxScoresTab, true);
		}
		else
		{
			doNoData();
		}

		// The first run is 60000 ms away. The timer is fixed-rate, but each run calls loadData,
		// which cancels this timer, so in practice it fires once; the next timer comes from the
		// next response. The net effect is a reload about 60 seconds after each response, whether
		// it succeeded or failed.
		int milliDelay = 60 * 1000;

		m_Timer = new Timer();
		m_Timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// TimerTask runs on the timer's own background thread, while the views may only be
				// touched on the UI thread, so the reload is posted there. m_Timer is checked
				// again on the UI thread because deactivate or another loadData may have cleared
				// it in between.
				if (m_Timer != null)
				{
					Utils.Thread.runOnUiThread(getContext(), new Runnable()
					{
						public void run()
						{
							if (m_Timer != null)
							{
								loadData();
							}
						}
					});
				}
			}
		}, milliDelay, milliDelay);
	}

	/**
	 * Only refreshes the cached team names. The row views read Game themselves when they update,
	 * so the list is not rebuilt here.
	 */
	Game.Listener m_GameDataListner = new Game.Listener()
	{
		@Override
		public void onGameChanged()
		{
			updateContent();
		}
	};

	/**
	 * Used when the response is null. It replaces all rows with a spacer and a message and leaves
	 * the background colour and m_GameStats as they were.
	 */
	protected void doNoData()
	{
		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
		list.add(new ListViewAdapter.SpacingListItemView.Item(25));
		list.add(new ErrorListItem("Game and Player stats will appear here when the game begins."));
		m_ListAdaptor.Update(list);

		doLayout();
	}

	/**
	 * Runs on activate and on every game change. Missing teams become empty names rather than
	 * null.
	 */
	protected void updateContent()
	{
		Game game = Game.getInstance();
		Game.Team home = game.getHomeTeam();
		Game.Team visiting = game.getVisitingTeam();

		m_HomeName = home != null ? home.getName() : "";
		m_VisitingName = visiting != null ? visiting.getName() : "";
	}

	/**
	 * Rebuilds only when the tab changes or the caller forces it, then lays out again at the
	 * panel's current size.
	 */
	protected void updateTab(boolean boxScores, boolean force)
	{
		if (m_BoxScoresTab != boxScores || force)
		{
			m_BoxScoresTab = boxScores;

			if (boxScores)
			{
				buildBoxScores();
			}
			else
			{
				buildPlayers();
			}

			doLayout(getWidth(), getHeight());
		}
	}

	/**
	 * Unlike updateTab, this rebuilds even when the same team is chosen again.
	 */
	protected void updatePlayersTab(boolean home)
	{
		m_HomeTab = home;
		buildPlayers();
		doLayout(getWidth(), getHeight());
	}

	/**
	 * Emits the box score rows in a fixed order: tab row, quarter score table with visiting above
	 * home, ten team-stat rows with home on the left, then scoring plays grouped by quarter. It
	 * needs m_GameStats to be non-null. If either team's stats are missing it returns without
	 * touching the list, so the previous rows stay on screen.
	 */
	protected void buildBoxScores()
	{
		GameStats.TeamStats homeStats = m_GameStats.getHomeTeamStats();
		GameStats.TeamStats visitingStats = m_GameStats.getVisitingTeamStats();
		GameStats.Scores scores = m_GameStats.getScores();
		// -1 matches no real quarter, so the first score always opens a group.
		int quarter = -1;

		if (homeStats != null && visitingStats != null)
		{
			// White is both the page background and the colour handed to the tab row, so the
			// selected half of the tab blends into the page.
			m_BackgroundColor = Color.WHITE;
			setBackgroundColor(m_BackgroundColor);

			ListViewAdapter.DisplayDataList data = new ListViewAdapter.DisplayDataList(this);
			data.add(new TabListItemView.Item(true, m_BackgroundColor));
			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(30));

			// Score header
			data.add(new ScoresTableListItemView.Header());
			data.add(new ScoresTableListItemView.Item(visitingStats, m_SplitterBackColor));
			// Spacer between teams
			data.add(new ListViewAdapter.SpacingListItemView.Item(3));
			data.add(new ScoresTableListItemView.Item(homeStats, m_SplitterBackColor));
			// Spacer for Team stats heading
			data.add(new ListViewAdapter.SpacingListItemView.Item(30));

			// Team stats heading
			data.add(new TeamStatsListItemView.Header());

			// Team stats
			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			// Each stat row is preceded by a 3-unit spacer in the splitter colour and shows home
			// value, label and visiting value. Paired values are joined with a dash; for example,
			// 5 penalties for 45 yards shows "5-45".
			data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getTotalPlays()),
			                                    "Total Plays",
			                                    String.format("%d", visitingStats.getTotalPlays())));
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getTotalYards()),
			                                    "Total Yards",
			                                    String.format("%d", visitingStats.getTotalYards())));
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getPassingYards()),
			                                    "Passing Yards",
			                                    String.format("%d", visitingStats.getPassingYards())));
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getRushingYards()),
			                                    "Rushing Yards",
			                                    String.format("%d", visitingStats.getRushingYards())));
			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d-%d", homeStats.getPenaltyCount(), homeStats.getPenaltyYardTotal()),
			                                    "Penalties",
			                                    String.format("%d-%d", visitingStats.getPenaltyCount(), visitingStats.getPenaltyYardTotal())));
			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getTurnovers()),
			                                    "Turnovers",
			                                    String.format("%d", visitingStats.getTurnovers())));
			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d", homeStats.getFirstDowns()),
			                                    "1st Downs",
			                                    String.format("%d", visitingStats.getFirstDowns())));
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d-%d", homeStats.getThirdDownConversions(), homeStats.getThirdDownAttempts()),
			                                    "3rd Down Efficiency",
			                                    String.format("%d-%d", visitingStats.getThirdDownConversions(), visitingStats.getThirdDownAttempts())));
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%d-%d", homeStats.getFourthDownConversions(), homeStats.getFourthDownAttempts()),
			                                    "4th Down Efficiency",
			                                    String.format("%d-%d", visitingStats.getFourthDownConversions(), visitingStats.getFourthDownAttempts())));
			data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
			data.add(new TeamStatsListItemView.Item(String.format("%s", homeStats.getTimeOfPossession()),
			                                    "Possession",
			                                    String.format("%s", visitingStats.getTimeOfPossession())));

			// This 25-unit spacer and the one added before the first quarter heading stack, so a
			// double gap separates the team stats from the scoring plays.
			if (scores != null && scores.size() != 0)
			{
				String label;
				ScoreListItemView.Item previous = null;

				data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));

				for (GameStats.Score score : scores)
				{
					// A new group starts whenever the quarter differs from the previous score, so
					// the code assumes scores arrive grouped by quarter; a quarter that appears
					// again later gets a second heading. Closing the previous group flags its last
					// row so its bottom corners round. Example: quarters 1,1,2 give Q1 heading,
					// score, 3-unit spacer, score (last), 25-unit spacer, Q2 heading, score
					// (last).
					if (score.getQuarter() != quarter)
					{
						if (previous != null) { previous.m_Last = true; previous = null; }

						quarter = score.getQuarter();

						// Quarter 5 is labelled OT and 6 DOT; any other value becomes "Q" plus the
						// number, so 3 gives "Q3-SCORING".
						switch (quarter)
						{
							case 5: label = "OT-SCORING"; break;
							case 6: label = "DOT-SCORING"; break;
							default: label = String.format("Q%s-SCORING", quarter); break;
						}

						// Spacer before scoring header
						data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));
						// Show Quarter label
						data.add(new ScoreHeadingListItemView.Item(label, m_SplitterBackColor));
					}

					// previous is reset to null when a heading is added, so this 3-unit spacer
					// only separates two scores in the same group and never follows a heading.
					if (previous != null)
					{
						// Spacer between scores
						data.add(new ListViewAdapter.SpacingListItemView.Item(3, m_SplitterBackColor));
					}

					previous = new ScoreListItemView.Item(score, m_SplitterBackColor);
					data.add(previous);
				}

				// Closes the final group, which the quarter-change test never reaches.
				if (previous != null)
				{
					previous.m_Last = true;
					previous = null;
				}

				// Spacer
				data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));
				m_ListAdaptor.Update(data);
			}
			else
			{
				// With no scores the section reduces to a closing spacer.
				data.add(new ListViewAdapter.SpacingListItemView.Item(25, m_SplitterBackColor));
				m_ListAdaptor.Update(data);
			}
		}
	}

	/**
	 * Emits rows for the selected team: the tab row, the team-picker row, then one section per
	 * category in a fixed order (passing, rushing, receiving, defence, punt, kickoff and misc
	 * returns, kicking, punting). Section headers use the team colour, or white when the team is
	 * unknown. Unlike buildBoxScores it updates the list even when that team's stats are missing,
	 * leaving just the tabs, the picker and a spacer. It needs m_GameStats to be non-null.
	 */
	protected void buildPlayers()
	{
		Game game = Game.getInstance();
		Game.Team team = m_HomeTab ? game.getHomeTeam() : game.getVisitingTeam();
		int color = team != null ? team.getColor() : Color.WHITE;

		// This grey is both the page background and the tab-row colour, so the selected Player
		// Stats half blends into the page.
		m_BackgroundColor = 0xffe2e4e5;
		setBackgroundColor(m_BackgroundColor);

		ListViewAdapter.DisplayDataList data = new ListViewAdapter.DisplayDataList(this);
		data.add(new TabListItemView.Item(false, m_BackgroundColor));
		// Spacer
		data.add(new ListViewAdapter.SpacingListItemView.Item(30));
		data.add(new PlayersTabListItemView.Item(m_HomeTab));

		GameStats.TeamStats stats = m_HomeTab ? m_GameStats.getHomeTeamStats() : m_GameStats.getVisitingTeamStats();

		if (stats != null)
		{
			build(data, color, stats.getPasses());
			build(data, color, stats.getRushes());
			build(data, color, stats.getReceptions());
			build(data, color, stats.getDefences());
			// The three kinds of return share one collection type, so the header and entry stat
			// types are passed in to choose their labels.
			build(data, color, stats.getPuntReturns(), PlayerStatsListItemView.Item.StatType.Punt_Returning, PlayerStatsListItemView.Item.StatType.Punt_Return);
			build(data, color, stats.getKickoffReturns(), PlayerStatsListItemView.Item.StatType.Kickoff_Returning, PlayerStatsListItemView.Item.StatType.Kickoff_Return);
			build(data, color, stats.getMiscReturns(), PlayerStatsListItemView.Item.StatType.Misc_Returning, PlayerStatsListItemView.Item.StatType.Misc_Return);
			build(data, color, stats.getKicks());
			build(data, color, stats.getPunts());
		}

		// Spacer
		data.add(new ListViewAdapter.SpacingListItemView.Item(25));
		m_ListAdaptor.Update(data);
	}

	/**
	 * Appends one section: a 25-unit spacer, a header row in the team colour, then the entries in
	 * white separated by 2-unit spacers. A null or empty collection adds nothing, and the size
	 * check guarantees item is non-null when the last entry is flagged. The overloads below follow
	 * the same pattern for the other categories.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Passes passes)
	{
		if (passes != null && passes.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, passes));

			item = null;

			for (GameStats.TeamStats.Pass entry : passes)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry);
				data.add(item);
			}

			// Marks the final entry so its row rounds its bottom corners and closes the section.
			item.m_Last = true;
		}
	}

	/**
	 * Rushing section; same layout as the passing section.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Rushes rushes)
	{
		if (rushes != null && rushes.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, rushes));

			item = null;

			for (GameStats.TeamStats.Rush entry : rushes)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry);
				data.add(item);
			}

			item.m_Last = true;
		}
	}

	/**
	 * Receiving section; same layout as the passing section.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Receptions receptions)
	{
		if (receptions != null && receptions.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, receptions));

			item = null;

			for (GameStats.TeamStats.Reception entry : receptions)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry);
				data.add(item);
			}

			item.m_Last = true;
		}
	}

	/**
	 * Defence section; same layout as the passing section.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Defences defences)
	{
		if (defences != null && defences.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, defences));

			item = null;

			for (GameStats.TeamStats.Defence entry : defences)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry);
				data.add(item);
			}

			item.m_Last = true;
		}
	}

	/**
	 * Shared by punt, kickoff and misc returns. headStatType picks the header title and statType
	 * is given to every entry row.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Returns returns, PlayerStatsListItemView.Item.StatType headStatType, PlayerStatsListItemView.Item.StatType statType)
	{
		if (returns != null && returns.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, returns, headStatType));

			item = null;

			for (GameStats.TeamStats.Return entry : returns)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry, statType);
				data.add(item);
			}

			item.m_Last = true;
		}
	}

	/**
	 * Kicking section; its rows use five columns instead of six.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Kicks kicks)
	{
		if (kicks != null && kicks.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			data.add(new PlayerStatsListItemView.Item(color, kicks));

			item = null;

			for (GameStats.TeamStats.Kick entry : kicks)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry);
				data.add(item);
			}

			item.m_Last = true;
		}
	}

	/**
	 * Punting section; the header is briefly held in item, then item is reset so the loop adds no
	 * spacer between the header and the first entry.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Punts punts)
	{
		if (punts != null && punts.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			item = new PlayerStatsListItemView.Item(color, punts);
			data.add(item);

			item = null;

			for (GameStats.TeamStats.Punt entry : punts)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry);
				data.add(item);
			}

			item.m_Last = true;
		}
	}

	/**
	 * Kickoff section; the header is created with five columns and the entries with six.
	 */
	protected void build(ListViewAdapter.DisplayDataList data, int color, GameStats.TeamStats.Kickoffs kickoffs)
	{
		if (kickoffs != null && kickoffs.size() > 0)
		{
			PlayerStatsListItemView.Item item;

			// Spacer
			data.add(new ListViewAdapter.SpacingListItemView.Item(25));
			item = new PlayerStatsListItemView.Item(color, kickoffs);
			data.add(item);

			item = null;

			for (GameStats.TeamStats.Kickoff entry : kickoffs)
			{
				if (item != null)
				{
					data.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}

				item = new PlayerStatsListItemView.Item(entry);
				data.add(item);
			}

			item.m_Last = true;
		}
	}

	/**
	 * GET request to the stats URL with no body and no separate error listener. Volley parses on
	 * its worker thread and hands the result to the listener on the UI thread.
	 */
	public static class StatsRequest extends OAuthJsonRequest<GameStats>
	{
		public StatsRequest(Response.Listener<GameStats> listener)
		{
			super(Method.GET, GameStats.getUrl(), null, listener, null);
		}

		@Override
		protected Response<GameStats> parseNetworkResponse(NetworkResponse response)
		{
			Response<GameStats> result;

			try
			{
				// Builds GameStats from the response JSON and keeps the response's cache headers.
				// Encoding and JSON failures become a ParseError, which ends in deliverError and
				// so reaches the listener as null.
				result = Response.success(new GameStats(parseResponseJsonObject(response)),
				                          HttpHeaderParser.parseCacheHeaders(response));
			}
			catch (UnsupportedEncodingException e)
			{
				result = Response.error(new ParseError(e));
			}
			catch (JSONException je)
			{
				result = Response.error(new ParseError(je));
			}

			return result;
		}

		@Override
		public void deliverError(VolleyError error)
		{
			// Report errors as a null response, which onResponse handles
			deliverResponse(null);
		}
	}

	/**
	 * Two-part tab bar that switches between box score and player stats. Only the title labels are
	 * clickable and carry the Boxscore and Players tags.
	 */
	public static class TabListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5;
		protected boolean m_LeftSelected;
		protected View m_TopBackground;
		protected RoundedCornerControl m_LeftBackPanel, m_RightBackPanel;
		protected TextView m_TitleLeftView;
		protected TextView m_TitleRightView;

		public TabListItemView(Context context, View.OnClickListener listner)
		{
			// Fixed row height of 60. The left half starts out selected, and update sets the real
			// colours.
			super(context, 60, listner);

			int leftUnselectedColor = 0xffa5acaf;
			int textColor = 0xff7f7f7f;

			m_LeftSelected = true;
			// Black strip across the top, two corner radii tall. It is added before the panels so
			// they draw over it.
			m_TopBackground = new View(context);
			m_TopBackground.setBackgroundColor(Color.BLACK);
			addView(m_TopBackground);
			m_LeftBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, leftUnselectedColor);
			m_LeftBackPanel.setCorners(RoundedCornerControl.Rounding.RIGHT);
			m_RightBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, leftUnselectedColor);
			m_RightBackPanel.setCorners(RoundedCornerControl.Rounding.LEFT);

			// Left Text
			m_TitleLeftView = Utils.Label.create(this, "Box Score", 24, textColor, 18, 17);

			// Right Text
			m_TitleRightView = Utils.Label.create(this, "Player Stats", 24, textColor, 18, 17);

			m_TitleLeftView.setOnClickListener(listner);
			m_TitleLeftView.setTag(Tag.Boxscore);
			m_TitleRightView.setOnClickListener(listner);
			m_TitleRightView.setTag(Tag.Players);
		}

		// ListViewAdapter.ListItemView routines
		public void update(ListViewAdapter.BaseDataType data)
		{
			// The selected half takes the item colour, which is the page background the builder
			// chose, and the other half turns grey. Both colours are set on every update because
			// row views are reused.
			if (data != null && data instanceof Item)
			{
				final int leftUnselectedColor = 0xffa5acaf;
				Item item = (Item)data;

				m_LeftSelected = item.m_BoxScore;
				m_LeftBackPanel.setBackColor(m_LeftSelected ? item.m_Color : leftUnselectedColor);
				m_RightBackPanel.setBackColor(m_LeftSelected ? leftUnselectedColor : item.m_Color);
			}
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// Splits the width at the middle. Each title occupies the same rectangle as its half's
			// panel, so a tap anywhere on a half reaches its title.
			int l = 0, t = 0, r = w, b = h;
			int middle = r / 2;

			m_TopBackground.layout(l, t, r, t + Screen.ddpY(m_BackPanelRadius) * 2);
			m_LeftBackPanel.layout(l, t, middle, b);
			m_TitleLeftView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_TitleLeftView.layout(l, t, middle, b);

			l = middle;
			m_RightBackPanel.layout(l, t, r, b);
			m_TitleRightView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			                         MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_TitleRightView.layout(l, t, r, b);
		}

		/**
		 * Type 2 is shared by both tabs' rows; m_BoxScore decides which half is shown as selected.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public boolean m_BoxScore;
			public int m_Color;

			public Item(boolean boxScore, int color)
			{
				m_BoxScore = boxScore;
				m_Color = color;
			}

			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) { return new TabListItemView(context, listner); }
			public int getType() { return 2; }
		}
	}

	/**
	 * Serves as both the quarter header and each team's score line. A team logo takes the left
	 * part of the row, followed by six equal cells for Q1 to Q4, OT and the total.
	 */
	public static class ScoresTableListItemView extends ListViewAdapter.ListItemView
	{
		protected TextView[] m_Views = new TextView[6]; // Quarters 1-4, OT, Total
		protected int m_OuterGutter = 10, m_Gutter = 3;
		protected ImageView m_IconViewTeam = null;

		public ScoresTableListItemView(Context context)
		{
			super(context);

			m_IconViewTeam = Utils.Icon.create(this);
			m_IconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			for (int i = 0; i < m_Views.length; ++i)
			{
				// The cells start empty; update fills them and sets their background.
				m_Views[i] = Utils.Label.create(this, "", 20, 0xff7f7f7f, 6, 17);
			}
		}

		// ListViewAdapter.ListItemView routines
		@SuppressLint("DefaultLocale")
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Item is tested before Header because Item extends Header and would otherwise match
			// the header branch. Both report type 3, so a reused view may last have shown the
			// other kind; each branch therefore resets height, logo visibility and the total
			// cell's style.
			if (data != null && data instanceof Item)
			{
				Item item = (Item)data;

				m_ContentHeight = 70;

				Game game = Game.getInstance();
				Game.Phase phase = game.getPhase();
				Game.Team team = item.m_Stats.getHomeTeam() ? game.getHomeTeam() : game.getVisitingTeam();

				m_IconViewTeam.setImageBitmap(team == null ? null : team.getLogo(getContext()));
				m_IconViewTeam.setBackgroundColor(team == null ? Color.BLACK : team.getColor());
				m_IconViewTeam.setVisibility(ListViewAdapter.ListItemView.VISIBLE);

				for (int i = 0; i < m_Views.length - 1; ++i)
				{
					String text = null;

					// A cell is filled only once the phase shows its period has started. For
					// example, phase Q2 fills Q1 and Q2 and leaves "-" in Q3, Q4 and OT. The Q4
					// test compares Phase.toInt values, and Pregame or Unknown leaves every cell
					// as "-".
					if (phase != Game.Phase.Pregame && phase != Game.Phase.Unknown)
					{
						switch (i)
						{
							case 0: text = String.format("%d", item.m_Stats.getQ1Score()); break;
							case 1: if (phase != Game.Phase.Q1) text = String.format("%d", item.m_Stats.getQ2Score()); break;
							case 2: if (phase != Game.Phase.Q1 && phase != Game.Phase.Q2 && phase != Game.Phase.HalfTime) text = String.format("%d", item.m_Stats.getQ3Score()); break;
							case 3: if (phase.toInt() >= Game.Phase.Q4.toInt() || phase == Game.Phase.Final || phase == Game.Phase.FinalOvertime) text = String.format("%d", item.m_Stats.getQ4Score()); break;
							case 4: if (phase == Game.Phase.OT || phase == Game.Phase.DOT || phase == Game.Phase.FinalOvertime) text = String.format("%d", item.m_Stats.getOTScore()); break;
						}
					}

					TextView view = m_Views[i];

					view.setText(text != null ? text : "-");
					view.setBackgroundColor(item.m_Color);
				}

				// The total follows the same pregame rule as the quarter cells.
				String text = (phase != Game.Phase.Pregame && phase != Game.Phase.Unknown) ?
					String.format("%d", item.m_Stats.getScore()) : "-";
				TextView view = m_Views[m_Views.length - 1];

				view.setText(text);
				Utils.Label.setFontStyle(view, 18);
				view.setBackgroundColor(item.m_Color);
				view.setTextColor(Color.BLACK);
			}
			else if (data != null && data instanceof Header)
			{
				// The header is shorter at 30 and hides the logo. doLayout still reserves the
				// logo's width, so the header labels stay aligned over the team cells.
				m_ContentHeight = 30;
				m_IconViewTeam.setVisibility(ListViewAdapter.ListItemView.GONE);

				for (int i = 0; i < m_Views.length - 2; ++i)
				{
					TextView view = m_Views[i];

					view.setText(String.format("%d", i + 1));
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				TextView view = m_Views[m_Views.length - 2];

				view.setText("OT");
				view.setBackgroundColor(Color.TRANSPARENT);

				view = m_Views[m_Views.length - 1];
				view.setText("T");
				Utils.Label.setFontStyle(view, 16);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setTextColor(0xff808080);
			}
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// Example with ddpX returning 10 and 3 on a 720-wide row: the inner width is 700; each
			// cell gets (700 - 233) / 6 - 3 = 74; the six cells take 77 * 6 = 462, leaving 238 for
			// the logo at 10..248 and placing the cells from 251 in steps of 77.
			int l = 0, t = 0;
			int outer = Screen.ddpX(m_OuterGutter);
			int gutter = Screen.ddpX(m_Gutter);

			l += outer;
			w -= outer * 2;

			int each = ((w - (w / 3)) / m_Views.length) - gutter;
			w -= (each + gutter) * m_Views.length;

			if (m_IconViewTeam != null)
			{
				m_IconViewTeam.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				                       MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				m_IconViewTeam.layout(l, t, l + w, t + h);
			}

			l += w + gutter;

			for (TextView view : m_Views)
			{
				view.measure(MeasureSpec.makeMeasureSpec(each, MeasureSpec.EXACTLY),
				             MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				view.layout(l, t, l + each, t + h);
				l += each + gutter;
			}
		}

		/**
		 * The header and team rows share type 3 and the same view class.
		 */
		private static class Header extends ListViewAdapter.BaseDataType
		{
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner)
			{
				return new ScoresTableListItemView(context);
			}

			public int getType()
			{
				return 3;
			}
		}

		private static class Item extends Header
		{
			public GameStats.TeamStats m_Stats;
			public int m_Color;

			public Item(GameStats.TeamStats stats, int color)
			{
				m_Stats = stats;
				m_Color = color;
			}
		}
	}

	/**
	 * Three-column row: home value on the left, label in the centre, visiting value on the right.
	 * Its Header variant shows the team abbreviations.
	 */
	public static class TeamStatsListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_Gutter = 20;
		protected TextView m_TitleLeftView = Utils.Label.create(this, "", 24, 0xff191919, 6, 19);
		protected TextView m_TitleCenterView = Utils.Label.create(this, "", 24, 0xff7f7f7f, 6, 17);
		protected TextView m_TitleRightView = Utils.Label.create(this, "", 24, 0xff191919, 6, 21);

		public TeamStatsListItemView(Context context)
		{
			super(context, 60);
		}

		// ListViewAdapter.ListItemView routines
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Item is checked before Header because it extends Header. The header colours the
			// abbreviations by team, so a data row resets both side colours to dark grey when it
			// reuses that view.
			if (data != null && data instanceof Item)
			{
				Item item = (Item)data;

				m_TitleLeftView.setText(item.m_Left);
				m_TitleLeftView.setTextColor(0xff191919);
				m_TitleCenterView.setText(item.m_Title);
				m_TitleRightView.setText(item.m_Right);
				m_TitleRightView.setTextColor(0xff191919);
			}
			else if (data != null && data instanceof Header)
			{
				Game game = Game.getInstance();
				Game.Team home = game.getHomeTeam(), visiting = game.getVisitingTeam();

				m_TitleLeftView.setText(home != null ? home.getAbbreviation() : "");
				m_TitleLeftView.setTextColor(home != null ? home.getColor() : 0xff191919);
				m_TitleCenterView.setText("");
				m_TitleRightView.setText(visiting != null ? visiting.getAbbreviation() : "");
				m_TitleRightView.setTextColor(visiting != null ? visiting.getColor() : 0xff191919);
			}
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The inner width is split into sixths; the left and right columns take one sixth each
			// and the centre takes the remaining four. Example with ddpX returning 20 on a
			// 720-wide row: inner width 680 and each 113, giving left 20..133, centre 133..587 and
			// right 587..700, which ends exactly at the right gutter.
			int l = 0, t = 0;
			int gutter = Screen.ddpX(m_Gutter);

			w -= gutter * 2;
			l += gutter;

			int each = w / 6;

			m_TitleLeftView.measure(MeasureSpec.makeMeasureSpec(each, MeasureSpec.EXACTLY),
			                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_TitleLeftView.layout(l, t, l + each, t + h);
			l += each;

			if (m_TitleCenterView != null)
			{
				m_TitleCenterView.measure(MeasureSpec.makeMeasureSpec(w - each * 2, MeasureSpec.AT_MOST),
				                          MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				m_TitleCenterView.layout(l, t, l + w - each * 2, t + h);
			}

			l = w - each + gutter;
			m_TitleRightView.measure(MeasureSpec.makeMeasureSpec(each, MeasureSpec.EXACTLY),
			                         MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_TitleRightView.layout(l, t, l + each, t + h);
		}

		/**
		 * Header and data rows share type 4 and the same view class.
		 */
		private static class Header extends ListViewAdapter.BaseDataType
		{
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner)
			{
				return new TeamStatsListItemView(context);
			}

			public int getType()
			{
				return 4;
			}
		}

		private static class Item extends Header
		{
			public String m_Left, m_Title, m_Right;

			public Item(String left, String title, String right)
			{
				m_Left = left;
				m_Title = title;
				m_Right = right;
			}
		}
	}

	/**
	 * Dark quarter heading with rounded top corners that caps the group of scoring rows below it.
	 */
	public static class ScoreHeadingListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5, m_OuterGutterX = 20, m_InnerGutterX = 15;
		protected RoundedCornerControl m_BackPanel;
		protected TextView m_TitleView;

		public ScoreHeadingListItemView(Context context, String title)
		{
			super(context, 70);
		
			int backColor = 0xff1d1f21;

			m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, backColor);
			m_BackPanel.setCorners(RoundedCornerControl.Rounding.TOP);

			int textColor = Color.WHITE;

			// Title label
			m_TitleView = Utils.Label.create(this, title, 24, textColor, 6, 19);
		}

		// ListViewAdapter.ListItemView routines
		public void update(ListViewAdapter.BaseDataType data)
		{
			// The row background is the splitter colour, which shows around the inset panel. The
			// title is set again because the view may be reused for another quarter.
			if (data != null && data instanceof Item)
			{
				Item item = (Item)data;

				setBackgroundColor(item.m_Color);
				m_TitleView.setText(item.m_Title);
			}
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The panel is inset by the outer gutter and the title by a further inner gutter; both
			// widths are clamped at 0 on very narrow rows.
			int l = 0, t = 0;
			int outerGutter = Screen.ddpX(m_OuterGutterX);
			int innerGutter = Screen.ddpX(m_InnerGutterX);

			l += outerGutter;
			w = Math.max(w - (outerGutter * 2), 0);
			m_BackPanel.layout(l, t, l + w, t + h);

			l += innerGutter;
			w = Math.max(w - (innerGutter * 2), 0);
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
			                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_TitleView.layout(l, t, l + w, t + h);
		}

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Title;
			public int m_Color;

			public Item(String title, int color)
			{
				m_Title = title;
				m_Color = color;
			}

			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) { return new ScoreHeadingListItemView(context, m_Title); }
			public int getType() { return 5; }
		}
	}

	/**
	 * One scoring play. The whole row is clickable, and its tag is the GameStats.Score itself.
	 */
	public static class ScoreListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5, m_OuterGutterX = 20, m_InnerGutterX = 15, m_InnerGutterY = 5;
		protected RoundedCornerControl m_BackPanel;
		protected ImageView m_IconViewPlay;
		protected TextView m_TitleView;
		protected TextView m_DescriptionView;

		public ScoreListItemView(Context context, View.OnClickListener listner)
		{
			super(context, 120, listner);
		
			// Background
			m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.WHITE);
			m_BackPanel.setCorners(RoundedCornerControl.Rounding.NONE);

			int textColor = Color.BLACK, descriptionColor = 0xff7f7f7f;

			m_IconViewPlay = Utils.Icon.create(this, R.drawable.game_play_icon_g_34x34);
			m_TitleView = Utils.Label.create(this, "", 24, textColor, 6);
			m_DescriptionView = Utils.Label.create(this, "", 20, descriptionColor, 6, true);

			setOnClickListener(listner);
		}

		// ListViewAdapter.ListItemView routines
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Updates the row from its score. Views are reused across scores, so text, tag and
			// corner shape are all set again here.
			if (data != null && data instanceof Item)
			{
				Item item = (Item)data;

				setBackgroundColor(item.m_Color);

				Game.Team team = item.m_Score.getHomeScore() ? Game.getInstance().getHomeTeam() : Game.getInstance().getVisitingTeam();
				// The bold team name has no font tag, so it takes the view's text colour (the team
				// colour set below); the score is black and the game clock grey.
				String text = String.format("<b>%s</b> <font color='#000000'>%s</font> <font color='#777777'>%s</font>", team != null ? team.getName() : "", item.m_Score.getScore(), item.m_Score.getGameClock());

				m_TitleView.setText(Html.fromHtml(text));
				m_TitleView.setTextColor(team != null ? team.getColor() : Color.BLACK);
				m_DescriptionView.setText(item.m_Score.getDescription());
				// onClick reads this tag to open the player popup for this score.
				setTag(item.m_Score);

				// Only the last row of a quarter group rounds its bottom corners; the rest stay
				// square.
				m_BackPanel.setCorners(item.m_Last ? RoundedCornerControl.Rounding.BOTTOM : RoundedCornerControl.Rounding.NONE);
			}
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The icon sits to the left, and title plus description form a block centred
			// vertically, with the icon centred on that block. Example: h 120, title 30, gap 5,
			// description 40 gives total 75, block top 22, and for a 34-high icon a top of 22 + 20
			// = 42.
			int l = 0, t = 0;
			int outerGutter = Screen.ddpX(m_OuterGutterX);
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			int innerGutterY = Screen.ddpY(m_InnerGutterY);

			l += outerGutter;
			w = Math.max(w - (outerGutter * 2), 0);
			m_BackPanel.layout(l, t, l + w, t + h);

			l += innerGutterX;
			w = Math.max(w - (innerGutterX * 2), 0);

			// Icon
			m_IconViewPlay.measure(MeasureSpec.UNSPECIFIED,
			                       MeasureSpec.UNSPECIFIED);
			int iconH = m_IconViewPlay.getMeasuredHeight();
			int iconW = m_IconViewPlay.getMeasuredWidth();
			int iconL = l;

			l += iconW + innerGutterX;
			w = Math.max(w - (iconW + innerGutterX), 0);

			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
			                    MeasureSpec.UNSPECIFIED);
			int titleH = m_TitleView.getMeasuredHeight();

			m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
			                          MeasureSpec.UNSPECIFIED);
			int descriptionH = m_DescriptionView.getMeasuredHeight();

			int total = titleH + innerGutterY + descriptionH;
			t += (h - total) / 2;
			int iconT = (t + (total - iconH) / 2);
			m_IconViewPlay.layout(iconL, iconT, iconL + iconW, iconT + iconH);

			m_TitleView.layout(l, t, l + w, t + titleH);
			t += titleH + innerGutterY;
			m_DescriptionView.layout(l, t, l + w, t + descriptionH);
		}

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public boolean m_Last = false;
			public GameStats.Score m_Score;
			public int m_Color;

			public Item(GameStats.Score score, int color)
			{
				m_Score = score;
				m_Color = color;
			}

			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) { return new ScoreListItemView(context, listner); }
			public int getType() { return 6; }
		}
	}

	/**
	 * Reuses the play-by-play error row but reports type 10 within this panel's adapter.
	 */
	private class ErrorListItem extends GameCenterPlayByPlayPanel.ErrorListItemView.Item
	{
		public ErrorListItem(String text)
		{
			super(text);
		}

		public int getType()
		{
			return 10;
		}
	}

	/**
	 * Picker for the team whose player stats are shown. The logos carry the Home and Visiting
	 * tags, and the colours come from the teams in Game.getGameInfo().
	 */
	public static class PlayersTabListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5, m_IndicatorH = 10;
		protected int m_Gutter = 20;
		protected boolean m_LeftSelected;
		protected RoundedCornerControl m_LeftBackPanel, m_RightBackPanel;
		protected TabIndicatorControl m_Indicator;
		protected ImageView m_LeftIconViewTeam;
		protected ImageView m_RightIconViewTeam;

		public PlayersTabListItemView(Context context, boolean home, View.OnClickListener listner)
		{
			super(context, 70);

			// The selected side is fixed from the item at construction; update recolours only when
			// it changes.
			m_LeftSelected = home;

			Game.GameInfo info = Game.getInstance().getGameInfo();
			Game.Team homeTeam = info != null ? info.getHomeTeam() : null;
			Game.Team visitingTeam = info != null ? info.getVisitingTeam() : null;
			int unselectedColor = 0xffa5acaf;
			int leftBackColor = homeTeam != null ? homeTeam.getColor() : unselectedColor;
			int rightBackColor = visitingTeam != null ? visitingTeam.getColor() : unselectedColor;

			// Background
			m_LeftBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, m_LeftSelected ? leftBackColor : unselectedColor);
			m_LeftBackPanel.setCorners(RoundedCornerControl.Rounding.LEFT);
			m_RightBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, m_LeftSelected ? unselectedColor : rightBackColor);
			m_RightBackPanel.setCorners(RoundedCornerControl.Rounding.RIGHT);
			m_Indicator = TabIndicatorControl.create(this, m_LeftSelected ? leftBackColor : rightBackColor);

			// Left team logo
			Bitmap bitmap = homeTeam == null ? null : homeTeam.getLogo(context);
			m_LeftIconViewTeam = Utils.Icon.create(this, bitmap);
			m_LeftIconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			m_LeftIconViewTeam.setOnClickListener(listner);
			m_LeftIconViewTeam.setTag(Tag.Home);

			// Right team logo
			bitmap = visitingTeam != null ? visitingTeam.getLogo(context) : null;
			m_RightIconViewTeam = Utils.Icon.create(this, bitmap);
			m_RightIconViewTeam.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			m_RightIconViewTeam.setOnClickListener(listner);
			m_RightIconViewTeam.setTag(Tag.Visiting);
		} 

		// ListViewAdapter.ListItemView routines
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item)data;

				// Skips the work when the same side is selected again; the constructor has already
				// coloured the initial side.
				if (m_LeftSelected != item.m_Home)
				{
					m_LeftSelected = item.m_Home;

					Game.GameInfo info = Game.getInstance().getGameInfo();
					Game.Team homeTeam = info != null ? info.getHomeTeam() : null;
					Game.Team visitingTeam = info != null ? info.getVisitingTeam() : null;
					int unselectedColor = 0xffa5acaf;
					int leftBackColor = homeTeam != null ? homeTeam.getColor() : unselectedColor;
					int rightBackColor = visitingTeam != null ? visitingTeam.getColor() : unselectedColor;

					m_LeftBackPanel.setBackColor(m_LeftSelected ? leftBackColor : unselectedColor);
					m_RightBackPanel.setBackColor(m_LeftSelected ? unselectedColor : rightBackColor);
					m_Indicator.setBackColor(m_LeftSelected ? leftBackColor : rightBackColor);
				}
			}
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The bottom indicatorH of the row is reserved for the indicator, and the two panels
			// span from gutter to middle and from middle to width minus gutter. The indicator is
			// centred under the selected half. Example with ddpX and ddpY returning their inputs
			// on a 720-wide row: middle 360 and half-width 15, so a left selection centres at 360
			// - 170 = 190 (x 175..205), and a right selection centres at 530.
			int indicatorH = Screen.ddpY(m_IndicatorH);
			int indicatorW = (Screen.ddpX(m_IndicatorH) * 3) / 2;
			int l = 0, t = 0, r = w, b = h - indicatorH;
			int middle = r / 2, width = middle;
			int gutter = Screen.ddpX(m_Gutter);

			l += gutter;
			r -= gutter;

			m_LeftBackPanel.layout(l, t, middle, b);

			m_LeftIconViewTeam.measure(MeasureSpec.makeMeasureSpec(middle - l, MeasureSpec.EXACTLY),
			                           MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			m_LeftIconViewTeam.layout(l, t, middle, b);

			l = middle;
			m_RightBackPanel.layout(l, t, r, b);

			m_RightIconViewTeam.measure(MeasureSpec.makeMeasureSpec(r - middle, MeasureSpec.EXACTLY),
			                            MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			m_RightIconViewTeam.layout(l, t, r, b);

			if (m_LeftSelected)
			{
				l -= (width - gutter) / 2;
			}
			else
			{
				l += (width - gutter) / 2;
			}

			m_Indicator.layout(l - indicatorW, b , l + indicatorW, b + indicatorH);
		}

		private static class Item extends ListViewAdapter.BaseDataType
		{
			public boolean m_Home;

			public Item(boolean home)
			{
				m_Home = home;
			}

			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) { return new PlayersTabListItemView(context, m_Home, listner); }
			public int getType() { return 7; }
		}
	}

	/**
	 * Header or player line for one stat category. The number of columns is fixed when the view is
	 * created.
	 */
	public static class PlayerStatsListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5, m_OuterGutter = 20, m_Gutter = 10;
		protected ImageView m_ArrowView;
		protected RoundedCornerControl m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.TRANSPARENT);
		protected TextView[] m_Views;

		/**
		 * count is the item's m_Count, 5 or 6. The first column holds the category or player name,
		 * left-aligned; the arrow appears only on rows that open player details.
		 */
		public PlayerStatsListItemView(Context context, int count, View.OnClickListener listner)
		{
			super(context, 60, listner);

			m_Views = new TextView[count];

			for (int i = 0; i < count; ++i)
			{
				m_Views[i] = Utils.Label.create(this, "", 16, Color.TRANSPARENT, 6, 17);
			}

			m_Views[0].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
		}

		// ListViewAdapter.ListItemView routines
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Fills the columns according to the item's stat type, then applies the style, corners
			// and click state shared by all cases.
			if (data != null && data instanceof Item)
			{
				Item item = (Item)data;

				int textColor = 0xff808080;
				int fontStyle = 6;
				String key = null;
				boolean first = false;

				// Header cases set the column titles, white bold text and top corners. Entry cases
				// cast m_Data to their entry type, fill the values and take the player key.
				switch (item.m_StatType)
				{
					case Passing:
						m_Views[0].setText("PASSING");
						m_Views[1].setText("CMP");
						m_Views[2].setText("YDS");
						m_Views[3].setText("INT");
						m_Views[4].setText("TD");
						m_Views[5].setText("RTG");

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;

					case Pass:
						{
							GameStats.TeamStats.Pass entry = (GameStats.TeamStats.Pass)item.m_Data;

							key = entry.getKey();
							m_Views[0].setText(entry.getPlayer());
							// Completions and attempts are joined with a slash, so 18 of 25 shows
							// "18/25".
							m_Views[1].setText(String.format("%d/%d", entry.getCompletions(), entry.getAttempts()));
							m_Views[2].setText(String.format("%d", entry.getYards()));
							m_Views[3].setText(String.format("%d", entry.getInterceptions()));
							m_Views[4].setText(String.format("%d", entry.getTouchdowns()));
							m_Views[5].setText(String.format("%.1f", entry.getRating()));
						}
						break;

					case Rushing:
						m_Views[0].setText("RUSHING");
						m_Views[1].setText("ATT");
						m_Views[2].setText("YDS");
						m_Views[3].setText("LNG");
						m_Views[4].setText("TD");
						m_Views[5].setText("AVG");

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;

					case Rush:
						{
							GameStats.TeamStats.Rush entry = (GameStats.TeamStats.Rush)item.m_Data;

							key = entry.getKey();
							m_Views[0].setText(entry.getPlayer());
							m_Views[1].setText(String.format("%d", entry.getCarries()));
							m_Views[2].setText(String.format("%d", entry.getYards()));
							m_Views[3].setText(String.format("%d", entry.getLong()));
							m_Views[4].setText(String.format("%d", entry.getTouchdowns()));
							m_Views[5].setText(String.format("%.1f", entry.getAverage()));
						}
						break;

					case Receiving:
						m_Views[0].setText("RECEIVING");
						m_Views[1].setText("REC");
						m_Views[2].setText("YDS");
						m_Views[3].setText("LNG");
						m_Views[4].setText("TD");
						m_Views[5].setText("AVG");

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;

					case Reception:
						{
							GameStats.TeamStats.Reception entry = (GameStats.TeamStats.Reception)item.m_Data;

							key = entry.getKey();
							m_Views[0].setText(entry.getPlayer());
							m_Views[1].setText(String.format("%d", entry.getReceptions()));
							m_Views[2].setText(String.format("%d", entry.getYards()));
							m_Views[3].setText(String.format("%d", entry.getLong()));
							m_Views[4].setText(String.format("%d", entry.getTouchdowns()));
							m_Views[5].setText(String.format("%.1f", entry.getAverage()));
						}
						break;

					case Defending:
						m_Views[0].setText("DEFENSIVE");
						m_Views[1].setText("TKL");
						m_Views[2].setText("TFL");
						m_Views[3].setText("SACK");
						m_Views[4].setText("FF");
						m_Views[5].setText("INT");

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;

					case Defence:
						{
							GameStats.TeamStats.Defence entry = (GameStats.TeamStats.Defence)item.m_Data;

							key = entry.getKey();
							m_Views[0].setText(entry.getPlayer());
							m_Views[1].setText(String.format("%d", entry.getTrackles()));
							m_Views[2].setText(String.format("%d", entry.getTackleForLoss()));
							m_Views[3].setText(String.format("%d", entry.getSacks()));
							m_Views[4].setText(String.format("%d", entry.getForcedFumblese()));
							m_Views[5].setText(String.format("%d", entry.getInterceptions()));
						}
						break;

					case Punt_Returning:
					case Kickoff_Returning:
					case Misc_Returning:
						// The three return kinds share the return column layout, and
						// setReturnHeader picks the title from the stat type.
						setReturnHeader(item.m_StatType);

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;
					
					case Punt_Return:
					case Kickoff_Return:
					case Misc_Return:
						{
							GameStats.TeamStats.Return entry = (GameStats.TeamStats.Return)item.m_Data;

							key = entry.getKey();
							setReturnData(entry);
						}
						break;

					case Kicking:
						m_Views[0].setText("KICKING");
						m_Views[1].setText("FG");
						m_Views[2].setText("LNG");
						m_Views[3].setText("XP");
						m_Views[4].setText("PTS");

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;

					case Kick:
						{
							GameStats.TeamStats.Kick entry = (GameStats.TeamStats.Kick)item.m_Data;

							key = entry.getKey();
							m_Views[0].setText(entry.getPlayer());
							m_Views[1].setText(String.format("%d", entry.getFieldGoals()));
							m_Views[2].setText(String.format("%d", entry.getLongKick()));
							m_Views[3].setText(String.format("%d", entry.getExtraPoints()));
							m_Views[4].setText(String.format("%d", entry.getPoints()));
						}
						break;

					case Punting:
						m_Views[0].setText("PUNTING");
						m_Views[1].setText("PUNT");
						m_Views[2].setText("YDS");
						m_Views[3].setText("AVG");
						m_Views[4].setText("LNG");

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;

					case Punt:
						{
							GameStats.TeamStats.Punt entry = (GameStats.TeamStats.Punt)item.m_Data;

							key = entry.getKey();
							m_Views[0].setText(entry.getPlayer());
							m_Views[1].setText(String.format("%d", entry.getCount()));
							m_Views[2].setText(String.format("%d", entry.getYards()));
							m_Views[3].setText(String.format("%.1f", entry.getAverage()));
							m_Views[4].setText(String.format("%d", entry.getLong()));
						}
						break;

					case Kickingoff:
						m_Views[0].setText("KICKOFFS");
						m_Views[1].setText("ATT");
						m_Views[2].setText("YDS");
						m_Views[3].setText("TB");
						m_Views[4].setText("RET");

						textColor = Color.WHITE;
						fontStyle = 18;
						first = true;
						break;

					case Kickoff:
						{
							GameStats.TeamStats.Kickoff entry = (GameStats.TeamStats.Kickoff)item.m_Data;

							key = entry.getKey();
							m_Views[0].setText(entry.getPlayer());
							m_Views[1].setText(String.format("%d", entry.getCount()));
							m_Views[2].setText(String.format("%d", entry.getYards()));
							m_Views[3].setText(String.format("%d", entry.getTouchbacks()));
							m_Views[4].setText(String.format("%d", entry.getReturnYards()));
						}
						break;
				}

				// Applied after the switch so every column gets the header or entry style,
				// including columns whose text was not set in this pass.
				for (TextView view : m_Views)
				{
					Utils.Label.setFontStyle(view, fontStyle);
					view.setTextColor(textColor);
				}

				m_BackPanel.setBackColor(item.m_Color);
				// Header rows round the top corners, the last entry rounds the bottom, and
				// everything in between stays square.
				if (first) m_BackPanel.setCorners(RoundedCornerControl.Rounding.TOP);
				else if (item.m_Last) m_BackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM);
				else m_BackPanel.setCorners(RoundedCornerControl.Rounding.NONE);
				// Only entries with a non-empty key become clickable; the String tag makes onClick
				// push the player detail panel. Otherwise the listener, tag and arrow are cleared,
				// because the view may have shown a clickable entry before.
				if (key != null && key.length() > 0)
				{
					setOnClickListener(m_Listener);
					setTag(key);
					m_ArrowView.setVisibility(ListViewAdapter.ListItemView.VISIBLE);
				}
				else
				{
					setOnClickListener(null);
					setTag(null);
					m_ArrowView.setVisibility(ListViewAdapter.ListItemView.GONE);
				}
			}
		}

		/**
		 * Sets the column titles for a return section; any other stat type leaves the first column
		 * empty.
		 */
		private void setReturnHeader(Item.StatType statType)
		{
			String headerText = "";

			if (statType == Item.StatType.Punt_Returning)
				headerText = "PUNT RTN";
			else if (statType == Item.StatType.Kickoff_Returning)
				headerText = "KICK RTN";
			else if (statType == Item.StatType.Misc_Returning)
				headerText = "MISC RTN";

			m_Views[0].setText(headerText);
			m_Views[1].setText("RET");
			m_Views[2].setText("YDS");
			m_Views[3].setText("TD");
			m_Views[4].setText("AVG");
		}

		/**
		 * Fills a return entry's columns; the average is shown with one decimal place.
		 */
		private void setReturnData(GameStats.TeamStats.Return data)
		{
			m_Views[0].setText(data.getPlayer());
			m_Views[1].setText(String.format("%d", data.getReturns()));
			m_Views[2].setText(String.format("%d", data.getYards()));
			m_Views[3].setText(String.format("%d", data.getTouchdowns()));
			m_Views[4].setText(String.format("%.1f", data.getAverage()));
		}

		public void setCorners(int corners)
		{
			m_BackPanel.setCorners(corners);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The panel is inset by the outer gutter, and the arrow is centred one gutter in from
			// its right edge. The text area loses three gutters; the name column gets a third of
			// it plus any remainder of the integer split, and the other columns share the rest
			// equally. Example with ddpX returning 20 and 10 on a 720-wide row with 6 columns:
			// text width 650, each 86, name 220; columns run 30..250 and then to 680, clear of the
			// arrow centred at 690.
			int l = 0, t = 0;
			int outerGutter = Screen.ddpX(m_OuterGutter);
			int gutter = Screen.ddpX(m_Gutter);

			l += outerGutter;
			w -= outerGutter * 2;
			m_BackPanel.layout(l, t, l + w, t + h);

			m_ArrowView.measure(MeasureSpec.UNSPECIFIED,
			                    MeasureSpec.UNSPECIFIED);
			int arrowW = m_ArrowView.getMeasuredWidth();
			int arrowH = m_ArrowView.getMeasuredHeight();
			int arrowL = l + w - (gutter + (arrowW / 2));
			int arrowT = t + ((h - arrowH) / 2);

			m_ArrowView.layout(arrowL, arrowT, arrowL + arrowW, arrowT + arrowH);

			l += gutter;
			w -= gutter * 3;

			int name = w / 3;
			int each = (w - name) / (m_Views.length - 1);

			w -= each * (m_Views.length - 1);

			for (TextView view : m_Views)
			{
				view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				             MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				view.layout(l, t, l + w, t + h);
				l += w;
				w = each;
			}
		}

		/**
		 * Carries either a category collection (header) or a single entry in m_Data. m_StatType
		 * selects the branch in update, and m_Count sets the column count.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			enum StatType
			{
				Passing, Pass,
				Rushing, Rush,
				Receiving, Reception,
				Defending, Defence,
				Punt_Returning, Punt_Return,
				Kickoff_Returning, Kickoff_Return,
				Misc_Returning, Misc_Return,
				Kicking, Kick,
				Punting, Punt,
				Kickingoff, Kickoff
			}

			public boolean m_Last = false;
			public Object m_Data;
			public StatType m_StatType;
			public int m_Color, m_Count;

			public Item(int color, GameStats.TeamStats.Passes passes)
			{
				m_Color = color;
				m_Data = passes;
				m_StatType = StatType.Passing;
				m_Count = 6;
			}

			public Item(GameStats.TeamStats.Pass pass)
			{
				m_Color = Color.WHITE;
				m_Data = pass;
				m_StatType = StatType.Pass;
				m_Count = 6;
			}

			public Item(int color, GameStats.TeamStats.Rushes rushes)
			{
				m_Color = color;
				m_Data = rushes;
				m_StatType = StatType.Rushing;
				m_Count = 6;
			}

			public Item(GameStats.TeamStats.Rush rush)
			{
				m_Color = Color.WHITE;
				m_Data = rush;
				m_StatType = StatType.Rush;
				m_Count = 6;
			}

			public Item(int color, GameStats.TeamStats.Receptions receptions)
			{
				m_Color = color;
				m_Data = receptions;
				m_StatType = StatType.Receiving;
				m_Count = 6;
			}

			public Item(GameStats.TeamStats.Reception reception)
			{
				m_Color = Color.WHITE;
				m_Data = reception;
				m_StatType = StatType.Reception;
				m_Count = 6;
			}

			public Item(int color, GameStats.TeamStats.Defences defences)
			{
				m_Color = color;
				m_Data = defences;
				m_StatType = StatType.Defending;
				m_Count = 6;
			}

			public Item(GameStats.TeamStats.Defence defence)
			{
				m_Color = Color.WHITE;
				m_Data = defence;
				m_StatType = StatType.Defence;
				m_Count = 6;
			}

			public Item(int color, GameStats.TeamStats.Returns returns, StatType statType)
			{
				m_Color = color;
				m_Data = returns;
				m_StatType = statType;
				m_Count = 5;
			}

			public Item(GameStats.TeamStats.Return ret, StatType statType)
			{
				m_Color = Color.WHITE;
				m_Data = ret;
				m_StatType = statType;
				m_Count = 5;
			}

			public Item(int color, GameStats.TeamStats.Kicks kicks)
			{
				m_Color = color;
				m_Data = kicks;
				m_StatType = StatType.Kicking;
				m_Count = 5;
			}

			public Item(GameStats.TeamStats.Kick kick)
			{
				m_Color = Color.WHITE;
				m_Data = kick;
				m_StatType = StatType.Kick;
				m_Count = 5;
			}

			public Item(int color, GameStats.TeamStats.Punts punts)
			{
				m_Color = color;
				m_Data = punts;
				m_StatType = StatType.Punting;
				m_Count = 5;
			}

			public Item(GameStats.TeamStats.Punt punt)
			{
				m_Color = Color.WHITE;
				m_Data = punt;
				m_StatType = StatType.Punt;
				m_Count = 5;
			}

			public Item(int color, GameStats.TeamStats.Kickoffs kickoffs)
			{
				m_Color = color;
				m_Data = kickoffs;
				m_StatType = StatType.Kickingoff;
				m_Count = 5;
			}

			public Item(GameStats.TeamStats.Kickoff kickoff)
			{
				m_Color = Color.WHITE;
				m_Data = kickoff;
				m_StatType = StatType.Kickoff;
				m_Count = 6;
			}

			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listner) { return new PlayerStatsListItemView(context, m_Count, listner); }
			/**
			 * The type is derived from the column count: 8 for five columns and 9 for six. A row
			 * view is therefore reused only for data with the same number of columns.
			 */
			public int getType() { return m_Count + 3; }
		}
	}
}
