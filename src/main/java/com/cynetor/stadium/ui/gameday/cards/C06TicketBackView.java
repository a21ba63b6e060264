/*
 * Back view for the ticket card, passing card type 6 and optional tickets to
 * TicketHolderWidgetBackView. getViewPager creates its pager adapter once, seeded with a ticket
 * card built with no source item, and returns that same adapter on every later call.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.data.Tickets;

public class C06TicketBackView extends TicketHolderWidgetBackView {
    public C06TicketBackView(Context context)
    {
        super(context, 6,null);
    }

    public C06TicketBackView(Context context,  Tickets.List tickets)
    {
        super(context,6, tickets);
    }

    @Override
    protected TicketWidgetPagerAdapter getViewPager() {
        if (mPagerAdapter == null) {
            mPagerAdapter = new TicketWidgetPagerAdapter<C06TicketCardView>(C06TicketCardView.createInstance(getContext(),null));
        }
        return mPagerAdapter;
    }

    TicketWidgetPagerAdapter<C06TicketCardView> mPagerAdapter;
}
