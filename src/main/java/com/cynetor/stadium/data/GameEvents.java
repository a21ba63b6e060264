/*
 * Holds the stadium's game event schedule for the app. It fetches it from a search host with the
 * user's OAuth credentials and turns each search hit into a GameEvent. load sends one request at a
 * time, didLoad replaces the list and sets the status, and user status changes trigger a first
 * load. Lookups run over the sorted list, and a single shared instance is handed out through
 * initInstance and getInstance.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.android.volley.Response;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameEvents extends DataActivity {

//GameEvent(Class & List)

	public static class Status extends DataActivity.Status {
		public static final int Loading = 1;
		public static final int Succeeded = 2;
		public static final int Failed = 3;
	}

	/**
	 * One event parsed from a search hit's _source object, with its dates and its teams or logos
	 * worked out once in the constructor.
	 */
	public static class GameEvent { 

		protected String m_EventUUID; 
		protected String m_EventType; 
		protected String m_EventName; 
		protected String m_ShortName; 
		protected String m_EventHeader; 
		protected String m_EventFooter; 
		protected String m_TimeZone; 
		protected String m_DateString; 
		protected String m_TimeString; 
		protected String m_PremiumGatesOpen;
		protected String m_LotsOpen;
		protected String m_GatesOpen;
		protected Date m_EventDateUTC;
		protected Date m_EventDate;
		protected String m_GameId; 
		protected String m_ParkId; 
		private String m_AwayLogo; 
 		private String m_AwayName; 
		private String m_HomeLogo; 
		protected Game.Team m_AwayTeam; 
		protected Game.Team m_HomeTeam; 
		protected String m_UrlAwayTeamLogo; 
		protected String m_UrlHomeTeamLogo; 


		public GameEvent() { 
			
		} 
		
		/**
		 * Absent keys become null rather than empty strings, so every later check tests for null.
		 */
		public GameEvent(JSONObject json) { 
			
			m_EventUUID = json.optString("event_uuid",null); 
			m_EventType = json.optString("event_type",null); 
			m_EventName = json.optString("name",null); 
			m_ShortName = json.optString("short_name",null); 
			m_EventHeader = json.optString("header",null); 
			m_EventFooter = json.optString("footer",null); 
			m_TimeZone = json.optString("time_zone",null); 
			m_DateString = json.optString("date",null); 
			m_TimeString = json.optString("time",null); 
			m_PremiumGatesOpen = json.optString("premium_gates_open", null);
			m_LotsOpen = json.optString("lots_open", null);
			m_GatesOpen = json.optString("gates_open", null);
			String _utcDateString = json.optString("utc_datetime",null);
			if (_utcDateString!=null) {
				// The UTC timestamp is parsed separately and is the one getTimeToGameEvent
				// prefers.
				m_EventDateUTC = Utils.DateTime.parseDate(_utcDateString, "yyyy-MM-dd HH:mm:ss", "UTC");
			}
			m_EventDate = null; 
			if (m_DateString != null) { 
				// The two date formats are tried in order, and the second is used only if the
				// first yields null.
				if (m_EventDate==null) m_EventDate = Utils.DateTime.parseDate(m_DateString, "yyyy-MM-dd"); 
				if (m_EventDate==null) m_EventDate = Utils.DateTime.parseDate(m_DateString, "MMMM dd yyyy"); 
			} 
			// The time string becomes a millisecond offset added to the parsed day, so an offset
			// of 3,600,000 moves the day's start to one hour later.
			long _GameLength = Utils.DateTime.getTimeFromString(m_TimeString); 
			if(_GameLength > 0 && m_EventDate != null) { 
				m_EventDate = Utils.DateTime.addMillisToDate(m_EventDate, (int)_GameLength); 
			}else { 
				// The warning is logged whenever no offset is added, either because the date is
				// missing or because the time gave zero or less.
				CyneTorLog.w(this, "Game Event don't have date " + "m_EventDate" + m_EventDate + " : m_DateString = " + m_DateString); 
			} 
			m_GameId = json.optString("ticketmaster_game_event_name",null); 
			m_ParkId = json.optString("ticketmaster_parking_event_name",null); 
			m_AwayLogo = json.optString("away_logo",null); 
			m_AwayName = json.optString("away_name",null); 
			m_HomeLogo = json.optString("home_logo",null); 
			
			// The away team is looked up by abbreviation first and by name second.
			m_AwayTeam = Game.Team.fromAbbr(m_AwayLogo); 
			if (m_AwayTeam==null) m_AwayTeam = Game.Team.fromName(m_AwayName); 
			// A known away team gets a fixed home team and leaves both logo URL fields null, so
			// isSingleLogo then depends only on m_EventType being set.
			if (m_AwayTeam!=null) {
				m_HomeTeam = Game.Team.fromAbbr("SF");
				if (m_HomeTeam==null) m_HomeTeam = Game.Team.fromName("49ers");
			}
			else {
				m_HomeTeam = null;
				// With no known team, the raw logo strings are kept as URLs for display.
				m_UrlAwayTeamLogo = m_AwayLogo;
				m_UrlHomeTeamLogo = m_HomeLogo;
			}
		} 
		
		public String getEventUUID() { 
			return m_EventUUID;
		} 
		
		public String getEventType() { 
			return m_EventType;
		} 
		
		public String getEventName() { 
			return m_EventName;
		} 
		
		public String getShortName() { 
			return m_ShortName;
		} 
		
		public String getEventHeader() { 
			return m_EventHeader;
		} 
		
		public String getEventFooter() { 
			return m_EventFooter;
		} 
		
		public String getTimeZone() { 
			return m_TimeZone;
		} 
		
		public String getDateString() { 
			return m_DateString;
		} 
		
		public String getTimeString() { 
			// TBD is shown as an empty string, but toJSONString still writes the raw value.
			if ( m_TimeString != null && m_TimeString.equals("TBD") ) {
				return "";
			}			
			return m_TimeString;
		}
		
		public String getGameId() { 
			return m_GameId;
		} 
		
		public String getParkId() { 
			return m_ParkId;
		}
		
		public Game.Team getHomeTeam() { 
			return m_HomeTeam;
		}
		
		public Game.Team getAwayTeam() { 
			return m_AwayTeam;
		}
		public String getUrlHomeTeamLogo() { 
			return m_UrlHomeTeamLogo;
		}
		
		public String getUrlAwayTeamLogo() { 
			return m_UrlAwayTeamLogo;
		}
		
		public Date getEventDate() { 
			return m_EventDate;
		}
		
		public Date getEventDateUTC() { 
			return m_EventDateUTC;
		}
		
		public String getPremiumGatesOpen() {
			return m_PremiumGatesOpen;
		}
		
		public String getLotsOpen() {
			return m_LotsOpen;
		}
		
		public String getGatesOpen() {
			return m_GatesOpen;
		}
		
		public boolean isUpcomming() {
			Date _eventDate = getEventDate();
			Date _midnightDate = Utils.DateTime.midnightDate();
			// An event counts as upcoming from the midnight value onward, so one earlier on the
			// same day still qualifies.
			return (_eventDate!=null && _midnightDate!=null && !_eventDate.before(_midnightDate));
		}
		
		public boolean isSingleLogo() {
			// Two logos are shown only when both URLs are non-empty and differ, ignoring case.
			return (m_EventType!=null && 
					(
							m_UrlHomeTeamLogo==null || m_UrlHomeTeamLogo.length() < 1 ||
							m_UrlAwayTeamLogo==null || m_UrlAwayTeamLogo.length() < 1 ||
							m_UrlAwayTeamLogo.compareToIgnoreCase(m_UrlHomeTeamLogo)==0
					)
			);	
		}
		
		public boolean isNFL() {
			return (m_EventType!=null && m_EventType.compareToIgnoreCase("NFL")==0);
		}
		
		public boolean isSoccer() {
			return (m_EventType!=null && m_EventType.compareToIgnoreCase("Soccer")==0);
		}
		
		public boolean isFootball() {
			return (m_EventType!=null && m_EventType.compareToIgnoreCase("Football")==0);
		}
		
		/**
		 * Returns milliseconds until the event, which is negative once it has passed, or -1 when
		 * neither date parsed.
		 */
		public long getTimeToGameEvent() {
			long _millisTill = -1;
			if (m_EventDateUTC!=null) {
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				long _millisNow = c.getTimeInMillis();
				_millisTill = m_EventDateUTC.getTime() - _millisNow;
			}
			else if (m_EventDate!=null) {
				_millisTill = m_EventDate.getTime()-(new Date()).getTime();
			}
			return _millisTill;
		}
		
		public String toJSONString() {	
			JSONObject o = new JSONObject(); 
			// Each put has its own try so one failure doesn't drop the later keys, and nulls
			// become JSONObject.NULL so every key stays present.
			try { o.put("event_uuid", (m_EventUUID !=null) ? m_EventUUID : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("event_type", (m_EventType !=null) ? m_EventType : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("name", (m_EventName !=null) ? m_EventName : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("short_name", (m_ShortName !=null) ? m_ShortName : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("header", (m_EventHeader !=null) ? m_EventHeader : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("footer", (m_EventFooter !=null) ? m_EventFooter : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("time_zone", (m_TimeZone !=null) ? m_TimeZone : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("date", (m_DateString !=null) ? m_DateString : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("time", (m_TimeString !=null) ? m_TimeString : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("premium_gates_open", (m_PremiumGatesOpen !=null) ? m_PremiumGatesOpen : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("lots_open", (m_LotsOpen !=null) ? m_LotsOpen : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("gates_open", (m_GatesOpen !=null) ? m_GatesOpen : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("ticketmaster_game_event_name", (m_GameId !=null) ? m_GameId : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("ticketmaster_parking_event_name", (m_ParkId !=null) ? m_ParkId : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("away_logo", (m_AwayLogo !=null) ? m_AwayLogo : JSONObject.NULL);} catch (Exception e) {}			 
			try { o.put("away_name", (m_AwayName !=null) ? m_AwayName : JSONObject.NULL);} catch (Exception e) {}			 
			// Only the raw input keys are written, so passing this JSON back to the constructor
			// rebuilds the dates and teams.
			try { o.put("home_logo", (m_HomeLogo !=null) ? m_HomeLogo : JSONObject.NULL);} catch (Exception e) {}			 
			return (!(o instanceof JSONObject))?o.toString():JSONObjectInstrumentation.toString(o); 
		}			 
	} 
	
	/**
	 * Events from one search response, kept in the order set by the date comparison at the end of
	 * load.
	 */
	public static class List extends ArrayList<GameEvent> {
		private static final long serialVersionUID = 1L;
		
		public List(JSONObject json) {
			load(json);
		}
		
		public static List fromJSON(JSONObject json) {
			// A null response gives a null list, which didLoad reports as Failed, while a response
			// with no hits gives an empty list.
			return (json!=null) ? new List(json) : null;
		}
		
		public void load(JSONObject json) {
			// Walks hits.hits[i]._source, and entries without a _source object are skipped.
			JSONObject _hits = (json!=null) ? json.optJSONObject("hits") : null;
			JSONArray _array = (_hits!=null) ? _hits.optJSONArray("hits") : null;
			int _length = (_array!=null) ? _array.length() : 0;
			for( int i = 0; i < _length; i++ ) {
				JSONObject _object = _array.optJSONObject(i);
				JSONObject _source = (_object!=null) ? _object.optJSONObject("_source") : null;
				if (_source!=null) {
					GameEvent _env = new GameEvent(_source);
					add(_env);
				}
			}
			// The list is sorted by event date after parsing, and getNextEvent relies on this
			// order.
			java.util.Collections.sort(this, new Comparator<GameEvent>() { 
				@Override 
				public int compare(GameEvent arg0, GameEvent arg1) { 
					 return Utils.DateTime.compare(arg0.getEventDate(), arg1.getEventDate()); 
				} 
			}); 
		}			
	}

//GameEvents	
	
	protected static GameEvents g_Instance = null;
	
	protected User.Listener m_UserListener;
	
	protected Http.JsonRequest m_Request;
	protected List m_List;

	/**
	 * The listener starts a load only while m_Status is 0, which none of the three codes above
	 * uses.
	 */
	public GameEvents(Context context) {
		super(context);
		m_Request = null;
		m_List = null;

		m_UserListener = new User.Listener() {
			@Override
			public void onStatusChanged() {
				if (m_Status == 0) {
					load();
				}
			}
		};
	}

	@Override
	public void activate() {
		super.activate();
		User.getInstance().addListener(m_UserListener);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		User.getInstance().removeListener(m_UserListener);
	}

	@Override
	public void refresh() {
		super.refresh();
		// No new load starts while a request is still pending.
		if (m_Request==null)
			load();
	}

	@Override
	public void onResume() {
		super.onResume();
		resume();
	}

	@Override
	public void clear() {
		super.clear();
	}

	protected void load() {
		// Needs both a search host and an auth provider, and without either nothing is sent and
		// the status stays unchanged.
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String path = (env!=null) ? env.getESClusterHost() : null;
		OAuth auth = User.getInstance().getUserAuthProvider();
		if (path!=null && auth!=null) {
			// A pending request is cancelled first, so only the newest response reaches didLoad.
			if (m_Request!=null) m_Request.cancel();
			// The size parameter caps one fetch at 100 hits.
			String url = String.format("%sevent/levis/_search/?size=100", path);
			m_Request = new Http.JsonRequest(url, auth, new Response.Listener<Http.ObjectQueryResponse>() {
				@Override				
				public void onResponse(Http.ObjectQueryResponse response) { 
					didLoad(response); 
				}
			});
			Requests.getInstance().getQueue().add(m_Request);
			setStatus(Status.Loading);
		}
	}

	protected void didLoad(Http.ObjectQueryResponse response) {
		// Clearing the request lets refresh start a new load.
		m_Request = null;
		m_List = List.fromJSON((response!=null) ? response.getObject() : null);
		setStatus((m_List!=null) ? Status.Succeeded : Status.Failed);
	}

	protected void resume() {
		load();
	}
	
	public List getList() {
		return m_List;
	}
	
	/**
	 * Returns the first upcoming event in list order, or null when there is no list or no upcoming
	 * event.
	 */
	public GameEvent getNextEvent() {
		GameEvent _nextEvent = null;
		if (m_List!=null) {
			for(GameEvent e : m_List) {
				if (e.isUpcomming()) {
					_nextEvent = e;
					break;
				}
			}
		}
		return _nextEvent;
	}

	/**
	 * The UUID match ignores case, and events without a UUID are skipped.
	 */
	public GameEvent getEvent(String event_uuid) {
		GameEvent _game_event = null;
		if (m_List!=null) {
			for(GameEvent e : m_List) {
				if (e.getEventUUID()!=null && e.getEventUUID().compareToIgnoreCase(event_uuid)==0) {
					_game_event = e;
					break;
				}
			}
		}
		return _game_event;
	}
	
	/**
	 * Replaces any earlier instance, and getInstance returns null until this runs or after
	 * clearInstance.
	 */
	public static GameEvents initInstance(Context context) {
		g_Instance = new GameEvents(context);
		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}
	
	public static GameEvents getInstance() {
		return g_Instance;
	}
}
