package com.cynetor.stadium;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.data.ParkingLotPrice;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.scanner.zxing.ZXingScannerPanel;
import com.cynetor.stadium.ui.tickets.ParkingLotPanel;
import com.cynetor.stadium.ui.tickets.TicketDetailPanel;
import com.cynetor.stadium.ui.tickets.TicketWidgetsHomePanel;
import com.cynetor.stadium.ui.tickets.TicketsAuthPanel;
import com.cynetor.stadium.ui.tickets.TicketsAvailableListPanel;
import com.cynetor.stadium.ui.tickets.TicketsTransferPanel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tickets and parking, from MainActivity against the backend replacement. */
public class TicketsTest extends AppRun {

    // Tickets and parking home: sign in (by email or account id), sign out, refresh
    @Test
    public void signInByEmailOrAccountIdSignOutAndRefresh() throws Exception {
        start();
        openHome(21);
        signIn("fan@example.com", "wrong1");
        waitForText("Error - the account or password is not correct.");
        type("Email or Account ID", "");
        press("Sign In");
        waitForText("Error - please enter your email or account ID!");
        type("Email or Account ID", "fan@example.com");
        type("Password", "goniners");
        press("Sign In");
        waitForPanel(TicketWidgetsHomePanel.class);
        waitForText("Account: fan@example.com");
        waitFor("the tickets badge", () -> "2 Tickets".equals(badge("ev-sea")));

        // Sign out: asked first; No keeps the account.
        tapAction("tickets_signout", null);
        answer(waitForAlert("Sign out of your account?"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("fan@example.com", Tickets.getInstance().getTMUserEmail());
        tapAction("tickets_signout", null);
        answer(waitForAlert("Sign out of your account?"), DialogInterface.BUTTON_POSITIVE);
        waitFor("the signed-out home", () -> !screen().contains("Account:") && badge("ev-sea") == null);
        assertNull(Tickets.getInstance().getList());

        // By account id, on the parking home: the passes of the other account.
        openHome(22);
        signIn("4102", "goniners");
        waitForText("Account: friend@example.com");
        waitFor("the tickets and lots", () -> Tickets.getInstance().getList() != null && "Passes Available".equals(badge("ev-sea")));

        // Refresh with tickets listed asks for new barcodes (the seeded ones are put back after).
        JSONArray own = backend.tickets.getAccountByEmail("friend@example.com").getJSONArray("tickets");
        String seeded = own.toString();
        try {
            String before = Tickets.getInstance().getList().get(0).getBarcode();
            tapAction("tickets_refresh", null);
            waitFor("new barcodes", () -> Tickets.getInstance().getList() != null
                    && !before.equals(Tickets.getInstance().getList().get(0).getBarcode()));
            assertEquals(own.getJSONObject(0).getString("barcode"), Tickets.getInstance().getList().get(0).getBarcode());
        } finally {
            JSONArray old = new JSONArray(seeded);
            for (int i = 0; i < old.length(); i++)
                own.getJSONObject(i).put("barcode", old.getJSONObject(i).get("barcode")).put("qr_code_data", old.getJSONObject(i).get("qr_code_data"));
        }
    }

    // Ticket list and detail with the barcode as a QR image; a pass; a transfer in progress
    @Test
    public void ticketListAndDetailShowTheBarcodeAsQr() throws Exception {
        start();
        openHome(21);
        signIn("fan@example.com", "goniners");
        waitForText("Account: fan@example.com");
        openList("ev-sea");
        waitForText("My Tickets");
        for (String barcode : barcodes("fan@example.com", "ev-sea")) {
            Tickets.Ticket ticket = Tickets.getInstance().getTicket(barcode);
            if (ticket.getType() != Tickets.Ticket.Type.Game)
                continue;
            tapTicket(barcode);
            waitForPanel(TicketDetailPanel.class);
            waitForText(barcode);
            assertEquals(barcode, qrText(qrImage()));
            assertTrue(screen().contains("Seat\n" + ticket.getSeat().getSeat()));
            assertTrue(screen().contains("Transfer Ticket"));
            back();
            waitForText("My Tickets");
        }

        // The ticket sent away earlier (transfer status "I") shows as pending, with its cancel.
        back();
        waitForPanel(TicketWidgetsHomePanel.class);
        openList("ev-la");
        waitForText("My Ticket");
        String sent = barcodes("fan@example.com", "ev-la").get(0);
        tapTicket(sent);
        waitForText("Transfer Pending");
        assertTrue(screen().contains("Cancel Transfer"));
        assertFalse(screen().contains("Transfer Ticket"));

        // The parking pass: its lot and its QR code.
        openHome(22);
        waitFor("the pass badge", () -> "1 Pass".equals(badge("ev-sea")));
        openList("ev-sea");
        waitForText("My Parking Pass");
        String pass = null;
        for (String barcode : barcodes("fan@example.com", "ev-sea"))
            if (Tickets.getInstance().getTicket(barcode).getType() == Tickets.Ticket.Type.Park)
                pass = barcode;
        tapTicket(pass);
        waitForPanel(TicketDetailPanel.class);
        waitForText("GRN A");
        assertEquals(pass, qrText(qrImage()));
    }

    // The list by ticket state: refunded ones apart, cancelled ones left out, manual ones not transferable
    @Test
    public void ticketListSortsTicketsByState() throws Exception {
        JSONArray own = backend.tickets.getAccountByEmail("friend@example.com").getJSONArray("tickets");
        int seeded = own.length();
        own.put(cupTicket("410299000001", 1).put("transferable", false).put("validated_at", "2026-09-01T12:00:00Z"));
        own.put(cupTicket("410299000002", 2).put("validated_at", "2026-09-01T12:00:00Z").put("disabled_at", "2026-09-02T12:00:00Z"));
        own.put(cupTicket("410299000003", 3).put("disabled_at", "2026-09-02T12:00:00Z"));
        own.put(cupTicket("410299000004", 4).put("pending", true));
        try {
            start();
            openHome(21);
            signIn("friend@example.com", "goniners");
            waitForText("Account: friend@example.com");
            waitFor("the badge", () -> badge("ev-cup") != null);
            assertEquals("2 Tickets", badge("ev-cup"));
            assertNull(Tickets.getInstance().getTicket("410299000003"));

            openList("ev-cup");
            waitFor("the list", () -> listed().contains("REFUNDED OR TRANSFERRED"));
            String listed = listed();
            assertTrue(listed, listed.matches("(?s).*My Ticket\nSection\n104\nRow\n3\nSeat\n1\n.*Non-Transferrable\n"
                    + "REFUNDED OR TRANSFERRED\nSection\n104\nRow\n3\nSeat\n2\n.*"));
            assertTrue(listed, listed.contains("Tickets manually added are not transferrable."));
            assertFalse(listed, listed.contains("Seat\n4"));

            // A refunded ticket opens nothing; a manual one opens without a transfer.
            tapTicket("410299000002");
            assertFalse(topPanel() instanceof TicketDetailPanel);
            tapTicket("410299000001");
            waitForPanel(TicketDetailPanel.class);
            waitForText("410299000001");
            assertFalse(screen().contains("Transfer Ticket"));
        } finally {
            while (own.length() > seeded)
                own.remove(own.length() - 1);
        }
    }

    // Buy a parking pass: lots, lot check, purchase detail, card declined then accepted, PIN
    @Test
    public void buyAParkingPassWithAPinProtectedCard() throws Exception {
        start();
        openHome(22);
        signIn("fan@example.com", "goniners");
        waitForText("Account: fan@example.com");
        waitFor("the lots badge", () -> "Passes Available".equals(badge("ev-la")));
        openList("ev-la");
        waitFor("the empty list", () -> listed().contains("You have no Parking Passes for this event"));
        tapRow(tag -> Integer.valueOf(-1).equals(tag));
        waitForText("Available Parking");
        waitFor("the lots", () -> listed().contains("Green Lot A\n$40.00"));
        assertTrue(listed(), listed().contains("Blue Lot 1\n$50.00"));
        tapLot("lot-green");
        waitForText("Purchase this parking pass for $40.00");
        assertFalse(button("Buy Pass").isEnabled());

        // The billing stand-in declines the card: no card on file, Buy stays off.
        press("Add Credit Card");
        fillCard();
        press("Save");
        answer(waitForAlert("unable to validate your credit card"), DialogInterface.BUTTON_POSITIVE);
        back();
        waitForText("Purchase this parking pass for $40.00");
        assertFalse(button("Buy Pass").isEnabled());

        // An accepted card, protected by a PIN.
        Gateway.ACCEPT_CARDS = true;
        press("Add Credit Card");
        fillCard();
        for (android.widget.CheckBox check : views(topPanel(), android.widget.CheckBox.class))
            check.setChecked(true);
        press("Save");
        waitFor("the PIN step", () -> screen().contains("Protect"));
        type("New PIN", "1234");
        type("Confirm PIN", "1234");
        press("Protect");
        waitForText("Purchase this parking pass for $40.00");
        waitFor("the card", () -> button("Buy Pass").isEnabled());

        // A wrong PIN asks again; the right one buys.
        press("Buy Pass");
        AlertDialog pin = waitForAlert("Please enter your 4 digit PIN code");
        views(shadowOf(pin).getView(), EditText.class).get(0).setText("0000");
        answer(pin, DialogInterface.BUTTON_POSITIVE);
        waitFor("the PIN asked again", () -> ShadowAlertDialog.getLatestAlertDialog() != pin && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        views(shadowOf(again).getView(), EditText.class).get(0).setText("1234");
        answer(again, DialogInterface.BUTTON_POSITIVE);

        // Bought: back at the home, the pass in the event's list.
        waitForPanel(TicketWidgetsHomePanel.class);
        waitFor("the pass badge", () -> "1 Pass".equals(badge("ev-la")));
        String pass = null;
        for (String barcode : barcodes("fan@example.com", "ev-la"))
            if ("lot-green".equals(ticketJson("fan@example.com", barcode).optString("lot_uuid")))
                pass = barcode;
        openList("ev-la");
        waitFor("the pass in the list", () -> listed().contains("My Parking Pass\nGreen Lot A"));
        tapTicket(pass);
        waitForPanel(TicketDetailPanel.class);
        waitForText("GRN A");
        assertEquals(pass, qrText(qrImage()));

        // The order, among My Orders.
        command(18, null);
        waitFor("the pass order", () -> listed().contains("PARKING PASS ORDERS\nComplete\nGRN Lot A\n49ers vs. Rams"));
    }

    // A sold-out lot is dropped at its check; without a ticket account the purchase creates one, then buys
    @Test
    public void aPurchaseCreatesATicketAccountAndGoesOn() {
        Gateway.ACCEPT_CARDS = true;
        start();
        openHome(22);
        tapAction("tickets_purchase", "ev-cup");
        waitFor("the lots", () -> listed().contains("Blue Lot 1\n$50.00"));

        // The lot check: a lot sold out since the list came is dropped from it.
        assertTrue(listed().contains("Gold Lot VIP\n$90.00"));
        backend.tickets.setSold("ev-cup", "lot-gold", 2);
        try {
            tapLot("lot-gold");
            answer(waitForAlert("Sorry, there are no longer any passes available for this lot."), DialogInterface.BUTTON_POSITIVE);
        } finally {
            backend.tickets.setSold("ev-cup", "lot-gold", 0);
        }
        waitFor("the lot dropped", () -> !listed().contains("Gold Lot"));
        assertTrue(topPanel() instanceof TicketsAvailableListPanel);

        tapLot("lot-blue");
        waitForText("Purchase this parking pass for $50.00");
        press("Add Credit Card");
        fillCard();
        press("Save");
        waitForText("Purchase this parking pass for $50.00");
        waitFor("the card", () -> button("Buy Pass").isEnabled());

        press("Buy Pass");
        waitForText("Parking Pass Purchase");
        press("Create a new account");
        waitForPanel(TicketsAuthPanel.class);
        String email = "buyer" + System.nanoTime() + "@example.com";
        type("Email Address", "buyer.example.com");
        type("Password", "goniners");
        type("Confirm Password", "goniners");
        press("Create Account");
        waitForText("Error - please enter a valid email!");
        type("Email Address", email);
        press("Create Account");
        waitForPanel(TicketWidgetsHomePanel.class);
        waitFor("the pass badge", () -> "1 Pass".equals(badge("ev-cup")));
        JSONArray passes = backend.tickets.getAccountByEmail(email).optJSONArray("tickets");
        assertEquals(1, passes.length());
        assertEquals("lot-blue", passes.optJSONObject(0).optString("lot_uuid"));
    }

    // Leaving the lots before a lot check answers: the late answer shows nothing
    @Test
    public void aLotCheckAnsweredAfterLeavingTheLotsShowsNothing() {
        start();
        openHome(22);
        tapAction("tickets_purchase", "ev-cup");
        waitFor("the lots", () -> listed().contains("Gold Lot VIP\n$90.00"));
        backend.tickets.setSold("ev-cup", "lot-gold", 2);
        try {
            settle();
            // The tap and the back with no turn of the looper between them, so the check is
            // still on its way when the lots close.
            for (View row : rows())
                if (row.getTag() instanceof ParkingLotPrice
                        && "lot-gold".equals(((ParkingLotPrice) row.getTag()).getLotUUID()))
                    row.performClick();
            activity.onBackPressed();
            settle();
            // The lots again: their answer comes after the check sent before them.
            tapAction("tickets_purchase", "ev-cup");
            waitFor("the lots", () -> listed().contains("Blue Lot 1\n$50.00"));
        } finally {
            backend.tickets.setSold("ev-cup", "lot-gold", 0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog != null && dialog.isShowing()
                && String.valueOf(shadowOf(dialog).getTitle()).contains("no longer any passes"));
    }

    // Scan a paper ticket: the camera's preview frame holds its QR code
    @Test
    public void scanAPaperTicketThroughTheCameraPreview() throws Exception {
        start();
        openHome(21);
        signIn("fan@example.com", "goniners");
        waitForText("Account: fan@example.com");
        waitFor("the badge", () -> badge("ev-la") != null);
        int before = Integer.parseInt(badge("ev-la").split(" ")[0]);
        String code = barcodes("friend@example.com", "ev-la").get(0);

        openScanner();
        preview(null);
        assertTrue(screen().contains("Place the barcode inside the frame"));
        preview(code);
        answer(waitForAlert("Verification Complete"), DialogInterface.BUTTON_POSITIVE);
        waitForPanel(TicketWidgetsHomePanel.class);
        assertNotNull(Tickets.getInstance().getTicket(code));
        assertEquals((before + 1) + " Tickets", badge("ev-la"));

        // A ticket the venue has not verified yet.
        JSONArray own = backend.tickets.getAccountByEmail("friend@example.com").getJSONArray("tickets");
        own.put(cupTicket("410299000005", 5).put("pending", true));
        try {
            openScanner();
            preview("410299000005");
            AlertDialog pending = waitForAlert("Pending Verification");
            assertTrue(String.valueOf(shadowOf(pending).getMessage()).contains("Your ticket is being verified."));
            answer(pending, DialogInterface.BUTTON_POSITIVE);
        } finally {
            own.remove(own.length() - 1);
        }

        // A code the venue does not know.
        openScanner();
        preview("999999999999");
        AlertDialog failed = waitForAlert("Verification Failed");
        assertTrue(String.valueOf(shadowOf(failed).getMessage()).contains("unable to verify your ticket"));
        answer(failed, DialogInterface.BUTTON_POSITIVE);

        // On the parking home a game ticket is not a pass.
        openHome(22);
        openScanner();
        preview(code);
        failed = waitForAlert("Verification Failed");
        assertTrue(String.valueOf(shadowOf(failed).getMessage()).contains("unable to verify your pass"));
    }

    // Accept a transfer from its link: a wrong batch is refused; a new account takes the tickets
    @Test
    public void acceptATransferFromItsLink() {
        chooseEnvironment();
        launch(Uri.parse("cynetor://tickets/?batch=000000"));
        waitForText("Ticket Transfer");
        press("I already have a Northpoint® Arena Ticket account");
        waitForPanel(TicketsAuthPanel.class);
        type("Email or Account ID", "fan@example.com");
        type("Password", "goniners");
        press("Sign In");
        answer(waitForAlert("Not a valid transfer batch number\n000000"), DialogInterface.BUTTON_POSITIVE);

        // The link again (as MainFrame hands it on), this time into a new account.
        settle();
        command(21, Uri.parse("cynetor://tickets/?batch=731562"));
        waitForText("Place the ticket into account: fan@example.com");
        press("Create a new Northpoint® Arena Ticket account");
        waitForPanel(TicketsAuthPanel.class);
        String email = "new" + System.nanoTime() + "@example.com";
        type("Email Address", email);
        type("Password", "goniners");
        type("Confirm Password", "goniner");
        press("Create Account");
        waitForText("Error - the passwords do not match!");
        type("Confirm Password", "goniners");
        press("Create Account");
        answer(waitForAlert("Account has been created"), DialogInterface.BUTTON_POSITIVE);
        answer(waitForAlert("Ticket Transfer proccessing"), DialogInterface.BUTTON_POSITIVE);
        waitFor("the accepted ticket", () -> "1 Ticket".equals(badge("ev-sea")));
        assertEquals(1, backend.tickets.getAccountByEmail(email).optJSONArray("tickets").length());
    }

    // Transfer a ticket, then cancel the transfer
    @Test
    public void transferATicketAndCancelIt() throws Exception {
        start();
        openHome(21);
        signIn("friend@example.com", "goniners");
        waitForText("Account: friend@example.com");
        openList("ev-la");
        waitForText("My Ticket");
        String code = barcodes("friend@example.com", "ev-la").get(0);
        tapTicket(code);
        waitForPanel(TicketDetailPanel.class);
        press("Transfer Ticket");
        waitForPanel(TicketsTransferPanel.class);
        press("Transfer");
        waitForText("Error - please enter  email!");
        type("Recipient Email Address", "fan@example.com");
        press("Transfer");
        waitForText("Error - please enter a name!");
        type("Recipient Name", "Pat Fan");
        press("Transfer");
        answer(waitForAlert("Transfer sent to fan@example.com."), DialogInterface.BUTTON_POSITIVE);
        waitForText("Transfer Pending");
        JSONObject sent = ticketJson("friend@example.com", code);
        assertEquals("I", sent.optString("transfer_status"));

        press("Cancel Transfer");
        answer(waitForAlert("cancel this transfer?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen().contains("Transfer Pending"));
        press("Cancel Transfer");
        answer(waitForAlert("cancel this transfer?"), DialogInterface.BUTTON_POSITIVE);
        waitForText("Transfer Ticket");
        assertFalse(screen().contains("Transfer Pending"));
        assertFalse(ticketJson("friend@example.com", code).has("active_transfer_batch"));
    }

    // Parking lot map, from the parking home's driving directions
    @Test
    public void parkingLotMapOfEachLot() {
        start();
        com.cynetor.stadium.data.Settings.getInstance().setNavigationStaticOrigin("37.3300,-121.8900");
        openHome(22);
        tapAction("navigation", null);
        waitForText("Green Lot");
        for (String lot : new String[] { "Green Lot", "Blue Lot" }) {
            settle();
            click(lot);
            waitForPanel(ParkingLotPanel.class);
            waitForText("Parking Lot Directions");
            ImageView map = views(topPanel(), com.cynetor.stadium.ui.controls.ZoomableImageControl.class).get(0);
            waitFor("the map of " + lot, () -> map.getDrawable() != null);
            back();
        }
    }

    // Helpers
    // ---------------------------------------------------------------------------------------

    /** Opens the tickets (21) or parking (22) home and waits for its events. */
    protected void openHome(int command) {
        command(command, null);
        waitForPanel(TicketWidgetsHomePanel.class);
        waitForText("vs. Seahawks");
    }

    /** Taps an event of the home once its badge shows (an event without a count opens nothing). */
    protected void openList(String eventUuid) {
        waitFor("the badge of " + eventUuid, () -> badge(eventUuid) != null);
        tapAction("tickets_list", eventUuid);
    }

    /** Taps the home's sign-in and sends the form. */
    protected void signIn(String login, String password) {
        tapAction("tickets_signin", null);
        waitForPanel(TicketsAuthPanel.class);
        type("Email or Account ID", login);
        type("Password", password);
        press("Sign In");
    }

    /** The count badge of an event on the home, or null when it is hidden. */
    protected String badge(String eventUuid) {
        Widget widget = findWidget(topPanel(), "tickets_list", eventUuid);
        if (widget == null)
            widget = findWidget(topPanel(), "tickets_purchase", eventUuid);
        if (widget == null)
            return null;
        for (TextView label : views(widget, TextView.class))
            if (label.isShown() && label.getParent() == widget && String.valueOf(label.getText()).matches("\\d+ \\w+|Passes Available"))
                return String.valueOf(label.getText());
        return null;
    }

    /** The barcodes of an account's tickets for an event, as the backend holds them now. */
    protected static List<String> barcodes(String email, String eventUuid) {
        List<String> result = new ArrayList<>();
        JSONArray tickets = backend.tickets.getAccountByEmail(email).optJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++)
            if (eventUuid.equals(tickets.optJSONObject(i).optString("event_uuid")))
                result.add(tickets.optJSONObject(i).optString("barcode"));
        return result;
    }

    /** Goes back, as the device's back key does, and waits for the panels to stand still. */
    protected void back() {
        settle();
        activity.onBackPressed();
        settle();
    }

    /** Taps the list row of the ticket with the barcode. */
    protected void tapTicket(String barcode) {
        tapRow(tag -> tag instanceof Tickets.Ticket && barcode.equals(((Tickets.Ticket) tag).getBarcode()));
    }

    /** The rows of the lists in front (all of them, also those scrolled out of sight). */
    protected List<View> rows() {
        List<View> rows = new ArrayList<>();
        for (android.widget.ListView list : views(topPanel(), android.widget.ListView.class))
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** The texts of the list rows in front, one a line. */
    protected String listed() {
        List<String> texts = new ArrayList<>();
        for (View row : rows())
            for (TextView label : views(row, TextView.class))
                if (label.getVisibility() == View.VISIBLE && label.getText().toString().trim().length() > 0)
                    texts.add(label.getText().toString().trim());
        return String.join("\n", texts);
    }

    /** Taps the list row whose tag matches, as its click listener hears it. */
    protected void tapRow(java.util.function.Predicate<Object> tag) {
        settle();
        for (View row : rows())
            if (tag.test(row.getTag())) {
                row.performClick();
                waitFor("the tap", () -> true);
                return;
            }
        fail("no such row: " + listed());
    }

    /** The QR image of the ticket detail in front. */
    protected ImageView qrImage() {
        for (View view : views(topPanel(), TicketDetailPanel.QRCodeView.class))
            for (ImageView image : views(view, ImageView.class))
                if (image.getDrawable() != null)
                    return image;
        fail("no QR image: " + screen());
        return null;
    }

    /** Taps the available-lots row of the lot. */
    protected void tapLot(String lotUuid) {
        tapRow(tag -> tag instanceof ParkingLotPrice
                && lotUuid.equals(((ParkingLotPrice) tag).getLotUUID()));
    }

    /** The button with the title on the screen in front. */
    protected ButtonControl button(String title) {
        for (ButtonControl button : views(topPanel(), ButtonControl.class))
            for (TextView label : views(button, TextView.class))
                if (title.equals(String.valueOf(label.getText())))
                    return button;
        fail("no button " + title + ": " + screen());
        return null;
    }

    /** Fills the credit card form in front. */
    protected void fillCard() {
        waitForPanel(com.cynetor.stadium.ui.profile.ProfileCreditCardPanel.class);
        type("Name on Card", "Pat Fan");
        type("Card Number", "4111111111111111");
        type("CVV", "123");
        type("Billing Zip Code", "95054");
        List<android.widget.Spinner> spinners = views(topPanel(), android.widget.Spinner.class);
        spinners.get(0).setSelection(3);
        spinners.get(1).setSelection(2);
    }

    /** A game ticket of the Bay Cup final, seat 104/3/n. */
    protected static JSONObject cupTicket(String barcode, int seat) throws Exception {
        return new JSONObject().put("ticketmaster_account_id", 4102).put("event_uuid", "ev-cup")
                .put("event_name", "GAME-CUP-F").put("type", "GAME").put("section_name", "104").put("row_name", "3")
                .put("seat_num", seat).put("barcode", barcode).put("qr_code_data", barcode).put("paid", true)
                .put("electronic", true).put("transferable", true);
    }

    /** The backend's record of a ticket. */
    protected static JSONObject ticketJson(String email, String barcode) {
        JSONArray tickets = backend.tickets.getAccountByEmail(email).optJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++)
            if (barcode.equals(tickets.optJSONObject(i).optString("barcode")))
                return tickets.optJSONObject(i);
        fail("no ticket " + barcode);
        return null;
    }

    /** Taps the home's scan and places the tickets into the signed-in account. */
    protected void openScanner() {
        settle();
        tapAction("tickets_scan", null);
        waitForText("Stadium Account");
        press("Place");
        waitForPanel(ZXingScannerPanel.class);
        settle();
    }

    /**
     * Hands the scanner a preview frame through the camera's preview callback: NV21 of the
     * preview size, its luminance a QR code of the text on white (plain white for null).
     */
    protected void preview(String text) throws Exception {
        java.lang.reflect.Field field = ZXingScannerPanel.class.getDeclaredField("m_Camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(topPanel());
        assertNotNull("the camera is not open", camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 0x80);
        if (text != null) {
            int side = Math.min(w, h) * 3 / 4;
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int x0 = (w - side) / 2, y0 = (h - side) / 2;
            for (int y = 0; y < side; y++)
                for (int x = 0; x < side; x++)
                    if (qr.get(x, y))
                        frame[(y0 + y) * w + x0 + x] = 0;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        waitFor("the frame", () -> true);
    }

    /** Taps the clickable layer of the outermost widget with the action (and event, if given). */
    protected void tapAction(String name, String eventUuid) {
        settle();
        Widget widget = findWidget(topPanel(), name, eventUuid);
        if (widget == null)
            fail("no widget with the action " + name + " " + eventUuid + ": " + screen());
        for (Widget.WidgetAction action : widget.getActions())
            if (name.equals(action.m_Name)) {
                action.getClickableAreaView().performClick();
                waitFor("the tap", () -> true);
                return;
            }
    }

    private static Widget findWidget(View view, String name, String eventUuid) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof Widget)
            for (Widget.WidgetAction action : ((Widget) view).getActions())
                if (name.equals(action.m_Name) && (eventUuid == null
                        || (action.m_Params != null && eventUuid.equals(action.m_Params.optString("event_uuid")))))
                    return (Widget) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Widget found = findWidget(((ViewGroup) view).getChildAt(i), name, eventUuid);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Presses the button that shows the text, or else the view that takes its taps: itself, a
     * parent, or a clickable layer beside it (as a widget's action or a row's back panel).
     */
    protected void press(String text) {
        settle();
        View target = null;
        for (TextView label : views(topPanel(), TextView.class))
            if (label.isShown() && text.equals(String.valueOf(label.getText()).trim())) {
                View v = clickable(label);
                if (v != null && (target == null || v instanceof ButtonControl))
                    target = v;
            }
        if (target == null)
            fail("nothing to press at \"" + text + "\": " + screen());
        target.performClick();
        waitFor("the press", () -> true);
    }

    private static View clickable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners())
                return v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View child = ((ViewGroup) v).getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE && child.hasOnClickListeners())
                        return child;
                }
        }
        return null;
    }

    protected void type(String hint, String text) {
        for (EditText edit : views(topPanel(), EditText.class))
            if (edit.isShown() && hint.equals(String.valueOf(edit.getHint()))) {
                edit.setText(text);
                return;
            }
        fail("no field \"" + hint + "\" on the screen: " + screen());
    }

    protected static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** Waits for a shown alert whose title or message contains the text, and returns it. */
    protected AlertDialog waitForAlert(String text) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor("an alert with \"" + text + "\"", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing())
                return false;
            String all = shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
            found[0] = dialog;
            return all.contains(text);
        });
        return found[0];
    }

    /** Presses a button of the alert and waits for it to close. */
    protected void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        waitFor("the answer", () -> true);
    }

    /** The text of the QR code an image view shows. */
    protected static String qrText(ImageView view) throws Exception {
        Drawable drawable = view.getDrawable();
        assertNotNull("no QR image", drawable);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
