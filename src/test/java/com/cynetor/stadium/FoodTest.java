package com.cynetor.stadium;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.controls.GameDayViewPager;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.gameday.GameDayPanel;
import com.cynetor.stadium.ui.food.FoodCartPanel;
import com.cynetor.stadium.ui.food.FoodExpressPickupInfoPanel;
import com.cynetor.stadium.ui.food.FoodHomePanel;
import com.cynetor.stadium.ui.food.FoodProductGroupPanel;
import com.cynetor.stadium.ui.food.FoodProductPanel;
import com.cynetor.stadium.ui.food.MenuPanel;
import com.cynetor.stadium.ui.food.VendorsWidgetsPanel;
import com.cynetor.stadium.ui.profile.ProfileCreditCardPanel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The food, drink and merchandise jobs, from MainActivity against the backend replacement. */
public class FoodTest extends AppRun {

    // Food & drink home: pickup stands by walking time, in-seat delivery, today's orders
    @Test
    public void foodHomeSortsPickupStandsByWalkingTimeAndOpensInSeatDelivery() {
        start();
        command(11, null);
        waitForText("Please confirm your seat location.");
        section("999");
        click("Continue");
        waitForText("Not a valid section or suite.");
        confirmSeat("103");
        waitForRow("IN-SEAT");
        // Sections follow their nearest stand; the minutes are the Meridian walk from 5001,620,400.
        assertInOrder(listTexts(), "FOOD", "Gridiron Grill", "1", "min", "Club Kitchen", "4", "min",
                "DRINKS", "Red Zone Brews", "2", "min", "IN-SEAT");

        clickRow(FoodHomePanel.StandDeliveryListItemView.class);
        waitForText("Before you order, please confirm your seat location for delivery!");
        confirmSeat("103");
        waitForPanel(MenuPanel.class);
        waitForRow("Popcorn");
        assertTrue(listTexts().contains("In-Seat Delivery is delivered to your seat."));

        // The seat moved to the upper level: the in-seat stands are looked up again for it.
        back();
        waitForPanel(FoodHomePanel.class);
        command(35, null);
        confirmSeat("301");
        waitForPanel(FoodHomePanel.class);
        clickRow(FoodHomePanel.StandDeliveryListItemView.class);
        answer(waitForAlert("In-seat delivery is not available for your seat"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(topPanel() instanceof FoodHomePanel);
    }

    // Pickup (12, 15), delivery (13, 16), stand menu (20), vendors (17)
    @Test
    public void pickupDeliveryStandMenuAndVendorsCommandsOpenTheirStands() throws Exception {
        // At the club level this time: the club's kitchen is the nearest stand.
        System.setProperty("meridian.location", "5002,900,440");
        start();
        // Delivery with no seat yet asks for it; the upper level has no in-seat service.
        command(13, null);
        waitForText("Please confirm your seat location for Delivery.");
        confirmSeat("301");
        waitForText("In-seat delivery is not available for your seat");

        command(35, null);
        confirmSeat("104");
        command(13, null);
        waitForPanel(MenuPanel.class);
        waitForRow("Popcorn");
        command(16, null);
        waitForRow("Team Cap");
        assertTrue(listTexts().contains("Home Jersey"));

        command(12, new JSONObject().put("stand_uuid", "st-brew"));
        waitForPanel(MenuPanel.class);
        waitForRow("Pretzel");
        command(12, null);
        waitForPanel(FoodHomePanel.class);
        waitForRow("Red Zone Brews");
        String pickups = listTexts();
        assertFalse(pickups.contains("IN-SEAT"));
        assertInOrder(pickups, "FOOD", "Club Kitchen", "min", "Gridiron Grill", "min", "DRINKS", "Red Zone Brews", "min");
        command(15, null);
        waitForRow("Team Store");
        clickAt("Team Store");
        waitForRow("Foam Finger");

        command(20, new JSONObject().put("stand_uuid", "st-club").put("stand_menu_uuid", "sm-club")
                .put("service_type", "Concessions").put("product_type", "Food"));
        waitForRow("Club Burger");
        // A stand the venue doesn't know: the failed menu load is reported, not asked for again.
        command(20, new JSONObject().put("stand_uuid", "st-gone").put("stand_menu_uuid", "sm-gone")
                .put("service_type", "Concessions").put("product_type", "Food"));
        waitForText("Sorry, unable to connect to the server. Please check your connection. (menu)");

        command(17, new JSONObject().put("content_source", "vendors_food"));
        waitForPanel(VendorsWidgetsPanel.class);
        waitForRow("Gridiron Grill");
        clickAt("Gridiron Grill");
        waitForPanel(MenuPanel.class);
        waitForRow("Garlic Fries");
    }

    // The vendors' in-seat list follows the seat to another aisle
    @Test
    public void vendorsInSeatListFollowsTheSeat() throws Exception {
        start();
        command(35, null);
        confirmSeat("104");
        command(17, new JSONObject().put("content_source", "vendors_food"));
        waitForPanel(VendorsWidgetsPanel.class);
        waitFor("the in-seat stand", () -> deliveryRows() == 1);
        // The upper level has no in-seat service.
        command(35, null);
        confirmSeat("301");
        waitForPanel(VendorsWidgetsPanel.class);
        waitFor("the in-seat stand to go", () -> deliveryRows() == 0);
    }

    /** The in-seat stand rows shown on the front panel. */
    int deliveryRows() {
        settle();
        return views(topPanel(), FoodHomePanel.StandDeliveryListItemView.class).size();
    }

    // A menu, product detail, variants and modifiers, cart quantities; the alcohol limit
    @Test
    public void variantsModifiersAndQuantitiesMakeTheCartTotal() throws Exception {
        start();
        command(20, new JSONObject().put("stand_uuid", "st-grill").put("stand_menu_uuid", "sm-grill"));
        clickAt("Hot Dog");
        waitForPanel(FoodProductGroupPanel.class);
        assertInOrder(screen(), "Pick a Style", "Classic", "$7.50", "Chili", "$9.00");
        clickIconBeside("Chili", R.drawable.cart_add_button);
        clickIconBeside("Chili", R.drawable.cart_add_button);
        clickIconBeside("Classic", R.drawable.cart_add_button);
        assertInOrder(screen(), "View Cart", "$25.50", "3 ADDED", "Pick a Style", "1 ADDED", "Classic", "2 ADDED", "Chili");
        clickIconBeside("Chili", R.drawable.cart_remove_button);
        assertInOrder(screen(), "View Cart", "$16.50");
        back();
        waitForPanel(MenuPanel.class);
        assertInOrder(listTexts(), "Located near section 104", "2 ADDED", "Hot Dog");

        // A single item with modifiers opens its detail: one unit with extra garlic.
        clickAt("Garlic Fries");
        waitForPanel(FoodProductPanel.class);
        clickIcon(R.drawable.cart_add_button2);
        click("Modify");
        click("Extra Garlic");
        click("View Cart");
        waitForPanel(FoodExpressPickupInfoPanel.class);
        click("Continue");
        waitForPanel(FoodCartPanel.class);
        waitForText("Buy with Credit Card");
        assertInOrder(screen(), "Express Pickup", "Hot Dog / Chili", "1", "Hot Dog / Classic", "1", "Garlic Fries", "1",
                "Total", "$25.00");

        // Quantities in the cart: the quantity opens plus and minus.
        clickIconBeside("Garlic Fries", R.drawable.button_cart_entry_status);
        clickIconBeside("Garlic Fries", R.drawable.button_cart_entry_plus_enabled);
        assertInOrder(screen(), "Garlic Fries", "2", "Total", "$33.00");
        clickIconBeside("Hot Dog / Chili", R.drawable.button_cart_entry_status);
        clickIconBeside("Hot Dog / Chili", R.drawable.button_cart_entry_minus_enabled);
        assertInOrder(screen(), "Total", "$24.00");

        // Beer: the ID warning on the first, the limit of 2 per order at the second, no third.
        command(12, new JSONObject().put("stand_uuid", "st-brew"));
        clickAt("Beer");
        waitForPanel(FoodProductGroupPanel.class);
        clickIconBeside("Lager", R.drawable.cart_add_button);
        answer(waitForAlert("Please have your ID ready"), DialogInterface.BUTTON_POSITIVE);
        clickIconBeside("IPA", R.drawable.cart_add_button);
        answer(waitForAlert("You have reached the alcohol limit for this order."), DialogInterface.BUTTON_POSITIVE);
        clickIconBeside("IPA", R.drawable.cart_add_button);
        answer(waitForAlert("You have reached the alcohol limit for this order."), DialogInterface.BUTTON_POSITIVE);
        assertInOrder(screen(), "View Cart", "$25.00", "2 ADDED", "1 ADDED", "Lager", "1 ADDED", "IPA");
    }

    // The detail card's add counts on the first variant's row too
    @Test
    public void theDetailCardsAddShowsOnTheVariantRow() throws Exception {
        start();
        command(20, new JSONObject().put("stand_uuid", "st-grill").put("stand_menu_uuid", "sm-grill"));
        clickAt("Hot Dog");
        waitForPanel(FoodProductGroupPanel.class);
        click("+ Add");
        assertInOrder(screen(), "View Cart", "$7.50", "1 ADDED", "Pick a Style", "1 ADDED", "Classic", "Chili");
    }

    // Checkout: the card is declined, then saved; the order placed opens its game-day card; update it
    @Test
    public void payByCardPlacesThePickupOrderThenUpdatesIt() throws Exception {
        start();
        command(12, null);
        waitForText("Please confirm your seat location for ExpressPickup stands near you.");
        confirmSeat("103");
        clickAt("Gridiron Grill");
        waitForPanel(MenuPanel.class);
        clickIconBeside("Garlic Fries", R.drawable.cart_add_button);
        waitForRow("Checkout");
        tapPane("Checkout");
        waitForPanel(FoodExpressPickupInfoPanel.class);
        click("Continue");
        waitForText("Buy with Credit Card");
        assertFalse(button("Buy with Credit Card").isEnabled());

        // The billing stand-in declines the card: nothing is saved, the order can't be paid.
        tapPane("Add Credit Card");
        fillCard();
        click("Save");
        answer(waitForAlert("unable to validate your credit card"), DialogInterface.BUTTON_POSITIVE);
        Gateway.ACCEPT_CARDS = true;
        click("Save");
        waitForPanel(FoodCartPanel.class);
        waitForText("Visa ****1111");
        click("Buy with Credit Card");

        // The placed order: its pickup card on the game-day panel.
        String user = User.getInstance().getUserUUID();
        waitFor("the order", () -> backend.stadium.getOrders(user).size() == 1);
        JSONObject placed = backend.stadium.getOrders(user).get(0);
        assertEquals("credit_card", "1111", placed.getString("last_four"));
        String number = placed.getJSONObject("order_submission_result").getString("order_number");
        waitFor("the pickup card", () -> gameDayCardTexts(4).contains("Gridiron Grill"));
        assertInOrder(gameDayCardTexts(4), "Submitted", "Gridiron Grill", "Order received, pickup in the Express line. Items prepared upon arrival.");
        assertTrue(topPanel() instanceof FoodHomePanel);
        assertInOrder(listTexts(), "Today's Orders", "1", "EXPRESS PICKUP");

        // Update: the order's ticket, Modify Order, one more, Update Order.
        activity.getMainFrame().getMainPanel().hideGameDayPanel();
        command(19, new JSONObject().put("order_uuid", placed.getString("uuid")));
        waitForText("CONFIRMATION # " + number);
        click("Modify Order");
        waitForPanel(MenuPanel.class);
        clickIconBeside("Garlic Fries", R.drawable.cart_add_button);
        click("View Cart");
        waitForPanel(FoodExpressPickupInfoPanel.class);
        click("Continue");
        waitForText("Update Order");
        assertInOrder(screen(), "Garlic Fries", "2", "Total", "$16.00");
        click("Update Order");
        waitFor("the updated order", () -> backend.stadium.getOrder(placed.optString("uuid")).optDouble("subtotal") == 16.0);
        waitFor("the pickup card", () -> gameDayCardTexts(4).contains("Gridiron Grill"));
    }

    // An order over the stand's limit is refused: the cart is emptied, the failure logged as express
    @Test
    public void anOrderOverTheStandLimitIsRefusedAndLoggedAsAnExpressOrder() throws Exception {
        start();
        Gateway.ACCEPT_CARDS = true;
        command(15, new JSONObject().put("stand_uuid", "st-shop"));
        clickAt("Home Jersey");
        waitForPanel(FoodProductGroupPanel.class);
        for (int i = 0; i < 3; i++)
            clickIconBeside("M", R.drawable.cart_add_button);
        click("View Cart");
        click("Continue");
        waitForText("Buy with Credit Card");
        tapPane("Add Credit Card");
        fillCard();
        click("Save");
        waitForText("Visa ****1111");
        assertInOrder(screen(), "Home Jersey / M", "3", "Total", "$360.00");
        click("Buy with Credit Card");
        answer(waitForAlert("The order is over the limit of $300"), DialogInterface.BUTTON_POSITIVE);
        waitForPanel(FoodProductGroupPanel.class);
        back();
        waitForPanel(MenuPanel.class);
        assertFalse(screen().contains("View Cart"));
        waitFor("the failure event", () -> {
            for (Map<String, String> e : backend.sink.getEvents("food_stand_guid", "st-shop"))
                if ("422".equals(e.get("food_return_code")))
                    return true;
            return false;
        });
        for (Map<String, String> e : backend.sink.getEvents("food_stand_guid", "st-shop"))
            if ("422".equals(e.get("food_return_code")))
                assertEquals("Food_Order_Submission_Express", e.get("Action_Name"));
    }

    // Yards pay an in-seat order (a wrong email first); My Orders (18, 32), the order (19), cancel
    @Test
    public void yardsPayAnInSeatOrderThatMyOrdersListsAndCancels() throws Exception {
        start();
        command(23, null);
        click("Link Account");
        type("Email Address", "fan@example.com");
        type("Password", "faithful");
        click("Link Account");
        waitFor("the linked account", () -> Settings.getInstance().getNinersUserEmail() != null);
        String user = User.getInstance().getUserUUID();
        int yards = backend.users.getLoyaltyAccount(user).getInt("redeemable_yards");

        command(13, null);
        confirmSeat("104");
        clickIconBeside("Popcorn", R.drawable.cart_add_button);
        // A beer in the cart: yards are not offered.
        clickAt("Beer");
        clickIconBeside("Lager", R.drawable.cart_add_button);
        answer(waitForAlert("Please have your ID ready"), DialogInterface.BUTTON_POSITIVE);
        click("View Cart");
        waitForText("Buy with Credit Card");
        assertFalse(screen().contains("Yards"));
        back();
        clickIconBeside("Lager", R.drawable.cart_remove_button);
        back();
        // Nachos instead of the popcorn: $16.21 is 163 yards, priced to the cent.
        clickIconBeside("Popcorn", R.drawable.cart_remove_button);
        clickIconBeside("Nachos", R.drawable.cart_add_button);
        click("View Cart");
        waitForText("Redeem 163 Yards");
        assertInOrder(screen(), "In-Seat Delivery", "Nachos", "Delivery Fee", "$5.00", "Total", "$16.21", "Deliver To");
        type("Email Address", "pat@example");
        click("Redeem 163 Yards");
        answer(waitForAlert("Please enter a valid email address"), DialogInterface.BUTTON_POSITIVE);
        type("Email Address", "pat@example.com");
        click("Redeem 163 Yards");
        waitFor("the delivery card", () -> gameDayCardTexts(5).contains("In-Seat Delivery"));
        JSONObject order = backend.stadium.getOrders(user).get(0);
        assertEquals(163, order.getInt("total_in_yards"));
        assertEquals(yards - 163, backend.users.getLoyaltyAccount(user).getInt("redeemable_yards"));

        activity.getMainFrame().getMainPanel().hideGameDayPanel();
        // The loyalty activity shows the yards spent without a plus.
        command(23, null);
        waitForText("Redemption");
        assertTrue(screen(), screen().contains("Redemption\n-163"));
        command(32, null);
        waitForRow("OPEN ORDERS");
        assertInOrder(listTexts(), "OPEN ORDERS", "Submitted", "In-Seat Delivery", "Food & Drink", "Items", "1");
        command(18, null);
        clickAt("In-Seat Delivery");
        waitForText("CONFIRMATION # " + order.getJSONObject("order_submission_result").getString("order_number"));
        click("Cancel Order");
        answer(waitForAlert("Are you sure that you want to cancel this order?"), DialogInterface.BUTTON_POSITIVE);
        waitForText("Cancelled");
        assertEquals("cancelled", backend.stadium.getOrder(order.getString("uuid")).getString("state"));
        assertEquals(yards, backend.users.getLoyaltyAccount(user).getInt("redeemable_yards"));
        back();
        waitForRow("COMPLETED ORDERS");
    }

    // Report a problem: missing items are sent again; an order not received is rushed
    @Test
    public void reportedProblemsSendTheItemsAgainOrRushTheOrder() throws Exception {
        String user = buyPopcornAndTwoWaters();
        activity.getMainFrame().getMainPanel().hideGameDayPanel();
        command(13, null);
        clickIconBeside("Water", R.drawable.cart_add_button);
        clickAt("Nachos");
        waitForPanel(FoodProductPanel.class);
        clickIcon(R.drawable.cart_add_button2);
        click("Modify");
        click("Extra Queso");
        click("View Cart");
        waitForText("Visa ****1111");
        click("Buy with Credit Card");
        waitFor("the second order", () -> backend.stadium.getOrders(user).size() == 2);
        JSONObject first = backend.stadium.getOrders(user).get(1), second = backend.stadium.getOrders(user).get(0);
        activity.getMainFrame().getMainPanel().hideGameDayPanel();

        // Items missing: a description is needed; the popcorn is sent again at no charge.
        command(19, new JSONObject().put("order_uuid", first.getString("uuid")));
        waitForText("Report a Problem");
        assertInOrder(screen(), "$6.00 (1)", "Popcorn", "$6.00", "$4.50 (2)", "Water", "$9.00");
        click("Report a Problem");
        click("Items Missing or Damaged");
        waitForText("Send");
        click("Send");
        answer(waitForAlert("Problem description is missing"), DialogInterface.BUTTON_POSITIVE);
        type("Describe Problem Here", "No popcorn in the bag");
        click("Send");
        answer(waitForAlert("No items have been selected"), DialogInterface.BUTTON_POSITIVE);
        views((View) findText(topPanel(), "Popcorn").getParent(), CheckBox.class).get(0).performClick();
        click("Send");
        waitFor("the items sent again", () -> backend.stadium.getOrders(user).size() == 3);
        JSONObject resent = backend.stadium.getOrders(user).get(0);
        assertEquals(first.getString("uuid"), resent.getString("rush_of"));
        String lines = resent.getJSONArray("line_items").toString();
        assertTrue(lines, lines.contains("mi-popcorn") && !lines.contains("mi-water"));
        assertEquals(0.0, resent.getDouble("total"), 0.001);
        assertEquals("problem_reported", backend.stadium.getOrder(first.getString("uuid")).getString("state"));

        // Not received: the seat is confirmed, then the whole order is rushed.
        command(19, new JSONObject().put("order_uuid", second.getString("uuid")));
        click("Report a Problem");
        click("Order Not Received");
        waitForText("Was this the correct location?");
        click("Yes");
        waitForText("Would you like us to rush a delivery of this missing order to you?");
        click("Yes");
        waitForText("We\u2019ve sent notice of your problem to the kitchen.");
        waitFor("the rushed order", () -> backend.stadium.getOrders(user).size() == 4);
        JSONObject rushed = backend.stadium.getOrders(user).get(0);
        assertEquals(second.getString("uuid"), rushed.getString("rush_of"));
        assertTrue(rushed.toString(), rushed.getJSONArray("line_items").toString().contains("mi-mod-extra-queso"));
        assertFalse(screen().contains("Report a Problem"));
    }

    // The items panel sends what is ticked on it, with the quantities typed before ticking
    @Test
    public void aProblemReportSendsOnlyItsTickedItemsWithTheTypedQuantity() throws Exception {
        String user = buyPopcornAndTwoWaters();
        JSONObject order = backend.stadium.getOrders(user).get(0);
        activity.getMainFrame().getMainPanel().hideGameDayPanel();

        // The popcorn is ticked, then the report is left
        command(19, new JSONObject().put("order_uuid", order.getString("uuid")));
        waitForText("Report a Problem");
        click("Report a Problem");
        click("Items Missing or Damaged");
        waitForText("Send");
        views((View) findText(topPanel(), "Popcorn").getParent(), CheckBox.class).get(0).performClick();
        back();

        // Reported again: one of the two waters is typed, then ticked
        command(19, new JSONObject().put("order_uuid", order.getString("uuid")));
        waitForText("Report a Problem");
        click("Report a Problem");
        click("Items Missing or Damaged");
        waitForText("Send");
        View water = (View) findText(topPanel(), "Water").getParent();
        views(water, EditText.class).get(0).setText("1");
        views(water, CheckBox.class).get(0).performClick();
        type("Describe Problem Here", "One water missing");
        click("Send");
        waitFor("the items sent again", () -> backend.stadium.getOrders(user).size() == 2);
        JSONArray lines = backend.stadium.getOrders(user).get(0).getJSONArray("line_items");
        int waters = 0;
        for (int i = 0; i < lines.length(); i++) {
            String item = lines.getJSONObject(i).optString("menu_item_uuid");
            assertFalse(lines.toString(), item.equals("mi-popcorn"));
            if (item.equals("mi-water"))
                waters += lines.getJSONObject(i).getInt("quantity");
        }
        assertEquals(lines.toString(), 1, waters);
    }

    /** Starts the app and buys a popcorn and two waters for seat 104 with a saved card; returns the user's uuid. */
    private String buyPopcornAndTwoWaters() throws Exception {
        start();
        Gateway.ACCEPT_CARDS = true;
        command(13, null);
        confirmSeat("104");
        clickIconBeside("Popcorn", R.drawable.cart_add_button);
        clickIconBeside("Water", R.drawable.cart_add_button);
        clickIconBeside("Water", R.drawable.cart_add_button);
        click("View Cart");
        waitForText("Buy with Credit Card");
        type("Email Address", "pat@example.com");
        tapPane("Add Credit Card");
        fillCard();
        click("Save");
        waitForPanel(FoodCartPanel.class);
        waitForText("Visa ****1111");
        click("Buy with Credit Card");
        String user = User.getInstance().getUserUUID();
        waitFor("the order", () -> backend.stadium.getOrders(user).size() == 1);
        return user;
    }


    // Helpers

    /** The texts of the game-day card of the type the panel shows in front. */
    String gameDayCardTexts(int cardType) {
        List<GameDayPanel> panels = views(activity.getWindow().getDecorView(), GameDayPanel.class);
        List<GameDayViewPager> pagers = views(activity.getWindow().getDecorView(), GameDayViewPager.class);
        if (panels.isEmpty() || pagers.isEmpty())
            return "";
        int current = pagers.get(0).getCurrentItem();
        List<CardView> cards = panels.get(0).getActiveCards();
        int count = 0;
        for (CardView card : cards)
            count += card.getCardType() == cardType ? 1 : 0;
        if (current < 0 || current >= cards.size() || cards.get(current).getCardType() != cardType)
            return "";
        // One card an order: a second card of the type shows first.
        assertEquals(1, count);
        List<String> texts = new ArrayList<>();
        for (TextView label : views(cards.get(current), TextView.class))
            texts.add(label.getText().toString());
        return String.join("\n", texts);
    }

    void fillCard() {
        waitForPanel(ProfileCreditCardPanel.class);
        type("Name on Card", "Pat Fan");
        type("Card Number", "4111111111111111");
        type("CVV", "123");
        type("Billing Zip Code", "95054");
        List<Spinner> spinners = views(topPanel(), Spinner.class);
        spinners.get(0).setSelection(3);
        spinners.get(1).setSelection(2);
    }

    void type(String hint, String text) {
        for (EditText edit : views(topPanel(), EditText.class))
            if (hint.equals(String.valueOf(edit.getHint()))) {
                edit.setText(text);
                return;
            }
        fail("no field \"" + hint + "\" on the screen: " + screen());
    }

    ButtonControl button(String title) {
        for (ButtonControl button : views(topPanel(), ButtonControl.class))
            for (TextView label : views(button, TextView.class))
                if (title.equals(label.getText().toString()))
                    return button;
        fail("no button \"" + title + "\" on the screen: " + screen());
        return null;
    }

    void back() {
        settle();
        activity.onBackPressed();
        settle();
    }

    /** Taps the clickable pane the text lies on (a sibling layer under the label). */
    void tapPane(String text) {
        settle();
        View label = findText(topPanel(), text);
        if (label == null)
            fail("no \"" + text + "\" on the screen: " + screen());
        ViewGroup parent = (ViewGroup) label.getParent();
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i).isClickable()) {
                parent.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                return;
            }
        fail("nothing to tap under \"" + text + "\"");
    }

    /** Clicks the image with the drawable in the row (or box) that shows the text. */
    void clickIconBeside(String text, int drawable) {
        settle();
        waitForRow(text);
        View view = findText(topPanel(), text);
        if (view == null)
            fail("no \"" + text + "\" on the screen: " + screen());
        for (; view.getParent() instanceof View; view = (View) view.getParent())
            for (ImageView icon : views(view, ImageView.class))
                if (icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable) {
                    icon.performClick();
                    shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                    return;
                }
        fail("no icon beside \"" + text + "\": " + screen());
    }

    /** Runs a command once the panels stand still (a popup or push is refused while they move). */
    @Override
    protected void command(int command, Object param) {
        settle();
        super.command(command, param);
    }

    @Override
    protected void click(String text) {
        settle();
        waitFor("\"" + text + "\" to click", () -> findText(topPanel(), text) != null);
        super.click(text);
    }

    /** Types a section into the seat prompt. */
    void section(String section) {
        waitForText("Continue");
        views(topPanel(), EditText.class).get(0).setText(section);
    }

    /** Fills the seat prompt: a section, Continue, then its first row and seat, Save. */
    void confirmSeat(String section) {
        section(section);
        click("Continue");
        waitForText("Save Seat Location");
        click("Save Seat Location");
    }

    /** Waits until a row with the text is in a list of the front panel, and scrolls to it. */
    void waitForRow(String text) {
        waitFor("a row \"" + text + "\"", () -> {
            scrollTo(text);
            return findText(topPanel(), text) != null;
        });
    }

    /** Scrolls to the row with the text and clicks it. */
    void clickAt(String text) {
        waitForRow(text);
        click(text);
    }

    /** Clicks the first row of a class on the front panel, scrolling the lists to find it. */
    void clickRow(Class<? extends View> rowClass) {
        for (ListView list : views(topPanel(), ListView.class))
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                select(list, i);
                for (View row : views(list, rowClass)) {
                    row.performClick();
                    shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                    return;
                }
            }
        fail("no " + rowClass.getSimpleName() + " on the screen: " + screen());
    }

    /** The texts of every row of the lists on the front panel, in order, as a user scrolls them. */
    String listTexts() {
        List<String> texts = new ArrayList<>();
        for (ListView list : views(topPanel(), ListView.class)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                select(list, i);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (row != null)
                    for (TextView label : views(row, TextView.class))
                        if (label.isShown() && label.getText().toString().trim().length() > 0)
                            texts.add(label.getText().toString().trim());
            }
            select(list, 0);
        }
        return String.join("\n", texts);
    }

    /** Scrolls the lists of the front panel until the text shows. */
    void scrollTo(String text) {
        for (ListView list : views(topPanel(), ListView.class))
            for (int i = 0; i < list.getAdapter().getCount() && findText(topPanel(), text) == null; i++)
                select(list, i);
    }

    /** Scrolls a list to a row, and lays it out as the next frame would. */
    static void select(ListView list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Fails unless the lines hold the texts in this order (each a whole line, after the one before). */
    static void assertInOrder(String text, String... expected) {
        String[] lines = text.split("\n");
        int at = 0;
        for (String e : expected) {
            while (at < lines.length && !lines[at].equals(e))
                at++;
            if (at == lines.length)
                fail("\"" + e + "\" missing or out of order in:\n" + text);
            at++;
        }
    }

    /** Clicks the first visible image on the front panel that shows the drawable. */
    void clickIcon(int drawable) {
        for (ImageView icon : views(topPanel(), ImageView.class))
            if (icon.isShown() && icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable) {
                icon.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                return;
            }
        fail("no icon " + drawable + " on the screen: " + screen());
    }

    AlertDialog waitForAlert(String text) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor("an alert with \"" + text + "\"", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            found[0] = dialog;
            return dialog != null && dialog.isShowing()
                    && (shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()).contains(text);
        });
        return found[0];
    }

    void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
