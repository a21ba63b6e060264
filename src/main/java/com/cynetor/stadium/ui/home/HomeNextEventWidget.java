/*
 * Shows the next event from GameEvents, with the away and home team logos at the sides and a
 * heading, name and date line stacked in the middle. activate registers a listener whose status
 * changes call update, and deactivate removes it. update reads the next event, fills the labels
 * and logos, and lays the widget out again. The list-item path applies the item's data first and
 * then does the same.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

/**
 * The next upcoming event on the home screen: the two teams' logos, the event's name and its date
 * and time. It follows the events list while active.
 */
public class HomeNextEventWidget extends HomePanelWidget implements ListViewAdapter.ListItemInterface {

	/**
	 * A list item type whose create returns a new widget of this class; update(item) accepts only
	 * this type.
	 */
	protected static class NextEventItem extends WidgetHelper.Item {
		public NextEventItem(JSONObject data, ActionListener listener) {
			super(data, null, 320.0, 568.0, listener);
		}

		@Override
		public int getType() {
			return 0;
		}

		@Override
		public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
			return new HomeNextEventWidget(context);
		}
	}

	/**
	 * Height as a fraction of width, used only when the data gives no size: a widget 640 wide is
	 * 224 high.
	 */
	private double m_HeightRatio = 0.35;

	protected TextView m_HeadingView;
	protected ImageControl m_AwayLogoView;
	protected ImageControl m_HomeLogoView;
	protected TextView m_NameView;
	protected TextView m_DateView;

	/**
	 * Kept in a field so deactivate removes the same listener that activate added.
	 */
	private DataActivity.Listener gameEventsListener = new DataActivity.Listener() {
		@Override
		public void onStatusChanged() {
			update();
		}
	};

	public HomeNextEventWidget(Context context) {
		super(context);

		m_BackView = Utils.Layer.create(this);
		m_HeadingView = Utils.Label.create(this, "NEXT EVENT", 18, 0xFF7F7F7F, 18, Gravity.CENTER);
		m_AwayLogoView = ImageControl.create(this, ImageView.ScaleType.FIT_CENTER);
		m_HomeLogoView = ImageControl.create(this, ImageView.ScaleType.FIT_CENTER);
		m_NameView = Utils.Label.create(this, "", 24, 0xFF191919, 18, Gravity.CENTER, true);
		m_DateView = Utils.Label.create(this, "", 20, 0xFF595959, 6, Gravity.CENTER, true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Without a size from the data, the height follows the width at the fixed ratio.
		int contentWidth = super.getMeasuredWidth();
		// getSizeRatioH and m_SizeHeight come from the base class; if either is non-zero, the
		// height super.onMeasure chose is kept.
		int contentHeight = (getSizeRatioH() != 0 || m_SizeHeight != 0) ? super.getMeasuredHeight() : (int) (contentWidth * m_HeightRatio);
		setMeasuredDimension(contentWidth, contentHeight);
	}

	@Override
	protected void layoutInFrame(int x, int y, int w, int h) {
		m_BackView.layout(x, y, x + w, y + h);

		// For a 640 by 224 frame, the gutter is 32 and each logo is 112 square; the away logo
		// spans 32 to 144, the home logo 496 to 608, and both have a top of 56.
		int gutter = w / 20;
		int logoS = Math.max(h / 2, 0);

		// The logos sit left and right, vertically centred; the text fills the middle.
		m_AwayLogoView.measure(MeasureSpec.makeMeasureSpec(logoS, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(logoS, MeasureSpec.EXACTLY));
		m_AwayLogoView.layout(x + gutter, y + (h - logoS) / 2, x + gutter + logoS, y + (h - logoS) / 2 + logoS);
		m_HomeLogoView.measure(MeasureSpec.makeMeasureSpec(logoS, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(logoS, MeasureSpec.EXACTLY));
		m_HomeLogoView.layout(x + w - gutter - logoS, y + (h - logoS) / 2, x + w - gutter, y + (h - logoS) / 2 + logoS);

		// The text column starts one gutter past the away logo and takes the width left between
		// the logos: it starts at 176 and is 288 wide in the example above.
		int tx = x + gutter * 2 + logoS;
		int tw = Math.max(w - (gutter * 2 + logoS) * 2, 0);

		m_HeadingView.measure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), 0);
		m_NameView.measure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), 0);
		m_DateView.measure(MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY), 0);
		int headingH = m_HeadingView.getMeasuredHeight();
		int nameH = m_NameView.getMeasuredHeight();
		int dateH = m_DateView.getMeasuredHeight();

		// The three labels are centred as one block; if they are taller than the frame, the block
		// starts at the top rather than above it.
		int ty = y + Math.max((h - headingH - nameH - dateH) / 2, 0);
		m_HeadingView.layout(tx, ty, tx + tw, ty + headingH);
		ty += headingH;
		m_NameView.layout(tx, ty, tx + tw, ty + nameH);
		ty += nameH;
		m_DateView.layout(tx, ty, tx + tw, ty + dateH);
	}

	@Override
	public void activate() {
		super.activate();
		if (GameEvents.getInstance() != null) {
			GameEvents.getInstance().addListener(gameEventsListener);
		}
		update();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if (GameEvents.getInstance() != null) {
			GameEvents.getInstance().removeListener(gameEventsListener);
		}
	}

	/**
	 * Shows the next upcoming event, or says there is none.
	 */
	@Override
	public void update() {
		GameEvents.GameEvent event = (GameEvents.getInstance() != null) ? GameEvents.getInstance().getNextEvent() : null;

		if (event != null) {
			// The full event name is preferred; the short name is used when the event name has no
			// length.
			String name = Utils.Str.Lenght(event.getEventName()) > 0 ? event.getEventName() : event.getShortName();
			m_NameView.setText(name != null ? name : "");

			String date = event.getDateString();
			String time = event.getTimeString();
			// With both parts the line reads "date @ time"; one part alone is shown as it is, and
			// with neither the line is empty.
			if (Utils.Str.Lenght(date) > 0 && Utils.Str.Lenght(time) > 0) {
				m_DateView.setText(String.format("%s @ %s", date, time));
			} else {
				m_DateView.setText(Utils.Str.Lenght(date) > 0 ? date : (time != null ? time : ""));
			}

			m_AwayLogoView.update(event.getUrlAwayTeamLogo());
			m_HomeLogoView.update(event.getUrlHomeTeamLogo());
			// A logo with no URL is made INVISIBLE rather than GONE, so it keeps its slot and the
			// text column does not move.
			m_AwayLogoView.setVisibility(event.getUrlAwayTeamLogo() != null ? View.VISIBLE : View.INVISIBLE);
			m_HomeLogoView.setVisibility(event.getUrlHomeTeamLogo() != null ? View.VISIBLE : View.INVISIBLE);
		} else {
			// With no event, the name label carries the message and both logos are hidden.
			m_NameView.setText("No upcoming events");
			m_DateView.setText("");
			m_AwayLogoView.setVisibility(View.INVISIBLE);
			m_HomeLogoView.setVisibility(View.INVISIBLE);
		}

		// Laid out again at once, since new text can change the label heights that the layout
		// centres.
		doLayout();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void update(ListViewAdapter.BaseDataType item) {
		if (item != null && item instanceof NextEventItem) {
			NextEventItem nItem = (NextEventItem) item;
			setData(nItem.data, nItem.envUrl, nItem.baseWidth, nItem.baseHeight, nItem.listener);
			// Once the item data is applied, update reads the next event again.
			update();
		}
	}
}
