/*
 * Parses order data from server JSON into an Order with nested line items, modifier groups, a
 * submission result and a seat, and offers list helpers that filter and count orders.
 * Order.fromJSON calls load, which reads each field and passes nested arrays and objects to the
 * Item.List, SubmissionResult and Seat factories; each fromJSON shown here returns null for null
 * input. State turns server state strings into ordered integer codes, and the open, completed and
 * failed checks compare those codes by number. Order.List builds orders from a JSON array and
 * filters them by vendor type, open state, creation day and expiry.
 */
package com.cynetor.stadium.data.stadium;

import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

	/**
	 * Integer state codes whose numeric order matters: isOpen, isCompleted, isFailed and
	 * isAssigned test ranges, so every code of 7 and above counts as finished, and any code added
	 * above Completed would count as completed too.
	 */
	public static class State {
		public final static int Unknown = -1;
		public final static int Incomplete = 0;
		public final static int Queued = 1;
		public final static int Submitting = 2;
		public final static int Submitted = 3;
		public final static int Processing = 4;
		public final static int Bumped = 5;
		public final static int Assigned = 6;
		public final static int Completed = 7;
		
		// States of orders that have reached completion.
		public final static int DeliveryFailed = 8;
		public final static int SubmissionFailed = 9;
		public final static int PaymentFailed = 10;
		public final static int OrderCancelled = 11;
		public final static int ProblemReported = 12;
		
		/**
		 * Matches case-insensitively and folds several server strings into one code: both
		 * without_alcohol variants become Completed, authorization_failed and settlement_failed
		 * become PaymentFailed, and void_failed, cancelled and closed_by_admin become
		 * OrderCancelled. Null or unmatched input yields Unknown.
		 */
		public static int fromString(String value) {
			int state = Unknown;
			if ( value != null ) {
				if ( value.compareToIgnoreCase("incomplete") == 0 ) {
					state = Incomplete; 
				} else if ( value.compareToIgnoreCase("queued") == 0 ) {
					state = Queued; 
				} else if ( value.compareToIgnoreCase("submitting") == 0 ) {
					state = Submitting;
				} else if ( value.compareToIgnoreCase("submitted") == 0 ) {
					state = Submitted; 
				} else if ( value.compareToIgnoreCase("processing") == 0 ) { 
					state = Processing; 
				} else if ( value.compareToIgnoreCase("bumped") == 0 ) {
					state = Bumped;
				} else if ( value.compareToIgnoreCase("assigned") == 0 ) {
					state = Assigned;
				} else if ( value.compareToIgnoreCase("completed") == 0 ) {
					state = Completed;
				}
				else if ( value.compareToIgnoreCase("delivered_without_alcohol") == 0 ) {
					state = Completed;
				}
				else if ( value.compareToIgnoreCase("closed_without_alcohol") == 0 ) {
					state = Completed;
				}
				else if ( value.compareToIgnoreCase("delivery_failed") == 0 ) {
					state = DeliveryFailed;
				} else if ( value.compareToIgnoreCase("submission_failed") == 0 ) {
					state = SubmissionFailed;
				} else if ( value.compareToIgnoreCase("authorization_failed") == 0 ) {
					state = PaymentFailed;
				} else if ( value.compareToIgnoreCase("settlement_failed") == 0 ) {
					state = PaymentFailed;
				} else if ( value.compareToIgnoreCase("void_failed") == 0 ) {
					state = OrderCancelled;
				} else if ( value.compareToIgnoreCase("cancelled") == 0 ) {
					state = OrderCancelled;
				} else if ( value.compareToIgnoreCase("closed_by_admin") == 0 ) {
					state = OrderCancelled;
				} else if ( value.compareToIgnoreCase("problem_reported") == 0 ) {
					state = ProblemReported;
				}
			}
			return state;
		}
		
		/**
		 * Gives one representative string per code, so a round trip through fromString can change
		 * the text: settlement_failed parses to PaymentFailed and comes back as
		 * authorization_failed, and closed_by_admin comes back as cancelled. Unknown and any
		 * unlisted code give an empty string.
		 */
		public static String toString(int state) {
			String value = "";
			switch (state) {
				case Incomplete:
					value = "incomplete";
					break;
		
				case Queued:
					value = "queued";
					break;
					
				case Submitting:
				    value = "submitting";
				    break;
				    
				case Submitted:
					value = "submitted";
					break;

				case Processing:
					value = "processing";
					break;

				case Bumped:
					value = "bumped";
					break;

				case Assigned:
					value = "assigned";
					break;

				case Completed:
					value = "completed";
					break;

				case DeliveryFailed:
					value = "delivery_failed";
					break;

				case SubmissionFailed:
					value = "submission_failed";
					break;

				case PaymentFailed:
					value = "authorization_failed";
					break;

				case OrderCancelled:
					value = "cancelled";
					break;

				case ProblemReported:
					value = "problem_reported";
					break;

				default:
					value = "";
					break;
			}
			return value;
		}
		
		/**
		 * Returns null for vendor types other than 1 and 2, for Unknown, and for pickup orders in
		 * DeliveryFailed or ProblemReported, which have no pickup case, so callers must handle
		 * null.
		 */
		public static String toDisplayString(int state, int vendorType) {
			String value = null;
			// vendor type 2 = delivery
			if ( vendorType == 2 ) {
				switch (state) {
					// Empty cases fall through, so Incomplete, Queued and Submitting all show
					// Processing, and Submitted and Processing both show Submitted.
					case Incomplete:
						
					case Queued:
						
					case Submitting:
						value = "Processing";
						break;
						
					case Submitted:
						
					case Processing:
						value = "Submitted";
						break;
	
					case Bumped:
						value = "Being Prepared";
						break;
	
					case Assigned:
						value = "Out for Delivery";
						break;
	
					case Completed:
						value = "Complete";
						break;
	
					case DeliveryFailed:
						value = "Delivery Failed";
						break;
	
					case SubmissionFailed:
						value = "Submission Failed";
						break;
		
					case PaymentFailed:
						value = "Payment Failed";
						break;
					case OrderCancelled:
						value = "Order " + "Cancelled";
						break;
	
					case ProblemReported:
						value = "Problem Reported";
						break;
				}
			}
			// vendor type 1 = pickup
			else if ( vendorType == 1 ) {
				// Same labels as the delivery branch except Assigned, which reads Ready for Pickup
				// instead of Out for Delivery.
				switch ( state ) {
					case Incomplete:
						
					case Queued:
						
					case Submitting:
						value = "Processing";
						break;
						
					case Submitted:
						
					case Processing:
						value = "Submitted";
						break;
	
					case Bumped:
						value = "Being Prepared";
						break;
	
					case Assigned:
						value = "Ready for Pickup";
						break;
	
					case Completed:
						value = "Complete";
						break;
	
					case SubmissionFailed:
						value = "Submission Failed";
						break;
		
					case PaymentFailed:
						value = "Payment Failed";
						break;
						
					case OrderCancelled:
						value = "Order " + "Cancelled";
						break;
				}
			}
			return value;
		}
	}
	
	/**
	 * Outcome of submitting an order, read from the order_submission_result object; missing keys
	 * leave success false and both numbers null.
	 */
	public static class SubmissionResult {
		protected boolean m_Success;
		protected String m_OrderNumber;
		protected String m_ConfirmNumber;

		protected SubmissionResult() { }
		protected SubmissionResult( JSONObject data ) {
			load(data);
		}
		
		public static SubmissionResult fromJSON( JSONObject data ) {
			SubmissionResult result = null;
			if ( data != null ) {
				result = new SubmissionResult(data);
			}
			return result;
		}
	
		protected void load( JSONObject data ) {
			m_Success = Utils.JSON.optBoolean(data, "success", false);
			m_OrderNumber = Utils.JSON.optString(data, "order_number", null);
			m_ConfirmNumber = Utils.JSON.optString(data, "confirmation_number", null);
		}
		
		public boolean getSuccess() {
			return m_Success;
		}
		public String getOrderNumber() {
			return m_OrderNumber;
		}
		public String getConfirmNumber() {
			return m_ConfirmNumber;
		}
		
		/**
		 * Scans the confirmation number up to its first digit and returns that prefix: AB123 gives
		 * AB, a value with no digits is returned whole, and a value that starts with a digit, is
		 * empty or is null gives null because end stays 0.
		 */
		public String getClientName() {
			int end = 0;
			int length = (m_ConfirmNumber != null) ? m_ConfirmNumber.length() : 0;
			while ( end < length ) {
				if ( Character.isDigit( m_ConfirmNumber.charAt(end) ) ) {
					break;
				}
				end++;
			}
			String clientName = null;
			if ( end > 0 ) {
				clientName = m_ConfirmNumber.substring(0, end);
			}
			return clientName;
		}		
	}
	
	/**
	 * One modifier chosen for a line item; absent price and quantity default to 0 and absent
	 * strings to null.
	 */
	public static class ModifierItem {
		private String itemUUid;
		private String menuItemUuid;
		private String name;
		private float price;
		private int quantity;

		public ModifierItem(JSONObject data) {
			this.itemUUid  = Utils.JSON.optString(data, "item_uuid", null);
			this.menuItemUuid  = Utils.JSON.optString(data, "menu_item_uuid", null);
			this.name  = Utils.JSON.optString(data, "name", null);
			this.price  = Utils.JSON.optFloat(data, "price", 0);
			this.quantity  = Utils.JSON.optInt(data, "quantity", 0);
		}

		public String getItemUUid() {
			return this.itemUUid;
		}

		public String getMenuItemUuid() {
			return this.menuItemUuid;
		}

		public String getName() {
			return this.name;
		}

		public float getPrice() {
			return this.price;
		}

		public int getQuantity() {
			return this.quantity;
		}

		/**
		 * The array constructor skips entries that are not JSON objects; the public no-arg
		 * constructor supplies the empty group that Item.load uses for entries that are not
		 * arrays.
		 */
		public static class List extends ArrayList<ModifierItem> {
			public List() {}
			protected List( JSONArray list ) {
				clear();
				int count = (list != null) ? list.length() : 0;
				for ( int i = 0; i < count; i++ ) {
					JSONObject jsonData = list.optJSONObject(i);
					if ( jsonData != null ) {
						ModifierItem modItem = new ModifierItem(jsonData);
						add(modItem);
					}
				}
			}
		}
	}
	
	/**
	 * One order line, which can also be a special line such as tax or a delivery fee, marked by
	 * item_special_type.
	 */
	public static class Item {
		protected String m_ItemUuid;
		protected String m_MenuItemUuid;
		protected String m_SpecialType;
		protected String m_Name;
		protected int m_Quantity;
		protected float m_Price;
		/**
		 * One ModifierItem.List per entry of the modifiers array, in array order; null when the
		 * array is missing or holds no modifiers at all.
		 */
		protected ArrayList<ModifierItem.List> m_Modifiers;

		protected Item() { }
		protected Item( JSONObject data ) {
			load(data);
		}

		public static Item fromJSON( JSONObject data ) {
			Item result = null;
			if ( data != null ) {
				result = new Item(data);
			}
			return result;
		}

		protected void load( JSONObject data ) {
			m_ItemUuid = Utils.JSON.optString(data, "item_uuid", null);
			m_MenuItemUuid = Utils.JSON.optString(data, "menu_item_uuid", null);
			m_SpecialType = Utils.JSON.optString(data, "item_special_type", null);
			m_Name = Utils.JSON.optString(data, "name", null);
			m_Price = Utils.JSON.optFloat(data, "price", 0);
			m_Quantity = Utils.JSON.optInt(data, "quantity", 0);

			// get(i) is declared to throw JSONException; if it does, the stack trace is printed
			// and m_Modifiers keeps its earlier value, which is null for a newly built item.
			try {
				JSONArray modifiersDataList = data.optJSONArray("modifiers");
				int count = 0;
				ArrayList<ModifierItem.List> modifiersList = new ArrayList<>();
				if (modifiersDataList != null) {
					for(int i =0; i < modifiersDataList.length(); i++) {
						Object modifiersDataEntry = modifiersDataList.get(i);
						ModifierItem.List modifiersEntry = null;
						// Entries that are not arrays still add an empty group, so positions in
						// m_Modifiers line up with positions in the JSON array.
						if(modifiersDataEntry instanceof JSONArray) {
							modifiersEntry = new ModifierItem.List((JSONArray)modifiersDataEntry);
						}
						if (modifiersEntry == null) {
							modifiersEntry = new ModifierItem.List();
						}
						modifiersList.add(modifiersEntry);
						count+= modifiersEntry.size();
					}
				}
				// The count covers all groups together: [[],[]] gives null, while [[],[m]] keeps
				// both groups because the count is 1.
				if (count <= 0){
					modifiersList = null;
				}
				m_Modifiers = modifiersList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getItemUuid() {
			return m_ItemUuid;
		}
		public String getMenuItemUuid() {
			return m_MenuItemUuid;
		}

		public String getSpecialType() {
			return m_SpecialType;
		}

		public String getName() {
			return m_Name;
		}

		public int getQuantity() {
			return m_Quantity;
		}

		public float getPrice() {
			return m_Price;
		}

		public ArrayList<ModifierItem.List> getModifiers() {
			return m_Modifiers;
		}

		/**
		 * Any non-null special type counts here, including types other than tax and delivery_fee.
		 */
		public boolean isSpecialType() {
			return (m_SpecialType != null);
		}
		/**
		 * A service fee here means the delivery_fee special type, compared case-insensitively.
		 */
		public boolean isServiceFee() {
			return (m_SpecialType != null) && (m_SpecialType.compareToIgnoreCase("delivery_fee") == 0);
		}
		public boolean isTax() {
			return (m_SpecialType != null) && (m_SpecialType.compareToIgnoreCase("tax") == 0);
		}

		public static class List extends ArrayList<Item> {
			private static final long serialVersionUID = 1L;
			protected List() { }
			protected List( JSONArray list ) {
				load(list);
			}

			public static List fromJSON( JSONArray list ) {
				List result = null;
				if ( list != null ) {
					result = new List(list);
				}
				return result;
			}
			
			/**
			 * optJSONObject yields null for entries that are not objects and fromJSON then returns
			 * null, so such entries are dropped instead of being added as null.
			 */
			protected void load( JSONArray list ) {
				clear();
				int count = (list != null) ? list.length() : 0;
				for ( int t=0; t < count; t++ ) {
					Item item = Item.fromJSON( list.optJSONObject(t) );
					if ( item != null ) {
						add(item);
					}
				}
			}
		}
	}
	
	/**
	 * Orders parsed from a JSON array, plus queries; each query walks the whole list and returns a
	 * new List or a count, leaving this list unchanged.
	 */
	public static class List extends ArrayList<Order> {
		private static final long serialVersionUID = 1L;

		protected List() { }
		protected List( JSONArray list ) {
			load(list);
		}
		
		public static List fromJSON( JSONArray list ) {
			List result = null;
			if ( list != null ) {
				result = new List(list);
			}
			return result;
		}

		/**
		 * Clears first so that loading again replaces the content; entries that are not objects
		 * are skipped, as in Item.List.
		 */
		protected void load( JSONArray list ) {
			clear();
			int count = (list != null) ? list.length() : 0;
			for ( int t=0; t < count; t++ ) {
				Order bundle = Order.fromJSON( list.optJSONObject(t) );
				if ( bundle != null ) {
					add(bundle);
				}
			}
		}
		
		/**
		 * Counts open orders of any day, unlike hasOpenedOrders, which also requires the order to
		 * be from today.
		 */
		public int getActiveCount() {
			int result = 0;
			for ( Order order : this ) {
				if ( order.isOpen() ) {
					result++;
				}
			}
			return result;
		}
		/**
		 * midnightDate is computed once, so every order in the pass is checked against the same
		 * cutoff.
		 */
		public int getTodayCount() {
			int result = 0;
			Date dateCriteria = Utils.DateTime.midnightDate();
			for ( Order order : this ) {
				if ( order.isToday(dateCriteria) ) {
					result++;
				}
			}
			return result;
		}
		public int getCompletedCount() {
			int result = 0;
			for ( Order order : this ) {
				if ( order.isCompleted() ) {
					result++;
				}
			}
			return result;
		}
		/**
		 * Stops at the first order created today that passes isAssigned and has either no
		 * submission result or a result without an order number.
		 */
		public boolean hasPendingAssignedOrders() {
			boolean result = false;
			Date dateCriteria = Utils.DateTime.midnightDate();
			for ( Order order : this ) {
				if ( order.isAssigned() && ((order.getSubmissionResult() == null) || (order.getSubmissionResult().getOrderNumber() == null)) ) {
					// We have an assigned order that hasn't been acknowledged/submitted
					if ( order.isToday(dateCriteria) ) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
		public boolean hasOpenedOrders() {
			boolean result = false;
			Date dateCriteria = Utils.DateTime.midnightDate();
			for ( Order order : this ) {
				if ( order.isOpen() ) {
					if ( order.isToday(dateCriteria) ) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
		/**
		 * Each argument is a filter that can be switched off: vendorType 0 accepts any vendor,
		 * openedState and todayState of -1 accept anything, 1 requires isOpen or isToday, and 0
		 * requires the opposite. For example getList(2, 1, -1) returns open delivery orders from
		 * any day.
		 */
		public List getList( int vendorType, int openedState, int todayState ) {
			List result = new List();
			Date dateCriteria = Utils.DateTime.midnightDate();
			for ( Order order : this ) {
				if ((vendorType == 0) || (order.getVendorType() == vendorType)) {
					if ((openedState == -1) || (openedState == ((order.isOpen()) ? 1 : 0))){
						if ((todayState == -1) || (todayState == ((order.isToday(dateCriteria)) ? 1 : 0))){
							result.add(order);
						}
					}
				}
			}
			return result;
		}
		
		/**
		 * isExpired is false when there is no visibility end, so delivery orders without one are
		 * always included.
		 */
		public List getDeliveryCardOrders() {
			List result = new List();
			for ( Order order : this ) {
				// Delivery orders (vendor type 2) that are not expired
				if ( order.getVendorType() == 2 ) {
					boolean isExpired = order.isExpired();
					if (!isExpired) {
						result.add(order);
					}
				}
			}
			return result;
		}

		public List getPickupCardOrders() {
			List result = new List();
			for ( Order order : this ) {
				// Pickup orders (vendor type 1) that are not expired
				if (order.getVendorType() == 1) {
					boolean isExpired = order.isExpired();
					if (!isExpired) {
						result.add(order);
					}
				}
			}
			return result;
		}

		/**
		 * Same expiry filter without a vendor check; getCardOrdersCount counts the same orders
		 * without building a list.
		 */
		public List getCardOrders() {
			List result = new List();
			for ( Order order : this ) {
				boolean isExpired = order.isExpired();
				if ( !isExpired ) {
					result.add(order);
				}
			}
			return result;
		}

		public int getCardOrdersCount(){
			int result = 0;
			for ( Order order : this ) {
				boolean isExpired = order.isExpired();
				if ( !isExpired ) {
					result++;
				}
			}
			return result;
		}
		
		/**
		 * Linear search for the first order with an equal uuid; null for a null argument or when
		 * nothing matches.
		 */
		public Order getOrder( String orderUuid ) {
			Order result = null;
			if ( orderUuid != null ) {
				for ( Order order : this ) {
					if ( (order.getOrderUuid() != null) && order.getOrderUuid().equals(orderUuid) ) {
						result = order;
						break;
					}
				}
			}
			return result;
		}
		
		/**
		 * Insert-or-replace keyed by uuid: every existing order with the same uuid is removed and
		 * the new one is appended at the end, so a replaced order moves to the last position.
		 * Orders without a uuid are ignored.
		 */
		protected void addOrder( Order order ) {
			if ( (order != null) && (order.getOrderUuid() != null) ) {
				// Walks backwards so that remove(t) only shifts entries whose indices were already
				// visited.
				for ( int t = size() - 1; t >= 0; t-- ){
					Order value = get(t);
					if ( (value != null) && (value.getOrderUuid() != null) ) {
						if ( value.getOrderUuid().equals( order.getOrderUuid() ) ) {
							remove(t);
						}
					}
				}
				add(order);
			}
		}
	}

	protected String m_OrderUuid;
	protected Date m_DateCreated;
	protected Date m_DateUpdated;
	protected float m_TotalPrice;
	protected int m_TotalInYards;
	protected String m_StandUuid;
	protected String m_StandName;
	protected String m_StandMenuUuid;
	protected String serviceTypeName;
	protected String serviceTypeDisplayName;
	/**
	 * 1 for pickup and 2 for delivery, as used throughout this file; load sets it from
	 * service_type or, failing that, from usesQrCode.
	 */
	protected int m_VendorType;
	protected int m_ProductType;
	/**
	 * One of the State codes; after load, only setOrderProblemReported and setOrderCancelled
	 * change it.
	 */
	protected int m_OrderState;
	protected String m_RunnerPhotoUrl;
	protected String m_RunnerNumber;
	protected Date m_OrderVisibleUntil;
	protected Date m_ReportProblemVisibleAt;
	protected boolean m_OrderCancellable;
	protected boolean m_Modifyable;
	protected boolean submittable;
	protected boolean usesQrCode;
	protected String m_Email;
	protected String m_LastFour;
	protected String m_SurveyUrl;
	protected Date m_PaymentAuthorizedAt;
	protected Date m_PaymentSettledAt;
	protected Date m_PaymentVoidedAt;
	protected Date m_PaymentRefundedAt;
	protected Seat m_Seat;
	protected String qrCodeData;
	protected Item.List m_Items;
	protected ArrayList<String> serviceTypeSwitches;
	protected SubmissionResult m_SubmissionResult;
	
	protected Order() { }
	protected Order( JSONObject data ) {
		load(data);
	}
	
	public static Order fromJSON( JSONObject data ) {
		Order result = null;
		if ( data != null ) {
			result = new Order(data);
		}
		return result;
	}
	
	/**
	 * Reads each key with a default, so missing keys give null, 0 or false instead of failing;
	 * seat, line_items and order_submission_result stay null when absent, while
	 * service_type_switches defaults to an empty list.
	 */
	protected void load( JSONObject data ) {
		m_OrderUuid = Utils.JSON.optString(data, "uuid", null);
		m_DateCreated = Utils.JSON.optIsoDate(data, "created_at", null);
		m_DateUpdated = Utils.JSON.optIsoDate(data, "updated_at", null);
		m_TotalPrice = Utils.JSON.optFloat(data, "total", 0);
		m_TotalInYards = Utils.JSON.optInt(data, "total_in_yards", 0);
		m_StandUuid = Utils.JSON.optString(data, "stand_uuid", null);
		m_StandName = Utils.JSON.optString(data, "stand_name", null);
		m_StandMenuUuid = Utils.JSON.optString(data, "stand_menu_uuid", null);
		serviceTypeName = Utils.JSON.optString(data, "service_type", null);
		// Without a known service_type, the vendor type is derived from uses_qr_code below.
		m_VendorType = Stand.Type.fromString(serviceTypeName);
		serviceTypeDisplayName = Utils.JSON.optString(data, "service_type_display_name", null);
		m_ProductType = Product.Type.fromString( Utils.JSON.optString(data, "product_type", null) );
		m_OrderState = State.fromString( Utils.JSON.optString(data, "state", null) );

		m_OrderVisibleUntil = Utils.JSON.optIsoDate(data, "order_visible_until", null);
		m_ReportProblemVisibleAt = Utils.JSON.optIsoDate(data, "report_problem_visible_at", null);
		m_OrderCancellable = Utils.JSON.optBoolean(data, "cancellable", false);
		m_Modifyable = Utils.JSON.optBoolean(data, "can_modify", false);
		submittable = Utils.JSON.optBoolean(data, "user_can_submit", false);
		qrCodeData = Utils.JSON.optString(data, "qr_code_data", null);
		// Must be read before the vendor-type fallback on the next line, which depends on it.
		usesQrCode = Utils.JSON.optBoolean(data, "uses_qr_code", false);
		// Without one, QR code orders are pickup (1), all others delivery (2)
		if (m_VendorType == Stand.Type.Unknown) m_VendorType = usesQrCode ? 1 : 2;

		m_Email = Utils.JSON.optString(data, "email", null);
		m_LastFour = Utils.JSON.optString(data, "last_four", null);
		m_SurveyUrl = Utils.JSON.optString(data, "survey_url", null);

		m_PaymentAuthorizedAt = Utils.JSON.optIsoDate(data, "payment_authorized_at", null);
		m_PaymentSettledAt = Utils.JSON.optIsoDate(data, "payment_settled_at", null);
		m_PaymentVoidedAt = Utils.JSON.optIsoDate(data, "payment_voided_at", null);
		m_PaymentRefundedAt = Utils.JSON.optIsoDate(data, "payment_refunded_at", null);
		
		m_Seat = Seat.fromJSON( data.optJSONObject("seat") );
		m_Items = Item.List.fromJSON( data.optJSONArray("line_items") );
		serviceTypeSwitches = Utils.JSON.optStringList(data, "service_type_switches", new ArrayList<String>());
		m_SubmissionResult = Order.SubmissionResult.fromJSON( data.optJSONObject("order_submission_result") );
		m_RunnerNumber = Utils.JSON.optString(data, "runner_number", null);
		// A missing runner_photo_url falls back to a fixed image name instead of null.
		m_RunnerPhotoUrl = Utils.JSON.optString(data, "runner_photo_url", "event_sample_high.png");
	}
	
	public String getOrderUuid() {
		return m_OrderUuid;
	}
	public Date getDateCreated() {
		return m_DateCreated;
	}
	public Date getDateUpdated() {
		return m_DateUpdated;
	}
	public float getTotalPrice() {
		return m_TotalPrice;
	}
	public int getTotalInYards() {
		return m_TotalInYards;
	}
	public String getStandUuid() {
		return m_StandUuid;
	}
	public String getStandName() {
		return m_StandName;
	}
	public String getStandMenuUuid() {
		return m_StandMenuUuid;
	}
	public String getServiceTypeName() {
		return serviceTypeName;
	}
	public String getServiceTypeDisplayName() {
		return serviceTypeDisplayName;
	}
	public int getVendorType() {
		return m_VendorType;
	}
	public int getProductType() {
		return m_ProductType;
	}
	public int getOrderState() {
		return m_OrderState;
	}
	public String getRunnerPhotoUrl() {
		return m_RunnerPhotoUrl;
	}
	public String getRunnerNumber() {
		return m_RunnerNumber;
	}
	public Date getOrderVisibleUntil() {
		return m_OrderVisibleUntil;
	}
	public Date getReportProblemVisibleAt() {
		return m_ReportProblemVisibleAt;
	}
	public boolean getIsOrderCancellable() {
		return m_OrderCancellable;
	}
	public boolean isModifyable() {
		return m_Modifyable;
	}
	public boolean isSubmittable() {
		return submittable;
	}
	public boolean isUsesQrCode() {
		return usesQrCode;
	}
	public String getEmail() {
		return m_Email;
	}
	public String getLastFour() {
		return m_LastFour;
	}
	public String getSurveyUrl() {
		return m_SurveyUrl;
	}
	public String getQrCodeData() {
		return qrCodeData;
	}
	public Date getPaymentAuthorizedAt() {
		return m_PaymentAuthorizedAt;
	}
	public Date getPaymentSettledAt() {
		return m_PaymentSettledAt;
	}
	public Date getPaymentVoidedAt() {
		return m_PaymentVoidedAt;
	}
	public Date getPaymentRefundedAt() {
		return m_PaymentRefundedAt;
	}
	public Seat getSeat() {
		return m_Seat;
	}
	public Item.List getItems() {
		return m_Items;
	}
	public ArrayList<String> getServiceTypeSwitches() { return serviceTypeSwitches; }
	public SubmissionResult getSubmissionResult() {
		return m_SubmissionResult;
	}
	
	/**
	 * Open covers codes 0 through 6, Incomplete to Assigned; Unknown is neither open nor
	 * completed.
	 */
	public boolean isOpen() {
		return (m_OrderState != State.Unknown) && !isCompleted();
	}
	
	public boolean isInComplete() {
		return (m_OrderState == Order.State.Incomplete );
	}

	/**
	 * Includes every failure, cancellation and problem code, since these are numbered above
	 * Completed.
	 */
	public boolean isCompleted() {
		return (m_OrderState >= Order.State.Completed );
	}

	/**
	 * Codes 8 to 12, so OrderCancelled and ProblemReported also count as failed.
	 */
	public boolean isFailed() {
		return (m_OrderState > Order.State.Completed );
	}

	/**
	 * Covers codes from Unknown (-1) through Processing (4).
	 */
	public boolean isAssigned() {
		return (Order.State.Unknown <= m_OrderState) && (m_OrderState < Order.State.Bumped);
	}

	/**
	 * Only Completed and DeliveryFailed qualify; an order already in ProblemReported does not.
	 */
	public boolean isReportAProblem() {
		return (m_OrderState == Order.State.Completed) || (m_OrderState == Order.State.DeliveryFailed);
	}
	
	/**
	 * An order with no order_visible_until never expires; otherwise it expires once the current
	 * time passes that instant.
	 */
	public boolean isExpired() {
		boolean result = false;
		if ( m_OrderVisibleUntil != null ) {
			long now = System.currentTimeMillis();
			long vis = m_OrderVisibleUntil.getTime();
			if ( (m_OrderVisibleUntil != null) && (now > vis) ) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Needs a report_problem_visible_at time that has been reached and a state other than
	 * ProblemReported, so this returns false after setOrderProblemReported.
	 */
	public boolean canReportProblem() {
		boolean canReport = false;
		if ( (m_ReportProblemVisibleAt != null) && (m_OrderState != Order.State.ProblemReported) ) {
			long now = System.currentTimeMillis();
			long vis = m_ReportProblemVisibleAt.getTime();
			if ( (m_ReportProblemVisibleAt != null) && (vis <= now) ) {
				canReport = true;
			}
		}
		return canReport;
	}
	
	/**
	 * Only updates the in-memory state code, which makes canReportProblem return false from then
	 * on.
	 */
	public void setOrderProblemReported() {
		m_OrderState = Order.State.ProblemReported;
	}
	
	public void setOrderCancelled() {
		m_OrderState = Order.State.OrderCancelled;
	}
	
	/**
	 * Computes a fresh midnight cutoff on each call, while the list methods pass one shared cutoff
	 * instead.
	 */
	public boolean isToday() {
		return isToday( Utils.DateTime.midnightDate() );
	}
	/**
	 * An order counts as today when Utils.DateTime.compare of the cutoff against the creation date
	 * is zero or less.
	 */
	public boolean isToday( Date dateCriteria ) {
		return Utils.DateTime.compare(dateCriteria, m_DateCreated) <= 0;
	}
	
	/**
	 * Sums quantities of ordinary lines, skipping tax and delivery-fee lines: items of quantity 2
	 * and 1 plus a tax line give 3. Lines with other special types are still counted.
	 */
	public int getTotalQuantity() {
		int count = 0;
		if ( m_Items != null ) {
			for ( Item item : m_Items ) {
				if ( !item.isServiceFee() && !item.isTax() ) {
					count = count + item.getQuantity();
				}
			}
		}
		return count;
	}
	
	/**
	 * Adds no separator between host and path, so the host value must end with one: a host ending
	 * in a slash and stand abc give the host followed by order/abc.webp. Returns null without a
	 * stand uuid.
	 */
	public String getOrderImageUrl() {
		String result = null;
		Environments.Environment env = Environments.getInstance().getEnvironment();
		if ( m_StandUuid != null ) {    
			result = String.format("%sorder/%s.webp", env.getImageServerHost(), m_StandUuid);
		}
		return result;
	}
	/**
	 * Returns the price of the first tax line only, or 0 when there are no items or no tax line.
	 */
	public float getTax() {
		Item.List itemList = getItems();
		if (itemList != null) {
			for (Item item : itemList) {
				if (item.isTax()) {
					return item.getPrice();
				}
			}
		}
		return 0;
	}
}
