package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.controls.PageIndicatorControl;
import com.cynetor.stadium.ui.gameday.BackView;
import com.cynetor.stadium.ui.gameday.Card;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.utils.Screen;

/**
 * Back face of the static tickets card: a pager with one static ticket card (QR code and seat) per
 * ticket of the next event, and a page indicator. While active it follows Tickets and GameEvents.
 */
public class C06TicketStaticBackView extends BackView
{
    protected Tickets.List m_Tickets;
    protected GameEvents.GameEvent m_GameEvent;
    protected ViewPager m_Pager;
    protected PageIndicatorControl m_PageIndicator;
    /** Tickets.Ticket.Type of the listed tickets: 1 game tickets, 2 parking passes. */
    protected int m_TicketType;

    public C06TicketStaticBackView(Context context, Tickets.List tickets)
    {
        this(context, 6, Tickets.Ticket.Type.Game, tickets);
    }

    protected C06TicketStaticBackView(Context context, int cardType, int ticketType, Tickets.List tickets)
    {
        super(context, cardType);
        m_TicketType = ticketType;
        m_Tickets = tickets;

        m_TitleLabel.setText(Card.getTitle(cardType));

        m_Pager = new ViewPager(getContext());
        m_Pager.setOnPageChangeListener(m_PageChangeListener);
        m_Pager.setPageMargin(Screen.ddpX(20));
        m_Pager.setAdapter(m_PagerAdapter);
        addView(m_Pager);

        m_PageIndicator = new PageIndicatorControl(getContext());
        addView(m_PageIndicator);
    }

    /**
     * One page: a static ticket card holding a single ticket, without its info button.
     */
    protected CardView createPageView(Tickets.List tickets)
    {
        return new PageView(getContext(), tickets);
    }

    @Override
    protected void layoutContent(int x, int y, int w, int h)
    {
        super.layoutContent(x, y, w, h);

        int top = y + m_HeaderHeight;
        int gapY = Screen.ddpY(10);
        int contentH = Math.max(h - m_HeaderHeight, 0);

        m_PageIndicator.measure(0, 0);
        int indicatorW = m_PageIndicator.getMeasuredWidth();
        int indicatorH = m_PageIndicator.getMeasuredHeight();
        // The indicator sits on the bottom edge, one gap above it.
        int iX = x + (w - indicatorW) / 2;
        int iY = top + contentH - indicatorH - gapY;
        m_PageIndicator.layout(iX, iY, iX + indicatorW, iY + indicatorH);

        int pagerH = Math.max(contentH - indicatorH - gapY * 2, 0);
        m_Pager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pagerH, MeasureSpec.EXACTLY));
        m_Pager.layout(x, top, x + w, top + pagerH);
    }

    @Override
    public void activate()
    {
        super.activate();
        // Held only while active; deactivate removes the same instance.
        Tickets.getInstance().addListener(m_DataListener);
        GameEvents.getInstance().addListener(m_DataListener);
        updateContent();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        Tickets.getInstance().removeListener(m_DataListener);
        GameEvents.getInstance().removeListener(m_DataListener);
        // The pages follow the data too; they stop with the back view.
        for (int i = 0; i < m_Pager.getChildCount(); i++) {
            View page = m_Pager.getChildAt(i);
            if (page instanceof CardView)
                ((CardView) page).deactivate();
        }
    }

    /**
     * Reloads the valid tickets of the next event and rebuilds the pages.
     */
    protected void updateContent()
    {
        m_GameEvent = GameEvents.getInstance().getNextEvent();
        m_Tickets = Tickets.getInstance().getTicketsList(m_TicketType, m_GameEvent, Tickets.Ticket.TicketState.VALID);
        int pageCount = (m_Tickets != null) ? m_Tickets.size() : 0;

        m_PageIndicator.setPageCount(pageCount);
        m_PageIndicator.requestLayout();
        // After m_Tickets is set, since getCount reads it.
        m_PagerAdapter.notifyDataSetChanged();

        // Keeps the current page within a list that has shrunk.
        int currentPage = Math.min(pageCount - 1, m_Pager.getCurrentItem());
        m_Pager.setCurrentItem(currentPage);
        updateCurrentPage();

        requestLayout();
        invalidate();
    }

    protected void updateCurrentPage()
    {
        m_PageIndicator.setSelectedPage(m_Pager.getCurrentItem());
    }

    protected DataActivity.Listener m_DataListener = new DataActivity.Listener()
    {
        @Override
        public void onStatusChanged()
        {
            updateContent();
        }
    };

    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            updateCurrentPage();
            doLayout();
        }
    };

    /**
     * Builds a one-ticket card per page from m_Tickets; every page is rebuilt on
     * notifyDataSetChanged.
     */
    protected PagerAdapter m_PagerAdapter = new PagerAdapter()
    {
        @Override
        public int getCount()
        {
            return (m_Tickets != null) ? m_Tickets.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Tickets.List tickets = new Tickets.List();
            if ((m_Tickets != null) && (position >= 0) && (position < m_Tickets.size()))
                tickets.add(m_Tickets.get(position));

            CardView view = createPageView(tickets);
            view.activate();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            if (object instanceof CardView) {
                CardView view = (CardView) object;
                // Drops the card's data listeners before it leaves the pager.
                view.deactivate();
                container.removeView(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState()
        {
            return null;
        }
    };

    protected static class PageView extends C06TicketStaticCardView
    {
        public PageView(Context context, Tickets.List tickets)
        {
            super(context, tickets);
            setBackgroundColor(0x00000000);
            infoButton.setVisibility(View.GONE);
        }
    }
}
