/*
 * Drives the app through its profile, loyalty and guest services screens by finding views on the
 * top panel by text or hint, then checks both what the screens show and what the backend object
 * recorded. Each test begins with start() or openProfile(), then alternates actions (tap, click,
 * type, command) with waits (waitForPanel, waitForText, waitFor), so that work which finishes
 * later has landed before any assertion. The helpers at the end walk the view tree recursively
 * through views(), find fields by hint and read the latest alert dialog through Robolectric's
 * shadow. Tests also read and write singletons such as Settings, Tickets, Stadium and
 * Gateway.ACCEPT_CARDS.
 */
package com.cynetor.stadium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.food.FoodOrdersPanel;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.guestservices.GuestServicesHomeWidgetsPanel;
import com.cynetor.stadium.ui.guestservices.ReportFeedbackPanel;
import com.cynetor.stadium.ui.loyalty.LoyaltyHomePanel;
import com.cynetor.stadium.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.stadium.ui.profile.ProfileAccountsPanel;
import com.cynetor.stadium.ui.profile.ProfileCreditCardPanel;
import com.cynetor.stadium.ui.profile.ProfileHomeWidgetsPanel;
import com.cynetor.stadium.ui.profile.ProfileInfoPanel;
import com.cynetor.stadium.ui.profile.ProfileSeatPanel;
import com.cynetor.stadium.ui.settings.SettingsPanel;
import com.cynetor.stadium.ui.tickets.TicketsAuthPanel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Profile, loyalty and guest services, from MainActivity against the backend replacement. */
public class ProfileTest extends AppRun {

    // Profile

    @Test
    public void myInformationShowsTheStoredProfileAndSavesChanges() throws Exception {
        // A returning user: the backend already knows the device's profile.
        String androidId = Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID);
        // UUID.nameUUIDFromBytes builds a name-based UUID from the UTF-8 bytes of the device's
        // ANDROID_ID. The same device id therefore always gives the same guid, so the test can
        // register it with issueToken before the app starts.
        String guid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
        String user = backend.issueToken(guid).getString("user_uuid");
        // The profile is seeded before openProfile, so the values asserted below can only have
        // come from the backend.
        backend.users.profile(user).put("first_name", "Jane").put("last_name", "Doe").put("email", "jane@example.com")
                .put("address", new JSONObject().put("city", "Santa Clara").put("zip_code", "95054"));
        openProfile();
        tap("My Information");
        waitForPanel(ProfileInfoPanel.class);
        assertEquals("Jane", field("First Name"));
        assertEquals("jane@example.com", field("Email Address"));
        assertEquals("Santa Clara", field("City"));

        // "X" is refused, and the backend still has no gender key afterwards, so a refused form
        // writes nothing.
        type("Gender (M/F)", "X");
        click("Save");
        waitForText("Error: Gender must be M or F");
        assertFalse(backend.users.profile(user).has("gender"));

        type("First Name", "Janet");
        // A lowercase "f" passes the check and is stored exactly as typed, as the assertion on
        // "gender" below shows.
        type("Gender (M/F)", "f");
        type("Street", "4900 Marie P DeBartolo Way");
        click("Save");
        waitForPanel(ProfileHomeWidgetsPanel.class);
        JSONObject saved = backend.users.profile(user);
        // The stored name joins the two fields with a space: "Janet" + " " + "Doe".
        assertEquals("Janet Doe", saved.getString("name"));
        assertEquals("f", saved.getString("gender"));
        assertEquals("4900 Marie P DeBartolo Way", saved.getJSONObject("address").getString("street"));
        // The zip code was never retyped, yet it survives the save, so the saved address keeps the
        // fields that were loaded into the form.
        assertEquals("95054", saved.getJSONObject("address").getString("zip_code"));
        // Not every field is filled (no phone, no state): tracking still asks for the profile.
        assertFalse(Settings.getInstance().isMyInfoFilled());

        // Shown again from what was saved.
        tap("My Information");
        // Reopening the panel refills it from the saved profile, which now has the edited first
        // name and street.
        waitForPanel(ProfileInfoPanel.class);
        assertEquals("Janet", field("First Name"));
        assertEquals("4900 Marie P DeBartolo Way", field("Street"));
    }

    @Test
    public void anEmptyProfileIsNotSent() throws Exception {
        openProfile();
        tap("My Information");
        waitForPanel(ProfileInfoPanel.class);
        click("Save");
        waitForText("Error: Please fill in some fields");
        // After the refused empty save, the profile still has no "name" key.
        assertFalse(backend.users.profile(User.getInstance().getUserUUID()).has("name"));
    }

    @Test
    public void aCardIsSavedThroughBraintreeAndProtectedWithAPin() {
        // The flag is set before the app opens. aDeclinedOrMistypedCardIsNotSaved does not set it
        // and expects its valid card to be declined.
        Gateway.ACCEPT_CARDS = true;
        openProfile();
        String user = User.getInstance().getUserUUID();

        tap("Credit Card");
        waitForPanel(ProfileCreditCardPanel.class);
        fillCard("Jane Doe", "4111111111111111", "123", "95054");
        click("Save");
        waitForPanel(ProfileHomeWidgetsPanel.class);
        // The summary shows the card type and only the last four digits, matching the last_4 the
        // backend stored.
        waitForText("Visa ****1111");
        assertEquals("1111", backend.users.getCard(user).optString("last_4"));

        // Another card replaces it, this time with a PIN.
        tap("Credit Card");
        waitForPanel(ProfileCreditCardPanel.class);
        fillCard("Jane Doe", "5555555555554444", "321", "95054");
        // The PIN option is ticked before Save, so the save is followed by a PIN form with a
        // "Protect" button instead of a return to the profile.
        click("Add a PIN for extra protection");
        click("Save");
        waitForText("Protect");
        type("New PIN", "1234");
        // The confirmation 1243 differs from 1234, so a dialog is raised and the PIN form stays
        // open for a second try.
        type("Confirm PIN", "1243");
        click("Protect");
        assertEquals("The PIN code does not match. Please try again.", dialogMessage());
        type("Confirm PIN", "1234");
        click("Protect");
        waitForPanel(ProfileHomeWidgetsPanel.class);
        waitForText("MasterCard ****4444");
        // The PIN is kept locally in Settings, while the card type is asserted on the backend.
        assertEquals("1234", Settings.getInstance().getUserCCPin());
        assertEquals("MasterCard", backend.users.getCard(user).optString("card_type"));
    }

    @Test
    public void aDeclinedOrMistypedCardIsNotSaved() {
        openProfile();
        String user = User.getInstance().getUserUUID();
        tap("Credit Card");
        waitForPanel(ProfileCreditCardPanel.class);

        // A two-digit CVV gives the card-info error. An 11-digit number then gives the card-number
        // error.
        fillCard("Jane Doe", "4111111111111111", "12", "95054");
        click("Save");
        waitForText("Error: Invalid Credit Card Info");
        fillCard("Jane Doe", "41111111111", "123", "95054");
        click("Save");
        waitForText("Error: Invalid Credit Card Number");

        // The billing stand-in declines (unpaid): the user is told, nothing is saved.
        fillCard("Jane Doe", "4111111111111111", "123", "95054");
        // These details are well formed, so this save reaches the decline path. The dialog is
        // waited for because it appears later.
        click("Save");
        waitFor("the decline", () -> dialogMessage() != null);
        assertEquals("We were unable to validate your credit card, please check your account information.", dialogMessage());
        assertNull(backend.users.getCard(user));
        // After the decline, the card form is still the top panel.
        assertTrue(topPanel() instanceof ProfileCreditCardPanel);
    }

    @Test
    public void mySeatIsCheckedAndSaved() throws Exception {
        openProfile();
        tap("My Seat");
        waitForPanel(ProfileSeatPanel.class);
        waitForText("Please enter a section or suite");

        // The section field is reached by position: index 0 is the first EditText in views()
        // order.
        typeInto(0, "999");
        click("Continue");
        // "999" is refused, while "104" below is accepted and moves the form on to the row and
        // seat choice.
        waitForText("Not a valid section or suite.");

        typeInto(0, "104");
        click("Continue");
        waitForText("Save Seat Location");
        List<Spinner> spinners = views(topPanel(), Spinner.class);
        // Spinner positions are zero-based: index 2 is shown as row 3, and the seat spinner falls
        // back to 1. Index 6 below is then seat 7.
        spinners.get(0).setSelection(2);
        waitForText("Select Row\n3\nSelect Seat\n1");
        spinners.get(1).setSelection(6);
        waitForText("Select Seat\n7");
        click("Save Seat Location");
        waitForPanel(ProfileHomeWidgetsPanel.class);
        waitForText("SECTION 104\nROW 3 | SEAT 7");

        Seat seat = Stadium.getInstance().getSeat();
        // Section 104 is stored with level "Field" and aisle "104R".
        assertEquals("Field", seat.getLevel());
        assertEquals("104R", seat.getAisle());
        // The seat report reaches the backend later than the screen update, hence the wait before
        // reading it.
        waitFor("the seat report", () -> backend.users.getSeat(User.getInstance().getUserUUID()) != null);
        JSONObject sent = backend.users.getSeat(User.getInstance().getUserUUID());
        assertEquals(seat.getSeatUuid(), sent.getString("seat_uuid"));
        assertEquals("profile", sent.getString("seat_type"));
        assertEquals(GameEvents.getInstance().getNextEvent().getEventUUID(), sent.getString("event_uuid"));
    }

    @Test
    public void myAccountsSignsInAndOutOfFaithful49() {
        openProfile();
        tap("My Accounts");
        waitForPanel(ProfileAccountsPanel.class);
        click("Faithful 49");
        waitForPanel(LoyaltyLinkSF49Panel.class);
        type("Email Address", "fan@example.com");
        type("Password", "wrong");
        click("Link Account");
        // The wrong password leaves the link panel open with an error, and the retry below
        // succeeds.
        waitForText("Error - the email or password is not correct.");
        type("Password", "faithful");
        click("Link Account");
        waitForPanel(ProfileAccountsPanel.class);
        waitForText("fan@example.com");
        assertEquals("fan@example.com", Settings.getInstance().getNinersUserEmail());

        click("Faithful 49");
        assertEquals("Sign out from your Faithful 49 Account?", dialogMessage());
        // Only the dialog's positive button confirms the sign-out, and the email then disappears
        // from the screen and from Settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the sign out", () -> !screen().contains("fan@example.com"));
        assertNull(Settings.getInstance().getNinersUserEmail());
        // After the sign-out, both account rows read "Sign In", so the text occurs exactly twice
        // on the screen.
        assertEquals(2, count(screen(), "Sign In"));

        click("Levi's\u00ae Stadium Tickets Account");
        waitForPanel(TicketsAuthPanel.class);
        type("Email or Account ID", "fan@example.com");
        type("Password", "goniners");
        // The sign-in button is found by type, not text, so the first ButtonControl on the panel
        // is used.
        views(topPanel(), ButtonControl.class).get(0).performClick();
        waitForPanel(ProfileAccountsPanel.class);
        waitForText("fan@example.com");
        assertEquals("fan@example.com", Tickets.getInstance().getTMUserEmail());
        click("Levi's\u00ae Stadium Tickets Account");
        assertEquals("Sign out from your Tickets Account?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the sign out", () -> !screen().contains("fan@example.com"));
        assertNull(Tickets.getInstance().getTMUserEmail());
    }

    @Test
    public void myOrdersAndSettingsOpenFromTheProfile() {
        openProfile();
        tap("My Orders");
        waitForPanel(FoodOrdersPanel.class);
        // Back from the orders panel returns to the profile home panel, which the Settings tap
        // needs.
        activity.onBackPressed();
        waitForPanel(ProfileHomeWidgetsPanel.class);
        tap("Settings");
        waitForPanel(SettingsPanel.class);
        waitForText(User.getInstance().getUserUUID());
    }

    @Test
    public void aPickedPictureBecomesTheProfilePicture() throws Exception {
        openProfile();
        // Command 30 starts a chooser for a result. The real request is the PICK intent wrapped in
        // its EXTRA_INTENT.
        command(30, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Too large to keep in memory (20 MB even sampled down): refused, and not kept.
        java.io.File tall = picture(600, 9000);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tall)));
        waitForPanel(ProfileHomeWidgetsPanel.class);
        waitFor("the refusal", () -> dialogMessage() != null);
        assertEquals("Max upload image size is 5 MB", dialogMessage());
        assertNull(Settings.getInstance().getProfilePic());
        assertFalse(hasPicture(topPanel()));
        // Clearing the shadow's dialogs makes dialogMessage() return null until a new dialog
        // shows, which the final assertNull relies on.
        ShadowAlertDialog.reset();

        command(30, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        java.io.File file = picture(1600, 1200);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForPanel(ProfileHomeWidgetsPanel.class);
        assertEquals(file.getPath(), Settings.getInstance().getProfilePic());
        waitFor("the picture", () -> hasPicture(topPanel()));
        assertNull(dialogMessage());
    }

    protected static java.io.File picture(int width, int height) throws java.io.IOException {
        java.io.File file = java.io.File.createTempFile("picture", ".png");
        file.deleteOnExit();
        // Writes a blank PNG of the given size to a temporary file that is deleted when the JVM
        // exits.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_BYTE_BINARY), "png", file);
        return file;
    }

    // Loyalty

    @Test
    public void loyaltyLinksAnAccountAndShowsItsCardAndActivity() throws Exception {
        start();
        // Command 23 is followed by a wait for the loyalty home panel before its "Link Account"
        // button is used.
        command(23, null);
        waitForPanel(LoyaltyHomePanel.class);
        click("Link Account");
        waitForPanel(LoyaltyLinkSF49Panel.class);
        type("Email Address", "fan@example");
        type("Password", "faithful");
        click("Link Account");
        // "fan@example" has no dot after the @, so the email check refuses it before any sign-in.
        waitForText("Error - please enter a valid email!");
        type("Email Address", "fan@example.com");
        click("Link Account");
        waitForPanel(LoyaltyHomePanel.class);
        waitForText("Concessions Purchase");
        JSONObject account = backend.users.getLoyaltyAccount(User.getInstance().getUserUUID());
        assertEquals("F49-100200", account.getString("loyalty_id"));
        // The yard totals are read from the backend account, so the screen must show the same
        // numbers. The rank and email come after them.
        waitForText("TOTAL YARDS\n" + account.getInt("total_yards") + "\nREDEEMABLE YARDS\n"
                + account.getInt("redeemable_yards") + "\nRANK\n1204\nfan@example.com");
        // Each activity row shows its date, its name and the yards it added, one per line.
        waitForText("9/28\nConcessions Purchase\n+50");
        assertEquals("F49-100200", Settings.getInstance().getLoyaltyId());
    }

    @Test
    public void checkingInAtTodaysGameEarnsYardsOnce() throws Exception {
        start();
        command(23, null);
        waitForPanel(LoyaltyHomePanel.class);
        click("Link Account");
        waitForPanel(LoyaltyLinkSF49Panel.class);
        type("Email Address", "rookie@example.com");
        type("Password", "faithful");
        click("Link Account");
        waitForText("Check In at the Game");
        JSONObject account = backend.users.getLoyaltyAccount(User.getInstance().getUserUUID());
        int yards = account.getInt("redeemable_yards");
        assertTrue(screen().contains("REDEEMABLE YARDS\n" + yards + "\n"));

        String event = GameEvents.getInstance().getNextEvent().getEventUUID();
        // The outcome depends on whether the backend puts the next event on today's date. Either
        // way, the last message is "already checked in": at once when the event is not today, or
        // on the second tap when it is.
        boolean today = backend.venue.isToday(event);
        click("Check In at the Game");
        waitFor("the check-in", () -> dialogMessage() != null);
        if (today) {
            assertEquals("You are checked in. Your yards have been added.", dialogMessage());
            waitForText("Game Attendance");
            // The same JSONObject read before the check-in now holds 100 more yards, so the
            // backend updates the account object in place.
            assertEquals(yards + 100, account.getInt("redeemable_yards"));
            assertTrue(screen().contains("REDEEMABLE YARDS\n" + (yards + 100) + "\n"));
            // Clearing the dialogs makes the next waitFor wait for the second check-in's own
            // dialog, not the first.
            ShadowAlertDialog.reset();
            click("Check In at the Game");
            waitFor("the second check-in", () -> dialogMessage() != null);
        }
        assertEquals("You have already checked in to this event.", dialogMessage());
    }

    // Guest services

    @Test
    public void guestServicesDialsEmailsAndOpensApps() throws Exception {
        start();
        command(25, null);
        waitForPanel(GuestServicesHomeWidgetsPanel.class);

        tap("Call Guest Services");
        // Each action starts its activity through the application, so its intents are read from
        // the application's shadow in the order they were started.
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+14085550100", call.getDataString());

        tap("Email Guest Services");
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Email goes through a chooser whose EXTRA_INTENT holds the SEND intent with its recipient
        // and subject.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("guest@levisstadium.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Guest Services", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Not installed: its store page opens.
        tap("Get the Ride App");
        // With no launcher activity registered for the package, the tap opens the store page for
        // it.
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.rideshare", store.getDataString());
        // Installed: it is launched.
        android.content.ComponentName ride = new android.content.ComponentName("com.example.rideshare", "com.example.rideshare.Main");
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the activity together with a MAIN/LAUNCHER filter lets the package manager
        // resolve a launch intent, so the next tap starts that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(ride);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(ride, launcher);
        tap("Get the Ride App");
        assertEquals(ride, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());

        // Each is reported as a problem report by its delivery: 0 call, 2 email, 3 another app.
        for (String delivery : new String[]{"0", "2", "3"})
            waitFor("the analytics event " + delivery, () -> backend.sink.getEvents("problem_report_delivery", delivery).stream()
                    .anyMatch(e -> User.getInstance().getUserUUID().equals(e.get("user_id"))));
    }

    @Test
    public void reportAProblemSendsFeedback() {
        start();
        command(25, null);
        waitForPanel(GuestServicesHomeWidgetsPanel.class);
        tap("Report a Problem");
        waitForPanel(ReportFeedbackPanel.class);
        click("Send");
        // The empty-message dialog appears at once, without a wait. The dialogs are then cleared
        // so the reply below can be told apart.
        assertEquals("Please enter a message.", dialogMessage());
        ShadowAlertDialog.reset();

        views(topPanel(), EditText.class).get(0).setText("The map does not show section 104");
        click("Send");
        waitFor("the answer", () -> dialogMessage() != null);
        assertEquals("Thank you. Your message has been sent.", dialogMessage());
        // last() picks the newest feedback entry. It returns null if none was stored, and the next
        // line then fails on it.
        JSONObject sent = last(backend.users.getFeedback());
        assertEquals("The map does not show section 104", sent.optString("message"));
        assertEquals(User.getInstance().getUserUUID(), sent.optString("user_uuid"));
        // Confirming the thank-you dialog closes the report panel and returns to the guest
        // services home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForPanel(GuestServicesHomeWidgetsPanel.class);
    }

    @Test
    public void textGuestServicesOpensTheMessagingApp() {
        start();
        command(25, null);
        waitForPanel(GuestServicesHomeWidgetsPanel.class);
        tap("Text Guest Services");
        waitForPanel(ReportFeedbackPanel.class);
        EditText message = views(topPanel(), EditText.class).get(0);
        // The text tap opens the report panel with the message already begun with the seat
        // section.
        assertEquals("Section 104: ", message.getText().toString());
        message.setText("Section 104: spilled drink in row 3");
        click("Send");
        // Send starts a SENDTO intent to an smsto: number, with the typed text in the "sms_body"
        // extra, and then closes the panel.
        Intent sms = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+14085550149", sms.getDataString());
        assertEquals("Section 104: spilled drink in row 3", sms.getStringExtra("sms_body"));
        waitForPanel(GuestServicesHomeWidgetsPanel.class);
    }

    // Helpers

    protected void openProfile() {
        // Starts the app, issues command 24 and waits for the profile home panel and its "My
        // Information" entry, which every profile test expects before it taps anything.
        start();
        command(24, null);
        waitForPanel(ProfileHomeWidgetsPanel.class);
        waitForText("My Information");
    }

    /**
     * Fills the card form by hint, then sets the first two spinners to fixed positions 3 and 2, so
     * every call makes the same dropdown choices.
     */
    protected void fillCard(String name, String number, String cvv, String zip) {
        type("Name on Card", name);
        type("Card Number", number);
        type("CVV", cvv);
        type("Billing Zip Code", zip);
        List<Spinner> spinners = views(topPanel(), Spinner.class);
        spinners.get(0).setSelection(3);
        spinners.get(1).setSelection(2);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one was dismissed. String.valueOf turns
        // the CharSequence message into a String.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    protected static int count(String text, String part) {
        // Counts the occurrences of part by splitting on it as a literal, and the -1 limit keeps
        // trailing empty pieces. Example: "Sign In a Sign In" splits into "", " a ", "", which is
        // 3 pieces, so the count is 2. Without -1 the trailing "" is dropped and the count would
        // be 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    protected static JSONObject last(List<JSONObject> list) {
        // Returns null for an empty list, otherwise the last element.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Whether a profile picture is shown (an image with a bitmap). */
    protected static boolean hasPicture(View view) {
        // Only an ImageView with a bitmap drawable, a non-null bitmap and the CENTER_CROP scale
        // type counts. Images with another scale type are ignored.
        for (android.widget.ImageView image : views(view, android.widget.ImageView.class))
            if (image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() != null
                    && image.getScaleType() == android.widget.ImageView.ScaleType.CENTER_CROP)
                return true;
        return false;
    }

    /** Taps what shows the text: itself, or the nearest clickable layer of a parent (a widget's action). */
    protected void tap(String text) {
        // The view with the text is found first. The walk then climbs through its ancestors, and
        // at each level uses the view itself if it has a click listener, otherwise its first
        // visible child that has one.
        View view = findText(topPanel(), text);
        if (view == null)
            fail("no \"" + text + "\" on the screen: " + screen());
        // The walk stops when a parent is not a View, which happens at the top of the hierarchy.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View target = v.hasOnClickListeners() ? v : null;
            if (target == null && v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount() && target == null; i++) {
                    View child = ((ViewGroup) v).getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE && child.hasOnClickListeners())
                        target = child;
                }
            if (target != null) {
                target.performClick();
                // waitFor is given a condition that is already true, so the click gets one pass of
                // waitFor before tap returns.
                waitFor("the tap", () -> true);
                return;
            }
        }
        // fail is also reached when no clickable view exists anywhere up the chain, not only when
        // the text is missing.
        fail("nothing to tap at \"" + text + "\"");
    }

    protected EditText edit(String hint) {
        // Hidden fields are skipped through isShown(), so a field with the same hint on a hidden
        // layer is not picked. fail throws, so the return null is never reached.
        for (EditText edit : views(topPanel(), EditText.class))
            if (edit.isShown() && hint.equals(String.valueOf(edit.getHint())))
                return edit;
        fail("no field \"" + hint + "\" on the screen: " + screen());
        return null;
    }

    protected void type(String hint, String text) {
        edit(hint).setText(text);
    }

    protected void typeInto(int index, String text) {
        // Fills a field by its position in views() order, for fields that are looked up by index
        // instead of by hint.
        views(topPanel(), EditText.class).get(index).setText(text);
    }

    protected String field(String hint) {
        // Reads a field's current text by hint, and fails the same way as edit when no shown field
        // has that hint.
        return edit(hint).getText().toString();
    }

    /**
     * Collects the matches depth-first with each parent before its children, so index 0 is the
     * first match in layout order. The starting view itself is included when it matches.
     */
    protected static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
