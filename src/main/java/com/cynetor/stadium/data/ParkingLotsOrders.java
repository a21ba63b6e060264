/*
 * Fetches the signed-in user's parking pass orders from the access host's "parking_pass_orders"
 * endpoint and holds them as a list of ParkingLotsOrder records. activate registers a User
 * listener that loads when an auth provider is present and clears otherwise; deactivate removes
 * that listener and clears. A load starts only when a host, an auth provider and a stored email
 * from Settings all exist; it tracks its request in m_Request, and didLoadPLOrders then sets the
 * status to Succeeded or Failed. Status 0 means never loaded or cleared, and clearPLOrders returns
 * to it.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.android.volley.Response;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingLotsOrders extends DataActivity {
	
	public static class List extends ArrayList<ParkingLotsOrder>
	{
		private static final long serialVersionUID = 1L;
		
		protected List() {}
		
		protected List(JSONArray list)
		{
			load(list);
		}
		
		public static List fromJSON(JSONArray list)
		{
			return list != null ? new List(list) : null;
		}
		
		public static List fromJSON(JSONObject data)
		{
			// Returns null, not an empty list, when the object lacks a "parking_pass_orders"
			// array.
			return data != null ? fromJSON(data.optJSONArray("parking_pass_orders")) : null;
		}
		
		protected void load(JSONArray list)
		{
			clear();
			// Entries that aren't JSON objects give null from optJSONObject and are skipped.
			for (int index = 0, count = list != null ? list.length() : 0; index < count; index++)
			{
				ParkingLotsOrder order = ParkingLotsOrder.fromJSON(list.optJSONObject(index));
				if (order != null)
					add(order);
			}
		}
		
	}
	
	public static class ParkingLotsOrder
	{
		
		protected String m_EventUUID;
		protected String m_EventName;
		protected String m_EventSiteName;
		protected String m_LotUUID;
		protected String m_LotName;
		protected String m_TMAcctId;
		protected String m_TMEmail;
		protected String m_BarCode;
		protected String m_OrderNum;
		protected String m_ParkingPassOrderUUID;
		protected String m_PriceCode;
		protected String m_RowName;
		protected String m_SeatNum;
		
		protected ParkingLotsOrder() {}
		
		protected ParkingLotsOrder(JSONObject data)
		{
			load(data);
		}
		
		protected static ParkingLotsOrder fromJSON(JSONObject data)
		{
			return data != null ? new ParkingLotsOrder(data) : null;
		}
		
		/**
		 * Reads event, lot and account fields from their nested objects, and the barcode, order
		 * number, order UUID, price code, row and seat from the top level.
		 */
		protected void load(JSONObject data)
		{
			JSONObject event = data.optJSONObject("event");
			m_EventUUID = Utils.JSON.optString(event, "event_uuid", null);
			m_EventName = Utils.JSON.optString(event, "name", null);
			m_EventSiteName = Utils.JSON.optString(event, "site_name", null);
			
			JSONObject lot = data.optJSONObject("lot");
			m_LotUUID = Utils.JSON.optString(lot, "lot_uuid", null);
			m_LotName = Utils.JSON.optString(lot, "name", null);
			
			JSONObject tm = data.optJSONObject("ticketmaster_account");
			m_TMAcctId = Utils.JSON.optString(tm, "acct_id", null);
			m_TMEmail = Utils.JSON.optString(tm, "email", null);
			
			m_BarCode = Utils.JSON.optString(data, "barcode", null);
			m_OrderNum = Utils.JSON.optString(data, "order_num", null);
			m_ParkingPassOrderUUID = Utils.JSON.optString(data, "parking_pass_order_uuid", null);
			m_PriceCode = Utils.JSON.optString(data, "price_code", null);
			m_RowName = Utils.JSON.optString(data, "row_name", null);
			m_SeatNum = Utils.JSON.optString(data, "seat_num", null);
		}
		
		public String getPriceCode() {
			return m_PriceCode;
		}

		public String getRowName() {
			return m_RowName;
		}

		public String getSeatNum() {
			return m_SeatNum;
		}

		public String getLotUUID() {
			return m_LotUUID;
		}

		public String getLotName() {
			return m_LotName;
		}

		public String getEventUUID() {
			return m_EventUUID;
		}

		public String getEventNam() {
			return m_EventName;
		}

		public String getEventSiteName() {
			return m_EventSiteName;
		}

		public String getTMAcctId() {
			return m_TMAcctId;
		}

		public String getTMEmail() {
			return m_TMEmail;
		}
		
		
	}
	
	public static class Status extends DataActivity.Status
	{
		public static final int Loading = 1;
		public static final int Succeeded = 2;
		public static final int Failed = 3;
	}
	
	protected static ParkingLotsOrders g_Instance = null;

	protected Http.JsonRequest m_Request;
	private User.Listener m_UserListener;
	
	private List m_List;

	public ParkingLotsOrders(Context context) {
		super(context);
		m_Request = null;
		m_List = null;

		// Runs on every user status change. A present auth provider triggers updatePLOrders, which
		// fetches only from status 0, and an absent one drops the request and the list.
		m_UserListener = new User.Listener() {
			@Override
			public void onStatusChanged() {
				if (User.getInstance().getUserAuthProvider() != null) {
					updatePLOrders();
				} else {
					clearPLOrders();
				}
			}
		};
	}

	public static ParkingLotsOrders initInstance(Context context) {
		g_Instance = new ParkingLotsOrders(context);
		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static ParkingLotsOrders getInstance() {
		return g_Instance;
	}
	
	@Override
	public void activate() {
		super.activate();
		User.getInstance().addListener(m_UserListener);
		updatePLOrders();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		User.getInstance().removeListener(m_UserListener);
		clearPLOrders();
	}

	@Override
	public void refresh() {
		super.refresh();
		refreshPLOrders();
	}

	@Override
	public void clear() {
		// clearPLOrders runs after the base clear, so the status ends at 0 and the next activation
		// or user change loads again.
		super.clear();
		clearPLOrders();
	}

	private void updatePLOrders() {
		// Starts a load only from status 0. Once the status is Loading, Succeeded or Failed, only
		// refresh or a clear allows another load, so a failed load isn't retried here.
		if (m_Status == 0) {
			loadPLOrders();
		}
	}

	private void refreshPLOrders() {
		// Skipped while a request is pending; otherwise this reloads even if orders are already
		// held.
		if (m_Request == null) {
			loadPLOrders();
		}
	}

	private void loadPLOrders() {
		String accessHost;
		Environments.Environment env = Environments.getInstance().getEnvironment();
		if (env != null) {
			accessHost = env.getAccessHost();
		} else {
			accessHost = null;
		}
		OAuth userAuth = User.getInstance().getUserAuthProvider();
		String ticketmasterUserEmail = Settings.getInstance() != null ? Settings.getInstance().getTicketmasterUserEmail() : null;

		// If any of the three is missing, nothing is sent and the status stays as it was.
		if (accessHost != null && userAuth != null && ticketmasterUserEmail != null) {
			if (m_Request != null) {
				m_Request.cancel();
			}

			String loadUrl = String.format("%sparking_pass_orders", accessHost);

			m_Request = new Http.JsonRequest(loadUrl, userAuth,
					new Response.Listener<Http.ObjectQueryResponse>() {
						@Override
						public void onResponse(Http.ObjectQueryResponse response) {
							didLoadPLOrders(response);
						}
					});

			Requests.getInstance().getQueue().add(m_Request);

			setStatus(ParkingLotsOrders.Status.Loading);
		}
	}

	private void didLoadPLOrders(Http.ObjectQueryResponse response) {
		m_Request = null;

		// With a response, the list is replaced by the parse, which is null when the body has no
		// orders array and so gives Failed. A null response keeps any earlier list and can still
		// give Succeeded.
		if (response != null) {
			m_List = List.fromJSON(response.getObject());
		}

		setStatus(m_List != null ? ParkingLotsOrders.Status.Succeeded : ParkingLotsOrders.Status.Failed);
	}

	private void clearPLOrders() {
		if (m_Request != null) {
			m_Request.cancel();
			m_Request = null;
		}
		m_List = null;
		m_Status = 0;
	}

	public List getOrders() {
		return m_List;
	}
}
