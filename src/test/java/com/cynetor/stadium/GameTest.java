/*
 * Robolectric tests drive the app through MainActivity against the test backend and check the
 * game-day cards and their back views, the game center panels, the league scores list, the video
 * player and live game data. Each test starts the activity and sends numbered commands. It changes
 * backend state, then polls with waitFor until the expected panel or text shows. A test that
 * rewrites a backend game feed first copies the original into savedGame, and restore() writes
 * those copies back after the test, along with the default location property. Private helpers read
 * private fields by reflection (the game-day pager, the video player and its controls) and tap
 * views by their text.
 */
package com.cynetor.stadium;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.aroundnfl.AroundNFLHomePanel;
import com.cynetor.stadium.ui.controls.GameCameraControl;
import com.cynetor.stadium.ui.controls.VideoBase;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterHomePanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterPlayByPlayPanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterPlayerDetailPanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterRosterPanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterStatsPanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterUpdateDetailPanel;
import com.cynetor.stadium.ui.gamecenter.GameCenterUpdatesPanel;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.gameday.GameDayPanel;
import com.cynetor.stadium.ui.player.PlayerContentPanel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game day and game jobs, from MainActivity against the backend
 * replacement. A tall screen keeps the list rows the jobs tap on the screen.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class GameTest extends AppRun {

    /**
     * Holds the original values of the backend game feeds a test rewrites, keyed by feed name.
     * JUnit makes a new test instance for each test method, so it holds only what the running test
     * saved and stays empty for tests that change no feed.
     */
    private final JSONObject savedGame = new JSONObject();

    @After
    public void restore() throws Exception {
        // Puts back the default location, because liveVideoPlaysOnlyAtTheStadium clears this
        // property and later sets it while it runs.
        System.setProperty("meridian.location", "5001,620,400");
        // The backend keeps its state for the other tests.
        for (java.util.Iterator<String> k = savedGame.keys(); k.hasNext(); ) {
            String key = k.next();
            // Writes each saved feed back with its original value, which undoes the copies the
            // test sent with setGame.
            backend.venue.setGame(key, savedGame.get(key));
        }
    }

    // Game day

    @Test
    public void gameDayCardsFollowTheirSourcesInOrderWithTheirBackViews() throws Exception {
        start();
        // Command 2 opens the game-day panel without choosing a card.
        command(2, null);
        // A new user: the loyalty card, and the "no tickets" and "no passes" cards.
        waitFor("the first cards", () -> cards().equals("C07LoyaltyCardView C12NoTicketCardView C14NoPassesCardView"));

        // Linking the ticket account and placing one pickup and one delivery order adds cards for
        // them. In the expected order, pickup comes before delivery, and both come before the
        // ticket and parking cards.
        linkTickets("fan@example.com", "goniners");
        String pickup = order("sm-grill", "mi-fries", false);
        String delivery = order("sm-seat-food", "mi-popcorn", true);
        waitFor("the cards of the tickets and orders", () -> cards().equals(
                "C07LoyaltyCardView C04PickupStaticCardView C05DeliveryStaticCardView C06TicketStaticCardView C09ParkingStaticCardView"));

        // The back view names and texts line up by index with the five cards in the order just
        // waited for, so reordering the cards means reordering both arrays.
        String[] backViews = {"C07AccessPassBackView", "C04PickupBackView", "C05DeliveryBackView", "C06TicketStaticBackView", "C09ParkingStaticBackView"};
        String[] backTexts = {"Recent Activity", "Garlic Fries", "Popcorn", "Seahawks", "Green Lot A"};
        for (int i = 0; i < backViews.length; i++) {
            CardView card = gameDay().getActiveCards().get(i);
            // The card's info button flips it, and the popup's class name tells which back view
            // opened.
            info(card).performClick();
            // The name goes into a local so the lambda below captures an effectively final value
            // instead of the loop index.
            String name = backViews[i];
            waitFor(name, () -> gameDay().getPopupPanel() != null && gameDay().getPopupPanel().getClass().getSimpleName().equals(name));
            assertTrue(texts(gameDay().getPopupPanel()).contains(backTexts[i]));
            // Each back view is closed before the next card is tapped, so getPopupPanel shows only
            // the one just opened.
            closeBackView();
        }

        // The cards command picks the card of the order it names; an unknown order leaves the card.
        command(2, new JSONObject().put("card_type", "delivery").put("order_uuid", delivery));
        // current() reads the pager's page, so each command is checked by the class of the card it
        // moved to.
        assertEquals("C05DeliveryStaticCardView", current());
        command(2, new JSONObject().put("card_type", "pickup").put("order_uuid", pickup));
        assertEquals("C04PickupStaticCardView", current());
        command(2, new JSONObject().put("card_type", "pickup").put("order_uuid", "no-such-order"));
        assertEquals("C04PickupStaticCardView", current());
        // A parking command needs no order uuid.
        command(2, new JSONObject().put("card_type", "parking"));
        assertEquals("C09ParkingStaticCardView", current());

        // Closed, the header bar counts tickets, passes and orders; its buttons open their cards.
        activity.getMainFrame().getMainPanel().hideGameDayPanel();
        // texts() joins the visible texts with newlines, so each label is followed by its count:
        // two tickets, one parking pass and the two orders placed above.
        waitFor("the header bar", () -> texts(headerBar()).contains("Tickets\n2\nParking\n1\nOrders\n2"));
        // Tapping a header button shows the game-day panel again, and gameDayOn reads that from
        // the main panel's private flag.
        tap(headerBar(), "Tickets");
        waitFor("the ticket card", () -> "C06TicketStaticCardView".equals(current()) && gameDayOn());
        activity.getMainFrame().getMainPanel().hideGameDayPanel();
        // Waits until the panel is closed and the header bar shows its buttons again before the
        // second tap.
        waitFor("the header bar", () -> !gameDayOn() && findText(headerBar(), "Orders") != null);
        tap(headerBar(), "Orders");
        // Delivery orders come first.
        waitFor("the delivery card", () -> "C05DeliveryStaticCardView".equals(current()) && gameDayOn());

        // An order past its visibility leaves the cards.
        backend.stadium.getOrder(pickup).put("order_visible_until", "2000-01-01T00:00:00Z");
        // The order now has a visible-until time in the past and a completed state; the wait
        // passes once the app drops its pickup card.
        backend.stadium.setOrderState(pickup, "completed");
        waitFor("the pickup card to go", () -> !cards().contains("C04PickupStaticCardView"));
    }

    @Test
    public void orderBackViewShowsTheLastGroupOfTheConfirmationNumber() throws Exception {
        start();
        command(2, null);
        String pickup = order("sm-grill", "mi-fries", false);
        // An order without an order number: the back view shows its confirmation number.
        backend.stadium.getOrder(pickup).put("order_submission_result",
                new JSONObject().put("success", true).put("confirmation_number", "P-4321"));
        // In the submitted state, the result holds a confirmation number but no order number,
        // which is the case the back view must fall back on.
        backend.stadium.setOrderState(pickup, "submitted");
        // Waits until the app's own copy of the order has the result without an order number, so
        // the back view is built from that fallback case.
        waitFor("the order without its number", () -> {
            com.cynetor.stadium.data.stadium.Order o = com.cynetor.stadium.data.stadium.Stadium.getInstance().getOrder(pickup);
            return o != null && o.getSubmissionResult() != null && o.getSubmissionResult().getOrderNumber() == null;
        });
        waitFor("the pickup card", () -> cards().contains("C04PickupStaticCardView"));
        settle();
        // The card's position in cards() is also its index in getActiveCards, because cards()
        // lists the same cards in the same order.
        info(gameDay().getActiveCards().get(java.util.Arrays.asList(cards().split(" ")).indexOf("C04PickupStaticCardView"))).performClick();
        waitFor("the back view", () -> gameDay().getPopupPanel() != null
                && gameDay().getPopupPanel().getClass().getSimpleName().equals("C04PickupBackView"));
        // From the confirmation number "P-4321", only the group after the hyphen, "4321", shows
        // after the label.
        waitFor("the order number", () -> texts(gameDay().getPopupPanel()).contains("Order#:\n4321"));
        closeBackView();
    }

    @Test
    public void configuredWidgetCardsShowWithOrWithoutTickets() throws Exception {
        start();
        // Command 81 switches the app to the widget-cards configuration.
        command(81, new JSONObject().put("mode", "widget_cards").put("user_message", "Widget cards")); // special mode
        // The card settings arrive asynchronously, so the game-day panel opens only once the
        // config has a tickets card entry.
        waitFor("the widget cards config", () -> com.cynetor.stadium.data.Configs.getInstance().getConfig().getCard("tickets_card") != null);
        command(2, null);
        // In this mode the ticket and parking cards show even with no tickets, carrying their
        // empty texts.
        waitFor("the widget cards", () -> cards().equals("C07LoyaltyCardView C06TicketCardView C09ParkingCardView"));
        waitFor("the empty cards", () -> texts(gameDay()).contains("No tickets for this event")
                && texts(gameDay()).contains("No parking passes"));

        linkTickets("fan@example.com", "goniners");
        order("sm-grill", "mi-fries", false);
        waitFor("the pickup widget card", () -> cards().equals("C07LoyaltyCardView C04PickupCardView C06TicketCardView C09ParkingCardView"));
        // Indexes 2 and 3 are the ticket and parking cards after the loyalty and pickup cards;
        // they count the two linked tickets and the one pass.
        waitFor("the ticket and pass cards", () -> texts(gameDay().getActiveCards().get(2)).contains("2 tickets")
                && texts(gameDay().getActiveCards().get(3)).contains("1 pass"));
        command(2, new JSONObject().put("card_type", "tickets"));
        assertEquals("C06TicketCardView", current());
        String[] backViews = {"C04PickupBackView", "C06TicketBackView", "C09ParkingBackView"};
        String[] backTexts = {"Garlic Fries", "Section 104\nRow 3\nSeat 5", "Show this pass at the lot"};
        for (int i = 0; i < backViews.length; i++) {
            // Starts at card i + 1, passing over the loyalty card at index 0, which has no entry
            // in these arrays.
            info(gameDay().getActiveCards().get(i + 1)).performClick();
            String name = backViews[i];
            waitFor(name, () -> gameDay().getPopupPanel() != null && gameDay().getPopupPanel().getClass().getSimpleName().equals(name));
            assertTrue(texts(gameDay().getPopupPanel()).contains(backTexts[i]));
            closeBackView();
        }
    }

    // Game center

    @Test
    public void gameCenterShowsTheGameAndOpensItsPanels() throws Exception {
        start();
        EventActivity.getInstance().setStatus(9); // Event / Stadium, as the settings panel sets it
        // Command 3 opens the game center.
        command(3, null);
        waitForPanel(GameCenterHomePanel.class);
        // Score, highlights and the last two plays.
        waitForText("Touchdown");
        waitForText("FIELD GOAL");
        // The screen text starts with the period title, the clock and the two scores, one per
        // line.
        assertTrue(screen().startsWith("2nd Quarter\n09:02\n0\n10"));

        // A play title opens its video in the player panel, as a highlight's play button does.
        tap("FIELD GOAL");
        waitForPanel(PlayerContentPanel.class);
        closePopup();
        tap("Touchdown"); // a highlight's play button
        waitForPanel(PlayerContentPanel.class);
        closePopup();

        tap("Play by Play");
        waitForPanel(GameCenterPlayByPlayPanel.class);
        waitForText("SEA drive");
        // Tapping a drive expands it to list its plays.
        tap("SEA drive");
        waitForText("R. Roe pass short right to J. Doe for 12 yards.");
        back();

        tap("Stats");
        waitForPanel(GameCenterStatsPanel.class);
        waitForText("Total Yards");
        tap("Player Stats");
        waitForText("R. Roe");
        tap("R. Roe");
        waitForPanel(GameCenterPlayerDetailPanel.class);
        waitForText("Ryan Roe");
        assertTrue(screen().contains("Born\n05/01/1998"));
        // The first back closes the player detail and the second closes the stats panel, which
        // leaves the game center home for the next tab.
        back();
        back();

        tap("Roster");
        waitForPanel(GameCenterRosterPanel.class);
        waitForText("Lou Backer");
        tap("Lou Backer");
        waitForPanel(GameCenterPlayerDetailPanel.class);
        waitForText("LB | San Francisco 49ers");
        back();
        back();

        tap("Videos");
        waitForText("HIGHLIGHTS");
        // The live channels list by name and description, one per line.
        assertTrue(screen().contains("LIVE\nlive\nLive game feed\nredzone\nRed zone channel"));
        tap("Red zone channel");
        waitForPanel(PlayerContentPanel.class);
        closePopup();
        back();

        tap("Game Updates");
        waitForPanel(GameCenterUpdatesPanel.class);
        waitForText("Injury update");
        tap("Injury update");
        waitForPanel(GameCenterUpdateDetailPanel.class);
        waitForText("Seahawks WR questionable to return.");

        // Command 41 opens the news item as an update detail panel over the one already shown.
        command(41, null); // news
        waitForPanel(GameCenterUpdateDetailPanel.class);
        waitForText("Jay Doe takes it 18 yards to the end zone.");
    }

    @Test
    public void gameCenterShowsPlaceholdersUntilTheEvent() {
        start();
        EventActivity.getInstance().setStatus(1); // BeforeEvent / Unknown
        command(3, null);
        waitForPanel(GameCenterHomePanel.class);
        // Before the event, the home panel shows the venue messages instead of highlights and
        // plays.
        waitForText("Keep track of game stats while attending a game at Example Field");
        waitForText("Event plays appear here while attending an event at Example Field");
        // Going back closes the game center, so command 3 builds it again under the new status.
        back();
        EventActivity.getInstance().setStatus(4); // PreEvent: the event is on its way
        command(3, null);
        waitForPanel(GameCenterHomePanel.class);
        waitForText("No Highlights yet. Return throughout the event for highlights.");
        waitForText("No Plays yet. Return throughout the event for plays.");
        // The pre-event placeholders replace the plays too, so no play title shows.
        assertFalse(screen().contains("FIELD GOAL"));
    }

    @Test
    public void gameCenterPlaceholdersFollowTheEventStatus() throws Exception {
        start();
        EventActivity.getInstance().setStatus(1); // BeforeEvent / Unknown
        command(3, null);
        waitForPanel(GameCenterHomePanel.class);
        waitForText("Keep track of game stats while attending a game at Example Field");
        waitForText("Event plays appear here while attending an event at Example Field");
        // Both feeds are saved before they are sent again, so restore() can put them back.
        for (String key : new String[]{"recent_plays", "highlights"})
            savedGame.put(key, backend.venue.game(key));
        // The event is on its way; the plays and highlights feeds are sent again.
        EventActivity.getInstance().setStatus(4);
        // setGame with the feed's own value changes no data; it only makes the feeds arrive again,
        // so the panel redraws under status 4 without being reopened.
        backend.venue.setGame("recent_plays", backend.venue.game("recent_plays"));
        backend.venue.setGame("highlights", backend.venue.game("highlights"));
        waitForText("No Plays yet. Return throughout the event for plays.");
        waitForText("No Highlights yet. Return throughout the event for highlights.");
        // The redraw also removes the before-event venue message.
        assertFalse(screen().contains("Event plays appear here while attending an event at Example Field"));
    }

    // Around the league

    @Test
    public void aroundTheLeagueListsTheGames() {
        start();
        // Command 4 opens the around-the-league panel.
        command(4, null);
        waitForPanel(AroundNFLHomePanel.class);
        waitForText("Week 7");
        String screen = screen();
        assertTrue(screen.contains("Green Bay Packers @ Dallas Cowboys"));
        // A game in progress shows its quarter, clock, down and distance on one line.
        assertTrue(screen.contains("Q3 05:12 GB 3rd Down and 7 at the DAL 35 Yard Line"));
        assertTrue(screen.contains("Los Angeles Rams @ Arizona Cardinals"));
        assertTrue(screen.contains("Final"));
        assertTrue(screen.contains("Seattle Seahawks @ San Francisco 49ers"));
        assertTrue(screen.contains("Pregame"));
    }

    @Test
    public void aGameWithoutAPhaseIsListedWithTheOthers() throws Exception {
        JSONArray games = (JSONArray) backend.data("league_scores.json");
        // The first game loses its score phase, which is the case this test covers.
        games.getJSONObject(0).getJSONObject("game").getJSONObject("score").remove("phase");
        JSONArray hits = new JSONArray();
        // Each game is wrapped as a search hit with its own id and the game as _source.
        for (int i = 0; i < games.length(); i++)
            hits.put(new JSONObject().put("_id", "nophase-" + i).put("_source", games.get(i)));
        JSONObject list = (JSONObject) backend.data("environments_list.json");
        // The environment list served under the nophase path points the search host back at the
        // test backend, so the scores search reaches the route below.
        list.getJSONObject("Local").put("es_cluster_host", backend.getUrl() + "nophase/");
        backend.route("GET", "/nophase/environments_list\\.json", call -> list);
        // The pattern matches the search path with or without a trailing slash, and total matches
        // the number of hits.
        backend.route("GET", "/nophase/nfl/scores/_search/?", call ->
                new JSONObject().put("hits", new JSONObject().put("total", hits.length()).put("hits", hits)));
        // The backend property is set before start(), so the app loads its environment list from
        // the nophase routes.
        System.setProperty("stadium.backend", backend.getUrl() + "nophase");
        start();
        command(4, null);
        waitForPanel(AroundNFLHomePanel.class);
        waitForText("Week 7");
        String screen = screen();
        // All three games still list, including the one with no phase.
        assertTrue(screen.contains("Green Bay Packers @ Dallas Cowboys"));
        assertTrue(screen.contains("Los Angeles Rams @ Arizona Cardinals"));
        assertTrue(screen.contains("Seattle Seahawks @ San Francisco 49ers"));
    }

    // Video player

    @Test
    public void videoPlayerPlaysAPlayWithItsCameras() throws Exception {
        // Every media source reports a 120000 ms length with no preparation delay, so getDuration
        // becomes 120000 once a feed is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        start();
        EventActivity.getInstance().setStatus(9);
        command(3, null);
        waitForText("Touchdown");
        tap("Touchdown");
        waitForPanel(PlayerContentPanel.class);
        PlayerContentPanel player = (PlayerContentPanel) topPanel();
        // The player's video and controls are private and are read by reflection through field().
        VideoBase video = (VideoBase) field(PlayerContentPanel.class, "m_Video").get(player);
        waitFor("the play's feeds", () -> video.getFeeds() != null && video.getDuration() == 120000);
        // The play starts on its first feed, and the two camera names show in order.
        assertEquals(0, video.getFeedIndex());
        assertTrue(screen().contains("End Zone\nSideline"));

        // Pause and play again, then seek to a quarter.
        Object bar = field(PlayerContentPanel.PlayerControls.class, "m_Bar").get(field(PlayerContentPanel.class, "m_Controls").get(player));
        // The bar's class is not named here, so its fields are looked up from its runtime class.
        TextView playPause = (TextView) field(bar.getClass(), "m_PlayPause").get(bar);
        playPause.performClick();
        // isPaused calls the bar's method by reflection for the same reason.
        waitFor("the pause", () -> isPaused(bar));
        playPause.performClick();
        waitFor("the play", () -> !isPaused(bar));
        SeekBar seek = (SeekBar) field(bar.getClass(), "m_Seek").get(bar);
        ((SeekBar.OnSeekBarChangeListener) bar).onProgressChanged(seek, 2500, true);
        // A quarter of the 120000 ms clip is 30000 ms; the check allows up to 60000 because
        // playback keeps moving.
        waitFor("the seek", () -> video.getCurrentPosition() >= 30000 && video.getCurrentPosition() < 60000);

        // The second camera: its feed plays from the start and becomes the default camera.
        GameCameraControl[] cameras = (GameCameraControl[]) field(PlayerContentPanel.PlayerControls.class, "m_Cameras")
                .get(field(PlayerContentPanel.class, "m_Controls").get(player));
        // The play has two cameras.
        assertEquals(2, cameras.length);
        cameras[1].performClick();
        // The second camera plays feed 1 and becomes the only one selected.
        waitFor("the sideline camera", () -> video.getFeedIndex() == 1 && cameras[1].getSelected() && !cameras[0].getSelected());
        closePopup();
        // Opening the same play again checks that the chosen camera is kept as the default.
        tap("Touchdown");
        waitForPanel(PlayerContentPanel.class);
        VideoBase again = (VideoBase) field(PlayerContentPanel.class, "m_Video").get(topPanel());
        waitFor("the default camera", () -> again.getFeeds() != null && again.getFeedIndex() == 1);
    }

    @Test
    public void multiViewTapPlaysTheCameraTapped() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        start();
        EventActivity.getInstance().setStatus(9);
        command(3, null);
        waitForText("INTERCEPTION"); // its first feed shows all cameras in a grid
        tap("INTERCEPTION");
        waitForPanel(PlayerContentPanel.class);
        PlayerContentPanel player = (PlayerContentPanel) topPanel();
        VideoBase video = (VideoBase) field(PlayerContentPanel.class, "m_Video").get(player);
        waitFor("the multi view", () -> video.getFeeds() != null && video.getDuration() > 0);
        // The current feed is named "multi", and the camera chooser grid shows over it.
        assertEquals("multi", video.getFeeds().get(video.getFeedIndex()).getName());
        View grid = (View) field(PlayerContentPanel.PlayerControls.class, "m_MultiCameraChooser")
                .get(field(PlayerContentPanel.class, "m_Controls").get(player));
        assertEquals(View.VISIBLE, grid.getVisibility());

        // The grid's bottom-left cell is empty (two cameras); the top-right one is the sideline.
        touch(grid, 1, grid.getHeight() - 1);
        // A touch on the empty cell switches nothing, so the feed index stays at 0; it is read at
        // once, with no wait.
        assertEquals(0, video.getFeedIndex());
        touch(grid, grid.getWidth() - 1, 1);
        // The top-right cell picks feed 2, which comes after the multi feed and the first camera,
        // and the grid is then hidden.
        waitFor("the sideline camera", () -> video.getFeedIndex() == 2 && grid.getVisibility() == View.GONE);
    }

    @Test
    public void liveVideoPlaysOnlyAtTheStadium() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        System.clearProperty("meridian.location"); // no position: the location type stays unknown
        start();
        // Command 28 is sent only once the game info has loaded.
        waitFor("the game info", () -> Game.getInstance().getGameInfo() != null);
        // Command 28 with the live type opens the player, which shows the location message instead
        // of playing.
        command(28, new JSONObject().put("video_type", "live"));
        waitForPanel(PlayerContentPanel.class);
        waitForText("We are unable to confirm that you are at the stadium");
        closePopup();

        // A video with its own url is not restricted, unless it says it is live.
        command(28, new JSONObject().put("video_url", backend.getUrl() + "video/promo.m3u8"));
        waitForPanel(PlayerContentPanel.class);
        VideoBase video = (VideoBase) field(PlayerContentPanel.class, "m_Video").get(topPanel());
        // The promo url plays to its 120000 ms length, and no message shows.
        waitFor("the video", () -> video.getDuration() == 120000);
        assertFalse(screen().contains("We are unable to confirm"));
        closePopup();
        // The same url with live set to true gets the message again.
        command(28, new JSONObject().put("video_url", backend.getUrl() + "video/promo.m3u8").put("live", true));
        waitForText("We are unable to confirm that you are at the stadium");
        closePopup();

        // An unknown video type opens nothing.
        ContentPanel before = topPanel();
        command(28, new JSONObject().put("video_type", "no-such-feed"));
        // The panels are compared by identity: the same panel object on top means no player
        // opened.
        assertTrue(topPanel() == before);

        // The user reaches the stadium: the message goes and the live video plays.
        command(28, new JSONObject().put("video_type", "live"));
        waitForText("We are unable to confirm that you are at the stadium");
        // Setting the location property while the panel is open lets the location type become
        // stadium. The open player then loads the live feed without being reopened.
        System.setProperty("meridian.location", "5001,620,400");
        waitFor("the stadium location type", () -> Meridian.getInstance().getLocationType() == Meridian.LocationType.STADIUM);
        VideoBase live = (VideoBase) field(PlayerContentPanel.class, "m_Video").get(topPanel());
        waitFor("the live video", () -> live.getDuration() == 120000);
        // screen() is the failure message, so a failure shows what was on screen when the message
        // stayed.
        assertFalse(screen(), screen().contains("We are unable to confirm"));
    }

    @Test
    public void aFeedWithoutANameLeavesTheNamedFeedsPlayable() throws Exception {
        start();
        // The feed is changed only after the first game info has loaded, so the wait below sees
        // the update.
        waitFor("the game info", () -> Game.getInstance().getGameInfo() != null);
        // The original is saved for restore(); info is a copy made through toString, so editing it
        // leaves the backend's object alone.
        savedGame.put("game_info", backend.venue.game("game_info"));
        JSONObject info = new JSONObject(backend.venue.game("game_info").toString());
        // The new feed has a camera id, a description and a url but no name, and it goes first in
        // the list.
        JSONArray feeds = new JSONArray().put(new JSONObject().put("camera_guid", "cam-air")
                .put("description", "Aerial camera").put("video_url", backend.getUrl() + "video/cam-air.m3u8"));
        for (int i = 0; i < info.getJSONArray("live_video").length(); i++)
            feeds.put(info.getJSONArray("live_video").get(i));
        backend.venue.setGame("game_info", info.put("live_video", feeds));
        // Waits until the app has parsed every feed, the new one included.
        waitFor("the unnamed feed", () -> Game.getInstance().getGameInfo().getLiveVideo().size() == feeds.length());

        command(28, new JSONObject().put("video_type", "redzone"));
        waitForPanel(PlayerContentPanel.class);
        // The named redzone feed still resolves to its url even with the unnamed feed ahead of it.
        assertEquals(backend.getUrl() + "video/redzone.m3u8", Game.getInstance().getVideoUrl("redzone"));
    }

    // Live game data

    @Test
    public void gameDataPushedOverTheSocketUpdatesTheGameCenter() throws Exception {
        start();
        EventActivity.getInstance().setStatus(9);
        command(3, null);
        waitForText("FIELD GOAL");
        // The four feeds this test rewrites are saved for restore().
        for (String key : new String[]{"game_info", "game_summary2", "recent_plays", "highlights"})
            savedGame.put(key, backend.venue.game(key));

        // Each feed is edited on a copy made through toString, so the saved originals stay as they
        // were.
        JSONObject summary = new JSONObject(backend.venue.game("game_summary2").toString());
        summary.put("title", "3rd Quarter").put("clock", "12:45");
        summary.getJSONObject("home").put("score", "17");
        backend.venue.setGame("game_summary2", summary);
        // Only the home score changes, from 10 to 17; it is the second number, after the 0 that
        // stays.
        waitFor("the new score", () -> screen().startsWith("3rd Quarter\n12:45\n0\n17"));

        // pushClock sends a clock update over the socket, and the app's clock is then read back.
        backend.push.pushClock("12:40", "25");
        waitFor("the clock", () -> Game.getInstance().getClock() != null && "12:40".equals(Game.getInstance().getClock().getGameClock()));

        JSONArray plays = new JSONArray(backend.venue.game("recent_plays").toString());
        JSONObject play = new JSONObject(plays.getJSONObject(0).toString()).put("guid", "p-301")
                .put("title", "Sack").put("description", "D. Safety sacks R. Roe for a loss of 7.");
        // The first play is replaced by a new one with its own guid.
        plays.put(0, play);
        backend.venue.setGame("recent_plays", plays);
        // Play titles show in upper case, so "Sack" is found as SACK.
        waitForText("SACK");
        assertTrue(screen().contains("D. Safety sacks R. Roe for a loss of 7."));

        JSONArray highlights = new JSONArray(backend.venue.game("highlights").toString());
        highlights.put(0, new JSONObject(highlights.getJSONObject(0).toString()).put("title", "Pick Six"));
        backend.venue.setGame("highlights", highlights);
        waitForText("Pick Six");

        // A game played in periods: play by play lists the periods.
        backend.venue.setGame("game_info", new JSONObject(backend.venue.game("game_info").toString()).put("type", "nhl"));
        // Waits for the new game type before the tap, so play by play opens the period panel
        // instead of GameCenterPlayByPlayPanel.
        waitFor("the game info", () -> "nhl".equals(Game.getInstance().getGameInfo().getEventType()));
        tap("Play by Play");
        waitForPanel(com.cynetor.stadium.ui.gamecenter.GameCenterPeriodicPanel.class);
        waitForText("1st Quarter");
    }

    // Helpers

    private GameDayPanel gameDay() {
        try {
            // Reads the panel afresh on each call. A reflection failure becomes a
            // RuntimeException, so callers need not declare checked exceptions.
            return (GameDayPanel) field(com.cynetor.stadium.ui.MainPanel.class, "m_GameDayPanel").get(activity.getMainFrame().getMainPanel());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean gameDayOn() {
        try {
            // The main panel's private flag for whether the game-day panel is showing.
            return (Boolean) field(com.cynetor.stadium.ui.MainPanel.class, "m_GameDayOn").get(activity.getMainFrame().getMainPanel());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private View headerBar() {
        try {
            // The header bar that holds the ticket, parking and order counts.
            return (View) field(GameDayPanel.class, "headerBar").get(gameDay());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static View info(CardView card) throws Exception {
        // The card's info button, which flips the card to its back view.
        return (View) field(CardView.class, "infoButton").get(card);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, so callers pass the
        // declaring class, such as PlayerControls for m_Bar. setAccessible opens private fields.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void touch(View view, float x, float y) {
        // Only a down event is sent, with zero times and zero meta state, and the grid acts on it.
        // recycle returns the event to its pool.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    private static boolean isPaused(Object bar) {
        try {
            // getMethod finds public methods, inherited ones included, on the bar's runtime class.
            return (Boolean) bar.getClass().getMethod("isPaused").invoke(bar);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The classes of the game-day cards, in page order. */
    private String cards() {
        List<String> names = new ArrayList<>();
        // Names come from the runtime classes, so the variant of each card shows.
        for (CardView c : gameDay().getActiveCards())
            names.add(c.getClass().getSimpleName());
        return String.join(" ", names);
    }

    private String current() {
        GameDayPanel g = gameDay();
        // The pager's current page indexes into the active cards, so the two lists must keep the
        // same order.
        return g.getActiveCards().get(((android.support.v4.view.ViewPager) fieldValue(g, "m_Pager")).getCurrentItem()).getClass().getSimpleName();
    }

    private static Object fieldValue(GameDayPanel g, String name) {
        try {
            return field(GameDayPanel.class, name).get(g);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Also waits for the game-day panel's own stack. */
    @Override
    protected void settle() {
        waitFor("the animations", () -> !animating() && !gameDay().animating());
    }

    private void closeBackView() {
        // Waits for animations before the back press and again once the popup is gone, so the next
        // step starts from a still screen.
        settle();
        activity.onBackPressed();
        waitFor("the back view to close", () -> gameDay().getPopupPanel() == null);
        settle();
    }

    private void closePopup() {
        // The top panel is captured before the back press. The wait then passes once any other
        // panel is on top, whether the one below or a new one.
        ContentPanel popup = topPanel();
        settle();
        activity.onBackPressed();
        waitFor("the popup to close", () -> topPanel() != popup);
        settle();
    }

    private void back() {
        // Follows the same steps as closePopup, for stepping back through stacked panels.
        ContentPanel top = topPanel();
        settle();
        activity.onBackPressed();
        waitFor("the panel to close", () -> topPanel() != top);
        settle();
    }

    /** Signs in to the ticket account as the tickets sign-in panel does. */
    private void linkTickets(String email, String password) throws Exception {
        // A one-element array lets the response lambda set the code; 0 means no response yet,
        // because any HTTP reply has a non-zero status.
        final int[] code = {0};
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        // The sign-in request goes straight onto the app's request queue with the current user's
        // auth.
        Requests.getInstance().getQueue().add(new Http.JsonRequest(Tickets.getAuthUrlEmail(), body.toString(),
                User.getInstance().getUserAuthProvider(), r -> code[0] = r.getResponseCode()));
        waitFor("the ticket sign-in", () -> code[0] != 0);
        assertEquals(200, code[0]);
        // After a 200, the email is stored as the panel would store it.
        Tickets.getInstance().setTMUserEmail(email);
    }

    /** Places a one-item order of this app's user (with a card on file); returns its uuid. */
    private String order(String menu, String item, boolean delivery) throws Exception {
        String user = User.getInstance().getUserUUID();
        // A saved card on file is needed for the credit_card payment.
        backend.users.saveCard(user, "Visa", "1111");
        JSONObject body = new JSONObject().put("stand_menu_uuid", menu).put("payment_type", "credit_card")
                .put("order_menu_items", new JSONArray().put(new JSONObject().put("menu_item_uuid", item).put("quantity", 1)));
        // A seat makes it a delivery order; without a seat it is a pickup order.
        if (delivery)
            body.put("seat", new JSONObject().put("section", "101").put("row", "A").put("seat", "1").put("aisle", "101L"));
        return backend.stadium.placeOrder(user, body).getString("uuid");
    }

    @Override
    protected MainActivity start() {
        // Settles after the start, so each test begins with no animation running.
        super.start();
        settle();
        return activity;
    }

    /** Taps the text on the panel in front. */
    private void tap(String text) {
        tap(topPanel(), text);
    }

    /** Taps the text: its nearest clickable ancestor, or the clickable layer a widget lays over it. */
    private void tap(View root, String text) {
        // The assert message carries the whole screen text, showing what was there instead.
        View view = findText(root, text);
        assertTrue("no \"" + text + "\" on the screen: " + screen(), view != null);
        // Walks from the text view up through its parents and stops after the first click.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // An AdapterView is passed over, so the walk goes on past a list instead of clicking
            // the list itself.
            if (v.isClickable() && !(v instanceof android.widget.AdapterView)) {
                v.performClick();
                break;
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                View hit = null;
                // When the view is not clickable, its first visible clickable child is clicked
                // instead; this reaches a clickable layer laid over the text as a sibling.
                for (int i = 0; i < g.getChildCount() && hit == null; i++)
                    if (g.getChildAt(i).isClickable() && g.getChildAt(i).getVisibility() == View.VISIBLE)
                        hit = g.getChildAt(i);
                if (hit != null) {
                    hit.performClick();
                    break;
                }
            }
        }
        // If no view on the way up is clickable, no click happens and only the settle runs.
        settle();
    }

    /** The visible texts under a view, one a line. */
    private static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> texts) {
        // Stops at any view that is not VISIBLE, so nothing under a hidden or gone group is
        // collected, even children marked visible.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones skipped, so empty labels add no empty lines. The
            // order is depth-first, following each group's child order.
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
