/*
 * Loads, for the signed-in user, a list of event UUID strings from the access host's "events"
 * endpoint and exposes it with counts. A User listener registered in activate and removed in
 * deactivate loads the list when an auth provider appears and drops it when the provider goes. One
 * request at a time is tracked in m_Request, and its response lands in didLoad, which sets the
 * status to Succeeded or Failed. The shared instance exists only between initInstance and
 * clearInstance.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.android.volley.Response;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingLots extends DataActivity
{
	
	public static class List extends ArrayList<String> {
		private static final long serialVersionUID = 1L;
		
	}
	
	public static class Status extends DataActivity.Status
	{
		/**
		 * The status starts at 0, which clear restores; these values mark the load's progress.
		 */
		public static final int Loading = 1;
		public static final int Succeeded = 2;
		public static final int Failed = 3;
	}
	
	protected static ParkingLots g_Instance = null;
	
	protected Http.JsonRequest m_Request;
	protected List m_List;
	
	protected User.Listener m_UserListener;
	
	public ParkingLots(Context context)
	{
		super(context);
		m_List = null;
	    m_Request = null;
	    
		m_UserListener = new User.Listener() {
			
			@Override
			public void onStatusChanged()
			{
				if (User.getInstance().getUserAuthProvider()!= null) {
					updateAvailableEvents();
				} else {
					clearAvailableEvents();
				}
			}
		};
	}
	
	@Override
	public void activate() {
		super.activate();
		User.getInstance().addListener(m_UserListener);
		updateAvailableEvents();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		User.getInstance().removeListener(m_UserListener);
		clearAvailableEvents();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		refreshAvailableEvents();
	}
	
	@Override
	public void clear()
	{
		clearAvailableEvents();
		m_Status = 0;
		super.clear();
	}
	
	/**
	 * Unlike updateAvailableEvents, this reloads even when a list is already held; only an
	 * in-flight request blocks it.
	 */
	public void refreshAvailableEvents() 
	{
		if (m_Request == null && canLoadAvailableEvents())
		{
			loadAvailableEvents();
		}
	}
	
	private void updateAvailableEvents() 
	{
		// Loads only once: while a list is held or a request is pending, activation and user
		// changes don't fetch again.
		if (m_List == null && m_Request == null && canLoadAvailableEvents())
		{
			loadAvailableEvents();
		}
	}
	
	private void clearAvailableEvents()
	{
		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}
		if (m_List != null)
		{
			m_List.clear();
			m_List = null;
		}
	}
	
	public void removeAvailEvent(String eventUUID) {	
		if (eventUUID != null && m_List != null)
		{
			m_List.remove(eventUUID);
			// Listeners are notified even when the UUID was not in the list; only its first
			// occurrence is removed.
			notifyListenersOnUiThread("onStatusChanged");
		}
	}
	
	private boolean canLoadAvailableEvents() 
	{
		return User.getInstance().getUserAuthProvider() != null;
	}
	
	private void loadAvailableEvents()
	{
		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}
		
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String accessHost = env != null ? env.getAccessHost() : null;
		OAuth userAuth = User.getInstance().getUserAuthProvider();

		String loadUrl = String.format("%sevents", accessHost);
		m_Request = new Http.JsonRequest(loadUrl, userAuth, new Response.Listener<Http.ObjectQueryResponse>()
		{
			@Override
			public void onResponse(Http.ObjectQueryResponse response) {
				didLoad(response);
			}
		});
		
		Requests.getInstance().getQueue().add(m_Request);
		setStatus(Status.Loading);
	}
	    
	private void didLoad(Http.ObjectQueryResponse response)
	{
		m_Request = null;
		
		JSONObject jo;
		JSONArray ja;
		
		List events = null;
		if (response != null && (jo = response.getObject()) != null && (ja = jo.optJSONArray("event_uuids")) != null)
		{
			events = new List();
			for (int i = 0; i < ja.length(); i++) {
				try {
					events.add(ja.getString(i));
				} catch (JSONException e) {
					
				}
			}
		}
		
		// A response without an "event_uuids" array keeps the previous list, so the status can
		// still read Succeeded after a failed reload.
		if (events != null) {
			m_List = events;
		}
		
		setStatus(m_List != null ? Status.Succeeded : Status.Failed);
	}
	
	public int getLotsCount() {
		List lots = getList();
		return lots != null ? lots.size() : 0;
	}
	
	public int getLotsCount(String eventUUID){
		List lots = getList();
		int count=0;
		if (lots == null) {
			return count;
		}
		
		for (int i=0; i<lots.size(); i++) {
			String lot = lots.get(i);
			// Matching ignores case, so each entry equal to eventUUID apart from case adds one.
			if (lot.compareToIgnoreCase(eventUUID) == 0) {
				count++;
			}
		}
				
		return count;
	}
	
	public List getList() {
		return m_List;
	}
	
	public static ParkingLots initInstance(Context context)
	{
		// Each call replaces the shared instance.
		g_Instance = new ParkingLots(context);
		return g_Instance;
	}
	
	public static void clearInstance()
	{
		g_Instance = null;
	}
	
	public static ParkingLots getInstance()
	{
		return g_Instance;
	}
	
	
	
}
