/*
 * Drives the app's navigation, explore, tracking, indoor-location, analytics and Bluetooth
 * game-server features end to end through the running MainActivity, with every outside service
 * answered by the test backend inherited from AppRun. Each test calls start() first, steers the UI
 * with numbered commands, pushes from the backend or taps on visible text, then waits on screen
 * text, the top panel, singleton state or what the backend has recorded. The helpers at the top
 * read events from the backend's analytics sink by action and destination; the helpers at the
 * bottom search the view tree, reach a private server socket by reflection and extract Robolectric
 * shadows. The order of steps inside a test matters, since later commands act on whatever panel or
 * setting the earlier ones left behind.
 */
package com.cynetor.stadium;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cynetor.stadium.data.BluetoothManager;
import com.cynetor.stadium.data.GameServer;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.explore.ExploreMapsPanel;
import com.cynetor.stadium.ui.explore.ExplorePOIsPanel;
import com.cynetor.stadium.ui.explore.ExploreQueryLocationPanel;
import com.cynetor.stadium.ui.explore.ExploreStadiumNavigatePanel;
import com.cynetor.stadium.ui.explore.ExploreUsersPanel;
import com.cynetor.stadium.ui.navigation.NavDestinationsPanel;
import com.cynetor.stadium.ui.navigation.NavRoutesPanel;
import com.cynetor.stadium.ui.navigation.NavSeatPanel;
import com.cynetor.stadium.ui.navigation.NavTransitTimesPanel;
import com.cynetor.stadium.ui.navigation.NavTravelModesPanel;
import com.cynetor.stadium.ui.tickets.ParkingLotPanel;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Navigation, explore, tracking and the background jobs, from
 * MainActivity against the backend replacement.
 */
public class NavigationTest extends AppRun {

    /** A place in downtown San Jose, some 9 mi from the stadium. */
    private static final String ORIGIN = "37.3300,-121.8900";

    private void startFrom(String origin) {
        start();
        // Set only after start() has run and before any navigation command is sent, so the
        // commands that follow see this fixed origin.
        Settings.getInstance().setNavigationStaticOrigin(origin);
    }

    private void popToRoot() {
        activity.getMainFrame().getMainPanel().getContentPanelStack().popToRoot(false);
    }

    /** The first event of the sink with the action and the destination, once it has arrived. */
    private Map<String, String> awaitEvent(String action, String destination) {
        // The lookup runs twice, once inside the wait and once to return, so the map returned is
        // the first match in the sink at the moment of return.
        waitFor(action + " event", () -> event(action, destination) != null);
        return event(action, destination);
    }

    private Map<String, String> event(String action, String destination) {
        // Only events for the current user count, so events left in the sink by other users or
        // earlier runs are passed over.
        for (Map<String, String> e : backend.sink.getEvents("Action_Name", action))
            if (destination.equals(e.get("destination")) && User.getInstance().getUserUUID().equals(e.get("user_id")))
                return e;
        // Null means no matching event has arrived yet, which is what keeps awaitEvent waiting.
        return null;
    }

    // Getting there

    @Test
    public void gettingThereOnFootListsRoutesAndTheirSteps() {
        startFrom(ORIGIN);
        // Command 26 with no parameters starts the flow from its first step, the travel-mode
        // choice.
        command(26, null);
        waitForPanel(NavTravelModesPanel.class);
        click("Walk");
        waitForText("Select Destination");
        // Only the destinations that list the mode: gates and the station, no lots or bike valet
        assertTrue(screen().contains("Gate A") && screen().contains("Great America Station"));
        assertFalse(screen().contains("Green Lot") || screen().contains("Bike Valet"));
        click("Gate A");
        waitForPanel(NavRoutesPanel.class);
        waitForText("Routes to Gate A");
        // The screen text is passed as the failure message, so a failed check shows what was
        // actually displayed.
        assertTrue(screen(), screen().contains("via north then west") && screen().contains("via west then north"));
        // The step text must be hidden until a route is chosen; the next click expands it.
        assertFalse(screen().contains("Turn left"));
        click("via north then west");
        assertTrue(screen(), screen().contains("Walk north") && screen().contains("Turn left, heading west to Gate A"));

        // The request reaches analytics with its travel mode, destination and route count
        Map<String, String> event = awaitEvent("Navigation_Request", "Gate A");
        assertEquals("Walk", event.get("travel_mode"));
        // The analytics sink stores values as strings, so the two routes listed above show up as
        // "2".
        assertEquals("2", event.get("routes"));

        // Clearing the panel stack sends the second request from the root rather than from inside
        // the routes panel.
        popToRoot();
        command(26, null);
        click("Bicycle");
        waitForText("Select Destination");
        click("Bike Valet");
        waitForText("Routes to Bike Valet");
        assertTrue(screen(), screen().contains("via north then west"));
    }

    @Test
    public void transitLeavingNowDepartsFromNow() throws Exception {
        startFrom(ORIGIN);
        command(26, null);
        click("Public Transit");
        waitForPanel(NavTransitTimesPanel.class);
        // Leave Now is chosen, so no time is asked for (the spinners' own settling must not
        // switch the choice to "Depart At")
        for (int i = 0; i < 5; i++)
            waitFor("the picker to settle", () -> true);
        assertFalse(screen(), screen().contains("Today"));
        // Taken before Continue, so any departure the app computes from the moment of the click is
        // at or after this instant.
        long now = System.currentTimeMillis();
        click("Continue");
        waitForText("Select Destination");
        click("Gate F");
        waitForText("Routes to Gate F");
        assertTrue(screen(), screen().contains("via Orange Line") && screen().contains("via ACE Train"));

        // Matches the first "start - end" pair such as "7:05pm - 7:40pm"; group 1 is the
        // departure.
        Matcher times = Pattern.compile("(\\d+:\\d\\d[ap]m) - (\\d+:\\d\\d[ap]m)").matcher(screen());
        assertTrue(screen(), times.find());
        Calendar departure = Calendar.getInstance();
        Calendar clock = Calendar.getInstance();
        // SimpleDateFormat's "a" expects "PM", hence the upper-casing; the parsed date is a 1970
        // date, so only its hour and minute are copied into today's calendar below.
        clock.setTime(new SimpleDateFormat("h:mma", Locale.US).parse(times.group(1).toUpperCase(Locale.US)));
        departure.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        departure.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        // Seconds are set to 59 so a departure in the current minute still counts as at or after
        // now.
        departure.set(Calendar.SECOND, 59);
        // A time shown for just after midnight parses onto today's date; for example, at 11:50pm a
        // departure of 12:05am becomes today 00:05, about 23.75 hours back, so it is moved to
        // tomorrow.
        if (departure.getTimeInMillis() < now - 12 * 3600000L)
            departure.add(Calendar.DATE, 1);
        assertTrue("departs at " + times.group(1) + ", before now " + new Date(now), departure.getTimeInMillis() >= now);

        click("via Orange Line");
        assertTrue(screen(), screen().contains("Orange Line towards Great America Station") && screen().contains("Walk east to Gate F"));
    }

    @Test
    public void drivingOpensTheParkingLotMap() {
        startFrom(ORIGIN);
        command(26, null);
        click("Drive");
        waitForText("Select Destination");
        assertTrue(screen().contains("Green Lot") && screen().contains("Blue Lot"));
        // Driving lists only the lots, so a destination of another kind must be absent.
        assertFalse(screen().contains("Main entrance"));
        click("Blue Lot");
        waitForPanel(ParkingLotPanel.class);
        waitForText("Parking Lot Directions");
    }

    @Test
    public void navigationRequestsSkipWhatTheyGiveAndFailWithoutAnOrigin() throws Exception {
        // No origin setting and no device location
        start();
        command(26, null);
        // With neither a stored origin nor a device location, the request stops with this message
        // instead of showing destinations.
        waitForText("Failed to retrieve current location");

        // A request pushed over the game socket, with a mode and an origin, goes straight to the
        // destinations
        String me = User.getInstance().getUserUUID();
        // A push is only delivered once this user's game socket is connected, so it is awaited
        // first.
        waitFor("the game socket", () -> backend.push.isConnected(me));
        backend.push.pushUpdate(me, "navigation", new JSONObject("{\"action\": {\"name\": \"navigation\", \"params\": "
                + "{\"travel_mode\": 4, \"origin\": \"" + ORIGIN + "\"}}}"));
        waitForPanel(NavDestinationsPanel.class);
        waitForText("Bike Valet");
        // Transit without a time asks for one; with one it does not
        command(26, new JSONObject("{\"travel_mode\": 2, \"origin\": \"" + ORIGIN + "\"}"));
        waitForPanel(NavTransitTimesPanel.class);
        // The departure time is three hours ahead, given in epoch milliseconds (3 * 3600000).
        command(26, new JSONObject("{\"travel_mode\": 2, \"transit_time_type\": 2, \"transit_time\": "
                + (System.currentTimeMillis() + 3 * 3600000L) + ", \"origin\": \"" + ORIGIN + "\"}"));
        waitForPanel(NavDestinationsPanel.class);
        click("Great America Station");
        waitForText("Routes to Great America Station");
        assertTrue(screen(), screen().contains("via ACE Train"));
    }

    // To my seat

    @Test
    public void toMySeatRoutesToTheSeatsAisle() {
        start();
        // Waits until getPOIStatus returns 2 before sending the seat command.
        waitFor("the POIs", () -> Stadium.getInstance().getPOIStatus() == 2);
        // Without a seat, the seat is asked for
        command(27, null);
        waitForText("Please enter a section or suite");
        // (closed once it has finished opening)
        waitFor("the seat panel", () -> {
            if (activity.getMainFrame().getPopupPanel() != null)
                activity.getMainFrame().closePopupPanel();
            return topPanel() instanceof NavSeatPanel;
        });

        // A seat whose aisle is not among the POIs
        Stadium.getInstance().setSeat(new Seat("Upper", "302", "1", "1", "302L", "aisle-302L", "seat-302-1-1"));
        waitForText("Error occured with the seat information.");

        // The seat is changed to one in the club level: the route replaces the error
        Stadium.getInstance().setSeat(new Seat("Club", "203", "3", "7", "203L", "aisle-203L", "seat-203-3-7"));
        // (?s) lets "." span line breaks, since the screen text has several lines.
        waitFor("the arrival time", () -> screen().matches("(?s).*\\d+ Min Arrival.*"));
        // The reluctant prefix stops at the first number followed by " Min Arrival", so "12 Min
        // Arrival" gives 12.
        int minutes = Integer.parseInt(screen().replaceAll("(?s).*?(\\d+) Min Arrival.*", "$1"));
        assertTrue(screen(), minutes > 0);
        assertFalse(screen(), screen().contains("Error occured"));
    }

    // Explore, and a route to a place in the stadium

    @Test
    public void exploreListsPlacesByLevelAndRoutesToThem() throws Exception {
        start();
        command(6, null);
        waitForText("Stadium Maps");
        // The explore home's "Food" entry
        command(9, new JSONObject().put("category", "Food"));
        waitForPanel(ExplorePOIsPanel.class);
        waitForText("Gridiron Grill");
        assertTrue(screen(), screen().contains("Field Level") && screen().contains("Club Kitchen") && screen().contains("Club Level"));
        // A restroom must not appear in the food list.
        assertFalse(screen().contains("Restrooms 104"));
        click("Club Kitchen");
        waitForPanel(ExploreStadiumNavigatePanel.class);
        waitFor("the arrival time", () -> screen().matches("(?s).*\\d+ Min Arrival.*"));
        Map<String, String> event = awaitEvent("Explore_Request", "Club Kitchen");
        // The explore request is reported with the outcome of the route computation.
        assertEquals("Stadium routes succeeded", event.get("status"));

        // Top picks
        popToRoot();
        command(7, null);
        waitForText("Field Level");
        // Selects the entry at index 1 of the first list found under the top panel, which brings
        // up the picks checked below.
        findList(topPanel()).setSelection(1);
        waitForText("Gridiron Grill");
        // Nearest first, levels in the order of their nearest pick
        assertTrue(screen(), screen().contains("Gridiron Grill\n0 min\nRed Zone Brews\n1 min\nGuest Services\n2 min\nLEVEL\nClub Level\nClub Kitchen"));
        click("Red Zone Brews");
        waitForPanel(ExploreStadiumNavigatePanel.class);
        waitFor("the arrival time", () -> screen().matches("(?s).*\\d+ Min Arrival.*"));
    }

    @Test
    public void withoutALocationTheRouteAsksWhereYouAre() throws Exception {
        // An empty location setting leaves the app with no indoor position, which is what sends
        // the route to the ask-where-you-are panel.
        System.setProperty("meridian.location", "");
        start();
        command(9, new JSONObject().put("category", "Restrooms"));
        waitForText("Restrooms 104");
        click("Restrooms 104");
        waitForPanel(ExploreQueryLocationPanel.class);
        waitForText("Unable to determine your location.");
    }

    @Test
    public void stadiumMapsShowTheLocationsLevelAndSwitchLevels() {
        start();
        // Command 8 needs the maps loaded, so it is sent only once the map list exists.
        waitFor("the maps", () -> Meridian.getInstance().getMaps() != null);
        command(8, null);
        waitForPanel(ExploreMapsPanel.class);
        waitForText("Field Level");
        // The levels button opens the levels list; picking one shows that map
        for (int i = 0; i < topPanel().getChildCount(); i++)
            if (topPanel().getChildAt(i) instanceof android.widget.ImageView && topPanel().getChildAt(i).isClickable())
                topPanel().getChildAt(i).performClick();
        waitForText("CHOOSE A LEVEL");
        // The levels list marks the level of the current location.
        assertTrue(screen(), screen().contains("Field Level\nYou are here"));
        // (the list may lay its rows out again after the first pass, so the tap is repeated
        // until the list closes)
        waitFor("the club level map", () -> {
            // Taps only while the list is still on top; once the maps panel is back, the tap stops
            // and the check decides.
            if (!(topPanel() instanceof ExploreMapsPanel))
                click("Club Level");
            return topPanel() instanceof ExploreMapsPanel && screen().contains("Club Level");
        });
    }

    // Track me and locate a user

    @Test
    public void trackMeSharesTheLocationAndLocateUserFollowsIt() throws Exception {
        start();
        String me = User.getInstance().getUserUUID();
        // Sharing and later location requests go over the game socket, so the test waits for it
        // first.
        waitFor("the game socket", () -> backend.push.isConnected(me));

        // Without a profile, tracking is refused
        command(48, null);
        // Declared final so the wait below can read it inside its lambda.
        final AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must have a user profile in order to be tracked.", shadowOf(refused).getMessage().toString());
        // The negative button declines, and tracking must stay off afterwards.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the dialog to close", () -> !refused.isShowing());
        assertFalse(Tracker.getInstance().isOn());

        // commit() writes synchronously, so the flag is in place before the command is sent again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("my_info_filled", true).commit();
        command(48, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This allows other people to locate your location.", shadowOf(dialog).getMessage().toString());
        // Accepting the consent dialog is what turns tracking on and starts sharing the location.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("tracking on", () -> Tracker.getInstance().isOn());
        waitFor("the shared location", () -> backend.push.getLocation(me) != null);
        // The shared location carries the map of the device's position at this point.
        assertEquals("5001", backend.push.getLocation(me).optString("map_id"));

        // Locate: an empty code does nothing; this user's own code follows it
        command(10, null);
        waitForPanel(ExploreUsersPanel.class);
        // An empty code does not move on: the users panel is still on top straight after the
        // click.
        click("Locate");
        assertTrue(topPanel() instanceof ExploreUsersPanel);
        EditText code = findEdit(topPanel());
        code.setText(me);
        click("Locate");
        waitForPanel(ExploreMapsPanel.class);
        waitFor("the tracked user's location", () -> Tracker.getInstance().getCurrentTrackUserData() != null);
        // The 0.01 delta allows for float rounding of the map x coordinate.
        assertEquals(620f, Tracker.getInstance().getCurrentTrackUserData().getMapX(), 0.01);

        // The user moves: a location request from the server brings the new place
        System.setProperty("meridian.location", "5002,900,420");
        waitFor("the new location", () -> Meridian.getInstance().getLocation() != null
                && "5002".equals(Meridian.getInstance().getLocation().getMap().getId()));
        // The device must report the new map before the request is pushed, so the reply carries
        // 5002.
        backend.push.pushRequest(me, "user_location");
        waitFor("the move", () -> "5002".equals(Tracker.getInstance().getCurrentTrackUserData().getMapId()));

        // Back on the users panel, the user last located can be shown on the map of their level
        activity.getMainFrame().getMainPanel().getContentPanelStack().pop(false);
        waitForPanel(ExploreUsersPanel.class);
        waitForText("Show on Map");
        click("Show on Map");
        waitForPanel(ExploreMapsPanel.class);
        waitForText("Club Level");
    }

    // Indoor location

    /** The sink's Meridian_Location_Changed events to the point "x,y,map". */
    private int moves(String point) {
        int n = 0;
        for (Map<String, String> e : backend.sink.getEvents("Action_Name", "Meridian_Location_Changed"))
            if (String.valueOf(e.get("meridian_current_location")).startsWith(point))
                n++;
        return n;
    }

    private void moveTo(String mapId, int x, int y) {
        // The setting is "map,x,y"; the wait ends only when the reported point has the new x, so
        // callers can rely on the move having been seen.
        System.setProperty("meridian.location", mapId + "," + x + "," + y);
        waitFor("the move to " + x, () -> Meridian.getInstance().getLocation() != null
                && Meridian.getInstance().getLocation().getPoint().x == x);
    }

    @Test
    public void indoorLocationReportsEachMoveOnceAlsoAfterARestart() {
        start();
        waitFor("the maps", () -> Meridian.getInstance().getMaps() != null);
        moveTo("5000", 401, 400);
        // Waits until getLocationType reports PARKING_LOT for this point on map 5000.
        waitFor("the parking location type", () -> Meridian.getInstance().getLocationType() == Meridian.LocationType.PARKING_LOT);
        waitFor("the move event", () -> moves("401.000000,400.000000,5000") > 0);

        // The environment changed on the server: the app starts over with new data sources
        activity.getMainFrame().getMainPanel().setGCMMessage("{\"message\": \"Updated\", \"event\": {\"name\": \"environment\"}}");
        waitFor("the main panel", () -> activity.getMainFrame().getMainPanel() != null && Meridian.getInstance().getMaps() != null);
        moveTo("5001", 733, 400);
        waitFor("the stadium location type", () -> Meridian.getInstance().getLocationType() == Meridian.LocationType.STADIUM);
        waitFor("the move event", () -> moves("733.000000,400.000000,5001") > 0);
        // Gives the app a hundred more waits in which a duplicate report could arrive, so the
        // count below shows the move was reported once after the restart.
        for (int i = 0; i < 100; i++)
            waitFor("more reports", () -> true);
        assertEquals(1, moves("733.000000,400.000000,5001"));

        // A campaign that fires is reported to the venue with this user and device
        activity.sendBroadcast(new Intent(CampaignBroadcastReceiver.ACTION).setPackage(activity.getPackageName())
                .putExtra(CampaignBroadcastReceiver.EXTRA_TITLE, "Welcome").putExtra(CampaignBroadcastReceiver.EXTRA_MESSAGE, "Hi"));
        String me = User.getInstance().getUserUUID();
        // Triggers are filtered by this user, so triggers from other users or earlier runs do not
        // satisfy the check.
        waitFor("the campaign trigger", () -> backend.venue.getCampaignTriggers().stream().anyMatch(t -> me.equals(t.optString("user"))));
        JSONObject trigger = backend.venue.getCampaignTriggers().stream().filter(t -> me.equals(t.optString("user"))).findFirst().get();
        assertEquals("venue-app", trigger.optString("app_id"));
        assertEquals(User.getDeviceUUID(), trigger.optString("device_id"));

        // A malformed setting is a location error: the status turns Failed
        System.setProperty("meridian.location", "5001");
        waitFor("the failure", () -> Meridian.getInstance().getStatus() == Meridian.Status.Failed);
    }

    // Analytics

    @Test
    public void analyticsEventsQueuedBeforeTheEnvironmentReachTheSink() throws Exception {
        // Taken before start() so the splash view of this run can be told apart from older ones.
        OffsetDateTime started = OffsetDateTime.now();
        start();
        // The splash page view is queued before any environment names the sink
        waitFor("the splash page view", () -> backend.sink.getEvents("page_name", "Splash").stream()
                .anyMatch(e -> !OffsetDateTime.parse(e.get("_time")).isBefore(started.minusSeconds(1)) && "null".equals(e.get("user_id"))));
        Map<String, String> available = null;
        waitFor("the location event", () -> !backend.sink.getEvents("Action_Name", "Meridian_Location_Available").isEmpty());
        // The loop keeps overwriting, so the last event for this user in the sink is the one
        // checked.
        for (Map<String, String> e : backend.sink.getEvents("Action_Name", "Meridian_Location_Available"))
            if (User.getInstance().getUserUUID().equals(e.get("user_id")))
                available = e;
        assertNotNull(available);
        assertEquals("Meridian", available.get("Category"));
        assertEquals("1", available.get("meridian_bluetooth"));
        // Sent events leave the queue
        waitFor("an empty queue", () -> queued() == 0);
    }

    private long queued() {
        File db = activity.getDatabasePath("splunk.db");
        // Opened read-only and closed by try-with-resources, so the app's own handle to the file
        // is left alone; the file must already exist, or openDatabase throws.
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(d, "splunk");
        }
    }

    // Bluetooth game server

    @Test
    public void bluetoothGameServerAnswersAClientAndListensAgainAfterIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = org.robolectric.shadow.api.Shadow.extract(adapter);
        // The adapter is enabled and the peer bonded before start(), so the server finds them both
        // when it starts.
        shadowAdapter.setEnabled(true);
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowAdapter.setBondedDevices(new HashSet<>(Arrays.asList(peer)));
        start();
        GameServer server = GameServer.getInstance();
        // Two clients in turn check that the server listens again after the first one leaves.
        for (int client = 1; client <= 2; client++) {
            // Each pass waits for a server socket again, since the next client can only connect
            // once the server is listening once more.
            waitFor("the listening socket", () -> serverSocket(server) != null);
            ShadowBluetoothServerSocket listening = org.robolectric.shadow.api.Shadow.extract(serverSocket(server));
            BluetoothSocket socket = listening.deviceConnected(peer);
            waitFor("the connection", server::isConnected);
            ShadowBluetoothSocket shadowSocket = org.robolectric.shadow.api.Shadow.extract(socket);

            // A masked ping from the client is answered with a pong of the same payload
            byte[] payload = ("ping " + client).getBytes(StandardCharsets.UTF_8);
            byte[] mask = {1, 2, 3, 4};
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x89);
            // The payload "ping 1" is 6 bytes, so this byte is 0x80 | 6 = 0x86; a 7-bit length
            // only holds payloads under 126 bytes, which these are.
            frame.write(0x80 | payload.length);
            frame.write(mask);
            for (int i = 0; i < payload.length; i++)
                frame.write(payload[i] ^ mask[i % 4]);
            shadowSocket.getInputStreamFeeder().write(frame.toByteArray());
            shadowSocket.getInputStreamFeeder().flush();

            DataInputStream in = new DataInputStream(shadowSocket.getOutputStreamSink());
            // The reply must open with the pong opcode byte.
            assertEquals(0x8A, in.readUnsignedByte());
            int length = in.readUnsignedByte();
            // The mask bit of the length byte tells whether four mask bytes come before the
            // payload; the low seven bits give the payload length.
            byte[] answerMask = new byte[(length & 0x80) != 0 ? 4 : 0];
            in.readFully(answerMask);
            byte[] answer = new byte[length & 0x7F];
            in.readFully(answer);
            // Unmasking runs only when a mask was sent; an unmasked reply is compared as read.
            for (int i = 0; i < answer.length && answerMask.length > 0; i++)
                answer[i] ^= answerMask[i % 4];
            assertEquals("ping " + client, new String(answer, StandardCharsets.UTF_8));

            // The client leaves
            shadowSocket.getInputStreamFeeder().close();
            waitFor("the disconnection", () -> !server.isConnected());
        }
    }

    private static BluetoothServerSocket serverSocket(GameServer server) {
        try {
            // The field is looked up on BluetoothManager, so the server object must be a
            // BluetoothManager for field.get to work; it is null until the server is listening.
            Field field = BluetoothManager.class.getDeclaredField("m_ServerSocket");
            field.setAccessible(true);
            return (BluetoothServerSocket) field.get(server);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of forcing a checked exception on the
            // caller's lambda.
            throw new AssertionError(e);
        }
    }

    private static android.widget.ListView findList(android.view.View view) {
        // Depth-first search in child order: returns the first ListView found, or null if there is
        // none.
        if (view instanceof android.widget.ListView)
            return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView found = findList(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static EditText findEdit(android.view.View view) {
        // Same depth-first search for the first EditText; null if the tree has none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        // Gives the dialog's Robolectric shadow, through which the message of the dialog is read.
        return org.robolectric.shadow.api.Shadow.extract(dialog);
    }
}
