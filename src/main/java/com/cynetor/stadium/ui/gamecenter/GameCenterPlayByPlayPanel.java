/*
 * Shows a game's drives as tappable headers, loading the list from getListUrl and, for the one
 * open header, that section's plays from its own URL. Subclasses swap in other sections by
 * overriding getListUrl, parseList and parseSection. activate registers m_GameDataListener and
 * loads, each drive or recent-play change reloads the whole list, and deactivate unregisters and
 * cancels. m_Request holds the list request and m_SectionRequest the section request; each is
 * cancelled before it is replaced, so at most one of each is pending. Every change of data or of
 * the open section ends in buildContent, which rebuilds all rows from m_Sections and
 * m_ExpandedGuid.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The game's drives, each a header that opens to the plays of that drive. A play with video opens
 * the player. The list reloads when the game server reports new drives or plays.
 */
public class GameCenterPlayByPlayPanel extends GameCenterListPanel implements View.OnClickListener
{
	/**
	 * One drive (or period) of the list: its header text and, once loaded, its plays.
	 */
	protected static class Section
	{
		/**
		 * Matches a section across reloads and marks the open one. A section with a null guid is
		 * never drawn open and never found by findSection.
		 */
		public String m_Guid;
		public String m_Title;
		public String m_Detail;
		public Game.Team m_Team;
		/**
		 * Null means loadSection sends no request, so the section keeps only the plays the list
		 * gave it.
		 */
		public String m_Url;
		/**
		 * May be null until the section's own request returns; buildContent lists plays only when
		 * this is non-null.
		 */
		public Game.Plays m_Plays;
	}

	/**
	 * Null before the first non-empty list and again after an empty or failed load. loadData uses
	 * it to show the wheel only when nothing is listed yet.
	 */
	protected ArrayList<Section> m_Sections = null;
	/**
	 * Guid of the single open section, or null. It is kept across reloads and empty loads, so the
	 * same section opens again whenever a later list still holds that guid.
	 */
	protected String m_ExpandedGuid = null;
	protected Http.JsonRequest m_SectionRequest = null;

	public GameCenterPlayByPlayPanel(Context context)
	{
		super(context, "Play by Play", 5);
	}

	@Override
	public void activate()
	{
		super.activate();

		// The listener is registered before the first load starts, so a change reported during
		// that load starts a new load that replaces it.
		Game.getInstance().addListener(m_GameDataListener);
		loadData();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		Game.getInstance().removeListener(m_GameDataListener);
		// This also cancels m_SectionRequest, which the base deactivate leaves alone; the base has
		// already cleared m_Request.
		cancelRequests();
	}

	/**
	 * Cancels and forgets both requests; either one may already be null.
	 */
	protected void cancelRequests()
	{
		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}
		if (m_SectionRequest != null)
		{
			m_SectionRequest.cancel();
			m_SectionRequest = null;
		}
	}

	//------------------------------------------------------------------------
	// Data (drives; GameCenterPeriodicPanel overrides these for periods)
	//------------------------------------------------------------------------

	protected String getListUrl()
	{
		return Game.Drives.getUrl();
	}

	/**
	 * Builds one Section per drive from the list response. The header team is the side with
	 * possession: the home team when getHomePosession is true, otherwise the visiting team.
	 */
	protected ArrayList<Section> parseList(JSONObject obj)
	{
		ArrayList<Section> sections = new ArrayList<Section>();
		Game game = Game.getInstance();

		for (Game.Drive drive : new Game.Drives(obj))
		{
			Section section = new Section();
			section.m_Guid = drive.getGuid();
			section.m_Title = drive.getTitle();
			section.m_Url = drive.getUrl();
			section.m_Team = drive.getHomePosession() ? game.getHomeTeam() : game.getVisitingTeam();
			section.m_Plays = drive.getPlays();

			// Example: a drive from Q2 to Q2 gives "Q2", and one from Q2 to Q3 gives "Q2-Q3".
			String quarters = drive.getStartQuarter() == drive.getEndQuarter() ?
					String.format("Q%d", drive.getStartQuarter()) :
					String.format("Q%d-Q%d", drive.getStartQuarter(), drive.getEndQuarter());
			// Example: Q2 with 5 plays, 32 yards and time "2:45" gives "Q2  5 plays, 32 yds,
			// 2:45". The unit uses the absolute yards, so -1 gives "-1 yd". A null time leaves an
			// empty last field after the final ", ".
			section.m_Detail = String.format("%s  %d %s, %d %s, %s", quarters,
					drive.getPlayCount(), drive.getPlayCount() != 1 ? "plays" : "play",
					drive.getYards(), Math.abs(drive.getYards()) != 1 ? "yds" : "yd",
					drive.getTimeOfPosession() != null ? drive.getTimeOfPosession() : "");
			sections.add(section);
		}
		return sections;
	}

	/**
	 * Parses the response from one section's own URL into its plays; the periodic subclass reads a
	 * period here instead.
	 */
	protected Game.Plays parseSection(JSONObject obj)
	{
		return new Game.Drive(obj).getPlays();
	}

	protected String getEmptyText()
	{
		return "Play by play will appear here when the game begins.";
	}

	/**
	 * Runs on activate and on each game data change. The earlier list request is cancelled, so
	 * only the latest response reaches didLoadData.
	 */
	protected void loadData()
	{
		if (m_Request != null)
		{
			m_Request.cancel();
		}

		String url = getListUrl();
		// With no URL nothing is requested and the empty message replaces the rows; m_Sections
		// itself is left as it was.
		if (url == null)
		{
			doNoData();
			return;
		}

		// The wheel shows only on a first load, while nothing is listed, so refreshes of a shown
		// list run without it.
		showProgress(m_Sections == null);
		Requests.getInstance().getQueue().add(m_Request = new Http.JsonRequest(url, null, new Response.Listener<Http.ObjectQueryResponse>()
		{
			@Override
			public void onResponse(Http.ObjectQueryResponse response)
			{
				didLoadData(response);
			}
		}));
	}

	/**
	 * A response counts as data only when it has code 200 with an object and parses to at least
	 * one section. Anything else clears the list and shows the empty message.
	 */
	protected void didLoadData(Http.ObjectQueryResponse response)
	{
		m_Request = null;
		showProgress(false);

		JSONObject obj = (response != null && response.getResponseCode() == 200) ? response.getObject() : null;
		ArrayList<Section> sections = obj != null ? parseList(obj) : null;

		if (sections != null && sections.size() > 0)
		{
			// Plays already loaded for a drive are kept, so a refresh does not close it.
			if (m_Sections != null)
			{
				for (Section section : sections)
				{
					Section old = findSection(m_Sections, section.m_Guid);
					// A new section without plays takes the plays of the old section with the same
					// guid; plays sent in the new list win over the old ones.
					if (section.m_Plays == null && old != null)
						section.m_Plays = old.m_Plays;
				}
			}
			m_Sections = sections;
			buildContent();

			// The open section is reloaded so new plays show in it.
			Section expanded = findSection(m_Sections, m_ExpandedGuid);
			// loadSection runs after buildContent, so the open section first shows the plays it
			// kept and is redrawn once its own request returns.
			if (expanded != null)
				loadSection(expanded);
		}
		else
		{
			// With no sections nothing can be open, so a pending section request is dropped.
			// m_ExpandedGuid is kept, so the section opens again if a later list holds it.
			if (m_SectionRequest != null)
			{
				m_SectionRequest.cancel();
				m_SectionRequest = null;
			}
			m_Sections = null;
			doNoData();
		}
	}

	/**
	 * Cancels any earlier section request first, so only the response for the most recently opened
	 * section updates a section.
	 */
	protected void loadSection(final Section section)
	{
		if (m_SectionRequest != null)
		{
			m_SectionRequest.cancel();
			m_SectionRequest = null;
		}

		if (section.m_Url == null)
			return;

		Requests.getInstance().getQueue().add(m_SectionRequest = new Http.JsonRequest(section.m_Url, null, new Response.Listener<Http.ObjectQueryResponse>()
		{
			@Override
			public void onResponse(Http.ObjectQueryResponse response)
			{
				// A failed, non-200 or unparseable response leaves the section's plays and the
				// rows unchanged.
				m_SectionRequest = null;
				JSONObject obj = (response != null && response.getResponseCode() == 200) ? response.getObject() : null;
				Game.Plays plays = obj != null ? parseSection(obj) : null;
				if (plays != null)
				{
					section.m_Plays = plays;
					buildContent();
				}
			}
		}));
	}

	/**
	 * Linear search that returns the first section whose guid equals the given one. It returns
	 * null when the list or the guid is null or when nothing matches.
	 */
	protected static Section findSection(ArrayList<Section> sections, String guid)
	{
		if (sections != null && guid != null)
		{
			for (Section section : sections)
			{
				if (guid.equals(section.m_Guid))
					return section;
			}
		}
		return null;
	}

	//------------------------------------------------------------------------
	// Content
	//------------------------------------------------------------------------

	protected void doNoData()
	{
		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
		list.add(new ListViewAdapter.SpacingListItemView.Item(25));
		list.add(new ErrorListItemView.Item(getEmptyText()));
		m_ListAdaptor.Update(list);

		doLayout();
	}

	/**
	 * Row order is a spacer of 20, then for each section its header, its plays when open and
	 * loaded, and a spacer of 10, then a closing spacer of 20. Example: three sections with the
	 * second open holding 4 plays give 1 + 3 + 4 + 3 + 1 = 12 rows.
	 */
	protected void buildContent()
	{
		// The list is given this panel, which implements View.OnClickListener, and rows created
		// from it receive a listener in their create call.
		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
		list.add(new ListViewAdapter.SpacingListItemView.Item(20));

		for (Section section : m_Sections)
		{
			// A section counts as open only when its non-null guid equals m_ExpandedGuid.
			boolean expanded = section.m_Guid != null && section.m_Guid.equals(m_ExpandedGuid);
			list.add(new SectionListItemView.Item(section, expanded));

			if (expanded && section.m_Plays != null)
			{
				PlayListItemView.Item last = null;
				for (Game.Play play : section.m_Plays)
				{
					last = new PlayListItemView.Item(play);
					list.add(last);
				}
				// The last play closes the card under its header.
				if (last != null)
					last.m_Last = true;
			}
			list.add(new ListViewAdapter.SpacingListItemView.Item(10));
		}

		list.add(new ListViewAdapter.SpacingListItemView.Item(20));
		m_ListAdaptor.Update(list);

		doLayout();
	}

	@Override
	public void onClick(View view)
	{
		// The tag comes from the row's update: header rows carry their Section and play rows their
		// Game.Play.
		Object oTag = view.getTag();

		if (oTag instanceof Section)
		{
			// A tap opens the section, or closes it when it is already open.
			Section section = (Section) oTag;
			if (section.m_Guid != null && section.m_Guid.equals(m_ExpandedGuid))
			{
				m_ExpandedGuid = null;
			}
			else
			{
				m_ExpandedGuid = section.m_Guid;
				// Opening always starts a fresh load, even when plays are already held, so the
				// kept plays show at once and are replaced when the request returns.
				loadSection(section);
			}
			buildContent();
		}
		else if (oTag instanceof Game.Play)
		{
			Game.Play play = (Game.Play) oTag;
			// Plays without videos ignore the tap; the rest open the player as a popup panel.
			if (play.getVideos() != null && play.getVideos().size() > 0)
				MainActivity.getInstance().getMainFrame().showPopupPanel(new PlayerContentPanel(getContext(), play));
		}
	}

	/**
	 * Both callbacks reload the whole list. The listener is registered only between activate and
	 * deactivate.
	 */
	protected Game.Listener m_GameDataListener = new Game.Listener()
	{
		@Override
		public void onDrivesChanged()
		{
			loadData();
		}

		@Override
		public void onRecentPlaysChanged()
		{
			loadData();
		}
	};

	//------------------------------------------------------------------------
	// Rows
	//------------------------------------------------------------------------

	/**
	 * A message over the no-data image, for lists that have nothing to show yet.
	 */
	public static class ErrorListItemView extends ListViewAdapter.ListItemView
	{
		/**
		 * Row height as a share of width: a 600 px wide row is 360 px tall, whatever height the
		 * list offers.
		 */
		protected float m_ContentHeightRatio = 0.6f;
		protected ImageView m_BackImageView;
		protected TextView m_DescriptionView;

		public ErrorListItemView(Context context)
		{
			super(context);

			m_BackImageView = Utils.Icon.create(this, R.drawable.game_center_no_data, ImageView.ScaleType.CENTER_CROP);
			m_DescriptionView = Utils.Label.create(this, "", 20, 0xFF000000, 6, Gravity.CENTER, true);
			m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(w, Math.round(w * m_ContentHeightRatio));
		}

		@Override
		protected void doLayout(int w, int h)
		{
			m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_BackImageView.layout(0, 0, w, h);

			// The label spans the whole row over the image, and its centre gravity puts the
			// message in the middle.
			m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_DescriptionView.layout(0, 0, w, h);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				m_DescriptionView.setText(((Item) data).m_Text);
				doLayout();
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Text;

			public Item(String text)
			{
				m_Text = text;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new ErrorListItemView(context);
			}

			@Override
			public int getType()
			{
				return 2;
			}
		}
	}

	/**
	 * A drive or period header in the colour of the team with the ball, with its logo, title and
	 * a summary line. An open header rounds only its top, joining the plays below it.
	 */
	public static class SectionListItemView extends ListViewAdapter.ListItemView
	{
		/**
		 * The gutters are in design units and become pixels through Screen.ddpX and Screen.ddpY in
		 * doLayout.
		 */
		protected int m_BackPanelRadius = 5, m_OuterGutterX = 10, m_InnerGutterX = 15, m_InnerGutterY = 5;
		protected RoundedCornerControl m_BackPanel;
		protected ImageView m_IconViewTeam;
		protected TextView m_TitleView;
		protected TextView m_DetailView;
		protected ImageView m_ArrowView;

		public SectionListItemView(Context context, OnClickListener listener)
		{
			super(context, 90, listener);

			m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFF1D1F21);
			m_IconViewTeam = Utils.Icon.create(this, ImageView.ScaleType.CENTER_INSIDE);
			m_TitleView = Utils.Label.create(this, "", 24, Color.WHITE, 18);
			m_DetailView = Utils.Label.create(this, "", 18, Color.WHITE, 6);
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

			setOnClickListener(listener);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// Working from the left: outer gutter, card, inner gutter, then the logo and another
			// inner gutter, then text. The arrow is aligned right, one inner gutter in from the
			// card's right edge.
			int x = Screen.ddpX(m_OuterGutterX);
			w = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + w, h);

			int innerX = Screen.ddpX(m_InnerGutterX);
			int right = x + w - innerX;
			x += innerX;

			// The logo is a square as tall as the row.
			m_IconViewTeam.measure(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_IconViewTeam.layout(x, 0, x + h, h);
			x += h + innerX;

			m_ArrowView.measure(0, 0);
			int arrowW = m_ArrowView.getMeasuredWidth(), arrowH = m_ArrowView.getMeasuredHeight();
			m_ArrowView.layout(right - arrowW, (h - arrowH) / 2, right, (h - arrowH) / 2 + arrowH);

			// Text gets the space between logo and arrow less one gutter. Example: x of 110, right
			// of 690, an arrow 8 wide and a gutter of 15 give 690 - 8 - 15 - 110 = 557.
			int textW = Math.max(right - arrowW - innerX - x, 0);
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			m_DetailView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			int titleH = m_TitleView.getMeasuredHeight(), detailH = m_DetailView.getMeasuredHeight();
			int gap = Screen.ddpY(m_InnerGutterY);

			// Title and detail are centred as one block, with the gap between them.
			int y = (h - titleH - gap - detailH) / 2;
			m_TitleView.layout(x, y, x + textW, y + titleH);
			y += titleH + gap;
			m_DetailView.layout(x, y, x + textW, y + detailH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				Game.Team team = item.m_Section.m_Team;

				// A section with no team uses the default dark colour and shows no logo; a team's
				// own colour and logo replace them otherwise.
				m_BackPanel.setBackColor(team != null ? team.getColor() : 0xFF1D1F21);
				m_BackPanel.setCorners(item.m_Expanded ? RoundedCornerControl.Rounding.TOP : RoundedCornerControl.Rounding.ALL);
				m_IconViewTeam.setImageBitmap(team != null ? team.getLogo(getContext()) : null);
				m_TitleView.setText(item.m_Section.m_Title);
				m_DetailView.setText(item.m_Section.m_Detail);
				// The arrow points down while the section is open.
				m_ArrowView.setRotation(item.m_Expanded ? 90 : 0);
				// onClick reads this tag to learn which section was tapped.
				setTag(item.m_Section);

				doLayout();
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public Section m_Section;
			public boolean m_Expanded;

			public Item(Section section, boolean expanded)
			{
				m_Section = section;
				m_Expanded = expanded;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new SectionListItemView(context, listener);
			}

			@Override
			public int getType()
			{
				return 3;
			}
		}
	}

	/**
	 * One play under an open header: quarter and clock, the play title and its description. Plays
	 * with video show the play icon and open the player when tapped.
	 */
	public static class PlayListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5, m_OuterGutterX = 10, m_InnerGutterX = 15, m_InnerGutterY = 10;
		protected RoundedCornerControl m_BackPanel;
		protected View m_Splitter;
		protected ImageView m_IconViewPlay;
		protected TextView m_TimeView;
		protected TextView m_TitleView;
		protected TextView m_DescriptionView;

		public PlayListItemView(Context context, OnClickListener listener)
		{
			super(context, listener);

			m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.WHITE);
			m_BackPanel.setCorners(RoundedCornerControl.Rounding.NONE);
			m_Splitter = Utils.Splitter.create(this, 0xFFE2E4E5);
			m_IconViewPlay = Utils.Icon.create(this, R.drawable.game_play_icon_g_34x34);
			m_TimeView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6);
			m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, 18, true);
			m_DescriptionView = Utils.Label.create(this, "", 18, 0xFF595959, 6, true);

			setOnClickListener(listener);
		}

		/**
		 * Card width less two outer gutters, three inner gutters and the icon width. The same
		 * value sizes the text in onMeasure and in doLayout, so measured and laid-out heights
		 * agree.
		 */
		protected int getTextWidth(int w)
		{
			// A spec of 0 is UNSPECIFIED with size 0, which gives the icon its natural size.
			m_IconViewPlay.measure(0, 0);
			return Math.max(w - Screen.ddpX(m_OuterGutterX) * 2 - Screen.ddpX(m_InnerGutterX) * 3 - m_IconViewPlay.getMeasuredWidth(), 0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Height is two vertical gutters plus each visible text line, and hidden lines add
			// nothing. Example: time 20, title 30, description 40 and gutters of 10 give 110.
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int textW = getTextWidth(w);

			int h = Screen.ddpY(m_InnerGutterY) * 2;
			for (TextView view : new TextView[] { m_TimeView, m_TitleView, m_DescriptionView })
			{
				if (view.getVisibility() == View.VISIBLE)
				{
					view.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
					h += view.getMeasuredHeight();
				}
			}
			setMeasuredDimension(w, h);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			int x = Screen.ddpX(m_OuterGutterX);
			int cardW = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + cardW, h);
			// A line at least 1 px tall along the top of the card separates this play from the row
			// above.
			m_Splitter.layout(x, 0, x + cardW, Math.max(Screen.ddpY(1), 1));

			int innerX = Screen.ddpX(m_InnerGutterX);
			x += innerX;

			m_IconViewPlay.measure(0, 0);
			int iconW = m_IconViewPlay.getMeasuredWidth(), iconH = m_IconViewPlay.getMeasuredHeight();
			m_IconViewPlay.layout(x, (h - iconH) / 2, x + iconW, (h - iconH) / 2 + iconH);
			x += iconW + innerX;

			int textW = getTextWidth(w);
			int y = Screen.ddpY(m_InnerGutterY);
			for (TextView view : new TextView[] { m_TimeView, m_TitleView, m_DescriptionView })
			{
				if (view.getVisibility() == View.VISIBLE)
				{
					view.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
					int vh = view.getMeasuredHeight();
					view.layout(x, y, x + textW, y + vh);
					y += vh;
				}
			}
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				Game.Play play = item.m_Play;

				String time = "";
				// Example: quarter 3 with a clock gives "Q3 " followed by the formatted clock. A
				// quarter of 0 or less drops the prefix, and trim removes the trailing space when
				// there is no clock.
				if (play.getQuarter() > 0)
					time = String.format("Q%d ", play.getQuarter());
				if (play.getClock() != null)
					time = time + Game.formatClock(play.getClock());
				m_TimeView.setText(time.trim());
				m_TimeView.setVisibility(time.trim().length() > 0 ? View.VISIBLE : View.GONE);

				String title = play.getTitle() != null ? play.getTitle().toUpperCase() : "";
				Integer yards = play.getYardsGained();
				// Example: title "rush" with 7 yards gives "RUSH +7YDS", and -1 gives "RUSH -1YD".
				// Null or 0 yards leave the title alone.
				if (yards != null && yards != 0)
					title = (title + " " + String.format("%+d", yards) + (Math.abs(yards) != 1 ? "YDS" : "YD")).trim();
				m_TitleView.setText(title);
				m_TitleView.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);

				String description = play.getDescription();
				// Falls back to the raw description when Utils.Str.Lenght reports 0 for the
				// formatted one.
				if (Utils.Str.Lenght(description) == 0)
					description = play.getRawDescription();
				m_DescriptionView.setText(description);
				m_DescriptionView.setVisibility(Utils.Str.Lenght(description) > 0 ? View.VISIBLE : View.GONE);

				boolean hasVideo = play.getVideos() != null && play.getVideos().size() > 0;
				// Layout always reserves the icon's width, so the text column stays at the same x
				// whether or not the icon shows.
				m_IconViewPlay.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);

				// Only the last play of a section rounds its bottom, closing the card that the
				// header starts with its rounded top.
				m_BackPanel.setCorners(item.m_Last ? RoundedCornerControl.Rounding.BOTTOM : RoundedCornerControl.Rounding.NONE);
				setTag(play);

				// requestLayout is used because the new text can change the row height, which only
				// onMeasure works out.
				requestLayout();
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public Game.Play m_Play;
			public boolean m_Last = false;

			public Item(Game.Play play)
			{
				m_Play = play;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new PlayListItemView(context, listener);
			}

			@Override
			public int getType()
			{
				return 4;
			}
		}
	}
}
