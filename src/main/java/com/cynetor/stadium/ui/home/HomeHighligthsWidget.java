/*
 * Shows the game's highlight plays in a HighlightsView, or a NAHighlightsView message when there
 * are none, and opens a PlayerContentPanel for a tapped play. activate registers a Game listener
 * and starts a load; deactivate removes the listener and cancels the request in flight. Replies
 * arrive through onResponse, which feeds updatePlays; that method swaps between the two views and
 * lays the widget out again. Used as a list item, update(item) reapplies the item's data and
 * redraws the current plays.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.ui.shared.HighlightsView;
import com.cynetor.stadium.ui.shared.NAHighlightsView;

import org.json.JSONObject;

/**
 * The game's highlight plays as a pager on the home screen; a play opens the player. With no
 * highlights it shows a message instead. While active it loads the highlights and reloads them
 * when the game server announces new ones.
 */
public class HomeHighligthsWidget extends HomePanelWidget implements ListViewAdapter.ListItemInterface, Response.Listener<Game.Plays> {

	/**
	 * A list item type whose create returns a new widget of this class; update(item) below accepts
	 * only this type.
	 */
	protected static class HiglightsItem extends WidgetHelper.Item {
		public HiglightsItem(JSONObject data, ActionListener listener) {
			super(data, null, 320.0, 568.0, listener);
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
			return new HomeHighligthsWidget(context);
		}
	}

	protected HighlightsView m_HighlightsView;
	protected NAHighlightsView m_NAView;
	/**
	 * The widget config; its optional "na" object styles the no-highlights view.
	 */
	protected JSONObject m_Data;
	/**
	 * The highlights request in flight, or null; a new load cancels it first.
	 */
	protected Request<?> m_Request = null;

	/**
	 * A tapped play opens the player for it.
	 */
	protected View.OnClickListener m_PlayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// Only views tagged with a Game.Play open the player; other taps are ignored.
			if (tag instanceof Game.Play) {
				MainActivity.getInstance().getMainFrame().showPopupPanel(new PlayerContentPanel(getContext(), (Game.Play) tag));
			}
		}
	};

	/**
	 * Kept in a field so deactivate removes the same instance that activate added.
	 */
	private Game.Listener gameDataListener = new Game.Listener() {
		@Override
		public void onHighlightsChanged() {
			loadHighlights();
		}
	};

	public HomeHighligthsWidget(Context context) {
		super(context);

		m_HighlightsView = new HighlightsView(context, m_PlayListener);
		addView(m_HighlightsView);
	}

	@Override
	public void setData(JSONObject data, String envUrl, double width, double height, ActionListener listener) {
		super.setData(data, envUrl, width, height, listener);
		m_Data = data;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// The height is the shown view's own, which follows the width.
		View shown = (m_NAView != null) ? m_NAView : m_HighlightsView;
		shown.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		setMeasuredDimension(w, shown.getMeasuredHeight());
	}

	@Override
	protected void layoutInFrame(int x, int y, int w, int h) {
		// Only the shown view is placed: HighlightsView is GONE while the message shows, and the
		// message view is removed once plays arrive.
		View shown = (m_NAView != null) ? m_NAView : m_HighlightsView;
		shown.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		shown.layout(x, y, x + w, y + h);
	}

	@Override
	public void activate() {
		super.activate();
		if (Game.getInstance() != null) {
			Game.getInstance().addListener(gameDataListener);
		}
		loadHighlights();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if (Game.getInstance() != null) {
			Game.getInstance().removeListener(gameDataListener);
		}
		if (m_Request != null) {
			m_Request.cancel();
			m_Request = null;
		}
	}

	protected void loadHighlights() {
		if (m_Request != null) {
			m_Request.cancel();
		}
		// A null URL skips the load and leaves whatever is already shown.
		String url = Game.Plays.getHighlightsUrl();
		if (url != null) {
			Requests.getInstance().getQueue().add(m_Request = new Game.Plays.Request(url, this));
		}
	}

	@Override
	public void onResponse(Game.Plays plays) {
		// Cleared first, so the finished request is not cancelled later by deactivate or
		// loadHighlights.
		m_Request = null;
		updatePlays(plays);
	}

	/**
	 * Shows the plays, or the message when there are none (null included).
	 */
	public void updatePlays(Game.Plays plays) {
		// A null Plays counts as empty.
		boolean hasPlays = plays != null && plays.size() > 0;

		if (hasPlays) {
			// The message view is removed rather than hidden, so onMeasure falls back to
			// HighlightsView and the next empty result builds a fresh one.
			if (m_NAView != null) {
				removeView(m_NAView);
				m_NAView = null;
			}
			m_HighlightsView.setVisibility(View.VISIBLE);
			m_HighlightsView.setHighlights(plays);
		} else {
			// The message follows the game-day status, as the game center's does.
			EventActivity activity = EventActivity.getInstance();
			int status = (activity != null) ? activity.getStatus() : 0;
			// A status of 3 or less, or no activity at all (read as 0), picks the first message;
			// any higher status picks the second.
			String message = (status <= 3) ?
					"Keep track of game stats while attending a game at Example Field" :
					"No Highlights yet. Return throughout the event for highlights.";

			if (m_NAView == null) {
				JSONObject naData = (m_Data != null) ? m_Data.optJSONObject("na") : null;
				// The view is built once, styled from the "na" config when present or with a
				// bundled image otherwise; later empty results only change its text.
				m_NAView = (naData != null) ?
						new NAHighlightsView(getContext(), message, naData) :
						new NAHighlightsView(getContext(), message, R.drawable.game_center_noplays);
				addView(m_NAView);
			} else {
				m_NAView.update(message);
			}
			m_HighlightsView.setVisibility(View.GONE);
		}

		// requestLayout lets the parent measure again for the new height, and doLayout places the
		// children now.
		requestLayout();
		doLayout();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void update(ListViewAdapter.BaseDataType item) {
		if (item != null && item instanceof HiglightsItem) {
			HiglightsItem hItem = (HiglightsItem) item;
			setData(hItem.data, hItem.envUrl, hItem.baseWidth, hItem.baseHeight, hItem.listener);
			// Redraws with the plays HighlightsView already holds, so a reused row shows its
			// current state without a new request.
			updatePlays(m_HighlightsView.getHighlights());
		}
	}
}
