/*
 * Drives the app's start-up and main-panel flows end to end under Robolectric: each test launches
 * MainActivity through the inherited helpers (launch, start, command, waitFor) against the backend
 * replacement, then checks panels, dialogs, intents and stored settings. The inherited activity,
 * controller and backend fields are shared by every test, so a test must launch or start before it
 * reads activity. The helpers at the bottom walk only the visible view tree depth-first (views,
 * findWidget), read private fields by reflection (field) and tap widgets, buttons and fields the
 * way a user would, failing with the current screen text when nothing matches.
 */
package com.cynetor.stadium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.startup.EnvironmentsPanel;
import com.cynetor.stadium.ui.startup.OfflinePanel;
import com.cynetor.stadium.ui.startup.StatusPanel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The start-up jobs, from MainActivity against the backend replacement. */
public class StartTest extends AppRun {

    @Test
    public void startShowsTheStatusPanelThenTheMainPanel() {
        chooseEnvironment();
        // The time is taken before launch, so the splash check below also counts the time launch
        // itself takes.
        long launched = System.currentTimeMillis();
        launch(null);
        // A cold start can take longer than the 3 s splash; the main panel may show only after it.
        assertTrue(activity.getMainFrame().getTopPanel() instanceof StatusPanel || System.currentTimeMillis() - launched >= 3000);
        waitFor("the main panel", () -> activity.getMainFrame().getTopPanel() instanceof MainPanel);
        // Even on a slow cold start, the main panel must not appear before 3000 ms have passed
        // since the launch.
        assertTrue("the splash lasts 3 s", System.currentTimeMillis() - launched >= 3000);
        waitForText("Welcome");
    }

    /**
     * Waits by handing waitFor a condition that turns true only once the wall clock passes now
     * plus ms, so whatever waitFor does between its checks keeps running during the pause.
     */
    void pause(long ms) {
        long until = System.currentTimeMillis() + ms;
        waitFor("pause", () -> System.currentTimeMillis() > until);
    }

    // Choose an environment
    @Test
    public void theChosenEnvironmentIsStoredAndTheStartGoesOn() {
        // No environment is chosen beforehand, so the start stops at the environments panel and
        // waits for a pick.
        launch(null);
        waitForPanel(EnvironmentsPanel.class);
        waitForText("LOCAL");
        click("LOCAL");
        // The pick is stored in the default shared preferences under the key "environment" as
        // "Local", not as the "LOCAL" label the button shows.
        assertEquals("Local", PreferenceManager.getDefaultSharedPreferences(activity).getString("environment", null));
        waitFor("the main panel", () -> activity.getMainFrame().getMainPanel() != null);
    }

    @Test
    public void anEnvironmentMissingFromTheListStopsTheStart() {
        // commit() writes synchronously, so the unknown environment is already stored when the
        // launch below reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("environment", "Staging").commit();
        launch(null);
        waitForText("Unable to reach service, check your internet connection and try again");
    }

    // Version gate
    @Test
    public void anOlderAppIsAskedToUpgradeAndTheButtonOpensTheStore() throws Exception {
        // The served list requires 1.10 while the app reports 1.0, which the expected text below
        // shows as an upgrade case.
        serveEnvironments("old", "1.10");
        chooseEnvironment();
        launch(null);
        waitForText("This Stadium app version 1.0 requires an upgrade to Version 1.10 or later.");
        click("Upgrade");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The Upgrade button starts an ACTION_VIEW intent for the store page of the app's own
        // package.
        assertEquals("market://details?id=com.cynetor.stadium", String.valueOf(store.getData()));
        // Waiting past the 3 s splash shows that the start never reaches the main panel while the
        // upgrade gate is up.
        pause(3500);
        assertNull(activity.getMainFrame().getMainPanel());
    }

    /** Serves environments_list.json under /name/ with another required version and points the app at it. */
    void serveEnvironments(String name, String requiredVersion) throws Exception {
        // Edits the parsed environments list in place and changes only the required_version of its
        // "Local" entry.
        JSONObject list = (JSONObject) backend.data("environments_list.json");
        list.getJSONObject("Local").put("required_version", requiredVersion);
        // The path is a regular expression, which is why the dot is escaped, and it answers only
        // under /name/.
        backend.route("GET", "/" + name + "/environments_list\\.json", call -> list);
        // The stadium.backend system property becomes the backend URL followed by the same name,
        // so the route above is the one that answers the list request. System properties are
        // JVM-wide and stay set after this call.
        System.setProperty("stadium.backend", backend.getUrl() + name);
    }

    // Offline
    @Test
    public void offlineShowsTheStoredTicketsAndPassesUntilTheConnectionIsBack() {
        start();
        signInTickets();
        // Tickets must be stored before the first activity is torn down, or the offline start
        // below would have nothing to show.
        waitFor("the stored tickets", () -> Settings.getInstance().getTickets() != null);
        // Destroying the first activity lets the next launch start from scratch, while the stored
        // tickets stay in the Settings singleton.
        controller.pause().stop().destroy();

        network(false);
        launch(null);
        waitForPanel(OfflinePanel.class);
        ContentPanel offline = topPanel();
        // The private lists are read by reflection. Their sizes, 2 ticket passes and 1 parking
        // pass, match what signInTickets signs in to.
        assertEquals(2, ((List<?>) field(offline, "m_TicketPasses")).size());
        assertEquals(1, ((List<?>) field(offline, "m_ParkingPasses")).size());
        assertTrue(screen().contains("Green Lot A"));
        click("Check connection");
        // A connection check made while still offline leaves the offline panel in front.
        assertTrue(topPanel() instanceof OfflinePanel);

        network(true);
        click("Check connection");
        waitFor("the main panel", () -> activity.getMainFrame().getMainPanel() != null);
    }

    @Test
    public void noConnectionAndNothingStoredShowsTheNetworkStatus() {
        // An environment is chosen but no tickets are stored, so an offline start has only the
        // network status to show.
        chooseEnvironment();
        network(false);
        launch(null);
        waitForText("System unavailable\nPlease check your network connection");
    }

    /** Signs in to the ticket account with two tickets and a parking pass for today's event. */
    void signInTickets() {
        // Runs command 21, taps the sign-in action and fills the form with the seeded account. It
        // then polls until Tickets reports status 2 before returning.
        command(21, null);
        action("tickets_signin");
        type("Email or Account ID", "fan@example.com");
        type("Password", "goniners");
        press("Sign In");
        waitFor("the tickets", () -> Tickets.getInstance().getStatus() == 2);
    }

    void network(boolean connected) {
        // The shadow's active network info is what the app sees. It is null for no connection, or
        // a connected Wi-Fi entry otherwise.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // Deep links
    @Test
    public void aParkingLinkOpensTheParkingHome() {
        chooseEnvironment();
        launch(Uri.parse("cynetor://parking"));
        // The parking link must bring the ticket widgets home to the top of the main panel's
        // content stack.
        waitFor("the parking home", () -> activity.getMainFrame().getMainPanel() != null
                && activity.getMainFrame().getMainPanel().getContentPanelStack().getTopPanel() instanceof com.cynetor.stadium.ui.tickets.TicketWidgetsHomePanel);
        // The home's private m_TicketType holds 2, the same value the home-widgets test reads
        // after its parking action.
        assertEquals(2, field(activity.getMainFrame().getMainPanel().getContentPanelStack().getTopPanel(), "m_TicketType"));
    }

    @Test
    public void aProfileLinkOpenedWhileTheAppRunsOpensTheProfile() {
        start();
        // newIntent hands the link to the activity that is already running, instead of starting it
        // again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cynetor://profile")));
        waitFor("the profile", () -> activity.getMainFrame().getMainPanel() != null
                && activity.getMainFrame().getMainPanel().getContentPanelStack().getTopPanel() instanceof com.cynetor.stadium.ui.profile.ProfileHomeWidgetsPanel);
    }

    @Test
    public void aLinkWithAnUnknownHostStaysHome() {
        chooseEnvironment();
        launch(Uri.parse("cynetor://nowhere/x"));
        waitFor("the main panel", () -> activity.getMainFrame().getMainPanel() != null);
        // The pause gives any late navigation time to push a panel. A count of 1 afterwards means
        // the home alone is on the stack.
        pause(500);
        assertEquals(1, activity.getMainFrame().getMainPanel().getContentPanelStack().getPanelCount());
    }

    @Test
    public void aPickedProfilePictureOpensTheProfile() {
        start();
        command(30, null);
        // Command 30 starts a chooser for a result, which the shadow records instead of showing
        // it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Feeds back a picked file as if the user had chosen it. The stored profile picture is
        // then the path of that file URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/me.jpg")));
        assertEquals("/sdcard/me.jpg", Settings.getInstance().getProfilePic());
        waitFor("the profile", () -> activity.getMainFrame().getMainPanel() != null
                && activity.getMainFrame().getMainPanel().getContentPanelStack().getTopPanel() instanceof com.cynetor.stadium.ui.profile.ProfileHomeWidgetsPanel);
    }

    // Main panel
    @Test
    public void theWelcomeIntroLeadsToTheConfiguredHomeAndItsMenu() {
        start();
        waitForText("Get Started");
        MainPanel main = activity.getMainFrame().getMainPanel();
        assertEquals(1, views(main, MainPanel.WelcomePopoverPanel.class).size());
        // While the welcome popover is showing, command 83 leaves the menu closed.
        command(83, null);
        assertEquals(false, field(main, "m_MenuOn"));

        MainPanel.WelcomePopoverPanel popover = views(main, MainPanel.WelcomePopoverPanel.class).get(0);
        ((View) field(popover, "m_CloseButton")).performClick();
        // Tapping the popover's private close button removes it from the view tree and marks the
        // intro as complete.
        assertEquals(0, views(main, MainPanel.WelcomePopoverPanel.class).size());
        assertTrue(Settings.getInstance().isFirstLaunchIntroComplete());

        action("first_launch_intro_complete");
        waitForText("Field Level");
        command(42, null);
        waitForText("GameDay Status:");
        ((ContentPanel.WidgetHeaderBar) topPanel().getHeaderBar()).leftBtn.performClick();
        // The first left header button goes back until only the home is left on the stack.
        waitFor("the home", () -> main.getContentPanelStack().getPanelCount() == 1);
        ((ContentPanel.WidgetHeaderBar) topPanel().getHeaderBar()).leftBtn.performClick();
        // With only the home left, the same header button opens the menu instead.
        waitFor("the menu", () -> Boolean.TRUE.equals(field(main, "m_MenuOn")));
        assertTrue(screenOf(main).contains("Stadium Vendors"));
        // The back key closes an open menu before it does anything else.
        activity.onBackPressed();
        waitFor("the menu closed", () -> Boolean.FALSE.equals(field(main, "m_MenuOn")));
        // With the popover gone, command 83 now opens the menu.
        command(83, null);
        waitFor("the menu", () -> Boolean.TRUE.equals(field(main, "m_MenuOn")));
    }

    // Pushes
    @Test
    public void aPushShowsItsMessageAndItsButtonRunsTheAction() {
        start();
        push("{\"message\":\"Your seat upgrade is ready\",\"button_name\":\"Open\",\"action\":{\"name\":\"settings\"}}");
        // The push must show an alert right away: the negative button reads Dismiss, and the
        // positive one runs the push's action.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Your seat upgrade is ready", String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals("Dismiss", String.valueOf(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText("GameDay Status:");

        push("{\"message\":\"Gates open at 15:30\",\"action\":{\"name\":\"settings\"}}");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gates open at 15:30", String.valueOf(shadowOf(dialog).getMessage()));
        // Without a button_name, the push hides the action button and keeps only the message.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aPushWaitsForTheDataItRequires() {
        start();
        push("{\"message\":\"Your tickets are here\",\"button_name\":\"View\",\"action\":{\"name\":\"tickets\",\"requires\":[\"tickets\"]}}");
        // A push whose action requires tickets shows nothing while no tickets are loaded.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        signInTickets();
        // The held dialog appears once signInTickets has loaded the tickets.
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your tickets are here", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aConfigPushWithoutMessageReloadsTheConfig() {
        start();
        action("first_launch_intro_complete");
        waitForText("Field Level");
        // The special mode is set directly, so the postgame text can come only from the config
        // reload the push triggers.
        Settings.getInstance().setUIConfigSpecialModeValue("postgame");
        push("{\"event\":{\"name\":\"ui_config\"}}");
        waitForText("Thanks for Coming");
    }

    @Test
    public void anEnvironmentPushStartsTheAppAgain() {
        start();
        Object frame = activity.getMainFrame();
        push("{\"message\":\"New environment\",\"event\":{\"name\":\"environment\"}}");
        // An environment push builds a new main frame, which starts over at the status panel.
        assertTrue(activity.getMainFrame() != frame);
        assertTrue(activity.getMainFrame().getTopPanel() instanceof StatusPanel);
        waitFor("the main panel", () -> activity.getMainFrame().getMainPanel() != null);
    }

    @Test
    public void aGameSocketNavigationRequestClosesTheMenuAndRunsItsCommand() throws Exception {
        start();
        action("first_launch_intro_complete");
        waitForText("Field Level");
        String user = User.getInstance().getUserUUID();
        // Waits up to 10000 ms for the app's game socket to connect under this user before pushing
        // through it.
        assertTrue(backend.push.awaitClient(user, 10000));
        MainPanel main = activity.getMainFrame().getMainPanel();
        command(83, null);
        waitFor("the menu", () -> Boolean.TRUE.equals(field(main, "m_MenuOn")));
        backend.push.pushUpdate(user, "navigation", new JSONObject("{\"action\":{\"params\":{}}}"));
        // A navigation request with no action name is ignored, and the menu stays open.
        pause(500);
        assertEquals(true, field(main, "m_MenuOn"));
        backend.push.pushUpdate(user, "navigation", new JSONObject("{\"action\":{\"name\":\"settings\"}}"));
        waitForText("GameDay Status:");
        assertEquals(false, field(main, "m_MenuOn"));
    }

    void push(String message) {
        // The push arrives as an extra of a new intent delivered to the running activity.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_GCM_MESSAGE, message));
        // The condition is already true, the same idiom the taps below use, so the test goes on
        // after waitFor's first check.
        waitFor("the push", () -> true);
    }

    // Settings
    @Test
    public void settingsShowTheIdsAndTheComboSetsTheGameDayStatus() throws Exception {
        start();
        command(42, null);
        waitForText("GameDay Status:");
        String screen = screen();
        assertTrue(screen, screen.contains("Version: 1.0\nEnvironment:\nLocal\nUser:\n" + User.getInstance().getUserUUID()
                + "\nDevice:\n" + User.getDeviceUUID() + "\nToken:\n" + User.getInstance().getUserToken()));
        // The device UUID must not be empty, so the text matched above does not pass on a blank
        // value.
        assertFalse(User.getDeviceUUID().isEmpty());
        assertTrue(screen.contains(EventActivity.getInstance().getStatusText()));

        View combo = views(topPanel(), com.cynetor.stadium.ui.controls.ComboBoxControl.class).get(0);
        combo.performClick();
        // Reaches the list popup through two private fields, the combo's m_Dropdown and then its
        // m_Popup.
        android.widget.ListPopupWindow popup = (android.widget.ListPopupWindow) field(field(combo, "m_Dropdown"), "m_Popup");
        // Position 8 is the ninth entry. The test expects it to set event status 9, both in
        // EventActivity and in Settings.
        popup.performItemClick(8);
        waitFor("the status", () -> EventActivity.getInstance().getStatus() == 9);
        assertEquals(9, Settings.getInstance().getEventStatus());
        assertTrue(screen().contains("Event / Stadium"));
    }

    @Test
    public void switchModeTurnsTheSpecialModeOnAndOff() {
        start();
        action("first_launch_intro_complete");
        waitForText("Field Level");
        command(80, null);
        waitForText("Choose the app mode");
        action("special_mode");
        assertEquals("postgame", Settings.getInstance().UIConfigSpecialModeValue());
        assertEquals("Switched to postgame", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        waitForText("Thanks for Coming");

        command(80, null);
        waitForText("Choose the app mode");
        // The text argument picks the special_mode widget that also shows "Regular", which clears
        // the special mode.
        action("special_mode", "Regular");
        assertNull(Settings.getInstance().UIConfigSpecialModeValue());
        waitForText("Field Level");
    }

    @Test
    public void uiConfigStatesOpen() {
        start();
        command(84, null);
        waitForText("UI Config states");
    }

    // Generic panels
    @Test
    public void theMorePanelAndItsVideos() throws Exception {
        start();
        command(38, new JSONObject("{\"content_source\":\"more\"}"));
        waitForText("Stadium News");
        action("videos");
        waitForText("Videos content goes here;");
    }

    @Test
    public void aWebPanelLoadsItsPageAndItsQrLinkLocatesTheFriend() throws Exception {
        start();
        command(39, null);
        waitForPanel(com.cynetor.stadium.ui.shared.WebPanel.class);
        command(1, null);
        // The page comes from the backend replacement, so the URL the web view loads can be
        // checked exactly.
        String url = backend.getUrl() + "content/find_friend.html";
        command(39, new JSONObject().put("url", url).put("title", "Find Friends"));
        android.webkit.WebView web = views(topPanel(), android.webkit.WebView.class).get(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A random friend UUID makes the track request below match only this test's own request.
        String friend = UUID.randomUUID().toString();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the web view client directly, as a tapped link would reach it.
        client.shouldOverrideUrlLoading(web, "cynetor://locate?user=" + friend);
        waitFor("the track request", () -> backend.push.getReceived().toString().contains("\"track\":{\"user_uuid\":\"" + friend + "\""));
        backend.push.pushUpdate(User.getInstance().getUserUUID(), "user_location", new JSONObject().put("user_uuid", friend)
                .put("display_name", "Pat").put("map_id", "5001").put("x", 620).put("y", 400));
        waitFor("the friend's location", () -> com.cynetor.stadium.data.Tracker.getInstance().getCurrentTrackUserData() != null);
        // The same link, now with the friend's location known, opens the explore maps panel.
        client.shouldOverrideUrlLoading(web, "cynetor://locate?user=" + friend);
        waitForPanel(com.cynetor.stadium.ui.explore.ExploreMapsPanel.class);
    }

    @Test
    public void aPromoListsItsItemsAndRunsTheirActions() throws Exception {
        start();
        command(36, new JSONObject().put("title", "Game Day Deals").put("url", backend.getUrl() + "content/promo.json"));
        waitForText("Game Day Deals");
        // The promo items load after the title, so the wait is for a widget with the parking
        // action.
        waitFor("the promo items", () -> findWidget(topPanel(), "parking", null) != null);
        action("parking");
        waitForPanel(com.cynetor.stadium.ui.tickets.TicketWidgetsHomePanel.class);
    }

    @Test
    public void theBrowserCommandOpensTheLink() throws Exception {
        start();
        command(37, new JSONObject().put("url", "https://www.levisstadium.com/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.levisstadium.com/", String.valueOf(browser.getData()));
    }

    @Test
    public void aBrowserLinkThatNoAppOpensLeavesTheAppRunning() throws Exception {
        start();
        // With activity checking on, the shadow refuses to start an activity that nothing
        // resolves, so the link below finds no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        command(37, new JSONObject().put("url", "nflsunday://game/nfl-1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failed start leaves no recorded intent, and the main panel stays up.
        assertNotNull(activity.getMainFrame().getMainPanel());
    }

    // Home widgets
    @Test
    public void homeWidgetsShowTheEventScoreHighlightsAndAChecklistThatFollowsTheTickets() {
        // System properties are JVM-wide, so clearing this one keeps a value set earlier in the
        // same JVM out of this start.
        System.clearProperty("meridian.location");
        start();
        action("first_launch_intro_complete");
        waitForText("NEXT EVENT\n49ers vs. Seahawks");
        waitForText("2nd Quarter");
        waitForText("Touchdown");
        waitForText("Game Day Checklist\nTickets\nParking Passes\nPayment Method\nMy Information"
                + "\nConnect to Faithful 49\nTrack Me\nBluetooth LE\nLocation Services");
        action("bluetooth");
        // The bluetooth checklist item starts the system Bluetooth settings screen.
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        signInTickets();
        command(1, null);
        waitForText("2 Tickets");
        assertTrue(screen().contains("1 Parking Pass"));
        action("parking");
        waitForPanel(com.cynetor.stadium.ui.tickets.TicketWidgetsHomePanel.class);
        // After the parking action, the home's private m_TicketType is 2, as it is after the
        // parking deep link.
        assertEquals(2, field(topPanel(), "m_TicketType"));
    }

    /**
     * Joins the text of each visible TextView under root in depth-first order, one per line with a
     * trailing newline. Hidden branches are left out because views stops at them.
     */
    String screenOf(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views(root, TextView.class))
            text.append(view.getText()).append('\n');
        return text.toString();
    }

    /** Taps the widget of the screen in front that runs the action. */
    protected void action(String name) {
        action(name, null);
    }

    /** Taps the widget that runs the action and shows the text (any, when null). */
    protected void action(String name, String text) {
        // findWidget returns only a widget that has an action of this name, so the loop below
        // always finds one to click.
        Widget widget = findWidget(topPanel(), name, text);
        if (widget == null)
            fail("no widget with the action " + name + ": " + screen());
        for (Widget.WidgetAction action : widget.getActions())
            if (name.equals(action.m_Name)) {
                // The tap goes to the action's clickable area view, not to the widget itself.
                action.getClickableAreaView().performClick();
                waitFor("the tap", () -> true);
                return;
            }
    }

    /**
     * Fills the first EditText on the top panel whose hint equals the given text. A missing hint
     * reads as "null" through String.valueOf.
     */
    protected void type(String hint, String text) {
        for (android.widget.EditText edit : views(topPanel(), android.widget.EditText.class))
            if (hint.equals(String.valueOf(edit.getHint()))) {
                edit.setText(text);
                return;
            }
        fail("no field \"" + hint + "\" on the screen: " + screen());
    }

    /** Presses the button that shows the text. */
    protected void press(String text) {
        // Labels are matched on their trimmed text, and each one is walked up to its nearest
        // clickable ancestor.
        for (TextView label : views(topPanel(), TextView.class))
            if (text.equals(String.valueOf(label.getText()).trim())) {
                View v = label;
                while (v != null && !v.isClickable() && v.getParent() instanceof View)
                    v = (View) v.getParent();
                // Only a ButtonControl counts as a press. Otherwise the search goes on with the
                // next matching label, and fails if none is left.
                if (v instanceof com.cynetor.stadium.ui.controls.ButtonControl) {
                    v.performClick();
                    waitFor("the press", () -> true);
                    return;
                }
            }
        fail("no button \"" + text + "\": " + screen());
    }

    /**
     * Searches depth-first and returns the outermost match. Hidden or null views, along with
     * everything under them, are skipped.
     */
    static Widget findWidget(View view, String name, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        // With text given, the widget must also contain it, as checked by the base class's
        // findText.
        if (view instanceof Widget && (text == null || findText(view, text) != null))
            for (Widget.WidgetAction action : ((Widget) view).getActions())
                if (name.equals(action.m_Name))
                    return (Widget) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Widget found = findWidget(((ViewGroup) view).getChildAt(i), name, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Collects matches in pre-order. A root that is not VISIBLE yields an empty list even when it
     * is of the type.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return found;
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /**
     * Looks from the object's class up through its superclasses, so a subclass field hides a
     * superclass field of the same name.
     */
    static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // Primitive values come back boxed, so assertEquals(false, field(main,
                // "m_MenuOn")) compares Boolean values.
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        // When no class in the chain declares the name, the call throws with that name as its
        // message.
        throw new IllegalArgumentException(name);
    }
}
