/*
 * Lists two linkable accounts and lets the user sign each one in or out. A row tap goes through
 * onClick to onTag, which picks linkTM or linkNiners from the row's integer tag. If a stored email
 * exists, a confirm dialog offers to unlink: unlink logs an analytics event, then clears the
 * stored values. Otherwise a sign-in popup panel opens. After a change, updateList hands the same
 * content list back to the adapter, and each row's update re-reads the stored email to show it
 * with a Sign In or Sign Out label.
 */
package com.cynetor.stadium.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.loyalty.LoyaltyLinkSF49Panel;
import com.cynetor.stadium.ui.tickets.TicketsAuthPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class ProfileAccountsPanel extends ContentPanel implements View.OnClickListener {

    protected ListView                          m_ListView;
    protected ListViewAdapter                   m_ListAdaptor;
    /**
     * Fixed rows built once in the constructor; nothing here changes the list afterwards, because
     * rows take account state from storage when bound rather than from their items.
     */
    protected ListViewAdapter.DisplayDataList   m_ContentList = new ListViewAdapter.DisplayDataList(this);

    /**
     * Horizontal inset in design units, converted with Screen.ddpX; both row types use it as the
     * gap on each side of the row.
     */
    protected static int                        m_OuterGutterX  = 20;

    //------------------------------------------------------------------------

    public static class Tag {
        /**
         * Values stored as view tags on account rows; onClick maps a view without an Integer tag
         * to Unknwon (0) and ignores it.
         */
        public final static int                 Unknwon = 0;
        public final static int                 LinkTM = 1;
        public final static int                 LinkNiners = 2;
    }

    //------------------------------------------------------------------------

    public ProfileAccountsPanel(Context context) {
        super(context);

        // Build the panel layout

        m_HeaderBar = HeaderBar.create(this, "My Accounts");

        m_ListAdaptor = new ListViewAdapter(getContext(), 7);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        // Content

        ListViewAdapter.DisplayDataList list = m_ContentList;

        list.add(new ListViewAdapter.SpacingListItemView.Item(25));
        list.add(new DetailListItemView.Item("Sign in these accounts to access Levi's\u00ae Stadium full features."));
        list.add(new ListViewAdapter.SpacingListItemView.Item(15));
        list.add(new AccountListItemView.Item("Levi's\u00ae Stadium Tickets Account", Tag.LinkTM, R.drawable.sflogo_45x45));
        list.add(new ListViewAdapter.SpacingListItemView.Item(4));
        list.add(new AccountListItemView.Item("Faithful 49", Tag.LinkNiners, R.drawable.faithful49_45x45));
        list.add(new ListViewAdapter.SpacingListItemView.Item(25));

        // Hands the list to the adapter; updateList repeats this same call later to rebind the
        // rows.
        m_ListAdaptor.Update(list);
    }

    //------------------------------------------------------------------------

    @Override public void activate() {
        super.activate();
    }

    @Override public void deactivate() {
        super.deactivate();
    }

    //------------------------------------------------------------------------

    @Override protected void doLayout(int width, int height) {
        int x = 0, y = 0, w = width, h = height;

        // The header bar takes the top strip, its design height converted to pixels; the list gets
        // the rest.
        h = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + h);
        y += h;

        // Remaining height for the list, clamped at 0 so a very short panel gets an empty list
        // area instead of a negative size; e.g. a 1000-pixel panel with a 120-pixel header leaves
        // 880.
        h = height - h;
        if (h < 0) h = 0;

        // List View

        m_ListView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));

        m_ListView.layout(x, y, x + w, y + h);
    }

    //------------------------------------------------------------------------

    @Override public void onClick(View view) {
        Object btag = view.getTag();
        // AccountListItemView.update copies each row's item tag onto the view, so an account row
        // tap arrives here with LinkTM or LinkNiners.
        int tag = (btag != null && (btag instanceof Integer)) ? (int)btag : Tag.Unknwon;

        if (tag != Tag.Unknwon)
            onTag(tag);
    }

    protected void onTag(int tag) {
        // Tags not matched by the switch fall through and do nothing.
        switch (tag) {
            case Tag.LinkTM: linkTM(); break;
            case Tag.LinkNiners: linkNiners(); break;
        }
    }

    /**
     * Confirm dialog for signing out of the tickets account: the title argument becomes the dialog
     * message, and the app name becomes the dialog title. The positive button unlinks and then
     * closes the dialog; the negative button only closes it.
     */
    protected void cancelAlertMessageTM(String title, String buttonPositive, String buttonNegative) {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(title);

        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                unlink(Tag.LinkTM);
                dialog.cancel();
            }
        });

        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }

    /**
     * Same dialog as cancelAlertMessageTM, except that the positive button unlinks the loyalty
     * account.
     */
    protected void cancelAlertMessageNiners(String title, String buttonPositive, String buttonNegative) {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(title);

        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, buttonPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                unlink(Tag.LinkNiners);
                dialog.cancel();
            }
        });

        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, buttonNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        messageAlert.show();
    }

    /**
     * Clears the stored sign-in for the given tag; when an email is stored, the analytics event is
     * sent first because it carries that email, which is cleared right after.
     */
    protected void unlink(int tag) {
        String email;

        switch (tag) {

            case Tag.LinkTM:
                email = Tickets.getInstance().getTMUserEmail();
                if (email != null) {
                    Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.TICKET_UNLINK_ACCOUNT,
                            new Analytics.Property[]{new Analytics.Property(Analytics.Properties.TICKET_EMAIL, email)});
                    // A null email is what marks the account as signed out: linkTM and the row's
                    // update both test this value for null.
                    Tickets.getInstance().setTMUserEmail(null);
                }

                // The rows are refreshed even when no email was stored, so they always show the
                // current state.
                updateList();
                break;

            case Tag.LinkNiners:
                email = Settings.getInstance().getNinersUserEmail();
                if (email != null) {
                    Analytics.getInstance().send(Analytics.Categories.PROFILE, Analytics.Actions.LOYALTY_UNLINK_ACCOUNT,
                            new Analytics.Property[]{new Analytics.Property(Analytics.Properties.LOYALTY_EMAIL, email)});

                    // Loyalty sign-out clears the email and also the loyalty and user ids; only
                    // the email is tested elsewhere in this file.
                    Settings.getInstance().setNinersUserEmail(null);
                    Settings.getInstance().setLoyaltyId(null);
                    Settings.getInstance().setFaithfulUserId(null);
                }

                updateList();
                break;
        }
    }

    /**
     * Works as a toggle: a stored email means signed in, so it asks to sign out; without one it
     * opens the sign-in popup.
     */
    protected void linkTM() {
        String authemail = Tickets.getInstance().getTMUserEmail();
        if (authemail != null) {
            cancelAlertMessageTM("Sign out from your Tickets Account?", "Yes", "No");
        }

        else {
            // The listener closes the popup on cancel and on completion; only completion refreshes
            // the rows.
            MainActivity.getInstance().getMainFrame().showPopupPanel(new TicketsAuthPanel(getContext(), -1, new TicketsAuthPanel.Listener() {
                @Override protected void onCancel(TicketsAuthPanel panel) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                }

                @Override protected void onComplete(TicketsAuthPanel panel) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    updateList();
                }
            }));
        }
    }

    protected void linkNiners() {
        String authemail = Settings.getInstance().getNinersUserEmail();
        if (authemail != null) {
            cancelAlertMessageNiners("Sign out from your Faithful 49 Account?", "Yes", "No");
        }

        else {
            // Only onComplete is overridden here, so this listener closes the popup and refreshes
            // the rows on completion.
            MainActivity.getInstance().getMainFrame().showPopupPanel(new LoyaltyLinkSF49Panel(getContext(), new LoyaltyLinkSF49Panel.Listener() {
                @Override protected void onComplete(LoyaltyLinkSF49Panel panel) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    updateList();
                }
            }));
        }
    }

    /**
     * Rebinds the unchanged content list so each row's update re-reads the stored emails, then
     * lays the panel out again at its current size.
     */
    protected void updateList() {
        m_ListAdaptor.Update(m_ContentList);
        doLayout(getWidth(), getHeight());
    }

    //========================================================================

    public static class DetailListItemView extends ListViewAdapter.ListItemView {
        /**
         * Row height in design units; onMeasure converts it through Utils.AppView.getViewHeight
         * and Screen.ddpY.
         */
        protected int                   m_ContentH = 100;
        protected TextView              m_TitleView;

        public DetailListItemView(Context context) {
            super(context);

            m_TitleView = Utils.Label.create(this, "", 22, 0xFF595959, 6, 19, true);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            // The height is fixed whatever the text length; the width is whatever the list offers.
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(w, h);
        }

        @Override protected void doLayout(int width, int height) {
            int x = 0, w = width, y = 0, h = 0;

            x += Screen.ddpX(m_OuterGutterX);
            w -= Screen.ddpX(m_OuterGutterX) * 2;
            if (w < 0) w = 0;

            // Title

            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.UNSPECIFIED);
            // h and w are reused here to hold the measured width and height, so the layout call
            // below places the label at its measured size from the row's top-left inside the
            // gutter.
            h = m_TitleView.getMeasuredWidth();
            w = m_TitleView.getMeasuredHeight();
            m_TitleView.layout(x, y, x + h, y + w);
        }

        @Override public void update(ListViewAdapter.BaseDataType data) {
            // Data of any other type is ignored, and the row keeps its previous text.
            Item item = (data != null && (data instanceof Item)) ? (Item)data : null;

            if (item != null) {

                // Update the various label

                m_TitleView.setText(item.m_Title);

                // Do a layout pass

                doLayout(getWidth(), getHeight());
            }
        }

        //========================================================================

        private static class Item extends ListViewAdapter.BaseDataType {
            @Override public int getType() {
                // Row type returned to the adapter for these rows; account rows return 3.
                return 5;
            }

            @Override public ListViewAdapter.ListItemView create(Context context, OnClickListener clicker) {
                return new DetailListItemView(context);
            }

            public    String        m_Title;

            public Item(String title) {
                m_Title = title;
            }
        }
    }

    //========================================================================

    public static class AccountListItemView extends ListViewAdapter.ListItemView {
        /**
         * Height, gutter and corner radius in design units; measure and layout convert the sizes
         * with Screen.ddpX and ddpY.
         */
        protected int                   m_ContentH = 120;
        protected int                   m_InnerGutterX = 15;
        protected int                   m_BackPanelRadius = 5;
        protected View                  m_BackPanel;
        protected ImageView             m_IconView;
        protected TextView              m_TitleView;
        protected TextView              m_AccountView;
        protected TextView              m_ExtraView;
        protected ImageView             m_ArrowView;

        public AccountListItemView(Context context, OnClickListener listner) {
            super(context);

            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, Color.WHITE);
            m_IconView = Utils.Icon.create(this);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 6, 3, true);
            m_AccountView = Utils.Label.create(this, "", 20, 0xFF7F7F7F, 6);
            m_ExtraView = Utils.Label.create(this, "", 20, 0xFF2552ED, 6);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            // The clicker passed in by Item.create becomes the row's click listener, so a tap
            // hands this view, with its tag, to that listener.
            setOnClickListener(listner);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            setMeasuredDimension(w, h);
        }

        @Override protected void doLayout(int width, int height) {
            int x = 0, w = width, y = 0, h = height, ow, oh, ox, oy, lh1, lh2, lh3;

            x += Screen.ddpX(m_OuterGutterX);
            w -= Screen.ddpX(m_OuterGutterX) * 2;
            if (w < 0) w = 0;

            // The rounded white background fills the row inside the outer gutters at full height;
            // the icon, labels and arrow are laid out within a further inner gutter.
            m_BackPanel.layout(x, y, x + w, y + h);

            x += Screen.ddpX(m_InnerGutterX);
            w -= Screen.ddpX(m_InnerGutterX) * 2;
            if (w < 0) w = 0;

            // Icon

            m_IconView.measure(0, 0);
            // measure(0, 0) passes an unspecified spec, so the icon reports its drawable's natural
            // size; it is centred vertically at the inner left edge.
            oh = m_IconView.getMeasuredHeight();
            ow = m_IconView.getMeasuredWidth();
            ox = x;
            oy = y + (height - oh) / 2;
            m_IconView.layout(ox, oy, ox + ow, oy + oh);

            // Width left for the labels between the icon and the arrow

            int dw;

            m_ArrowView.measure(0, 0);
            dw = m_ArrowView.getMeasuredWidth();
            // oh now holds the arrow height and is kept until the arrow is placed at the end.
            oh = m_ArrowView.getMeasuredHeight();

            // The label width is what remains after the icon, the arrow and a gutter after each;
            // e.g. inner width 600, icon 45, gutter 15 and arrow 8 give 600-45-15-8-15 = 517.
            w -= ow + Screen.ddpX(m_InnerGutterX) + dw + Screen.ddpX(m_InnerGutterX);
            if (w < 0) w = 0;

            // Title

            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            lh1 = m_TitleView.getMeasuredHeight();

            ox = x + ow + Screen.ddpX(m_InnerGutterX);
            ow = w;

            m_AccountView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            lh2 = m_AccountView.getMeasuredHeight();

            m_ExtraView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            lh3 = m_ExtraView.getMeasuredHeight();

            // The title, account and extra labels are stacked as one block centred vertically in
            // the row.
            oy = y + (height - lh1 - lh2 - lh3) / 2;
            m_TitleView.layout(ox, oy, ox + ow, oy + lh1);
            oy += lh1;
            m_AccountView.layout(ox, oy, ox + ow, oy + lh2);
            oy += lh2;
            m_ExtraView.layout(ox, oy, ox + ow, oy + lh3);
            // ox moves past the label column, so the arrow follows it directly and is centred
            // vertically on its own height.
            ox += ow;

            oy = y + (height - oh) / 2;
            m_ArrowView.layout(ox, oy, ox + dw, oy + oh);
        }

        @Override public void update(ListViewAdapter.BaseDataType data) {
            Item item = (data != null && (data instanceof Item)) ? (Item)data : null;

            if (item != null) {

                // Update the various label

                m_TitleView.setText(item.m_Title);

                String str;
                // The text comes from stored state at bind time, not from the item: a null email
                // gives an empty account line and Sign In, and a stored email gives the email and
                // Sign Out.
                switch (item.m_Tag) {
                    case Tag.LinkTM:
                        str = Tickets.getInstance().getTMUserEmail();
                        m_AccountView.setText(str != null ? Tickets.getInstance().getTMUserEmail() : "");
                        str = Tickets.getInstance().getTMUserEmail();
                        m_ExtraView.setText(str != null ? "Sign Out" : "Sign In");
                        break;

                    case Tag.LinkNiners:
                        str = Settings.getInstance().getNinersUserEmail();
                        m_AccountView.setText(str != null ? Settings.getInstance().getNinersUserEmail() : "");
                        str = Settings.getInstance().getNinersUserEmail();
                        m_ExtraView.setText(str != null ? "Sign Out" : "Sign In");
                        break;
                }

                m_IconView.setImageResource(item.m_IconId);
                // The item tag is copied onto the view, so ProfileAccountsPanel.onClick can route
                // the tap.
                setTag(item.m_Tag);

                // Do a layout pass

                doLayout(getWidth(), getHeight());
            }
        }

        //========================================================================

        private static class Item extends ListViewAdapter.BaseDataType {
            @Override public int getType() {
                // Row type for account rows; detail rows return 5.
                return 3;
            }

            @Override public ListViewAdapter.ListItemView create(Context context, OnClickListener clicker) {
                return new AccountListItemView(context, clicker);
            }

            public    String        m_Title;
            public    int           m_Tag;
            public    int           m_IconId;

            /**
             * tag is one of the Tag constants; id is the drawable resource shown as the row icon.
             */
            public Item(String titile, int tag, int id) {
                m_Title = titile;
                m_Tag = tag;
                m_IconId = id;
            }
        }
    }
}
