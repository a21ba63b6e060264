/*
 * Shows the game's news updates as a list of cards. activate and onResume both call loadData,
 * which cancels any pending request and queues a new one through the static load. Each response
 * rebuilds the adapter list in buildContent. Each card is tagged with its Game.Update, so a tap
 * pushes that update's detail panel.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

/**
 * The game's news updates, newest as the server sends them. An update opens its detail panel.
 */
public class GameCenterUpdatesPanel extends GameCenterListPanel implements View.OnClickListener
{
	/**
	 * The last list that loaded; a failed load (null) leaves it in place, so the cards already
	 * shown stay.
	 */
	protected Game.Updates m_Updates = null;

	public GameCenterUpdatesPanel(Context context)
	{
		super(context, "Updates", 4);
	}

	@Override
	public void activate()
	{
		super.activate();
		loadData();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		loadData();
	}

	protected void loadData()
	{
		// Volley does not deliver a cancelled request's response, so an older load cannot
		// overwrite a newer one.
		if (m_Request != null)
			m_Request.cancel();

		m_Request = load(new Response.Listener<Game.Updates>()
		{
			@Override
			public void onResponse(Game.Updates updates)
			{
				m_Request = null;
				showProgress(false);
				if (updates != null)
					m_Updates = updates;
				buildContent();
			}
		});
		// The spinner shows only while a request is pending and nothing has loaded yet, so a
		// refresh over shown updates keeps the list visible. When load returns null, there is no
		// spinner and buildContent is not called.
		showProgress(m_Request != null && m_Updates == null);
	}

	/**
	 * Queues a request for the updates list; the listener gets the list, or null when it could not
	 * be loaded. Returns null, and calls nothing, when there is no game host.
	 */
	public static Http.JsonRequest load(final Response.Listener<Game.Updates> listener)
	{
		String url = Game.Updates.getUrl();
		if (url == null)
			return null;

		Http.JsonRequest request = new Http.JsonRequest(url, null, new Response.Listener<Http.ObjectQueryResponse>()
		{
			@Override
			public void onResponse(Http.ObjectQueryResponse response)
			{
				// Only a 200 response that carries an object counts; anything else reaches the
				// listener as null.
				JSONObject obj = (response != null && response.getResponseCode() == 200) ? response.getObject() : null;
				// The array is read under the key that Game.Updates.getName() gives.
				listener.onResponse(obj != null ? new Game.Updates(obj.optJSONArray(Game.Updates.getName())) : null);
			}
		});
		Requests.getInstance().getQueue().add(request);
		return request;
	}

	protected void buildContent()
	{
		ListViewAdapter.DisplayDataList list = new ListViewAdapter.DisplayDataList(this);
		list.add(new ListViewAdapter.SpacingListItemView.Item(25));

		// A list that never loaded and an empty list both show the placeholder.
		if (m_Updates == null || m_Updates.size() == 0)
		{
			list.add(new GameCenterPlayByPlayPanel.ErrorListItemView.Item("Game updates will appear here during the game."));
		}
		else
		{
			for (int i = 0; i < m_Updates.size(); i++)
			{
				// The 10-unit gap goes between cards only. For example, 3 updates give spacer 25,
				// card, 10, card, 10, card, then the closing spacer 25.
				if (i > 0)
					list.add(new ListViewAdapter.SpacingListItemView.Item(10));
				list.add(new UpdateListItemView.Item(m_Updates.get(i)));
			}
		}

		list.add(new ListViewAdapter.SpacingListItemView.Item(25));
		m_ListAdaptor.Update(list);

		doLayout();
	}

	@Override
	public void onClick(View view)
	{
		Object oTag = view.getTag();
		// update() tags each card with its Game.Update; other tags are ignored.
		if (oTag instanceof Game.Update)
			pushContentPanel(new GameCenterUpdateDetailPanel(getContext(), (Game.Update) oTag));
	}

	/**
	 * An update card: photo thumbnail when the update has one, title, time and the first lines of
	 * its text.
	 */
	public static class UpdateListItemView extends ListViewAdapter.ListItemView
	{
		protected int m_OuterGutterX = 10, m_InnerGutterX = 15;
		protected View m_BackPanel;
		protected ImageControl m_PhotoView;
		protected TextView m_TitleView;
		protected TextView m_TimeView;
		protected TextView m_TextView;
		protected ImageView m_ArrowView;

		public UpdateListItemView(Context context, OnClickListener listener)
		{
			super(context, 120, listener);

			m_BackPanel = RoundedRectControl.create(this, 5, Color.WHITE);
			m_PhotoView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, 0xFFE2E4E5);
			m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, 18);
			m_TimeView = Utils.Label.create(this, "", 16, 0xFF7F7F7F, 6);
			m_TextView = Utils.Label.create(this, "", 18, 0xFF595959, 6, true);
			m_TextView.setMaxLines(2);
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

			setOnClickListener(listener);
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The white card is inset by the outer gutter on both sides and fills the row's full
			// height.
			int x = Screen.ddpX(m_OuterGutterX);
			int cardW = Math.max(w - x * 2, 0);
			m_BackPanel.layout(x, 0, x + cardW, h);

			int inner = Screen.ddpX(m_InnerGutterX);
			int right = x + cardW - inner;
			x += inner;

			if (m_PhotoView.getVisibility() == View.VISIBLE)
			{
				// The photo is 4:3 at the row height less two inner gutters. For example, with
				// inner 15 px and h 120 px, photoH is 90 and photoW is 120.
				int photoH = Math.max(h - inner * 2, 0);
				int photoW = photoH * 4 / 3;
				m_PhotoView.measure(MeasureSpec.makeMeasureSpec(photoW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(photoH, MeasureSpec.EXACTLY));
				m_PhotoView.layout(x, inner, x + photoW, inner + photoH);
				x += photoW + inner;
			}

			m_ArrowView.measure(0, 0);
			int arrowW = m_ArrowView.getMeasuredWidth(), arrowH = m_ArrowView.getMeasuredHeight();
			m_ArrowView.layout(right - arrowW, (h - arrowH) / 2, right, (h - arrowH) / 2 + arrowH);

			// The text column runs from after the photo (or the inner gutter when the photo is
			// GONE) to one inner gutter before the arrow.
			int textW = Math.max(right - arrowW - inner - x, 0);
			int y = inner / 2;
			for (TextView view : new TextView[] { m_TitleView, m_TimeView, m_TextView })
			{
				view.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
				// Each label is clipped to the height left in the row, so the title, time and text
				// stack never runs below it.
				int vh = Math.min(view.getMeasuredHeight(), Math.max(h - y, 0));
				view.layout(x, y, x + textW, y + vh);
				y += vh;
			}
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if (data != null && data instanceof Item)
			{
				Game.Update update = ((Item) data).m_Update;

				// With no photo URL, the photo is GONE and doLayout starts the text at the inner
				// gutter.
				boolean hasPhoto = Utils.Str.Lenght(update.getPhotoUrl()) > 0;
				m_PhotoView.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
				if (hasPhoto)
					m_PhotoView.update(update.getPhotoUrl());

				m_TitleView.setText(update.getTitle());
				m_TimeView.setText(update.getTime());
				m_TextView.setText(update.getText());
				setTag(update);

				doLayout();
			}
		}

		public static class Item extends ListViewAdapter.BaseDataType
		{
			public Game.Update m_Update;

			public Item(Game.Update update)
			{
				m_Update = update;
			}

			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new UpdateListItemView(context, listener);
			}

			@Override
			public int getType()
			{
				return 3;
			}
		}
	}
}
