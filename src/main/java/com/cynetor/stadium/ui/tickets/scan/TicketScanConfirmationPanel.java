/*
 * Shows a summary of a scanned barcode before it is submitted: the event it was assigned to, and
 * either the seat or, when no seat is given, the parking lot. The constructor stores all inputs
 * and builds a header and a padded vertical column, then buildContent fills that column once;
 * nothing rebuilds it later. Pressing Confirm shows an alert listing the barcode, the event UUID
 * and the seat UUID or lot name, and the alert's OK button pops the whole content stack back to
 * its root panel. Two nested view subclasses reuse list item views from other panels with their
 * outer gutters removed and their count and arrow decorations hidden.
 */
package com.cynetor.stadium.ui.tickets.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.tickets.TicketsHomePanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class TicketScanConfirmationPanel extends ContentPanel
{
    protected GameEvents.GameEvent  m_GameEvent;
    protected Seat                  m_Seat;
    protected String                 m_Barcode;
    protected String                 m_ParkingLot;
    protected int                     m_TicketType;



    protected ScrollView			m_ContentScrollView;
    protected LinearLayout			m_ContentLayoutView;

    public TicketScanConfirmationPanel(Context context, String barcode, GameEvents.GameEvent gameEvent, Seat seat,
                                       String parkingLot, int ticketType)
    {
        super(context);
        m_Barcode = barcode;
        m_GameEvent = gameEvent;
        m_Seat = seat;
        m_ParkingLot = parkingLot;
        m_TicketType = ticketType;

        // Setup the HeaderBar
        m_HeaderBar = HeaderBar.create(this, "Scan Details");

        // Create the ScrollView control
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        // Because of this side padding on the column, the embedded item views set their own outer
        // gutter to zero.
        m_ContentLayoutView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        // Build content
        buildContent();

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

        // Do the layout for the content scroll view
        m_ContentScrollView.layout(x,y,x+w,y+h);

        // Do the layout for the content layout view
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        // The header sits on top and the scroll view below it. The column is measured at exact
        // width with unspecified height, so it keeps its natural height inside the scroll view.
        m_ContentLayoutView.layout(0,0,w,m_ContentLayoutView.getMeasuredHeight());

    }

    private void buildContent() {

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));

        Utils.Label.create(m_ContentLayoutView, "Ticket for:", 22, 0xFF191919, 6, Gravity.LEFT, true);

        // The event card is skipped entirely when no event is given, leaving only the "Ticket
        // for:" label.
        if (m_GameEvent != null)
        {
            TicketsHomePanel.EventListItemView item = new UpcommingEvent(getContext(), null);
            m_ContentLayoutView.addView(item);
            // The item is passed straight to update rather than through a ListViewAdapter, so
            // GameEventItem only needs to carry the data.
            item.update(new GameEventItem(m_GameEvent, m_TicketType));

        }

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));

        // A non-null seat decides the layout; when the seat is null the parking lot string is
        // shown, even if that string is also null.
        if (m_Seat != null)
        {
            Utils.Label.create(m_ContentLayoutView, "Seat:", 22, 0xFF191919, 6, Gravity.LEFT, true);

            Utils.Label.create(m_ContentLayoutView, m_Seat.toMultiLineString(), 32, 0xFF7F7F7F, 6, Gravity.LEFT, true);

        }
        else
        {
            Utils.Label.create(m_ContentLayoutView, "Parking Lot:", 22, 0xFF191919, 6, Gravity.LEFT, true);

            ParkLotConfListItemView lotView = new ParkLotConfListItemView(getContext(), null);
            lotView.update(new TicketScanLotsPanel.ParkLotListItemView.Item(m_ParkingLot));
            m_ContentLayoutView.addView(lotView);
        }

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));

        m_ContentLayoutView.addView(new RoundedTextButtonControl(getContext(), "Confirm", 24, Color.WHITE, 0xFF0180B3, m_ConfirmClickListener));

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 20));
    }

    protected OnClickListener m_ConfirmClickListener = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // Builds the alert body. For example, barcode "B1", event UUID "E1" and lot "North"
            // give "barcode:B1", "event_uuid:E1" and "parking lot:North" on three lines, and a
            // missing event prints "null" for the UUID.
            String seatOrLot = (m_Seat != null) ? ("seat_uuid: " + m_Seat.getSeatUuid()) : ("parking lot:" + m_ParkingLot);
            String content = String.format("barcode:%s\nevent_uuid:%s\n%s", m_Barcode, (m_GameEvent != null) ? m_GameEvent.getEventUUID() : null, seatOrLot);
            showAlert("Call server API", content);
        }
    };


    /**
     * Wraps an event for the single direct update call in buildContent. create returns null and
     * getType returns 0, and neither is called in this file because the item never reaches an
     * adapter.
     */
    private class GameEventItem extends TicketsHomePanel.EventListItemView.Item {

        public GameEventItem(GameEvents.GameEvent ge, int ticketType) {
            super(ge, ticketType);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context context, OnClickListener listener) {
            return null;
        }

        @Override
        public int getType() {
            return 0;
        }
    }


    private void showAlert(String title, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(title);
        alert.setMessage(msg);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK returns to the root of the content stack, leaving the whole scan flow rather
                // than only this panel.
                m_ContentStack.popToRoot();
            }
        });
        alert.show();
    }

    private static class UpcommingEvent extends TicketsHomePanel.UpcommingEventListItemView
    {
        public UpcommingEvent(Context context, OnClickListener listener)
        {
            super(context, listener);
            // The card is created with no click listener and a zero outer gutter, so it lines up
            // with the column's own padding.
            m_OutsideGutterX = 0;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            super.update(data);
            // Once the base update has bound the event, the count badge parts and the arrow are
            // hidden, since this card only displays the event.
            m_CountEdges.setVisibility(GONE);
            m_CountBackPanel.setVisibility(GONE);
            m_CountView.setVisibility(GONE);
            m_ArrowView.setVisibility(GONE);

        }
    }

    private static class ParkLotConfListItemView extends TicketScanLotsPanel.ParkLotListItemView
    {
        public ParkLotConfListItemView(Context context, OnClickListener listener)
        {
            super(context, listener);
            m_OutsideGutterX = 0;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            super.update(data);
            // The arrow is hidden because the lot view is display-only here.
            m_ArrowView.setVisibility(GONE);
        }

    }

}
