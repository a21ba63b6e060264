/*
 * Builds a parking ticket card that reports the keys its parent uses for the card's name, ticket
 * count and states. It chooses a back image from the parking-lot type its tickets share and maps
 * widget command names to actions. Mark-my-spot saves the current Meridian location as JSON in
 * Settings, and find-my-spot reads that same setting back to open a navigation panel on the point.
 * Static helpers return the source items for the next event and build instances without badges;
 * creatBackView builds them with badges.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.explore.ExploreStadiumNavigatePanel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class C09ParkingCardView extends TicketHolderWidgetCard {

    protected C09ParkingCardView(Context context, ArrayList<Tickets.Ticket> ticketsList, boolean showBadges) {
        super(context, ticketsList, 9, showBadges);
    }

    @Override
    protected String getCardName() {
        return "parking_card";
    }

    @Override
    protected String getTicketCountKey() {
        return WidgetMetaTextKey.PARKING_PASSES_COUNT.name;
    }

    @Override
    protected String getStateHolderKey() {
        return "parking_tickets_count_states";
    }

    /**
     * After the parent's update, this stores the chosen back image's bitmap under the lot-color
     * meta key. With no tickets list, nothing is stored.
     */
    @Override
    protected void updateParams() {
        super.updateParams();
        if (mTickets != null) {
            // Use the common lot type of all tickets, or 0 when they differ
            int parkingLotType = Tickets.Ticket.ParkingLotType.Unknown;
            // Tickets of Unknown type are skipped. For example, types A, Unknown, A give A, while
            // A then B stops at B and falls back to Unknown, as does a list with no known types.
            for (Tickets.Ticket _ticket : mTickets) {
                if (_ticket.getParkingLotType() == Tickets.Ticket.ParkingLotType.Unknown) {
                    continue;
                }
                if (parkingLotType == Tickets.Ticket.ParkingLotType.Unknown) {
                    parkingLotType = _ticket.getParkingLotType();
                } else if (parkingLotType != _ticket.getParkingLotType()) {
                    parkingLotType = Tickets.Ticket.ParkingLotType.Unknown;
                    break;
                }
            }
            int backImageId = Tickets.Ticket.ParkingLotType.getCardImageId(parkingLotType);
            Drawable myDrawable = getResources().getDrawable(backImageId);
            // The cast requires the chosen resource to be a bitmap drawable; any other drawable
            // type throws ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) myDrawable).getBitmap();
            metaDataContent.put(WidgetMetaTextKey.PARKING_LOT_COLOR.name, bitmap);
        }
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    protected void updateCommandWidget(Widget widget) {

    }

    @Override
    protected boolean triggerAction(Widget.WidgetAction widgetAction) {
        boolean executed = false;
        if (widgetAction.m_Name != null) {
            if (TicketWidgetCommand.GET_DIRECTIONS.name.equals(widgetAction.m_Name)) {
                executed = triggerGetDirections();
            } else if (TicketWidgetCommand.FIND_MY_SPOT.name.equals(widgetAction.m_Name)) {
                executed = triggerFindMySpot();
            } else if (TicketWidgetCommand.MARK_MY_SPOT.name.equals(widgetAction.m_Name)) {
                executed = triggerMarkMySpot();
            } else if (TicketWidgetCommand.GOTO_PURCHASE_PARKING.name.equals(widgetAction.m_Name)) {
                executed = triggerPurchaseParking();
            } else if (TicketWidgetCommand.GOTO_PUBLIC_TRANSIT.name.equals(widgetAction.m_Name)) {
                executed = triggerPublicTransit();
            }
        }
        return executed;
    }

    private boolean triggerPublicTransit() {
        MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
        MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Navigation,
                new Navigation.RouteSpec(Navigation.TravelMode.Transit), null);
        return true;
    }

    private boolean triggerPurchaseParking() {
        // Same check and alert as the purchase row on the directions card. It returns true even
        // when only the alert is shown.
        int availableParkingLotsCount = ParkingLots.getInstance().getLotsCount();
        if (availableParkingLotsCount > 0) {
            MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
            MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            String title = String.format("No parking passes available for purchase at this time.");
            alert.setTitle(title);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        }
        return true;
    }

    private boolean triggerMarkMySpot() {
        markSpot();
        return true;
    }

    private boolean triggerFindMySpot() {
        findSpot();
        return true;
    }

    private boolean triggerGetDirections() {
        directions();
        return true;
    }

    /**
     * Saves the map id under key plus the point's x and y, then reads the setting back and reports
     * success only if it is non-null. A missing location or a JSON error clears any stored spot
     * instead. updateCard runs in every case, before the dialog.
     */
    private void markSpot() {
        MeridianLocation meridianLocation = Meridian.getInstance().getLocation();
        String message = "Cannot store your parking spot at this time.";
        if (meridianLocation != null) {
            try {
                JSONObject meridianLocationJson = new JSONObject();
                meridianLocationJson.put("key", meridianLocation.getMap().getId());
                meridianLocationJson.put("x", meridianLocation.getPoint().x);
                meridianLocationJson.put("y", meridianLocation.getPoint().y);
                Settings.getInstance().setParkSpot(meridianLocationJson.toString());
                String park_spot = Settings.getInstance().getParkSpot();
                if (park_spot != null) {
                    message = "Your parking spot has been stored.";
                }
            } catch (JSONException e) {
                Settings.getInstance().setParkSpot(null);
            }
        } else {
            Settings.getInstance().setParkSpot(null);
        }
        updateCard();
        showMarkSpotMessage(message);
    }

    private void showMarkSpotMessage(final String message) {
        // markSpot never passes null, so a dialog follows every mark attempt.
        if (message != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            String title = "Northfield\u00AE Arena";
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        }
    }

    /**
     * Reverses markSpot by rebuilding a MeridianLocation from the stored key, x and y, resolving
     * the key through Meridian. It then hides the game-day panel and pushes a navigation panel for
     * that point onto the content stack. With no stored spot, unparsable JSON or a null main
     * panel, nothing happens.
     */
    private void findSpot() {
        String parkSpot = Settings.getInstance().getParkSpot();
        if (parkSpot != null) {
            try {
                JSONObject json = new JSONObject(parkSpot);
                EditorKey mapKey = Meridian.getInstance().mapKeyForIdentifier(json.optString("key"));
                float x = (float) json.optDouble("x");
                float y = (float) json.optDouble("y");
                PointF pointF = new PointF(x, y);

                MeridianLocation location = new MeridianLocation();
                location.setMap(mapKey);
                location.setPoint(pointF);

                MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();

                if (mainPanel != null) {
                    Context context = getContext();

                    ExploreStadiumNavigatePanel navPanel = new ExploreStadiumNavigatePanel(
                            context, null, location, 65535);

                    mainPanel.hideGameDayPanel();
                    mainPanel.getContentPanelStack().push(navPanel);
                }
            } catch (JSONException e) {
                // Stored spot is unreadable; nothing to show
            }
        }
    }

    private void directions() {

    }

    /**
     * Only a Tickets.List source item is kept; anything else, including null, builds the card with
     * no tickets and without badges.
     */
    public static C09ParkingCardView createInstance(Context context, Object sourceItem) {
        Tickets.List ticketsList = null;
        if (sourceItem != null && sourceItem instanceof Tickets.List) {
            ticketsList = (Tickets.List) sourceItem;
        }
        return new C09ParkingCardView(context, ticketsList, false);
    }

    /**
     * Returns null when no config is loaded or the config turns the parking card off. Otherwise it
     * returns a one-element list holding the tickets fetched for the next event in the valid
     * state. When that list is null or empty, the one element is null instead, so the card is
     * still built without tickets.
     */
    public static ArrayList<?> getAvailableSourceItems() {
        GameEvents.GameEvent nextEvent = GameEvents.getInstance().getNextEvent();
        Tickets.List ticketsList = Tickets.getInstance().getTicketsList(2, nextEvent, Tickets.Ticket.TicketState.VALID);
        ArrayList<Object> sourceItems = null;
        boolean hasParkingCard = false;
        Configs.Config config = Configs.getInstance().getConfig();
        if (config != null) {
            hasParkingCard = config.isHasParkingCard();
        }
        if (hasParkingCard) {
            if (ticketsList != null && ticketsList.size() > 0) {
                sourceItems = new ArrayList<Object>();
                sourceItems.add(ticketsList);
            } else {
                sourceItems = new ArrayList<Object>();
                sourceItems.add(null);
            }
        }
        return sourceItems;
    }

    @Override
    public TicketHolderWidgetCard creatBackView(Context context, Tickets.List ticketsList) {
        return new C09ParkingCardView(context, ticketsList, true);
    }
}
