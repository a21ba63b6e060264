/*
 * Abstract ticket card that chooses a state JSON from the app config, using its card name, a
 * subclass state-holder key and a state key. The state key comes from the ticket count, or is
 * "@back_card" for back views. updateParams fills metaDataContent with the event name, date,
 * ticket count and a QR bitmap taken from the first ticket. updateCard does a full initCardState
 * when card_state changes, and otherwise refreshes meta content and command widgets. Listeners on
 * Tickets and GameEvents are added in activate and removed in deactivate, and each change runs
 * updateCard.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.gameday.WidgetsCardView;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Ticket View.
 * Displays ticket in its dedicated UI styling.
 */
public abstract class TicketHolderWidgetCard extends WidgetsCardView implements ITicketBackView {
    private static final String TAG = TicketHolderWidgetCard.class.getName();

    /**
     * Each constant carries the string key that updateParams uses in metaDataContent.
     */
    protected enum WidgetMetaTextKey{
        GAME_EVENT_DESCRIPTION("game_event_description"),
        GAME_EVENT_NAME("game_event_name"),
        TICKET_SEAT("ticket_seat"),
        TICKET_ROW("ticket_row"),
        TICKET_SECTION("ticket_section"),
        TICKETS_COUNT("tickets_count"),
        PARKING_LOT_COLOR("parking_lot_color"),
        TICKET_QRCODE("ticket_qrcode"),
        PARKING_PASSES_COUNT("parking_passes_count");

        protected final String name;

        WidgetMetaTextKey(String name) {
            this.name = name;
        }
    }

    /**
     * Each constant carries its command name as a string in name.
     */
    protected enum TicketWidgetCommand{
        GOTO_TICKETS("goto_tickets"),
        GET_DIRECTIONS("get_directions"),
        MARK_MY_SPOT("mark_my_spot"),
        FIND_MY_SPOT("find_my_spot"),
        GOTO_PUBLIC_TRANSIT("goto_public_transit"),
        GOTO_PURCHASE_PARKING("goto_purchase_parking");

        protected final String name;

        TicketWidgetCommand(String name) {
            this.name = name;
        }
    }

    /**
     * Set either by setmGameEvent or from the first ticket in updateParams.
     */
    private GameEvents.GameEvent mGameEvent;
    /**
     * Last applied card_state; null makes the next updateCard do a full initCardState.
     */
    private String mState;

    protected boolean isBackView = false;
    protected ArrayList<Tickets.Ticket> mTickets;
    protected TicketHolderWidgetCard(Context context, ArrayList<Tickets.Ticket> tickets, int trackingItem, boolean isBackView) {
        super(context, trackingItem);
        // Button visibility is decided only here; a later setIsBackView changes the state key but
        // not the button.
        infoButton.setVisibility(isBackView ? View.INVISIBLE : View.VISIBLE);
        mTickets = tickets;
        this.isBackView = isBackView;
    }

    @Override
    public boolean isSourceOf(Object sourceItem) {
        // The card shows the list it was built with: another list makes a new card. Null (any
        // source, as a select by type asks) matches.
        return sourceItem == null || sourceItem.equals(mTickets);
    }

    @Override
    protected JSONObject getCardData(){
        JSONObject cardData = null;
        // Without a config this returns null, getState then returns null, and updateCard does
        // nothing.
        if(Configs.getInstance() != null && Configs.getInstance().getConfig() != null){
            cardData = Configs.getInstance().getConfig().getCard(getCardName());
        }

        return cardData;
    }

    /**
     * Returns explicit JSONObject that corresponds TicketHolderWidgetCard state.
     * For TicketHolderWidgetCard there are possible following states:
     * 1 - explicit number 1 stands for TicketHolderWidgetCard contains 1 ticket
     * 2 - explicit number 0 stands for TicketHolderWidgetCard holds less than 1 ticket
     * 3 - explicit number @default stands for TicketHolderWidgetCard contains more than 1 ticket
     * 4 - back_card stands for ticket holder back card
     */
    @Override
    public JSONObject getState() {
        JSONObject ret = null;
        JSONObject card = getCardData();
        if (card != null) {

            // For example, a front card holding two tickets reads the "@default" entry under the
            // subclass's holder key.
            JSONObject states = card.optJSONObject(getStateHolderKey());
            String currentState = getCurrentState();

            ret = states != null ? states.optJSONObject(currentState) : null;

            try{
                // This writes into the config's own state object, so every call replaces its
                // meta_params with an empty object.
                if (ret != null) ret.put("meta_params",new JSONObject());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    protected void doLayout(int l, int t) {
        super.doLayout(l,t);
    }

    @Override
    protected void initCardLocalMetaContent(){updateParams();}

    //DataActivityListener
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener(){
        @Override
        public void onStatusChanged(){updateCard();}
    };

    @Override
    public void activate() {
        super.activate();
        Tickets.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Tickets.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);
    }

    @Override
    protected void clearCard() {
        super.clearCard();
        // Clearing the state makes the next updateCard run a full initCardState.
        mState = null;
    }

    @Override
    public void onCardDidShow() {
        // The card is refreshed from current data before the superclass handles the show.
        updateCard();
        super.onCardDidShow();
    }

    @Override
    protected void initCardState(JSONObject cardState) {
        super.initCardState(cardState);
        if (cardState != null) {
            // optString gives an empty string when card_state is absent, so mState becomes ""
            // rather than null.
            mState = cardState.optString("card_state");
        }
        else {
            mState = null;
        }
        updateCommands();
    }

    private String getCurrentState(){
        // A back view always gets "@back_card"; otherwise a null or empty list gives "0", one
        // ticket gives "1", and more give "@default".
        String state = "@default";
        if(isBackView){
            state = "@back_card";
        }else {
             if(mTickets != null){
                 switch (mTickets.size()){
                     case 0 : state = "0"; break;
                     case 1: state = "1"; break;
                     default: state = "@default"; break;
                 }
             } else {
                 state = "0";
             }
        }
        return state;
    }

    protected void updateCard() {
        JSONObject cardState = getState();
        if (cardState != null) {
            String newState = cardState.optString("card_state");
            // The first call or a changed card_state reinitialises the card; the same state only
            // refreshes meta content (always empty meta_params from getState) and commands.
            if ((mState == null) || (!mState.equals(newState))) {
                initCardState(cardState);
            }
            else {
                initCardMetaContent(cardState.optJSONObject("meta_params"));
                updateCommands();
            }
        }
    }

    protected void updateParams(){
        //For now we show just first ticket.
        int ticketCount = 0;
        Tickets.Ticket ticket = getFirstTicket();
        if(ticket != null) {
            //A back view keeps the game event it was given
            if(mGameEvent == null || !isBackView)
                mGameEvent = ticket.getGameEvent();
            if(mGameEvent != null) {

                // The name comes from the ticket's own event, even when a back view kept a
                // different mGameEvent; the text "Null" stands in when it is missing.
                String eventName = ticket.getGameEvent().getEventName() != null ? ticket.getGameEvent().getEventName() : "Null";
                metaDataContent.put(WidgetMetaTextKey.GAME_EVENT_NAME.name, eventName);

                String date = null;
                // Date and time give "date @ time", time alone gives "@time", and otherwise the
                // date string is used, which may be null.
                if (mGameEvent.getDateString() != null && mGameEvent.getTimeString() != null) {
                    date = String.format("%s @ %s", mGameEvent.getDateString(), mGameEvent.getTimeString());
                } else if (mGameEvent.getTimeString() != null) {
                    date = "@" + mGameEvent.getTimeString();
                } else {
                    date = mGameEvent.getDateString();
                }
                metaDataContent.put(WidgetMetaTextKey.GAME_EVENT_DESCRIPTION.name, date);
            }

            if(mTickets!= null){
                ticketCount = mTickets.size();
            }

            // Stored under the subclass's key; the count is the whole list size, for example "3"
            // for three tickets, though only the first ticket is shown.
            metaDataContent.put(getTicketCountKey(), String.valueOf(ticketCount));

            // With no display barcode the QR code encodes the text "error".
            Bitmap qrCodeBitmap = Utils.Image.createQRBitmap(ticket.getDisplayBarcode() != null ? ticket.getDisplayBarcode() : "error",168);
            metaDataContent.put(WidgetMetaTextKey.TICKET_QRCODE.name,qrCodeBitmap);
        }
    }

    protected abstract String getTicketCountKey();

    /**
     * The pager adapter calls this before activate, so a back view keeps this event.
     */
    public void setmGameEvent(GameEvents.GameEvent mGameEvent) {
        this.mGameEvent = mGameEvent;
    }

    public void setIsBackView(boolean isBackView) {
        this.isBackView = isBackView;
    }

    protected abstract String getCardName();

    protected abstract String getStateHolderKey();

    /**
     * Returns null for a null or empty list, and also when the first element is itself null.
     */
    protected Tickets.Ticket getFirstTicket(){
        int count = 0;
        Tickets.Ticket ret = null;
        if(mTickets!= null)
        {
            count = mTickets.size();
        }

        if(count>0){
            ret = mTickets.get(0);
        }
        return ret;
    }

    @Override
    public void onAction(Widget widget, Widget.WidgetAction action) {
        // Actions without a name are dropped entirely.
        if(action!= null && action.m_Name!= null) {

            // The subclass handles the action first, and the superclass gets it only when
            // triggerAction returns false.
            if(!triggerAction(action))
            {
                super.onAction(widget, action);
            }

        }
    }

    protected abstract boolean triggerAction(Widget.WidgetAction action);

    private void updateCommands() {
        updateCommandWidgets();
    }

    private void updateCommandWidgets() {
        // Only direct children of backPanel that are Widgets are updated.
        for (int i = 0; i < backPanel.getChildCount(); i++) {

            View child = backPanel.getChildAt(i);
            if (child instanceof Widget) {
                updateCommandWidget((Widget) child);
            }

        }
    }

    protected abstract void updateCommandWidget(Widget widget);
}
