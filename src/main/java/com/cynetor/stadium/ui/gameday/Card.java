package com.cynetor.stadium.ui.gameday;

import android.content.Context;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.gameday.cards.C01PlayCardView;
import com.cynetor.stadium.ui.gameday.cards.C02NewsCardView;
import com.cynetor.stadium.ui.gameday.cards.C04PickupCardView;
import com.cynetor.stadium.ui.gameday.cards.C04PickupStaticCardView;
import com.cynetor.stadium.ui.gameday.cards.C05DeliveryStaticCardView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketBackView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketCardView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketStaticBackView;
import com.cynetor.stadium.ui.gameday.cards.C06TicketStaticCardView;
import com.cynetor.stadium.ui.gameday.cards.C07AccessPassBackView;
import com.cynetor.stadium.ui.gameday.cards.C07LoyaltyCardView;
import com.cynetor.stadium.ui.gameday.cards.C08DirectionsCardView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingBackView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingCardView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingStaticBackView;
import com.cynetor.stadium.ui.gameday.cards.C09ParkingStaticCardView;
import com.cynetor.stadium.ui.gameday.cards.C10POICardView;
import com.cynetor.stadium.ui.gameday.cards.C11LiveCardView;
import com.cynetor.stadium.ui.gameday.cards.C12NoTicketCardView;
import com.cynetor.stadium.ui.gameday.cards.C14NoPassesCardView;
import com.cynetor.stadium.ui.gameday.cards.DummyBackView;

/**
 * Registry of the game-day card types: the card view class that shows a type, its back view and
 * its title.
 *
 * Ticket, parking and pickup cards come in two forms. When the config describes the card
 * ("tickets_card", "parking_card", "pickup_card" in its cards) the widget card is used; it shows
 * itself with or without tickets. Otherwise the static card is used, and for tickets and parking
 * the "no tickets"/"no passes" card stands in when there is nothing to show.
 */
public class Card {

	public static class Type {
		public static final int Unknown = 0;
		public static final int Play = 1;
		public static final int News = 2;
		public static final int Pickup = 4;
		public static final int Delivery = 5;
		public static final int Tickets = 6;
		public static final int Loyalty = 7;
		public static final int Directions = 8;
		public static final int Parking = 9;
		public static final int POI = 10;
		public static final int Live = 11;
		public static final int Orders = 13;

		/**
		 * Maps a card name (as in a "card_type" parameter) to its type; null or an unknown name
		 * gives Unknown.
		 */
		public static int fromString(String name) {
			if (name != null) {
				if (name.equals("play"))
					return Play;
				else if (name.equals("news"))
					return News;
				else if (name.equals("pickup"))
					return Pickup;
				else if (name.equals("delivery"))
					return Delivery;
				else if (name.equals("tickets"))
					return Tickets;
				else if (name.equals("loyalty"))
					return Loyalty;
				else if (name.equals("directions"))
					return Directions;
				else if (name.equals("parking"))
					return Parking;
				else if (name.equals("poi"))
					return POI;
				else if (name.equals("live"))
					return Live;
				else if (name.equals("orders"))
					return Orders;
			}
			return Unknown;
		}
	}

	/**
	 * The class whose static getAvailableSourceItems() and createInstance(Context, Object) build
	 * the cards of this type, or null when no card shows the type.
	 */
	public static Class<?> getCardViewClass(int cardType) {
		switch (cardType) {
			case Type.Play:
				return C01PlayCardView.class;
			case Type.News:
				return C02NewsCardView.class;
			case Type.Pickup:
				return hasCardData("pickup_card") ? C04PickupCardView.class : C04PickupStaticCardView.class;
			case Type.Delivery:
				return C05DeliveryStaticCardView.class;
			case Type.Tickets:
				if (hasCardData("tickets_card"))
					return C06TicketCardView.class;
				return C06TicketStaticCardView.getAvailableSourceItems() != null ? C06TicketStaticCardView.class : C12NoTicketCardView.class;
			case Type.Loyalty:
				return C07LoyaltyCardView.class;
			case Type.Directions:
				return C08DirectionsCardView.class;
			case Type.Parking:
				if (hasCardData("parking_card"))
					return C09ParkingCardView.class;
				return C09ParkingStaticCardView.getAvailableSourceItems() != null ? C09ParkingStaticCardView.class : C14NoPassesCardView.class;
			case Type.POI:
				return C10POICardView.class;
			case Type.Live:
				return C11LiveCardView.class;
		}
		return null;
	}

	/**
	 * The back face a card of this type shows from its info button. Cards that show an order or a
	 * news item build their own back view instead.
	 */
	public static ContentPanel createBackView(Context context, int cardType) {
		switch (cardType) {
			case Type.Tickets:
				if (hasCardData("tickets_card"))
					return new C06TicketBackView(context);
				return new C06TicketStaticBackView(context, getNextEventTickets(1));
			case Type.Loyalty:
				return new C07AccessPassBackView(context);
			case Type.Parking:
				if (hasCardData("parking_card"))
					return new C09ParkingBackView(context);
				return new C09ParkingStaticBackView(context, getNextEventTickets(2));
		}
		return new DummyBackView(context, getTitle(cardType));
	}

	public static String getTitle(int cardType) {
		switch (cardType) {
			case Type.Play:
				return "Last Play";
			case Type.News:
				return "News";
			case Type.Pickup:
				return "Express Pickup";
			case Type.Delivery:
				return "In-Seat Delivery";
			case Type.Tickets:
				return "Tickets";
			case Type.Loyalty:
				return "Loyalty";
			case Type.Directions:
				return "Getting There";
			case Type.Parking:
				return "Parking";
			case Type.POI:
				return "Points Of Interest";
			case Type.Live:
				return "Live";
			case Type.Orders:
				return "Orders";
		}
		return "";
	}

	protected static boolean hasCardData(String cardName) {
		Configs.Config config = (Configs.getInstance() != null ? Configs.getInstance().getConfig() : null);
		return config != null && config.getCard(cardName) != null;
	}

	/**
	 * The valid tickets (1) or parking passes (2) of the next event, as the static cards show them.
	 */
	protected static Tickets.List getNextEventTickets(int ticketType) {
		GameEvents.GameEvent nextEvent = GameEvents.getInstance().getNextEvent();
		return Tickets.getInstance().getTicketsList(ticketType, nextEvent, Tickets.Ticket.TicketState.VALID);
	}
}
