/*
 * Shows the floors of one map group as a collapsible list behind a single toggle button, loads
 * that list over the network and reports loads and taps to a LevelsControlListener. setMapGroupKey
 * starts a request whose reply fills the levels list sorted by level. setSelectedLevel or a tapped
 * row moves the highlighted index, and setExpanded animates the list open or shut. The levels
 * list, selectedIndex and the pending request are the state these methods share.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Obj;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MapInfoGroupRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds a vertical container with the toggle button on top and the level list below it.
 */
public class LevelsControl extends FrameLayout {
	private static final MeridianLogger logger = MeridianLogger.forTag("LevelsControl").andFeature(MeridianLogger.Feature.MAPS);

	/**
	 * The adapter is built on this same list and reads it directly, so every change here must be
	 * followed by refreshAdapter for the rows to update.
	 */
	private final List<MapInfo> levels = new ArrayList<>();
	private final MapButton levelsButton;
	private final ListView listView;
	private final LevelAdapter adapter;
	private EditorKey mapGroupKey;
	private MapInfoGroupRequest mapGroupRequest;
	private LevelsControlListener listener;
	private boolean expanded;
	/**
	 * -1 means no row is highlighted; the value is a position in levels, not a level number.
	 */
	private int selectedIndex = -1;

	public LevelsControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		LinearLayout levelsContainer = new LinearLayout(context);
		levelsContainer.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		levelsContainer.setBackgroundResource(R.drawable.mr_map_controls_bg);
		levelsContainer.setOrientation(LinearLayout.VERTICAL);
		levelsContainer.setClipChildren(true);

			levelsButton = new MapButton(context, R.drawable.mr_ic_action_levels);
			levelsButton.setLayoutParams(new FrameLayout.LayoutParams(
					Dev.get().dpToPix(44.0F), Dev.get().dpToPix(44.0F)));
			levelsButton.setBackgroundResource(0);
			levelsButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					logger.d("onClick");
					setExpanded(!expanded);
				}
			});

			adapter = new LevelAdapter(context);

			listView = new ListView(context);
			// Height 0 keeps the list collapsed at start; only the animation in setExpanded
			// changes it afterwards.
			listView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0));
			listView.setAdapter(adapter);
			listView.setSelector(android.R.color.transparent);
			listView.setDivider(null);
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					logger.d("onItemClick");
					// The tapped position is stored first so the listener receives the same
					// MapInfo that is now highlighted.
					setSelectedIndex(position);
					if (listener != null) {
						listener.onLevelSelected(levels.get(selectedIndex));
					}
				}
			});

		addView(levelsContainer);
			levelsContainer.addView(levelsButton);
			levelsContainer.addView(listView);
	}

	/**
	 * Single source for row height, used both to size each row in getView and to compute the open
	 * list height, so the two stay in step.
	 */
	private int getRowHeight() {
		return Dev.get().dp(50);
	}

	private void refreshAdapter() {
		adapter.notifyDataSetChanged();
	}

	private void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		refreshAdapter();
	}

	/**
	 * Acts only on a real change, so repeated calls with the same value start no new animation.
	 */
	public void setExpanded(boolean expanded) {
		if (this.expanded != expanded) {
			this.expanded = expanded;
			int buttonHeight = levelsButton.getMeasuredHeight();
			final int containerHeight = getMeasuredHeight();
			// Space left below the button within this control's measured height; the open list may
			// not grow past it.
			final int fullHeight = containerHeight - buttonHeight;
			final int levelCount = levels.size();
			int levelsHeight = getRowHeight() * levelCount;
			final int startingHeight = listView.getMeasuredHeight();
			// Open height is the smaller of all rows and the free space: with 4 levels at a row
			// height of 50 the rows need 200, and if the control measures 180 with a 44 button the
			// list opens to 136 and scrolls; closing targets 0.
			final int targetHeight = expanded ? Math.min(levelsHeight, fullHeight) : 0;
			levelsButton.setIconResource(expanded ? R.drawable.mr_ic_action_close : R.drawable.mr_ic_action_levels);
			// Interpolates from the list's current measured height, so reversing mid-animation
			// carries on from where it is; at interpolatedTime 0.5 going from 0 to 136 the height
			// is 68.
			Animation a = new Animation() {
				@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
					listView.getLayoutParams().height = (int)(startingHeight + (targetHeight - startingHeight) * interpolatedTime);
					listView.requestLayout();
				}
			};
			a.setDuration(250);
			startAnimation(a);
		}
	}

	public void setListener(LevelsControlListener listener) {
		this.listener = listener;
	}

	/**
	 * Reloads only when the key differs from the current one; a null key empties the list at once
	 * without any request.
	 */
	public void setMapGroupKey(EditorKey mapGroupKey) {
		if (!Obj.equals(this.mapGroupKey, mapGroupKey)) {
			this.mapGroupKey = mapGroupKey;
			// The previous group's request is cancelled before the field is cleared or replaced.
			if (mapGroupRequest != null) {
				mapGroupRequest.cancel();
			}
			if (this.mapGroupKey == null) {
				mapGroupRequest = null;
				levels.clear();
				refreshAdapter();
				return;
			}
			// The group key's parent supplies the app id and the key itself the group id.
			mapGroupRequest = new MapInfoGroupRequest.Builder()
					.setAppId(this.mapGroupKey.getParent().getId())
					.setGroupId(this.mapGroupKey.getId())
					.setListener(new MeridianRequest.Listener<List<MapInfo>>() {
						@Override public void onResponse(List<MapInfo> result) {
							// Clearing the field on reply or error marks that no request is
							// pending, so the next key change has nothing to cancel.
							mapGroupRequest = null;
							levels.clear();
							levels.addAll(result);
							// Sorts ascending by numeric level, so levels 3, -1, 0 become -1, 0,
							// 3; equal levels compare as 0.
							Collections.sort(levels, new Comparator<MapInfo>() {
								@Override public int compare(MapInfo lhs, MapInfo rhs) {
									return lhs.level < rhs.level ? -1 : lhs.level == rhs.level ? 0 : 1;
								}
							});
							refreshAdapter();
							if (listener != null) {
								listener.onLevelsLoaded();
							}
						}
					}).setErrorListener(new MeridianRequest.ErrorListener() {
						@Override public void onError(Throwable t) {
							mapGroupRequest = null;
							// On failure the list is emptied rather than left showing the previous
							// group's levels, and the listener is not told.
							levels.clear();
							refreshAdapter();
							logger.e("Error while requesting maps", t);
						}
					}).build();
			mapGroupRequest.sendRequest();
		}
	}

	/**
	 * Highlights the level whose key matches; if none matches, the current selection is left as it
	 * was and the listener is not called.
	 */
	public void setSelectedLevel(EditorKey mapKey) {
		for (MapInfo map : levels) {
			if (map.key.equals(mapKey)) {
				setSelectedIndex(levels.indexOf(map));
				break;
			}
		}
	}

	private class LevelAdapter extends ArrayAdapter<MapInfo> {
		public LevelAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, levels);
		}

		/**
		 * Reuses the stock text row and restyles it on every call, since a recycled view may carry
		 * another row's color or text.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
				TextView textView = (TextView)view.findViewById(android.R.id.text1);
				textView.setSingleLine(true);
				int rowHeight = getRowHeight();
				textView.setMinHeight(rowHeight);
				textView.setHeight(rowHeight);
				textView.setGravity(Gravity.CENTER);
				MapInfo mapInfo = levels.get(position);
				// The row at selectedIndex gets the highlight color and every other row is black;
				// with selectedIndex -1 no row is highlighted.
				boolean highlighted = position == selectedIndex;
				int colorHighlighted = textView.getResources().getColor(R.color.mr_highlighted);
				textView.setTextColor(highlighted ? colorHighlighted : Color.BLACK);
				// Falls back to the numeric level when no label is set, so level 2 with an empty
				// label shows "2".
				if (Strings.isNullOrEmpty(mapInfo.levelLabel)) {
					textView.setText(Integer.toString(mapInfo.level));
				} else {
					textView.setText(mapInfo.levelLabel);
				}

			// Fixing the row view's own layout height as well makes each row exactly getRowHeight
			// tall, which the open-height math in setExpanded relies on.
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = rowHeight;
			view.setLayoutParams(layoutParams);

			return view;
		}
	}

	/**
	 * onLevelsLoaded follows each successful load; onLevelSelected fires only when the user taps a
	 * row, not from setSelectedLevel.
	 */
	public interface LevelsControlListener {
		public void onLevelsLoaded();

		public void onLevelSelected(MapInfo map);
	}
}
