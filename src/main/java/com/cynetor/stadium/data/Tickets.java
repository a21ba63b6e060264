/*
 * Loads the signed-in user's tickets from the environment's access host, turns each JSON entry
 * into a Ticket, and keeps the list in one process-wide instance that tells listeners about status
 * and ticket changes. activate registers user and game listeners and calls updateTickets.
 * loadTickets or refreshTicketsBarcodes queue a request whose response reaches didLoadTickets,
 * which replaces the list, sends analytics, hands the next event's tickets to OfflineData and sets
 * the status. m_Request is shared state: while it is non-null no new load starts, and clearTickets
 * cancels it and resets status to 0. initInstance must run before anything calls getInstance,
 * including Ticket.setTransferStatus.
 */
package com.cynetor.stadium.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status 0 is the idle state: clearTickets sets it, updateTickets needs it before loading, and
 * setTMUserEmail checks it before clearing.
 */
public class Tickets extends DataActivity {


	// Static
	// --------------------------------------------

	protected static Tickets g_Instance = null;

	public static class Status extends DataActivity.Status {
		/**
		 * Loading is set when a request is queued; didLoadTickets then sets Succeeded or Failed.
		 */
		public static final int Loading		= 1, Succeeded = 2, Failed = 3;
	}

	/**
	 * One ticket parsed from a JSON object; after load only setTransferStatus changes its fields.
	 */
	public static class Ticket {

		public static class ParkingLotType
		{
			public static final int Unknown				= 0;
			public static final int Blue				= 1;
			public static final int Gold				= 2;
			public static final int VIP					= 3;
			public static final int Green				= 4;
			public static final int Purple				= 5;
			public static final int Yellow				= 6;
			
			/**
			 * Only the first three characters are compared, ignoring case, so "Blue 12" becomes
			 * "Blu", which matches BLU and gives Blue, while "gold" becomes "gol" and gives
			 * Unknown. A string of two or fewer characters is compared whole and never matches;
			 * null gives Unknown.
			 */
			public static int fromString(final String orgString) 
			{
				String s = orgString;

				if ((s != null) && (s.length() > 2)) {

					s = s.substring(0, 3);
				}

				if (s != null) {

					if (s.compareToIgnoreCase("BLU") == 0) {
						return Blue;
					} else if (s.compareToIgnoreCase("GLD") == 0) {
						return Gold;
					} else if (s.compareToIgnoreCase("VIP") == 0) {
						return VIP;
					} else if (s.compareToIgnoreCase("RED") == 0) {
						return VIP;
					} else if (s.compareToIgnoreCase("GRN") == 0) {
						return Green;
					} else if (s.compareToIgnoreCase("PUR") == 0) {
						return Purple;
					} else if (s.compareToIgnoreCase("YEL") == 0) {
						return Yellow;
					}
				}
				return Unknown;
			}

			/**
			 * Display name per type; VIP shows as "Red", and any value not listed, Unknown
			 * included, gives "Unknown".
			 */
			public static String getName(int type)
			{
				switch(type) {
					case Blue:		return "Blue";
					case Gold:		return "Gold";
					case VIP:		return "Red";
					case Green:		return "Green";
					case Purple:	return "Purple";
					case Yellow:	return "Yellow";
				}
				return "Unknown";
			}

			/**
			 * Opaque ARGB colors; Gold and Yellow share one value, and any other type gets fully
			 * transparent 0.
			 */
			public static int getColor(int type)
			{
				switch(type) {
					case Blue:		return 0xFF517C93;
					case Gold:		return 0xFFCEBC42;
					case VIP:		return 0xFFAA0000;
					case Green:		return 0xFF08B024;
					case Purple:	return 0xFF57408F;
					case Yellow:	return 0xFFCEBC42;
				}
				return 0x00000000;
			}

			/**
			 * Each of these image lookups falls back to the plain drawable for Unknown or any
			 * value not listed.
			 */
			public static int getHeadingImageId(int type)
			{
				switch(type) {
					case Blue:		return R.drawable.parking_detail_heading_blue;
					case Gold:		return R.drawable.parking_detail_heading_gold;
					case VIP:		return R.drawable.parking_detail_heading_red;
					case Green:		return R.drawable.parking_detail_heading_green;
					case Purple:	return R.drawable.parking_detail_heading_purple;
					case Yellow:	return R.drawable.parking_detail_heading_yellow;
				}
				return R.drawable.parking_detail_heading;
			}

			public static int getListImageId(int type)
			{
				switch(type) {
					case Blue:		return R.drawable.parking_list_block_blue;
					case Gold:		return R.drawable.parking_list_block_gold;
					case VIP:		return R.drawable.parking_list_block_red;
					case Green:		return R.drawable.parking_list_block_green;
					case Purple:	return R.drawable.parking_list_block_purple;
					case Yellow:	return R.drawable.parking_list_block_yellow;
				}
				return R.drawable.parking_list_block;
			}

			public static int getCardImageId(int type)
			{
				switch(type) {
					case Blue:		return R.drawable.parking_card_bg1_blue;
					case Gold:		return R.drawable.parking_card_bg1_gold;
					case VIP:		return R.drawable.parking_card_bg1_red;
					case Green:		return R.drawable.parking_card_bg1_green;
					case Purple:	return R.drawable.parking_card_bg1_purple;
					case Yellow:	return R.drawable.parking_card_bg1_yellow;
				}
				return R.drawable.parking_card_bg1;
			}
		}

		/**
		 * load takes the type from the event name first and reads the "type" field only when that
		 * gives Unknown.
		 */
		public static class Type {
			public static final int Unknown				= 0;
			public static final int Game				= 1;
			public static final int Park				= 2;
		}

		/**
		 * Derived by getTicketState from the disabled and validated timestamps and the pending
		 * flag; List.load drops INVALID tickets.
		 */
		public enum TicketState {
			UNKNOWN, VALID, DISABLED, PENDING, INVALID
		}

		// Variables
		// --------------------------------------------

		protected int 		m_TicketMasterAccId;
		protected String 	m_EventUuid;
		protected String	m_EventName;
		protected String	m_EventDate;
		protected int		m_TicketType;
		/**
		 * Raw "type" text, read only when the event name gives no type; otherwise it stays null
		 * and toJSONString writes NULL for "type".
		 */
		private String		m_Type;
		protected Date 		m_ScannedTime;
		/**
		 * From the hex "color" field, opaque white when absent.
		 */
		protected int 		m_Color;
		protected boolean 	m_Paid;
		protected String 	m_LotUuid;
		protected String 	m_Barcode;
		protected String	m_BarcodeType;
		protected String	m_BarcodeSubType;
		protected String 	m_BarcodeSuffix;
		protected String 	m_QrCodeData;
		protected String 	m_QrCodeWarning;
		/**
		 * isTransfering treats "I", in any case, as a transfer in progress.
		 */
		protected String 	m_TransferStatus;
		protected String 	m_ActiveTransferBatch;
		protected boolean	m_Electronic;
		protected boolean	m_Pending;
		protected Date		m_ValidationTime;
		protected Date		m_DisabledTime;
		protected boolean	m_Transferrable;
		/**
		 * Null unless section, row and a non-zero seat number are all present.
		 */
		protected Seat		m_Seat;

		private String		m_LotDisplayName;
		/**
		 * Lot section text taken from the display name or section name; null when the single-word
		 * section name is itself a lot color.
		 */
		protected String	m_ParkingLotSection;
		protected String	m_ParkingLotName;
		/**
		 * Parsed only for Park tickets; for the rest it stays 0 (Unknown), so their lot name is
		 * "Unknown" and their lot color is 0.
		 */
		protected int		m_ParkingLotType;
		protected int		m_ParkingLotColor;

		// Construction
		// --------------------------------------------

		protected Ticket() {}

		protected Ticket(JSONObject jticket) {
			load(jticket);
		}

		/**
		 * Returns null for a null object instead of building an empty ticket.
		 */
		public static Ticket create(JSONObject jticket) {
			return (jticket != null)? (new Ticket(jticket)) : null;
		}

		/**
		 * Reads every field with a default when it is missing. The order matters: the ticket type
		 * must be known, and the section name read, before the parking lot can be parsed.
		 */
		protected void load(JSONObject jticket) {

			m_TicketMasterAccId = Utils.JSON.optInt(jticket, "ticketmaster_account_id", 0);
			m_EventUuid = Utils.JSON.optString(jticket, "event_uuid", null);
			m_EventName = Utils.JSON.optString(jticket, "event_name", null);
			m_EventDate = Utils.JSON.optString(jticket, "event_date", null);

			// A name containing "GAME" or "PARK" decides the type without reading "type"; for
			// example "Game 12" gives Game.
			m_TicketType = 	ticketTypeFromEventName(m_EventName);
			if (m_TicketType == Type.Unknown) {
				m_Type = Utils.JSON.optString(jticket, "type", null);
				m_TicketType = ticketTypeFromString(m_Type);
			}

			m_ScannedTime = Utils.JSON.optIsoDate(jticket, "scanned_time", null);
			m_Color = Utils.JSON.optHexColor(jticket, "color", 0xFFFFFFFF);
			m_Paid = Utils.JSON.optBoolean(jticket, "paid", false);
			m_LotUuid = Utils.JSON.optString(jticket, "lot_uuid", null);
			m_Barcode = Utils.JSON.optString(jticket,"barcode", null);
			m_BarcodeSuffix = Utils.JSON.optString(jticket,"suffix", null);
			m_BarcodeType = Utils.JSON.optString(jticket,"barcode_type", null);
			m_BarcodeSubType = Utils.JSON.optString(jticket, "barcode_subtype", null);
			m_QrCodeData = Utils.JSON.optString(jticket, "qr_code_data", null);
			m_QrCodeWarning = Utils.JSON.optString(jticket, "qr_code_warning", null);

			m_TransferStatus = Utils.JSON.optString(jticket, "transfer_status", null);
			m_ActiveTransferBatch = Utils.JSON.optString(jticket, "active_transfer_batch", null);

			String sectionName = Utils.JSON.optString(jticket, "section_name", null);
			String rowName = Utils.JSON.optString(jticket, "row_name", null);
			int seatNum = Utils.JSON.optInt(jticket, "seat_num", 0);

			// A seat number of 0, the default, counts as absent, so no Seat is built.
			m_Seat = ((sectionName != null)&&(rowName != null)&&(seatNum != 0))?
					 new Seat(	null,
								sectionName,
			  					rowName,
			  					String.valueOf(seatNum),
			  					null,
			  					null,
			  					null) : null;

			m_LotDisplayName = Utils.JSON.optString(jticket,"lot_display_name", null);

			// The section name must be present even when the lot is parsed from the display name.
			// Example: display name "Blue Lot A" splits into ["Blue","Lot","A"], giving type Blue
			// and section "Lot A".
			if (m_TicketType == Type.Park && sectionName != null) {

				String[] parts;

				if ((m_LotDisplayName != null)&&(m_LotDisplayName.length() > 0)) {

					parts = m_LotDisplayName.split(" ");

				} else {
					// split(" ") keeps empty parts, so double spaces yield empty words in the
					// rebuilt section.
					parts = sectionName.split(" ");
				}

				// Two or more words: the first names the lot color and the rest form the section.
				if (1 < parts.length) {

					m_ParkingLotType 	 = ParkingLotType.fromString(parts[0]);
					m_ParkingLotSection  = parts[1];

					// Words after the second are appended with one space each, so "Gold North Gate
					// 2" gives section "North Gate 2".
					for (int i=2; i<parts.length; i++) {

						if ((m_LotDisplayName != null)&&(m_LotDisplayName.length() > 0)) {
							m_ParkingLotSection  +=  " " + parts[i];
						} else {
							m_ParkingLotSection  += " " + parts[i];
						}
					}

				} else {

					// With one word, the whole section name is tested, even when that word came
					// from the display name. "GOLD" gives Gold with a null section, while "Garage"
					// gives Unknown and keeps "Garage" as the section.
					m_ParkingLotType 	 = ParkingLotType.fromString(sectionName);

					if (m_ParkingLotType == ParkingLotType.Unknown) {
						m_ParkingLotSection  = sectionName;
					} else {
						m_ParkingLotSection  = null;
					}
				}
			}
			
			// Computed for every ticket; non-park tickets get "Unknown" and 0.
			m_ParkingLotName = ParkingLotType.getName(m_ParkingLotType);
			m_ParkingLotColor = ParkingLotType.getColor(m_ParkingLotType);
			m_Electronic = Utils.JSON.optBoolean(jticket, "electronic", false);
			m_Pending = Utils.JSON.optBoolean(jticket, "pending", false);
			m_ValidationTime = Utils.JSON.optIsoDate(jticket, "validated_at", null);
			m_DisabledTime = Utils.JSON.optIsoDate(jticket, "disabled_at", null);
			m_Transferrable = Utils.JSON.optBoolean(jticket, "transferable", false);
		}

		/**
		 * Needs an exact match, ignoring case, on "GAME" or "PARKING".
		 */
		protected static int ticketTypeFromString(final String orgString) 
		{
			if ( orgString != null ) {
				if ( orgString.compareToIgnoreCase("GAME") == 0) {
					return Type.Game;
				} else if ( orgString.compareToIgnoreCase("PARKING") == 0) {
					return Type.Park;
				}
			}

			return Type.Unknown;
		}

		/**
		 * Substring match on the upper-cased name; "GAME" is tested first, so a name containing
		 * both words gives Game, and "PARKING" matches through "PARK".
		 */
		@SuppressLint("DefaultLocale") protected static int ticketTypeFromEventName(final String eventName) 
		{
			if ( eventName != null ) {
				if ( eventName.toUpperCase().contains("GAME") ) {
					return Type.Game;
				} else if ( eventName.toUpperCase().contains("PARK") ) {
					return Type.Park;
				}
			}

			return Type.Unknown;
		}
		
		// Properties
		// --------------------------------------------

		public int getTicketMasterAccId() {
			return m_TicketMasterAccId;
		}

		public String getEventUuid() {
			return m_EventUuid;
		}

		public String getEventName() {
			return m_EventName;
		}

		public String getEventDate() {
			return m_EventDate;
		}

		public int getType() {
			return m_TicketType;
		}

		public Date getScannedTime() {
			return m_ScannedTime;
		}

		public int getColor() {
			return m_Color;
		}

		public boolean getPaid() {
			return m_Paid;
		}

		/**
		 * True once a scanned time was loaded.
		 */
		public boolean getUser() {
			return m_ScannedTime != null;
		}

		public String getLotUuid() {
			return m_LotUuid;
		}

		public String getBarcode() {
			return m_Barcode;
		}

		public String getBarcodeSuffix() {
			return m_BarcodeSuffix;
		}

		public String getBarcodeType() {
			return m_BarcodeType;
		}

		public String getBarcodeSubType() {
			return m_BarcodeSubType;
		}

		/**
		 * Appends the suffix when both parts exist, so "123" and "A" give "123A"; with no suffix
		 * it returns the barcode alone, which may be null.
		 */
		public String getDisplayBarcode() {
			return ((m_Barcode != null) && (m_BarcodeSuffix != null))? (m_Barcode + m_BarcodeSuffix) : m_Barcode;
		}

		public String getQRCodeData() {
			return m_QrCodeData;
		}

		public String getQRCodeWarning() {
			return m_QrCodeWarning;
		}

		public String getTransferStatus() {
			return m_TransferStatus;
		}

		public String getActiveTransferBatch() {
			return m_ActiveTransferBatch;
		}

		public Seat getSeat() {
			return m_Seat;
		}

		public int getParkingLotType() {
			return m_ParkingLotType;
		}
		
		public String getParkingLotName() {
			return m_ParkingLotName;
		}
		
		public int getParkingLotColor() {
			return m_ParkingLotColor;
		}

		public String getParkingLotSection() {
			return m_ParkingLotSection;
		}
		
		public String getParkingLotDisplayName() {
			return m_LotDisplayName;
		}
		
		public boolean isElectronic() {
			return m_Electronic;
		}
		
		public boolean isPending() {
			return m_Pending;
		}
		
		public boolean isTransferrable() {
			return m_Transferrable;
		}
		
		/**
		 * Disabled and validated gives DISABLED; disabled only gives INVALID; validated only gives
		 * VALID; with neither, pending gives PENDING, and otherwise UNKNOWN.
		 */
		public TicketState getTicketState() {
			
			return ( m_DisabledTime != null )? ((m_ValidationTime != null)? 
												 TicketState.DISABLED : TicketState.INVALID) : 
											   ((m_ValidationTime != null)? TicketState.VALID : 
														   ( m_Pending )?   TicketState.PENDING : 
																			TicketState.UNKNOWN);
		}

		// Logic
		// ---------------------------------------

		public void setTransferStatus(String status, String batch) {

			// Both values are replaced together, then listeners hear onTicketChanged through the
			// Tickets instance, which must already exist.
			m_TransferStatus = status;
			m_ActiveTransferBatch = batch;

			Tickets.getInstance().notifyListenersOnUiThread("onTicketChanged", this);
		}

		public boolean isTransfering() {

			return (m_TransferStatus != null)&&(m_TransferStatus.compareToIgnoreCase("I") == 0);
		}

		/**
		 * Game tickets compare the event name with the event's game id, Park tickets with its park
		 * id, ignoring case. An Unknown type, a null event or a null name gives false.
		 */
		public boolean bellongsTo(GameEvents.GameEvent event) {

			String id = null;

			switch(m_TicketType) {

				case Type.Game: id = (event != null)? event.getGameId() : null;
					break;

				case Type.Park: id = (event != null)? event.getParkId() : null;
					break;
			}

			return (m_EventName != null)&&(id != null)&&(m_EventName.compareToIgnoreCase(id) == 0);
		}

		public GameEvents.GameEvent getGameEvent() {

			// Scans the current event list and returns the first event this ticket belongs to, or
			// null if the list is null or nothing matches.
			GameEvents.List list = GameEvents.getInstance().getList();

			if (list != null) {

				for (GameEvents.GameEvent event : list) {

					if (bellongsTo(event)) {
						return event;
					}
				}
			}

			return null;
		}

		public int compareBySeatLoction(Ticket ticket) {

			// Returns 0 when either seat is missing, so such tickets rank as equal to all others;
			// the argument must be non-null.
			return ((m_Seat != null)&&(ticket.m_Seat != null))? m_Seat.compare(ticket.m_Seat) : 0;
		}

		public String toJSONString () {
			// Writes the fields under the keys load reads, each in its own try so that one failing
			// put does not lose the others. Null values are written as JSONObject.NULL so the key
			// stays present. The color is written as its int value, and the derived parking values
			// are not written.
			JSONObject jsonTicket = new JSONObject();

			try {
				jsonTicket.put("scanned_time", isoDate(m_ScannedTime));
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("active_transfer_batch", m_ActiveTransferBatch != null ? m_ActiveTransferBatch : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("transfer_status", m_TransferStatus != null ? m_TransferStatus : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("seat_num", m_Seat != null ? m_Seat.getSeat() : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("row_name", m_Seat != null ? m_Seat.getRow() : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("type", m_Type != null ? m_Type : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("suffix", m_BarcodeSuffix != null ? m_BarcodeSuffix : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("barcode", m_Barcode != null ? m_Barcode : JSONObject.NULL);
				jsonTicket.put("barcode_type", m_BarcodeType != null ? m_BarcodeType : JSONObject.NULL);
				jsonTicket.put("barcode_subtype", m_BarcodeSubType != null ? m_BarcodeSubType : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("qr_code_data", m_QrCodeData != null ? m_QrCodeData : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("qr_code_warning", m_QrCodeWarning != null ? m_QrCodeWarning : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("lot_display_name", m_LotDisplayName != null ? m_LotDisplayName : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("section_name", m_Seat != null ? m_Seat.getSection() : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("paid", m_Paid);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("event_uuid", m_EventUuid != null ? m_EventUuid : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("ticketmaster_account_id", m_TicketMasterAccId);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("event_date", m_EventDate != null ? m_EventDate : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("lot_uuid", JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("event_name", m_EventName != null ? m_EventName : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("color", m_Color);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("lot_uuid", m_LotUuid != null ? m_LotUuid : JSONObject.NULL);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("electronic", m_Electronic);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("pending", m_Pending);
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("validated_at", isoDate(m_ValidationTime));
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("disabled_at", isoDate(m_DisabledTime));
			} catch ( Exception ignored ) {
			}

			try {
				jsonTicket.put("transferable", m_Transferrable);
			} catch ( Exception ignored ) {
			}

			// jsonTicket is a non-null JSONObject, so the JSONObjectInstrumentation branch is the
			// one taken.
			return !(jsonTicket instanceof JSONObject) ? jsonTicket.toString() : JSONObjectInstrumentation.toString(jsonTicket);
		}

		/**
		 * A time as the ISO 8601 text load() reads back, or JSONObject.NULL.
		 */
		private static Object isoDate(Date date) {
			// A null date becomes JSON null; otherwise Calendar.getInstance() formats it in the
			// device's default time zone.
			if (date == null)
				return JSONObject.NULL;
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			calendar.setTime(date);
			return com.cynetor.stadium.utils.ISO8601.fromCalendar(calendar);
		}
	}

	/**
	 * Ticket list that skips INVALID tickets while loading.
	 */
	public static class List extends ArrayList<Ticket> {

		private static final long serialVersionUID = 1L;

		// Construction
		// --------------------------------------------

		public List() {
		}

		public List(JSONArray tickets) {
			load(tickets);
		}

		/**
		 * Returns null for a null array, which lets didLoadTickets keep the list it already holds.
		 */
		public static List fromJSON(JSONArray stickets) {
			return (stickets != null)? (new List(stickets)) : null;
		}

		public void load(JSONArray stickets) {

			// Appends to any tickets already present rather than replacing them.
			for (int i = 0; i < stickets.length(); i++) {

				Ticket ticket = new Ticket(stickets.optJSONObject(i));
				if (ticket.getTicketState() != Ticket.TicketState.INVALID) {
					add(ticket);
				}
			}
		}
	}

	/**
	 * Raised through notifyListenersOnUiThread under the name "onTicketChanged" by
	 * setTransferStatus and addScannedTicket.
	 */
	public static class Listener extends DataActivity.Listener {

		// Events
		// ---------------------------------------

		public void onTicketChanged(Ticket ticket) {}
	}


	// Attributes
	// --------------------------------------------

	protected User.Listener m_UserListener = new User.Listener() {

		// With an auth provider, updateTickets loads only when idle; without one, the tickets are
		// dropped and listeners are told the status changed.
		public void onStatusChanged() {

			if (User.getInstance().getUserAuthProvider() != null) {
				updateTickets();
			} else {
				clearTickets();
				notifyStatusChange();
			}
		}
	};

    Game.Listener m_GameListner = new Game.Listener() {

        public void onTicketsChanged() {

            // Goes through refresh to refreshTickets, which reloads whatever the status is, as
            // long as no request is pending.
            refresh();
        }
    };

	/**
	 * Non-null while a request is pending, which blocks new loads; didLoadTickets sets it to null
	 * first, and clearTickets cancels it.
	 */
	protected Http.JsonRequest m_Request = null;
	/**
	 * Null until the first successful parse; a failed load keeps the previous list.
	 */
	protected List m_List = null;
	/**
	 * canLoadTickets needs this to be non-null; activate reads it from Settings.
	 */
	protected String m_TMUserEmail = null;


	// Class access
	// --------------------------------------------

	@Override
	protected Class<Tickets.Listener> getListenerClass() {
		return Listener.class;
	}

	
	// Construction
	// --------------------------------------------
	
	public Tickets(Context context) {
		super(context);

	}


	@Override
	public void activate() {
		super.activate();

		// Read before updateTickets, since canLoadTickets refuses to load without it.
		m_TMUserEmail = Settings.getInstance().getTicketmasterUserEmail();
		User.getInstance().addListener(m_UserListener);
		Game.getInstance().addListener(m_GameListner);
		updateTickets();
	}

	@Override
	public void deactivate() {
		super.deactivate();

		User.getInstance().removeListener(m_UserListener);
		Game.getInstance().removeListener(m_GameListner);
		// Resets status to 0 without telling listeners.
		clearTickets();
	}

	@Override
	public void clear() {
		super.clear();

		clearTickets();
	}

	@Override
	public void refresh() {
		super.refresh();

		refreshTickets();
	}


	// Properties
	// --------------------------------------------

	public String getTMUserEmail() {
		return m_TMUserEmail;
	}

	/**
	 * Saves the email to Settings, then loads when it is non-null (only from idle, through
	 * updateTickets). A null email clears the tickets and notifies only if the status was not
	 * already 0.
	 */
	public void setTMUserEmail(String ticketsUserEmail) {

		Settings settings = Settings.getInstance();

		m_TMUserEmail = ticketsUserEmail;
		settings.setTicketmasterUserEmail(ticketsUserEmail);
		if ( m_TMUserEmail != null )
			updateTickets();
		else if ( m_Status != 0 ) {
			clearTickets();
			notifyStatusChange();
		}
	}

	public void addScannedTicket(Ticket ticket) {
		// Ignored until a list has loaded; listeners hear the status change first, then
		// onTicketChanged.
		if (m_List != null) {
			m_List.add(ticket);
			notifyStatusChange();
			notifyListenersOnUiThread("onTicketChanged", ticket);
		}
	}
	// Logic
	// ---------------------------------------

	protected boolean canLoadTickets() {

		final Environments.Environment environment = Environments.getInstance().getEnvironment();

		String url = (environment != null) ? environment.getAccessHost() : null;
		OAuth authProv = User.getInstance().getUserAuthProvider();

		// All three must be present: an environment host, an auth provider and the email.
		return	(url != null) &&
				(authProv != null) &&
				(m_TMUserEmail != null);
	}

	protected void loadTickets() {

		// Assumes an environment exists, which callers ensure through canLoadTickets; "tickets" is
		// joined to the host with no separator.
		String url = String.format("%stickets", Environments.getInstance().getEnvironment().getAccessHost());
		
		m_Request = new Http.JsonRequest(
			url, 
			User.getInstance().getUserAuthProvider(), 
			new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					didLoadTickets(response);
				}
			}
		);
		
		Requests.getInstance().getQueue().add(m_Request);
		// Set after queueing, so status reads Loading while m_Request is pending.
		setStatus(Status.Loading);
	}

	public void updateTickets() {
		// Loads only from idle status 0, so after a Succeeded or Failed load it does nothing and
		// refreshTickets is the way to reload.
		if ((m_Status == 0) && (m_Request == null) && canLoadTickets()) {
			loadTickets();
		}
	}
	
	public void refreshTickets() {
		if (canLoadTickets() && (m_Request == null)) {
			loadTickets();
		}
	}

	public void refreshTicketsBarcodes() {
		// Uses a different endpoint but the same response handler, so the reply replaces the
		// ticket list; skipped while another load is Loading.
		if (m_Status != Status.Loading&&(m_Request == null) && canLoadTickets()) {

			final String url = String.format("%sticketmaster/refresh_ticket_barcodes.json", Environments.getInstance().getEnvironment().getAccessHost());

			m_Request = new Http.JsonRequest(
					url,
					User.getInstance().getUserAuthProvider(),
					new Response.Listener<Http.ObjectQueryResponse>() {
						@Override
						public void onResponse(Http.ObjectQueryResponse response) {
							didLoadTickets(response);
						}
					}
			);

			// 60 s timeout, one retry
			Requests.getInstance().getQueue().add(m_Request, 60000, 1);
			setStatus(Status.Loading);
		}
	}

	protected void didLoadTickets(Http.ObjectQueryResponse response) {
		// Cleared first so the next update or refresh can start.
		m_Request = null;
		JSONArray jlist = null;

		final JSONObject object = response.getObject();
		if (object != null) {

			jlist = object.optJSONArray("response");
		}

		// A missing object or a "response" that is not an array gives null, and the old list is
		// kept.
		List list = List.fromJSON(jlist);
		if (list != null) {

			m_List = list;
		}
		
		logAnalytics(response.getResponseCode());
		
		// Success means any list is held, old or new: if the first load fails the status is
		// Failed, but a failure after one success still reports Succeeded with the earlier
		// tickets.
		int status = (m_List != null) ? Status.Succeeded : Status.Failed;

		if (status == Status.Succeeded) {
			// Only a non-empty set of tickets for the next event is handed to OfflineData.
			List events = getNextEventList();
			if (events != null && events.size() > 0) {
				OfflineData.getInstance().updateTickets(getNextEventList());
			}
		}
		
		setStatus(status);
	}
	
	/**
	 * Counts Game and Park tickets per event uuid in m_List, which may be the previous list.
	 * Tickets with a null uuid or an Unknown type are skipped. Two game tickets and one park
	 * ticket for event E give "event_uuid=E tickets_count=2 parkings_count=1"; events are joined
	 * by ";\n" in HashMap order, which is not fixed.
	 */
	private void logAnalytics(int responseCode) {
		final StringBuilder ticketsEventsCounts = new StringBuilder();
		Map<String, Map<Integer, Integer>> eventsMap = new HashMap<String, Map<Integer, Integer>>();

		if (m_List != null) {
			for ( Ticket ticket : m_List ) {
				final String eventID = ticket.getEventUuid();
				
				if (eventID != null && ticket.getType() != Ticket.Type.Unknown) {
					Map<Integer, Integer> eventEntryMap = eventsMap.get(eventID);
					
					if (eventEntryMap == null) {
						eventEntryMap = new HashMap<Integer, Integer>();
						eventsMap.put(eventID, eventEntryMap);
					}

					if (ticket.getType() == Ticket.Type.Game) {
						final int ticketsCount = eventEntryMap.get(Ticket.Type.Game) != null 
									? eventEntryMap.get(Ticket.Type.Game) : 0;
						eventEntryMap.put(Ticket.Type.Game, ticketsCount + 1);
					} else if (ticket.getType() == Ticket.Type.Park) {
						final int ticketsCount = eventEntryMap.get(Ticket.Type.Park) != null 
									? eventEntryMap.get(Ticket.Type.Park) : 0;
						eventEntryMap.put(Ticket.Type.Park, ticketsCount + 1);
					}
				}
			}
			
			if (eventsMap.size() > 0) {
				final Set<String> eventsUuids = eventsMap.keySet();
				for ( String eventUuid : eventsUuids ) {
					if (ticketsEventsCounts.length() > 0) {
						ticketsEventsCounts.append(";\n");
					}
					
					final Map<Integer, Integer> eventEntry = eventsMap.get(eventUuid);
					final int ticketsCount = eventEntry.get(Ticket.Type.Game) != null ? eventEntry.get(Ticket.Type.Game) : 0;
					final int parkingsCount = eventEntry.get(Ticket.Type.Park) != null ? eventEntry.get(Ticket.Type.Park) : 0;
					
					ticketsEventsCounts.append("event_uuid=").append(eventUuid).append(" ");
					ticketsEventsCounts.append("tickets_count=").append(ticketsCount).append(" ");
					ticketsEventsCounts.append("parkings_count=").append(parkingsCount);
				}
			}
		}
		
		Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_RETRIEVE, 
			new Analytics.Property(Analytics.Properties.TICKET_EMAIL, Tickets.getInstance().getTMUserEmail()),
			new Analytics.Property(Analytics.Properties.TICKET_EVENTS_COUNTS, ticketsEventsCounts.toString()),
			new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, responseCode));
	}

	/**
	 * Cancels a pending request so its response cannot refill the list; it does not notify, so
	 * callers that need listeners told call notifyStatusChange themselves.
	 */
	protected void clearTickets() {
		if (m_Request != null) {
			m_Request.cancel();
			m_Request = null;
		}
		m_List = null;
		m_Status = 0;
	}

	public List getList() {
		return m_List;
	}

	/**
	 * Returns a new list, empty when nothing has loaded, of tickets with the given type that
	 * belong to the event and whose state is either the requested one or UNKNOWN.
	 */
	public List getTicketsList(int type, GameEvents.GameEvent event, Ticket.TicketState state) {

		List result = new List();

		if (m_List != null) {

			for (Ticket ticket : m_List) {

				if ((ticket.getType() == type) && ticket.bellongsTo(event)) {

					if (	(ticket.getTicketState() == Ticket.TicketState.UNKNOWN) ||
							(ticket.getTicketState() == state)) {

						result.add(ticket);
					}
				}
			}
		}

		return result;
	}

	public int getTicketsCount(int type, GameEvents.GameEvent event, Ticket.TicketState state) {
		return getTicketsList(type, event, state).size();
	}


	/**
	 * Tickets of any type for the next event; a null next event matches nothing, so the result is
	 * empty.
	 */
	public List getNextEventList() {
		final List result = new List();

		if (m_List != null) {
			final GameEvents.GameEvent gameEvent = GameEvents.getInstance().getNextEvent();
			for(Ticket ticket : m_List) {
				if (ticket.bellongsTo(gameEvent)) {
					result.add(ticket);
				}
			}
		}

		return result;
	}

    /**
     * Returns the first ticket whose barcode matches, ignoring case, or null when the barcode is
     * null, nothing has loaded or nothing matches.
     */
    public Ticket getTicket(String barcode) {

		Ticket result = null;

	    if (barcode != null) {

			List list = getList();

			if (list != null) {

				for (Ticket ticket : list) {

					if ( ticket.getBarcode() != null &&
							ticket.getBarcode().equalsIgnoreCase(barcode) ) {
						result = ticket;
						break;
					}
				}
			}
		}
		return result;
    }


	// Static
	// --------------------------------------------

	public static Tickets initInstance(Context context) {
		// Replaces any existing instance without deactivating it.
		return g_Instance = new Tickets(context);
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static Tickets getInstance() {
		return g_Instance;
	}

	/**
	 * Each URL helper returns null unless there is an environment and Utils.Str.Lenght reports a
	 * positive host length; most use the secure access host.
	 */
	public static String getAuthUrlEmail() {
		
		final Environments.Environment env = Environments.getInstance().getEnvironment();
		final String url = (env != null) ? env.getSecureAccessHost() : null;
		return (Utils.Str.Lenght(url) > 0) ? String.format("%sticketmaster", url) : null;
	}

	public static String getAuthUrlAccountId() {

		final Environments.Environment env = Environments.getInstance().getEnvironment();
		final String url = (env != null) ? env.getSecureAccessHost() : null;
		return (Utils.Str.Lenght(url) > 0) ? String.format("%sticketmaster/link_account_id", url) : null;
	}

	public static String getCreateUrl() {

		final Environments.Environment env = Environments.getInstance().getEnvironment();
		final String url = (env != null) ? env.getSecureAccessHost() : null;
		return (Utils.Str.Lenght(url) > 0) ? String.format("%sticketmaster/create_new.json", url) : null;
	}

	public static String getCancelUrl() {

		final Environments.Environment env = Environments.getInstance().getEnvironment();
		// Uses the plain access host, not the secure one.
		final String url = (env != null) ? env.getAccessHost() : null;
		return (Utils.Str.Lenght(url) > 0) ? String.format("%stickets/cancel_invite.json", url) : null;
	}

	public static String getValidationUrl() {

		final Environments.Environment env = Environments.getInstance().getEnvironment();
		final String url = (env != null) ? env.getSecureAccessHost() : null;
		return (Utils.Str.Lenght(url) > 0) ? String.format("%stickets/validate.json", url) : null;
	}

	public static String getAcceptInviteByBatchUrl(String batch) {

		final Environments.Environment env = Environments.getInstance().getEnvironment();
		final String url = (env != null) ? env.getAccessHost() : null;

		// The batch is only checked for null; it is not part of the URL.
		return ((Utils.Str.Lenght(url) > 0) && (batch != null))? String.format("%stickets/accept_invite.json", url) : null;
	}

}
