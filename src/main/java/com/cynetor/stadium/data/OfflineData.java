/*
 * Keeps the user's tickets, each paired with its game event, as one JSON string held by Settings,
 * so getTickets can rebuild them from that string alone. updateTickets serializes a ticket list
 * into an "offline_tickets" array and stores it, or stores null for a null or empty list.
 * getTickets parses that string back into OfflineTicket objects on every call, and hasTickets and
 * hasData build on that read.
 */
package com.cynetor.stadium.data;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineData
{
	private static OfflineData g_Instance = null;
	
	public class OfflineGameEvent extends GameEvents.GameEvent
	{
		public OfflineGameEvent(JSONObject data)
		{
			super (data);
		}
	}

	public class OfflineTicket extends Tickets.Ticket
	{
		private OfflineGameEvent m_OfflineGameEvent;
		
		public OfflineTicket(JSONObject data, OfflineGameEvent gameEvent)
		{
			super(data);
			m_OfflineGameEvent = gameEvent;
		}
		
		/**
		 * Returns the event saved with the ticket, so it needs no lookup.
		 */
		@Override
		public GameEvents.GameEvent getGameEvent()
		{
			return m_OfflineGameEvent;
		}
		
	}
	
	
	public OfflineData()
	{
	}
	
	public static OfflineData getInstance()
	{
		if (g_Instance == null)
		{
			g_Instance = new OfflineData();
		}
		return g_Instance;
	}

	public boolean hasData()
	{
		return hasTickets();
	}
	
	public boolean hasTickets()
	{
		ArrayList<OfflineTicket> tickets = getTickets();
		return tickets != null && tickets.size() > 0;
	}
	
	public void updateTickets(Tickets.List tickets)
	{
		StringBuilder jsonTickets = new StringBuilder();
		
		if (tickets == null || tickets.size() == 0) {
			jsonTickets = null;
		} else {
		
			jsonTickets.append("{ \"offline_tickets\":[");
			
	
			for (int i = 0; i < tickets.size(); ++i) {
				// Marks where this entry starts, so a ticket without an event can be cut back out.
				int entryStart = jsonTickets.length();
				
				jsonTickets.append("{");
				
				jsonTickets.append("\"ticket\":");	
				Tickets.Ticket ticket = tickets.get(i);
				jsonTickets.append(ticket.toJSONString());
				
				jsonTickets.append(", ");
				
				jsonTickets.append("\"game_event\":");
				GameEvents.GameEvent ge = null;
				// GameEvents is asked by UUID first; the ticket's own event is used only if that
				// finds none.
				String eventUuid = ticket.getEventUuid();
				if (eventUuid != null) {
					ge = GameEvents.getInstance().getEvent(eventUuid);
				}
				if (ge == null) {
					ge = ticket.getGameEvent();
				}
				if (ge == null) {
					// Without its event the ticket cannot be rebuilt, so it is not stored.
					jsonTickets.setLength(entryStart);
					continue;
				}
				String geString = ge.toJSONString();
				jsonTickets.append(geString);
				jsonTickets.append("}");
				
				if (i < tickets.size() - 1) {
					jsonTickets.append(",");
				}
			}
	
			// Drops a trailing comma left when the last tickets were skipped. If all were skipped,
			// the text ends at "[", so an empty array is stored, which getTickets reads as null.
			if (jsonTickets.charAt(jsonTickets.length() - 1) == ',') {
				jsonTickets.setLength(jsonTickets.length() - 1);
			}
			jsonTickets.append(" ]}");
		} 
	
		Settings.getInstance().setTickets(jsonTickets != null ? jsonTickets.toString() : null);
		
	}
	
	public ArrayList<OfflineTicket> getTickets()
	{	
		String ticketsJson = Settings.getInstance().getTickets();
		
		ArrayList<OfflineTicket> list = null;
		
		if (ticketsJson == null) {
			return null;
		}
		
		try
		{
			JSONObject jsonObject = JSONObjectInstrumentation.init(ticketsJson);
			JSONArray jsonArr = jsonObject.getJSONArray("offline_tickets");
			
			list = new ArrayList<OfflineTicket>();
			for (int i = 0; i < jsonArr.length(); i++) {
				// A non-object entry, or one lacking either key, throws, and the catch then
				// discards the whole list, not just that entry.
				JSONObject jsonOfflineTicket = (JSONObject) jsonArr.get(i);
				JSONObject ticket = jsonOfflineTicket.getJSONObject("ticket");
				JSONObject gameEvent = jsonOfflineTicket.getJSONObject("game_event");
				
				OfflineGameEvent oge = new OfflineGameEvent(gameEvent);
				OfflineTicket ot = new OfflineTicket(ticket, oge);
				list.add(ot);
			}
			
			if (list.size() > 0) {
				return list;
			}
			
		}
		catch (Exception e)
		{
			return null;
		}
		
		return null;

	}
	
}
