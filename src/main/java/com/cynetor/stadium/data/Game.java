/*
 * Keeps the live state of one game and the model types that parse its JSON. On start, once the
 * user has an ID, it opens a WebSocket to the notify host and loads each auto-load section over
 * HTTP from the game host. Every payload, whether an HTTP body or a socket message, goes through
 * acknowledgeData, which picks a Loadable by the payload's first top-level key. That Loadable
 * rebuilds a model field or routes a server notice, then tells listeners by event name. The nested
 * static classes turn JSON into teams, players, plays, drives, periods, video feeds and summaries;
 * several of them reach back through the static instance, so initInstance must run before they are
 * used.
 */
package com.cynetor.stadium.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The singleton is replaced on each initInstance call and read through getInstance;
 * Team.ensureTeams and Player.isPlayerType both rely on it being set.
 */
@SuppressLint("DefaultLocale")
public class Game extends DataActivity implements WebSocket.Listener  {
	//
	// globals
	//
	protected static Game g_Instance = null;

	/**
	 * Each of these five fields is replaced as a whole object by the matching Loadable when a
	 * payload for its key arrives, so readers see either the old object or the new one.
	 */
	protected	  GameInfo		m_GameInfo = null;
	protected	  GameSummary	m_Summary = null;
	protected	  GameSummary2	m_Summary2 = null;
	protected	  Clock      	m_Clock = null;
	protected	  Plays			m_RecentPlays = null;

	/**
	 * Null means stopped: start only opens a socket while this is null, and exit sets it back to
	 * null before disconnecting.
	 */
	protected WebSocket			 m_WebSocket;
	/**
	 * Holds a SocketStatus constant, not a Status constant; updateStatus turns it into the overall
	 * load status.
	 */
	protected int				 m_WebSocketStatus;

	/**
	 * Runs checkStartup whenever the user's status changes, so a socket held back for lack of a
	 * user ID opens as soon as the ID appears. It is registered only between activate and
	 * deactivate.
	 */
	protected User.Listener m_UserListener = new User.Listener() {
		@Override
		public void onStatusChanged() {
			checkStartup();
		}
	};

	/**
	 * Built lazily on the first getType call and kept for the life of this object.
	 */
	Map<String, PlayerType> m_PlayerTypes = null;

	/**
	 * Listener events are dispatched to this class, whose method names match the event strings
	 * used throughout this file.
	 */
	@Override
	protected Class<Game.Listener> getListenerClass() {
		return Game.Listener.class;
	}

	//
	// lifetime
	//
	public Game(Context context) {
		super(context);
		// Fills m_LoadMap once, so dispatch and loadAll have their handlers before any socket or
		// HTTP traffic starts.
		initLoadable();

	}

	//
	// properties
	//
	public GameInfo getGameInfo() {
		return m_GameInfo;
	}

    public GameSummary getSummary() {
    	return m_Summary;
    }

    public GameSummary2 getSummary2() {
    	return m_Summary2;
    }

    public Clock getClock() {
    	return m_Clock;
    }

    public Plays getRecentPlays() {
    	return m_RecentPlays;
    }

    public String getLiveVideoUrl() {
    	// Null until a game_info payload has been loaded, and again after a reset message clears
    	// the data.
    	return (m_GameInfo != null) ? m_GameInfo.getLiveVideoUrl() : null;
    }

    public String getRedzoneVideoUrl() {
    	return (m_GameInfo != null) ? m_GameInfo.getRedzoneVideoUrl() : null;
    }

    public String getVideoUrl(String name) {
    	return (m_GameInfo != null) ? m_GameInfo.getVideoUrl(name) : null;
    }

	public String getCurrentStateSummary(){
		return "";
	}

	public Team getHomeTeam() {
		return (m_GameInfo != null) ? m_GameInfo.getHomeTeam() : null;
	}

	public Team getVisitingTeam() {
		return (m_GameInfo != null) ? m_GameInfo.getVisitingTeam() : null;
	}

	public Phase getPhase() {
		// With no summary loaded yet, the game is reported as Pregame rather than Unknown.
		return (m_Summary != null) ? m_Summary.getPhase() : Phase.Pregame;
	}

	//
	// methods - app lifecycle
	//
	public void activate() {
		super.activate();
		// Pairs with the removal in deactivate so user status changes reach this object only while
		// it is active.
		User.getInstance().addListener(m_UserListener);
	}

	public void deactivate() {
		super.deactivate();
		User.getInstance().removeListener(m_UserListener);
	}

	public void refresh(){
		super.refresh();
		// Re-requests every auto-load section even when the socket is already open; refresh does
		// not reopen the socket.
		loadAll();
	}

	public void clear() {
		super.clear();
		// Clearing closes the socket but keeps the loaded game data; ClearData is what empties the
		// fields.
		exit();
	}

	public void onStart() {
		super.onStart();
		// Starting is deferred to checkStartup so nothing connects until a user ID exists.
		checkStartup();
	}

	public void onStop() {
		super.onStop();
		// Stopping only closes the socket; loaded data stays for the next start.
		exit();
	}

	public void onPause() {
		super.onPause();
		pause();
	}

	public void onResume() {
		super.onResume();
		resume();
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	protected void checkStartup() {
		// The user ID is required because onConnect sends it as the first socket message.
		if(User.getInstance().getUserUUID() != null) {
			start();
		}
	}

	/**
	 * Opens the notification socket and loads all auto-load sections, but only if no socket exists
	 * yet. If the environment gives no notify host, the sections still load, but m_WebSocket stays
	 * null, so a later start loads them again and isStarted stays false.
	 */
	public void start() {
		CyneTorLog.d(this, "Data start");
		if(m_WebSocket == null) {
			String notifyurl = makeNotifyUrl("ws");
			if (notifyurl != null) {
				// Set before connect so listeners and updateStatus report Connecting while the
				// handshake runs.
				m_WebSocketStatus = SocketStatus.Connecting;
				m_WebSocket = new WebSocket(URI.create(notifyurl), this, null);
				m_WebSocket.connect();
				notifyListenersOnUiThread("onSocketStatusChanged");
				updateStatus();
			}
			loadAll();
			updateStatus();
		}
	}

	public void exit() {
		CyneTorLog.d(this, "Data Exit");
		// The field is cleared before disconnect so that onDisconnect's reConnect, and any pending
		// reconnect timer, find it null and do not reconnect.
		if(m_WebSocket != null) {
			WebSocket tmp = m_WebSocket;
			m_WebSocket = null;
			tmp.disconnect();
			// Reset to Unknown so updateStatus no longer counts the socket as loading, connected
			// or failed.
			m_WebSocketStatus = SocketStatus.Unknown;
		}
	}

	public void pause() {
		CyneTorLog.d(this, "Data pause");
	}

	public void resume() {
		CyneTorLog.d(this, "Data resume");
	}

	//
	// methods
	//
	public void	 ClearData() {
		CyneTorLog.d(this, "Clear data");

		// Only these four fields are cleared; m_Clock and the socket keep their state.
		m_GameInfo = null;
		m_Summary = null;
		m_Summary2 = null;
    	m_RecentPlays = null;
	}

	public boolean isStarted() {
		// Tells whether a socket exists, not whether it is connected; use getSocketStatus for
		// that.
		return m_WebSocket != null;
	}

	//
	// static methods - globals management
	//
	public static Game initInstance(Context context) {
		// Each call makes a new instance and drops the old one without stopping it, so call exit
		// on the old instance first if it was started.
		g_Instance = new Game(context);
		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static Game getInstance() {
		return g_Instance;
	}

	//
	// helper methods - loadable
	//
	private abstract class Loadable {
		/**
		 * m_AutoLoad marks a Loadable as a section fetched by loadAll and counted by updateStatus.
		 * The ones without it only handle pushed control messages. m_Status holds a Status
		 * constant for the last HTTP load.
		 */
		public boolean	m_AutoLoad = false;
		public int		m_Status = 0;

		public Loadable(boolean value) {
			m_AutoLoad = value;
		}

		public abstract void load(JSONObject obj, Object param) throws JSONException;
	}

	/**
	 * Keys are the top-level JSON keys that acknowledgeData dispatches on, and also the URL
	 * suffixes loadData requests.
	 */
	Map<String, Loadable> m_LoadMap = new HashMap<String, Loadable>();
	/**
	 * The isEmpty guard makes this safe to call twice without replacing handlers. Handlers for
	 * reset, update and request react to socket control messages. The others rebuild one model
	 * field from the payload under the same key and fire the matching change event.
	 */
	private	void initLoadable() {
		if(m_LoadMap.isEmpty()) {
			// A reset payload clears the game data and fires every change event, so all screens
			// reload from empty state.
			m_LoadMap.put("reset", this.new Loadable(false) {
				@Override
				public void load(JSONObject obj, Object param) {
					ClearData();
					notifyListenersOnUiThread("onGameChanged");
					notifyListenersOnUiThread("onDrivesChanged");
					notifyListenersOnUiThread("onRecentPlaysChanged");
					notifyListenersOnUiThread("onHighlightsChanged");
				}
			});
			m_LoadMap.put("update", this.new Loadable(false) {
				@Override
				public void load(JSONObject obj, Object param) {
					checkUpdate(obj);
				}
			});
			m_LoadMap.put("request", this.new Loadable(false) {
				@Override
				public void load(JSONObject obj, Object param) {
					checkRequest(obj);
				}
			});
			m_LoadMap.put(GameInfo.getName(), this.new Loadable(true) {
				@Override
				public void load(JSONObject obj, Object param) {
					// optJSONObject gives null when the key is absent or not an object;
					// GameInfo.load then fails inside its own try block and leaves every field
					// null.
					m_GameInfo = new GameInfo(obj.optJSONObject(GameInfo.getName()));
					notifyListenersOnUiThread("onGameChanged");
				}
			});
			m_LoadMap.put(Clock.getName(), this.new Loadable(true) {
				@Override
				public void load(JSONObject obj, Object param) {
					m_Clock = new Clock(obj.optJSONObject(Clock.getName()));
					notifyListenersOnUiThread("onClockChanged");
				}
			});
			m_LoadMap.put(GameSummary.getName(), this.new Loadable(true) {
				@Override
				public void load(JSONObject obj, Object param) {
					m_Summary = new GameSummary(obj.optJSONObject(GameSummary.getName()));
                                        notifyListenersOnUiThread("onGameChanged");
				}

			});

			// Handles both the recent_plays key and, through the fallback in acknowledgeData, a
			// top-level Plays key. The list always comes from the Plays array, which is empty when
			// that array is absent.
			m_LoadMap.put(Plays.getRecentPlaysName(), this.new Loadable(true) {
				@Override
				public void load(JSONObject obj, Object param) {
					JSONArray playList = obj.optJSONArray("Plays");
					m_RecentPlays = new Plays(playList);
					String event = "onRecentPlaysChanged";
					// refreshData passes its client data here as param. For example, a
					// play_in_progress notice refreshes recent plays with param
					// "onPlayInProgress", so listeners get onPlayInProgress instead of
					// onRecentPlaysChanged.
					if(param != null && param instanceof  String) {
						event = (String)param;
					}
					notifyListenersOnUiThread(event);
				}
			});
			m_LoadMap.put(GameSummary2.getName(), this.new Loadable(true) {
				@Override
				public void load(JSONObject obj, Object param) {
					m_Summary2 = new GameSummary2(obj.optJSONObject(GameSummary2.getName()));
					notifyListenersOnUiThread("onGameChanged");
				}

			});
		}
	}

	/**
	 * Requests each section flagged m_AutoLoad: game_info, clock, game_summary, recent_plays and
	 * game_summary2. loadData then returns early for clock, which arrives only through pushed
	 * messages.
	 */
	protected void loadAll() {
		for(Map.Entry<String, Loadable> e : m_LoadMap.entrySet()) {
			if(e.getValue().m_AutoLoad) {
				loadData(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Routes an update notice. A payload with a resource names something outside game data, and is
	 * handled by firing one event and returning even if game_data is also present. Otherwise a
	 * game_data value names a section to refresh or an event to fire. Unknown resources fire
	 * nothing.
	 */
	protected void checkUpdate(JSONObject obj) {
		JSONObject update = obj.optJSONObject("update");
		if(update != null) {
			/*
			 {
			 	"update":{
			 		"resource": "orders"
			 	}
			 }
			 */
			if(update.has("resource")){
				String resource = update.optString("resource");
				if(resource != null){
					if(resource.compareToIgnoreCase("orders") == 0) {
						notifyListenersOnUiThread("onOrdersUpdated");
					} else if(resource.compareToIgnoreCase("tickets") == 0) {
						notifyListenersOnUiThread("onTicketsChanged");
					} else if(resource.compareToIgnoreCase("ui_config") == 0) {
						notifyListenersOnUiThread("onUIConfigUpdated");
					}else if(resource.compareToIgnoreCase("environment") == 0) {
						notifyListenersOnUiThread("onEnvironmentUpdated");
					}else if(resource.compareToIgnoreCase("navigation") == 0) {
						// Only the nested data object reaches listeners, not the whole update.
						notifyListenersOnUiThread("onNavigationRequest", update.optJSONObject("data"));
					} else if(resource.compareToIgnoreCase("user_location") == 0) {
						notifyListenersOnUiThread("onUserLocationChanged", update);
					}
				}
				return;
			}


			/*
			 game_data update messages.
			 */
			/*
			{
				"update":{
					"game_data": "highlights"
				}
			}
			 */

			else if(update.has("game_data")) {
				String game_data = Utils.JSON.optString(update, "game_data", null);
				GameServerUpdateTypes t = null;
				// valueOf matches names exactly, with case. An unknown name throws
				// IllegalArgumentException, and a missing value throws NullPointerException; both
				// end the method here without notifying anyone.
				try {
					t = GameServerUpdateTypes.valueOf(GameServerUpdateTypes.class, game_data);
				}
				catch (Exception e) {
					return;
				}
				// home_players and visiting_players are valid names but fall to the default branch
				// and do nothing.
				switch (t){
					case play_in_progress:
						refreshData(Plays.getRecentPlaysName(), "onPlayInProgress");
						break;
					case recent_plays:
						refreshData(Plays.getRecentPlaysName());
						break;
					case highlights:
						notifyListenersOnUiThread("onHighlightsChanged");
						break;
					case roster:
						notifyListenersOnUiThread("onRosterChanged");
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Handles server requests for data from the device. A user_location request fires
	 * onRequestLocation; a beacon_strength request passes the whole request object to listeners.
	 * Any other resource is ignored.
	 */
	protected void checkRequest(JSONObject obj){
		JSONObject request = obj.optJSONObject("request");
		if(request != null && request.has("resource")) {
			String resource = request.optString("resource");
			if(resource != null){
				if(resource.compareToIgnoreCase("user_location") == 0) {
					notifyListenersOnUiThread("onRequestLocation");
				}else if(resource.compareToIgnoreCase("beacon_strength") == 0) {
					notifyListenersOnUiThread("onRequestBeaconStrength", request);
				}
			}
		}
	}

	//
	// methods - data loading
	//
	public void loadData(String token, Loadable loadable){
		// Fetches one section over HTTP and records progress in the Loadable: Failed at once when
		// no URL can be built, Loading while the request is queued. didLoadData records the final
		// result. The clock token returns before any status change, so its m_Status stays at its
		// initial value.
		if(token.compareToIgnoreCase("clock") == 0){
			// the clock is not loaded over http
			return;
		}

		String url = makeUrl(token);
		if((url == null) || (url.length() == 0)) {
			loadable.m_Status = Status.Failed;
			return;
		}

		loadable.m_Status = Status.Loading;
		Http.JsonRequest	request = new Http.JsonRequest(
									makeUrl(token), null,
									new Response.Listener<Http.ObjectQueryResponse>() {
										@Override public void onResponse(Http.ObjectQueryResponse response) {
											didLoadData(response);
										}
									});

		// The token travels with the request so didLoadData can find which Loadable to update,
		// since the response body's own key may differ.
		request.setClientData(token);
		Requests.getInstance().getQueue().add(request);
	}
	/**
	 * A response counts as success only for code 200 with a parsed object. The body is dispatched
	 * by its own first key through acknowledgeData, while the status is recorded against the
	 * requested token. Example: a 404 for game_summary sets that Loadable to Failed and dispatches
	 * nothing.
	 */
	protected void didLoadData(Http.ObjectQueryResponse response) {
		JSONObject obj = null;
		if(response.getResponseCode() == 200) {
			obj = response.getObject();
		}
		if(obj != null) {
			acknowledgeData(obj);
		}
		String key = (String) response.getRequest().getClientData();
		Loadable loadable = m_LoadMap.get(key);
		if(loadable != null) {
			loadable.m_Status = (obj != null) ? Status.Succeeded : Status.Failed;
			updateStatus();
		}
	}
	public void refreshData(String token) {
		refreshData(token, null);
	}
	/**
	 * Unlike loadData, this never touches a Loadable's status, so a refresh cannot change the
	 * overall load status. clientData, such as an event name, is handed on to the Loadable's load
	 * as its param.
	 */
	public void refreshData(String token, Object clientData) {
		Http.JsonRequest	request = new Http.JsonRequest(
									makeUrl(token), null,
									new Response.Listener<Http.ObjectQueryResponse>() {
										@Override public void onResponse(Http.ObjectQueryResponse response) {
											didRefreshData(response);
										}
									});

		request.setClientData(clientData);
		Requests.getInstance().getQueue().add(request);
	}
	/**
	 * Non-200 responses and empty bodies are dropped without notice.
	 */
	protected void didRefreshData(Http.ObjectQueryResponse response) {
		JSONObject obj = null;
		if(response.getResponseCode() == 200) {
			obj = response.getObject();
		}
		if(obj != null) {
			acknowledgeData(obj, response.getRequest().getClientData());
		}
	}
	/**
	 * Works out the overall status. Auto-load sections add only to loading; a section's Succeeded
	 * or Failed state does not count. The socket adds to loading while Connecting or Reconnecting,
	 * to succeeded when Connected, and to failed when Failed. Failed beats Loading, which beats
	 * Succeeded. Example: socket Connected and recent_plays still loading gives Loading; once it
	 * finishes, Succeeded. If no counter is above zero, for instance with the socket Unknown and
	 * nothing loading, the status is left unchanged.
	 */
	protected void updateStatus() {
		int loading = 0, succeeded = 0, failed = 0;

		for(Loadable loadable : m_LoadMap.values()) {
			if(loadable.m_AutoLoad) {
				switch(loadable.m_Status) {
				case Status.Failed:
					break;
				case Status.Loading:
					loading++;
					break;
				case Status.Succeeded:
					break;
				}
			}
		}
		switch(m_WebSocketStatus) {
		case SocketStatus.Connecting:
			loading++;
			break;
		case SocketStatus.Connected:
			succeeded++;
			break;
		case SocketStatus.Failed:
			failed++;
			break;
		case SocketStatus.Reconnecting:
			loading++;
			break;
		}
		if(failed > 0) {
			setStatus( Status.Failed);
		} else if(loading > 0) {
			setStatus( Status.Loading);
		} else if(succeeded > 0) {
			setStatus( Status.Succeeded);
		}
	}
	protected String acknowledgeData(JSONObject obj) {
		return acknowledgeData(obj, null);
	}
	/**
	 * Dispatches a payload by the first key its iterator yields, so a payload with several
	 * top-level keys is handled under one of them only. The synchronized block keeps two payloads
	 * from running Loadables at the same time. Any exception a Loadable throws is swallowed, and
	 * the key is still returned. The return is null for an empty object.
	 */
	protected String acknowledgeData(JSONObject obj, Object clientData) {
		String token = null;
		synchronized(this) {
			try {
				@SuppressWarnings("unchecked")
				Iterator<String>	it = obj.keys();
				if(it.hasNext()) {
					token = it.next();
				}
				if(token != null) {
					CyneTorLog.d(this, String.format("Got key: %s", token));
					Loadable loadable = m_LoadMap.get(token);
					// A bare Plays key has no handler of its own, so it falls back to the
					// recent_plays Loadable.
					if((loadable == null) && token.equalsIgnoreCase("Plays")) {
						loadable = m_LoadMap.get(Plays.getRecentPlaysName());
					}
					if(loadable != null) {
						loadable.load(obj, clientData);
					}
				}
			} catch(Exception e) {
			}
			
			return token;
		}
	}

	//
	// WebSocket
	//
	public int getSocketStatus() {
		return m_WebSocketStatus;
	}
	/**
	 * Waits 5000 ms, then reconnects the same socket object if exit has not cleared it in the
	 * meantime. No timer is scheduled when the socket is already gone.
	 */
	protected void reConnect() {
		CyneTorLog.d(this, "Try websocket reconnect");
		if(m_WebSocket != null) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The Timer is one-shot; cancelling it inside the task lets its thread end
					// after this run.
					timer.cancel();
					// A local copy is used because exit may null the field on another thread
					// between the check and the connect call.
					WebSocket ws = m_WebSocket;
					if(ws != null) {
						m_WebSocketStatus = SocketStatus.Reconnecting;
						ws.connect();
						notifyListenersOnUiThread("onSocketStatusChanged");
						updateStatus();
					}
				}
			}, 5000);
		}
	}
	/**
	 * Sends ClientId followed by the user ID as the first message, so the server can tie the
	 * socket to this user, then marks the socket Connected. The null check skips all of this when
	 * exit ran while the connection was opening.
	 */
	@Override public void onConnect() {
		if(m_WebSocket != null) {
			String cid = User.getInstance().getUserUUID();
			if(cid != null) {
				m_WebSocket.send("ClientId=" + cid);
			}
			m_WebSocketStatus = SocketStatus.Connected;
			notifyListenersOnUiThread("onSocketStatusChanged");
			updateStatus();
		}
	}
	@Override
	public void onMessage(String message) {
		try {
			acknowledgeData(JSONObjectInstrumentation.init(message));
		} catch (Exception e) {
		}
	}

	@Override
	public void onMessage(byte[] data) {
	}

	@Override
	public void onDisconnect(int code, String reason) {
		reConnect();
	}

	@Override
	public void onError(Exception error) {
		reConnect();
	}

	//
	// helper methods
	//

	public static String formatClock(String clock) {
		// Pads bare seconds into a clock display; other lengths pass through. Examples: "5"
		// becomes " :05", "42" becomes " :42", and "12:34" stays as it is; null stays null.
		if(clock == null) {
			clock = null;
		} else {
			int s = clock.length();
			if(s == 1){
				clock = " :0" + clock;
			} else if(s == 2) {
				clock = " :" + clock;
			}
		}
		return clock;
	}

	//
	// maps a position code to its unit; unknown codes count as special teams
	//
	public PlayerType getType(String code) {
		// Matching is exact and case-sensitive, and any code not in the table, including an empty
		// string or null, maps to SpecialTeams. Example: "qb" gives SpecialTeams while "QB" gives
		// Offence.
		if(m_PlayerTypes == null) {
			m_PlayerTypes = new HashMap<String, PlayerType>();
			m_PlayerTypes.put("C", PlayerType.Offence);
			m_PlayerTypes.put("G", PlayerType.Offence);
			m_PlayerTypes.put("T", PlayerType.Offence);
			m_PlayerTypes.put("QB", PlayerType.Offence);
			m_PlayerTypes.put("RB", PlayerType.Offence);
			m_PlayerTypes.put("FB", PlayerType.Offence);
			m_PlayerTypes.put("TE", PlayerType.Offence);
			m_PlayerTypes.put("WR", PlayerType.Offence);
			m_PlayerTypes.put("DT", PlayerType.Defence);
			m_PlayerTypes.put("DE", PlayerType.Defence);
			m_PlayerTypes.put("MLB", PlayerType.Defence);
			m_PlayerTypes.put("OLB", PlayerType.Defence);
			m_PlayerTypes.put("LB", PlayerType.Defence);
			m_PlayerTypes.put("CB", PlayerType.Defence);
			m_PlayerTypes.put("S", PlayerType.Defence);
			m_PlayerTypes.put("K", PlayerType.SpecialTeams);
			m_PlayerTypes.put("H", PlayerType.SpecialTeams);
			m_PlayerTypes.put("LS", PlayerType.SpecialTeams);
			m_PlayerTypes.put("P", PlayerType.SpecialTeams);
			m_PlayerTypes.put("KOS", PlayerType.SpecialTeams);
			m_PlayerTypes.put("PR", PlayerType.SpecialTeams);
			m_PlayerTypes.put("KR", PlayerType.SpecialTeams);
		}
		return m_PlayerTypes.containsKey(code) ? m_PlayerTypes.get(code) : PlayerType.SpecialTeams;
	}

	//
	// Roster object (holds two lists of players)
	//
	public static class Roster {
		/**
		 * Both lists are null until load runs, and stay null if it fails before they are built.
		 */
		protected Players	m_HomePlayers = null;
		protected Players	m_VisitingPlayers = null;

		//
		// static methods
		//
		public static String getName() {
			return "roster";
		}
		public static String getUrl() {
			return makeUrl(getName());
		}

		//
		// lifetime
		//
		public Roster() {
		}
		public Roster(JSONObject data) {
			load(data);
		}

		//
		// properties
		//
		public Players getHomeTeam() {
			return m_HomePlayers;
		}
		public Players getVisitingTeam() {
			return m_VisitingPlayers;
		}

		//
		// methods
		//
		public void load(JSONObject data) {
			// Each list is sorted by the players' number value via Player.compareTo. Any
			// exception, such as a null data object, is swallowed and leaves the fields as far as
			// they got.
			try {
				m_HomePlayers = new Players(data.optJSONArray("home_players"));
				m_VisitingPlayers = new Players(data.optJSONArray("visiting_players"));

				Collections.sort(m_HomePlayers);
				Collections.sort(m_VisitingPlayers);
			} catch(Exception e) {
			}
		}
	}

    /**
     * Like the other list classes here, load clears the list first, so reloading replaces content.
     * Array entries that are not JSON objects are skipped, and a null array gives an empty list.
     */
    public static class Players extends ArrayList<Player> {
		private static final long serialVersionUID = 1L;

		//
    	// static methods
    	//
		public static String getUrl(boolean home) {
			return Game.makeUrl(home ? "home_players" : "visiting_players");
		}

		//
    	// lifetime
    	//
	    public Players() {
	    }
	    public Players(JSONArray array) {
	    	load(array);
	    }

	    //
	    // methods
	    //
	    public void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new Player(object));
	    		}
	    	}
	    }
    }

    /**
     * Holds one roster entry. Players compare by a number value that load derives from the jersey
     * number string, so sorting puts them in numeric order.
     */
    public static class Player implements Comparable<Player> {
    	//
    	// instance data
    	//
    	protected String m_Name;
    	protected PlayerStatus m_Status;
    	protected String m_Key;

    	protected String m_FirstName;
    	protected String m_LastName;
    	protected String m_Jersey;
    	protected String m_Position;
    	protected String m_Height;
    	protected String m_Weigth;
    	protected String m_BirthDate;
    	protected String m_College;
    	protected String m_HeadShot;
    	protected String m_Number;
    	protected int	 m_NumberValue;
    	protected String m_Experience;
    	protected String m_PlayerLink;

    	protected String m_esbId;
    	protected String m_ShortBio;
    	protected String m_LongBio;

    	//
    	// lifetime
    	//
    	public Player() {
    	}

    	public Player(JSONObject object) {
    		load(object);
    	}

    	//
    	// properties
    	//
    	public String getFirstName() {
    		return m_FirstName;
    	}

    	public String getLastName() {
    		return m_LastName;
    	}
    	public String getName() {
    		return m_Name;
    	}
    	public String getNumber() {
    		return m_Number;
    	}
    	public String getPosition() {
    		return m_Position;
    	}
    	public PlayerStatus getStatus() {
    		return m_Status;
    	}
    	public String getKey() {
    		return m_Key;
    	}
    	public String getHeight(){
    		return m_Height;
    	}
    	public String getWeigth(){
    		return m_Weigth;
    	}
    	public String getHeadShot(){
    		return m_HeadShot;
    	}
    	public String getShortBio(){
    		return m_ShortBio;
    	}
    	public String getLongBio(){
    		return m_LongBio;
    	}
    	public String getJersey(){
    		return m_Jersey;
    	}
    	public String getCollege(){
    		return m_College;
    	}
    	public String getEsbId(){
    		return m_esbId;
    	}
    	public String getBirthDate(){
    		return m_BirthDate;
    	}
    	public String getExperience() {
    		return m_Experience;
    	}
    	public String getPlayerLink() {
    		return m_PlayerLink;
    	}

    	/**
    	 * Parses the birth date as MM/dd/yyyy and subtracts years, minus one if this year's
    	 * birthday has not come yet. Example: year difference 30, birthday month June, current
    	 * month March gives 29. Strings of four characters or fewer give 0. Calendar months are
    	 * zero-based on both sides, so the comparison still holds.
    	 */
    	public int getAge() {
    		String birt = getBirthDate();
    		if((birt != null) && (birt.length() > 4)) {
    			Date bday = Utils.DateTime.parseDate(birt, "MM/dd/yyyy");

    			GregorianCalendar cal = new GregorianCalendar();
    			int y = cal.get(Calendar.YEAR);
    			int m = cal.get(Calendar.MONTH);
    			int d = cal.get(Calendar.DAY_OF_MONTH);
    			cal.setTime(bday);
    			int y_ = cal.get(Calendar.YEAR);
    			int m_ = cal.get(Calendar.MONTH);
    			int d_ = cal.get(Calendar.DAY_OF_MONTH);
    			return y - y_ - ((m < m_) || ((m == m_) && (d < d_)) ? 1 : 0);
    		}
    		return 0;
    	}

    	//
    	// methods
    	//
    	public boolean isPlayerType(PlayerType type) {
    		// A position may hold two codes split by a slash, and the player matches if either
    		// half maps to the type. Example: "DE/OLB" matches Defence on the first half, while
    		// "K/P" never matches Offence. With no position at all, the player counts only as
    		// SpecialTeams. Mapping goes through the singleton, so initInstance must have run.
    		if((m_Position != null) && (m_Position.length() > 0)) {
    			String position = "";

    			int t = m_Position.indexOf('/');
    			if(t >= 0) {
    				position = m_Position.substring(0, t);
    			} else {
    				position = m_Position;
    			}
    			if(Game.getInstance().getType(position) == type) {
    				return true;
    			}
    			if(t >= 0) {
    				position = m_Position.substring(t + 1);
    				if(Game.getInstance().getType(position) == type) {
    					return true;
    				}
    			}
    		} else {
    			if(type == PlayerType.SpecialTeams) {
    				return true;
    			}
    		}
    		return false;
    	}
    	/**
    	 * A null object leaves every field untouched. The camel-case keys near the end are read
    	 * after first and last, so whatever those later calls return replaces the values read
    	 * first.
    	 */
    	public void load(JSONObject object) {
    		if(object != null) {
    			this.m_FirstName = Utils.JSON.optString(object, "first", null);
    			this.m_LastName = Utils.JSON.optString(object, "last", null);
    			this.m_Name = Utils.JSON.optString(object, "name", null);
    			this.m_Number = Utils.JSON.optString(object, "number", null);
    			this.m_Position = Utils.JSON.optString(object, "position", null);
    			// Only the first character of status is used, matched with case. Example:
    			// "Started" gives 'S' and so Started, while "started" gives Unknown.
    			m_Status = PlayerStatus.Unknown;
    			String status = Utils.JSON.optString(object, "status", null);
    			if((status != null) && (status.length() > 0)) {
    				m_Status = PlayerStatus.forValue(status.charAt(0));
    			}
    			this.m_Key = Utils.JSON.optString(object, "key", null);
    			this.m_Height = Utils.JSON.optString(object, "height", null);
    			this.m_Weigth = Utils.JSON.optString(object, "weight", null);
    			this.m_HeadShot = Utils.JSON.optString(object, "headshot", null);

    			//normalize the number into a sortable value
    			m_NumberValue = 0;

    			// Each non-digit adds one and the digits form the tens. Example: "12A" gives 120 +
    			// 1 = 121, so it sorts right after "12" (120) and before "13" (130). "7" gives 70.
    			// A digit run too long for an int makes parseInt throw NumberFormatException out
    			// of load.
    			if ((m_Number != null) && (m_Number.length() > 0)) {
    				StringBuilder str = new StringBuilder();
    				for (int i=0; i<m_Number.length(); i++) {
    					char c = m_Number.charAt(i);
    					if (c >= '0' && c <= '9') {
    						str.append(c);
    					}
    					else {
    						m_NumberValue++;
    					}
    				}
    				if (str.length() > 0) {
    					m_NumberValue += (10 * Integer.parseInt(str.toString()));
    				}
    			}

    			this.m_LastName = Utils.JSON.optString(object, "lastName", null);
    			this.m_ShortBio = Utils.JSON.optString(object, "shortBio", null);
    			this.m_LongBio = Utils.JSON.optString(object, "longBio", null);
    			this.m_FirstName = Utils.JSON.optString(object, "firstName", null);
    			this.m_Jersey = Utils.JSON.optString(object, "jersey", null);
    			this.m_College = Utils.JSON.optString(object, "college", null);
    			this.m_esbId = Utils.JSON.optString(object, "esbId", null);
    			this.m_BirthDate = Utils.JSON.optString(object, "birthdate", null);
    			this.m_Experience = Utils.JSON.optString(object, "experience", null);
    			this.m_PlayerLink = Utils.JSON.optString(object, "playerLink", null);
    		}
    	}

		/**
		 * Compares only the number value, so players with the same number value compare equal
		 * regardless of name.
		 */
		@Override
		public int compareTo(Player other) {
			if(m_NumberValue < other.m_NumberValue) {
				return -1;
			} else if(m_NumberValue > other.m_NumberValue) {
				return 1;
			} else {
				return 0;
			}
		}
    }
    //
    //	Postion Type
    //
    public enum PlayerType {
    	Offence,
    	Defence,
    	SpecialTeams;
    }
    // 
    // Player Status
    //
    public enum PlayerStatus {
    	/**
    	 * Each status has one character code, matched by forValue. Unknown uses the null
    	 * character, so forValue also returns it for any code not listed.
    	 */
    	Unknown(null, '\0'),
    	Substitute("Substitute", 'P'),
    	ActiveNotPlaying("Active No Playing", 'X'),
    	Injured("Injured", 'I'),
    	Inactive("Inactive", 'N'),
    	InjuredReserve("Injured Reserve", 'R'),
    	Started("Started", 'S');

    	private String  stringValue;
    	private char 	chValue;

    	private PlayerStatus(String toString, char value) {
    		stringValue = toString;
    		chValue = value;
    	}

    	/**
    	 * Linear scan over the six known codes; no match gives Unknown.
    	 */
    	public static PlayerStatus forValue(char value) {
    		for(PlayerStatus e : PlayerStatus.values()) {
    			if(e.toChar() == value) {
    				return e;
    			}
    		}
    		return Unknown;
    	}

    	public char toChar() {
    		return chValue;
    	}
    	@Override public String toString() {
    		return stringValue;
    	}
    }

    public static class VideoFeeds extends ArrayList<VideoFeed> {
		private static final long serialVersionUID = 1L;

		//
    	// lifetime
    	//
	    public VideoFeeds() {
	    }
	    public VideoFeeds(JSONArray array) {
	    	load(array);
	    }

	    //
	    // methods
	    //
	    public void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new VideoFeed(object));
	    		}
	    	}
	    }
    }
    
    /**
     * Holds one camera or stream. m_VideoLinks lists other cameras shown together when this feed
     * is a multi view, and Play.setMultiVideoFeed may fill it after load.
     */
    public static class VideoFeed {
    	protected String	m_Guid;
    	protected String	m_Name;
    	protected String 	m_Description;
    	protected String	m_VideoUrl;
    	protected String	m_ThumbUrl;
    	protected int		m_Delay;
    	
    	protected VideoLinks	m_VideoLinks;

        public VideoFeed() {
    	}
    	public VideoFeed(JSONObject object) {
    		load(object);
    	}
    	
    	public String getGuid() {
    		return m_Guid;
    	}
    	public String getName() {
    		return m_Name;
    	}
    	public String getDescription() {
    		return m_Description;
    	}
    	public String getVideoUrl() {
    		return m_VideoUrl;
    	}
    	public String getThumbUrl() {
    		return m_ThumbUrl;
    	}
    	public int getDelay() {
        	return m_Delay;
    	}
    	public VideoLinks getVideoLinks() {
    		return m_VideoLinks;
    	}
    	
    	/**
    	 * m_VideoLinks is set only by a load with a non-null object, or by Play.setMultiVideoFeed,
    	 * so a feed built with the empty constructor has none.
    	 */
    	public boolean isMulti() {
    		return m_VideoLinks.size() > 0;
    	}
    	
    	public void load(JSONObject obj) {
    		if(obj != null) {
				m_Guid = Utils.JSON.optString(obj, "camera_guid", null);
				m_Name = Utils.JSON.optString(obj, "name", null);
    			m_Description = Utils.JSON.optString(obj, "description", null);
    			// The url key wins whenever present, even if video_url is also given.
    			if(obj.has("url")){
    				m_VideoUrl = Utils.JSON.optString(obj, "url", null);
    			}else {
    				m_VideoUrl = Utils.JSON.optString(obj, "video_url", null);
    			}

				m_ThumbUrl = Utils.JSON.optString(obj, "thumb_url", null);
				
    			m_Delay = obj.optInt("delay", 0);
    			
	    		m_VideoLinks = new VideoLinks(obj.optJSONArray("links"));

    			// Feeds without a camera_guid use their name as the guid, so multi-view links can
    			// still refer to them.
    			if(m_Guid == null) {
    				m_Guid = m_Name;
    			}
    		}
    	}
    }
    
    /**
     * Holds only a camera guid, which refers to a VideoFeed in the same play.
     */
    public static class VideoLink {
    	protected String	m_Guid;

        public VideoLink() {
    	}
    	public VideoLink(JSONObject object) {
    		load(object);
    	}

    	public String getGuid() {
    		return m_Guid;
    	}
    	
    	public void load(JSONObject obj) {
    		if(obj != null) {
				m_Guid = Utils.JSON.optString(obj, "camera_guid", null);
    		}
    	}
    }
    
    public static class VideoLinks extends ArrayList<VideoLink> {
		private static final long serialVersionUID = 951707116212940404L;

	    //
    	// lifetime
    	//
	    public VideoLinks() {
	    }
	    public VideoLinks(JSONArray array) {
	    	load(array);
	    }

	    //
	    // methods
	    //
	    public void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new VideoLink(object));
	    		}
	    	}
	    }
    }
    
    //
	// GameInfo object
	//
	public static class GameInfo {
		//
		// instance data
		//
		protected String		eventUuid;
		/**
		 * Type defaults to nfl when the payload omits it.
		 */
		protected String		eventType;
		protected VideoFeeds	liveVideo;
    	protected Team       	homeTeam;
    	protected Team       	visitingTeam;

    	//
    	// static methods
    	//
		public static String getName() {
			return "game_info";
		}
		public static String getUrl() {
			return makeUrl(getName());
		}

		//
		// lifetime
		//
		public GameInfo(JSONObject data) {
			load(data);
		}

		//
		// methods
		//

		private void load(JSONObject data) {
	        // Exceptions, including a null data object, are swallowed, so any field not yet
	        // reached stays null.
	        try {
                this.eventUuid = data.optString("event_guid");
				this.eventType = data.optString("type", "nfl");

                this.homeTeam = Team.optTeam(data, "home");
                this.visitingTeam = Team.optTeam(data, "visiting");

				// Team.load always sets the home flag to true, so both teams are set here from the
				// key they came under.
				if (this.homeTeam != null)
					this.homeTeam.setHomeTeam(true);

				if (this.visitingTeam != null)
					this.visitingTeam.setHomeTeam(false);

				this.liveVideo = new VideoFeeds(data.optJSONArray("live_video"));
			}
	        catch (Exception ex) {
	        }
		}

		//
		// properties
		//
		public String getEventUuid() {
			return eventUuid;
		}
		public String getEventType() {
			return eventType;
		}
		public Team getHomeTeam() {
			return homeTeam;
		}
		public Team getVisitingTeam() {
			return visitingTeam;
		}
		public VideoFeeds getLiveVideo() {
			return liveVideo;
		}
		public String getRedzoneVideoUrl() {
			return getVideoUrl("redzone");
		}
		public String getLiveVideoUrl() {
			return getVideoUrl("live");
		}
		/**
		 * Returns the URL of the first live feed whose name equals the given name, ignoring case,
		 * or null if none matches. Example: "LIVE" finds a feed named "live".
		 */
		public String getVideoUrl(String name) {
			String result = null;
			if(name != null) {
				if((liveVideo != null) && (liveVideo.size() > 0)) {
					for(int f = 0; f < liveVideo.size(); f++) {
						if(name.equalsIgnoreCase(liveVideo.get(f).getName())) {
							result = liveVideo.get(f).getVideoUrl();
							break;
						}
					}
				}
			}
			return result;
		}
	}

    //
	// Team object
	//
	public static class Team {
		/**
		 * The team table is built once from a raw resource and shared by all instances. Logos are
		 * cached per abbreviation and kept as long as the class is loaded.
		 */
		private static Map<String, Team>	m_Teams = null;
		private static Map<String, Bitmap>	m_Logos = new HashMap<String, Bitmap>();

		protected int			m_Id;
		protected String		m_Abbreviation;
		protected String		m_Name;
		protected String		m_FullName;
		protected String		m_City;
		protected int			m_Color;
		protected boolean		m_HomeTeam;

		//
		// static methods
		//
		public static Team optTeam(JSONObject data, String token) {
			// Returns null when the key is missing or JSON null, or when the team object has no
			// abbreviation, so callers can treat null as no team.
			if(!data.isNull(token)) {
				Team    t = new Team(data.optJSONObject(token));
				if(t.getAbbreviation() != null) {
					return(t);
				}
			}
			return(null);
		}
		/**
		 * The lookup key is uppercased, so it finds only teams whose abbreviation is stored in
		 * uppercase in the resource.
		 */
		public static Team fromAbbr(String abbr) {
			ensureTeams();
			return((abbr != null) && (m_Teams != null) ? m_Teams.get(abbr.toUpperCase()) : null);
		}
		/**
		 * Linear search by short name, ignoring case; returns the first match or null.
		 */
		public static Team fromName(String name) {
			ensureTeams();
			if((name != null) && (m_Teams != null)) {
				for(Map.Entry<String, Team> e : m_Teams.entrySet()) {
					Team t = e.getValue();
					if(Utils.Str.equalsIgnoringCase(t.getName(), name)) {
						return(t);
					}
				}
			}
			return(null);
		}
		/**
		 * Two null teams are not equal; otherwise teams match only by abbreviation.
		 */
		public static boolean isEqual(Team t1, Team t2) {
			return((t1 != null) && (t2 != null) && Utils.Str.equals(t1.getAbbreviation(), t2.getAbbreviation()));
		}

		//
		// lifetime
		//
		public Team() {
		}
		public Team(JSONObject data) {
			load(data);
		}

		//
		// properties
		//
		public int getId() {
			return(m_Id);
		}
		public String getAbbreviation() {
			return(m_Abbreviation);
		}
		public String getName() {
			return(m_Name);
		}
		public String getFullName() {
			return(m_FullName);
		}
		public String getCity() {
			return(m_City);
		}
		public int getColor() {
			return(m_Color);
		}
		public boolean getHomeTeam() {
			return(m_HomeTeam);
		}
		public void setHomeTeam(boolean state) {
			m_HomeTeam = state;
		}
		/**
		 * Looks up a drawable named team_logo_ plus the lowercase abbreviation. getIdentifier
		 * returns 0 when no such drawable exists, and decoding failures are swallowed. Only
		 * successful decodes are cached, so a missing logo is looked up again on each call.
		 */
		public Bitmap getLogo(Context context) {
			String   abbr = getAbbreviation();
			Bitmap	logo = null;
			if((abbr != null) && !abbr.isEmpty()) {
				logo = m_Logos.get(abbr);
				if(logo == null) {
					try {
						logo = Utils.Image.decodeBitmapFromResource(
									context.getResources(),
									context.getResources().getIdentifier(String.format("team_logo_%s", abbr.toLowerCase()), "drawable", context.getPackageName()));
					} catch(Exception e) {
					}
					if(logo != null) {
						m_Logos.put(abbr, logo);
					}
				}
			}
			return(logo);
		}

		public static Map<String, Team> getTeams() {
			ensureTeams();
			return m_Teams;
		}
		//
		// methods
		//
		protected static void ensureTeams() {
			// Loads the team list from the raw teams resource on first use. The map is created
			// before loading, so if the resource is missing or not a JSON array it stays empty and
			// is never loaded again. Entries without an abbreviation are skipped, and a later
			// entry with the same abbreviation replaces an earlier one.
			if(m_Teams == null) {
				m_Teams = new HashMap<String, Team>();

				// Needs the Game singleton for its context, so initInstance must run before any
				// team lookup.
				Object obj = Utils.JSON.loadFromResource(Game.getInstance().getContext(), R.raw.teams);
				JSONArray teams = ((obj != null) && (obj instanceof JSONArray)) ? (JSONArray)obj : null;

				if(teams != null) {
					JSONObject    t;
					Team    tea;

					for(int i = 0; i < teams.length(); i++) {
						t = teams.optJSONObject(i);
						tea = new Team(t);
						if(tea.getAbbreviation() != null) {
							m_Teams.put(tea.getAbbreviation(), tea);
						}
					}
				}
			}
		}

		public void load(JSONObject data) {
			if(data != null) {
				this.m_Id = data.optInt("id", 0);
				this.m_Abbreviation = Utils.JSON.optString(data, "abbreviation", null);
				this.m_Name = Utils.JSON.optString(data, "name", null);
				this.m_FullName = Utils.JSON.optString(data, "full_name", null);
				this.m_City = Utils.JSON.optString(data, "city", null);
				this.m_Color = Utils.JSON.optHexColor(data, "color", 0xFFFFFFFF);
				// Every loaded team starts as home; callers such as GameInfo.load set the real
				// side afterwards.
				this.m_HomeTeam = true;
			}
		}
	}
	
    //
	// GameSummary object
	//
	public static class GameSummary {
		//
		// instance data
		//
		protected String	m_GameClock;
		/**
		 * Quarter, scores and timeouts use -1 for a key missing from an object that is present. If
		 * the home or visiting object is missing, that side's fields stay 0.
		 */
		protected int		m_Quarter;
		protected Phase		m_Phase;
		protected int		m_HomeScore;
		protected int		m_HomeTimeouts;
		protected int		m_VisitingScore;
		protected int		m_VisitingTimeouts;
		protected String	m_Down;
		protected String	m_YardLine;
		protected boolean	m_HomePosession;

    	//
    	// static methods
    	//
		public static String getName() {
			return "game_summary";
		}
		public static String getUrl() {
			return makeUrl(getName());
		}

		//
		// lifetime
		//
	    public GameSummary() {
	    }
	    public GameSummary(JSONObject data) {
	    	load(data);
	    }

	    //
		// properties
		//
		public String getGameClock() {
			return Game.formatClock(m_GameClock);
		}
		public int getQuarter() {
			return m_Quarter;
		}
		public Phase getPhase() {
			return m_Phase;
		}
		public int getHomeScore() {
			return m_HomeScore;
		}
		public int getHomeTimeouts() {
			return m_HomeTimeouts;
		}
		public int getVisitingScore() {
			return m_VisitingScore;
		}
		public int getVisitingTimeouts() {
			return m_VisitingTimeouts;
		}
		public String getDown() {
			return m_Down;
		}
		public String getYardLine() {
			return m_YardLine;
		}
		public boolean getHomePosession() {
			return m_HomePosession;
		}

	    //
	    // methods
	    //
		public void load(JSONObject data) {
			// The try block swallows everything, including a null data object, leaving the fields
			// that were not yet reached unchanged.
			try {
				m_GameClock = Utils.JSON.optString(data, "clock", null);
		    	m_Quarter = data.optInt("quarter", -1);
		    	// A missing phase reads as 0 and so maps to Unknown, not Pregame.
		    	m_Phase = Phase.forValue(data.optInt("phase", 0));

		    	JSONObject team;
		    	team = data.optJSONObject("home");
		    	if(team != null) {
		    		m_HomeScore = team.optInt("score", -1);
		        	m_HomeTimeouts = team.optInt("timeouts", -1);
		    	}
		    	team = data.optJSONObject("visiting");
		    	if(team != null) {
		    		m_VisitingScore = team.optInt("score", -1);
		        	m_VisitingTimeouts = team.optInt("timeouts", -1);
		    	}
				m_Down = Utils.JSON.optString(data, "down", null);
				m_YardLine = Utils.JSON.optString(data, "yardline", null);

				// Possession defaults to the home team when the key is absent.
				m_HomePosession = data.optBoolean("home_posession", true);
		    } catch(Exception e) {
		    }
		}
	}

    /**
     * Score is kept as text, and possession comes from the show_icon flag rather than a possession
     * key.
     */
    public static class GameTeamSummary2 {
		private String score;
		private boolean possession;
		private int	timeouts;

		//
		// lifetime
		//
		public GameTeamSummary2(JSONObject data) {
			if (data != null) {
				try {
					score = data.optString("score");
					possession = data.optBoolean("show_icon");
					// Timeouts use -1 when missing, while score and possession fall back to
					// org.json's defaults.
					timeouts = data.optInt("timeouts", -1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	    //
		// properties
		//
		public String getScore() { return score; }
		public boolean isPossession() { return possession; }
		public int getTimeouts() { return timeouts; }
	}

	public static class GameSummary2 {
		//
		// instance data
		//
		private String title;
		private String clock;
		private GameTeamSummary2 homeTeamSummary;
		private GameTeamSummary2 visitingTeamSummary;

		//
		// static methods
		//
		public static String getName() {
			return "game_summary2";
		}

		//
		// lifetime
		//
		public GameSummary2(JSONObject data) {
			load(data);
		}

		//
		// load condensed game summary
		//
		private void load(JSONObject data) {
			// getJSONObject throws when home or visiting is missing, and the exception is only
			// printed. So a payload without home leaves both team summaries null, and one without
			// visiting leaves only that one null. hasData then reports false.
			if (data != null) {
				try {
					this.title = data.optString("title");
					this.clock = data.optString("clock");

					this.homeTeamSummary = new GameTeamSummary2(data.getJSONObject("home"));
					this.visitingTeamSummary = new GameTeamSummary2(data.getJSONObject("visiting"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		public String getTitle() {
			return title;
		}

		public String getClock() {
			return clock;
		}

		public GameTeamSummary2 getHomeTeamSummary() {
			return homeTeamSummary;
		}

		public GameTeamSummary2 getVisitingTeamSummary() { return visitingTeamSummary; }

		//
		// return true only if the title and both scores are present and non-empty
		//
		public boolean hasData() {
			return (this.title != null)
					&& (this.homeTeamSummary != null)
					&& (this.visitingTeamSummary != null)
					&& (this.homeTeamSummary.getScore() != null)
					&& (this.visitingTeamSummary.getScore() != null)
					&& (this.title.length() > 0)
					&& (this.homeTeamSummary.getScore().length() > 0)
					&& (this.visitingTeamSummary.getScore().length() > 0);
		}
	}

    /**
     * Maps the server's numeric phase to an enum. Quarters use 1 to 6, the non-play phases use
     * negative numbers, and 0 is Unknown.
     */
    public enum Phase {
    	Unknown(null, 0),
    	Pregame("Pregame", -2),
    	HalfTime("Halftime", -3),
    	Final("Final", -4),
    	FinalOvertime("Final Overtime", -5),
    	Q1("1st Quarter", 1),
    	Q2("2nd Quarter", 2),
    	Q3("3rd Quarter", 3),
    	Q4("4th Quarter", 4),
    	OT("Overtime", 5),
    	DOT("Double Overtime", 6);
    	
    	private String  stringValue;
    	private int  	intValue;
    	
    	private Phase(String toString, int value) {
    		stringValue = toString;
    		intValue = value;
    	}
    	
    	/**
    	 * Example: -3 gives HalfTime and 7 gives Unknown.
    	 */
    	public static Phase forValue(int value) {
    		for(Phase e : Phase.values()) {
    			if(e.toInt() == value) {
    				return e;
    			}
    		}
    		return Unknown;
    	}
    	
    	public int toInt() {
    		return intValue;
    	}
    	@Override public String toString() {
    		return stringValue;
    	}
    }
    
	//
	// Clock object
	//
	public static class Clock {
		//
		// instance data
		//
		protected String	m_GameClock = null;
		/**
		 * Both clocks are kept as text; only the game clock goes through formatClock.
		 */
		protected String	m_PlayClock = null;

		//
		// static methods
		//
		public static String getName() {
			return "clock";
		}
		public static String getUrl() {
			return makeUrl(getName());
		}

		//
		// lifetime
		//
		public Clock() {
		}
		public Clock(JSONObject data) {
			load(data);
		}

		//
		// methods
		//
		public String getGameClock() {
			return Game.formatClock(m_GameClock);
		}
		public String getPlayClock() {
			return m_PlayClock;
		}
		/**
		 * Missing keys give null fields, and exceptions are swallowed.
		 */
		public void load(JSONObject data) {
			try {
				m_GameClock = Utils.JSON.optString(data, "game_clock", null);
				m_PlayClock = Utils.JSON.optString(data, "play_clock", null);
			} catch(Exception e) {
			}
		}
	}
	
	//
	// Drive object
	//
	public static class Drives extends ArrayList<Drive> {
		/**
		 * Drives can be built from an array or from an object holding the array under the drives
		 * key.
		 */
		private static final long serialVersionUID = 1L;

    	//
    	// lifetime
    	//
	    public Drives() {
	    }
	    public Drives(JSONArray array) {
	    	load(array);
	    }
	    public Drives(JSONObject object) {
	    	load(object);
	    }

    	//
    	// static methods
    	//
		public static String getName() {
			return "drives";
		}
		public static String getUrl() {
			return Game.makeUrl(getName());
		}

	    //
	    // methods
	    //
	    public void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new Drive(object));
	    		}
	    	}
	    }

	    /**
	     * A null object or a missing drives array gives an empty list.
	     */
	    public void load(JSONObject obj) {
	    	load(obj == null ? null : obj.optJSONArray(getName()));
	    }
	}

	/**
	 * Holds one drive. m_Plays is filled only when the payload has a plays key, so callers must
	 * allow for it being null.
	 */
	public static class Drive {
		protected String	m_Title;
		protected String	m_Guid;
		protected int		m_StartQuarter;
		protected int		m_EndQuarter;
		protected int		m_PlayCount;
		protected String	m_TimeOfPosession;
		protected int		m_Yards;
		protected boolean	m_HomePosession;
		
		protected Plays	m_Plays;

    	//
    	// lifetime
    	//
	    public Drive() {
	    }
	    public Drive(JSONObject object) {
	    	load(object);
	    }

	    //
	    // properties
	    //
	    public String getUrl() {
	    	return Game.makeUrl(String.format("drive/%s", m_Guid));
	    }

	    public String getTitle() {
	    	return m_Title;
	    }
	    public String getGuid() {
	    	return m_Guid;
	    }
	    public int getStartQuarter() {
	    	return m_StartQuarter;
	    }
	    public int getEndQuarter() {
	    	return m_EndQuarter;
	    }
	    public int getPlayCount() {
	    	return m_PlayCount;
	    }
	    public String getTimeOfPosession() {
	    	return m_TimeOfPosession;
	    }
	    public int getYards() {
	    	return m_Yards;
	    }
	    public boolean getHomePosession() {
	    	return m_HomePosession;
	    }
	    public Plays getPlays() {
	    	return m_Plays;
	    }

	    //
	    // methods
	    //
	    public void load(JSONObject object) {
	    	// Accepts the drive either bare or wrapped under a Drive key.
	    	if((object != null) && object.has("Drive")) {
	    		object = object.optJSONObject("Drive");
	    	}
	    	if(object != null) {
	    		m_Title = Utils.JSON.optString(object, "title", null);
	    		m_Guid = Utils.JSON.optString(object, "guid", null);
	    		m_StartQuarter = object.optInt("start_quarter", 0);
	    		m_EndQuarter = object.optInt("end_quarter", 0);
	    		m_PlayCount = object.optInt("num_plays", 0);
	    		m_TimeOfPosession = Utils.JSON.optString(object, "time", null);
	    		m_Yards = object.optInt("yards", 0);
	    		// Possession defaults to home when the key is absent.
	    		m_HomePosession = object.optBoolean("home_possession", true);
	    		if(object.has("plays")) {
	    			m_Plays = new Plays(object.optJSONArray("plays"));
	    		}
	    	}
	    }
	}
	
	//
	// Period object
	//
	public static class Periods extends ArrayList<Period> {
    	//
    	// lifetime
    	//
	    public Periods() {
	    }
	    public Periods(JSONArray array) {
	    	load(array);
	    }
	    public Periods(JSONObject object) {
	    	load(object);
	    }

    	//
    	// static methods
    	//
		public static String getName() {
			return "periods";
		}
		public static String getUrl() {
			return Game.makeUrl(getName());
		}

	    //
	    // methods
	    //
	    private void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new Period(object));
	    		}
	    	}
	    }
	    /**
	     * A null object or a missing periods array gives an empty list.
	     */
	    private void load(JSONObject object) {
	    	load(object == null ? null : object.optJSONArray(getName()));
	    }
	}

	public static class Period {
		private String	title;
		private String	guid;
		private int		playCount;
		
		private Plays	plays;

    	//
    	// lifetime
    	//
	    public Period(JSONObject object) {
	    	load(object);
	    }

	    //
	    // methods
	    //
	    private void load(JSONObject object) {
    		// Accepts the period either bare or wrapped under a Period key. plays stays null when
    		// the payload has no plays key.
    		if(object != null) {
    			if(object.has("Period")) {
    				object = object.optJSONObject("Period");
    			}
    			this.title = Utils.JSON.optString(object, "title", null);
    			this.guid = Utils.JSON.optString(object, "guid", null);
    			this.playCount = object.optInt("num_plays", 0);
    			if(object.has("plays")) {
    				plays = new Plays(object.optJSONArray("plays"));
    			}
    		}
	    }

	    //
	    // properties
	    //
	    public String getTitle() {
	    	return title;
	    }
	    public String getGuid() {
	    	return guid;
	    }
	    public int getPlayCount() {
	    	return playCount;
	    }
	    public Plays getPlays() {
	    	return plays;
	    }
	    
	    public static String getUrl(String periodGuid) {
	    	return Game.makeUrl(String.format("period/%s", periodGuid));
	    }
	}
	
	//
	// Play object
	//
	public static class Plays extends ArrayList<Play> {
		private static final long serialVersionUID = 1L;

    	//
    	// lifetime
    	//
	    public Plays() {
	    }
	    public Plays(JSONArray plays) {
	    	load(plays);
	    }
	    public Plays(JSONObject obj) {
	    	load(obj);
	    }

    	//
    	// static methods
    	//
		public static String getRecentPlaysName() {
			return "recent_plays";
		}
		public static String getRecentPlaysUrl() {
			return Game.makeUrl(getRecentPlaysName());
		}
		public static String getHighlightsName() {
			return "highlights";
		}
		public static String getHighlightsUrl() {
			return Game.makeUrl(getHighlightsName());
		}

	    //
	    // methods
	    //
	    public void load(JSONObject obj) {
	    	// Expects a non-null object; without a Plays array the list ends up empty.
	    	clear();
	    	if(obj.has("Plays")) {
	    		load(obj.optJSONArray("Plays"));
	    	}
	    }

	    public void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new Play(object));
	    		}
	    	}
	    }

	    //
    	// request
    	//
	    public static class Request extends OAuthJsonRequest<Plays> {
	    	/**
	    	 * Fetches plays with GET. The body goes to the Plays(JSONObject) constructor, which
	    	 * reads its Plays array.
	    	 */
	    	public Request(String url, Response.Listener<Plays> response) {
				super(Method.GET, url, null, response, null);
			}
			/**
			 * Errors are delivered as a null success, so the listener must treat null as a failed
			 * request. Parse errors from parseNetworkResponse take this path too.
			 */
			@Override public void deliverError(VolleyError error) {
				super.deliverResponse(null);
			}

			@SuppressWarnings("deprecation")
			@Override protected Response<Plays> parseNetworkResponse(NetworkResponse response) {
				try {
					JSONObject jsonString;
					jsonString = super.parseResponseJsonObject(response);
					return Response.success(new Plays(jsonString), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException je) {
					return Response.error(new ParseError(je));
				}
			}
	    }
	}

	public static class Play {
		protected String	m_Guid;
		protected String	m_Title;
		protected String	m_RawDescription;
		protected String	m_Description;
		protected String	m_Down;
		protected String	m_Yardline;
		protected boolean	m_MostRecent;
		protected Integer	m_YardsGained;
		protected long		m_Time;
		protected String	m_Clock;
		protected long		m_Quarter;
		protected boolean	m_HasPenalty;
		protected boolean	m_HasInjury;
		protected boolean	m_HasChallenge;
		protected boolean	m_HasReview;
		protected VideoFeeds	m_Videos;
		protected String	m_Image;

	    //
    	// static methods
    	//
		public static String getUrl(String guid) {
			return Game.makeUrl(String.format("play/%s", guid));
		}
    	/**
    	 * Two null plays are equal, a null and a non-null play are not, and otherwise guids are
    	 * compared ignoring case.
    	 */
    	public static boolean isEqual(Play play1, Play play2) {
    		if(play1 == null) {
    			return (play2 == null);
    		}
    		if(play2 == null) {
    			return false;
    		}
    		return play1.getGuid().compareToIgnoreCase(play2.getGuid()) == 0;
    	}

    	//
    	// lifetime
    	//
    	public Play() {
    	}
    	public Play(JSONObject obj) {
    		load(obj);
    	}

    	//
    	// properties
    	//
	    public String getUrl() {
	    	return getUrl(m_Guid);
	    }
	    public String getGuid() {
	    	return m_Guid;
	    }
	    public String getTitle() {
	    	return m_Title;
	    }
	    public String getRawDescription() {
	    	return m_RawDescription;
	    }
	    public String getDescription() {
	    	return m_Description;
	    }
	    public String getImage() {
	    	return m_Image;
	    }
	    public String getDown() {
	    	return m_Down;
	    }
	    public String getYardline() {
	    	return m_Yardline;
	    }
	    public VideoFeeds getVideos() {
	    	return m_Videos;
	    }
		public boolean getMostRecent() {
			return m_MostRecent;
		}
		public Integer getYardsGained() {
			return m_YardsGained;
		}
		public long getTime() {
			return m_Time;
		}
		public String getClock() {
			return m_Clock;
		}
		public long getQuarter() {
			return m_Quarter;
		}
		public boolean getHasPenalty() {
			return m_HasPenalty;
		}
		public boolean getHasInjury() {
			return m_HasInjury;
		}
		public boolean getHasChallenge() {
			return m_HasChallenge;
		}
		public boolean getHasReview() {
			return m_HasReview;
		}
		
		//
		// methods
		//
		public void load(JSONObject obj) {
			// Accepts the play either bare or wrapped under a Play key. A null object throws here.
			if(obj.has("Play")) {
				obj = obj.optJSONObject("Play");
			}
			m_Guid = Utils.JSON.optString(obj, "guid", null);
			m_Title = Utils.JSON.optString(obj, "title", null);
			m_RawDescription = Utils.JSON.optString(obj, "raw_description", null);
			m_Description = Utils.JSON.optString(obj, "description", null);
    		m_Image = Utils.JSON.optString(obj, "image", null);
    		m_Down = Utils.JSON.optString(obj, "down", null);
    		m_Yardline = Utils.JSON.optString(obj, "yardline", null);
			
			// The video array may include a feed named multi, which setMultiVideoFeed may link to
			// the other feeds right after they are built.
			m_Videos = new VideoFeeds(obj.optJSONArray("video"));
			if(m_Videos.size() > 0){
				setMultiVideoFeed();
			}
			
			m_MostRecent = obj.optBoolean("most_recent", false);
			// Keeping null separate from 0 lets callers tell a play that gained no yards from one
			// with no yardage given.
			if(obj.has("yards_gained") && !obj.isNull("yards_gained")) {
				m_YardsGained = obj.optInt("yards_gained", 0);
			} else {
				m_YardsGained = null;
			}
			m_Time = obj.optLong("time", 0);
			m_Clock = Utils.JSON.optString(obj, "clock", null);
			m_Quarter = obj.optLong("quarter", 0);
			m_HasPenalty = obj.optBoolean("has_penalty", false);
			m_HasInjury = obj.optBoolean("has_injury", false);
			m_HasChallenge = obj.optBoolean("challange", false);
			m_HasReview = obj.optBoolean("review", false);
		}
		
		/**
		 * Finds the first feed named multi, ignoring case. If it has no links yet, it gets up to
		 * four links to the other feeds' guids in array order. Example: feeds multi, a, b, c, d, e
		 * give links a, b, c, d. A multi feed with links keeps them, and any later multi feeds are
		 * left untouched.
		 */
		private void setMultiVideoFeed(){
			VideoLinks links = new VideoLinks();
			for(VideoFeed camera : m_Videos) {
				String name = camera.getName();
				if((name != null) && (name.equalsIgnoreCase("multi"))){
					
					if(camera.getVideoLinks().size() == 0) {
						int count = 0;
						for(VideoFeed camera2 : m_Videos) {
							// The loop runs over every feed but stops adding links once four have
							// been made.
							if(count < 4){
								name = camera2.getName();
								if((name != null) && (!name.equalsIgnoreCase("multi"))){
									VideoLink vl = new VideoLink();
									vl.m_Guid = camera2.getGuid();
									links.add(vl);
									count++;
								}
							}
						}
						camera.m_VideoLinks = links;
					}
					//this is already a multi video feed ... just leave it as is.
					break;
				}
			}
		}
    	
	    //
    	// request
    	//
	    public static class Request extends OAuthJsonRequest<Play> {
	    	/**
	    	 * Fetches a single play with GET. As with the other Request classes, a failure reaches
	    	 * the listener as a null play.
	    	 */
	    	public Request(String url, Response.Listener<Play> response) {
				super(Method.GET, url, null, response, null);
			}
			@Override public void deliverError(VolleyError error) {
				super.deliverResponse(null);
			}

			@SuppressWarnings("deprecation")
			@Override protected Response<Play> parseNetworkResponse(NetworkResponse response) {
				try {
					JSONObject jsonString;
					jsonString = super.parseResponseJsonObject(response);
					return Response.success(new Play(jsonString), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException je) {
					return Response.error(new ParseError(je));
				}
			}
	    }
	}

    public static class Update {
		protected String	m_Title;
		protected String	m_Text;
		protected String	m_PhotoUrl;
		protected String	m_Time;

    	/**
    	 * Two updates are the same only if title, text, photo URL and time all match; a null on
    	 * either side gives false.
    	 */
    	public static boolean isEqual(Update update1, Update update2) {
    		return (update1 != null) && (update2 != null) &&
    			Utils.Str.equals(update1.getTitle(), update2.getTitle()) &&
    			Utils.Str.equals(update1.getText(), update2.getText()) &&
    			Utils.Str.equals(update1.getPhotoUrl(), update2.getPhotoUrl()) &&
    			Utils.Str.equals(update1.getTime(), update2.getTime());
    	}

	    public Update() {
    	}
    	public Update(JSONObject obj) {
    		load(obj);
    	}

    	public void load(JSONObject obj) {
    		m_Title = Utils.JSON.optString(obj, "title", null);
    		m_Text = Utils.JSON.optString(obj, "text", null);
    		// The photo URL is read trimmed, unlike the other fields.
    		m_PhotoUrl = Utils.JSON.optStringTrimmed(obj, "photo_url", null);
    		m_Time = Utils.JSON.optString(obj, "time", null);
    	}

	    public String getTitle() { return m_Title; }
	    public String getText() { return m_Text; }
	    public String getPhotoUrl() { return m_PhotoUrl; }
	    public String getTime() { return m_Time; }

	    /**
	     * An overload, not an override of Object.equals, and it compares only title and time.
	     * Updates.find calls it, since both sides there are of type Update.
	     */
	    public boolean equals(Update update) {
	    	return (update != null) &&
	    			Utils.Str.equals(m_Title, update.m_Title) &&
	    			Utils.Str.equals(m_Time, update.m_Time);
	    }
    }
    
	/**
	 * Holds view data for one play; getUrl points at the same play endpoint that Play.getUrl uses
	 * for that guid.
	 */
	public static class Highlight {
		protected String	m_Guid;
		protected int		m_Views;
		protected int		m_Quarter;
		protected String	m_Time;
		protected boolean	m_Highlight;

	    //
    	// lifetime
    	//
    	public Highlight() {
    	}
    	public Highlight(JSONObject obj) {
    		load(obj);
    	}

    	//
    	// properties
    	//
	    public String getUrl() {
	    	return Game.makeUrl(String.format("play/%s", m_Guid));
	    }

	    public String getGuid() {
	    	return m_Guid;
	    }
	    public int getViews() {
	    	return m_Views;
	    }
	    public int getQuarter() {
	    	return m_Quarter;
	    }
	    public String getTime() {
	    	return m_Time;
	    }

	    public boolean getHighlight() {
	    	return m_Highlight;
	    }

	    //
	    // methods
	    //
    	public void load(JSONObject obj) {
    		m_Guid = Utils.JSON.optString(obj, "guid", null);
    		m_Views = obj.optInt("views", 0);
    		m_Quarter = obj.optInt("quarter", 0);
    		m_Time = Utils.JSON.optString(obj, "time", null);

    		m_Highlight = obj.optBoolean("highlight", false);
    	}
	}

    //
    // Updates collection
    //
    public static class Updates extends ArrayList<Update> {
		/**
		 * Items keep the order of the JSON array, and find and getCountSince rely on that order.
		 */
		private static final long serialVersionUID = 1L;

    	//
    	// lifetime
    	//
	    public Updates() {
	    }
	    public Updates(JSONArray updates) {
	    	load(updates);
	    }

    	//
    	// static methods
    	//
		public static String getName() {
			return "updates";
		}
		public static String getUrl() {
			return Game.makeUrl(getName());
		}

	    //
	    // methods
	    //
	    public void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new Update(object));
	    		}
	    	}
	    }

	    /**
	     * Returns the index of the first update with the same title and time, or -1.
	     */
	    public int find(Update reference) {
	    	for(int t = 0; t < this.size(); t++) {
	    		Update update = get(t);
	    		if(update.equals(reference)) {
	    			return t;
	    		}
	    	}
	    	return -1;
	    }

	    /**
	     * With a reference, the count is the reference's index, which is the number of entries
	     * before it. Example: the reference matches the third entry, giving 2. A reference that is
	     * not in the list gives -1. A null reference counts the whole list.
	     */
	    public int getCountSince(Update reference) {
	    	int count = 0;

    		if(reference != null) {
    			count = find(reference);
    		} else {
    			count = size();
    		}

	    	return count;
	    }
	}

	//
	// Highlight object
	//
	public static class Highlights extends ArrayList<Highlight> {
		/**
		 * Builds from a plain array or from an object whose Plays array holds the entries.
		 */
		private static final long serialVersionUID = 1L;

    	//
    	// lifetime
    	//
	    public Highlights() {
	    }
	    public Highlights(JSONArray array) {
	    	load(array);
	    }
	    /**
	     * Expects a non-null object; a missing Plays array gives an empty list.
	     */
	    public Highlights(JSONObject object) {
	    	load(object.optJSONArray("Plays"));
	    }

    	//
    	// static methods
    	//
		public static String getName() {
			return "play_views";
		}
		public static String getUrl() {
			return Game.makeUrl(getName());
		}

	    //
	    // methods
	    //
	    public void load(JSONArray array) {
	    	clear();

	    	int	length = (array != null) ? array.length() : 0;
	    	for(int t = 0; t < length; t++) {
	    		JSONObject	object = array.optJSONObject(t);
	    		if(object != null) {
	    			add(new Highlight(object));
	    		}
	    	}
	    }

	    //
    	// request
    	//
	    public static class Request extends OAuthJsonRequest<Highlights> {
	    	/**
	    	 * Always fetches from the play_views URL, with the same null-on-error delivery as the
	    	 * other Request classes.
	    	 */
	    	public Request(Response.Listener<Highlights> response) {
				super(Method.GET, Highlights.getUrl(), null, response, null);
			}
			@Override public void deliverError(VolleyError error) {
				super.deliverResponse(null);
			}

			@SuppressWarnings("deprecation")
			@Override protected Response<Highlights> parseNetworkResponse(NetworkResponse response) {
				try {
					JSONObject jsonString;
					jsonString = super.parseResponseJsonObject(response);
					return Response.success(new Highlights(jsonString), HttpHeaderParser.parseCacheHeaders(response));
				} catch (UnsupportedEncodingException e) {
					return Response.error(new ParseError(e));
				} catch (JSONException je) {
					return Response.error(new ParseError(je));
				}
			}
	    }
	}

    //
	// Listener
	//
	public static class Listener extends DataActivity.Listener {
		//
		// overridables
		//
		public void onGameChanged() {
		}
		/**
		 * All callbacks do nothing by default, so subclasses override only the events they need.
		 * onNavigationRequest gets the update's data object, onUserLocationChanged the whole
		 * update, and onRequestBeaconStrength the whole request.
		 */
		public void onDrivesChanged() {
		}
		public void onPlayInProgress() {
		}
		public void onRecentPlaysChanged() {
		}
		public void onRosterChanged() {
		}
		public void onHighlightsChanged() {
		}
		public void onClockChanged() {
		}
		public void onSocketStatusChanged() {
		}

		public void onTicketsChanged(){
		}
		public void onOrdersUpdated() {		
		}
		public void onUIConfigUpdated() {
		}
		public void onEnvironmentUpdated() {
		}
		public void onNavigationRequest(JSONObject obj) {
		}
		public void onUserLocationChanged(JSONObject obj){

		}

		public void onRequestLocation(){

		}

		public void onRequestBeaconStrength(JSONObject request){

		}
	}

	//
	// static constants
	//
	public static class Status extends DataActivity.Status {
		/**
		 * These values fill Loadable.m_Status and are what updateStatus passes to setStatus.
		 */
		public static final int		Loading = 1;
		public static final int		Succeeded = 2;
		public static final int		Failed = 3;
	}
	/**
	 * Values for m_WebSocketStatus: Connecting is set by start, Connected by onConnect,
	 * Reconnecting by the reconnect timer, and Unknown by exit.
	 */
	public static class SocketStatus {
		public static final int		Unknown = 0;
		public static final int		Connecting = 1;
		public static final int		Connected = 2;
		public static final int		Failed = 3;
		public static final int		Reconnecting = 4;
	}

	//
	// Game server updates
	//
	public enum GameServerUpdateTypes {
		/**
		 * Constant names must equal the game_data strings sent by the server exactly, because
		 * checkUpdate looks them up with valueOf.
		 */
		recent_plays,
		highlights,
		home_players,
		visiting_players,
		roster,
		play_in_progress
	}

	//
	// helper constants
	//
	protected static String makeUrl(String method) {
		// Appends the section name to the current environment's game host with no separator, so
		// the host must end with whatever separator the path needs. Example: host H with
		// game_summary gives Hgame_summary. Returns null when there is no environment or the host
		// is empty, which loadData reports as Failed.
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String  gameurl = (env != null) ? env.getGameHost() : null;
						
		if((gameurl != null) && (gameurl.length() > 0)) {
			return gameurl.concat(method);
		}
		return null;
	}

	protected static String makeNotifyUrl(String method) {
		// Builds the socket URL the same way from the notify host. A null result makes start skip
		// the socket but still load data.
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String  notifyUrl = (env != null) ? env.getNotifyHost() : null;

		if((notifyUrl != null) && (notifyUrl.length() > 0)) {
			return notifyUrl.concat(method);
		}
		return null;
	}
}
