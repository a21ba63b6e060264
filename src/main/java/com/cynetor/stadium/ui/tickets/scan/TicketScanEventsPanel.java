/*
 * Lists upcoming events so a scanned ticket can be assigned to one. The constructor sets up the
 * header, an instruction label and a ListView backed by a ListViewAdapter. activate rebuilds the
 * list from GameEvents on every activation, keeping only upcoming events and adding a trailing
 * spacer. Clicking an event row pushes TicketScanSeatPanel for ticket type 1 or
 * TicketScanLotsPanel for any other type, passing on the event, the ticket type and the barcode.
 */
package com.cynetor.stadium.ui.tickets.scan;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.tickets.TicketsHomePanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class TicketScanEventsPanel extends ContentPanel implements View.OnClickListener {

    protected ListViewAdapter   m_ListAdaptor;
    protected TextView          m_InfoView;
    protected ListView			m_ListView;

    /**
     * Reused across rebuilds; buildContent clears it before refilling, so reactivating the panel
     * does not duplicate rows.
     */
    protected ListViewAdapter.DisplayDataList      m_ContentList = new  ListViewAdapter.DisplayDataList(this);
    protected String                 m_Barcode;
    protected int                   m_TicketType;

    public TicketScanEventsPanel(Context context, String barcode, int ticketType)
    {
        super(context);

        m_Barcode = barcode;
        m_TicketType = ticketType;

        // Setup the HeaderBar
        m_HeaderBar = HeaderBar.create(this, "All Events");
        m_InfoView = Utils.Label.create(this, "Choose an event for this ticket", 22, 0xFF191919, 6, Gravity.LEFT, true);

        m_ListAdaptor = new ListViewAdapter(getContext(), 6);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);
    }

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

        // The label is inset by a scaled gutter on the left and top, and the list fills the
        // remaining height. For example, with 800 px left after the header, a 20 px top gutter and
        // a 50 px label leave 730 px for the list.
        int infoViewGutterX = Screen.ddpX(10);
        int infoViewGutterY = Screen.ddpY(10);
        m_InfoView.measure(MeasureSpec.makeMeasureSpec(w - (infoViewGutterX * 2), MeasureSpec.AT_MOST), 0);
        int infoViewWidth = m_InfoView.getMeasuredWidth();
        int infoViewHeight = m_InfoView.getMeasuredHeight();
        x += infoViewGutterX ;
        y += infoViewGutterY;
        m_InfoView.layout(x, y, x+infoViewWidth, y+infoViewHeight);
        // x is restored so the list starts at the left edge, while y has moved below the label.
        x -= infoViewGutterX;
        y += infoViewHeight;
        h -= (infoViewGutterY+infoViewHeight);
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x+w, y+h);
    }

    @Override
    public void activate()
    {
        super.activate();
        // The list is rebuilt on each activation, so it reflects current GameEvents data, for
        // example after returning from a pushed panel.
        buildContent();
    }
    @Override public void deactivate()
    {
        super.deactivate();
    }

    protected void buildContent()
    {
        GameEvents.List gameEventsList = GameEvents.getInstance().getList();
        // A null list is treated as zero events, leaving only the spacer row.
        int gameEventsCount = (gameEventsList != null) ? gameEventsList.size() : 0;

        m_ContentList.clear();

        // Populate the content item list
        for (int gameEventsIndex = 0;  gameEventsIndex < gameEventsCount; ++gameEventsIndex) {

            GameEvents.GameEvent gameEvent = gameEventsList.get(gameEventsIndex);
            // Events for which isUpcomming returns false are left out of the list.
            if (!gameEvent.isUpcomming()) continue;

            m_ContentList.add(new UpcommingEvent.Item(gameEvent, m_TicketType));
        }

        // A spacer row of height 25 is always appended after the events, even when none qualify.
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));

        m_ListAdaptor.Update(m_ContentList);
        m_ListAdaptor.notifyDataSetChanged();
        doLayout();
    }


    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        // Only views whose tag is a GameEvent navigate; a click on any other view is ignored.
        if ((tag==null) || !(tag instanceof GameEvents.GameEvent))
        {
            return;
        }

        GameEvents.GameEvent item = (GameEvents.GameEvent) tag;

        ContentPanel panel;
        // Type 1 goes to seat selection; every other type, including 2, goes to parking lot
        // selection.
        if (m_TicketType == 1) {
             panel = new TicketScanSeatPanel(getContext(), item, m_TicketType, m_Barcode);
        }
        else {
            panel = new TicketScanLotsPanel(getContext(), item, m_TicketType, m_Barcode );
        }
        pushContentPanel(panel);
    }

    private static class UpcommingEvent extends TicketsHomePanel.UpcommingEventListItemView
    {
        public UpcommingEvent(Context context, OnClickListener listener)
        {
            super(context, listener);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            super.update(data);
            m_CountEdges.setVisibility(GONE);
            m_CountBackPanel.setVisibility(GONE);
            m_CountView.setVisibility(GONE);
            // Unlike the confirmation panel's card, these rows keep their arrow visible, since
            // they can be clicked.
            m_ArrowView.setVisibility(View.VISIBLE);
        }

        private static class Item extends TicketsHomePanel.EventListItemView.Item
        {
            public Item(GameEvents.GameEvent ge, int ticketType) {
                super(ge, ticketType);
            }
            @Override
            public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
            {
                return new UpcommingEvent(context, listener);
            }
            /**
             * Type 2 identifies these rows in the adapter, and create builds an UpcommingEvent
             * view wired to the listener it is given.
             */
            @Override public int getType() {return 2;}

        }
    }

}
