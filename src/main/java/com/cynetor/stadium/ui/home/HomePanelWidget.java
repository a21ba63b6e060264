/*
 * Maps home-screen widget type strings either to list item data objects (create) or to ready-built
 * widget views (createWidget), for the next event, checklist, highlights and score widgets. Both
 * factories compare the type with case-sensitive equals. Both return null when the type is null or
 * matches none of the known strings. Every item and widget is sized against the same fixed 320 by
 * 568 base. The eight checklist types share one item family and one widget class and differ only
 * in their ItemViewData or HomeChecklistType.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;

import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.ListViewAdapter;

import org.json.JSONObject;

/**
 * Extends Widget to hold the static factories; the constructor only passes the context on.
 */
public class HomePanelWidget extends Widget {

	public HomePanelWidget(Context context) {
		super(context);
	}

	/**
	 * Builds the list data item for widgetType, or returns null for a null or unknown type; for
	 * example, "home_checklist_parking" pairs createParkingItemViewData with ParkingChecklistItem.
	 * Only the next-event and checklist items receive the listener; the highlights item gets null
	 * in its place and the score item takes just the data.
	 */
	public static ListViewAdapter.BaseDataType create(JSONObject data, String widgetType, ActionListener listener) {
		ListViewAdapter.BaseDataType item = null;
		
		if (widgetType != null) {
			if (widgetType.equals("home_nextevent")) {
				item = new HomeNextEventWidget.NextEventItem(data, listener);
			} else if (widgetType.equals("home_checklist_tickets")) {
				// Each checklist branch first builds the view data for its own kind, then hands
				// it, the data, the 320 by 568 base and the listener to the matching item class.
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createTicketItemViewData();
				item = new HomeChecklistWidget.TicketsChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_checklist_parking")) {
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createParkingItemViewData();
				item = new HomeChecklistWidget.ParkingChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_checklist_creditcard")) {
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createCreditCardItemViewData();
				item = new HomeChecklistWidget.CreditCardChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_checklist_myinfo")) {
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createMyInfoItemViewData();
				item = new HomeChecklistWidget.MyInfoChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_checklist_faithful49")) {
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createLoyaltyItemViewData();
				item = new HomeChecklistWidget.FaithfulChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_checklist_track_me")) {
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createTrackMeViewData();
				item = new HomeChecklistWidget.TrackMeChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_checklist_bluetooth")) {
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createBluetoothItemViewData();
				item = new HomeChecklistWidget.BluetoothChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_checklist_location_services")) {
				HomeChecklistWidget.ItemViewData itemData = HomeChecklistWidget.createLocationServicesItemViewData();
				item = new HomeChecklistWidget.LocationServicesChecklistItem(itemData, data, 320.0, 568.0, listener);
			} else if (widgetType.equals("home_highlights")) {
				item = new HomeHighligthsWidget.HiglightsItem(data, null);
			} else if (widgetType.equals("home_score")) {
				item = new HomeScoreWidget.ScoreItem(data);
			}
			
		}
		// Still null when no branch matched, so callers must handle a missing item.
		return item;
	}
	
	/**
	 * Builds and fills a widget view for widgetType. Every branch first calls setData with a null
	 * environment URL, the 320 by 568 base and the listener, then runs one type-specific step. A
	 * null or unknown type returns null.
	 */
	public static Widget createWidget(Context context, JSONObject data, String widgetType, ActionListener listener) {
    	Widget widget = null;
		if (widgetType != null) {
			if (widgetType.equals("home_nextevent")) {
				widget = new HomeNextEventWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				// The next-event widget is refreshed at once through update().
				widget.update();
			} else if (widgetType.equals("home_checklist_tickets")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				// Checklist widgets share one class, so the checklist kind is derived from the
				// same type string and stored in the type field only after setData has run.
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_checklist_parking")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_checklist_creditcard")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_checklist_myinfo")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_checklist_faithful49")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_checklist_track_me")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_checklist_bluetooth")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_checklist_location_services")) {
				widget = new HomeChecklistWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				HomeChecklistWidget.HomeChecklistType type = HomeChecklistWidget.HomeChecklistType.fromString(widgetType);
				((HomeChecklistWidget)widget).type = type;
			} else if (widgetType.equals("home_highlights")) {
    			// Highlights start with updatePlays(null) rather than update().
    			widget = new HomeHighligthsWidget(context);
    			widget.setData(data, null, 320.0, 568.0, listener);
    			((HomeHighligthsWidget)widget).updatePlays(null);
			} else if (widgetType.equals("home_score")) {
				// Followed by update(data, false, false). With both flags false, HomeScoreWidget
				// reads the data's "score-data" object into its ScoreView.
				widget = new HomeScoreWidget(context);
				widget.setData(data, null, 320.0, 568.0, listener);
				((HomeScoreWidget)widget).update(data, false, false);
			}
		}
		return widget;

	}
}
