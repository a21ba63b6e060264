/*
 * Builds a one-column form whose fields depend on the mode, checks it in submit, posts it as JSON
 * through the shared Volley queue, and handles the reply in didSubmit. The field m_Request links
 * these steps. It is set when a request is queued and, while set, blocks a second submit and keeps
 * typing from clearing the status line. didSubmit clears it, and deactivate clears it after
 * cancelling the request. A reply with code 200 or 201 and an email hands that email to Tickets
 * and ends the panel through the listener or closePanel; any other reply shows an error in the
 * status label.
 */
package com.cynetor.stadium.ui.tickets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the ticket account (mode -1), or creates one for a transfer, a purchase or a scan
 * (modes 0, 1, 2, as TicketsAcceptTransferPanel.PanelType). On success the account's email is
 * stored in Tickets, which then loads the tickets, and the listener hears onComplete.
 */
public class TicketsAuthPanel extends ContentPanel
{
    /**
     * Design pixels: OuterGutterX is scaled with Screen.ddpX for the form's side padding, and the
     * Y values go to ListItem.Spacing as the gaps above, between and below the fields.
     */
    static protected final int OuterGutterX = 20;
    static protected final int OuterGutterY = 20;
    static protected final int InnerGutterY = 10;

    public static class Mode
    {
        /**
         * Only SignIn changes the form itself (no confirm field, sign-in URLs); the other three
         * differ just in the detail text and in the TICKET_CREATED_FROM analytics value from
         * modeName.
         */
        public static final int SignIn   = -1;
        public static final int Transfer = 0;
        public static final int Purchase = 1;
        public static final int Scan     = 2;
    }

    /**
     * By default cancel ends in onComplete, which closes this panel.
     */
    public static class Listener
    {
        protected void onCancel(TicketsAuthPanel panel)
        {
            onComplete(panel);
        }

        protected void onComplete(TicketsAuthPanel panel)
        {
            panel.closePanel();
        }
    }

    protected int m_Mode;
    protected Listener m_Listener;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected EditText m_EditLogin;
    protected EditText m_EditPassword;
    /**
     * Stays null in sign-in mode; submit reads it only after isSignIn() has ruled that mode out.
     */
    protected EditText m_EditConfirm;
    protected TextView m_LabelStatus;
    protected ButtonControl m_Button;

    /**
     * Non-null exactly while a request is in flight, from submit until didSubmit or deactivate.
     */
    protected Http.JsonRequest m_Request;

    public TicketsAuthPanel(Context context, int mode, Listener listener)
    {
        super(context);
        m_Mode = mode;
        m_Listener = listener;
        // The listener fields are instance initializers, which run before this constructor body,
        // so create() can attach m_TextWatcher, m_DoneClickListener and m_CancelClickListener;
        // m_Mode must be set first because create() branches on it.
        create();
    }

    protected boolean isSignIn()
    {
        return m_Mode == Mode.SignIn;
    }

    protected void create()
    {
        WidgetHeaderBar headerBar = HeaderBar.create(this, isSignIn() ? "Sign In" : "Create Account");
        // The header's back button takes the same path as the hardware back key: onCancel on the
        // listener.
        headerBar.backBtnListener = m_CancelClickListener;
        m_HeaderBar = headerBar;

        // The form sits in a vertical LinearLayout inside a ScrollView, so it can still be reached
        // when the keyboard covers part of the screen.
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        String detail;
        switch (m_Mode) {
            case Mode.Transfer: detail = "Create a ticket account to receive the transfer"; break;
            case Mode.Purchase: detail = "Create a ticket account for this purchase"; break;
            case Mode.Scan:     detail = "Create a ticket account for the tickets you scan"; break;
            default:            detail = "Sign in with your ticket account email or account ID"; break;
        }
        Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("venue_tout");
        ListItem.LinkTopListItemView.create(m_ContentLayoutView, "Ticket Account", detail, imageSpec);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(m_BackgroundColor);
        ll.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(ll);

        ListItem.Spacing.create(ll, OuterGutterY);
        m_EditLogin = Utils.Edit.create(ll, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_EditLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        m_EditLogin.setHint(isSignIn() ? "Email or Account ID" : "Email Address");
        m_EditLogin.setHintTextColor(0xFF7F7F7F);
        m_EditLogin.addTextChangedListener(m_TextWatcher);

        ListItem.Spacing.create(ll, InnerGutterY);
        m_EditPassword = Utils.Edit.create(ll, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_EditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_EditPassword.setHint("Password");
        m_EditPassword.setHintTextColor(0xFF7F7F7F);
        m_EditPassword.addTextChangedListener(m_TextWatcher);

        // The confirm field exists only when creating an account.
        if (!isSignIn()) {
            ListItem.Spacing.create(ll, InnerGutterY);
            m_EditConfirm = Utils.Edit.create(ll, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            m_EditConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_EditConfirm.setHint("Confirm Password");
            m_EditConfirm.setHintTextColor(0xFF7F7F7F);
            m_EditConfirm.addTextChangedListener(m_TextWatcher);
        }

        ListItem.Spacing.create(ll, InnerGutterY);
        m_LabelStatus = Utils.Label.create(ll, "", 18, 0xFFBFBFBF, 6, Gravity.CENTER_VERTICAL, true);

        ListItem.Spacing.create(ll, InnerGutterY);
        m_Button = ButtonControl.create(ll, isSignIn() ? "Sign In" : "Create Account", m_DoneClickListener);
        ListItem.Spacing.create(ll, OuterGutterY);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // Volley does not deliver a cancelled request's response, so didSubmit never runs here;
        // the button is re-enabled so the panel can submit again if it is shown again.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
            m_Button.setButtonEnabled(true);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // With a listener the back press is always consumed and onCancel decides what happens (by
        // default the panel closes).
        if (m_Listener != null) {
            m_Listener.onCancel(this);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        // The header gets its design height scaled to the display, and the scroll view takes what
        // remains, clamped at 0 on very short layouts.
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // Exact width but a zero (UNSPECIFIED) height spec lets the column take its natural
        // height, which can exceed the scroll view so it scrolls.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    protected void setStatus(String status, int color)
    {
        m_LabelStatus.setText(status);
        m_LabelStatus.setTextColor(color);
    }

    protected static String modeName(int mode)
    {
        switch (mode) {
            case Mode.Transfer: return "Transfer";
            case Mode.Purchase: return "Purchase";
            case Mode.Scan:     return "Scan";
        }
        // SignIn (-1) and any unlisted value fall through to "SignIn".
        return "SignIn";
    }

    /**
     * Checks the form and sends it: an email signs in by email, anything else by account ID;
     * create mode always needs an email and a confirmed password.
     */
    protected void submit()
    {
        // Ignores taps while a request is already in flight.
        if (m_Request != null)
            return;

        // The login is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        final String login = m_EditLogin.getText().toString().trim();
        String password = m_EditPassword.getText().toString();
        // Checks run in order and only the first failure is shown: empty login, bad email (create
        // only), empty password, mismatched confirm (create only).
        if (login.length() == 0) {
            setStatus(isSignIn() ? "Error - please enter your email or account ID!" : "Error - please enter your email!", Color.RED);
            return;
        }
        if (!isSignIn() && !Utils.Str.isValidEmail(login)) {
            setStatus("Error - please enter a valid email!", Color.RED);
            return;
        }
        if (password.length() == 0) {
            setStatus("Error - please enter your password!", Color.RED);
            return;
        }
        if (!isSignIn() && !password.equals(m_EditConfirm.getText().toString())) {
            setStatus("Error - the passwords do not match!", Color.RED);
            return;
        }

        final boolean byAccountId = isSignIn() && !Utils.Str.isValidEmail(login);
        String url;
        if (!isSignIn())
            url = Tickets.getCreateUrl();
        else
            url = byAccountId ? Tickets.getAuthUrlAccountId() : Tickets.getAuthUrlEmail();

        JSONObject body = new JSONObject();
        try {
            body.put(byAccountId ? "account_id" : "email", login);
            body.put("password", password);
        } catch (JSONException e) {
            return;
        }

        // A null URL from Tickets is reported as a connection problem before anything is sent.
        if (url == null) {
            setStatus("Sorry, unable to connect to the server. Please check your connection.", Color.RED);
            return;
        }

        Utils.Keyboard.hide(m_Button);
        setStatus("Processing...", 0xFFBFBFBF);
        // The disabled button and the non-null m_Request together block repeat submits until
        // didSubmit or deactivate.
        m_Button.setButtonEnabled(false);
        // login and byAccountId are final so the response listener can pass them on to didSubmit.
        m_Request = new Http.JsonRequest(url, body.toString(), User.getInstance().getUserAuthProvider(),
                new Response.Listener<Http.ObjectQueryResponse>()
                {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response)
                    {
                        didSubmit(response, login, byAccountId);
                    }
                });
        Requests.getInstance().getQueue().add(m_Request);
    }

    protected void didSubmit(Http.ObjectQueryResponse response, String login, boolean byAccountId)
    {
        // Cleared first so a later submit is accepted and the text watcher clears the status
        // again.
        m_Request = null;
        m_Button.setButtonEnabled(true);

        int code = response.getResponseCode();
        boolean ok = (code == 200) || (code == 201);
        // The account's email comes back from the server; signing in by email may omit it.
        String email = Utils.JSON.optString(response.getObject(), "email", byAccountId ? null : login);

        // Sign-in logs the typed account ID (or "" for an email login); account creation logs the
        // mode name instead.
        if (isSignIn()) {
            Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_LINK_ACCOUNT,
                    new Analytics.Property[] {
                            new Analytics.Property(Analytics.Properties.TICKET_EMAIL, email),
                            new Analytics.Property(Analytics.Properties.TICKET_ACCOUNT, byAccountId ? login : ""),
                            new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, code) });
        } else {
            Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_CREATE_ACCOUNT,
                    new Analytics.Property[] {
                            new Analytics.Property(Analytics.Properties.TICKET_EMAIL, email),
                            new Analytics.Property(Analytics.Properties.TICKET_CREATED_FROM, modeName(m_Mode)),
                            new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, code) });
        }

        // Success needs both an OK code and an email: a 200 from an account-ID sign-in whose body
        // lacks "email" leaves email null and shows "Error - response code: 200".
        if (ok && email != null) {
            setStatus("", 0xFFBFBFBF);
            Tickets.getInstance().setTMUserEmail(email);
            if (m_Listener != null)
                m_Listener.onComplete(this);
            else
                closePanel();
            return;
        }

        String error;
        // These codes mean the server rejected the credentials or the account; Http.NoResponse
        // means no reply arrived at all.
        if (code == 401 || code == 403 || code == 404 || code == 422)
            error = isSignIn() ? "Error - the account or password is not correct." : "Error - the account could not be created.";
        else if (code == Http.NoResponse)
            error = "Sorry, unable to connect to the server. Please check your connection.";
        else
            error = "Error - response code: " + code;
        setStatus(error, Color.RED);
    }

    protected TextWatcher m_TextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Any edit clears an old error, except while a request runs, when "Processing..."
            // stays.
            if (m_Request == null)
                setStatus("", 0xFFBFBFBF);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    protected View.OnClickListener m_DoneClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            submit();
        }
    };

    protected View.OnClickListener m_CancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The keyboard is hidden before the panel goes away; without a listener the panel just
            // closes.
            Utils.Keyboard.hide(v);
            if (m_Listener != null)
                m_Listener.onCancel(TicketsAuthPanel.this);
            else
                closePanel();
        }
    };
}
