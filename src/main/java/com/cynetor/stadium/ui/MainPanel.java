/*
 * Builds and drives the app's top-level screen: a slide-out menu, a stack of content panels rooted
 * at a home panel, a bottom game-day drawer and an optional first-launch welcome popover, all
 * inside one wide wrapper view that is shifted sideways to show or hide the menu. Action strings
 * from the menu, home fragments, widget panels, promo panels, navigation requests and push
 * payloads go through getCommandEntry to a CommandEntry id, and setCommand then runs a side-effect
 * action, opens a popup or pushes a new panel. Menu and game-day changes share
 * m_ContentAnimationListener, which is non-null while a slide runs; the real m_MenuOn or
 * m_GameDayOn flag is only committed when that slide ends. A pending GCM message string is held
 * until activate, a data listener or setGCMMessage processes it, and one whose action needs
 * unloaded data is kept for a later retry. activate registers listeners on singleton data sources,
 * so each activate needs a matching deactivate.
 */
package com.cynetor.stadium.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.flavors.FlavorServiceImpl;
import com.cynetor.stadium.ui.aroundnfl.AroundNFLHomePanel;
import com.cynetor.stadium.ui.controls.ImageButtonControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ContentPanelStack;
import com.cynetor.stadium.ui.explore.ExploreHomeWidgetsPanel;
import com.cynetor.stadium.ui.explore.ExploreMapsPanel;
import com.cynetor.stadium.ui.explore.ExplorePOIsPanel;
import com.cynetor.stadium.ui.explore.ExploreTopPicksPanel;
import com.cynetor.stadium.ui.explore.ExploreUsersPanel;
import com.cynetor.stadium.ui.food.FoodHomePanel;
import com.cynetor.stadium.ui.food.FoodOrderTicketPanel;
import com.cynetor.stadium.ui.food.FoodOrdersPanel;
import com.cynetor.stadium.ui.food.MenuPanel;
import com.cynetor.stadium.ui.food.VendorsWidgetsPanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterHomePanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterUpdateDetailPanel;
import com.cynetor.stadium.ui.gameday.Card;
import com.cynetor.stadium.ui.gameday.GameDayPanel;
import com.cynetor.stadium.ui.guestservices.GuestServicesHomeWidgetsPanel;
import com.cynetor.stadium.ui.guestservices.ReportFeedbackPanel;
import com.cynetor.stadium.ui.home.HomeChecklistWidget;
import com.cynetor.stadium.ui.home.HomeFragmentsPanel;
import com.cynetor.stadium.ui.home.HomePromoPanel;
import com.cynetor.stadium.ui.loyalty.LoyaltyHomePanel;
import com.cynetor.stadium.ui.navigation.NavPanel;
import com.cynetor.stadium.ui.navigation.NavSeatPanel;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.ui.profile.ProfileAccountsPanel;
import com.cynetor.stadium.ui.profile.ProfileCreditCardPanel;
import com.cynetor.stadium.ui.profile.ProfileHomeWidgetsPanel;
import com.cynetor.stadium.ui.profile.ProfileInfoPanel;
import com.cynetor.stadium.ui.profile.ProfileSeatPanel;
import com.cynetor.stadium.ui.settings.SettingsPanel;
import com.cynetor.stadium.ui.settings.UIConfigStatesPanel;
import com.cynetor.stadium.ui.shared.FragmentsPanel;
import com.cynetor.stadium.ui.shared.WebPanel;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.ui.tickets.TicketDetailPanel;
import com.cynetor.stadium.ui.tickets.TicketWidgetsHomePanel;
import com.cynetor.stadium.utils.Device;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root content panel that owns the menu, the panel stack and the game-day drawer, and receives
 * widget and fragment actions from the panels it creates, passing itself as their listener.
 */
public class MainPanel extends ContentPanel
	implements WidgetsPanel.WidgetsPanelListener, FragmentsPanel.FragmentsPanelListener {
	/**
	 * Duration in milliseconds of both the horizontal menu slide and the vertical game-day slide.
	 */
	protected static final int m_AnimationDuration = 500;

	// Main Components
	protected BaseView m_ContentWrapper;
	/**
	 * Laid out at the left of the wrapper, width = content width minus the menu button strip; it
	 * is visible only while the wrapper is shifted to x = 0.
	 */
	protected MenuWidgetsPanel m_MenuPanel;
	/**
	 * Root of m_ContentPanelStack; used as the default afterPanel for pushes and as the only
	 * fragments panel whose actions are handled.
	 */
	public HomeFragmentsPanel m_HomePanel;
	/**
	 * Holds the pushed content panels above m_HomePanel; its listener updates header buttons,
	 * analytics and the full-screen state on every push and pop.
	 */
	protected ContentPanelStack m_ContentPanelStack;
	/**
	 * Dimmed layer behind the welcome popover; null unless the popover was created in the
	 * constructor, and set back to null by closeWelcomPopover.
	 */
	protected BaseView m_WelcomePopoverLayer;
	/**
	 * Popover shown on the dimmed layer; null when never created or already closed, which doLayout
	 * checks before measuring it.
	 */
	protected WelcomePopoverPanel m_WelcomePopoverPanel;
	/**
	 * Bottom drawer whose header bar stays visible at the bottom of the content; doLayout moves it
	 * up over the content when m_GameDayOn is true.
	 */
	protected GameDayPanel m_GameDayPanel;
	/**
	 * Click-catching layer over the content stack; visible only while the menu is open, and a
	 * click on it closes the menu.
	 */
	protected View m_MenuOnLayer;

	/**
	 * Committed state of the menu; while a slide is running it still holds the old value and is
	 * updated by MenuAnimationListener when the slide ends.
	 */
	protected boolean m_MenuOn = false;
	/**
	 * Committed state of the game-day drawer; like m_MenuOn it changes only when the slide ends or
	 * when a change is applied without animation.
	 */
	protected boolean m_GameDayOn = false;

	/**
	 * True when the top stack panel asks for full screen; the drawer is then GONE and its header
	 * heights are left out of the layout.
	 */
	protected boolean m_GameDayHidden = false;

	/**
	 * Non-null while either slide is running; setMenuOn and setGameDayOn check it so a second
	 * change during a slide is applied at once without starting another animation.
	 */
	protected Animation.AnimationListener m_ContentAnimationListener = null;

	/**
	 * Analytics page name in effect before the menu or drawer opened, sent again as the page view
	 * when it closes.
	 */
	protected String m_lastPageName = "";

	// Listeners
	protected DataActivity.Listener m_TicketsListner = new DataActivity.Listener() {
		@Override
		public void onStatusChanged() {
			// A pending GCM payload may have been deferred until tickets loaded, so it is retried
			// once the ticket status reaches 2.
			if (Tickets.getInstance() != null && Tickets.getInstance().getStatus() == 2) {
				processGCMMessage();
			}
		}
	};

	/**
	 * Retries the pending GCM payload when stadium orders or any vendor list reaches status 2,
	 * matching the keys that isDataAvailable checks.
	 */
	protected Stadium.Listener m_StadiumListener = new Stadium.Listener() {
		@Override
		public void onOrdersChanged() {
			if (Stadium.getInstance() != null && Stadium.getInstance().getOrdersStatus() == 2) {
				processGCMMessage();
			}
		}

		@Override
		public void onVendorsChanged() {
			if (Stadium.getInstance() != null) {
				int foodDeliveryStatus = Stadium.getInstance().getFoodDeliveryVendorsStatus();
				int foodPickupStatus = Stadium.getInstance().getFoodPickupVendorsStatus();
				int merchDeliveryStatus = Stadium.getInstance().getMerchDeliveryVendorsStatus();
				// Any one of the three vendor lists at status 2 is enough to retry;
				// isDataAvailable then checks the specific list the payload requires.
				if (foodDeliveryStatus == 2 || foodPickupStatus == 2
					|| merchDeliveryStatus == 2) {
					processGCMMessage();
				}
			}
		}
	};

	/**
	 * Retries the pending GCM payload once game events reach status 2.
	 */
	protected DataActivity.Listener m_GameEventsListener = new DataActivity.Listener() {
		@Override
		public void onStatusChanged() {
			if (GameEvents.getInstance() != null && GameEvents.getInstance().getStatus() == 2) {
				processGCMMessage();
			}
		}
	};

	/**
	 * Game navigation requests carry an action object that processNavigationRequest turns into a
	 * command.
	 */
	protected Game.Listener gameListener = new Game.Listener() {
		@Override
		public void onNavigationRequest(JSONObject actionData) {
			processNavigationRequest(actionData);
		}
	};

	/**
	 * When the UI config changes, every stacked panel's header buttons are rebuilt, since the menu
	 * button depends on whether the config has a menu panel.
	 */
	protected Configs.Listener configListener = new Configs.Listener() {
		@Override
		public void onConfigsUpdated() {
			updateHeadersButtons();
		}
	};

	// Constructors
	public MainPanel(Context context, String gcmMessage) {
		super(context);

		// Stored only; the payload is first processed in activate, after the data listeners are
		// registered.
		m_GCMMessage = gcmMessage;

		// Compose content panel
		addView(m_ContentWrapper = new BaseView(getContext()));
		// Children are added to the wrapper in drawing order: menu panel at the bottom, then the
		// content stack, the welcome popover layer, the game-day panel and finally the menu-on
		// layer on top.
		m_MenuPanel = MenuWidgetsPanel.create(getContext(), this);
		m_ContentWrapper.addView(m_MenuPanel);
		m_HomePanel = HomeFragmentsPanel.create(context, this);
		// m_ContentPanelStackListener is declared further down but, as a field initializer, it is
		// already set when this constructor body runs, so the stack receives a non-null listener.
		m_ContentPanelStack = new ContentPanelStack(getContext(), m_HomePanel, m_ContentPanelStackListener);
		m_ContentWrapper.addView(m_ContentPanelStack);

		// Welcome Popover
		if (App.AppTarget.LEVIS == BuildConfig.APP_TARGET && !Settings.getInstance().isFirstLaunchIntroComplete()) {
			// Dim layer at alpha 170 of 255; created only for the LEVIS build target and only
			// until the first-launch intro is marked complete.
			m_WelcomePopoverLayer = BaseView.create(m_ContentWrapper, Color.argb(170, 0, 0, 0), null);
			m_WelcomePopoverPanel = WelcomePopoverPanel.create(m_WelcomePopoverLayer, m_WelcomePopoverCloseListener);
		}

		// Game Day Panel
		m_GameDayPanel = new GameDayPanel(getContext(), m_GameDayHeaderListener);
		// Added after the popover layer so the drawer draws above the dimmed popover.
		m_ContentWrapper.addView(m_GameDayPanel);

		// Menu on Layer
		m_MenuOnLayer = Utils.Layer.create(m_ContentWrapper, m_MenuOnLayerListener);

		// Reset Layer states
		updateGameDayHeaderLayerMode(false);
		// Sets the drawer's header layer mode to 1 (menu and drawer both start closed) and hides
		// the menu-on layer so the first layout matches the initial flags.
		updateMenuOnLayerDisplay();
	}

	@Override
	public void activate() {
		super.activate();
		// Child panels are activated before the data listeners are added and before the pending
		// payload is processed.
		m_MenuPanel.activate();
		m_ContentPanelStack.activate();
		m_GameDayPanel.activate();

		// Each data source is a singleton that may not exist yet; a source that is null now is not
		// subscribed to later, even if it is created afterwards.
		if (Tickets.getInstance() != null) {
			Tickets.getInstance().addListener(m_TicketsListner);
		}

		if (Stadium.getInstance() != null) {
			Stadium.getInstance().addListener(m_StadiumListener);
		}

		if (GameEvents.getInstance() != null) {
			GameEvents.getInstance().addListener(m_GameEventsListener);
		}

		if (Game.getInstance() != null) {
			Game.getInstance().addListener(gameListener);
		}

		if (Configs.getInstance() != null) {
			Configs.getInstance().addListener(configListener);
		}

		// Handles a payload passed to the constructor or set while inactive; one that needs
		// unloaded data stays pending for the listeners just registered.
		processGCMMessage();
	}

	@Override
	public void deactivate() {
		// Removes exactly the listeners that activate added, so a deactivated panel no longer
		// reacts to data changes or navigation requests.
		super.deactivate();
		m_MenuPanel.deactivate();
		m_ContentPanelStack.deactivate();
		m_GameDayPanel.deactivate();

		if (Tickets.getInstance() != null) {
			Tickets.getInstance().removeListener(m_TicketsListner);
		}

		if (Stadium.getInstance() != null) {
			Stadium.getInstance().removeListener(m_StadiumListener);
		}

		if (GameEvents.getInstance() != null) {
			GameEvents.getInstance().removeListener(m_GameEventsListener);
		}

		if (Game.getInstance() != null) {
			Game.getInstance().removeListener(gameListener);
		}

		if (Configs.getInstance() != null) {
			Configs.getInstance().removeListener(configListener);
		}
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		// The content keeps a strip of this width visible when the menu is open; the menu panel
		// gets the rest of the width.
		int menuButtonW = Screen.ddpX(70);

		int x, y;
		int w, h;

		// Clamped to zero so a very narrow content width never gives the menu a negative width.
		int menuPanelW = Math.max(contentWidth - menuButtonW, 0);

		int gameDayHeaderBarH = 0;
		int gameDayHeaderLayerH = 0;
		// The drawer is measured at the full content width before its header heights are read; the
		// height spec 0 leaves its height unconstrained.
		m_GameDayPanel.measure(
			MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
			0);
		if (!m_GameDayHidden) {
			gameDayHeaderBarH = m_GameDayPanel.getHeaderBarHeight();
		}

		if (!m_GameDayHidden) {
			gameDayHeaderLayerH = m_GameDayPanel.getHeaderLayerHeight();
		}

		// Menu Panel
		x = y = 0;
		w = menuPanelW;
		h = contentHeight;
		// The wrapper is wider than the screen; its left part holds the menu, and the rest is one
		// screen width for the content and the drawer.
		m_MenuPanel.layout(x, y, x + w, y + h);

		// Menu On Layer
		x += menuPanelW;
		y = 0;
		w = contentWidth;
		h = contentHeight;
		// Starts where the menu ends and is as wide as the content, so while visible it covers the
		// content stack completely.
		m_MenuOnLayer.layout(x, y, x + w, y + h);

		// Content Panel Stack
		x += 0;
		y = 0;
		w = contentWidth;
		h = Math.max(contentHeight - gameDayHeaderBarH, 0);
		// The stack ends above the drawer's header bar, so the bar never overlaps content; when
		// the drawer is hidden the bar height is 0 and the stack fills the whole height.
		m_ContentPanelStack.layout(x, y, x + w, y + h);

		// We layout the welcome popover over the content panel
		if (m_WelcomePopoverLayer != null) {
			// The popover layer has the same frame as the content stack, so it dims only the
			// content and not the drawer bar.
			y = 0;
			w = contentWidth;
			h = Math.max(contentHeight - gameDayHeaderBarH, 0);
			m_WelcomePopoverLayer.layout(x, y, x + w, y + h);

			if (m_WelcomePopoverPanel != null) {
				// Width spec is the content width minus twice ddpX(20); the height spec 0 makes
				// WelcomePopoverPanel.onMeasure derive the height from its image's aspect ratio.
				m_WelcomePopoverPanel.measure(
					MeasureSpec.makeMeasureSpec(Math.max(contentWidth - Screen.ddpX(20) * 2, 0), MeasureSpec.EXACTLY),
					0);
				int popoverW = m_WelcomePopoverPanel.getMeasuredWidth();
				int popoverH = m_WelcomePopoverPanel.getMeasuredHeight();

				int popoverX = (contentWidth - popoverW) / 2;
				// The popover is centred horizontally and its bottom sits 5 unscaled pixels plus
				// the header layer height above the bottom of the dimmed area, so its arrow points
				// down at the drawer header.
				int popoverY = h - gameDayHeaderLayerH - 5 - popoverH; // 5 as outer gutter

				m_WelcomePopoverPanel.layout(popoverX, popoverY, popoverX + popoverW, popoverY + popoverH);
			}
		}

		// Game Day Panel
		int gameDayContentPanelStackY = y;
		// y is 0 and h is the stack height here, so a closed drawer starts at contentHeight -
		// headerBarH and only its header bar shows. Example: height 1800 and bar 120 give y 1680;
		// open gives y 0.
		if (!m_GameDayOn) {
			gameDayContentPanelStackY += h;
		}

		int gameDayContentPanelStackH = contentHeight;

		// In header layer mode 2, set while the drawer is open, the drawer is raised and
		// lengthened by the header layer height. With a layer height 60, an open drawer in a 1800
		// height gets y -60 and height 1860.
		if (m_GameDayPanel.getHeaderLayerMode() == 2) {
			gameDayContentPanelStackY -= gameDayHeaderLayerH;
			gameDayContentPanelStackH += gameDayHeaderLayerH;
		}

		y = gameDayContentPanelStackY;
		w = contentWidth;
		h = gameDayContentPanelStackH;

		// The drawer shares the content's x, so it moves sideways with the wrapper when the menu
		// opens.
		m_GameDayPanel.layout(x, y, x + w, y + h);

		// Content Wrapper
		x += w;
		// x now equals menu width plus content width. Example: content width 1080 and a 140 button
		// strip give menu width 940 and a wrapper 2020 wide.
		int contentWrapperW = x;
		if (m_MenuOn) {
			x = 0;
		}
		else {
			// With the menu closed the wrapper is shifted left by the menu width, so the content
			// lands at screen x 0; with it open, x 0 shows the menu and leaves only the 140 strip
			// of content.
			x = -menuPanelW;
		}
		y = 0;
		w = contentWrapperW;
		h = contentHeight;
		// This final placement is what the menu slide animates towards; MenuAnimationListener
		// clears the animation and calls doLayout so the wrapper ends exactly here.
		m_ContentWrapper.layout(x, y, x + w, y + h);
	}

	@Override
	public void onOrientationChanged() {
		// m_Orientation is kept by ContentPanel; it is passed down before updateGameDayHidden
		// because the top panel may ask for full screen only in one orientation.
		m_ContentPanelStack.setOrientation(m_Orientation);
		m_GameDayPanel.setOrientation(m_Orientation);

		// Relayout and invalidate follow even when the hidden state did not change, so the new
		// orientation's size is applied.
		updateGameDayHidden();
		doLayout();
		invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		m_ContentPanelStack.onConfigurationChanged(newConfig);
		m_GameDayPanel.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		m_ContentPanelStack.onPause();
		m_GameDayPanel.onPause();
	}

	@Override
	public void onResume() {
		m_ContentPanelStack.onResume();
		m_GameDayPanel.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The drawer gets the key first; the stack only sees it if the drawer does not consume it.
		return m_GameDayPanel.onKeyDown(keyCode, event) || m_ContentPanelStack.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onBackPressed() {
		// Handle Hard/Soft back button on a phone
		boolean handled = true;
		// Back is offered to the drawer, then the stack, then closes the drawer, then the menu; it
		// is reported unhandled only when none of these applies, leaving it to the caller.
		if (m_GameDayPanel.onBackPressed() || m_ContentPanelStack.onBackPressed()) {
			// Nothing, the panels handled it
		}
		else if (m_GameDayOn) {
			// Closing the drawer takes precedence over closing the menu when both are open.
			setGameDayOn(false);
		}
		else if (m_MenuOn) {
			setMenuOn(false);
		}
		else {
			handled = false;
		}

		return handled;
	}

	// Properties
	public void setMenuOn(boolean menuOn) {
		// we don't allow menu content when config is with no menu panel
		boolean hasMenu = (Configs.getInstance() != null && Configs.getInstance().getConfig() != null && Configs.getInstance().getConfig().isHasMenuPanel());

		// Nothing happens when the config is not loaded or has no menu panel, or when the state is
		// already the requested one.
		if (hasMenu && m_MenuOn != menuOn) {

			if(menuOn) {
				// The page name in effect before the menu opened is kept so it can be sent again
				// when the menu closes.
				m_lastPageName = Analytics.getInstance().getPageName();
				Analytics.getInstance().sendLyfecyclePageView("MenuPanel");
			} else {
				if(Analytics.getInstance().getPageName() == "MenuPanel") {
					Analytics.getInstance().sendLyfecyclePageView(m_lastPageName);
				}
			}

			// With no slide running, the flag stays unchanged until the menu slide ends; during a
			// running slide the new state is committed and laid out at once.
			if (m_ContentAnimationListener == null) {
				animateMenu(menuOn);
			}
			else {
				// Applying the change immediately avoids replacing m_ContentAnimationListener
				// mid-slide; the running slide's listener still writes its own value when it ends.
				m_MenuOn = menuOn;
				doLayout();
				invalidate();
				didAnimateMenu(menuOn);
			}
		}
	}

	protected void animateMenu(boolean menuOn) {
		// Both widths come from the last layout; before the first layout they are 0 and the ratio
		// falls back to 0, giving a slide with no movement.
		float menuW = m_MenuPanel.getWidth();
		float contentW = m_ContentWrapper.getWidth();
		// TranslateAnimation offsets here are fractions of the wrapper's own width. Example: 940 /
		// 2020 = 0.465, so the wrapper moves 940 px right to open and 940 px left to close.
		float slideRatio = (0.0f < contentW ? menuW / contentW : 0.0f);
		float slideOffset = (menuOn ? slideRatio : -slideRatio);
		Animation slideAnim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, slideOffset, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		slideAnim.setDuration(m_AnimationDuration);
		slideAnim.setInterpolator(new AccelerateInterpolator());
		// Storing the listener marks a slide as running; its onAnimationEnd commits m_MenuOn,
		// clears the animation and relays out the wrapper.
		slideAnim.setAnimationListener(m_ContentAnimationListener = new MenuAnimationListener(m_ContentWrapper, menuOn));
		m_ContentWrapper.startAnimation(slideAnim);
	}

	protected void didAnimateMenu(boolean menuOn) {
		updateMenuOnLayerDisplay();
	}

	protected void updateMenuOnLayerDisplay() {
		// Follows the committed m_MenuOn, so it is called after the flag changes rather than when
		// a slide starts.
		m_MenuOnLayer.setVisibility(m_MenuOn ? View.VISIBLE : View.GONE);
	}

	public void setGameDayOn(boolean gameDayOn) {
		// Repeated requests for the current state are ignored, including analytics page views.
		if (m_GameDayOn != gameDayOn) {

			// Opening the drawer closes the welcome popover and marks the first-launch intro
			// complete.
			if (gameDayOn) {
				closeWelcomPopover(); // if open

				EventActivity.getInstance().getStatus();
			}
			if (gameDayOn){
				m_lastPageName = Analytics.getInstance().getPageName();
				Analytics.getInstance().sendLyfecyclePageView("GameDayPanel");
			} else {
				Analytics.getInstance().sendLyfecyclePageView(m_lastPageName);
			}

			// The drawer and the top stack panel are told before the slide starts, whether or not
			// an animation is used.
			willAnimateGameDay(gameDayOn);

			// Same rule as setMenuOn: with no slide running the drawer animates, otherwise the new
			// state is committed and laid out at once.
			if (m_ContentAnimationListener == null) {
				animateGameDay(gameDayOn);
			}
			else {
				// The immediate path calls didAnimateGameDay directly, so listeners get the
				// after-notification without waiting for the 100 ms delay that the animated path
				// uses.
				m_GameDayOn = gameDayOn;
				invalidate();
				doLayout();
				didAnimateGameDay(gameDayOn);
			}
		}
	}

	protected void willAnimateGameDay(boolean gameDayOn) {
		// Called with the requested state while m_GameDayOn still holds the old one.
		m_GameDayPanel.willUpdateDisplay(gameDayOn);

		// Game Day State
		ContentPanel topPanel = m_ContentPanelStack.getTopPanel();
		// Only the topmost stack panel is notified, and only if it implements GameDayStateListner.
		if (topPanel != null && topPanel instanceof GameDayStateListner) {
			((GameDayStateListner) topPanel).willAnimateGameDayPanel(gameDayOn);
		}
	}

	protected void animateGameDay(boolean gameDayOn) {
		// Fractions are of the drawer's own height. Example: a closed drawer 1800 high with a 120
		// bar slides up by 1680, ratio 0.933, bringing its top to y 0.
		float mainH = m_GameDayPanel.getHeight();
		float slideH = Math.max(mainH - m_GameDayPanel.getHeaderBarHeight(), 0);
		float slideRatio = (0.0f < mainH ? slideH / mainH : 0.0f);
		// Opening moves the drawer up (negative y), closing moves it down by the same fraction.
		float slideOffset = (gameDayOn ? -slideRatio : slideRatio);
		Animation slideAnim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, slideOffset);
		slideAnim.setDuration(m_AnimationDuration);
		slideAnim.setInterpolator(new AccelerateInterpolator());
		slideAnim.setAnimationListener(m_ContentAnimationListener = new GameDayAnimationListener(m_GameDayPanel, gameDayOn));
		m_GameDayPanel.startAnimation(slideAnim);
	}

	protected void didAnimateGameDay(boolean gameDayOn) {
		// Runs after m_GameDayOn has been committed, so the drawer and the top panel see the final
		// state.
		m_GameDayPanel.didUpdateDisplay(gameDayOn);

		// Game Day State
		ContentPanel topPanel = m_ContentPanelStack.getTopPanel();
		if (topPanel != null && topPanel instanceof GameDayStateListner) {
			((GameDayStateListner) topPanel).didAnimateGameDayPanel(gameDayOn);
		}

		// Switches the header layer mode to match the new state; this can move and resize the
		// drawer again in doLayout.
		updateGameDayHeaderLayerMode(true);
	}

	protected void updateGameDayHeaderLayerMode(boolean animated) {
		// Mode 2 while the drawer is open, mode 1 while closed; doLayout reads the mode to decide
		// whether the header layer height extends the drawer.
		int mainHeaderLayerMode = (m_GameDayOn ? 2 : 1);

		// Only a real mode change updates the background and triggers a layout, so repeated calls
		// are cheap.
		if (mainHeaderLayerMode != m_GameDayPanel.getHeaderLayerMode()) {
			m_GameDayPanel.setHeaderLayerMode(mainHeaderLayerMode, animated);
			// The open drawer takes the panel's background colour; a closed one is transparent so
			// the content shows around its header.
			m_GameDayPanel.setBackgroundColor(m_GameDayOn ? m_BackgroundColor : Color.TRANSPARENT);
			doLayout();
		}
	}

	protected void updateGameDayHidden() {
		// Defaults to shown; only a top panel implementing OrientationClient can hide the drawer.
		boolean gameDayHidden = false;

		ContentPanel topPanel = m_ContentPanelStack.getTopPanel();
		if (topPanel != null && topPanel instanceof OrientationClient) {
			// Re-evaluated after every push, pop and orientation change, so the drawer reappears
			// when a full-screen panel leaves the top of the stack.
			gameDayHidden = ((OrientationClient) topPanel).getWantsFullScreen();
		}

		// The header bar height drops to 0 in doLayout while hidden, so the content stack fills
		// the whole height.
		if (m_GameDayHidden != gameDayHidden) {
			m_GameDayHidden = gameDayHidden;
			m_GameDayPanel.setVisibility(m_GameDayHidden ? View.GONE : View.VISIBLE);
			doLayout();
		}
	}

	public void showGameDayPanel(Object param) {
		// Any param that is not a JSONObject is treated as absent, so the card type comes from a
		// null string.
		JSONObject jsonParam = (param != null && param instanceof JSONObject ? (JSONObject) param : null);
		String cardTypeString = (jsonParam != null ? Utils.JSON.optString(jsonParam, "card_type", null) : null);
		// card_type is read as a string and converted by Card.Type.fromString; an order is looked
		// up only for card types 4 and 5.
		int cardType = Card.Type.fromString(cardTypeString);
		Order order = null;
		// Requires Stadium.getInstance() to be non-null when order_uuid is present.
		if (cardType == 4 || cardType == 5) {
			String orderUuid = (jsonParam != null ? Utils.JSON.optString(jsonParam, "order_uuid", null) : null);
			if (orderUuid != null) {
				order = Stadium.getInstance().getOrder(orderUuid);
			}
		}

		// The drawer decides whether the chosen card (with its order, which may be null) can be
		// shown.
		boolean isCardAvailabe = m_GameDayPanel.isCardAvailable(cardType, order);
		if (!isCardAvailabe) {
			switch (cardType) {
				case 4:
				case 5:
					// An unavailable card of type 4 or 5 is replaced by type 13; an unavailable
					// card of another type is still selected as is.
					cardType = 13; // fall back to this
					break;
			}
		}

		// The order overload is used only when an order was found, even if the card type fell back
		// to 13.
		if (order != null) {
			m_GameDayPanel.selectCard(cardType, order);
		}
		else {
			m_GameDayPanel.selectCard(cardType);
		}
		setGameDayOn(true);
	}

	public void showGameDayPanel(int cardType) {
		showGameDayPanel(cardType, null);
	}

	public void showGameDayPanel(int cardType, Object sourceItem) {
		// Selects the card and opens the drawer; sourceItem may be null.
		m_GameDayPanel.selectCard(cardType, sourceItem);
		setGameDayOn(true);
	}

	public void hideGameDayPanel() {
		setGameDayOn(false);
	}

	public void processCommandAction(String action, Object param, ContentPanel afterPanel) {
		// Unrecognised or null actions are ignored silently.
		int commandEntryId = getCommandEntry(action);
		if (commandEntryId != CommandEntry.Unknown) {
			setCommand(commandEntryId, param, afterPanel);
		}
	}

	protected int getCommandEntry(String action) {
		// Matching is exact and case-sensitive; any other string, including an empty one, falls
		// through to Unknown.
		if (action != null) {
			if (action.equals("home"))
				return CommandEntry.Home;
			else if (action.equals("cards"))
				return CommandEntry.Cards;
			else if (action.equals("game"))
				return CommandEntry.GameCenter;
			else if (action.equals("around_nfl"))
				return CommandEntry.AroundNFL;
			else if (action.equals("videos"))
				return CommandEntry.Videos;
			else if (action.equals("explore"))
				return CommandEntry.Explore;
			else if (action.equals("explore_top_picks"))
				return CommandEntry.ExploreTopPicks;
			else if (action.equals("explore_stadium_maps"))
				return CommandEntry.ExploreStadiumMaps;
			else if (action.equals("explore_poi"))
				return CommandEntry.ExplorePoi;
			else if (action.equals("explore_user"))
				return CommandEntry.ExploreUser;
			else if (action.equals("food_and_drink"))
				return CommandEntry.FoodAndDrink;
			else if (action.equals("food_and_drink_pickup"))
				return CommandEntry.FoodAndDrinkPickup;
			else if (action.equals("food_and_drink_delivery"))
				return CommandEntry.FoodAndDrinkDelivery;
			else if (action.equals("merchandise"))
				return CommandEntry.Merchandise;
			else if (action.equals("merchandise_pickup"))
				return CommandEntry.MerchandisePickup;
			else if (action.equals("merchandise_delivery"))
				return CommandEntry.MerchandiseDelivery;
			else if (action.equals("stadium_vendors"))
				return CommandEntry.StadiumVendors;
			else if (action.equals("stadium_orders"))
				return CommandEntry.StadiumOrders;
			else if (action.equals("stadium_order"))
				return CommandEntry.StadiumOrder;
			else if (action.equals("stand_menu"))
				return CommandEntry.StandMenu;
			else if (action.equals("tickets"))
				return CommandEntry.Tickets;
			else if (action.equals("parking"))
				return CommandEntry.Parking;
			else if (action.equals("loyalty"))
				return CommandEntry.Loyalty;
			else if (action.equals("profile"))
				return CommandEntry.Profile;
			else if (action.equals("guest_services"))
				return CommandEntry.GuestServices;
			else if (action.equals("navigation"))
				return CommandEntry.Navigation;
			else if (action.equals("navigation_seat"))
				return CommandEntry.NavigationSeat;
			else if (action.equals("play_video"))
				return CommandEntry.PlayVideo;
			else if (action.equals("credit_card"))
				return CommandEntry.CreditCard;
			else if (action.equals("profile_picture"))
				return CommandEntry.ProfilePicture;
			else if (action.equals("profile_info"))
				return CommandEntry.ProfileInfo;
			else if (action.equals("profile_orders"))
				return CommandEntry.ProfileOrders;
			else if (action.equals("profile_accounts"))
				return CommandEntry.ProfileAccounts;
			else if (action.equals("profile_credit_card"))
				return CommandEntry.ProfileCreditCard;
			else if (action.equals("profile_seat"))
				return CommandEntry.ProfileSeat;
			else if (action.equals("promo"))
				return CommandEntry.Promo;
			else if (action.equals("browser"))
				return CommandEntry.Browser;
			else if (action.equals("widgets_panel"))
				return CommandEntry.WidgetsPanel;
			else if (action.equals("web_panel"))
				return CommandEntry.WebPanel;
			else if (action.equals("ticket"))
				return CommandEntry.Ticket;
			else if (action.equals("news"))
				return CommandEntry.News;
			else if (action.equals("settings"))
				return CommandEntry.Settings;
			else if (action.equals("experience"))
				return CommandEntry.Experience;
			else if (action.equals("dial_phone"))
				return CommandEntry.DialPhone;
			else if (action.equals("send_text"))
				return CommandEntry.SendText;
			else if (action.equals("send_email"))
				return CommandEntry.SendEmail;
			else if (action.equals("launchapp"))
				return CommandEntry.LaunchApp;
			else if (action.equals("track_me"))
				return CommandEntry.TrackMe;
			else if (action.equals("ln_inseat_delivery"))
				return CommandEntry.LNInSeatDelivery;
			else if (action.equals("ln_express_pickup"))
				return CommandEntry.LNExpressPickup;
			else if (action.equals("ln_upgrade_seats"))
				return CommandEntry.LNUpgradeSeat;
			else if (action.equals("ln_get_vip_experience"))
				return CommandEntry.LNGetVipExperience;
			else if (action.equals("ln_connect_ticketmaster"))
				return CommandEntry.LNConnectTicketMaster;
			else if (action.equals("ln_connect_facebook"))
				return CommandEntry.LNFacebook;
			else if (action.equals("ln_my_tickets"))
				return CommandEntry.LNMyTickets;
			else if (action.equals("ln_favorites"))
				return CommandEntry.LNFavorites;
			else if (action.equals("ln_messages"))
				return CommandEntry.LNMessages;
			else if (action.equals("ln_discovery"))
				return CommandEntry.LNDiscovery;
			else if (action.equals("ln_scan"))
				return CommandEntry.LNScan;
			else if (action.equals("ln_search"))
				return CommandEntry.LNSearch;
			else if (action.equals("ln_venue_info"))
				return CommandEntry.LNVenueInfo;
			else if (action.equals("ln_transfer_tickets"))
				return CommandEntry.LNTransferTickets;
			else if (action.equals("ln_buy_parking"))
				return CommandEntry.LNBuyParking;
			else if (action.equals("ln_add_tickets"))
				return CommandEntry.LNAddTickets;
			else if (action.equals("ln_schedule"))
				return CommandEntry.LNSchedule;
			else if (action.equals("ln_allowed_notallowed"))
				return CommandEntry.LNAllowedNotAllowed;
			else if (action.equals("ln_creditcard_info"))
				return CommandEntry.LNCreditCardInfo;
			else if (action.equals("ln_enable_bluetooth"))
				return CommandEntry.LNBluetooth;
			else if (action.equals("ln_enable_location"))
				return CommandEntry.LNLocation;
			else if (action.equals("ln_direction_to_shoreline"))
				return CommandEntry.LNDirections;
			else if (action.equals("ln_ticket_barcode"))
				return CommandEntry.LNTicketBarcode;
			else if (action.equals("ln_venues"))
				return CommandEntry.LNVenues;
			else if (action.equals("ln_help"))
				return CommandEntry.LNHelp;
			else if (action.equals("ln_legal"))
				return CommandEntry.LNLegal;
			else if (action.equals("ln_contact"))
				return CommandEntry.LNContact;
			else if (action.equals("locate_user"))
				return CommandEntry.LocateUser;
			else if (action.equals("report_problem"))
				return CommandEntry.ReportProblem;
			else if (action.equals("appetize"))
				return CommandEntry.LNInSeatDelivery;
			else if (action.equals("switch_mode"))
				return CommandEntry.SwitchMode;
			else if (action.equals("special_mode"))
				return CommandEntry.SpecialMode;
			else if (action.equals("first_launch_intro_complete"))
				return CommandEntry.FirstLaunchIntroComplete;
			else if (action.equals("toggle_menu"))
				return CommandEntry.ToggleMenu;
			else if (action.equals("ui_config_states"))
				return CommandEntry.UIConfigStates;
		}
		// Unknown is 0; every caller checks for it before dispatching.
		return CommandEntry.Unknown;
	}

	protected ContentPanel createContentPanel(int contentId, Object param) {
		ContentPanel contentPanel = null;

		// Flavor-specific panels take precedence
		ContentPanel customContentPanel = FlavorServiceImpl.getInstance().createContentPanel(getContext(), contentId, param);
		// The flavor service is asked first for every id, so it can replace any default panel or
		// supply one for ids this switch has no case for.
		if (customContentPanel != null) {
			contentPanel = customContentPanel;
		}
		else {
			// An id with no case here gives null, and setCommand then does nothing more, unless
			// processCustomAction already handled it.
			switch (contentId) {
				case CommandEntry.GameCenter:
					contentPanel = GameCenterHomePanel.create(getContext());
					break;
				case CommandEntry.AroundNFL:
					contentPanel = new AroundNFLHomePanel(getContext());
					break;
				case CommandEntry.Videos:
					contentPanel = new SampleContentPanel(getContext(), "Videos");
					break;
				case CommandEntry.Explore:
					contentPanel = ExploreHomeWidgetsPanel.create(getContext(), this);
					break;
				case CommandEntry.ExploreTopPicks:
					contentPanel = new ExploreTopPicksPanel(getContext());
					break;
				case CommandEntry.ExploreStadiumMaps:
					contentPanel = new ExploreMapsPanel(getContext(), param);
					break;
				case CommandEntry.ExplorePoi:
					contentPanel = new ExplorePOIsPanel(getContext(), param);
					break;
				case CommandEntry.ExploreUser:
					contentPanel = new ExploreUsersPanel(getContext());
					break;
				case CommandEntry.FoodAndDrink:
					contentPanel = new FoodHomePanel(getContext(), 1, 0);
					break;
				case CommandEntry.FoodAndDrinkPickup:
					contentPanel = FoodHomePanel.createPickupInitialPanel(getContext(), 1, param);
					break;
				case CommandEntry.FoodAndDrinkDelivery:
					contentPanel = new MenuPanel(getContext(), 1, 2);
					break;
				case CommandEntry.MerchandisePickup:
					contentPanel = FoodHomePanel.createPickupInitialPanel(getContext(), 2, param);
					break;
				case CommandEntry.MerchandiseDelivery:
					contentPanel = new MenuPanel(getContext(), 2, 2);
					break;
				case CommandEntry.StadiumVendors:
					contentPanel = VendorsWidgetsPanel.create(getContext(), this, param);
					break;
				case CommandEntry.StadiumOrders:
					contentPanel = new FoodOrdersPanel(getContext(), param);
					break;
				case CommandEntry.StadiumOrder:
					contentPanel = new FoodOrderTicketPanel(getContext(), param);
					break;
				case CommandEntry.StandMenu:
					contentPanel = MenuPanel.createMenuPanel(getContext(), param);
					break;
				case CommandEntry.Tickets:
					contentPanel = TicketWidgetsHomePanel.create(getContext(), 1, this, param);
					break;
				case CommandEntry.Parking:
					contentPanel = TicketWidgetsHomePanel.create(getContext(), 2, this, param);
					break;
				case CommandEntry.Loyalty:
					contentPanel = new LoyaltyHomePanel(getContext());
					break;
				case CommandEntry.Profile:
					contentPanel = ProfileHomeWidgetsPanel.create(getContext(), this);
					break;
				case CommandEntry.GuestServices:
					contentPanel = GuestServicesHomeWidgetsPanel.create(getContext(), this);
					break;
				case CommandEntry.Navigation:
					contentPanel = NavPanel.createInitialPanel(getContext(), param);
					break;
				case CommandEntry.NavigationSeat:
					contentPanel = new NavSeatPanel(getContext());
					break;
				case CommandEntry.PlayVideo:
					contentPanel = PlayerContentPanel.create(getContext(), param);
					break;
				case CommandEntry.CreditCard:
					contentPanel = new ProfileCreditCardPanel(getContext());
					break;
				case CommandEntry.ProfileInfo:
					contentPanel = new ProfileInfoPanel(getContext());
					break;
				case CommandEntry.ProfileOrders:
					contentPanel = new FoodOrdersPanel(getContext(), param);
					break;
				case CommandEntry.ProfileAccounts:
					contentPanel = new ProfileAccountsPanel(getContext());
					break;
				case CommandEntry.ProfileCreditCard:
					contentPanel = new ProfileCreditCardPanel(getContext());
					break;
				case CommandEntry.ProfileSeat:
					contentPanel = new ProfileSeatPanel(getContext(), "Enter your seat location and enjoy In-Seat Delivery options", "profile");
					break;
				case CommandEntry.Promo:
					contentPanel = new HomePromoPanel(getContext(), param, promoPanelListener);
					break;
				case CommandEntry.WidgetsPanel:
					contentPanel = WidgetsPanel.create(getContext(), param, this);
					break;
				case CommandEntry.WebPanel:
					contentPanel = new WebPanel(getContext(), param);
					break;
				case CommandEntry.Ticket:
					contentPanel = new TicketDetailPanel(getContext(), param);
					break;
				case CommandEntry.News:
					contentPanel = new GameCenterUpdateDetailPanel(getContext());
					break;
				case CommandEntry.Settings:
					contentPanel = new SettingsPanel(getContext());
					break;
				case CommandEntry.LocateUser:
					contentPanel = new ExploreMapsPanel(getContext(), param);
					break;
				case CommandEntry.ReportProblem:
					contentPanel = new ReportFeedbackPanel(getContext(), false, null, null, null, null);
					break;
				case CommandEntry.SwitchMode:
					contentPanel = WidgetsPanel.create(getContext(), "switch_mode", this);
					break;
				case CommandEntry.UIConfigStates:
					contentPanel = new UIConfigStatesPanel(getContext());
					break;
			}
		}

		// May be null; the caller checks before showing or pushing it.
		return contentPanel;
	}

	@TargetApi(14)
	public void experience(Object param) {
		// Only reached from processCustomAction on API level 14 and above.
		FlavorServiceImpl.getInstance().experience(getContext(), param);
	}

	private void browser(Object param) {
		// A missing or non-string url, or a param that is not a JSONObject, means nothing is
		// opened.
		String url = null;
		if (param != null && param instanceof JSONObject) {
			url = Utils.JSON.optString((JSONObject) param, "url", null);
		}

		if (url != null) {
			try {
				// Analytics is sent only after the view intent starts without throwing.
				this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				Analytics.getInstance().send(Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_BROWSER, new Analytics.Property(Analytics.Properties.URL, url));
			}
			catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void dialPhone(Object param) {
		if (param != null && param instanceof JSONObject) {
			JSONObject data = (JSONObject) param;
			// Without a phone value nothing happens and no analytics is sent.
			String number = Utils.JSON.optString(data, "phone", null);
			if (number != null) {
				String which = Utils.JSON.optString(data, "guestservice_department", "");
				// ACTION_CALL places the call directly and needs the CALL_PHONE permission; a
				// missing permission or handler returns before any analytics.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + number));
				try {
					getContext().startActivity(intent);
				}
				catch (ActivityNotFoundException | SecurityException e) {
					return;
				}
				// Logs a guest-services report with delivery value 0 and the department, which
				// defaults to the empty string.
				Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
					new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
					new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 0),
					new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, which));
			}
		}
	}

	private void sendText(Object param) {
		if (param != null && param instanceof JSONObject) {
			JSONObject data = (JSONObject) param;
			// The key is read exactly as spelled; with no array or an empty one the method does
			// nothing.
			JSONArray recipients = data.optJSONArray("recepients");
			// Shows a feedback form in a popup instead of invoking a text app
			if (recipients != null && recipients.length() > 0) {
				try {
					// Only the first recipient is used; JSONArray.get throws JSONException on a
					// bad index, caught below.
					String recipient = (String) recipients.get(0);
					String body = Utils.JSON.optString(data, "body", null);
					String department = Utils.JSON.optString(data, "guestservice_department", "");
					// Instead of a text app, a feedback popup is shown pre-filled with recipient,
					// body and department; its completion closes the popup through the main frame.
					ReportFeedbackPanel feedbackPanel = new ReportFeedbackPanel(getContext(), true, recipient, body, department, new ReportFeedbackPanel.Listener() {
						@Override
						protected void onComplete(ReportFeedbackPanel panel) {
							MainActivity.getInstance().getMainFrame().closePopupPanel();
						}
					});
					MainActivity.getInstance().getMainFrame().showPopupPanel(feedbackPanel);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void sendEmail(Object param) {
		if (param != null && param instanceof JSONObject) {
			JSONObject data = (JSONObject) param;
			// Same key spelling and first-recipient rule as sendText.
			JSONArray recipients = data.optJSONArray("recepients");
			if (recipients != null && recipients.length() > 0) {
				try {
					String recipient = (String) recipients.get(0);
					String subject = Utils.JSON.optString(data, "subject", null);
					String department = Utils.JSON.optString(data, "guestservice_department", "");
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					// A chooser is shown so the user picks the mail app; the empty EXTRA_TEXT
					// leaves the body blank.
					getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
						new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
						new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 2),
						new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, department));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}

			}
		}
	}

	private void launchApp(Object param) {
		if (param != null && param instanceof JSONObject) {
			JSONObject data = (JSONObject) param;
			// Without android_package nothing is launched and no analytics is sent.
			String androidPackage = Utils.JSON.optString(data, "android_package", null);
			if (androidPackage != null) {
				String department = Utils.JSON.optString(data, "guestservice_department", "");
				// A null launch intent means the package is not installed or has no launcher
				// activity, so the store page is opened instead.
				Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(androidPackage);
				if (launchIntent != null) {
					try {
						getContext().startActivity(launchIntent);
					}
					catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					// Store link built from the package name.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + androidPackage));
					getContext().startActivity(goToMarket);
				}

				// Sent for both branches, including when the launch threw and the exception was
				// caught.
				Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
					new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
					new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, 3),
					new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, department));
			}
		}
	}

	private void trackMe() {

		// Both flags are read once, when the dialog is built, and the button handlers use these
		// captured values.
		final boolean isOn = Tracker.getInstance().isOn();
		final boolean isMyInfoFilled = Settings.getInstance().isMyInfoFilled();

		String message;

		// Three cases: tracking on offers to turn it off; off with profile info offers to turn it
		// on; off without it explains a profile is needed.
		if (isOn) {
			message = "Turning off will not allow other people to locate your location.";
		}
		else {
			if (isMyInfoFilled) {
				message = "This allows other people to locate your location.";
			}
			else {
				message = "You must have a user profile in order to be tracked.";
			}
		}

		AlertDialog messageAlert = new AlertDialog.Builder(this.getContext()).create();
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		messageAlert.setMessage(message);
		messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		// Continue turns tracking off, turns it on, or, when profile info is missing, opens the
		// profile form first.
		messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Continue",
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					// Cancel only closes the dialog; no tracker state changes unless Continue is
					// pressed.
					if (isOn) {
						Tracker.getInstance().turn(false);
					}
					else if (isMyInfoFilled) {
						Tracker.getInstance().turn(true);
					}
					else {
						prepareTrackMe();
					}
				}
			});

		messageAlert.show();
	}

	private void prepareTrackMe() {
		// Profile form shown as a popup; on completion it closes the popup and decides whether
		// tracking can start.
		ProfileInfoPanel profileInfoPanel = new ProfileInfoPanel(this.getContext(), new ProfileInfoPanel.Listener() {
			@Override
			protected void onComplete(ProfileInfoPanel panel) {
				MainActivity.getInstance().getMainFrame().closePopupPanel();
				// Re-read after the form closes, since the user may have left it incomplete;
				// tracking starts only when the info is filled.
				boolean isMyInfoFilled = Settings.getInstance().isMyInfoFilled();
				if (isMyInfoFilled) {
					Tracker.getInstance().turn(true);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainPanel.this.getContext());
					alert.setTitle(MainPanel.this.getResources().getString(R.string.app_name));
					alert.setMessage("Your user profile is not totally completed.");
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK
						}
					});
					alert.show();
				}
			}
		});

		MainActivity.getInstance().getMainFrame().showPopupPanel(profileInfoPanel);
	}

	private void profilePicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		// The picked image comes back to MainActivity's onActivityResult under the
		// PROFILE_PICTURE_SELECT request code, not to this panel.
		MainActivity.getInstance().startActivityForResult(Intent.createChooser(intent, "Select Picture"), MainActivity.ActivityRequestCode.PROFILE_PICTURE_SELECT.getId());
	}

	private void specialMode(Object param) {
		Settings settings = Settings.getInstance();
		String mode = null;
		String userMessage = null;
		// A JSONObject without mode leaves the stored value unchanged; an empty mode clears it to
		// null; a non-JSON or null param also clears it.
		if (param != null && param instanceof JSONObject) {
			JSONObject data = (JSONObject) param;
			mode = Utils.JSON.optString(data, "mode", null);
			userMessage = Utils.JSON.optString(data, "user_message", null);
			if (mode != null) {
				if (mode.isEmpty()) {
					settings.setUIConfigSpecialModeValue(null);
				}
				else {
					settings.setUIConfigSpecialModeValue(mode);
				}
			}
		}
		else {
			mode = null;
			settings.setUIConfigSpecialModeValue(mode);
		}
		// userMessage is null when the param is not a JSONObject or has no user_message.
		Toast.makeText(MainActivity.getInstance(), userMessage, Toast.LENGTH_LONG).show();

		// Perform a new ui config call to refresh whole menu
		setCommand(CommandEntry.Home);
		// Returns to home first, then reloads the configs so the menu is rebuilt for the new mode.
		Configs.getInstance().load();
	}

	private void firstLaunchIntroComplete() {
		// Done both here and by closeWelcomPopover; the refresh lets the config reflect the
		// completed intro.
		Settings.getInstance().setFirstLaunchIntroComplete(true);

		// Refresh the UI config
		Configs.getInstance().refresh();
	}

	private void toggleMenu() {
		// Only opens the menu, and only when the config has a menu panel.
		setMenuOn(true);
	}

	public void setCommand(int commandId) {
		// Shorter overloads push after m_HomePanel with no param; only the four-argument form
		// takes an animation flag.
		setCommand(commandId, null, m_HomePanel, false);
	}

	public void setCommand(int commandId, boolean animated) {
		setCommand(commandId, null, m_HomePanel, animated);
	}

	public void setCommand(int commandId, Object param, ContentPanel afterPanel) {
		setCommand(commandId, param, afterPanel, false);
	}

	public void setCommand(int commandId, Object param, ContentPanel afterPanel, boolean animated) {
		// Home and Cards both clear the stack back to the root; Home then closes the drawer, Cards
		// opens it on the card chosen by param.
		if (commandId == CommandEntry.Home) {
			m_ContentPanelStack.popToRoot(animated);
			setGameDayOn(false);
		}
		else if (commandId == CommandEntry.Cards) {
			m_ContentPanelStack.popToRoot(animated);
			showGameDayPanel(param);
		}
		else {
			// Side-effect commands such as dialing or email are handled first and never create a
			// panel.
			if (!processCustomAction(commandId, param)) {
				ContentPanel contentPanel = createContentPanel(commandId, param);
				if (contentPanel != null) {
					// Three commands show as popups on the main frame instead of being pushed onto
					// the stack.
					if (usedAsPopup(commandId)) {
						MainActivity.getInstance().getMainFrame().showPopupPanel(contentPanel);
					}
					else {
						// Pushing after the originating panel places the new one directly above
						// it; a null afterPanel falls back to the home panel.
						ContentPanel panel = (afterPanel != null ? afterPanel : m_HomePanel);
						m_ContentPanelStack.pushAfter(contentPanel, panel, animated);
					}
					// The drawer closes only when a panel was actually created.
					setGameDayOn(false);
				}
			}
		}
	}

	private boolean processCustomAction(int commandId, Object param) {
		boolean handled = true;
		// A command the flavor service processes counts as handled, and none of the local actions
		// below run.
		boolean processed = FlavorServiceImpl.getInstance().processCustomAction(getContext(), commandId, param);
		if (!processed) {
			if (commandId == CommandEntry.Browser) {
				browser(param);
			}
			else if (commandId == CommandEntry.Experience) {
				// Below API level 14 the Experience command does nothing but is still reported as
				// handled, so no panel is created for it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					experience(param);
				}
			}
			else if (commandId == CommandEntry.DialPhone) {
				dialPhone(param);
			}
			else if (commandId == CommandEntry.SendText) {
				sendText(param);
			}
			else if (commandId == CommandEntry.SendEmail) {
				sendEmail(param);
			}
			else if (commandId == CommandEntry.LaunchApp) {
				launchApp(param);
			}
			else if (commandId == CommandEntry.TrackMe) {
				trackMe();
			}
			else if (commandId == CommandEntry.ProfilePicture) {
				profilePicture();
			}
			else if (commandId == CommandEntry.SpecialMode) {
				specialMode(param);
			}
			else if (commandId == CommandEntry.FirstLaunchIntroComplete) {
				firstLaunchIntroComplete();
			}
			else if (commandId == CommandEntry.ToggleMenu) {
				toggleMenu();
			}
			else {
				// Only an id matching none of the local actions reaches createContentPanel.
				handled = false;
			}
		}
		return handled;
	}

	private boolean usedAsPopup(int commandId) {
		// These three ids are the only ones shown as popups.
		return commandId == CommandEntry.CreditCard || commandId == CommandEntry.ProfileCreditCard || commandId == CommandEntry.ProfileSeat;
	}

	@Override
	public ContentPanelStack getContentPanelStack() {
		return m_ContentPanelStack;
	}

	// Utilities
	private void updateHeadersButtons() {
		// Runs over every stacked panel, root included, since each one's left and right buttons
		// depend on its position.
		for (int i = 0; i < m_ContentPanelStack.getPanelCount(); i++) {
			ContentPanel currentPanel = m_ContentPanelStack.getPanel(i);
			updateHeaderButtonsOfPanel(currentPanel);
		}
	}

	private void updateHeaderButtonsOfPanel(ContentPanel panel) {

		// A panel without a header bar, or with one that is not a WidgetHeaderBar, is left
		// unchanged.
		HeaderBar headerBar = panel.getHeaderBar();

		if (headerBar != null) {
			ContentPanel rootPanel = m_ContentPanelStack.getRootPanel();
			// The root gets the menu button on the left; any other panel gets a back button on the
			// left and the menu button on the right.
			if (rootPanel == panel) {
				// init menu button
				if (headerBar instanceof WidgetHeaderBar) {
					WidgetHeaderBar wHeaderBar = (WidgetHeaderBar) headerBar;
					wHeaderBar.initLeftMenuButton();
				}
			}
			else {
				// init back button
				if (headerBar instanceof WidgetHeaderBar) {
					WidgetHeaderBar wHeaderBar = (WidgetHeaderBar) headerBar;
					wHeaderBar.initLeftBackButton();
					wHeaderBar.initRightMenuButton();
				}
			}
		}
	}

	// Listeners
	@Override
	public void onWidgetsPanelAction(WidgetsPanel widgetsPanel, Widget widget, String actionName, Object params) {
		// Null panels or action names are ignored.
		if (widgetsPanel != null && actionName != null) {
			// Menu actions always push after the home panel without animation, and the menu then
			// closes.
			if (widgetsPanel == m_MenuPanel) {
				processCommandAction(actionName, params, m_HomePanel);
				int commandEntry = getCommandEntry(actionName);
				// The menu closes 100 ms later except for LNDiscovery and LNMessages. The
				// TimerTask runs on a Timer thread, so setMenuOn is passed to
				// Utils.Thread.runOnUiThread instead of being called directly.
				if (commandEntry != CommandEntry.LNDiscovery && commandEntry != CommandEntry.LNMessages) {
					Timer timer = new Timer();
					TimerTask timerTask = new TimerTask() {
						@Override
						public void run() {
							Utils.Thread.runOnUiThread(MainPanel.this, new Runnable() {
								@Override
								public void run() {
									setMenuOn(false);
								}
							});
						}
					};
					timer.schedule(timerTask, 100);
				}

				// track analytics for menu item selection
				if (actionName != null && !actionName.equals(""))
					Analytics.getInstance().send(Analytics.Categories.MENU, Analytics.Actions.MENU_SELECTION,
						new Analytics.Property(Analytics.Properties.MENU_ITEM, actionName));

			}
			else {
				// Actions from any other widgets panel push after that panel with animation, so
				// the new panel sits right above the one that raised it.
				int commandEntryId = getCommandEntry(actionName);
				if (commandEntryId != CommandEntry.Unknown) {
					setCommand(commandEntryId, params, widgetsPanel, true);
				}
			}
		}
	}

	@Override
	public void onFragmentsPanelAction(FragmentsPanel fragmentsPanel, Widget widget, String actionName, Object params) {
		// Actions from fragments panels other than m_HomePanel are ignored.
		if (fragmentsPanel == m_HomePanel) {
			// checklist detection
			if (widget instanceof HomeChecklistWidget && actionName != null) {
				// The bluetooth and location_services checklist items open the system settings
				// instead of a command; other checklist actions go through the normal command
				// path.
				if (actionName.equals("bluetooth")) {
					Device.Bluetooth.openBluetoothSettings();
				}
				else if (actionName.equals("location_services")) {
					Device.Location.openLocationSettings();
				}
				else {
					// handling other action normally
					int commandEntryId = getCommandEntry(actionName);
					if (commandEntryId != CommandEntry.Unknown) {
						setCommand(commandEntryId, params, m_HomePanel, true);
					}
				}
			}
			else {
				// handling other action normally
				int commandEntryId = getCommandEntry(actionName);
				if (commandEntryId != CommandEntry.Unknown) {
					setCommand(commandEntryId, params, m_HomePanel, true);
				}
			}
			
			// track analytics for home actions
			if (actionName != null && !actionName.equals("")) {
				// Checklist items, experience and promo are the only home actions that send
				// analytics.
				if(widget instanceof HomeChecklistWidget) {
					Analytics.getInstance().send(Analytics.Categories.HOME, Analytics.Actions.HOME_CHECKLIST_SELECTION,
						new Analytics.Property(Analytics.Properties.CHECKLIST_ITEM, actionName));
				} 
				else if (actionName.equals("experience")) {
					Analytics.getInstance().send(Analytics.Categories.HOME, Analytics.Actions.HOME_SEAT_UPGRADE);
				}
				else if(actionName.equals("promo")) {
					String promoUrl = null;
					try {
						// A non-JSONObject param or a missing url throws and is swallowed, leaving
						// promoUrl null so no analytics is sent.
						promoUrl = ((JSONObject)params).getString("url");
					} catch(Exception e) {}
					if(promoUrl != null) {
						Analytics.getInstance().send(Analytics.Categories.HOME, Analytics.Actions.HOME_PROMO, 
							new Analytics.Property(Analytics.Properties.PROMO_URL, promoUrl));
					}
				}
			}
		}
	}

	public void pushContentPanelToStack(ContentPanel panel) {
		// Pushes onto the top of the stack, unlike setCommand, which pushes after a given panel.
		if (panel != null && m_ContentPanelStack != null) {
			m_ContentPanelStack.push(panel);
		}
	}

	/**
	 * Shared end-of-slide handling for the menu and drawer animations; subclasses commit their
	 * flag before calling onAnimationEnd here.
	 */
	protected class ContentAnimationListener implements Animation.AnimationListener {
		protected View m_AninationTarger = null;

		protected ContentAnimationListener(View animationTarget) {
			m_AninationTarger = animationTarget;
		}

		public void onAnimationStart(Animation animation) {
			// UI input is switched off through MainActivity for the whole slide and back on in
			// onAnimationEnd.
			MainActivity.getInstance().setEnableUI(false);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) { // UI Thread
			MainActivity.getInstance().setEnableUI(true);
			// Clearing the field lets the next setMenuOn or setGameDayOn start a new slide.
			m_ContentAnimationListener = null;

			// The translation is dropped and doLayout puts the view at its real position, which
			// now reflects the committed flag.
			m_AninationTarger.clearAnimation();
			doLayout();
			invalidate();
		}
	}

	/**
	 * Carries the requested menu state and commits it into m_MenuOn when the slide ends.
	 */
	protected class MenuAnimationListener extends ContentAnimationListener {
		boolean m_MenuOnValue;

		protected MenuAnimationListener(View animationTarget, boolean menuOn) {
			super(animationTarget);
			m_MenuOnValue = menuOn;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Set before super.onAnimationEnd so the relayout there already uses the new menu
			// state.
			m_MenuOn = m_MenuOnValue;
			super.onAnimationEnd(animation);
			// call didAnimateMenu shortly after, on the UI thread
			Timer timer = new Timer();
			// didAnimateMenu runs 100 ms later, passed back to the UI thread since Timer tasks run
			// on their own thread.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							didAnimateMenu(m_MenuOnValue);
						}
					});
				}
			};
			timer.schedule(timerTask, 100);
		}

	}

	/**
	 * Carries the requested drawer state and commits it into m_GameDayOn when the slide ends.
	 */
	protected class GameDayAnimationListener extends ContentAnimationListener {
		protected boolean m_GameDayOnValue;

		protected GameDayAnimationListener(View animationTarget, boolean gameDayOn) {
			super(animationTarget);
			m_GameDayOnValue = gameDayOn;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Set before the relayout in super.onAnimationEnd; didAnimateGameDay follows 100 ms
			// later on the UI thread and may change the header layer mode.
			m_GameDayOn = m_GameDayOnValue;
			super.onAnimationEnd(animation);
			// call didAnimateGameDay shortly after, on the UI thread
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							didAnimateGameDay(m_GameDayOnValue);
						}
					});
				}
			};
			timer.schedule(timerTask, 100);
		}
	}

	/**
	 * Keeps header buttons, analytics page views and the full-screen state in line with whatever
	 * panel is on top of the stack.
	 */
	protected ContentPanelStack.Listener m_ContentPanelStackListener = new ContentPanelStack.Listener() {
		@Override
		public void didPushPanel(ContentPanel contentPanel) {
			if (m_ContentPanelStack != null) {
				// Buttons are set for the pushed panel, which may be lower in the stack than the
				// top when pushed after another panel.
				updateHeaderButtonsOfPanel(contentPanel);
				ContentPanel topPanel = m_ContentPanelStack.getTopPanel();
				if (topPanel != null) {
					Analytics.getInstance().sendLyfecyclePageView(m_ContentPanelStack.getTopPanel().getAnalyticsPanelName());
				}
				// A newly pushed full-screen panel hides the drawer.
				updateGameDayHidden();
			}
		}

		@Override
		public void didPopPanel(ContentPanel contentPanel) {
			// Nothing is sent when the stack has no top panel.
			if (m_ContentPanelStack != null && m_ContentPanelStack.getTopPanel() != null) {
				Analytics.getInstance().sendLyfecyclePageView(m_ContentPanelStack.getTopPanel().getAnalyticsPanelName());
				updateGameDayHidden();
			}
		}

		@Override
		public void didShowPopupPanel(ContentPanel contentPanel) {
			// init back button and clear right button
			HeaderBar headerBar = contentPanel.getHeaderBar();
			// Popup panels get a back button and no right button, so the menu cannot be opened
			// from a popup.
			if (headerBar != null && headerBar instanceof WidgetHeaderBar) {
				WidgetHeaderBar wHeaderbar = (WidgetHeaderBar) headerBar;
				wHeaderbar.initLeftBackButton();
				wHeaderbar.clearRightButton();
			}
		}

		@Override
		public void didHidePopupPanel(ContentPanel contentPanel) {
		}
	};

	/**
	 * Actions from the promo panel push after the home panel; a promo action with a url in its
	 * params is also logged.
	 */
	protected Widget.ActionListener promoPanelListener = new Widget.ActionListener() {
		@Override
		public void onAction(Widget widget, Widget.WidgetAction action) {
			String actionName = action.m_Name;
			JSONObject param = action.m_Params;

			// Goes through the same string-to-command mapping as every other action source.
			processCommandAction(actionName, param, m_HomePanel);

			if (actionName != null && actionName.equals("promo")) {
				String promoUrl = null;
				try {
					promoUrl = action.m_Params.getString("url");
				} catch(Exception e) {}
				if(promoUrl != null) {
					Analytics.getInstance().send(Analytics.Categories.HOME, Analytics.Actions.HOME_PROMO, 
						new Analytics.Property(Analytics.Properties.PROMO_URL, promoUrl));
				}
			}
		}
	};

	/**
	 * Toggles the menu; setMenuOn still ignores it when the config has no menu panel.
	 */
	protected View.OnClickListener m_MenuButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			setMenuOn(!m_MenuOn);
		}
	};

	/**
	 * Attached to the menu-on layer, so a tap on the visible content strip closes the menu.
	 */
	protected View.OnClickListener m_MenuOnLayerListener = new View.OnClickListener() {

		public void onClick(View view) {
			setMenuOn(false);
		}
	};

	/**
	 * Wired to the popover's close button in WelcomePopoverPanel.create.
	 */
	View.OnClickListener m_WelcomePopoverCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeWelcomPopover();
		}
	};

	/**
	 * Passed to GameDayPanel, so a click on its header opens or closes the drawer.
	 */
	protected View.OnClickListener m_GameDayHeaderListener = new View.OnClickListener() {

		public void onClick(View view) {
			setGameDayOn(!m_GameDayOn);
		}
	};

	/**
	 * Safe to call when no popover exists; it then only marks the intro complete.
	 */
	protected void closeWelcomPopover() {
		if (m_WelcomePopoverLayer != null) {
			if (m_WelcomePopoverPanel != null) {
				m_WelcomePopoverLayer.removeView(m_WelcomePopoverPanel);
				m_WelcomePopoverPanel = null;
			}

			m_ContentWrapper.removeView(m_WelcomePopoverLayer);
			m_WelcomePopoverLayer = null;

			invalidate();
		}

		// Closing the popover by either path marks the intro complete, so later launches do not
		// create it again.
		if (!Settings.getInstance().isFirstLaunchIntroComplete()) {
			Settings.getInstance().setFirstLaunchIntroComplete(true);
		}
	}

	/**
	 * Expects params shaped as {"action":{"name":"tickets","params":{...}}}; anything without
	 * action.name is ignored.
	 */
	private void processNavigationRequest(JSONObject params) {
		if (params != null) {
			// params under the action may be absent, in which case a null param is passed on.
			JSONObject action = params.optJSONObject("action");
			if (action != null && action.has("name")) {

				// Extract the action name...
				String name = action.optString("name");

				// Extract the action params... (may be null)
				JSONObject actionParams = action.optJSONObject("params");

				// Close the menu
				setMenuOn(false);

				// Close Drop down panel
				setGameDayOn(false);

				// Navigate...
				processCommandAction(name, actionParams, m_HomePanel);
			}
		}
	}

	/**
	 * Pending push payload as a JSON string; cleared once handled or when parsing fails, and kept
	 * only while its action waits for data.
	 */
	private String m_GCMMessage;

	/**
	 * Replaces any payload still pending and processes the new one at once.
	 */
	public void setGCMMessage(String gcmMessage) {
		m_GCMMessage = gcmMessage;
		processGCMMessage();
	}

	/**
	 * Called from activate, setGCMMessage and the data listeners, so the same payload can be
	 * attempted several times until it is handled.
	 */
	private void processGCMMessage() {

		if (m_GCMMessage != null) {
			try {
				// A string that is not valid JSON throws here and the payload is dropped by the
				// catch below.
				JSONObject jsonGcmMessage = JSONObjectInstrumentation.init(m_GCMMessage);
				String message = jsonGcmMessage.optString("message", null);
				String buttonName = jsonGcmMessage.optString("button_name", null);
				JSONObject action = jsonGcmMessage.optJSONObject("action");
				JSONObject event = jsonGcmMessage.optJSONObject("event");

				// A payload with neither message nor event is dropped silently; one with a message
				// but no event or action is also cleared without any dialog.
				if (message == null && event == null) { // we don't show alert dialog if no message
					return;
				}

				// An event takes precedence: the action and message are then ignored and no dialog
				// is shown.
				if (event != null) {
					processGCMEvent(event);
				}
				else if (action != null) {
					// A false return leaves m_GCMMessage set so a data listener can retry.
					// Example: requires ["tickets"] with ticket status not 2 defers it; when
					// Tickets reaches 2 the dialog shows.
					if (!processGCMAction(message, buttonName, action))
						return; // kept until the data it requires is loaded
				}
			}
			catch (Exception e) {
				// Any failure, including a JSONException from the requires list, discards the
				// payload.
				m_GCMMessage = null;
			}

			// A payload is cleared here once handled.
			m_GCMMessage = null;
		}
	}

	/**
	 * Only the ui_config and environment event names have an effect; any other name is ignored.
	 */
	private void processGCMEvent(JSONObject event) {
		String eventName = event.optString("name");
		// optString returns an empty string rather than null for a missing name, so that case
		// reaches the comparisons and matches neither.
		if (eventName != null) {
			if (eventName.equals("ui_config")) {
				Configs.getInstance().refresh();
			}
			else if (eventName.equals("environment")) {
				MainActivity.getInstance().resetEnvironment();
			}
		}
	}

	/**
	 * Builds the alert first, but shows it only after every required data key is available; the
	 * caller passes a non-null action.
	 */
	private boolean processGCMAction(String message, String buttonName, JSONObject action) throws JSONException {

		AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		messageAlert.setMessage(message);
		messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Dismiss",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		// The requires list is checked in order and the first unavailable key ends the method
		// without showing anything.
		if (action != null) {
			final String actionName = action.optString("name", null);
			final JSONObject params = action.optJSONObject("params");
			JSONArray requires = action.optJSONArray("requires");

			// requires.getString throws JSONException for a non-string entry, which propagates to
			// processGCMMessage and drops the payload.
			if (requires != null && requires.length() > 0) {
				for (int i = 0; i < requires.length(); i++) {
					String require = requires.getString(i);
					if (require != null && !isDataAvailable(require)) {
						// If any listed requirement is not yet at status 2, no dialog is shown for
						// this payload until it is.
						return false; // not show alert if data not available yet
					}
				}
			}

			// The action button appears only with both an action name and a non-empty button name;
			// otherwise the alert has just Dismiss.
			if (actionName != null && buttonName != null && !buttonName.equals("")) {
				messageAlert.setButton(DialogInterface.BUTTON_POSITIVE, buttonName,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							processCommandAction(actionName, params, m_HomePanel);
						}
					});
			}
		}

		messageAlert.show();
		return true;
	}

	/**
	 * Returns false for null; a key matching none of the six names is treated as available.
	 */
	private boolean isDataAvailable(String data) {

		if (data != null) {
			// Each level passes unless the key names this source and the source exists with a
			// status other than 2; names are compared ignoring case, and a missing singleton
			// counts as available.
			if (!data.equalsIgnoreCase("tickets") || (Tickets.getInstance() == null || Tickets.getInstance().getStatus() == 2)) {
				if (!data.equalsIgnoreCase("stadium_orders") || (Stadium.getInstance() == null || Stadium.getInstance().getOrdersStatus() == 2)) {
					if (!data.equalsIgnoreCase("food_pickup_vendors") || (Stadium.getInstance() == null || Stadium.getInstance().getFoodPickupVendorsStatus() == 2)) {
						if (!data.equalsIgnoreCase("food_delivery_vendors") || (Stadium.getInstance() == null || Stadium.getInstance().getFoodDeliveryVendorsStatus() == 2)) {
							if (!data.equalsIgnoreCase("merch_delivery_vendors") || (Stadium.getInstance() == null || Stadium.getInstance().getMerchDeliveryVendorsStatus() == 2)) {
								if (!data.equalsIgnoreCase("game_events") || (GameEvents.getInstance() == null || GameEvents.getInstance().getStatus() == 2)) {
									return true;
								}
							}
						}
					}
				}
			}
		}

		// Reached for null input or when the named source is loaded but not yet at status 2.
		return false;
	}

	// Command IDs
	public static class CommandEntry {
		/**
		 * Integer command ids produced by getCommandEntry and used by setCommand,
		 * createContentPanel and processCustomAction; 0 is the sentinel for an unrecognised
		 * action.
		 */
		public static final int Unknown = 0;
		public static final int Home = 1;
		public static final int Cards = 2;
		public static final int GameCenter = 3;
		public static final int AroundNFL = 4;
		public static final int Videos = 5;
		public static final int Explore = 6;
		public static final int ExploreTopPicks = 7;
		public static final int ExploreStadiumMaps = 8;
		public static final int ExplorePoi = 9;
		public static final int ExploreUser = 10;
		public static final int FoodAndDrink = 11;
		public static final int FoodAndDrinkPickup = 12;
		public static final int FoodAndDrinkDelivery = 13;
		public static final int Merchandise = 14;
		public static final int MerchandisePickup = 15;
		public static final int MerchandiseDelivery = 16;
		public static final int StadiumVendors = 17;
		public static final int StadiumOrders = 18;
		public static final int StadiumOrder = 19;
		public static final int StandMenu = 20;
		public static final int Tickets = 21;
		public static final int Parking = 22;
		public static final int Loyalty = 23;
		public static final int Profile = 24;
		public static final int GuestServices = 25;
		public static final int Navigation = 26;
		public static final int NavigationSeat = 27;
		public static final int PlayVideo = 28;
		public static final int CreditCard = 29;
		public static final int ProfilePicture = 30;
		public static final int ProfileInfo = 31;
		public static final int ProfileOrders = 32;
		public static final int ProfileAccounts = 33;
		public static final int ProfileCreditCard = 34;
		public static final int ProfileSeat = 35;
		public static final int Promo = 36;
		public static final int Browser = 37;
		public static final int WidgetsPanel = 38;
		public static final int WebPanel = 39;
		public static final int Ticket = 40;
		public static final int News = 41;
		public static final int Settings = 42;
		public static final int Experience = 43;
		public static final int DialPhone = 44;
		public static final int SendText = 45;
		public static final int SendEmail = 46;
		public static final int LaunchApp = 47;
		public static final int TrackMe = 48;
		public static final int LNInSeatDelivery = 49;
		public static final int LNExpressPickup = 50;
		public static final int LNUpgradeSeat = 51;
		public static final int LNGetVipExperience = 52;
		public static final int LNConnectTicketMaster = 53;
		public static final int LNFacebook = 54;
		public static final int LNMyTickets = 55;
		public static final int LNFavorites = 56;
		public static final int LNMessages = 57;
		public static final int LNDiscovery = 58;
		public static final int LNScan = 59;
		public static final int LNSearch = 60;
		public static final int LNVenueInfo = 61;
		public static final int LNTransferTickets = 62;
		public static final int LNBuyParking = 63;
		public static final int LNAddTickets = 64;
		public static final int LNSchedule = 65;
		public static final int LNAllowedNotAllowed = 66;
		public static final int LNCreditCardInfo = 67;
		public static final int LNBluetooth = 68;
		public static final int LNLocation = 69;
		public static final int LNDirections = 70;
		public static final int LNTicketBarcode = 71;
		public static final int LNVenues = 72;
		public static final int LNHelp = 73;
		public static final int LNLegal = 74;
		public static final int LNContact = 75;
		public static final int LNMyTicketDetail = 76;
		public static final int Appetize = 77;
		public static final int LocateUser = 78;
		public static final int ReportProblem = 79;
		public static final int SwitchMode = 80;
		public static final int SpecialMode = 81;
		public static final int FirstLaunchIntroComplete = 82;
		public static final int ToggleMenu = 83;
		public static final int UIConfigStates = 84;
	}

	// Interfaces
	public interface GameDayStateListner {
		/**
		 * Implemented by stack panels that need to react to the drawer; only the top panel is
		 * called, before the slide with the requested state and after it with the committed one.
		 */
		public void willAnimateGameDayPanel(boolean gameDayOn); // before animation
		public void didAnimateGameDayPanel(boolean gameDayOn); // after animation
	}

	public interface OrientationClient {
		/**
		 * Returning true from the top stack panel hides the drawer and gives the content the full
		 * height.
		 */
		public boolean getWantsFullScreen();
	}

	// Static Classes
	public static class WelcomePopoverPanel extends BaseView {
		/**
		 * Gutters and button size are in unscaled units and converted with Screen.ddpX or ddpY
		 * when used.
		 */
		protected int m_OuterGutterX = 5;
		protected int m_OuterGutterY = 5;
		/**
		 * Side of the square close button, scaled with ddpY for both width and height.
		 */
		protected int m_CloseButtonSize = 44;
		protected RoundedRectControl m_BackLayer;
		protected ImageView m_BackImageView;
		protected ImageView m_ArrowImageView;
		protected ImageButtonControl m_CloseButton;

		public WelcomePopoverPanel(Context context) {
			super(context);

			m_BackLayer = RoundedRectControl.create(this, 5, Color.WHITE);
			m_BackImageView = Utils.Icon.create(this, R.drawable.popover_back_view);
			m_ArrowImageView = Utils.Icon.create(this, R.drawable.popover_arrow);

			m_CloseButton = ImageButtonControl.create(this, R.drawable.welcome_popover_close_button);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight) {
			int x, y;
			int w, h;

			x = y = 0;
			w = contentWidth;
			h = contentHeight;

			// Arrow
			m_ArrowImageView.measure(0, 0);
			// The arrow is measured at its natural size and centred at the bottom edge of the
			// popover.
			int arrowW = m_ArrowImageView.getMeasuredWidth();
			int arrowH = m_ArrowImageView.getMeasuredHeight();

			// Example: width 1000 and an arrow 40 wide put the arrow at x 480.
			x += (w - arrowW) / 2;
			y += h - arrowH;
			w = arrowW;
			h = arrowH;
			m_ArrowImageView.layout(x, y, x + w, y + h);

			// Back Layer
			x = y = 0;
			w = contentWidth;
			// The rounded background fills everything above the arrow.
			h = Math.max(contentHeight - arrowH, 0);
			m_BackLayer.layout(x, y, x + w, y + h);

			// Back View
			x += Screen.ddpX(m_OuterGutterX);
			// The image is inset by one scaled gutter on every side of the background.
			w = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2, 0);
			y += Screen.ddpY(m_OuterGutterY);
			h = Math.max(h - Screen.ddpY(m_OuterGutterY) * 2, 0);
			m_BackImageView.layout(x, y, x + w, y + h);

			int buttonSize = Screen.ddpY(m_CloseButtonSize);
			// The close button sits ddpX(10) in from the image's top-right corner.
			x += w - Screen.ddpX(10) - buttonSize;
			y += Screen.ddpX(10);
			w = buttonSize;
			h = buttonSize;
			m_CloseButton.layout(x, y, x + w, y + h);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// MainPanel passes a height spec of 0, so contentH is 0 and the fixed-width branch
			// below is the one taken.
			int contentW = MeasureSpec.getSize(widthMeasureSpec);
			int contentH = MeasureSpec.getSize(heightMeasureSpec);

			m_BackImageView.measure(0, 0);
			float imageW = m_BackImageView.getMeasuredWidth();
			float imageH = m_BackImageView.getMeasuredHeight();

			m_ArrowImageView.measure(0, 0);
			int arrowH = m_ArrowImageView.getMeasuredHeight();

			// Height follows the image's aspect ratio. Example: width 1000, a scaled gutter 10 and
			// a 400 by 200 image give 980 * 0.5 = 490, plus one scaled gutter and the arrow
			// height.
			if (contentW > 0) { // width is fixed
				contentH = Math.round((0.0f < imageW ? Math.max(contentW - Screen.ddpX(m_OuterGutterX) * 2, 0) * (imageH / imageW) : 0)) + Screen.ddpY(m_OuterGutterY) + arrowH;
			}
			else if (contentH > 0) { // height is fixed
				// With only a height given, the width is derived the same way from the inverse
				// ratio; with neither, the measured size stays 0 by 0.
				contentW = Math.round((0.0f < imageH ? Math.max(contentH - Screen.ddpY(m_OuterGutterY) * 2 - arrowH, 0) * (imageW / imageH) : 0)) + Screen.ddpX(m_OuterGutterX);
			}

			// An image with zero width or height contributes 0, leaving only the gutter and arrow
			// sizes.
			setMeasuredDimension(contentW, contentH);
		}

		// Factory Methods
		public static WelcomePopoverPanel create(ViewGroup parent, View.OnClickListener closeListener) {
			// Adds the panel to the given parent and wires the close button to the listener passed
			// in, which for MainPanel is m_WelcomePopoverCloseListener.
			WelcomePopoverPanel panel = new WelcomePopoverPanel(parent.getContext());
			parent.addView(panel);

			panel.m_CloseButton.setOnClickListener(closeListener);
			return panel;
		}
	}

}
