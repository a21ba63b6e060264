/*
 * Provides a credit-card entry panel. Save checks the fields, asks the user's server for a
 * Braintree client token, has Braintree turn the card fields into a payment-method nonce, and
 * posts that nonce with the postal code to the user's payment-methods endpoint. Each step starts
 * from the previous step's response callback. The two in-flight requests are held in fields so
 * that a new attempt or deactivate() can cancel them. On success the panel sends analytics,
 * refreshes the user's card and then closes through its Listener, or replaces the form with a
 * four-digit PIN entry when the protect box is checked.
 */
package com.cynetor.stadium.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.controls.SpinnerControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen panel below a header bar. All card and PIN rows sit in m_ExtraLayoutView, which
 * protectPanel() empties and refills, so the field references outlive their presence on screen.
 */
public class ProfileCreditCardPanel extends ContentPanel {
    /**
     * Padding, in density-scaled units, around the scrolling content column.
     */
    protected static final int m_OuterGutterX = 10;
    protected static final int m_OuterGutterY = 10;
    protected static final int m_MenuButtonSize = 50;

    protected ButtonControl m_ButtonDone;
    protected ButtonControl m_ButtonProtect;
    protected ButtonControl m_ButtonProtectCancel;
    protected ProgressBar m_ProgressDone;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected TextView m_LabelStatus;

    protected CreditCardListItemView m_Name;
    protected CreditCardListItemView m_Number;
    protected ExpiresItemView m_Expires;
    protected CreditCardListItemView m_CVV;
    protected CreditCardListItemView m_PostCode;
    protected CreditCardListItemView m_Pass1;
    protected CreditCardListItemView m_Pass2;
    protected CreditCardCheckListItemView m_ProtectCC;
    /**
     * Inner column that holds the swappable rows. It is a child of m_ContentLayoutView, so a line
     * added after it in the outer column, such as the build-target label, stays visible when the
     * rows are replaced.
     */
    LinearLayout m_ExtraLayoutView;
    /**
     * Set once protectPanel() has swapped the card form for the PIN form. The card-field
     * references still point at views that are no longer shown.
     */
    protected boolean m_InProtectMode;

    /**
     * Decides how the panel closes. When it is null, back handling falls to the superclass and
     * doClose() uses closePopupPanel().
     */
    protected Listener m_Listener = null;
    /**
     * Pending client-token request. It is non-null only between sending and the response, and it
     * is cancelled on a new Save or on deactivate().
     */
    private Http.JsonRequest braintreeTokenRequest;

    public static final int SELECT_PICTURE = 1;

    /**
     * Builds the view tree first and then stores the listener, so no listener exists while
     * create() runs.
     */
    public ProfileCreditCardPanel(Context context, Listener listener) {
        super(context);
        m_InProtectMode = false;
        create();
        setListener(listener);
    }

    /**
     * Constructor without a listener. Closing then goes through closePopupPanel() or the
     * superclass back handling.
     */
    public ProfileCreditCardPanel(Context context) {
        super(context);
        m_InProtectMode = false;
        create();
    }

        /* View */

    public void create() {
        // Builds the view tree once, from top to bottom: header, scroll view, outer column, and
        // inner column with spaced card rows, PIN checkbox, status label and Save button. The
        // progress indicator is created hidden and attached to the Save button. Row order here is
        // the on-screen order.
        m_HeaderBar = ContentPanel.HeaderBar.create(this, "Credit Card");

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);

        addView(m_ContentScrollView);

        m_ExtraLayoutView = new LinearLayout(getContext());
        m_ExtraLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ExtraLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ExtraLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ExtraLayoutView.setPadding(Screen.ddpX(10), 0, Screen.ddpX(10), 0);
        m_ContentLayoutView.addView(m_ExtraLayoutView);

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_Name = new CreditCardListItemView(getContext(), Tag.Name);
        m_Number = new CreditCardListItemView(getContext(), Tag.Number);
        m_Expires = new ExpiresItemView(getContext());
        m_CVV = new CreditCardListItemView(getContext(), Tag.CVV);
        m_PostCode = new CreditCardListItemView(getContext(), Tag.PostCode);

        m_ExtraLayoutView.addView(m_Name);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_Number);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_Expires);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_CVV);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_PostCode);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));

        // PIN
        m_ProtectCC = new CreditCardCheckListItemView(getContext());
        m_ExtraLayoutView.addView(m_ProtectCC);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));

        // Status label starts empty. setStatus() later fills and recolours it, in grey for
        // progress and red for validation errors.
        m_LabelStatus = Utils.Label.create(m_ExtraLayoutView, "", 18, 0xFFBFBFBF, 16, true);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 20));

        m_ButtonDone = new ButtonControl(getContext(), "Save", m_SaveClickListener);
        m_ExtraLayoutView.addView(m_ButtonDone);
        m_ProgressDone = Utils.Progress.create(m_ButtonDone, View.GONE);

        CyneTorLog.d(this,"Target: " +BuildConfig.APP_TARGET + " expected: " + App.AppTarget.DISNEY);
        // Only for one build target, a notice is added to the outer column rather than the inner
        // one, so it survives protectPanel() clearing the inner rows.
        if (BuildConfig.APP_TARGET ==  App.AppTarget.DISNEY) {
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            Utils.Label.create(m_ContentLayoutView, "Disney Dining Plan is not accepted", 18, 0xFF191919, 6, 17);
        }
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));
    }

    /**
     * Debug builds prefill every card field on each activation, so Save can be exercised without
     * typing. setExpires() only selects values that exist in the spinners.
     */
    @Override
    public void activate() {

        super.activate();

        if (Utils.Package.isDebugBuild(getContext())) {
            m_Name.setValue("John Smith");
            m_Number.setValue("4111111111111111");
            m_Expires.setExpires("12", "2015");
            m_CVV.setValue("123");
            m_PostCode.setValue("94947");
        }
    }

    /**
     * Cancels any client-token or save request still pending and drops the references. A later
     * response then finds the fields cleared rather than acting on a panel that is gone.
     */
    @Override
    public void deactivate() {

        super.deactivate();

        if (braintreeTokenRequest != null) {
            braintreeTokenRequest.cancel();
            braintreeTokenRequest = null;
        }
        if (saveRequest != null) {
            saveRequest.cancel();
            saveRequest = null;
        }
    }

    /**
     * Places the header at the top, with its height scaled from m_ContentHeight, and gives the
     * scroll view the rest, clamped at zero when the header is taller than h. The content column
     * is measured at the exact width but with an unspecified height, so it can grow past the
     * viewport and scroll. For example, w=720, h=1200 and a 100-pixel header give a scroll view
     * from y=100 to 1200.
     */
    @Override
    protected void doLayout(int w, int h) {
        int x = 0;
        int y = 0;
        int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerH);
        y += headerH;
        h = Math.max(h - headerH, 0);
        m_ContentScrollView.layout(x, y, x + w, y + h);

        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    /* Events */

    public Listener getListener() {
        return m_Listener;
    }

    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    /**
     * With a listener, back always counts as handled and the listener's onComplete runs, which
     * pops the panel by default. Without one the superclass decides.
     */
    @Override
    public boolean onBackPressed() {
        boolean handle = true;
        if (m_Listener != null) {
            m_Listener.onComplete(this);
        } else {
            handle = super.onBackPressed();
        }
        return handle;
    }

    /**
     * Receives the non-zero Integer tag of a view clicked through m_TagListner. It does nothing
     * here, so subclasses can react by overriding it.
     */
    protected void onTag(int tag) {

    }

    /**
     * Clearing the status passes null text and resets the colour to the default grey.
     */
    protected void setStatus() {
        setStatus(null);
    }

    protected void setStatus(String status) {
        setStatus(status, 0xFFBFBFBF);
    }

    protected void setStatus(String status, int color) {
        m_LabelStatus.setText(status);
        m_LabelStatus.setTextColor(color);
    }

    /**
     * Validates in two stages before any network call. The first stage requires a non-empty name
     * and number, a real month and year (the placeholders read as 0), a postcode of at least 5
     * characters and a CVV of at least 3. The second requires a number length of 12 to 19. An
     * 11-digit number passes the first stage and fails the second. Only when both pass does it
     * show progress, start the token request and hide the keyboard.
     */
    protected void setCC() {
        String Ccname = m_Name.getValue();
        String CcNumber = m_Number.getValue();
        int ExpMonth = m_Expires.getExpMonth();
        int ExpYear = m_Expires.getExpYear();
        String CcCVV = m_CVV.getValue();
        String CcPostCode = m_PostCode.getValue();

        if (Ccname.length() == 0 || CcNumber.length() == 0 || ExpMonth == 0 || ExpYear == 0 || CcPostCode.length() < 5 || CcCVV.length() < 3) {
            setStatus("Error: Invalid Credit Card Info", 0xffff0000);
        } else {
            if ((CcNumber.length() < 12) || (CcNumber.length() > 19)) {
                setStatus("Error: Invalid Credit Card Number", 0xffff0000);
            } else {
                m_ProgressDone.setVisibility(View.VISIBLE);
                setStatus("Processing...", 0xFFBFBFBF);
                requestBraintreeClientToken();
                Utils.Keyboard.hide(m_ButtonDone);
            }
        }
    }

    /**
     * First network step. Any earlier token request is cancelled so that only one is in flight.
     * The GET goes to the secure user host for this user's UUID and is sent only when both an auth
     * provider and a UUID exist. The response arrives in didRequestClientToken().
     */
    private void requestBraintreeClientToken() {
        if (braintreeTokenRequest != null) {
            braintreeTokenRequest.cancel();
            braintreeTokenRequest = null;
        }

        User user = User.getInstance();
        if (user.getUserAuthProvider() != null && user.getUserUUID() != null) {
            Environments.Environment environment = Environments.getInstance().getEnvironment();
            String url = String.format("%sapi/users/%s/payment_methods/braintree_client_token.json", environment.getSecureUserHost(), user.getUserUUID());

            braintreeTokenRequest = new Http.JsonRequest(url, Request.Method.GET, user.getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    didRequestClientToken(response);
                }
            });

            Requests.getInstance().getQueue().add(braintreeTokenRequest);
        }
    }

    /**
     * Clears the pending-request field before looking at the result. The token is read from the
     * response object's braintree_client_token key. A null response or null object leaves it null
     * and shows the generic failure alert instead of tokenizing.
     */
    private void didRequestClientToken(Http.ObjectQueryResponse response) {
        braintreeTokenRequest = null;
        String clientToken = null;
        if (response != null) {
            if (response.getObject() != null) {
                clientToken = response.getObject().optString("braintree_client_token");
            }
        }

        if (clientToken != null) {
            requestPaymentMethodNonce(clientToken);
        } else {
            alertMessage("We were unable to validate your credit card, please check your account information.", "OK", null);
        }
    }

    /**
     * Second step. It copies the field values into finals for the callbacks and registers a nonce
     * listener and an error listener on the Braintree instance for this token. It then builds the
     * card and calls tokenize(). The expiration is written as month/year without padding, for
     * example 7 and 2026 give "7/2026".
     */
    private void requestPaymentMethodNonce(String clientToken) {
        if (clientToken != null) {
            final String cardNumber = m_Number.getValue();
            final String cvv = m_CVV.getValue();
            final String postCode = m_PostCode.getValue();
            final String expiration = String.format("%d/%d", m_Expires.getExpMonth(), m_Expires.getExpYear());
            final String cardholderName = m_Name.getValue();

            Braintree braintree = Braintree.getInstance(getContext(), clientToken);
            braintree.addListener(new Braintree.PaymentMethodNonceListener() {
                @Override
                public void onPaymentMethodNonce(String paymentMethodNonce) {
                    if (paymentMethodNonce != null) {
                        ProfileCreditCardPanel.this.savePaymentMethodWithBraintreeNonce(
                            paymentMethodNonce,
                            postCode,
                            cardNumber);
                    } else {
                        alertMessage("We were unable to validate your credit card, please check your account information.", "OK", null);
                    }
                }
            });
            // The library reports a declined card or a failed request to its error listener, never
            // as a null nonce: both end in the same alert.
            braintree.addListener(new Braintree.ErrorListener() {
                @Override
                public void onUnrecoverableError(Throwable throwable) {
                    alertMessage("We were unable to validate your credit card, please check your account information.", "OK", null);
                }
                @Override
                public void onRecoverableError(ErrorWithResponse error) {
                    onUnrecoverableError(error);
                }
            });

            CardBuilder cardBuilder = new CardBuilder();
            cardBuilder.cardNumber(cardNumber);
            cardBuilder.cvv(cvv);
            cardBuilder.postalCode(postCode);
            cardBuilder.expirationDate(expiration);
            // The name is split on single spaces. Exactly two parts, as in "Ann Lee", become first
            // and last name. One part or three or more, as in "Ann Marie Lee", send the whole
            // string as the last name.
            String[] names = cardholderName != null ? cardholderName.split(" ") : null;
            if (names != null && names.length == 2) {
                cardBuilder.firstName(names[0]);
                cardBuilder.lastName(names[1]);
            } else if (cardholderName != null) {
                cardBuilder.lastName(cardholderName);
            }
            cardBuilder.toJsonString();
            braintree.tokenize(cardBuilder);
        }
    }

    private Http.JsonRequest saveRequest;
    /**
     * Third step. The body carries the nonce, a fixed instrument type and the postal code, never
     * the card number. The card number travels only as client data on the request, so
     * didSavePaymentMethod() can read it after the response arrives.
     */
    private void savePaymentMethodWithBraintreeNonce(String paymentMethodNonce, String postCode, final String cardNumber) {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        User user = User.getInstance();
        String url = String.format("%sapi/users/%s/payment_methods.json", environment.getSecureUserHost(), user.getUserUUID());

        JSONObject object = new JSONObject();
        try {
            object.put("payment_method_nonce", paymentMethodNonce);
            object.put("payment_instrument_type", "credit card");
            object.put("postal_code", postCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = JSONObjectInstrumentation.toString(object);
        saveRequest = new Http.JsonRequest(url, body, user.getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
            @Override
            public void onResponse(Http.ObjectQueryResponse response) {
                didSavePaymentMethod(response);
            }
        });
        saveRequest.setClientData(cardNumber);

        Requests.getInstance().getQueue().add(saveRequest);
    }

    /**
     * Hides progress and reads the card number from the pending request before clearing that
     * field, because the field is the only place it is held. Only status 200, 201 or 202 is parsed
     * into a CreditCard. Success needs both a parsed card and the stored number. Anything else
     * shows the generic failure alert.
     */
    private void didSavePaymentMethod(Http.ObjectQueryResponse response) {
                    /* Hide progress */
        m_ProgressDone.setVisibility(View.GONE);

        String clientData = null;
        if (saveRequest != null) {
            clientData = (String) saveRequest.getClientData();
        }

        saveRequest = null;
        User.CreditCard creditCard = null;

                    /* Extract Response */

        int code = response.getResponseCode();
        if (code == 200 || code == 201 || code == 202) {
            JSONObject object = response.getObject();
            creditCard = User.CreditCard.fromJSON(object);
        }

        if (creditCard != null && clientData != null) {
                        /* Analytics  */

            String ccNumber = clientData.substring(0, 4);

            Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.CC_LINK, new Analytics.Property[]{
                new Analytics.Property(Analytics.Properties.CC_ACTION, 0),
                new Analytics.Property(Analytics.Properties.CC_FIRST_FOUR_DIGITS, ccNumber)
            });

                        /* Refresh User Credit Card */

            User.getInstance().refreshCreditCard();

                        /* Done */

            setStatus("Succeeded!", 0xffffffff);
            // Continues to the PIN decision only after success has been shown.
            needProtect();

        } else {
            alertMessage("We were unable to validate your credit card, please check your account information.", "OK", null);
        }
    }

    /* ProfileCreditCardPanel.Listener */

    public static class Listener {

        protected void onDone(ProfileCreditCardPanel ccPanel) {
            onComplete(ccPanel);
        }

        protected void onCancel(ProfileCreditCardPanel ccPanel) {
            onComplete(ccPanel);
        }

        protected void onComplete(ProfileCreditCardPanel ccPanel) {
            ccPanel.popContentPanel();
        }
    }

    /**
     * Save runs the whole validate-then-network chain through setCC().
     */
    protected View.OnClickListener m_SaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCC();
        }
    };

    /**
     * Reads the clicked view's tag, treats anything that is not an Integer as 0, and forwards only
     * non-zero tags to onTag().
     */
    View.OnClickListener m_TagListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tagObject = v.getTag();
            int tag = (tagObject != null && tagObject instanceof Integer) ? (int) tagObject : 0;
            if (tag != 0) {
                onTag(tag);
            }
        }
    };

    /**
     * Closes through the listener when there is one, otherwise as a popup. The PIN and card-saving
     * paths all end here.
     */
    protected void doClose() {
        if (m_Listener != null) {
            m_Listener.onComplete(this);
        } else {
            closePopupPanel();
        }
    }

    /**
     * Clears any stored PIN and password first, so a PIN from an earlier card never applies to the
     * new one. It then either opens PIN entry when the checkbox is ticked or closes.
     */
    protected void needProtect() {
                    /* Reset Stored PIN */
        Settings.getInstance().setUserCCPassword(null);
        Settings.getInstance().setUserCCPin(null);

                    /* Ask for PIN */
        if (m_ProtectCC.getIsChecked()) {
            protectPanel();
        } else {
            doClose();
        }
    }

    /**
     * Confirmation dialog for PIN protection. Both buttons clear the stored PIN and password
     * before acting: the positive button opens PIN entry and the negative button closes the panel.
     */
    protected void protectAlertMessage(String message, String buttonPositiveTitle, String buttonNegativeTitle) {

        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositiveTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Settings.getInstance().setUserCCPassword(null);
                Settings.getInstance().setUserCCPin(null);
                dialog.cancel();
                protectPanel();
            }
        });
        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegativeTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Settings.getInstance().setUserCCPassword(null);
                Settings.getInstance().setUserCCPin(null);
                dialog.cancel();
                doClose();
            }
        });
        messageAlert.show();
    }

    /**
     * Replaces every card row in the inner column with PIN rows, two four-digit fields and the
     * Protect and Cancel buttons. It then calls doLayout() directly with the current size so the
     * new content is measured and placed at once.
     */
    protected void protectPanel() {

        m_InProtectMode = true;

        m_ExtraLayoutView.removeAllViews();
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        Utils.Label.create(m_ExtraLayoutView, "Please enter a 4 digit PIN code to protect this credit card on future orders.", 20, 0xFF191919, 16, true);

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_Pass1 = new CreditCardListItemView(getContext(), Tag.Pass1);
        m_Pass2 = new CreditCardListItemView(getContext(), Tag.Pass2);

        m_ExtraLayoutView.addView(m_Pass1);
        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 3));
        m_ExtraLayoutView.addView(m_Pass2);

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        Utils.Label.create(m_ExtraLayoutView, "*If you forget your 4 digit PIN code you will need to re-enter your Credit Card details", 18, 0xFF191919, 16, true);

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_ButtonProtect = new ButtonControl(getContext(), "Protect", m_ProtectClickListener);
        m_ExtraLayoutView.addView(m_ButtonProtect);

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_ButtonProtectCancel = new ButtonControl(getContext(), "Cancel", m_ProtectCancelClickListener);
        m_ExtraLayoutView.addView(m_ButtonProtectCancel);

        m_ExtraLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        doLayout(getWidth(), getHeight());
    }

    /**
     * Generic dialog titled with the app name. With a null buttonTitle no button is added.
     */
    protected void alertMessage(String message, String buttonTitle, DialogInterface.OnClickListener buttonHandler) {

        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        if (buttonTitle != null) {
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonTitle, buttonHandler);
        }
        messageAlert.show();
    }

    protected View.OnClickListener m_ProtectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setProtect();
        }
    };

    /**
     * Cancelling PIN entry closes without storing a PIN. needProtect() has already cleared the old
     * one, so the card is left unprotected.
     */
    protected View.OnClickListener m_ProtectCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClose();
        }
    };

    /**
     * Stores the PIN only when both fields hold identical text, and clears the password at the
     * same time. Both fields are limited to 4 characters. A mismatch shows an alert and keeps the
     * PIN form open for another try.
     */
    protected void setProtect() {
        String pass1 = m_Pass1.getValue();
        String pass2 = m_Pass2.getValue();

        if (pass1.compareTo(pass2) == 0) {
            Settings.getInstance().setUserCCPin(pass1);
            Settings.getInstance().setUserCCPassword(null);
            Utils.Keyboard.hide(m_ButtonProtect);
            doClose();

        } else {
            alertMessage("The PIN code does not match. Please try again.", "OK", null);
        }
    }

    /**
     * Integer ids for each row, used by CreditCardListItemView to choose hint, input type and
     * filters. The value 0 is never assigned to a row and is ignored by m_TagListner.
     */
    public static class Tag {
        public static final int Unknwon = 0;
        public static final int Name = 1;
        public static final int Number = 2;
        public static final int CVV = 3;
        public static final int PostCode = 4;
        public static final int Pass1 = 5;
        public static final int Pass2 = 6;
    }


    /**
     * Row with an "Expires" label followed by month and year spinners. The first entry of each
     * spinner is a placeholder, which getExpMonth() and getExpYear() report as 0.
     */
    public static class ExpiresItemView extends BaseView {

        protected RoundedRectControl m_BackPanel = null;
        protected int m_BackPanelRadius = 5;

        protected TextView m_ExpiresView = null;
        protected SpinnerControl m_ExpiresMonth = null;
        protected SpinnerControl m_ExpiresYear = null;

        protected int m_OuterGutterX = 20;
        protected int m_InnerGutterX = 5;
        protected int m_ContentHeight = 60;


        public ExpiresItemView(Context context) {
            super(context);

            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xffffffff);

            m_ExpiresView = Utils.Label.create(this, "Expires", 24, 0xff7f7f7f, 6);

            m_ExpiresMonth = new SpinnerControl(getContext(), null);
            List<String> expiresMonths = new ArrayList<String>();
            expiresMonths.add("Month");
            // Months are zero-padded to two digits, "01" to "12", after the "Month" placeholder at
            // index 0.
            for (int m = 1; m <= 12; m++) {
                expiresMonths.add(String.format("%02d", m));
            }

            SpinnerArrayAdapter expiresMonthsAdapater = new SpinnerArrayAdapter(getContext(), android.R.layout.simple_spinner_item, expiresMonths);
            expiresMonthsAdapater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_ExpiresMonth.setAdapter(expiresMonthsAdapater);
            addView(m_ExpiresMonth);

            m_ExpiresYear = new SpinnerControl(getContext(), null);
            List<String> expiresYears = new ArrayList<String>();
            expiresYears.add("Year");
            // Eleven years starting at the current one. With a current year of 2030 the list is
            // "Year", "2030" … "2040". The %02d format leaves four-digit years unchanged.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            for (int y = 1; y <= 11; y++, year++) {
                expiresYears.add(String.format("%02d", year));
            }

            SpinnerArrayAdapter expiresYearsAdapater = new SpinnerArrayAdapter(getContext(), android.R.layout.simple_spinner_item, expiresYears);
            expiresYearsAdapater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_ExpiresYear.setAdapter(expiresYearsAdapater);
            addView(m_ExpiresYear);
        }

        /**
         * The label keeps its natural width, and the rest of the row after both outer gutters and
         * one inner gutter is split evenly between the spinners. For a 400-pixel row with gutters
         * scaling to 40 and 10 pixels and a 100-pixel label: 400-80=320, 320-100-10=210, so each
         * spinner gets 105. The height is fixed and scaled from m_ContentHeight.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            m_ExpiresMonth.measure(0, 0);
            m_ExpiresYear.measure(0, 0);
            m_ExpiresView.measure(0, 0);
            int expiresW = m_ExpiresView.getMeasuredWidth();
            int w = Math.max(contentWidth - Screen.ddpX(m_OuterGutterX) * 2, 0);
            int controlsW = w - expiresW - Screen.ddpX(m_InnerGutterX);
            int monthW = controlsW / 2;
            m_ExpiresMonth.measure(MeasureSpec.makeMeasureSpec(monthW, MeasureSpec.EXACTLY), 0);
            m_ExpiresYear.measure(MeasureSpec.makeMeasureSpec(monthW, MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(contentWidth, Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight)));
        }

        /**
         * Places the label and spinners left to right after the outer gutter, each centred
         * vertically. Only the label is followed by the inner gutter, so the year spinner sits
         * directly against the month spinner.
         */
        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;

            m_BackPanel.layout(x, y, x + w, y + h);

            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            x += outerGutterX;
            int valueW, valueH;
            valueW = m_ExpiresView.getMeasuredWidth();
            valueH = m_ExpiresView.getMeasuredHeight();
            y = h / 2 - valueH / 2;
            m_ExpiresView.layout(x, y, x + valueW, y + valueH);
            x += valueW + innerGutterX;
            valueW = m_ExpiresMonth.getMeasuredWidth();
            valueH = m_ExpiresMonth.getMeasuredHeight();
            y = h / 2 - valueH / 2;
            m_ExpiresMonth.layout(x, y, x + valueW, y + valueH);
            x += valueW;
            valueW = m_ExpiresYear.getMeasuredWidth();
            valueH = m_ExpiresYear.getMeasuredHeight();
            y = h / 2 - valueH / 2;
            m_ExpiresYear.layout(x, y, x + valueW, y + valueH);
        }

        /**
         * Selects the first adapter entry equal to each given string. Matching is exact, so "7"
         * does not match "07", and a string that is not found leaves that spinner's selection
         * unchanged.
         */
        public void setExpires(String expMonth, String expYear) {
            for (int index = 0; index < m_ExpiresMonth.getAdapter().getCount(); index++)
                if (m_ExpiresMonth.getAdapter().getItem(index).equals(expMonth)) {
                    m_ExpiresMonth.setSelection(index);
                    break;
                }

            for (int index = 0; index < m_ExpiresYear.getAdapter().getCount(); index++)
                if (m_ExpiresYear.getAdapter().getItem(index).equals(expYear)) {
                    m_ExpiresYear.setSelection(index);
                    break;
                }
        }

        /**
         * Parses the selected month. The "Month" placeholder fails to parse and anything outside
         * 1–12 is forced to 0, so 0 always means "no valid month". For example "07" gives 7.
         */
        public int getExpMonth() {
            int m = 0;
            if (m_ExpiresMonth != null) {
                String mStr = (String) m_ExpiresMonth.getSelectedItem();
                try {
                    m = Integer.parseInt(mStr);
                    if (m < 1 || m > 12) {
                        m = 0;
                    }
                } catch (NumberFormatException nfe) {
                }
            }
            return m;
        }

        /**
         * Parses the selected year. The "Year" placeholder fails to parse and stays 0. There is no
         * range check because the list only holds real years.
         */
        public int getExpYear() {
            int y = 0;
            if (m_ExpiresYear != null) {
                String yStr = (String) m_ExpiresYear.getSelectedItem();
                try {
                    y = Integer.parseInt(yStr);
                } catch (NumberFormatException nfe) {
                }
            }
            return y;
        }

        /**
         * Adapter whose drop-down hides the placeholder row.
         */
        private class SpinnerArrayAdapter extends ArrayAdapter<String> {
            public SpinnerArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
                super(context, textViewResourceId, objects);
            }

            /**
             * Position 0 gets a fresh, hidden TextView so the placeholder cannot be picked from
             * the open list. The closed spinner still shows it because getView is not overridden.
             * Other rows pass null instead of convertView, so a recycled hidden placeholder view
             * is never reused for a real entry.
             */
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = null;
                if (position == 0) {
                    // Hide the "Month"/"Year" placeholder entry in the drop-down
                    TextView tv = new TextView(getContext());
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                return v;
            }
        }
    }

    /**
     * Single-line white row with one edit field. The tag passed in fixes the hint, the input type
     * and, for PIN rows, a 4-character limit.
     */
    public static class CreditCardListItemView extends BaseView {

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected int m_Tag;
        protected EditText m_EditText;

        protected RoundedRectControl m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xffffffff);

        /**
         * Hint and input configuration are chosen in two switches on the tag. An unknown tag gets
         * an empty hint and the edit field's default input type.
         */
        public CreditCardListItemView(Context context, int tag) {
            super(context);

            m_Tag = tag;
            String hintString = "";

            switch (tag) {
                case Tag.Name:
                    hintString = "Name on Card";
                    break;
                case Tag.Number:
                    hintString = "Card Number";
                    break;
                case Tag.CVV:
                    hintString = "CVV";
                    break;
                case Tag.PostCode:
                    hintString = "Billing Zip Code";
                    break;
                case Tag.Pass1:
                    hintString = "New PIN";
                    break;
                case Tag.Pass2:
                    hintString = "Confirm PIN";
                    break;
            }

            m_EditText = Utils.Edit.create(this, "", 24, 0xFF191919, 6);

            switch (tag) {
                case Tag.Name:
                    m_EditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    break;
                case Tag.Number:
                    m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case Tag.CVV:
                    m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case Tag.PostCode:
                    m_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                // PIN rows take digits only and stop at 4 characters, so both PIN fields hold at
                // most four digits when setProtect() compares them.
                case Tag.Pass1:
                    m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputFilter[] FilterArrayP1 = new InputFilter[1];
                    FilterArrayP1[0] = new InputFilter.LengthFilter(4);
                    m_EditText.setFilters(FilterArrayP1);
                    break;
                case Tag.Pass2:
                    m_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    InputFilter[] FilterArrayP2 = new InputFilter[1];
                    FilterArrayP2[0] = new InputFilter.LengthFilter(4);
                    m_EditText.setFilters(FilterArrayP2);
                    break;
            }

            m_EditText.setHint(hintString);
            m_EditText.setHintTextColor(0xFFBFBFBF);
            m_EditText.addTextChangedListener(m_TextWatcher);
        }

        protected TextWatcher m_TextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        /**
         * Returns the raw text, never null, so callers can check length directly, as setCC() does.
         */
        public String getValue() {
            return m_EditText.getText().toString();
        }

        public void setValue(String value) {
            m_EditText.setText(value);
        }

        /**
         * Takes the full width offered and a fixed height scaled from m_ContentH, whatever the
         * edit field's own size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w, h;
            w = MeasureSpec.getSize(widthMeasureSpec);
            h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(w, h);
        }

        /**
         * Fills the row with the background panel and then sets the edit field inside the outer
         * gutters at full inner width, centred vertically. With h=120 and an 80-pixel-high field,
         * y=(120-80)/2=20.
         */
        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int titleW, titleH;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            m_BackPanel.layout(x, y, x + w, y + h);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_EditText.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            titleW = w;
            titleH = m_EditText.getMeasuredHeight();
            y = (h - titleH) / 2;
            m_EditText.layout(x, y, x + titleW, y + titleH);
        }
    }

    /**
     * White row holding the "Add a PIN" checkbox. needProtect() reads its state after a successful
     * save to decide whether to show PIN entry.
     */
    public static class CreditCardCheckListItemView extends BaseView {

        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 60;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected int m_Tag;

        protected RoundedRectControl m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xffffffff);
        protected CheckBox m_CheckProtect;

        public CreditCardCheckListItemView(Context context) {
            super(context);

            m_CheckProtect = Utils.Check.create(this, "Add a PIN for extra protection", 24, 0xFF191919, 6, true);
        }

        public boolean getIsChecked() {
            return m_CheckProtect.isChecked();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w, h;

            w = MeasureSpec.getSize(widthMeasureSpec);
            h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(w, h);
        }

        /**
         * Same placement as CreditCardListItemView: background over the whole row, then the
         * checkbox at full inner width between the outer gutters, centred vertically.
         */
        @Override
        protected void doLayout(int w, int h) {
            int x = 0;
            int y = 0;
            int checkW, checkH;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            m_BackPanel.layout(x, y, x + w, y + h);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_CheckProtect.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            checkW = w;
            checkH = m_CheckProtect.getMeasuredHeight();
            y = (h - checkH) / 2;
            m_CheckProtect.layout(x, y, x + checkW, y + checkH);
        }
    }
}
