/*
 * Collects a recipient email address and name for transferring a ticket or parking pass, and
 * reports the outcome back to whoever opened the panel. create builds a header and a scrolling
 * column holding the two text fields, a status label and a Transfer button, and typing in either
 * field clears the status through the shared TextWatcher. Pressing Transfer runs transferCheck,
 * which shows a red error for an empty field. When both fields are filled it stores the values,
 * sets the success flag and hands control to the Listener or closes the popup. Callers read
 * getEmail, getName and getSuccess after the panel finishes, and these return null, null and false
 * until a check succeeds.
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

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class TicketsTransferPanel extends ContentPanel
{
    /**
     * The horizontal gutter is scaled with Screen.ddpX for the column padding and for the button
     * width in doLayout; the vertical gutters are handed to ListItem.Spacing as spacer heights.
     */
    static protected final int              OuterGutterX = 20;
    static protected final int              OuterGutterY = 20;
    protected final static int	            InnerGutterY = 10;

    /**
     * When null, Back falls through to the base panel's handling, and a successful transfer closes
     * the popup instead of notifying anyone.
     */
    protected Listener                      m_Listener = null;

    protected ScrollView			        m_ContentScrollView;
    protected LinearLayout			        m_ContentLayoutView;
    protected EditText                      m_EditEmail;
    protected EditText                      m_EditName;
    /**
     * Assigned only after both fields pass transferCheck, so these keep the last accepted values
     * even if the fields are edited afterwards.
     */
    protected String                        m_userEmail;
    protected String                        m_userName;
    protected TextView                      m_LabelStatus;
    protected ButtonControl                 m_ButtonLink;
    /**
     * Becomes true once a transfer passes validation, and nothing in this class resets it.
     */
    protected boolean                       m_success = false;

    protected TextWatcher m_TextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Any edit in either field empties the label and restores the neutral grey, so an
            // earlier validation error disappears as soon as the user starts correcting it.
            setStatus();
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * Default completion behaviour: onDone and onCancel both funnel into onComplete, which pops
     * this panel; a subclass can override any of the three to read the results before popping or
     * instead of it.
     */
    public static class Listener
    {
        protected void onDone(TicketsTransferPanel panel)
        {
            onComplete(panel);
        }
        protected void onCancel(TicketsTransferPanel panel)
        {
            onComplete(panel);
        }
        protected void onComplete(TicketsTransferPanel panel)
        {
            panel.popContentPanel();
        }
    }

    public TicketsTransferPanel(Context context)
    {
        super(context);
        // No listener is set, and type 0 selects the regular "Transfer a Ticket" title.
        create(0);
    }

    public TicketsTransferPanel(Context context, int ticketType, Listener listener)
    {
        super(context);
        create(ticketType);
        setListener(listener);
    }

    protected void create(int ticketType)
    {
        // Setup the HeaderBar
        m_HeaderBar = HeaderBar.create(this, "Transfer");

        // Create the ScrollView control
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        String title = "Transfer a Ticket";
        // Only ticket type 2 gets the parking-pass title; every other value, including the 0 from
        // the one-argument constructor, keeps the ticket title.
        if (ticketType == 2) {
            title = "Transfer Parking Pass";
        }

        Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("venue_tout");
        ListItem.LinkTopListItemView item = new ListItem.LinkTopListItemView(getContext(),
                "", title, imageSpec);
        m_ContentLayoutView.addView(item);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(m_BackgroundColor);
        // This horizontal padding matches the width subtracted in doLayout when the button is
        // measured.
        ll.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(ll);

        ll.addView(new ListItem.Spacing(getContext(), OuterGutterY));
        m_EditEmail = Utils.Edit.create(ll, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT );
        m_EditEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        m_EditEmail.setHint("Recipient Email Address");
        m_EditEmail.setHintTextColor(0xFF7F7F7F);
        m_EditEmail.addTextChangedListener(m_TextWatcher);

        ll.addView(new ListItem.Spacing(getContext(), InnerGutterY));
        m_EditName = Utils.Edit.create(ll, "", 24, 0xFF191919, 6, Gravity.CENTER_VERTICAL | Gravity.LEFT );
        m_EditName.setInputType(InputType.TYPE_CLASS_TEXT);
        m_EditName.setHint("Recipient Name");
        m_EditName.setHintTextColor(0xFF7F7F7F);
        m_EditName.addTextChangedListener(m_TextWatcher);

        ll.addView(new ListItem.Spacing(getContext(), InnerGutterY));
        // Starts empty; transferCheck fills it with errors, and the watcher blanks it again.
        m_LabelStatus = Utils.Label.create(ll, "", 18, 0xFFbfbfbf, Gravity.CENTER_VERTICAL);

        ll.addView(new ListItem.Spacing(getContext(), InnerGutterY));
        m_ButtonLink = new ButtonControl(getContext(), "Transfer", m_DoneClickListener);
        ll.addView(m_ButtonLink);
    }

    @Override public void activate()
    {
        super.activate();
    }
    @Override public void deactivate()
    {
        super.deactivate();
    }
    /**
     * With a listener, Back goes straight to onComplete, skipping onDone and onCancel, and reports
     * the event as handled. m_success stays as it was, so a caller can tell an abandoned panel
     * from a completed transfer.
     */
    @Override public boolean onBackPressed()
    {
        boolean rc;
        if (m_Listener != null)
        {
            m_Listener.onComplete(this);
            rc = true;
        }
        else
        {
            rc = super.onBackPressed();
        }
        return rc;
    }

    // ContentPanel interface overrides
    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        // Define the layout parameters
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        // Do the layout for the header view
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x,y,x+w,y+headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h-headerBarHeight, 0);

        // Do the layout for the content scroll view
        m_ContentScrollView.layout(x,y,x+w,y+h);

        // Do the layout for the content layout view
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0,0,w,m_ContentLayoutView.getMeasuredHeight());
        int ls = Screen.ddpX(OuterGutterX);
        // The button width is the content width minus both side gutters. For example, 400 px of
        // content with Screen.ddpX(20) returning 40 gives 320 px, and very narrow content clamps
        // to zero.
        int listItemW = Math.max(contentWidth - (ls*2), 0);

        m_ButtonLink.measure(MeasureSpec.makeMeasureSpec(listItemW, MeasureSpec.EXACTLY), 0);
    }

    /**
     * Checks the email first, then the name, stopping at the first empty one; only the text length
     * is tested, so whitespace-only text or a malformed address passes.
     */
    protected void transferCheck() {
        String email = m_EditEmail.getText().toString();
        if (email.length()==0)
        {
            setStatus("Error - please enter  email!",Color.RED);
            return;
        }
        String name = m_EditName.getText().toString();
        if (name.length()==0)
        {
            setStatus("Error - please enter a name!",Color.RED);
            return;
        }

        // The values are captured before the listener runs, so its callbacks can already read them
        // through getEmail and getName.
        m_userEmail=email;
        m_userName=name;

        m_success=true;

        // Hides the soft keyboard before leaving, since one of the edit fields may still have
        // focus.
        Utils.Keyboard.hide(m_ButtonLink);
        // A listener receives the successful result through onCancel; with the default Listener
        // that lands in onComplete and pops the panel.
        if (m_Listener != null)
        {
            m_Listener.onCancel(this);
        }
        else
        {
            closePopupPanel();
        }
    }

    protected void setStatus()
    {
        // Null text empties the label and resets its colour to the neutral grey.
        setStatus(null);
    }
    protected void setStatus(String status)
    {
        setStatus(status, 0xFFbfbfbf);
    }
    protected void setStatus(String status, int color)
    {
        m_LabelStatus.setText(status);
        m_LabelStatus.setTextColor(color);
    }

    protected View.OnClickListener      m_CancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_Listener != null)
            {
                m_Listener.onCancel(TicketsTransferPanel.this);
            }
            else
            {
                closePopupPanel();
            }
        }
    };
    protected View.OnClickListener      m_DoneClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
                transferCheck();
        }
    };

    public Listener getListener()
    {
        return m_Listener;
    }
    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }

    public String getEmail()
    {
        return m_userEmail;
    }
    public String getName()
    {
        return m_userName;
    }

    public boolean getSuccess()
    {
        return m_success;
    }
}
