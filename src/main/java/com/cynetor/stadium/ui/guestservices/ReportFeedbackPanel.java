/*
 * Collects a free-text message and delivers it in one of two ways, chosen at construction: the sms
 * variant starts a messaging activity addressed to the recipient, and the other posts a JSON body
 * to the user's feedback URL through the shared Volley queue. The Send click listener checks for a
 * non-empty trimmed message before it branches. Cancel, a successful text hand-off and the
 * dismissal of a success alert all end in the listener's onComplete. The one pending post is held
 * in m_Request, so a resend replaces it and deactivate cancels it, while the progress bar and the
 * disabled Send button mark it as running.
 */
package com.cynetor.stadium.ui.guestservices;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feedback form: the user writes a message and sends it. The form posts it to the user's
 * feedback resource; the sms variant hands it to the messaging app, addressed to the recipient.
 */
public class ReportFeedbackPanel extends ContentPanel
{
    /**
     * Called once the message is sent or the form is cancelled. The default closes the panel.
     */
    public static class Listener
    {
        protected void onComplete(ReportFeedbackPanel panel)
        {
            panel.closePanel();
        }
    }

    /**
     * Margins in design units, scaled through Screen.ddpX and ddpY at layout time; they frame the
     * label, the edit box and the button row.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;

    protected boolean m_Sms;
    protected String m_Recipient;
    protected String m_Department;
    protected Listener m_Listener;

    protected TextView m_InfoLabel;
    protected EditText m_MessageEdit;
    protected RoundedTextButtonControl m_SendButton;
    protected RoundedTextButtonControl m_CancelButton;
    protected ProgressBar m_ProgressBar = null;
    /**
     * The feedback post in flight, or null; it is cleared when the reply arrives and cancelled on
     * deactivate, so Volley does not deliver a reply to a panel that has gone away.
     */
    protected Http.StatusRequest m_Request = null;

    public ReportFeedbackPanel(Context context, boolean sms, String recipient, String body, String department, Listener listener)
    {
        super(context);

        m_Sms = sms;
        m_Recipient = recipient;
        m_Department = department;
        // A null listener is replaced by the base Listener, so every completion path can call
        // m_Listener without a check, and by default completion closes the panel.
        m_Listener = (listener != null) ? listener : new Listener();

        m_HeaderBar = HeaderBar.create(this, sms ? "Send a Text" : "Report an Issue");

        m_InfoLabel = Utils.Label.create(this, sms ?
                "Describe your issue and your location. The message opens in your messaging app, ready to send." :
                "Tell us about the problem you had with the app. We will get back to you by email.",
                20, 0xFF595959, 6, true);

        // A null body starts the form empty; a given body pre-fills the message, which the user
        // can still edit.
        m_MessageEdit = Utils.Edit.create(this, body != null ? body : "", 22, 0xFF191919, 6, Gravity.TOP | Gravity.LEFT);
        // Multi-line text with sentence capitals; setSingleLine(false) keeps the box multi-line,
        // with the text anchored top left by the gravity given above.
        m_MessageEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        m_MessageEdit.setSingleLine(false);
        m_MessageEdit.setBackgroundColor(0xFFFFFFFF);
        m_MessageEdit.setPadding(Screen.ddpX(10), Screen.ddpY(10), Screen.ddpX(10), Screen.ddpY(10));

        // The click listeners are instance fields, initialised before this constructor body runs,
        // so they are already set here even though they are declared further down.
        m_SendButton = new RoundedTextButtonControl(context, "Send", 24, 0xFFFFFFFF, 0xFF0180B3, m_SendClickListener);
        addView(m_SendButton);
        m_CancelButton = new RoundedTextButtonControl(context, "Cancel", 24, 0xFF191919, 0xFFA5ACAF, m_CancelClickListener);
        addView(m_CancelButton);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        // Stacks the header, the info label, a fixed 300-unit edit box and the button row down the
        // panel, each followed by one vertical gutter; the label's height comes from measuring it
        // at the content width.
        int w = contentWidth;
        int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, w, headerH);

        int gx = Screen.ddpX(m_OuterGutterX), gy = Screen.ddpY(m_OuterGutterY);
        int x = gx, y = headerH + gy;
        // Clamped at zero, so a panel narrower than two gutters gives its children zero width
        // rather than a negative one.
        int cw = Math.max(w - gx * 2, 0);

        m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), 0);
        m_InfoLabel.layout(x, y, x + cw, y + m_InfoLabel.getMeasuredHeight());
        y += m_InfoLabel.getMeasuredHeight() + gy;

        int editH = Screen.ddpY(300);
        m_MessageEdit.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(editH, MeasureSpec.EXACTLY));
        m_MessageEdit.layout(x, y, x + cw, y + editH);
        y += editH + gy;

        // Cancel and Send side by side, each half the width less half a gutter.
        int bw = Math.max((cw - gx) / 2, 0);
        // With cw of 600 and gx of 20, bw is 290: Cancel spans 0 to 290 from x and Send spans 310
        // to 600, leaving one gutter between them.
        m_CancelButton.measure(MeasureSpec.makeMeasureSpec(bw, MeasureSpec.EXACTLY), 0);
        int bh = m_CancelButton.getMeasuredHeight();
        m_CancelButton.layout(x, y, x + bw, y + bh);
        // Send is measured to Cancel's exact height so the two buttons line up.
        m_SendButton.measure(MeasureSpec.makeMeasureSpec(bw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bh, MeasureSpec.EXACTLY));
        m_SendButton.layout(x + cw - bw, y, x + cw, y + bh);

        // The spinner is centred over the whole content area, on top of the form, and exists only
        // while a post is running.
        if (m_ProgressBar != null)
        {
            m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int pw = m_ProgressBar.getMeasuredWidth(), ph = m_ProgressBar.getMeasuredHeight();
            int px = (contentWidth - pw) / 2, py = (contentHeight - ph) / 2;
            m_ProgressBar.layout(px, py, px + pw, py + ph);
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // Cancelling here keeps didSendFeedback from running after the panel has gone; with the
        // field cleared, a later send starts fresh.
        if (m_Request != null)
        {
            m_Request.cancel();
            m_Request = null;
        }
    }

    /**
     * On true, adds the spinner and lays it out at once; on false, removes it. A repeated call
     * with the same flag does nothing, so the send and reply paths can call it freely.
     */
    protected void showProgress(boolean show)
    {
        if (show && m_ProgressBar == null)
        {
            m_ProgressBar = Utils.Progress.create(this);
            doLayout();
        }
        else if (!show && m_ProgressBar != null)
        {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }

    public String getMessage()
    {
        // The text is trimmed, so a message of only spaces or newlines counts as empty and Send
        // refuses it; the trimmed text is what gets texted or posted.
        return m_MessageEdit.getText().toString().trim();
    }

    protected View.OnClickListener m_SendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Utils.Keyboard.hide(m_MessageEdit);

            // An empty message stops here with an alert that does not complete the form, so the
            // user stays on it; otherwise m_Sms picks the delivery.
            if (getMessage().length() == 0)
                alert("Please enter a message.", false);
            else if (m_Sms)
                sendText();
            else
                sendFeedback();
        }
    };

    protected View.OnClickListener m_CancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Utils.Keyboard.hide(m_MessageEdit);
            // Cancel completes without sending; with the default listener this closes the panel.
            m_Listener.onComplete(ReportFeedbackPanel.this);
        }
    };

    /**
     * Opens the messaging app with the message addressed to the recipient; the user sends it from
     * there.
     */
    protected void sendText()
    {
        // A null recipient gives a bare smsto: URI with no number in it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (m_Recipient != null ? m_Recipient : "")));
        // sms_body is the intent extra that messaging apps read as the pre-filled text.
        intent.putExtra("sms_body", getMessage());

        try
        {
            getContext().startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            // With no app to handle the intent, the form stays open and nothing is logged.
            alert("No messaging app is available to send the text.", false);
            return;
        }

        // Reaching here means only that the messaging app was started, not that the text was sent;
        // analytics records delivery value 1 and the form completes.
        logAnalytics(1);
        m_Listener.onComplete(this);
    }

    /**
     * Posts the message to the user's feedback resource, signed as the user.
     */
    protected void sendFeedback()
    {
        User user = User.getInstance();
        String url = (user != null) ? user.getFeedbackUrl() : null;
        // Both the feedback URL and the user UUID must exist, or nothing is sent and the alert
        // leaves the form open; a null user yields a null url, which also keeps getUserUUID from
        // being called on null.
        if (url == null || user.getUserUUID() == null)
        {
            alert("Unable to send your message. Please try again later.", false);
            return;
        }

        JSONObject body = new JSONObject();
        try
        {
            body.put("message", getMessage());
            // department is sent only when one was given.
            if (m_Department != null)
                body.put("department", m_Department);
        }
        catch (JSONException e)
        {
        }

        // Any earlier post is cancelled, so only the newest reply drives the form.
        if (m_Request != null)
            m_Request.cancel();

        // Send stays disabled and the spinner stays up until didSendFeedback restores them.
        m_SendButton.setEnabled(false);
        showProgress(true);
        // The request is stored in m_Request as it is queued; its listener receives an Integer
        // status and passes it on to didSendFeedback.
        Requests.getInstance().getQueue().add(m_Request = new Http.StatusRequest(Request.Method.POST, url, body.toString(), user.getUserAuthProvider(), new Response.Listener<Integer>()
        {
            @Override
            public void onResponse(Integer response)
            {
                didSendFeedback(response);
            }
        }));
    }

    protected void didSendFeedback(Integer statusCode)
    {
        m_Request = null;
        showProgress(false);
        m_SendButton.setEnabled(true);

        // A null status counts as 0 and so as a failure; only 200 to 299 succeed, so 204 passes
        // while 400 or 500 do not.
        int code = (statusCode != null) ? statusCode : 0;
        if (code >= 200 && code < 300)
        {
            // Only a successful post is logged, with delivery value 4; the alert is a done alert,
            // so dismissing it completes the form.
            logAnalytics(4);
            alert("Thank you. Your message has been sent.", true);
        }
        else
        {
            // A failure keeps the form and its text, so the user can press Send again.
            alert("Unable to send your message. Please try again later.", false);
        }
    }

    protected void logAnalytics(int delivery)
    {
        // The problem type is always 0 here; a missing department is logged as an empty string.
        Analytics.getInstance().send(Analytics.Categories.GUEST_SERVICES, Analytics.Actions.REPORT_PROBLEM,
                new Analytics.Property[]{new Analytics.Property(Analytics.Properties.PROBLEM_TYPE, 0),
                new Analytics.Property(Analytics.Properties.PROBLEM_REPORT_DELIVERY, delivery),
                new Analytics.Property(Analytics.Properties.WHICH_DEPARTMENT, m_Department != null ? m_Department : "")});
    }

    /**
     * A done alert completes the form when dismissed.
     */
    protected void alert(String message, final boolean done)
    {
        // The dialog has one OK button; done is captured as final so the button's click listener
        // can read it.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getResources().getString(R.string.app_name));
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (done)
                    m_Listener.onComplete(ReportFeedbackPanel.this);
            }
        });
        alert.show();
    }
}
