/*
 * Ticket card of type 6 built on TicketHolderWidgetCard. It supplies the config names
 * "tickets_card" and "tickets_count_states" and adds the first ticket's seat, section and row to
 * the meta text. Its go-to-tickets action hides the game-day panel and switches the main panel to
 * the Tickets command. getAvailableSourceItems decides whether the card is offered and with which
 * ticket list.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.widgets.Widget;

import java.util.ArrayList;

public class C06TicketCardView extends TicketHolderWidgetCard {

    //-----------------------------------------------------------
    protected C06TicketCardView(Context context, ArrayList<Tickets.Ticket> tickets, boolean inBackView)

    {
        // inBackView is false for the front card from createInstance and true for the copy built
        // by creatBackView.
        super(context, tickets, 6, inBackView);
    }

    @Override
    protected String getStateHolderKey() {
        return "tickets_count_states";

    }

    @Override
    protected String getCardName() {
        return "tickets_card";
    }

    @Override
    protected String getTicketCountKey() {
        return TicketHolderWidgetCard.WidgetMetaTextKey.TICKETS_COUNT.name;
    }

    @Override
    protected void updateParams() {
        super.updateParams();

        Tickets.Ticket ticket = getFirstTicket();
        if (ticket != null && ticket.getSeat() != null) {
            metaDataContent.put(WidgetMetaTextKey.TICKET_SEAT.name, ticket.getSeat().getSeat());
            // A missing section or row is shown as the literal text "Null". The seat is stored as
            // is.
            metaDataContent.put(WidgetMetaTextKey.TICKET_SECTION.name, ticket.getSeat().getSection() != null ? ticket.getSeat().getSection() : "Null");
            metaDataContent.put(WidgetMetaTextKey.TICKET_ROW.name, ticket.getSeat().getRow() != null ? ticket.getSeat().getRow() : "Null");
        }

    }

    /**
     * Left empty, so this card changes no command widget visibility.
     */
    @Override
    protected void updateCommandWidget(Widget widget) {
    }

    @Override
    protected boolean triggerAction(Widget.WidgetAction action) {
        // Returns false for any action other than go-to-tickets, reporting that this card did not
        // handle it.
        boolean handled = false;
        if (action.m_Name != null) {
            if (TicketWidgetCommand.GOTO_TICKETS.name.equals(action.m_Name)) {
                triggerGoToTickets();
                handled = true;
            }
        }
        return handled;
    }

    private void triggerGoToTickets() {
        // Hides the game-day panel before switching the main panel to the Tickets command.
        MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
        MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Tickets);

    }

    @Override
    public TicketHolderWidgetCard creatBackView(Context context, Tickets.List tickets) {
        return new C06TicketCardView(context, tickets, true);
    }

    //-----------------------------------------------------------
    public static C06TicketCardView createInstance(Context context, Object sourceItem)
    {
        // A source item that is not a Tickets.List gives the card null tickets.
        Tickets.List tickets = sourceItem != null && sourceItem instanceof Tickets.List ? (Tickets.List)sourceItem : null;
        return new C06TicketCardView(context, tickets, false);
    }

    //-----------------------------------------------------------
    public static ArrayList<?> getAvailableSourceItems()
    {
        ArrayList<Object> itemsArray = null;
        // Defaults to true, so the card is offered when Configs or its config is missing.
        boolean hasTicketCard = true;

        GameEvents.GameEvent nextGameEvent = GameEvents.getInstance().getNextEvent();
        Tickets.List tickets = Tickets.getInstance().getTicketsList(1, nextGameEvent, Tickets.Ticket.TicketState.VALID);

        if (Configs.getInstance() != null) {
            Configs.Config config = Configs.getInstance() != null ? Configs.getInstance().getConfig() : null;
            hasTicketCard = config != null ? config.isHasTicketCard() : true;
        }
        if (hasTicketCard) {
            // With valid tickets, the result holds that one list. Without them, it holds a single
            // null entry, so the card is still offered with no tickets.
            if (tickets != null && tickets.size() > 0) {
                itemsArray = new ArrayList<Object>();
                itemsArray.add(tickets);
            }
            else {
                itemsArray = new ArrayList<Object>();
                itemsArray.add(null);
            }
        }

        // Null only when the config turns the ticket card off.
        return itemsArray;
    }
}
