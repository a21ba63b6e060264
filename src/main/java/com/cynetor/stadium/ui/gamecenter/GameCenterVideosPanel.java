/*
 * Lists the game's live video feeds, taken from the game info, and its highlight plays, fetched by
 * URL. activate registers a game listener, builds the list from what is already held, and requests
 * highlights; deactivate removes the listener. A game change rebuilds the list, and a highlights
 * change fetches them again. A tap opens a PlayerContentPanel popup for the feed or play the card
 * is tagged with.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * The game's videos: its live feeds (from the game info) and the highlight plays. A live feed
 * plays as live video; a highlight opens the player for that play.
 */
public class GameCenterVideosPanel extends GameCenterListPanel implements View.OnClickListener, Response.Listener<Game.Plays>
{
	/**
	 * The last highlights loaded; onResponse keeps them when a load fails.
	 */
	protected Game.Plays m_Highlights = null;

	public GameCenterVideosPanel(Context context)
	{
		super(context, "Videos", 5);
	}

	@Override
	public void activate()
	{
		super.activate();

		// The listener is added here and removed in deactivate with the same instance.
		Game.getInstance().addListener(m_GameDataListener);
		// Building before the request returns lets the live feeds show at once.
		buildContent();
		loadHighlights();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		Game.getInstance().removeListener(m_GameDataListener);
	}

	protected void loadHighlights()
	{
		// Cancelling means only the latest highlights request can call onResponse.
		if (m_Request != null)
			m_Request.cancel();

		String url = Game.Plays.getHighlightsUrl();
		if (url != null)
			Requests.getInstance().getQueue().add(m_Request = new Game.Plays.Request(url, this));
	}

	@Override
	public void onResponse(Game.Plays plays)
	{
		m_Request = null;
		// A failed load keeps the highlights already shown.
		if (plays != null)
			m_Highlights = plays;
		buildContent();
	}

	protected void buildContent()
	{
		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
		list.add(new ListViewAdapter.SpacingListItemView.Item(25));

		Game.GameInfo info = Game.getInstance().getGameInfo();
		Game.VideoFeeds feeds = info != null ? info.getLiveVideo() : null;
		boolean empty = true;

		// Each section is a heading, a 2-unit gap before each card, and 25 after the section.
		if (feeds != null && feeds.size() > 0)
		{
			list.add(new GameCenterRosterPanel.UnitHeadingListItemView.Item("LIVE", 0xFF1D1F21));
			for (Game.VideoFeed feed : feeds)
			{
				list.add(new ListViewAdapter.SpacingListItemView.Item(2));
				list.add(new VideoListItemView.Item(feed, feed.getName(), feed.getDescription(), feed.getThumbUrl()));
			}
			list.add(new ListViewAdapter.SpacingListItemView.Item(25));
			empty = false;
		}

		if (m_Highlights != null && m_Highlights.size() > 0)
		{
			list.add(new GameCenterRosterPanel.UnitHeadingListItemView.Item("HIGHLIGHTS", 0xFF1D1F21));
			for (Game.Play play : m_Highlights)
			{
				// An empty description falls back to the raw description.
				String description = Utils.Str.Lenght(play.getDescription()) > 0 ? play.getDescription() : play.getRawDescription();
				list.add(new ListViewAdapter.SpacingListItemView.Item(2));
				list.add(new VideoListItemView.Item(play, play.getTitle(), description, play.getImage()));
			}
			list.add(new ListViewAdapter.SpacingListItemView.Item(25));
			empty = false;
		}

		// The placeholder appears only when neither section added anything.
		if (empty)
		{
			list.add(new GameCenterPlayByPlayPanel.ErrorListItemView.Item("Videos will appear here during the game."));
			list.add(new ListViewAdapter.SpacingListItemView.Item(25));
		}

		m_ListAdaptor.Update(list);
		doLayout();
	}

	@Override
	public void onClick(View view)
	{
		Object oTag = view.getTag();

		// m_Video was set to the feed or play, so the tag's type picks live playback or the play's
		// player.
		if (oTag instanceof Game.VideoFeed)
		{
			String url = ((Game.VideoFeed) oTag).getVideoUrl();
			// Live feeds are geo-blocked like every other live video.
			if (url != null)
				MainActivity.getInstance().getMainFrame().showPopupPanel(new PlayerContentPanel(getContext(), url, true));
		}
		else if (oTag instanceof Game.Play)
		{
			MainActivity.getInstance().getMainFrame().showPopupPanel(new PlayerContentPanel(getContext(), (Game.Play) oTag));
		}
	}

	/**
	 * Game changes only rebuild from the current game info; only a highlights change triggers a
	 * new request.
	 */
	protected Game.Listener m_GameDataListener = new Game.Listener()
	{
		@Override
		public void onGameChanged()
		{
			buildContent();
		}

		@Override
		public void onHighlightsChanged()
		{
			loadHighlights();
		}
	};

	/**
	 * A video: thumbnail with a play button, its name and description. Tagged with the feed or play
	 * it plays.
	 */
	public static class VideoListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_OuterGutterX = 20, m_InnerGutterX = 15;
		protected View m_BackPanel;
		protected ImageControl m_ThumbView;
		protected ImageView m_PlayView;
		protected TextView m_TitleView;
		protected TextView m_DescriptionView;

		public VideoListItemView(Context context, OnClickListener listener)
		{
			super(context, 130, listener);

			m_BackPanel = RoundedRectControl.create(this, 5, Color.WHITE);
			m_ThumbView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, 0xFF1D1F21);
			m_PlayView = Utils.Icon.create(this, R.drawable.video_play_button_t_40x40, ImageView.ScaleType.FIT_CENTER);
			m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, 18, true);
			m_DescriptionView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6, true);
			m_DescriptionView.setMaxLines(3);

			setOnClickListener(listener);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			int x = Screen.ddpX(m_OuterGutterX);
			int cardW = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + cardW, h);

			int inner = Screen.ddpX(m_InnerGutterX);
			// The thumbnail is 16:9 at the row height less two inner gutters. For example, with
			// inner 15 px and h 130 px, thumbH is 100 and thumbW is round(177.8) = 178.
			int thumbH = Math.max(h - inner * 2, 0);
			int thumbW = Math.round(thumbH * 16.0f / 9.0f);
			x += inner;
			m_ThumbView.measure(MeasureSpec.makeMeasureSpec(thumbW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thumbH, MeasureSpec.EXACTLY));
			m_ThumbView.layout(x, inner, x + thumbW, inner + thumbH);

			// The play button is at most 40 ddp, shrinks to the thumbnail height when that is
			// smaller, and is centred on it.
			int playS = Math.min(Screen.ddpY(40), thumbH);
			int px = x + (thumbW - playS) / 2, py = inner + (thumbH - playS) / 2;
			m_PlayView.layout(px, py, px + playS, py + playS);

			x += thumbW + inner;
			// The text runs from after the thumbnail to one inner gutter before the card's right
			// edge, which is the outer gutter plus cardW.
			int textW = Math.max(Screen.ddpX(m_OuterGutterX) + cardW - inner - x, 0);
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			int titleH = Math.min(m_TitleView.getMeasuredHeight(), thumbH);
			m_TitleView.layout(x, inner, x + textW, inner + titleH);

			m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
			// The description gets whatever thumbnail height the title leaves, so the two never
			// extend below the thumbnail.
			int descrH = Math.min(m_DescriptionView.getMeasuredHeight(), Math.max(thumbH - titleH, 0));
			m_DescriptionView.layout(x, inner + titleH, x + textW, inner + titleH + descrH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Item item = (Item) data;

				m_ThumbView.update(item.m_ImageUrl);
				m_TitleView.setText(item.m_Title);
				m_DescriptionView.setText(item.m_Description);
				setTag(item.m_Video);

				doLayout();
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			/**
			 * A Game.VideoFeed or a Game.Play; onClick reads it back from the view's tag.
			 */
			public Object m_Video;
			public String m_Title, m_Description, m_ImageUrl;

			public Item(Object video, String title, String description, String imageUrl)
			{
				m_Video = video;
				m_Title = title;
				m_Description = description;
				m_ImageUrl = imageUrl;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new VideoListItemView(context, listener);
			}

			@Override
			public int getType()
			{
				return 3;
			}
		}
	}
}
