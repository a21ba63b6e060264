/*
 * Builds a scrolling form with an email field, a password field, a status label and a link button,
 * and posts the credentials as a JSON body to the user's link URL through the shared request
 * queue. link checks the input and sends the request. didLink clears the pending request, sends
 * analytics, and on a 200 or 201 reply with loyalty data stores the ids and the email in Settings
 * and finishes. Any other reply shows an error chosen by response code. m_Request is the single
 * in-flight request: while it is set, further taps are ignored and typing leaves the status alone.
 * deactivate cancels it.
 */
package com.cynetor.stadium.ui.loyalty;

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
import com.cynetor.stadium.data.Settings;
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
 * Links the user to a Faithful 49 loyalty account with its email and password. On success the
 * loyalty id, the account id and the email are stored in Settings. The listener hears onComplete
 * both after a link and when the panel is left without one.
 */
public class LoyaltyLinkSF49Panel extends ContentPanel
{
    /**
     * Gutters are in unscaled units: converted with Screen.ddpX for the side padding and passed as
     * they are to ListItem.Spacing for vertical gaps.
     */
    static protected final int OuterGutterX = 20;
    static protected final int OuterGutterY = 20;
    static protected final int InnerGutterY = 10;

    /**
     * The default onComplete only closes the panel; a subclass can override it to react after a
     * link or after leaving without one.
     */
    public static class Listener
    {
        protected void onComplete(LoyaltyLinkSF49Panel panel)
        {
            panel.closePanel();
        }
    }

    protected Listener m_Listener;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected EditText m_EditEmail;
    protected EditText m_EditPassword;
    protected TextView m_LabelStatus;
    protected ButtonControl m_ButtonLink;

    /**
     * Pending link request, or null when none; it also serves as the busy flag read by link and by
     * the text watcher.
     */
    protected Http.JsonRequest m_Request;

    public LoyaltyLinkSF49Panel(Context context, Listener listener)
    {
        super(context);
        m_Listener = listener;

        WidgetHeaderBar headerBar = HeaderBar.create(this, "Faithful 49");
        // The header's back button shares m_CloseClickListener, so it hides the keyboard and
        // finishes the same way as leaving without a link.
        headerBar.backBtnListener = m_CloseClickListener;
        m_HeaderBar = headerBar;

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        // The form sits in a vertical layout inside a ScrollView, so it can scroll when the panel
        // is shorter than the form.
        addView(m_ContentScrollView);

        Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("venue_tout");
        ListItem.LinkTopListItemView.create(m_ContentLayoutView, "Link your Faithful 49 Account",
                "Earn yards at every game and redeem them for food, drinks and merchandise.", imageSpec);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(m_BackgroundColor);
        ll.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(ll);

        ListItem.Spacing.create(ll, OuterGutterY);
        m_EditEmail = Utils.Edit.create(ll, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_EditEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        m_EditEmail.setHint("Email Address");
        m_EditEmail.setHintTextColor(0xFF7F7F7F);
        // Both fields share m_TextWatcher, so editing either one clears an old error message.
        m_EditEmail.addTextChangedListener(m_TextWatcher);

        ListItem.Spacing.create(ll, InnerGutterY);
        m_EditPassword = Utils.Edit.create(ll, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        m_EditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_EditPassword.setHint("Password");
        m_EditPassword.setHintTextColor(0xFF7F7F7F);
        m_EditPassword.addTextChangedListener(m_TextWatcher);

        ListItem.Spacing.create(ll, InnerGutterY);
        m_LabelStatus = Utils.Label.create(ll, "", 18, 0xFFBFBFBF, 6, Gravity.CENTER_VERTICAL, true);

        ListItem.Spacing.create(ll, InnerGutterY);
        m_ButtonLink = ButtonControl.create(ll, "Link Account", m_LinkClickListener);
        ListItem.Spacing.create(ll, OuterGutterY);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        // Dropping the pending request and re-enabling the button keeps the form usable when the
        // panel is shown again; with nothing in flight only the base deactivate runs.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
            m_ButtonLink.setButtonEnabled(true);
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // With a listener, back counts as leaving without a link and is consumed by returning
        // true; without one the base class decides.
        if (m_Listener != null) {
            m_Listener.onComplete(this);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        // Clamped at 0 so a panel shorter than its header never gives the scroll view a negative
        // height.
        h = Math.max(h - headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // A height spec of 0 is UNSPECIFIED, so the form measures at its full natural height and
        // the ScrollView scrolls whatever exceeds h.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    protected void setStatus(String status, int color)
    {
        m_LabelStatus.setText(status);
        m_LabelStatus.setTextColor(color);
    }

    protected void link()
    {
        // A second tap while a request is pending does nothing, so at most one link request exists
        // at a time.
        if (m_Request != null)
            return;

        final String email = m_EditEmail.getText().toString().trim();
        // The email is trimmed, but the password is sent exactly as typed, including spaces.
        String password = m_EditPassword.getText().toString();
        if (!Utils.Str.isValidEmail(email)) {
            setStatus("Error - please enter a valid email!", Color.RED);
            return;
        }
        if (password.length() == 0) {
            setStatus("Error - please enter your password!", Color.RED);
            return;
        }

        User user = User.getInstance();
        String url = user.getLinkUrl();
        // Without a link URL or an auth provider nothing is sent, and the user sees the same
        // message as a connection failure.
        if (url == null || user.getUserAuthProvider() == null) {
            setStatus("Sorry, unable to connect to the server. Please check your connection.", Color.RED);
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            // If building the body fails the method returns silently, leaving the button enabled
            // and the status unchanged.
            return;
        }

        Utils.Keyboard.hide(m_ButtonLink);
        setStatus("Processing...", 0xFFBFBFBF);
        // Disabled until didLink or deactivate re-enables it.
        m_ButtonLink.setButtonEnabled(false);
        m_Request = new Http.JsonRequest(url, body.toString(), user.getUserAuthProvider(),
                new Response.Listener<Http.ObjectQueryResponse>()
                {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response)
                    {
                        // The trimmed email captured at send time is what gets stored, even if the
                        // field is edited while the request runs.
                        didLink(response, email);
                    }
                });
        Requests.getInstance().getQueue().add(m_Request);
    }

    protected void didLink(Http.ObjectQueryResponse response, String email)
    {
        // Cleared first so another link can start and the text watcher can clear the status again.
        m_Request = null;
        m_ButtonLink.setButtonEnabled(true);

        int code = response.getResponseCode();
        // Analytics go out for every response, success or not, with the email and the response
        // code.
        Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.LOYALTY_LINK_ACCOUNT,
                new Analytics.Property[] {
                        new Analytics.Property(Analytics.Properties.LOYALTY_EMAIL, email),
                        new Analytics.Property(Analytics.Properties.LOYALTY_RESPONSE_CODE, code) });

        User.LoyaltyData data = User.LoyaltyData.fromJSON(response.getObject());
        // Both a success code and parsed loyalty data are needed; a 200 whose body yields no data
        // goes to the error branch instead.
        if ((code == 200 || code == 201) && data != null) {
            setStatus("", 0xFFBFBFBF);
            Settings settings = Settings.getInstance();
            settings.setLoyaltyId(data.getLoyaltyId());
            settings.setFaithfulUserId(data.getUuid());
            // Last: this one notifies onFaithfulEmailChanged, and the others are read then.
            settings.setNinersUserEmail(email);
            if (m_Listener != null)
                m_Listener.onComplete(this);
            else
                closePanel();
            return;
        }

        String error;
        // For example, 422 shows the wrong-credentials message, while 500 matches neither test and
        // shows "Error - response code: 500".
        if (code == 401 || code == 403 || code == 404 || code == 422)
            error = "Error - the email or password is not correct.";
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
            // Skipped while a request is pending, so "Processing..." stays until the reply
            // arrives.
            if (m_Request == null)
                setStatus("", 0xFFBFBFBF);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    protected View.OnClickListener m_LinkClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            link();
        }
    };

    protected View.OnClickListener m_CloseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Hides the keyboard for the tapped view, then finishes through the listener just as
            // back does.
            Utils.Keyboard.hide(v);
            if (m_Listener != null)
                m_Listener.onComplete(LoyaltyLinkSF49Panel.this);
            else
                closePanel();
        }
    };
}
