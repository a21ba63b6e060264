/*
 * Shows an offline-mode screen: a title, a tappable check-connection row that asks Connectivity to
 * verify, and a pager of cards built from locally stored tickets, with a page indicator below.
 * activate() splits the OfflineData tickets into parking and game lists. updateContent() then
 * rebuilds at most two cards, parking first and tickets second, activates them and refreshes the
 * pager adapter and the indicator. Each card's info action opens a back view in the main frame's
 * popup panel, built from the same panel lists. Page changes go through m_PageChangeListener to
 * updateCurrentPage, which keeps the indicator in step with the pager.
 */
package com.cynetor.stadium.ui.startup;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Connectivity;
import com.cynetor.stadium.data.OfflineData;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.controls.PageIndicatorControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.gameday.BackView;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketStaticBackView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketStaticCardView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingStaticBackView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingStaticCardView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

public class OfflinePanel extends ContentPanel {
    protected ViewPager m_Pager;
    /**
     * Cards shown by the pager, in page order; rebuilt by updateContent and read by
     * m_PagerAdapter.
     */
    protected ArrayList<CardView> m_Items = new ArrayList<>();
    /**
     * Both lists are replaced on each activate(); tickets of any type other than Park or Game go
     * into neither.
     */
    protected Tickets.List m_ParkingPasses = new Tickets.List();
    protected Tickets.List m_TicketPasses = new Tickets.List();


    protected TextView m_TitleView;
    protected PageIndicatorControl m_PageIndicator;
    protected CheckConnectionView m_CheckConnectionView;

    /**
     * Gutters are in density-independent units and are converted in doLayout, where m_InnerGutterX
     * is used as a vertical gap.
     */
    protected int m_OuterGutterX = 20;
    protected int m_OuterGutterY = 20;
    protected int m_InnerGutterX = 10;


    public OfflinePanel(Context context) {
        super(context);

        m_TitleView = Utils.Label.create(this, "You are currently in offline mode.", 24, 0xFF191919, 16, true);

        m_CheckConnectionView = new CheckConnectionView(context);
        addView(m_CheckConnectionView);

        m_Pager = new ViewPager(getContext());
        // The listener and the adapter are field initializers, so they are already set when the
        // constructor body runs.
        m_Pager.setOnPageChangeListener(m_PageChangeListener);
        m_Pager.setPageMargin(Screen.ddpX(10));
        // A limit of 2 keeps pages up to two steps either side of the current one attached, which
        // covers both cards this panel can build.
        m_Pager.setOffscreenPageLimit(2);
        m_Pager.setAdapter(m_PagerAdapter);
        addView(m_Pager);

        m_PageIndicator = new PageIndicatorControl(getContext());
        addView(m_PageIndicator);
    }

    @Override
    public void activate() {
        // The card set is rebuilt from the current offline data on every activation, so tickets
        // stored while the panel was hidden show up next time.
        super.activate();

        Analytics.getInstance().sendLyfecyclePageView("OfflinePanel");


        // Re-check offline data:
        ArrayList<OfflineData.OfflineTicket> tickets = OfflineData.getInstance().getTickets();
        m_ParkingPasses = new Tickets.List();
        m_TicketPasses = new Tickets.List();
        for (OfflineData.OfflineTicket ticket : tickets) {
            if (ticket.getType() == Tickets.Ticket.Type.Park) {
                m_ParkingPasses.add(ticket);
            }
            else if (ticket.getType() == Tickets.Ticket.Type.Game) {
                m_TicketPasses.add(ticket);
            }
        }


        updateContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();

    }

    @Override
    protected void doLayout(int panelWidth, int panelHeight) {
        int ox = Screen.ddpX(m_OuterGutterX);
        int oy = Screen.ddpY(m_OuterGutterY);
        int ix = Screen.ddpX(m_InnerGutterX);

        int w = Math.max(panelWidth - ox * 2, 0);
        int y = oy;


        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int titleW = m_TitleView.getMeasuredWidth();
        int titleH = m_TitleView.getMeasuredHeight();

        int x = panelWidth / 2 - titleW / 2;
        m_TitleView.layout(x, y, x + titleW, y + titleH);

        y += titleH + ix;

        // A spec of 0 is UNSPECIFIED, so the row and the indicator size themselves from their own
        // content.
        m_CheckConnectionView.measure(0, 0);
        int cW = m_CheckConnectionView.getMeasuredWidth();
        int cH = m_CheckConnectionView.getMeasuredHeight();

        x = panelWidth/2 - cW/2;
        m_CheckConnectionView.layout(x, y, x + cW, y + cH);


        m_PageIndicator.measure(0,0);
        int pageIndW = m_PageIndicator.getMeasuredWidth();
        int pageIndH = m_PageIndicator.getMeasuredHeight();

        y += ix * 2 + cH;
        int pagerSpace = panelHeight - y - pageIndH * 5;

        x = ox;
        m_Pager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pagerSpace, MeasureSpec.EXACTLY));
        m_Pager.layout(x, y, x + m_Pager.getMeasuredWidth(), y + pagerSpace);

        y += pageIndH * 2 + pagerSpace;

        x = panelWidth / 2 - pageIndW / 2;
        m_PageIndicator.layout(x, y, x + pageIndW, y + pageIndH);
    }


    private void updateContent() {
        // Cards are created anew on each call. An empty list produces no card, so the pager holds
        // zero, one or two pages, and each card is activated before the adapter sees it.
        m_Items.clear();

        // Parking
        if (m_ParkingPasses.size() > 0) {
            CardView passesView = new OfflineParkingView(getContext(), m_ParkingPasses);
            passesView.activate();
            m_Items.add(passesView);
        }

        // Tickets
        if (m_TicketPasses.size() > 0) {
            CardView ticketsView = new OfflineTicketStaticView(getContext(), m_TicketPasses);
            ticketsView.activate();
            m_Items.add(ticketsView);
        }

        m_PageIndicator.setPageCount(m_Items.size());
        m_PageIndicator.requestLayout();

        m_PagerAdapter.notifyDataSetChanged();
        requestLayout();
        invalidate();
        doLayout();
    }


    private void updateCurrentPage() {
        // Copies the pager's current page index into the indicator.
        final int currentPage = m_Pager.getCurrentItem();
        m_PageIndicator.setSelectedPage(currentPage);
    }


    /**
     * Parking card for offline mode: reuses the static parking card with m_BackgroundColor as its
     * background, and opens the offline back view as a popup for its info action.
     */
    private class OfflineParkingView extends C09ParkingStaticCardView {
        public OfflineParkingView(Context context, Tickets.List passesList) {
            super(context, passesList);

            setBackgroundColor(m_BackgroundColor);
        }

        @Override
        protected void didInfo() {
            final Context context = getContext();
            // The back view receives the panel's current parking list, the same list this card was
            // built from until the next activate() replaces both.
            BackView pv = new OfflineParkingBackView(context, OfflinePanel.this.m_ParkingPasses);

            final MainActivity activity = MainActivity.getInstance();
            activity.getMainFrame().showPopupPanel(pv);
        }
    }

    /**
     * Parking back view that takes its game event from the first offline ticket; activate() only
     * refreshes content and deactivate() does nothing.
     */
    private class OfflineParkingBackView extends C09ParkingStaticBackView {

        public OfflineParkingBackView(Context context, Tickets.List tickets) {
            super(context, tickets);
        }

        @Override
        public void activate() {
            updateContent();
        }

        @Override
        public void deactivate() {

        }

        @Override
        protected void updateContent() {
            int totalSize = (m_Tickets != null) ? m_Tickets.size() : 0;
            if (totalSize > 0) {
                OfflineData.OfflineTicket ticket = (OfflineData.OfflineTicket) m_Tickets.get(0);
                m_GameEvent = ticket.getGameEvent();
            }

            m_PageIndicator.setPageCount(totalSize);
            m_PageIndicator.requestLayout();
            m_PagerAdapter.notifyDataSetChanged();

            int currentPageIndex = m_Pager.getCurrentItem();
            currentPageIndex = Math.min(totalSize - 1, currentPageIndex);
            m_Pager.setCurrentItem(currentPageIndex);
            updateCurrentPage();

            requestLayout();
            invalidate();
        }
    }

    /**
     * Game ticket card; like the parking card, but its info action shows OfflineTicketBackView
     * over m_TicketPasses.
     */
    private class OfflineTicketStaticView extends C06TicketStaticCardView {
        public OfflineTicketStaticView(Context context, Tickets.List tickets) {
            super(context, tickets);
            setBackgroundColor(m_BackgroundColor);
        }

        @Override
        protected void didInfo() {
            final Context context = getContext();
            BackView pv = new OfflineTicketBackView(context, OfflinePanel.this.m_TicketPasses);

            final MainActivity activity = MainActivity.getInstance();
            activity.getMainFrame().showPopupPanel(pv);
        }
    }

    /**
     * Ticket back view for offline mode; it repeats the parking back view's steps over the game
     * ticket list.
     */
    private class OfflineTicketBackView extends C06TicketStaticBackView {

        public OfflineTicketBackView(Context context, Tickets.List tickets) {
            super(context, tickets);
        }

        @Override
        public void activate() {
            updateContent();
        }

        @Override
        public void deactivate() {

        }

        @Override
        protected void updateContent() {
            int totalSize = (m_Tickets != null) ? m_Tickets.size() : 0;
            if (totalSize > 0) {
                OfflineData.OfflineTicket ticket = (OfflineData.OfflineTicket) m_Tickets.get(0);
                m_GameEvent = ticket.getGameEvent();
            }

            m_PageIndicator.setPageCount(totalSize);
            m_PageIndicator.requestLayout();
            m_PagerAdapter.notifyDataSetChanged();

            int currentPageIndex = m_Pager.getCurrentItem();
            currentPageIndex = Math.min(totalSize - 1, currentPageIndex);
            m_Pager.setCurrentItem(currentPageIndex);
            updateCurrentPage();

            requestLayout();
            invalidate();
        }
    }

    /**
     * Label on the left and refresh icon on the right; tapping anywhere on the row calls
     * Connectivity.verify().
     */
    private class CheckConnectionView extends BaseView {

        protected TextView m_UdateLabel = Utils.Label.create(this, "Check connection", 20, 0xFF595959, 16);
        protected ImageView m_UpdateIconView = Utils.Icon.create(this, R.drawable.card_refresh_button);

        public CheckConnectionView(Context context) {
            super(context);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Connectivity connectivity = Connectivity.getInstance();
                    connectivity.verify();
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            m_UdateLabel.measure(0, 0);
            m_UpdateIconView.measure(0, 0);

            final int contentHeight = (int)(m_UpdateIconView.getMeasuredHeight() * 0.65);
            final int contentWidth = m_UdateLabel.getMeasuredWidth() + Screen.ddpX(10) + m_UpdateIconView.getMeasuredWidth();
            m_UpdateIconView.measure(MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {


            int lW = m_UdateLabel.getMeasuredWidth();
            int lH = m_UdateLabel.getMeasuredHeight();

            int x = 0;
            int y = contentHeight/2 - lH/2;
            m_UdateLabel.layout(x, y, x + lW, y + lH);

            int iconSize = m_UpdateIconView.getMeasuredHeight();

            x = contentWidth - iconSize;
            y = 0;
            m_UpdateIconView.layout(x, y, x + iconSize, y + iconSize);

        }
    }


    /**
     * Pages are the prebuilt cards in m_Items. Each card is its own page key, so isViewFromObject
     * compares the view with the key and instantiateItem only attaches the card.
     */
    protected PagerAdapter m_PagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return m_Items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < m_Items.size(); i++) {
                CardView view = m_Items.get(i);
                if (view.equals(object)) {
                    return i;
                }
            }

            return POSITION_NONE;
        }

        public float getPageWidth(int position) {

            return 1f;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            CardView view = ((position >= 0) && (position < m_Items.size())) ? m_Items.get(position) : null;
            if (view != null) {
                container.addView(view);
            }

            return (view);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            CardView view = ((object != null) && (object instanceof CardView)) ? (CardView) object : null;
            if (view != null) {
                container.removeView(view);
            }
        }
    };

    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            updateCurrentPage();
            doLayout();
        }
    };
}
