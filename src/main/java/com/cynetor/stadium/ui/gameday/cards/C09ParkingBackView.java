/*
 * Supplies the pager adapter for a ticket-holder back view. Both constructors hand 9 and an
 * optional tickets list to the parent. getViewPager builds its adapter once, around a parking card
 * made with no source item, and then reuses it.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.data.Tickets;

public class C09ParkingBackView extends TicketHolderWidgetBackView {

    public C09ParkingBackView(Context context) {
        super(context, 9, null);
    }

    public C09ParkingBackView(Context context, Tickets.List ticketsList) {
        super(context, 9, ticketsList);
    }

    @Override
    protected TicketWidgetPagerAdapter getViewPager() {
        if (mPagerAdapter == null) {
            mPagerAdapter = new TicketWidgetPagerAdapter<>(C09ParkingCardView.createInstance(getContext(), null));
        }
        return mPagerAdapter;
    }

    TicketWidgetPagerAdapter<C09ParkingCardView> mPagerAdapter;
}
