/*
 * Robolectric tests that start the app through the inherited launch helpers and drive its data
 * singletons against the in-process backend: login and OAuth signing, config, events, tickets,
 * parking, stands, menus, cart and orders, the game feed and the analytics queue. Each test
 * changes state in the backend's stores or pushes an update through its socket, then polls with
 * waitFor until the singleton reached through getInstance reflects it. The helper call sends
 * signed requests through the app's own request queue, so they are signed the way the app signs
 * them. The environment server must be installed before the app is launched and is stopped after
 * each test. Listeners added during a test are held in a list on the test instance.
 */
package com.cynetor.stadium;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.OfflineData;
import com.cynetor.stadium.data.ParkingLotPrice;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.ParkingLotsOrders;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Cart;
import com.cynetor.stadium.data.stadium.Menu;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Product;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import backend.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data jobs: the data classes as MainActivity creates and activates them,
 * driven through their own calls against the backend replacement, then the rules and error paths
 * they rest on.
 */
public class DataTest extends AppRun {

    /**
     * Environment server started by serveEnvironment; it stays null in tests that keep the
     * backend's own environment list.
     */
    private HttpServer m_EnvServer;
    /**
     * Holds every listener added through listen, so each one stays reachable for the whole test
     * however the source stores it.
     */
    private final List<Object> m_Listeners = new ArrayList<>();

    /**
     * Stops the environment server with no delay, so its port and thread do not carry over into
     * the next test.
     */
    @After
    public void tearDown() {
        if (m_EnvServer != null)
            m_EnvServer.stop(0);
    }

    // Login, token validation and the OAuth header

    @Test
    public void deviceLoginSignsWithItsTokenAndASecondStartValidatesIt() throws Exception {
        // start and the singletons come from the base class; every later check depends on the
        // login status reaching 2 first.
        start();
        User user = User.getInstance();
        waitFor("login", () -> user.getStatus() == 2);
        String uuid = user.getUserUUID();
        String token = user.getUserToken();
        // The token and uuid must already be in the default preferences, which is where the next
        // launch reads them from.
        assertEquals(token, pref("user_token"));
        assertEquals(uuid, pref("user_uuid"));
        // The backend's profile holds the device guid that was sent at login, so the backend
        // stored the value the app reported.
        assertEquals(User.getDeviceUUID(), backend.users.profile(uuid).getString("device_guid"));
        waitFor("the profile", () -> user.getProfileInfo() != null);
        assertEquals(uuid, user.getProfileInfo().getUUID());
        // No card has been saved in this test, so the profile load leaves the card empty.
        assertNull(user.getCreditCard());

        // Before login the app key alone signs; after it, the user's token and secret.
        Environments.Environment env = Environments.getInstance().getEnvironment();
        // The query parameters are part of the signature base, so a URL that has a query exercises
        // the parameter normalisation.
        String url = env.getStadiumHost() + "stands.json?product_type=Food&service_type=Concessions&exclude_menu=true";
        // The app provider builds a header with no user token, and assertSigned checks its
        // signature with the consumer secret alone.
        String appHeader = user.getAppAuthProvider().getAuthorizationHeader("GET", url, null, null);
        assertFalse(appHeader.contains("oauth_token="));
        assertSigned(appHeader, "GET", url, env.getOAuthConsumerSecret(), "");
        // The user provider adds oauth_token, and the signing key also takes the stored user
        // secret.
        String userHeader = user.getUserAuthProvider().getAuthorizationHeader("POST", url, null, null);
        assertTrue(userHeader.contains("oauth_token=\"" + token + "\""));
        assertSigned(userHeader, "POST", url, env.getOAuthConsumerSecret(), pref("user_secret"));

        // A second start validates the stored token instead of asking for a new one.
        controller.pause().stop().destroy();
        // The relaunch reads the stored token instead of logging in again, so the uuid and token
        // must be the same as before.
        launch(null);
        waitFor("the main panel", () -> activity.getMainFrame().getMainPanel() != null);
        User again = User.getInstance();
        // A launch creates a fresh User singleton, so the equal values come from storage and not
        // from the object in memory.
        assertNotSame(user, again);
        assertEquals(2, again.getStatus());
        assertEquals(token, again.getUserToken());
        assertEquals(uuid, again.getUserUUID());
    }

    @Test
    public void queryNamesThatStartOtherNamesAreSignedInNameOrder() throws Exception {
        // This uses the same login path as the test above, because only a user header is checked
        // here.
        start();
        User user = User.getInstance();
        waitFor("login", () -> user.getStatus() == 2);
        // "product" sorts before "product-type" by name, though "-" sorts before "=".
        Environments.Environment env = Environments.getInstance().getEnvironment();
        // Names in the query are deliberately not in sorted order, so the header is correct only
        // if the app sorts the parameters itself.
        String url = env.getStadiumHost() + "stands.json?product-type=Food&product=Concessions";
        String header = user.getUserAuthProvider().getAuthorizationHeader("GET", url, null, null);
        // assertSigned sorts by name with a TreeMap, so "product" comes before "product-type".
        // Sorting whole "name=value" strings would put "product-type=Food" first, because '-' is
        // 0x2D and '=' is 0x3D.
        assertSigned(header, "GET", url, env.getOAuthConsumerSecret(), pref("user_secret"));
    }

    @Test
    public void aRefusedStoredTokenFailsValidationAndIsReported() {
        // The nanoTime suffix keeps the uuid unique, so awaitEvent cannot match an event sent by
        // an earlier test.
        String uuid = "gone-" + System.nanoTime();
        // commit writes synchronously, so the preferences are in place before launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_token", "revoked").putString("user_secret", "s").putString("user_uuid", uuid).commit();
        // The environment is chosen before launch, so validation runs against the backend, which
        // rejects this token.
        chooseEnvironment();
        launch(null);
        // Status 4 is the value a refused stored token ends in, which differs from the 3 reached
        // by an unreachable host in the next test.
        waitFor("the validation", () -> User.getInstance().getStatus() == 4);
        waitForText("Authentication failed");
        assertFalse(User.getInstance().isLoggedIn());
        // GameEvents stays at status 0, so a failed validation does not go on to load events.
        assertEquals(0, GameEvents.getInstance().getStatus());
        Map<String, String> event = awaitEvent("User_Verification_Failed", "user_id", uuid);
        assertEquals("401", event.get("user_response_code"));
    }

    @Test
    public void unreachableHostsFailTheConfigAndTheLoginWithNoResponseCode() throws Exception {
        // Both hosts point at a port where no server is listening, so each request fails without
        // any HTTP response.
        String dead = "http://localhost:" + deadPort() + "/";
        serveEnvironment("ui_config_host", dead, "secure_user_host", dead);
        // Events from earlier tests stay in the sink, so the count is taken first and the wait
        // looks for growth past it.
        int before = backend.sink.getEvents("Action_Name", "User_Authorization_Failed").size();
        chooseEnvironment();
        launch(null);
        waitFor("the config", () -> Configs.getInstance().getStatus() == 3);
        assertNull(Configs.getInstance().getConfig());
        waitFor("the login", () -> User.getInstance().getStatus() == 3);
        waitForText("(config)");
        // The last event in the list is the newest one, and its response code must be
        // Http.NoResponse because no status line ever arrived.
        waitFor("the analytics event", () -> backend.sink.getEvents("Action_Name", "User_Authorization_Failed").size() > before);
        List<Map<String, String>> events = backend.sink.getEvents("Action_Name", "User_Authorization_Failed");
        assertEquals(String.valueOf(Http.NoResponse), events.get(events.size() - 1).get("user_response_code"));
    }

    // Config

    @Test
    public void configLoadsForTheLocationAndModeAndAFailedReloadKeepsIt() throws Exception {
        // The config is expected to be fetched for the current UI mode and location settings.
        start();
        Configs configs = Configs.getInstance();
        waitFor("the config", () -> configs.getStatus() == 2);
        // Until the intro is complete, the environment's intro mode applies.
        assertEquals("Welcome", heading(configs.getConfig()));
        assertFalse(configs.getConfig().isHasMenuPanel());

        Settings.getInstance().setFirstLaunchIntroComplete(true);
        Settings.getInstance().setUIConfig("pre_show");
        // The old config object is kept so the wait can tell the reload apart by reference,
        // because refresh builds a new Config.
        Configs.Config intro = configs.getConfig();
        configs.refresh();
        waitFor("the pre_show config", () -> configs.getConfig() != intro && configs.getStatus() == 2);
        assertEquals("Pre-Game", heading(configs.getConfig()));
        assertTrue(configs.getConfig().isHasMenuPanel());
        Configs.ConfigImageSpec image = configs.getConfig().getImageSpec("food_home_inseat_delivery_tout");
        // The expected URL shows that a relative image path is resolved against the backend URL,
        // while an absolute URL comes back unchanged.
        assertEquals(0.5, image.getHeightRatio(), 1e-9);
        assertEquals(backend.getUrl() + "img/food_home_inseat_delivery_tout.png", image.getAbsoluteUrl());
        assertEquals("http://cdn.example.com/a.png", configs.getConfig().getConfigEntryUrl("http://cdn.example.com/a.png"));

        // The special mode value only takes effect on the next load, which the pushed ui_config
        // update triggers.
        Settings.getInstance().setUIConfigSpecialModeValue("postgame");
        Configs.Config preShow = configs.getConfig();
        // A config push reloads it.
        backend.push.pushUpdate(User.getInstance().getUserUUID(), "ui_config", null);
        waitFor("the postgame config", () -> configs.getConfig() != preShow);
        assertEquals("Thanks for Coming", heading(configs.getConfig()));

        // A reload the server can't answer keeps the config it had.
        Configs.Config postgame = configs.getConfig();
        // Every status change is recorded in order so the wait can see the failed reload go
        // through 1 and then come back to 2.
        List<Integer> statuses = new ArrayList<>();
        listen(configs, new DataActivity.Listener() {
            @Override
            public void onStatusChanged() {
                statuses.add(configs.getStatus());
            }
        });
        // The server has no config for this name, so the reload fails.
        Settings.getInstance().setUIConfig("no/such");
        configs.refresh();
        // The condition needs a 2 recorded after the first 1, meaning the status returned once the
        // failed load had started.
        waitFor("the failed reload", () -> statuses.indexOf(1) >= 0 && statuses.lastIndexOf(2) > statuses.indexOf(1));
        assertEquals(2, configs.getStatus());
        // The reference is compared, so the config that was kept is the same object and was not
        // rebuilt.
        assertTrue(configs.getConfig() == postgame);
    }

    // Events

    @Test
    public void eventsLoadInDateOrderWithTheirTeamsAndUtcTimes() throws Exception {
        // The events are expected to come back sorted by date regardless of the order the backend
        // serves them in.
        start();
        GameEvents events = GameEvents.getInstance();
        waitFor("the events", () -> events.getStatus() == 2);
        List<String> uuids = new ArrayList<>();
        for (GameEvents.GameEvent e : events.getList())
            uuids.add(e.getEventUUID());
        assertEquals(List.of("ev-ari", "ev-sea", "ev-la", "ev-cup"), uuids);
        assertEquals("ev-sea", events.getNextEvent().getEventUUID());

        // The lookup is given an upper-case uuid on purpose, so getEvent must match regardless of
        // case.
        GameEvents.GameEvent sea = events.getEvent("EV-SEA");
        assertTrue(sea.isNFL());
        assertEquals("SEA", sea.getAwayTeam().getAbbreviation());
        assertEquals("SF", sea.getHomeTeam().getAbbreviation());
        assertTrue(sea.isSingleLogo());
        GameEvents.GameEvent cup = events.getEvent("ev-cup");
        assertTrue(cup.isSoccer());
        // The cup event has no away team, and its logo URL is still filled from a configured
        // image.
        assertNull(cup.getAwayTeam());
        assertEquals(backend.getUrl() + "img/explore_top_picks_tout.png", cup.getUrlAwayTeamLogo());
        assertFalse(cup.isSingleLogo());
        // The UTC time and the local date and time name the same moment.
        for (GameEvents.GameEvent e : events.getList())
            assertEquals(e.getEventUUID(), e.getEventDate().getTime(), e.getEventDateUTC().getTime(), 3600000);

        // A kickoff at noon UTC.
        GameEvents.GameEvent noon = new GameEvents.GameEvent(new JSONObject().put("event_uuid", "ev-noon")
                .put("event_type", "NFL").put("utc_datetime", "2026-10-04 12:05:00"));
        // Formatting in UTC gives back the clock time that was given, which shows utc_datetime is
        // parsed as UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2026-10-04T12:05", iso.format(noon.getEventDateUTC()));
    }

    // Tickets

    @Test
    public void ticketsOfTheLinkedAccountLoadRefreshTheirBarcodesAndAreKeptForOffline() throws Exception {
        start();
        waitFor("login", () -> User.getInstance().getStatus() == 2);
        waitFor("the events", () -> GameEvents.getInstance().getStatus() == 2);
        Tickets tickets = Tickets.getInstance();
        // A unique email means the backend has no account for it until createTicketAccount creates
        // one.
        String email = "data" + System.nanoTime() + "@example.com";

        // An email whose account isn't linked yet: the load fails.
        tickets.setTMUserEmail(email);
        // Setting the email starts a load, and without a linked account that load ends at status 3
        // with no list.
        waitFor("the failed load", () -> tickets.getStatus() == 3);
        assertNull(tickets.getList());

        createTicketAccount(email);
        JSONArray own = backend.tickets.getAccountByEmail(email).getJSONArray("tickets");
        // ticket gives every entry a fresh barcode, so the five tickets added here can be told
        // apart.
        own.put(ticket("ev-sea", "GAME-SEA-W7", "GAME", "104", 5));
        own.put(ticket("ev-sea", "GAME-SEA-W7", "GAME", "104", 6));
        own.put(ticket("ev-sea", "PARK-SEA-W7", "PARKING", "BLU 12", 3).put("lot_display_name", "BLU 12 East"));
        // The transfer fields mark this ticket as being transferred, and isTransfering reports
        // that further down.
        own.put(ticket("ev-la", "GAME-LA-W8", "GAME", "202", 9).put("transfer_status", "I").put("active_transfer_batch", "77"));
        JSONObject disabled = ticket("ev-sea", "GAME-SEA-W7", "GAME", "104", 7).put("disabled_at", "2026-09-02T12:00:00Z");
        // validated_at is removed so that disabled_at is what sets this ticket apart from the
        // others.
        disabled.remove("validated_at");
        own.put(disabled);
        tickets.refresh();
        waitFor("the tickets", () -> tickets.getStatus() == 2);

        // The disabled ticket is dropped; the rest match their events.
        assertEquals(4, tickets.getList().size());
        GameEvents.GameEvent sea = GameEvents.getInstance().getEvent("ev-sea");
        GameEvents.GameEvent la = GameEvents.getInstance().getEvent("ev-la");
        assertEquals(2, tickets.getTicketsCount(Tickets.Ticket.Type.Game, sea, Tickets.Ticket.TicketState.VALID));
        assertEquals(1, tickets.getTicketsCount(Tickets.Ticket.Type.Park, sea, Tickets.Ticket.TicketState.VALID));
        assertEquals(1, tickets.getTicketsCount(Tickets.Ticket.Type.Game, la, Tickets.Ticket.TicketState.VALID));
        Tickets.Ticket pass = tickets.getTicketsList(Tickets.Ticket.Type.Park, sea, Tickets.Ticket.TicketState.VALID).get(0);
        assertEquals(Tickets.Ticket.ParkingLotType.Blue, pass.getParkingLotType());
        // The lot name "BLU 12" gives the lot type Blue, and the section comes from the display
        // name after its first word.
        assertEquals("12 East", pass.getParkingLotSection());
        assertTrue(tickets.getTicketsList(Tickets.Ticket.Type.Game, la, Tickets.Ticket.TicketState.VALID).get(0).isTransfering());
        // The next event is SEA, whose two game tickets and one parking pass make 3.
        assertEquals(3, tickets.getNextEventList().size());
        Map<String, String> retrieve = awaitEvent("Ticket_Retrieve", "ticket_email", email, "ticket_response_code", "200");
        String counts = retrieve.get("ticket_events_counts");
        // The counts string lists each event as "event_uuid=… tickets_count=… parkings_count=…",
        // and LA has no parking pass.
        assertTrue(counts, counts.contains("event_uuid=ev-sea tickets_count=2 parkings_count=1"));
        assertTrue(counts, counts.contains("event_uuid=ev-la tickets_count=1 parkings_count=0"));

        // Refreshed barcodes replace the old ones.
        Set<String> old = barcodes(tickets.getList());
        // The list reference is kept so the wait notices when refreshTicketsBarcodes installs a
        // new list.
        Tickets.List loaded = tickets.getList();
        tickets.refreshTicketsBarcodes();
        waitFor("the new barcodes", () -> tickets.getList() != loaded && tickets.getStatus() == 2);
        Set<String> fresh = barcodes(tickets.getList());
        assertEquals(4, fresh.size());
        // disjoint shows that no barcode from before the refresh survived it.
        assertTrue(java.util.Collections.disjoint(old, fresh));
        assertNotNull(tickets.getTicket(tickets.getList().get(0).getBarcode()));

        // The next event's tickets are kept for offline use, barcodes and states included.
        List<OfflineData.OfflineTicket> offline = OfflineData.getInstance().getTickets();
        // Only tickets for the next event are kept offline, the same three counted just above.
        assertEquals(3, offline.size());
        for (OfflineData.OfflineTicket t : offline) {
            // Offline tickets are tied back to online ones by barcode, which is unique for each
            // ticket.
            Tickets.Ticket online = tickets.getTicket(t.getBarcode());
            assertNotNull(t.getBarcode(), online);
            assertEquals(online.getBarcodeType(), t.getBarcodeType());
            assertEquals(Tickets.Ticket.TicketState.VALID, t.getTicketState());
            assertEquals(online.getColor(), t.getColor());
            assertEquals("ev-sea", t.getGameEvent().getEventUUID());
            assertEquals(online.getSeat().getSeat(), t.getSeat().getSeat());
        }
    }

    @Test
    public void aTicketWithoutAnEventUuidIsKeptForOfflineWithItsEvent() throws Exception {
        start();
        waitFor("login", () -> User.getInstance().getStatus() == 2);
        waitFor("the events", () -> GameEvents.getInstance().getStatus() == 2);
        // This needs a fresh account, so only the two tickets added below are present.
        String email = "nouuid" + System.nanoTime() + "@example.com";
        createTicketAccount(email);
        JSONArray own = backend.tickets.getAccountByEmail(email).getJSONArray("tickets");
        JSONObject noUuid = ticket("ev-sea", "GAME-SEA-W7", "GAME", "104", 5);
        // Without event_uuid only the event name and the other fields are left to link this ticket
        // to its event.
        noUuid.remove("event_uuid");
        own.put(noUuid);
        own.put(ticket("ev-sea", "GAME-SEA-W7", "GAME", "104", 6));
        Tickets tickets = Tickets.getInstance();
        tickets.setTMUserEmail(email);
        waitFor("the tickets", () -> tickets.getStatus() == 2);

        List<OfflineData.OfflineTicket> offline = OfflineData.getInstance().getTickets();
        assertEquals(2, offline.size());
        for (OfflineData.OfflineTicket t : offline)
            assertEquals("ev-sea", t.getGameEvent().getEventUUID());
    }

    // Parking

    @Test
    public void parkingEventsAndABoughtPassBecomeAnOrderAndAParkingTicket() throws Exception {
        start();
        waitFor("login", () -> User.getInstance().getStatus() == 2);
        ParkingLots lots = ParkingLots.getInstance();
        waitFor("the parking events", () -> lots.getStatus() == 2);
        // The parking list is ordered like the events, leaving out ev-ari, the one with no
        // parking.
        assertEquals(List.of("ev-sea", "ev-la", "ev-cup"), new ArrayList<>(lots.getList()));
        // The uuid is given in upper case, so lot counts are looked up regardless of case.
        assertEquals(1, lots.getLotsCount("EV-CUP"));

        String email = "park" + System.nanoTime() + "@example.com";
        createTicketAccount(email);
        Tickets.getInstance().setTMUserEmail(email);
        // Buying a pass needs a saved card and a linked ticket account, so both are set up before
        // the order is placed.
        saveCard();
        assertEquals("Visa ****1111", User.getInstance().getCreditCard().toString());

        String access = Environments.getInstance().getEnvironment().getAccessHost();
        // The available lots are fetched straight from the access host, just as a panel would
        // fetch them.
        ParkingLotPrice.List prices = ParkingLotPrice.List.fromJSON(call(Request.Method.GET, access + "events/ev-cup/available_lots", null).getObject());
        ParkingLotPrice blue = null;
        // The loop keeps the last entry whose uuid is lot-blue, so blue stays null if no such lot
        // is offered.
        for (ParkingLotPrice p : prices)
            if (p.getLotUUID().equals("lot-blue"))
                blue = p;
        assertEquals(50f, blue.getPrice(), 0.001);
        assertEquals(Tickets.Ticket.ParkingLotType.Blue, blue.getParkingLotType());
        String body = new JSONObject().put("event_uuid", "ev-cup").put("lot_uuid", blue.getLotUUID())
                .put("price_code", blue.getPriceCode()).toString();
        // The pass order posts the event, lot and price code of the chosen lot.
        assertEquals(200, call(Request.Method.POST, access + "parking_pass_orders", body).getResponseCode());

        ParkingLotsOrders orders = ParkingLotsOrders.getInstance();
        orders.refresh();
        // The order list may briefly show an older state, so the wait also needs exactly one
        // order.
        waitFor("the pass orders", () -> orders.getStatus() == 2 && orders.getOrders() != null && orders.getOrders().size() == 1);
        ParkingLotsOrders.ParkingLotsOrder order = orders.getOrders().get(0);
        assertEquals("ev-cup", order.getEventUUID());
        assertEquals(blue.getName(), order.getLotName());
        assertEquals("GB", order.getPriceCode());
        assertEquals(email, order.getTMEmail());

        // The backend's "tickets" push reloads the tickets, with the pass among them.
        GameEvents.GameEvent cup = GameEvents.getInstance().getEvent("ev-cup");
        // No refresh is called here; the count can only reach 1 after the backend pushes its
        // tickets update.
        waitFor("the parking ticket", () -> Tickets.getInstance().getTicketsCount(Tickets.Ticket.Type.Park, cup, Tickets.Ticket.TicketState.VALID) == 1);
        Tickets.Ticket pass = Tickets.getInstance().getTicketsList(Tickets.Ticket.Type.Park, cup, Tickets.Ticket.TicketState.VALID).get(0);
        assertEquals(Tickets.Ticket.ParkingLotType.Blue, pass.getParkingLotType());
        // The pass carries its seat number, and it must equal the seat number of the order that
        // created it.
        assertEquals(order.getSeatNum(), pass.getSeat().getSeat());
    }

    // Stadium: stands, sections, menus, cart, orders

    @Test
    public void standsJoinTheirPlacesSectionsLoadAndTheSeatBringsDeliveryStands() throws Exception {
        start();
        Stadium stadium = Stadium.getInstance();
        // Stands, points of interest and sections load separately, so every status has to be 2
        // before their results are combined.
        waitFor("the stands", () -> stadium.getStatus() == 2 && stadium.getPOIStatus() == 2 && stadium.getSectionsStatus() == 2
                && stadium.getFoodPickupVendors() != null && stadium.getMerchPickupVendors() != null);
        assertEquals(Set.of("st-grill", "st-brew", "st-club"), uuids(stadium.getFoodPickupVendors()));
        assertEquals(Set.of("st-shop"), uuids(stadium.getMerchPickupVendors()));
        // Delivery vendors depend on the seat, and none is set yet.
        assertNull(stadium.getFoodDeliveryVendors());
        Stand grill = stadium.getVendor("st-grill");
        // The stand takes its section and name from the point of interest with the same uuid.
        assertEquals(stadium.getStandPOI("st-grill").getSection(), grill.getSection());
        assertEquals(stadium.getStandPOI("st-grill").getName(), grill.getName());
        Stand.List food = stadium.getFoodPickupVendors();
        // Neighbouring pairs are compared without regard to case, so food pickup stands must be in
        // non-decreasing category order.
        for (int i = 1; i < food.size(); i++)
            assertTrue(food.get(i - 1).getCategory().compareToIgnoreCase(food.get(i).getCategory()) <= 0);

        // The expected order of the levels shows that sections keep the order the backend lists
        // them in.
        assertEquals(List.of("Field", "Club", "Upper"), new ArrayList<>(stadium.getSections().keySet()));
        assertEquals("Club", stadium.getSections().getSectionLevel("203"));
        assertNull(stadium.getSections().getSectionLevel("999"));

        // A seat in a served aisle brings the delivery stands; one in an unserved aisle, none.
        stadium.setSeat(new Seat("Field", "101", "3", "4", "101L", "aisle-101L", "seat-101-3-4"));
        waitFor("the delivery stands", () -> stadium.getFoodDeliveryVendors() != null && stadium.getMerchDeliveryVendors() != null);
        assertEquals(Set.of("st-seat-food"), uuids(stadium.getFoodDeliveryVendors()));
        assertEquals(Set.of("st-seat-merch"), uuids(stadium.getMerchDeliveryVendors()));
        assertEquals("101L", Seat.fromJSONString(Settings.getInstance().getUserStadiumSeat()).getAisle());
        stadium.setSeat(new Seat("Upper", "301", "1", "1", "301L", "aisle-301L", "seat-301-1-1"));
        // An aisle that no stand serves yields an empty list, which is not the same as null.
        waitFor("no delivery stands", () -> stadium.getFoodDeliveryVendors() != null && stadium.getFoodDeliveryVendors().isEmpty());
        // A null seat clears the delivery stands and the stored seat right away, with no wait
        // needed.
        stadium.setSeat(null);
        assertNull(stadium.getFoodDeliveryVendors());
        assertNull(Settings.getInstance().getUserStadiumSeat());

        // A stand's menus: the pickup menu, its variants and modifiers; the delivery menu's fee.
        Menu grillMenu = menu("st-grill", Stand.Type.Pickup);
        assertEquals("sm-grill", grillMenu.getStandMenuUuid());
        assertEquals(0.09f, grillMenu.getTaxRate(), 1e-6);
        assertNull(grillMenu.getServiceFeeProduct());
        // Modifiers are priced on their own: the chili dog costs 9.00, and cheese adds 1.00 per
        // unit.
        Product chili = grillMenu.getProduct("mi-hotdog-chili");
        assertEquals(9.0f, chili.getPrice(), 1e-6);
        assertEquals(1.0f, chili.getProductInfo().getProductModifiers().get("mi-mod-cheese").getPrice(), 1e-6);
        // The grill has no delivery menu, so getMenu returns null for that type.
        assertNull(menu("st-grill", Stand.Type.Delivery));
        Menu seatMenu = menu("st-seat-food", Stand.Type.Delivery);
        // Delivery menus carry a service fee product, and the cart adds it to every order.
        assertEquals("mi-fee-food", seatMenu.getServiceFeeProduct().getMenuItemUuid());
        assertEquals(2, seatMenu.getAlcoholLimit());

        // The service type is the menu's own; uses_qr_code decides only without one.
        Menu.List menus = Menu.List.fromJSON(new JSONArray("[{\"service_type\": \"Concessions\", \"uses_qr_code\": false},"
                + " {\"uses_qr_code\": false}]"));
        // The first entry has service_type Concessions and is taken as Pickup, even though
        // uses_qr_code is false.
        assertEquals("Concessions", menus.getMenu(Stand.Type.Pickup).getServiceTypeName());
        // The second entry has no service type, and with uses_qr_code false it is taken as
        // Delivery.
        assertNull(menus.getMenu(Stand.Type.Delivery).getServiceTypeName());
        Order order = Order.fromJSON(new JSONObject("{\"service_type\": \"Concessions\", \"uses_qr_code\": false}"));
        // In the order too, the named service type decides Pickup despite uses_qr_code being
        // false.
        assertEquals(Stand.Type.Pickup, order.getVendorType());
    }

    @Test
    public void cartTotalsAndTheOrderBodyAgreeWithTheOrderTheServerPrices() throws Exception {
        // A card must be saved because the order is posted with payment_type credit_card.
        start();
        waitFor("login", () -> User.getInstance().getStatus() == 2);
        saveCard();
        Stadium stadium = Stadium.getInstance();
        Seat seat = new Seat("Field", "102", "5", "2", "102L", "aisle-102L", "seat-102-5-2");
        // The seat loads the delivery stands, and the cart needs one of them.
        stadium.setSeat(seat);
        waitFor("the delivery stand", () -> stadium.getFoodDeliveryVendors() != null && !stadium.getFoodDeliveryVendors().isEmpty());
        Menu menu = menu("st-seat-food", Stand.Type.Delivery);
        Cart cart = new Cart();
        cart.setMenu(menu);
        cart.setStand(stadium.getFoodDeliveryVendors().get(0));

        Product hotdog = menu.getProduct("mi-hotdog");
        cart.setProductQuantity(hotdog, 2);
        // Index 0 puts cheese on the first of the two hot dogs only.
        cart.toggleModifier("mi-mod-cheese", hotdog, 0);
        cart.setProductQuantity(menu.getProduct("mi-popcorn"), 1);
        assertEquals(3, cart.getTotalQuantity());
        // 2 x 7.50, cheese 1.00 on one, popcorn 6.00, the delivery fee 5.00.
        assertEquals(27.0f, cart.getTotalPrice(), 0.001);

        // Beer is limited to 2 a menu: a third is refused.
        Product beer = menu.getProduct("mi-dbeer-lager");
        cart.setProductQuantity(beer, 3);
        // A quantity over the limit leaves the beer at 0 instead of clamping it to 2.
        assertEquals(0, cart.getQuantityForProduct(beer));
        cart.setProductQuantity(beer, 2);
        assertTrue(cart.isAlcoholLimitReached());
        // The beer is cleared so the order body and the totals below hold only the hot dogs and
        // the popcorn.
        cart.setProductQuantity(beer, 0);

        JSONObject body = cart.toJSON();
        assertEquals("sm-seat-food", body.getString("stand_menu_uuid"));
        JSONArray items = body.getJSONArray("order_menu_items");
        // modifiers has one entry per unit: the first hot dog has cheese and the second is empty.
        // The fee item is appended last.
        assertEquals("[{\"menu_item_uuid\":\"mi-hotdog\",\"quantity\":2,\"modifiers\":[[{\"menu_item_uuid\":\"mi-mod-cheese\"}],{}]},"
                + "{\"menu_item_uuid\":\"mi-popcorn\",\"quantity\":1},{\"menu_item_uuid\":\"mi-fee-food\",\"quantity\":1}]", items.toString());
        // The seat, email and payment type are added here, the way the cart panel completes the
        // body before posting it.
        body.put("seat", seat.toJSON()).put("email", "fan@example.com").put("payment_type", "credit_card");
        Http.ObjectQueryResponse posted = call(Request.Method.POST, stadiumHost() + "v2/orders.json", body.toString());
        assertEquals(201, posted.getResponseCode());
        Order order = Order.fromJSON(posted.getObject());
        assertEquals(2, order.getVendorType());
        assertEquals(Order.State.Submitted, order.getOrderState());
        assertEquals(3, order.getTotalQuantity());
        // The server adds tax to the cart total: 27.00 × (1 + rate). The 0.006 tolerance allows
        // for rounding to cents.
        assertEquals(cart.getTotalPrice() * (1 + menu.getTaxRate()), order.getTotalPrice(), 0.006);
        assertEquals(cart.getTotalPrice(), order.getTotalPrice() - order.getTax(), 0.001);

        // Updating the order starts from a cart with its content: the same total and body.
        Cart update = new Cart();
        update.setMenu(menu);
        update.setStand(cart.getStand());
        // setOrderContent rebuilds the quantities and modifiers from the order, fee included, so
        // the total and the items match the first cart.
        update.setOrderContent(order);
        assertEquals(3, update.getTotalQuantity());
        assertEquals(cart.getTotalPrice(), update.getTotalPrice(), 0.001);
        assertEquals(items.toString(), update.toJSON().getJSONArray("order_menu_items").toString());
    }

    @Test
    public void ordersFollowTheServerStatesAndLeaveTheCardsOnceExpired() throws Exception {
        start();
        Stadium stadium = Stadium.getInstance();
        // placePickupOrder returns the order as parsed from the server's 201 response.
        Order placed = placePickupOrder();
        String uuid = placed.getOrderUuid();
        assertEquals(1, placed.getVendorType());
        assertNotNull(placed.getQrCodeData());

        // Each change the server pushes reloads the orders.
        waitFor("the new order", () -> stadium.getOrder(uuid) != null);
        assertTrue(stadium.getOrder(uuid).isOpen());
        assertEquals(1, stadium.getTodayOrders().size());
        // The backend pushes each state change it is given, and the app reloads its orders in
        // response.
        backend.stadium.setOrderState(uuid, "bumped");
        waitFor("the bumped order", () -> state(uuid) == Order.State.Bumped);
        // The display text depends on both the state and the vendor type.
        assertEquals("Being Prepared", Order.State.toDisplayString(Order.State.Bumped, stadium.getOrder(uuid).getVendorType()));
        backend.stadium.setOrderState(uuid, "closed_by_admin");
        waitFor("the cancelled order", () -> state(uuid) == Order.State.OrderCancelled);
        Order cancelled = stadium.getOrder(uuid);
        // closed_by_admin maps to OrderCancelled, which is completed and failed at once.
        assertTrue(cancelled.isCompleted() && cancelled.isFailed() && !cancelled.isOpen());
        assertEquals("Order Cancelled", Order.State.toDisplayString(cancelled.getOrderState(), 1));
        // A cancelled order that is still visible stays in the pickup cards.
        assertEquals(1, stadium.getOrders().getPickupCardOrders().size());

        // Past its visibility the order stays in the list but leaves the cards.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Moving order_visible_until a minute into the past makes the order expired on its next
        // load.
        backend.stadium.getOrder(uuid).put("order_visible_until", iso.format(new Date(System.currentTimeMillis() - 60000)));
        // The same state is set again only to make the backend push and trigger a reload.
        backend.stadium.setOrderState(uuid, "closed_by_admin");
        // The check that the order is not the cancelled one means a reload has happened, not just
        // a state already seen.
        waitFor("the expired order", () -> stadium.getOrder(uuid) != null && stadium.getOrder(uuid) != cancelled && stadium.getOrder(uuid).isExpired());
        assertEquals(1, stadium.getOrders().size());
        assertEquals(0, stadium.getOrders().getCardOrdersCount());
        assertEquals(0, stadium.getOrders().getPickupCardOrders().size());
    }

    @Test
    public void withoutThePushSocketTheOrdersArePolled() throws Exception {
        // With the notify host unreachable the push socket never connects, so orders can arrive
        // only by polling.
        serveEnvironment("notify_host", "http://localhost:" + deadPort() + "/");
        start();
        Stadium stadium = Stadium.getInstance();
        String uuid = placePickupOrder().getOrderUuid();
        assertNotEquals(2, Game.getInstance().getSocketStatus());
        // No push arrives: the next poll (10 s while the socket is down) brings the order, then its change.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        waitFor("the polled order", () -> stadium.getOrder(uuid) != null);
        backend.stadium.setOrderState(uuid, "bumped");
        // A second idle is needed because each poll happens only once per interval.
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        waitFor("the polled change", () -> state(uuid) == Order.State.Bumped);
    }

    // Game feed

    @Test
    public void theGameFeedIsParsedAndFollowsTheSocket() throws Exception {
        start();
        Game game = Game.getInstance();
        // The game info, the two summaries and the recent plays arrive separately, so all of them
        // must be present.
        waitFor("the game feed", () -> game.getStatus() == 2 && game.getGameInfo() != null && game.getSummary() != null
                && game.getSummary2() != null && game.getRecentPlays() != null);
        // The backend sees the socket for this user, and pushes further down are sent through it.
        assertTrue(backend.push.isConnected(User.getInstance().getUserUUID()));
        assertEquals("ev-sea", game.getGameInfo().getEventUuid());
        assertEquals("SF", game.getGameInfo().getHomeTeam().getAbbreviation());
        assertTrue(game.getGameInfo().getHomeTeam().getHomeTeam());
        assertFalse(game.getGameInfo().getVisitingTeam().getHomeTeam());
        JSONObject summary = (JSONObject) backend.venue.game("game_summary");
        assertEquals(summary.getInt("quarter"), game.getSummary().getQuarter());
        assertEquals(summary.getJSONObject("home").getInt("score"), game.getSummary().getHomeScore());
        assertEquals(summary.getJSONObject("visiting").getInt("score"), game.getSummary().getVisitingScore());
        // Every summary field is compared with the JSON the backend serves, including the
        // home_posession spelling.
        assertEquals(summary.getBoolean("home_posession"), game.getSummary().getHomePosession());
        assertEquals(summary.getString("yardline"), game.getSummary().getYardLine());
        JSONArray plays = (JSONArray) backend.venue.game("recent_plays");
        assertEquals(plays.length(), game.getRecentPlays().size());
        assertEquals(plays.getJSONObject(0).getString("guid"), game.getRecentPlays().get(0).getGuid());

        // Pushed frames: the clock, a play in progress (reloads the plays), an unknown update.
        AtomicInteger inProgress = new AtomicInteger();
        listen(game, new Game.Listener() {
            @Override
            public void onPlayInProgress() {
                inProgress.incrementAndGet();
            }
        });
        // pushClock sends the game clock as "5" and the play clock as "25".
        backend.push.pushClock("5", "25");
        waitFor("the clock", () -> game.getClock() != null && "25".equals(game.getClock().getPlayClock()));
        // The game clock arrives as " :05", so the app pads the seconds to two digits and prefixes
        // " :".
        assertEquals(" :05", game.getClock().getGameClock());
        Game.Plays before = game.getRecentPlays();
        // An unknown game_data value is sent first; frames are handled in order, so a listener
        // call or a status change from it would show in the checks below.
        backend.push.push(User.getInstance().getUserUUID(), new JSONObject("{\"update\":{\"game_data\":\"no_such_data\"}}"));
        backend.push.pushGameData("play_in_progress");
        // play_in_progress both calls the listener and reloads the plays. Exactly one call shows
        // the unknown frame triggered nothing.
        waitFor("the reloaded plays", () -> inProgress.get() == 1);
        assertNotSame(before, game.getRecentPlays());
        assertEquals(plays.length(), game.getRecentPlays().size());
        assertEquals(2, game.getStatus());
    }

    // Analytics

    @Test
    public void analyticsEventsWaitInSQLiteUntilTheSinkCanBeReached() throws Exception {
        // The analytics port points at a closed port, so sending fails and the events stay queued
        // in SQLite.
        JSONObject local = serveEnvironment("splunk_port", deadPort());
        start();
        waitFor("login", () -> User.getInstance().getStatus() == 2);
        Analytics analytics = Analytics.getInstance();
        // The unique text lets queued and the sink find this event alone.
        String first = "queued-" + System.nanoTime();
        analytics.send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_MANUAL_SCAN,
                new Analytics.Property(Analytics.Properties.TICKET_BARCODE, first));
        waitFor("the queued event", () -> queued(first));
        // Status 3 is what Analytics shows while events are waiting in its queue.
        assertEquals(3, analytics.getStatus());
        assertTrue(backend.sink.getEvents("ticket_barcode", first).isEmpty());

        // The environment names the sink again: the next event takes the queue along.
        synchronized (local) {
            local.put("splunk_port", backend.sink.getPort());
        }
        // The environment update push makes the app reload its environment, which now has the
        // working port.
        backend.push.pushUpdate(User.getInstance().getUserUUID(), "environment", null);
        waitFor("the new environment", () -> Environments.getInstance().getEnvironment().getSplunkPort() == backend.sink.getPort());
        String second = "sent-" + System.nanoTime();
        analytics.send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_MANUAL_SCAN,
                new Analytics.Property(Analytics.Properties.TICKET_BARCODE, second));
        // Once the second event is sent, the sink must also have the first one, the queued event
        // sent along with it.
        waitFor("both events", () -> !backend.sink.getEvents("ticket_barcode", second).isEmpty());
        Map<String, String> sent = backend.sink.getEvents("ticket_barcode", first).get(0);
        assertEquals("Tickets", sent.get("Category"));
        assertEquals(User.getInstance().getUserUUID(), sent.get("user_id"));
        List<Map<String, String>> all = backend.sink.getEvents();
        // The queued event reaches the sink before the one that released it.
        assertTrue(all.indexOf(sent) < all.indexOf(backend.sink.getEvents("ticket_barcode", second).get(0)));
        // Events leave SQLite only after they have been sent, so the queue empties last.
        waitFor("the emptied queue", () -> !queued(first) && !queued(second));
        assertEquals(2, analytics.getStatus());
    }

    // Helpers

    private static String pref(String key) {
        // The same default preferences file that User writes its token, secret and uuid to.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    private static String heading(Configs.Config config) throws Exception {
        // The path is content panel home, then heading, then title, then text; getJSONObject
        // throws if any of them is missing.
        return config.getContentPanel("home").getJSONObject("heading").getJSONObject("title").getString("text");
    }

    /**
     * The listener is stored before it is added, so it is already held when its first callback
     * runs.
     */
    private void listen(DataActivity source, DataActivity.Listener listener) {
        m_Listeners.add(listener);
        source.addListener(listener);
    }

    /** Logs in, saves a card and orders two garlic fries at the grill, as the cart panel posts it. */
    private static Order placePickupOrder() throws Exception {
        // Orders are posted with the user's credentials and need a saved card, so login and card
        // come first.
        waitFor("login", () -> User.getInstance().getStatus() == 2);
        saveCard();
        Stadium stadium = Stadium.getInstance();
        // The order wait makes the new order show up as a change and not as part of the first
        // load.
        waitFor("the orders", () -> stadium.getOrdersStatus() == 2 && stadium.getVendor("st-grill") != null);
        Menu menu = menu("st-grill", Stand.Type.Pickup);
        Cart cart = new Cart();
        cart.setMenu(menu);
        cart.setStand(stadium.getVendor("st-grill"));
        cart.setProductQuantity(menu.getProduct("mi-fries"), 2);
        // A pickup body has no seat, and email is an explicit JSON null, not a missing key.
        JSONObject body = cart.toJSON().put("email", JSONObject.NULL).put("payment_type", "credit_card");
        Http.ObjectQueryResponse posted = call(Request.Method.POST, stadiumHost() + "v2/orders.json", body.toString());
        assertEquals(201, posted.getResponseCode());
        return Order.fromJSON(posted.getObject());
    }

    private static int state(String orderUuid) {
        Order order = Stadium.getInstance().getOrder(orderUuid);
        // A missing order gives Unknown, so a wait can compare states without checking for null.
        return order != null ? order.getOrderState() : Order.State.Unknown;
    }

    private static String stadiumHost() {
        // The environment is read on every call, so the helper follows a reloaded environment.
        return Environments.getInstance().getEnvironment().getStadiumHost();
    }

    /** A signed request through the app's queue, as the panels send them; waits for its answer. */
    private static Http.ObjectQueryResponse call(int method, String url, String body) {
        // The response callback runs on another thread, so an AtomicReference carries the answer
        // to the waiting thread.
        AtomicReference<Http.ObjectQueryResponse> answer = new AtomicReference<>();
        // Requests are signed with the user provider, so the user must already be logged in.
        Requests.getInstance().getQueue().add(new Http.JsonRequest(method, url, body, User.getInstance().getUserAuthProvider(), answer::set));
        // The wait ends only when the callback sets a non-null answer; the URL serves as the
        // wait's label.
        waitFor(url, () -> answer.get() != null);
        return answer.get();
    }

    /** The stand's menu for the service type, as MenuPanel loads it. */
    private static Menu menu(String stand, int serviceType) {
        // The stand's list of menus is fetched and the menu for the service type is picked; the
        // result is null when the stand has no menu of that type.
        return Menu.List.fromJSON(call(Request.Method.GET, stadiumHost() + "v3/stands/" + stand + "/stand_menus.json", null).getObject())
                .getMenu(serviceType);
    }

    /** Creates a ticket account linked to the user, as TicketsAuthPanel does. */
    private static void createTicketAccount(String email) throws Exception {
        String body = new JSONObject().put("email", email).put("password", "goniners").put("first_name", "Data").put("last_name", "Test").toString();
        // Creating the account links it to the logged-in user because the request is signed with
        // that user's credentials.
        assertEquals(201, call(Request.Method.POST, Tickets.getCreateUrl(), body).getResponseCode());
    }

    private static JSONObject ticket(String event, String name, String type, String section, int seat) throws Exception {
        // nanoTime makes the barcode and QR data unique for each ticket built in a test, so
        // barcode lookups land on one ticket.
        String code = String.valueOf(System.nanoTime());
        return new JSONObject().put("ticketmaster_account_id", 1).put("event_uuid", event).put("event_name", name).put("type", type)
                .put("section_name", section).put("row_name", "3").put("seat_num", seat).put("barcode", code).put("qr_code_data", code)
                .put("barcode_type", "QR").put("color", "#AA0000").put("paid", true).put("electronic", true)
                .put("validated_at", "2026-09-01T12:00:00Z");
    }

    private static Set<String> barcodes(Tickets.List list) {
        // A set is used, so the refresh test can compare barcodes with disjoint and ignore their
        // order.
        Set<String> codes = new HashSet<>();
        for (Tickets.Ticket t : list)
            codes.add(t.getBarcode());
        return codes;
    }

    private static Set<String> uuids(Stand.List stands) {
        // Stand uuids go into a set, so assertions ignore the order of the list.
        Set<String> result = new HashSet<>();
        for (Stand s : stands)
            result.add(s.getStandUuid());
        return result;
    }

    /** Saves a card for the user through the billing stand-in (set to accept), then reloads it. */
    private static void saveCard() throws Exception {
        // This static flag on the backend Gateway makes the card below succeed.
        Gateway.ACCEPT_CARDS = true;
        User user = User.getInstance();
        String users = Environments.getInstance().getEnvironment().getUserHost() + "api/users/" + user.getUserUUID();
        // The client token is base64 JSON, and its authorizationFingerprint authorises the card
        // request that follows.
        String token = call(Request.Method.GET, users + "/payment_methods/braintree_client_token.json", null).getObject().getString("braintree_client_token");
        JSONObject client = new JSONObject(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
        String card = new JSONObject().put("authorizationFingerprint", client.getString("authorizationFingerprint"))
                .put("creditCard", new JSONObject().put("number", "4111111111111111")).toString();
        // The card is posted to the backend URL, which answers the way the payment service's
        // client API would, and the first card's nonce is read.
        String nonce = call(Request.Method.POST, backend.getUrl() + "braintree/client_api/v1/payment_methods/credit_cards", card)
                .getObject().getJSONArray("creditCards").getJSONObject(0).getString("nonce");
        String body = new JSONObject().put("payment_method_nonce", nonce).put("payment_instrument_type", "credit_card").put("postal_code", "95054").toString();
        // The nonce is stored as the user's payment method, and a 201 response confirms it was
        // created.
        assertEquals(201, call(Request.Method.POST, users + "/payment_methods.json", body).getResponseCode());
        user.refreshCreditCard();
        // refreshCreditCard loads asynchronously, so the card appears only after the wait.
        waitFor("the saved card", () -> user.getCreditCard() != null);
    }

    /** Waits for an analytics event with the action and the key/value pairs, as the sink got it. */
    private static Map<String, String> awaitEvent(String action, String... keyValues) {
        AtomicReference<Map<String, String>> found = new AtomicReference<>();
        // The sink's events are checked again on each poll, so an event that arrives later is
        // still found.
        waitFor("the analytics event " + action, () -> {
            for (Map<String, String> e : backend.sink.getEvents("Action_Name", action)) {
                boolean all = true;
                // Keys and values come in pairs: with an odd count the last key is ignored, and
                // with no pairs every event of the action matches.
                for (int i = 0; i + 1 < keyValues.length; i += 2)
                    all &= keyValues[i + 1].equals(e.get(keyValues[i]));
                if (all)
                    found.set(e);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Whether Analytics' SQLite queue holds an event with the text. */
    private static boolean queued(String text) {
        // The database is opened by path and read-only, so the check does not lock or change what
        // Analytics writes.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("splunk.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // LIKE with %text% matches the text anywhere in the stored data, and the unique texts from
        // the analytics test keep the match to one event.
        try (Cursor c = db.rawQuery("select count(*) from splunk where data like ?", new String[]{"%" + text + "%"})) {
            c.moveToFirst();
            return c.getInt(0) > 0;
        } finally {
            // Closing in finally also releases the database when the query throws.
            db.close();
        }
    }

    /** A port nothing listens on. */
    private static int deadPort() throws Exception {
        // Port 0 gets a free ephemeral port, and it is released when the socket closes, so
        // connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Serves the backend's environment list with entries of "Local" changed, and points the app's
     * config url at it. Returns "Local", which a test may change further.
     */
    private JSONObject serveEnvironment(Object... changes) throws Exception {
        JSONObject list;
        // The list comes from the backend itself, so any entries left unchanged keep their usual
        // values.
        try (InputStream in = new URL(backend.getUrl() + "environments_list.json").openStream()) {
            list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject local = list.getJSONObject("Local");
        // changes holds key/value pairs; with an odd count the last key is ignored.
        for (int i = 0; i + 1 < changes.length; i += 2)
            local.put((String) changes[i], changes[i + 1]);
        // An ephemeral port on localhost, with the default backlog.
        m_EnvServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        m_EnvServer.createContext("/environments_list.json", ex -> {
            byte[] bytes;
            // The list is serialised under the same lock the analytics test takes when it changes
            // the port.
            synchronized (local) {
                bytes = list.toString().getBytes(StandardCharsets.UTF_8);
            }
            // The body length is sent as the content length, so the client can read the whole
            // list.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        m_EnvServer.start();
        // The app reads this property when it launches, so serveEnvironment must be called before
        // chooseEnvironment and launch.
        System.setProperty("stadium.backend", "http://localhost:" + m_EnvServer.getAddress().getPort() + "/");
        return local;
    }

    /** Checks an OAuth 1.0 HMAC-SHA1 header as a server would: the signature over method, url and parameters. */
    private static void assertSigned(String header, String method, String url, String consumerSecret, String tokenSecret) throws Exception {
        Map<String, String> params = new TreeMap<>();
        // Every name="value" pair in the header is collected and URL-decoded, which includes the
        // oauth_* parameters.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find())
            params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        // The signature is taken out so that it is not part of the base it was computed over.
        String signature = params.remove("oauth_signature");
        assertEquals("HMAC-SHA1", params.get("oauth_signature_method"));
        Uri uri = Uri.parse(url);
        // The query parameters join the oauth ones in the TreeMap, so they are sorted together by
        // name.
        for (String name : uri.getQueryParameterNames())
            params.put(name, uri.getQueryParameter(name));
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
            normalized.append(normalized.length() > 0 ? "&" : "").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        // The base is the method, the URL without its query and the parameter string, with the
        // last two encoded; the URL must contain a '?', or substring throws.
        String base = method + "&" + enc(url.substring(0, url.indexOf('?'))) + "&" + enc(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is enc(consumer secret) & enc(token secret), which gives the app-only and the
        // user signatures separate keys.
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))), signature);
    }

    private static String enc(String s) throws Exception {
        // URLEncoder writes a space as "+", leaves "*" and encodes "~", so "a b*~" becomes
        // "a+b*%7E" and the replacements turn it into "a%20b%2A~".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
