/*
 * Loads the game's roster from the server and shows one team at a time as a list: a tab row naming
 * both teams, then an offence, defence and special teams section. While the panel is active it is
 * registered with the game, and a roster change reloads the data. loadData cancels any pending
 * request, sends the new one through the shared request queue and passes the answer to
 * didLoadData. didLoadData parses the answer, then builds the rows or shows a placeholder. onClick
 * reads each tapped view's tag: a number switches the tab and rebuilds from the stored roster, and
 * a string opens that player's detail panel.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

/**
 * Both teams' rosters, one team at a time, grouped into offence, defence and special teams. A
 * player opens the player detail panel.
 */
public class GameCenterRosterPanel extends GameCenterListPanel implements View.OnClickListener
{
	/**
	 * Tag values put on the two tab labels; onClick tells them apart from player rows, whose tags
	 * are String keys.
	 */
	public static class Tag
	{
		public static final int Home = 1;
		public static final int Visiting = 2;
	}

	/**
	 * The last roster parsed successfully. A failed reload leaves it unchanged, so the previous
	 * rows are drawn again.
	 */
	protected Game.Roster m_Roster = null;
	/**
	 * The team on show; it is kept across reloads and only changed by a tap on the other tab.
	 */
	protected boolean m_HomeTab = true;

	public GameCenterRosterPanel(Context context)
	{
		super(context, "Roster", 6);
	}

	@Override
	public void activate()
	{
		super.activate();

		// The listener is added here and removed in deactivate, so roster changes reload the list
		// only while the panel is showing.
		Game.getInstance().addListener(m_GameDataListener);
		loadData();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		Game.getInstance().removeListener(m_GameDataListener);
	}

	protected void loadData()
	{
		// The earlier request is cancelled so its answer cannot arrive after the newer one and
		// overwrite it.
		if (m_Request != null)
			m_Request.cancel();

		String url = Game.Roster.getUrl();
		// With no roster URL, no request is made and the placeholder is shown directly.
		if (url == null)
		{
			doNoData();
			return;
		}

		// The spinner only appears before the first roster arrives; on a refresh the old rows stay
		// visible instead.
		showProgress(m_Roster == null);
		Requests.getInstance().getQueue().add(m_Request = new Http.JsonRequest(url, null, new Response.Listener<Http.ObjectQueryResponse>()
		{
			@Override
			public void onResponse(Http.ObjectQueryResponse response)
			{
				didLoadData(response);
			}
		}));
	}

	protected void didLoadData(Http.ObjectQueryResponse response)
	{
		m_Request = null;
		showProgress(false);

		// Only a 200 answer carrying an object is parsed. Any other answer falls through with
		// m_Roster untouched.
		JSONObject obj = (response != null && response.getResponseCode() == 200) ? response.getObject() : null;
		if (obj != null)
		{
			// The answer carries the roster under its own name, as every game server answer does.
			JSONObject data = obj.optJSONObject(Game.Roster.getName());
			m_Roster = new Game.Roster(data != null ? data : obj);
		}

		// At least one team must have players. If only the visiting team has any, the home tab
		// still builds and shows just its tab row.
		if (m_Roster != null &&
			((m_Roster.getHomeTeam() != null && m_Roster.getHomeTeam().size() > 0) ||
			 (m_Roster.getVisitingTeam() != null && m_Roster.getVisitingTeam().size() > 0)))
			buildContent();
		else
			doNoData();
	}

	protected void doNoData()
	{
		// The whole list is replaced with a spacer and a message row borrowed from the
		// play-by-play panel, so no tab row is shown.
		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
		list.add(new ListViewAdapter.SpacingListItemView.Item(25));
		list.add(new GameCenterPlayByPlayPanel.ErrorListItemView.Item("The team rosters will appear here before the game."));
		m_ListAdaptor.Update(list);

		doLayout();
	}

	protected void buildContent()
	{
		Game game = Game.getInstance();
		Game.Team team = m_HomeTab ? game.getHomeTeam() : game.getVisitingTeam();
		// With no team data, the colour falls back to the same dark value the tab row uses for the
		// selected team.
		int color = team != null ? team.getColor() : 0xFF1D1F21;
		Game.Players players = m_HomeTab ? m_Roster.getHomeTeam() : m_Roster.getVisitingTeam();

		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
		// The tab row always comes first, followed by the three units in this fixed order.
		list.add(new TeamTabListItemView.Item(m_HomeTab));

		build(list, players, Game.PlayerType.Offence, "OFFENSE", color);
		build(list, players, Game.PlayerType.Defence, "DEFENSE", color);
		build(list, players, Game.PlayerType.SpecialTeams, "SPECIAL TEAMS", color);

		list.add(new ListViewAdapter.SpacingListItemView.Item(25));
		m_ListAdaptor.Update(list);

		doLayout();
	}

	/**
	 * Walks the players in their given order and adds only those of the given type. The first
	 * match gets a 25-unit spacer and the unit heading; each later match gets a 2-unit spacer. For
	 * example, three offence players give spacer, heading, row, spacer, row, spacer, row. A unit
	 * with no players adds nothing, not even its heading.
	 */
	protected void build(ListViewAdapter.DisplayDataList list, Game.Players players, Game.PlayerType type, String title, int color)
	{
		if (players == null)
			return;

		PlayerListItemView.Item last = null;
		for (Game.Player player : players)
		{
			if (player.isPlayerType(type))
			{
				if (last == null)
				{
					list.add(new ListViewAdapter.SpacingListItemView.Item(25));
					list.add(new UnitHeadingListItemView.Item(title, color));
				}
				else
				{
					list.add(new ListViewAdapter.SpacingListItemView.Item(2));
				}
				last = new PlayerListItemView.Item(player, color);
				list.add(last);
			}
		}
		// Only the unit's final row is marked, so it is the only one drawn with rounded bottom
		// corners. Together with the heading's rounded top, this closes the card.
		if (last != null)
			last.m_Last = true;
	}

	@Override
	public void onClick(View view)
	{
		Object oTag = view.getTag();

		if (oTag instanceof Integer)
		{
			// Any Integer other than Tag.Home is taken as the visiting tab.
			boolean home = ((Integer) oTag) == Tag.Home;
			// Tapping the tab already selected does nothing, so the list is not rebuilt.
			if (home != m_HomeTab)
			{
				m_HomeTab = home;
				buildContent();
			}
		}
		else if (oTag instanceof String)
		{
			// A String tag is the player key. Rows without a key carry a null tag and do nothing
			// when tapped.
			pushContentPanel(new GameCenterPlayerDetailPanel(getContext(), (String) oTag));
		}
	}

	protected Game.Listener m_GameDataListener = new Game.Listener()
	{
		@Override
		public void onRosterChanged()
		{
			// The roster is fetched again rather than read from the notification.
			loadData();
		}
	};

	//------------------------------------------------------------------------
	// Rows
	//------------------------------------------------------------------------

	/**
	 * The two team names side by side; the selected one is drawn in its team's colour.
	 */
	public static class TeamTabListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5;
		protected RoundedCornerControl m_LeftBackPanel, m_RightBackPanel;
		protected TextView m_LeftTitleView, m_RightTitleView;

		/**
		 * The click listener and tags go on the labels, not on the row, because the labels fill
		 * each half and receive the taps.
		 */
		public TeamTabListItemView(Context context, OnClickListener listener)
		{
			super(context, 70, listener);

			m_LeftBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFFA5ACAF);
			m_LeftBackPanel.setCorners(RoundedCornerControl.Rounding.NONE);
			m_RightBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFFA5ACAF);
			m_RightBackPanel.setCorners(RoundedCornerControl.Rounding.NONE);

			m_LeftTitleView = Utils.Label.create(this, "", 22, Color.WHITE, 18, Gravity.CENTER);
			m_RightTitleView = Utils.Label.create(this, "", 22, Color.WHITE, 18, Gravity.CENTER);

			m_LeftTitleView.setOnClickListener(listener);
			m_LeftTitleView.setTag(Tag.Home);
			m_RightTitleView.setOnClickListener(listener);
			m_RightTitleView.setTag(Tag.Visiting);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The right half takes the remainder of an odd width; for example, w = 1081 gives 540
			// on the left and 541 on the right.
			int middle = w / 2;

			m_LeftBackPanel.layout(0, 0, middle, h);
			m_LeftTitleView.measure(MeasureSpec.makeMeasureSpec(middle, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_LeftTitleView.layout(0, 0, middle, h);

			m_RightBackPanel.layout(middle, 0, w, h);
			m_RightTitleView.measure(MeasureSpec.makeMeasureSpec(w - middle, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_RightTitleView.layout(middle, 0, w, h);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				final int unselectedColor = 0xFFA5ACAF;
				Game game = Game.getInstance();
				Game.Team home = game.getHomeTeam(), visiting = game.getVisitingTeam();

				m_LeftTitleView.setText(home != null ? home.getName() : "Home");
				m_RightTitleView.setText(visiting != null ? visiting.getName() : "Visitors");
				// Only the selected half is filled with its team's colour, or the dark fallback
				// when the team is unknown; the other half is grey.
				m_LeftBackPanel.setBackColor(item.m_Home ? (home != null ? home.getColor() : 0xFF1D1F21) : unselectedColor);
				m_RightBackPanel.setBackColor(!item.m_Home ? (visiting != null ? visiting.getColor() : 0xFF1D1F21) : unselectedColor);
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public boolean m_Home;

			public Item(boolean home)
			{
				m_Home = home;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new TeamTabListItemView(context, listener);
			}

			@Override
			public int getType()
			{
				// Each row class in this panel returns its own number: 3, 4 or 5.
				return 3;
			}
		}
	}

	/**
	 * A dark heading with rounded top corners that opens a card of rows.
	 */
	public static class UnitHeadingListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5, m_OuterGutterX = 20, m_InnerGutterX = 15;
		protected RoundedCornerControl m_BackPanel;
		protected TextView m_TitleView;

		public UnitHeadingListItemView(Context context)
		{
			super(context, 60);

			m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFF1D1F21);
			// Only the top corners are rounded; the unit's last player row rounds the bottom ones.
			m_BackPanel.setCorners(RoundedCornerControl.Rounding.TOP);
			m_TitleView = Utils.Label.create(this, "", 22, Color.WHITE, 18, Gravity.CENTER_VERTICAL);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The card is inset by the outer gutter on both sides, and the text further by the
			// inner gutter; both widths are clamped at zero on narrow rows.
			int x = Screen.ddpX(m_OuterGutterX);
			w = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + w, h);

			int innerX = Screen.ddpX(m_InnerGutterX);
			int textW = Math.max(w - innerX * 2, 0);
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_TitleView.layout(x + innerX, 0, x + innerX + textW, h);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				m_TitleView.setText(item.m_Title);
				m_BackPanel.setBackColor(item.m_Color);
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Title;
			public int m_Color;

			public Item(String title, int color)
			{
				m_Title = title;
				m_Color = color;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new UnitHeadingListItemView(context);
			}

			@Override
			public int getType()
			{
				return 4;
			}
		}
	}

	/**
	 * A player: jersey number in the team colour, name, and position with status. Tagged with the
	 * player key when the player has one.
	 */
	public static class PlayerListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_BackPanelRadius = 5, m_OuterGutterX = 20, m_InnerGutterX = 15;
		protected RoundedCornerControl m_BackPanel;
		protected TextView m_NumberView;
		protected TextView m_NameView;
		protected TextView m_PositionView;
		protected ImageView m_ArrowView;

		public PlayerListItemView(Context context, OnClickListener listener)
		{
			super(context, 80, listener);

			m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, Color.WHITE);
			m_NumberView = Utils.Label.create(this, "", 30, 0xFF191919, 18, Gravity.CENTER);
			m_NameView = Utils.Label.create(this, "", 24, 0xFF191919, 16);
			m_PositionView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6);
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

			// The whole row takes the tap, while the tag that onClick reads is set per player in
			// update.
			setOnClickListener(listener);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// From left to right: outer gutter, inner gutter, a fixed 60-unit number column, inner
			// gutter, then the text. The arrow sits against the right inner gutter.
			int x = Screen.ddpX(m_OuterGutterX);
			int cardW = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + cardW, h);

			int innerX = Screen.ddpX(m_InnerGutterX);
			int right = x + cardW - innerX;
			x += innerX;

			int numberW = Screen.ddpX(60);
			m_NumberView.measure(MeasureSpec.makeMeasureSpec(numberW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_NumberView.layout(x, 0, x + numberW, h);
			x += numberW + innerX;

			// Zero specs mean unspecified, so the arrow is measured at its drawable's natural
			// size.
			m_ArrowView.measure(0, 0);
			int arrowW = m_ArrowView.getMeasuredWidth(), arrowH = m_ArrowView.getMeasuredHeight();
			m_ArrowView.layout(right - arrowW, (h - arrowH) / 2, right, (h - arrowH) / 2 + arrowH);

			// The text gets the space between the number column and the arrow, less one gutter,
			// and never goes below zero.
			int textW = Math.max(right - arrowW - innerX - x, 0);
			m_NameView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			m_PositionView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			int nameH = m_NameView.getMeasuredHeight(), posH = m_PositionView.getMeasuredHeight();
			// The name and position lines are stacked and centred together vertically.
			int y = (h - nameH - posH) / 2;
			m_NameView.layout(x, y, x + textW, y + nameH);
			y += nameH;
			m_PositionView.layout(x, y, x + textW, y + posH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				Game.Player player = item.m_Player;

				m_NumberView.setText(player.getNumber() != null ? player.getNumber() : "");
				m_NumberView.setTextColor(item.m_Color);
				m_NameView.setText(getName(player));

				String position = player.getPosition() != null ? player.getPosition() : "";
				String status = player.getStatus() != null ? player.getStatus().toString() : null;
				// Position and status are joined with " - ", for example "QB - Out". With no
				// position the status stands alone, and with no status the position stands alone.
				if (status != null)
					position = position.length() > 0 ? position + " - " + status : status;
				m_PositionView.setText(position);

				// The arrow is only shown when the player has a key and so can be opened.
				boolean hasKey = Utils.Str.Lenght(player.getKey()) > 0;
				m_ArrowView.setVisibility(hasKey ? View.VISIBLE : View.GONE);
				// A row without a key must not keep another player's key from a recycled view.
				setTag(hasKey ? player.getKey() : null);

				// Corners are set from the data each time, because a recycled view may have
				// belonged to the last row before.
				m_BackPanel.setCorners(item.m_Last ? RoundedCornerControl.Rounding.BOTTOM : RoundedCornerControl.Rounding.NONE);
				// The text has changed, so the views are placed again.
				doLayout();
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public Game.Player m_Player;
			public int m_Color;
			/**
			 * Set by build once the unit's last row is known, not at creation.
			 */
			public boolean m_Last = false;

			public Item(Game.Player player, int color)
			{
				m_Player = player;
				m_Color = color;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new PlayerListItemView(context, listener);
			}

			@Override
			public int getType()
			{
				return 5;
			}
		}
	}

	/**
	 * The player's display name: "name", else first and last name.
	 */
	public static String getName(Game.Player player)
	{
		// A non-empty name wins. Otherwise first and last names are joined and trimmed, so a null
		// first name with last name "Smith" gives "Smith", and no names at all give "".
		if (Utils.Str.Lenght(player.getName()) > 0)
			return player.getName();

		String first = player.getFirstName() != null ? player.getFirstName() : "";
		String last = player.getLastName() != null ? player.getLastName() : "";
		return (first + " " + last).trim();
	}
}
