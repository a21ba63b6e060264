/*
 * Shows one player's details. activate requests the game roster, didLoadData searches the home
 * team and then the visiting team for the player whose key equals m_Key, and buildContent turns
 * the result into rows. The team found also colours the header card and the section headings. A
 * missing key, a missing URL or an unmatched key shows a single "not available" message. A
 * response that is not a 200 object keeps the last player and team, so a failed reload still shows
 * what was found before.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

/**
 * One player's card: head shot, name, number and position, the facts the roster carries and the
 * biography. The player is looked up by key in both teams of the game's roster.
 */
public class GameCenterPlayerDetailPanel extends GameCenterListPanel
{
	/**
	 * Compared with each Player.getKey by equals; when null, no request is made.
	 */
	protected String m_Key;
	protected Game.Player m_Player = null;
	protected Game.Team m_Team = null;

	public GameCenterPlayerDetailPanel(Context context, String key)
	{
		super(context, "Player", 7);
		m_Key = key;
	}

	@Override
	public void activate()
	{
		super.activate();
		loadData();
	}


	protected void loadData()
	{
		if (m_Request != null)
			m_Request.cancel();

		String url = Game.Roster.getUrl();
		// With no URL or key nothing is requested, and buildContent shows whatever m_Player holds;
		// that is null at first, which gives the message.
		if (url == null || m_Key == null)
		{
			buildContent();
			return;
		}

		// Unlike the play-by-play list, the wheel shows on every load here.
		showProgress(true);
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

		JSONObject obj = (response != null && response.getResponseCode() == 200) ? response.getObject() : null;
		if (obj != null)
		{
			// The roster may come wrapped under Game.Roster.getName() or unwrapped; the wrapped
			// object is used when present, otherwise the whole response.
			JSONObject data = obj.optJSONObject(Game.Roster.getName());
			Game.Roster roster = new Game.Roster(data != null ? data : obj);
			Game game = Game.getInstance();

			// The home team is searched first, so a key found in both teams resolves to the home
			// team.
			m_Player = find(roster.getHomeTeam());
			if (m_Player != null)
			{
				m_Team = game.getHomeTeam();
			}
			else
			{
				m_Player = find(roster.getVisitingTeam());
				m_Team = m_Player != null ? game.getVisitingTeam() : null;
			}
		}

		buildContent();
	}

	/**
	 * Returns the first player whose key equals m_Key, or null when players is null or nothing
	 * matches. m_Key is non-null here because loadData sends no request without it.
	 */
	protected Game.Player find(Game.Players players)
	{
		if (players != null)
		{
			for (Game.Player player : players)
			{
				if (m_Key.equals(player.getKey()))
					return player;
			}
		}
		return null;
	}

	protected void buildContent()
	{
		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(null);
		list.add(new ListViewAdapter.SpacingListItemView.Item(25));

		if (m_Player == null)
		{
			list.add(new GameCenterPlayByPlayPanel.ErrorListItemView.Item("Player details are not available."));
		}
		else
		{
			// The team colour tints both headings; a player with no team gets the default dark
			// colour.
			int color = m_Team != null ? m_Team.getColor() : 0xFF1D1F21;
			list.add(new PlayerHeaderListItemView.Item(m_Player, m_Team));
			list.add(new ListViewAdapter.SpacingListItemView.Item(20));

			// An age of 0 or less counts as unknown and its row is left out.
			int age = m_Player.getAge();
			// Each pair is a label and a value. Rows appear in this order, only for values whose
			// length is above zero.
			String[][] facts = new String[][] {
					{ "Position", m_Player.getPosition() },
					{ "Height", m_Player.getHeight() },
					{ "Weight", m_Player.getWeigth() },
					{ "Age", age > 0 ? String.valueOf(age) : null },
					{ "Born", m_Player.getBirthDate() },
					{ "College", m_Player.getCollege() },
					{ "Experience", m_Player.getExperience() },
					{ "Status", m_Player.getStatus() != null ? m_Player.getStatus().toString() : null }
			};

			GameCenterRosterPanel.UnitHeadingListItemView.Item heading = new GameCenterRosterPanel.UnitHeadingListItemView.Item("PLAYER INFO", color);
			list.add(heading);
			FactListItemView.Item last = null;
			for (String[] fact : facts)
			{
				if (Utils.Str.Lenght(fact[1]) > 0)
				{
					// A spacer of 2 goes between facts but not before the first one.
					if (last != null)
						list.add(new ListViewAdapter.SpacingListItemView.Item(2));
					list.add(last = new FactListItemView.Item(fact[0], fact[1]));
				}
			}
			// The last fact shown rounds its bottom corners and closes the group; with no facts
			// the heading stands alone.
			if (last != null)
				last.m_Last = true;

			// The long bio wins when it is non-empty, otherwise the short bio is used. With
			// neither, the biography heading and its text are both left out.
			String bio = Utils.Str.Lenght(m_Player.getLongBio()) > 0 ? m_Player.getLongBio() : m_Player.getShortBio();
			if (Utils.Str.Lenght(bio) > 0)
			{
				list.add(new ListViewAdapter.SpacingListItemView.Item(20));
				list.add(new GameCenterRosterPanel.UnitHeadingListItemView.Item("BIOGRAPHY", color));
				list.add(new TextListItemView.Item(bio));
			}
		}

		list.add(new ListViewAdapter.SpacingListItemView.Item(25));
		m_ListAdaptor.Update(list);

		doLayout();
	}

	//------------------------------------------------------------------------
	// Rows
	//------------------------------------------------------------------------

	public static class PlayerHeaderListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_OuterGutterX = 20, m_InnerGutterX = 15;
		protected RoundedCornerControl m_BackPanel;
		protected ImageControl m_HeadShotView;
		protected ImageView m_LogoView;
		protected TextView m_NumberView;
		protected TextView m_NameView;
		protected TextView m_TeamView;

		public PlayerHeaderListItemView(Context context)
		{
			super(context, 200);

			m_BackPanel = RoundedCornerControl.create(this, 5, 0xFF1D1F21);
			m_HeadShotView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, 0xFFE2E4E5);
			m_LogoView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_INSIDE);
			m_NumberView = Utils.Label.create(this, "", 40, Color.WHITE, 18);
			m_NameView = Utils.Label.create(this, "", 28, Color.WHITE, 18, true);
			m_TeamView = Utils.Label.create(this, "", 20, Color.WHITE, 6, true);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			int x = Screen.ddpX(m_OuterGutterX);
			int cardW = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + cardW, h);

			int inner = Screen.ddpX(m_InnerGutterX);
			// The head shot fills the card height less two gutters, at 3 wide to 4 tall. Example:
			// h of 200 with a gutter of 15 gives 170 tall and 170 * 3 / 4 = 127 wide.
			int shotH = Math.max(h - inner * 2, 0);
			int shotW = shotH * 3 / 4;
			m_HeadShotView.measure(MeasureSpec.makeMeasureSpec(shotW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(shotH, MeasureSpec.EXACTLY));
			m_HeadShotView.layout(x + inner, inner, x + inner + shotW, inner + shotH);

			int tx = x + inner * 2 + shotW;
			int textW = Math.max(x + cardW - inner - tx, 0);

			// The logo is a square of 50 design units in the top right. The number line is
			// narrowed to stay clear of it, while the lines below use the full text width.
			int logoS = Screen.ddpY(50);
			m_LogoView.layout(x + cardW - inner - logoS, inner, x + cardW - inner, inner + logoS);

			int y = inner;
			m_NumberView.measure(MeasureSpec.makeMeasureSpec(Math.max(textW - logoS, 0), MeasureSpec.AT_MOST), 0);
			m_NumberView.layout(tx, y, tx + m_NumberView.getMeasuredWidth(), y + m_NumberView.getMeasuredHeight());
			y += m_NumberView.getMeasuredHeight();

			m_NameView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			m_NameView.layout(tx, y, tx + textW, y + m_NameView.getMeasuredHeight());
			y += m_NameView.getMeasuredHeight();

			m_TeamView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			m_TeamView.layout(tx, y, tx + textW, y + m_TeamView.getMeasuredHeight());
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				Game.Player player = item.m_Player;

				m_BackPanel.setBackColor(item.m_Team != null ? item.m_Team.getColor() : 0xFF1D1F21);
				m_LogoView.setImageBitmap(item.m_Team != null ? item.m_Team.getLogo(getContext()) : null);
				m_HeadShotView.update(player.getHeadShot());

				// The jersey wins over the number when non-empty. Example: "12" shows "#12", and
				// with neither nothing is shown.
				String number = Utils.Str.Lenght(player.getJersey()) > 0 ? player.getJersey() : player.getNumber();
				m_NumberView.setText(Utils.Str.Lenght(number) > 0 ? "#" + number : "");
				m_NameView.setText(GameCenterRosterPanel.getName(player));

				// Uses the full team name, falling back to the short name. The line is "position |
				// team", or whichever part exists alone, or empty.
				String team = item.m_Team != null ? item.m_Team.getFullName() : null;
				if (Utils.Str.Lenght(team) == 0 && item.m_Team != null)
					team = item.m_Team.getName();
				String line = player.getPosition() != null ? player.getPosition() : "";
				if (Utils.Str.Lenght(team) > 0)
					line = line.length() > 0 ? line + " | " + team : team;
				m_TeamView.setText(line);

				doLayout();
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public Game.Player m_Player;
			public Game.Team m_Team;

			public Item(Game.Player player, Game.Team team)
			{
				m_Player = player;
				m_Team = team;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new PlayerHeaderListItemView(context);
			}

			@Override
			public int getType()
			{
				return 3;
			}
		}
	}

	/**
	 * A label and its value on a white row.
	 */
	public static class FactListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_OuterGutterX = 20, m_InnerGutterX = 15;
		protected RoundedCornerControl m_BackPanel;
		protected TextView m_LabelView;
		protected TextView m_ValueView;

		public FactListItemView(Context context)
		{
			super(context, 60);

			m_BackPanel = RoundedCornerControl.create(this, 5, Color.WHITE);
			m_LabelView = Utils.Label.create(this, "", 20, 0xFF7F7F7F, 6, Gravity.CENTER_VERTICAL);
			m_ValueView = Utils.Label.create(this, "", 22, 0xFF191919, 16, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			int x = Screen.ddpX(m_OuterGutterX);
			int cardW = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + cardW, h);

			int inner = Screen.ddpX(m_InnerGutterX);
			// The label takes the left half of the inner width and the value the right half, drawn
			// right-aligned. Example: a card 400 wide with a gutter of 15 gives halves of (400 -
			// 30) / 2 = 185.
			int half = Math.max((cardW - inner * 2) / 2, 0);
			m_LabelView.measure(MeasureSpec.makeMeasureSpec(half, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_LabelView.layout(x + inner, 0, x + inner + half, h);
			m_ValueView.measure(MeasureSpec.makeMeasureSpec(half, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_ValueView.layout(x + inner + half, 0, x + inner + half * 2, h);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;
				m_LabelView.setText(item.m_Label);
				m_ValueView.setText(item.m_Value);
				// Facts are stacked with gaps of 2, and only the last one rounds its bottom.
				m_BackPanel.setCorners(item.m_Last ? RoundedCornerControl.Rounding.BOTTOM : RoundedCornerControl.Rounding.NONE);
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Label, m_Value;
			public boolean m_Last = false;

			public Item(String label, String value)
			{
				m_Label = label;
				m_Value = value;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new FactListItemView(context);
			}

			@Override
			public int getType()
			{
				return 5;
			}
		}
	}

	/**
	 * Wrapped text on a white card with rounded bottom corners; as tall as its text.
	 */
	public static class TextListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_OuterGutterX = 20, m_InnerGutterX = 15, m_InnerGutterY = 15;
		protected RoundedCornerControl m_BackPanel;
		protected TextView m_TextView;

		public TextListItemView(Context context)
		{
			super(context);

			m_BackPanel = RoundedCornerControl.create(this, 5, Color.WHITE);
			m_BackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM);
			m_TextView = Utils.Label.create(this, "", 20, 0xFF191919, 6, true);
		}

		protected int getTextWidth(int w)
		{
			// Card width less two outer and two inner gutters. onMeasure and doLayout share it, so
			// the wrapped height measured is the one laid out.
			return Math.max(w - Screen.ddpX(m_OuterGutterX) * 2 - Screen.ddpX(m_InnerGutterX) * 2, 0);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			m_TextView.measure(MeasureSpec.makeMeasureSpec(getTextWidth(w), MeasureSpec.EXACTLY), 0);
			// Row height follows the wrapped text plus one gutter above and one below.
			setMeasuredDimension(w, m_TextView.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY) * 2);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			int x = Screen.ddpX(m_OuterGutterX);
			m_BackPanel.layout(x, 0, w - x, h);

			int textW = getTextWidth(w);
			m_TextView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
			int tx = x + Screen.ddpX(m_InnerGutterX), ty = Screen.ddpY(m_InnerGutterY);
			m_TextView.layout(tx, ty, tx + textW, ty + m_TextView.getMeasuredHeight());
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				m_TextView.setText(((Item) data).m_Text);
				// New text can change the wrapped height, so a full measure pass is requested
				// rather than only doLayout.
				requestLayout();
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
				return new TextListItemView(context);
			}

			@Override
			public int getType()
			{
				return 6;
			}
		}
	}
}
