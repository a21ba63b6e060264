/*
 * Builds the home screen's scrolling widget list from the "home" content panel of the app config
 * and keeps its score, next-event, highlights and checklist widgets current. buildContent creates
 * one view per JSON entry, keeps each checklist widget in a field and then starts the first
 * refresh for the kinds it saw. activate registers listeners on every app-wide singleton that
 * exists; their callbacks refresh the matching widgets. deactivate removes those listeners,
 * cancels pending requests and clears the views, so a panel is expected to go through activate,
 * deactivate, activate again. Highlights are fetched through the shared Volley queue, and this
 * panel receives the parsed result as the response listener.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.ui.shared.WidgetsScrollPanel;
import com.cynetor.stadium.utils.Device;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Response.Listener for Game.Plays so that the highlights requests it queues report
 * back to onResponse here.
 */
public class HomeWidgetsPanel extends WidgetsScrollPanel implements Response.Listener<Game.Plays> {


    /**
     * Click handler supplied through the constructor or create.
     */
    private View.OnClickListener menuHandler;

	// Checklist
	private HomeChecklistWidget ticketsChecklist;
    /**
     * Like ticketsChecklist above, each checklist field is set only when buildContent meets its
     * matching type and stays null otherwise; every update method returns early on null, so
     * listener callbacks are harmless when that checklist is not configured. If a type appears
     * twice, the field keeps the last widget created.
     */
    private HomeChecklistWidget passesChecklist;
	private HomeChecklistWidget ccChecklist;
	private HomeChecklistWidget myInfoChecklist;
	private HomeChecklistWidget loyaltyChecklist;
    private HomeChecklistWidget bluetoothChecklist;
    private HomeChecklistWidget locationServicesChecklist;
    private HomeChecklistWidget trackMeChecklist;


    // Highlights
    protected Request<?> m_HighlightsRequest = null;

    // Analytics
    protected String m_AnalyticsLocationType;

    /**
     * A game change refreshes both score and play, a clock tick refreshes only the score, and a
     * highlights change starts a new highlights request.
     */
    Game.Listener m_GameDataListner = new Game.Listener() {
        @Override
        public void onGameChanged() {
            updateGameChangedScore();
            updatePlay();
        }

        @Override
        public void onClockChanged() {
            updateScore();
        }

        @Override
        public void onHighlightsChanged() {
            loadHighlights();
        }
    };

    /**
     * Registered on EventActivity in activate and removed in deactivate; its callback does
     * nothing.
     */
    DataActivity.Listener m_DataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
        }
    };

    /**
     * Forwards GameEvents status changes to the score refresh for game events.
     */
    protected DataActivity.Listener m_GameEventsDataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            updateGameEventsChangedScore();
        }
    };

    /**
     * Registered with Stadium while the panel is active; the seat callback does nothing.
     */
    protected DataActivity.Listener m_SeatListener = new Stadium.Listener() {
        @Override
        public void onSeatChanged() {
        }
    };

    /**
     * Only credit card changes on the user are handled, and they refresh the credit card
     * checklist.
     */
    protected User.Listener m_UserListener = new User.Listener() {
        @Override
        public void onCreditCardChanged() {
            updateCreditCardChecklistData();
        }
    };

	/**
	 * One Tickets status change refreshes two checklists, tickets and parking, so both stay in
	 * step with the same data.
	 */
	protected DataActivity.Listener m_TicketsListner = new DataActivity.Listener() {
		@Override
		public void onStatusChanged() {
			updateTicketsChecklistData();
            updatePassesChecklistData();
		}
	};


    /**
     * Loyalty email changes refresh the loyalty checklist; My Info status changes refresh the My
     * Info checklist.
     */
    protected Settings.Listener m_SettingsListener = new Settings.Listener() {
        @Override
        public void onFaithfulEmailChanged() {
            updateLoyaltyChecklistData();
        }

	    @Override
	    public void onMyInfoDataStatusChanged() {
		    updateMyInfoChecklistData();
	    }
    };

    /**
     * Device callbacks map one to one onto the Bluetooth and location services checklists.
     */
    protected Device.Listener m_DeviceListener = new Device.Listener() {
        @Override
        public void onBluetoothStatusChanged() {
            updateBluetoothChecklistData();
        }

        @Override
        public void onLocationOnOffStatusChanged() {
            updateLocationServicesChecklistData();
        }
    };

    /**
     * Its location callback does nothing; deactivate still removes it from Meridian.
     */
    protected Meridian.Listener m_MeridianListner = new Meridian.Listener() {
        @Override
        public void onLocationChanged() {

        }
    };


    protected MeridianLocation m_Location;
    /**
     * Pending around-me search; deactivate cancels it and sets it back to null.
     */
    protected HomeAroundMeWidget.AroundMeSearch.SearchList m_AroundMeSearch;
    protected long m_LastUpdatedTime;

    /**
     * Only stores the menu handler; content and listener go to the superclass.
     */
    public HomeWidgetsPanel(Context context, JSONObject content, View.OnClickListener menuHandler, WidgetsPanel.WidgetsPanelListener listener) {
        super(context, content, listener);
        this.menuHandler = menuHandler;
    }

    /**
     * On a config update the home panel JSON is read again, becoming null when no config is
     * loaded, and initContent from the superclass is run with it.
     */
    protected Configs.Listener m_ConfigsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {
            Configs.Config config = Configs.getInstance().getConfig();
            contentData = (config != null) ? config.getContentPanel("home") : null;
            initContent();
        }
    };

	/**
	 * Tracker status changes refresh the track-me checklist.
	 */
	protected Tracker.Listener trackerListener = new Tracker.Listener() {
		@Override
		public void onStatusChanged() {
			updateTrackMeChecklistData();
		}
	};

    /**
     * Each singleton is checked for null before use because getInstance can return null here; a
     * singleton missing at activation is not subscribed later and gives no callbacks until the
     * next activate.
     */
    @Override
    public void activate() {
        // The superclass is activated before any listener can fire into this panel.
        super.activate();

        if (Game.getInstance() != null) {
            Game.getInstance().addListener(m_GameDataListner);
        }

        if (GameEvents.getInstance() != null) {
            GameEvents.getInstance().addListener(m_GameEventsDataListner);
        }

        if (EventActivity.getInstance() != null) {
            EventActivity.getInstance().addListener(m_DataListner);
        }

        if (Stadium.getInstance() != null) {
            Stadium.getInstance().addListener(m_SeatListener);
        }

        if (User.getInstance() != null) {
            User.getInstance().addListener(m_UserListener);
        }

        if (Tickets.getInstance() != null) {
            Tickets.getInstance().addListener(m_TicketsListner);
        }

        if (Settings.getInstance() != null) {
            Settings.getInstance().addListener(m_SettingsListener);
        }

        if (Device.getInstance() != null) {
            Device.getInstance().addListener(m_DeviceListener);
        }

        if (Configs.getInstance() != null) {
            Configs.getInstance().addListener(m_ConfigsListener);
        }

		if (Tracker.getInstance() != null) {
            Tracker.getInstance().addListener(trackerListener);
		}
    }

    /**
     * Undoes activate: listeners are removed first, then pending work is cancelled and the views
     * are cleared.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        if (EventActivity.getInstance() != null) {
            EventActivity.getInstance().removeListener(m_DataListner);
        }

        if (Game.getInstance() != null) {
            Game.getInstance().removeListener(m_GameDataListner);
        }

        if (GameEvents.getInstance() != null) {
            GameEvents.getInstance().removeListener(m_GameEventsDataListner);
        }

        if (Stadium.getInstance() != null) {
            Stadium.getInstance().removeListener(m_SeatListener);
        }

        if (User.getInstance() != null) {
            User.getInstance().removeListener(m_UserListener);
        }

        if (Tickets.getInstance() != null) {
            Tickets.getInstance().removeListener(m_TicketsListner);
        }

        if (Settings.getInstance() != null) {
            Settings.getInstance().removeListener(m_SettingsListener);
        }

        if (Device.getInstance() != null) {
            Device.getInstance().removeListener(m_DeviceListener);
        }

        if (Meridian.getInstance() != null) {
            Meridian.getInstance().removeListener(m_MeridianListner);
        }

        if (Configs.getInstance() != null) {
            Configs.getInstance().removeListener(m_ConfigsListener);
        }

	    if (Tracker.getInstance() != null) {
            Tracker.getInstance().removeListener(trackerListener);
	    }

        // Clean up.
        if (m_AroundMeSearch != null) {
            // Cancelling before dropping the reference stops a late search result from reaching a
            // panel that is no longer active.
            m_AroundMeSearch.cancel();
            m_AroundMeSearch = null;
        }

        if (m_HighlightsRequest != null) {
            // A cancelled Volley request does not deliver, so onResponse will not touch views that
            // clearContent is about to remove.
            m_HighlightsRequest.cancel();
            m_HighlightsRequest = null;
        }

        // Runs after all listeners are gone, so no callback can reach widgets that are being
        // cleared.
        clearContent();
    }

    /**
     * Adds one view per entry in contentWidgets and records which kinds appeared, then runs at
     * most one initial refresh for each kind. For example, a score entry and a highlights entry
     * lead to one updateScore call and one highlights request, however many such widgets there
     * are.
     */
    @Override
	protected void buildContent(JSONArray contentWidgets, String layout) {
        boolean bPlay = false;
        boolean bNextEvent = false;
        boolean bHighLights = false;
        boolean bScore = false;
        boolean bRedzone = false;
        boolean bAroundMe = false;

        // Entries that are not JSON objects, or that have no "type", are skipped.
        for (int index = 0; index < contentWidgets.length(); index++) {
            JSONObject widget = contentWidgets.optJSONObject(index);

            String type = null;
            if (widget != null) {
                type = Utils.JSON.optString(widget, "type", null);
            }

            if (type != null) {
                // The generic WidgetHelper is tried first; the home-specific branches below run
                // only when it returns null for the entry.
                Widget widgetView = WidgetHelper.createWidget(getContext(), widget, layout, widgetListener);
                if (widgetView != null) {
                    contentView.addView(widgetView);

                    // A "play" entry counts only when WidgetHelper built a view for it.
                    if (type.equals("play")) {
                        bPlay = true;
                    }
                }
                else if (type.equals("home_nextevent")) {
                    contentView.addView(HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                    bNextEvent = true;
                }
	            else if (type.equals("home_checklist_tickets")) {
		            // The cast requires HomePanelWidget.createWidget to return a
		            // HomeChecklistWidget for checklist types; any other class throws
		            // ClassCastException here. The same holds for each checklist branch below.
		            contentView.addView(ticketsChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                }
	            else if (type.equals("home_checklist_parking")) {
		            contentView.addView(passesChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                }
                else if (type.equals("home_checklist_creditcard")) {
                    contentView.addView(ccChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                }
	            else if (type.equals("home_checklist_myinfo")) {
		            contentView.addView(myInfoChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
	            }
                else if (type.equals("home_checklist_faithful49")) {
                    contentView.addView(loyaltyChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                }
	            else if (type.equals("home_checklist_track_me")) {
		            contentView.addView(trackMeChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
	            }
                else if (type.equals("home_checklist_bluetooth")) {
                    contentView.addView(bluetoothChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                }
                else if (type.equals("home_checklist_location_services")) {
                    contentView.addView(locationServicesChecklist = (HomeChecklistWidget) HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                }
                else if (type.equals("home_highlights")) {
                    contentView.addView(HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                    bHighLights = true;
                }
                else if (type.equals("home_score")) {
                    contentView.addView(HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                    bScore = true;
                }
                else if (type.equals("home_redzone")) {
                    contentView.addView(HomePanelWidget.createWidget(getContext(), widget, type, widgetListener));
                    bRedzone = true;
                }
                else if (type.equals("home_aroundme")) {
                }
            }
        }

        // These refreshes run after the loop, so every widget is already in contentView when it is
        // updated.
        if (bPlay) {
            updatePlay();
        }

        if (bNextEvent) {
            loadNextEvent();
        }

        if (bHighLights) {
            loadHighlights();
        }

        if (bScore) {
            updateScore();
        }

        if (bRedzone) {
            loadNFLRedZone();
        }

        if (bAroundMe) {
            doLayout();
        }
	}

    /**
     * Reads the "home" panel from the current config, so a panel built before configs load starts
     * with null content. Configs.getInstance is used here without a null check.
     */
    public static HomeWidgetsPanel create(Context context, View.OnClickListener handler, WidgetsPanel.WidgetsPanelListener listener) {
        Configs.Config configs = Configs.getInstance().getConfig();
        JSONObject contentData = (configs != null) ? configs.getContentPanel("home") : null;

        return new HomeWidgetsPanel(context, contentData, handler, listener);
    }

    /**
     * Scans the children of contentView for play widgets.
     */
    protected void updatePlay() {
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View view = contentView.getChildAt(i);
            if (view instanceof Widget.PlayWidget) {
            }
        }
    }

    /**
     * Each HomeNextEventWidget child is told to update itself; other children are ignored.
     */
    protected void loadNextEvent() {
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View view = contentView.getChildAt(i);
            if (view instanceof HomeNextEventWidget) {
                ((HomeNextEventWidget) view).update();
            }
        }
    }

    protected void loadNFLRedZone() {

    }

    /**
     * Updates every HomeScoreWidget child; called on clock ticks, game changes and after
     * buildContent.
     */
    private void updateScore() {
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View view = contentView.getChildAt(i);
            if (view instanceof HomeScoreWidget) {
                ((HomeScoreWidget) view).update();
            }
        }
    }

    private void updateGameChangedScore() {
    }

    private void updateGameEventsChangedScore() {
    }

    /**
     * Any earlier request is cancelled first, so only the newest response reaches the highlights
     * widgets.
     */
    protected void loadHighlights() {
        if (m_HighlightsRequest != null) {
            m_HighlightsRequest.cancel();
        }

        // The field is assigned inside the add call, so it always refers to the request that was
        // queued last.
        Requests.getInstance().getQueue().add(m_HighlightsRequest = new Game.Plays.Request(Game.Plays.getHighlightsUrl(), this));
    }

    /**
     * Clearing the field marks the request as finished, so a later loadHighlights or deactivate
     * does not cancel a request that has already completed.
     */
    @Override
    public void onResponse(Game.Plays plays) {
        m_HighlightsRequest = null;
        updateHighligthView(plays);
    }

    /**
     * Passes the same Plays object to every highlights widget in contentView.
     */
    private void updateHighligthView(Game.Plays plays) {
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View view = contentView.getChildAt(i);
            if (view instanceof HomeHighligthsWidget) {
                ((HomeHighligthsWidget) view).updatePlays(plays);
            }
        }
    }

    // Checklist
	private void updateTicketsChecklistData() {
		// Null when the config had no tickets checklist entry.
		if (ticketsChecklist == null) {
			return;
		}
		// A fresh ItemViewData is built from current data on each call; the parking, credit card,
		// My Info, loyalty, Bluetooth, location services and track-me methods below follow the
		// same pattern with their own factory.
		HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createTicketItemViewData();
		ticketsChecklist.update(viewData);
	}

    private void updatePassesChecklistData() {
        if (passesChecklist == null) {
            return;
        }
        HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createParkingItemViewData();
        passesChecklist.update(viewData);
    }


    private void updateCreditCardChecklistData() {
        if (ccChecklist == null) {
            return;
        }
        HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createCreditCardItemViewData();
        ccChecklist.update(viewData);
    }

	/**
	 * Called from the settings listener when My Info status changes.
	 */
	private void updateMyInfoChecklistData () {
		if (myInfoChecklist == null) {
			return;
		}
		HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createMyInfoItemViewData();
		myInfoChecklist.update(viewData);
	}


	/**
	 * Called from the settings listener when the loyalty email changes.
	 */
	private void updateLoyaltyChecklistData() {
        if (loyaltyChecklist == null) {
            return;
        }
        HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createLoyaltyItemViewData();
        loyaltyChecklist.update(viewData);
    }

    /**
     * Called from the device listener when Bluetooth status changes.
     */
    private void updateBluetoothChecklistData() {
        if (bluetoothChecklist == null) {
            return;
        }
        HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createBluetoothItemViewData();
        bluetoothChecklist.update(viewData);
    }

    /**
     * Called from the device listener when location is switched on or off.
     */
    private void updateLocationServicesChecklistData() {
        if (locationServicesChecklist == null) {
            return;
        }
        HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createLocationServicesItemViewData();
        locationServicesChecklist.update(viewData);
    }

	/**
	 * Called from the tracker listener on each tracker status change.
	 */
	private void updateTrackMeChecklistData() {
		if (trackMeChecklist == null) {
			return;
		}
		HomeChecklistWidget.ItemViewData viewData = HomeChecklistWidget.createTrackMeViewData();
		trackMeChecklist.update(viewData);
	}

}
