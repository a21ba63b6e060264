/*
 * Shows a pager of ticket cards, one page per ticket, with a hidden title in the header and a page
 * indicator below the pager. The constructor wires the pager to the adapter from the subclass's
 * getViewPager(), and layoutContent stacks header, pager and indicator. activate and deactivate
 * register one shared listener on the Tickets and GameEvents singletons, and each change runs
 * updateContent. updateContent reloads the next event's valid tickets and refreshes the indicator
 * and adapter. The adapter builds, activates and deactivates a TicketHolderWidgetCard for each
 * page.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.controls.PageIndicatorControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.gameday.BackView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.HashSet;
import java.util.Iterator;

public abstract class TicketHolderWidgetBackView extends BackView{

    protected Tickets.List m_Tickets;
    protected GameEvents.GameEvent m_GameEvent;
    protected ViewPager m_Pager;
    protected BaseView m_PagerWrapper;
    protected PageIndicatorControl m_PageIndicator;
    protected TextView m_TitleView;
    /**
     * Used in the constructor as the pager's side padding and page margin, with five times it as
     * bottom padding.
     */
    int padding = Screen.ddpY(30);

    //DataActivityListener
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener(){
        @Override
        public void onStatusChanged(){
            updateContent();
        }
    };
    /**
     * Filled by instantiateItem from the first page card's base height and width, and filled again
     * only while it is null or both sizes are zero.
     */
    Utils.Geometry.Size baseSize = null;
    /**
     * Tracks whether the attached page cards were last deactivated, so repeated activate or
     * deactivate calls do not toggle them twice.
     */
    private boolean m_PagesDeactivated = false;
    protected abstract TicketWidgetPagerAdapter getViewPager();

    public TicketHolderWidgetBackView(Context context, int trackingItem, Tickets.List tickets) {
        super(context, trackingItem);
        m_Tickets = tickets;

        // The title starts invisible and nothing here shows it, but layoutContent still measures
        // and places it.
        m_TitleView = Utils.Label.create(this, "Tickets", 24, Color.WHITE, 18, 3);
        m_TitleView.setVisibility(View.INVISIBLE);
        m_Pager = new ViewPager(getContext());
        // m_PageChangeListener is a field initializer, and those run before this constructor body,
        // so it is non-null here.
        m_Pager.setOnPageChangeListener(m_PageChangeListener);
        m_Pager.setAdapter(getViewPager());
        m_PageIndicator = new PageIndicatorControl(getContext());
        // pager will be the content for this card
        m_Pager.setPadding(padding,0,padding,5*padding);
        m_Pager.setPageMargin(padding);
        // The pager is added after the indicator, so it is drawn above it where they overlap.
        addView(m_PageIndicator);
        addView(m_Pager);
    }


    @Override
    protected void layoutContent(int l, int t, int width, int height){
        super.layoutContent(l, t, width, height);
        //Layout title
        int titleHSpacing = Screen.ddpX(30);
        int x = l + titleHSpacing;
        int w = Math.max(width -(2 * titleHSpacing),0);
        int h = m_HeaderHeight;
        // A height spec of 0 is UNSPECIFIED, so the title may take any height but at most w in
        // width.
        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int twidth = m_TitleView.getMeasuredWidth();
        int theight = m_TitleView.getMeasuredHeight();

        // Centres the title in the header band, for example header 60 and title 40 give y = t +
        // 10.
        int y = t + ((h - theight)/2);
        m_TitleView.layout(x, y, x+twidth, y+theight);
        int pstartY = t + h;
        int pheight = Math.max((height - h) -  Screen.ddpY(0),0);

        m_PageIndicator.measure(0, 0);
        int indicatorWidth = m_PageIndicator.getMeasuredWidth();
        int indicatorHeight = m_PageIndicator.getMeasuredHeight();
        // Centres the indicator in the inset column, for example w 300 and indicator 60 give iX =
        // x + 120.
        int iX = x+(w - indicatorWidth)/2;
        int iY = pstartY+pheight-indicatorHeight;
        m_PageIndicator.layout(iX, iY, iX + indicatorWidth, iY + indicatorHeight);

        // The pager gets what is left after the indicator and a gap, never below 0; for example
        // 440 minus an indicator of 20 leaves 420 before the gap.
        pheight = Math.max(pheight-indicatorHeight,0);
        pheight = Math.max(pheight - Screen.ddpY(10), 0);
        m_Pager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pheight, MeasureSpec.EXACTLY));

        m_Pager.layout(x, pstartY, x+w, pstartY+pheight);
    }

    @Override
    public void activate() {
        super.activate();
        Tickets.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);
        // Page cards are reactivated only if deactivate switched them off.
        if (m_PagesDeactivated) {
            m_PagesDeactivated = false;
            setPagesActive(true);
        }
        // Data may have changed while the listener was unregistered, so content is reloaded on
        // every activation.
        updateContent();

    }
    @Override
    public void deactivate() {
        super.deactivate();
        Tickets.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);
        if (!m_PagesDeactivated) {
            m_PagesDeactivated = true;
            setPagesActive(false);
        }
    }

    private void setPagesActive(boolean active) {
        // Reaches only the cards now attached to the pager; pages built later are activated in
        // instantiateItem.
        for (int i = 0; i < m_Pager.getChildCount(); i++) {
            View child = m_Pager.getChildAt(i);
            if (child instanceof TicketHolderWidgetCard) {
                if (active) {
                    ((TicketHolderWidgetCard) child).activate();
                } else {
                    ((TicketHolderWidgetCard) child).deactivate();
                }
            }
        }
    }

    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener(){
        @Override
        public void onPageScrollStateChanged(int state) {        }

        @Override
        public void onPageSelected(int position) {
            updateCurrentPage();
            doLayout();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {        }
    };

    protected void updateContent() {
        m_GameEvent = GameEvents.getInstance().getNextEvent();
        // This replaces the list given to the constructor with the next event's VALID tickets
        // (parking passes for the parking card).
        m_Tickets = Tickets.getInstance().getTicketsList(m_CardType == 9 ? 2 : 1, m_GameEvent, Tickets.Ticket.TicketState.VALID);
        int pageCount = 0;
        if (m_Tickets != null) {
            pageCount = m_Tickets.size();
        }
        m_PageIndicator.setPageCount(pageCount);
        m_PageIndicator.requestLayout();
        // The adapter returns POSITION_NONE for every page, so this rebuilds all pages from the
        // new list.
        getViewPager().notifyDataSetChanged();
        int currentPage = m_Pager.getCurrentItem();
        // Clamps to the last page, for example page 2 of 3 becomes page 1 once the list shrinks to
        // 2; with no tickets this computes -1.
        currentPage = Math.min(pageCount - 1, currentPage);
        m_Pager.setCurrentItem(currentPage);
        updateCurrentPage();
        requestLayout();
        invalidate();
    }

    protected void updateCurrentPage() {
        int page = m_Pager.getCurrentItem();
        m_PageIndicator.setSelectedPage(page);
    }

    /**
     * Creates each page through backViewDrawer and reads the outer m_Tickets, so the page count
     * follows updateContent.
     */
    protected class TicketWidgetPagerAdapter<T extends ITicketBackView> extends PagerAdapter {

        /**
         * Filled by destroyItem with cards that have been deactivated and removed.
         */
        protected HashSet<TicketHolderWidgetCard> m_FreeViews = new HashSet<TicketHolderWidgetCard>();
        protected T backViewDrawer;

        public TicketWidgetPagerAdapter(T backViewInstance){
            this.backViewDrawer = backViewInstance;
        }

        @Override
        public int getCount() {
            return m_Tickets!=null ? m_Tickets.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            TicketHolderWidgetCard ticketView = null;

            //take one view out of the free pool; a new view is always created below
            Iterator<TicketHolderWidgetCard> it = m_FreeViews.iterator();
            if (it.hasNext()) {
                ticketView = it.next();
                m_FreeViews.remove(ticketView);
            }
            // A null list or an out-of-range position yields a list holding one null, which the
            // card's getFirstTicket returns as null, so its updateParams adds nothing.
            Tickets.Ticket ticket = (m_Tickets!=null && position>=0 && position<m_Tickets.size()) ? m_Tickets.get(position) : null;
            Tickets.List t = new Tickets.List();
            t.add(ticket);
            ticketView = backViewDrawer.creatBackView(getContext(), t);

            // The back-view flag and the event are set before activate, because updateParams keeps
            // a back view's given event.
            ticketView.setIsBackView(true);
            ticketView.setmGameEvent(m_GameEvent);
            // Subscribes the card to data changes; the matching deactivate is in destroyItem.
            ticketView.activate();
            container.addView(ticketView);
            // Since && binds tighter than ||, this is true when baseSize is null or both of its
            // sizes are zero.
            if(baseSize == null || baseSize.getHeight() == 0 && baseSize.getWidth() == 0)
            {
                baseSize = new Utils.Geometry.Size();
                baseSize.setHeight((int) ticketView.getBaseHeight());
                baseSize.setWidth((int) ticketView.getBaseWidth());
            }
            return ticketView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Objects that are not cards are ignored.
            TicketHolderWidgetCard v = object!=null && object instanceof TicketHolderWidgetCard ?  (TicketHolderWidgetCard)object : null;
            if (v != null)
            {
                v.deactivate();
                m_FreeViews.add(v);
                container.removeView(v);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the card view itself.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        public float getPageWidth(int position) {
            return 1.0f;
        }
    };
}
