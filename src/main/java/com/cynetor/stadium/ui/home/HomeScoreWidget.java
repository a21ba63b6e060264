/*
 * Shows a game score through a ScoreView, filled either from a "score-data" JSON object or by
 * refreshing from the Game singleton. While active, it redraws on game or clock changes; as a list
 * row, it takes its data from a ScoreItem.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.shared.ScoreView;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScoreWidget extends HomePanelWidget implements ListViewAdapter.ListItemInterface {
	
	/**
	 * Both flags start false, so update(item) loads "score-data" unless they are set.
	 */
	protected static class ScoreItem extends WidgetHelper.Item {
		boolean gameChanged;
		boolean gameEventsChanged;
		
		public ScoreItem(JSONObject data) {
			super(data, null, 320.0, 568.0, null);
		}
		
		@Override
		public int getType() {
			return 0;
		}

		@Override
		public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
			return new HomeScoreWidget(context);
		}
	}

	public HomeScoreWidget(Context context) {
		super(context);
	
		// update casts m_BackView to ScoreView, which holds because it is set here.
		m_BackView = new ScoreView(context);
		addView(m_BackView);
	}
	
	protected void layoutInFrame(int w, int h, int l, int t) {
		m_BackView.layout(w, h, w+l, h+t);
	}
	
	public View getView() {
		return this;
	}

	/**
	 * Both callbacks pass gameChanged true, so update never reads the null data.
	 */
	private Game.Listener gameDataListener = new Game.Listener() {

		@Override
		public void onGameChanged() {
			JSONObject args = null;
			update(args, true, true);
		}

		@Override
		public void onClockChanged() {
			JSONObject args = null;
			update(args, true, true);
		}
		
	};
	
	public void setData(JSONObject data, String envUrl, double width, double height, ActionListener listener) {
		super.setData(data, envUrl, width, height, listener);
	}
	
	/**
	 * Undone in deactivate; with no Game instance, neither method registers anything.
	 */
	public void activate() {
		super.activate();
		if (Game.getInstance() != null) {
			Game.getInstance().addListener(gameDataListener);
		}
	}
	
	public void deactivate() {
		super.deactivate();
		if (Game.getInstance() != null) {
			Game.getInstance().removeListener(gameDataListener);
		}
	}
	
	/**
	 * gameChanged takes precedence over gameEventsChanged. Data is read only when both are false,
	 * and a missing "score-data" throws JSONException, which is caught, leaving the view
	 * unchanged.
	 */
	public void update(JSONObject data, boolean gameChanged, boolean gameEventsChanged) {
		try {
			ScoreView sv = (ScoreView)m_BackView;
			if (gameChanged) {
				sv.updateOnGameChanged();
			} else if (gameEventsChanged) {
				sv.updateIcons();
			} else {
				JSONObject Json = data.getJSONObject("score-data");
				sv.update(Json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The item must be a ScoreItem; its size, URL and listener go to setData first.
	 */
	public void update(ListViewAdapter.BaseDataType item) {
		if (item != null) {
			ScoreItem sItem = (ScoreItem)item;
			JSONObject data = sItem.data;

			setData(data, sItem.envUrl, sItem.baseWidth, sItem.baseHeight, sItem.listener);
			update(data, sItem.gameChanged, sItem.gameEventsChanged);
		}
	}
}
