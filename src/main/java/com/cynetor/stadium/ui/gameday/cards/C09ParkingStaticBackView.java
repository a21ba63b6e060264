package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.gameday.CardView;

/**
 * Back face of the static parking card: the tickets back view's pager and indicator, paging
 * through the next event's valid parking passes, one static parking card per pass.
 */
public class C09ParkingStaticBackView extends C06TicketStaticBackView
{
    public C09ParkingStaticBackView(Context context, Tickets.List tickets)
    {
        super(context, 9, Tickets.Ticket.Type.Park, tickets);
    }

    @Override
    protected CardView createPageView(Tickets.List tickets)
    {
        return new PageView(getContext(), tickets);
    }

    protected static class PageView extends C09ParkingStaticCardView
    {
        public PageView(Context context, Tickets.List tickets)
        {
            super(context, tickets);
            setBackgroundColor(0x00000000);
            infoButton.setVisibility(View.GONE);
        }
    }
}
