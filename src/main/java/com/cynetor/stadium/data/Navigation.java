package com.cynetor.stadium.data;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.CyneTorLog;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Getting to the stadium: the route a user asks for (RouteSpec), the stadium's destinations and
 * the device location (Data).
 */
public class Navigation {

	/**
	 * Travel modes as the navigation panels number them.
	 */
	public static class TravelMode {
		public static final int Unknown = 0;
		public static final int Drive = 1;
		public static final int Transit = 2;
		public static final int Walk = 3;
		public static final int Bicycle = 4;

		/**
		 * Null for an unknown mode.
		 */
		public static String toString(int mode) {
			switch (mode) {
				case Drive: return "Drive";
				case Transit: return "Transit";
				case Walk: return "Walk";
				case Bicycle: return "Bicycle";
			}
			return null;
		}
	}

	/**
	 * Coordinates written as "latitude,longitude" in decimal degrees, e.g. "37.4032,-121.9698".
	 */
	public static class Coords {
		/**
		 * Null for null, empty or unparseable text.
		 */
		public static LatLng fromString(String text) {
			if (text != null) {
				String[] parts = text.split(",");
				if (parts.length == 2) {
					try {
						return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
					} catch (NumberFormatException e) {
					}
				}
			}
			return null;
		}
	}

	/**
	 * A place given by coordinates: a route's origin, or where a destination is.
	 */
	public static class Location {
		protected LatLng m_LatLng;

		public Location(LatLng latLng) {
			m_LatLng = latLng;
		}

		public LatLng getLatLng() {
			return m_LatLng;
		}
	}

	/**
	 * A place at the stadium that routes lead to, reachable by the travel modes it lists.
	 */
	public static class Destination {
		protected String m_Name;
		protected String m_Category;
		protected String m_Description;
		protected Location m_Location;
		protected ArrayList<Integer> m_TravelModes = new ArrayList<Integer>();

		public Destination(JSONObject json) {
			m_Name = Utils.JSON.optString(json, "name", null);
			m_Category = Utils.JSON.optString(json, "category", null);
			m_Description = Utils.JSON.optString(json, "description", null);
			LatLng latLng = Coords.fromString(Utils.JSON.optString(json, "location", null));
			m_Location = (latLng != null) ? new Location(latLng) : null;
			JSONArray modes = json.optJSONArray("travel_modes");
			int length = (modes != null) ? modes.length() : 0;
			for (int i = 0; i < length; i++) {
				int mode = modes.optInt(i, TravelMode.Unknown);
				if (mode != TravelMode.Unknown) {
					m_TravelModes.add(mode);
				}
			}
		}

		/**
		 * Only the modes listed in "travel_modes" count.
		 */
		public boolean hasTravelMode(int mode) {
			return m_TravelModes.contains(mode);
		}
		public String getName() {
			return m_Name;
		}
		/**
		 * Null for an uncategorized destination.
		 */
		public String getCategory() {
			return m_Category;
		}
		public String getDescription() {
			return m_Description;
		}
		public Location getLocation() {
			return m_Location;
		}
	}

	public static class Destinations extends ArrayList<Destination> {
		private static final long serialVersionUID = 1L;

		public Destinations() {
		}

		/**
		 * Entries that are not objects are skipped.
		 */
		public Destinations(JSONArray array) {
			int length = (array != null) ? array.length() : 0;
			for (int i = 0; i < length; i++) {
				JSONObject object = array.optJSONObject(i);
				if (object != null) {
					add(new Destination(object));
				}
			}
		}
	}

	/**
	 * The stadium's navigation data: {"destinations":[destination...]}.
	 */
	public static class StadiumData {
		protected Destinations m_Destinations;

		public StadiumData(JSONObject json) {
			m_Destinations = new Destinations(json.optJSONArray("destinations"));
		}

		public Destinations getDestinations() {
			return m_Destinations;
		}
	}

	/**
	 * What the user asked for, filled in panel by panel: travel mode, transit time, destination
	 * and origin. Zero values mean "not chosen yet".
	 */
	public static class RouteSpec {
		/**
		 * Transit time types: 0 leave now, 1 depart at, 2 arrive by.
		 */
		protected int m_TransiteTimeType = 0;
		/**
		 * Milliseconds since the epoch; 0 when no time is set.
		 */
		protected long m_TransiteTime = 0;
		protected int m_TravelMode = TravelMode.Unknown;
		protected Location m_Origin = null;
		protected Destination m_Destination = null;

		public RouteSpec() {
		}

		public RouteSpec(int travelMode) {
			m_TravelMode = travelMode;
		}

		/**
		 * A request's parameters: "travel_mode", "transit_time_type", "transit_time" (ms),
		 * "origin" ("lat,lng") and "destination" (a destination object); each may be absent.
		 */
		public RouteSpec(JSONObject json) {
			m_TravelMode = json.optInt("travel_mode", TravelMode.Unknown);
			m_TransiteTimeType = json.optInt("transit_time_type", 0);
			m_TransiteTime = json.optLong("transit_time", 0);
			LatLng origin = Coords.fromString(Utils.JSON.optString(json, "origin", null));
			m_Origin = (origin != null) ? new Location(origin) : null;
			JSONObject destination = json.optJSONObject("destination");
			m_Destination = (destination != null) ? new Destination(destination) : null;
		}

		public Location getOrigin() { return m_Origin; }
		public void setOrigin(Location origin) { m_Origin = origin; }

		public Destination getDestination() { return m_Destination; }
		public void setDestination(Destination destination) { m_Destination = destination; }

		public int getTravelMode() { return m_TravelMode; }
		public void setTravelMode(int travelMode) { m_TravelMode = travelMode; }

		public long getTransiteTime() { return m_TransiteTime; }
		public void setTransiteTime(long transiteTime) { m_TransiteTime = transiteTime; }

		public int getTransiteTimeType() { return m_TransiteTimeType; }
		public void setTransiteTimeType(int transiteTimeType) { m_TransiteTimeType = transiteTimeType; }
	}

	/**
	 * The device location, from android's LocationManager while active and in front, and the
	 * stadium's navigation data, loaded on demand from the stadium host. One shared instance is
	 * set by initInstance.
	 */
	public static class Data extends DataActivity {

		public static class Status extends DataActivity.Status {
			public static final int Loading = 1;
			public static final int Succeeded = 2;
			public static final int Failed = 3;
		}

		public static class Listener extends DataActivity.Listener {
			public void onLocationChanged() {
			}
		}

		// Location updates: at most every 10 s, and only after a move of 10 m.
		protected static final long LOCATION_MIN_TIME = 10000;
		protected static final float LOCATION_MIN_DISTANCE = 10;

		protected static Data g_Instance = null;

		protected LocationManager m_LocationManager;
		protected android.location.Location m_Location = null;
		protected boolean m_Listening = false;

		protected Http.JsonRequest m_Request = null;
		protected StadiumData m_StadiumData = null;

		protected LocationListener m_LocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(android.location.Location location) {
				setLocation(location);
			}
			// Declared for API levels before 30, where they have no default.
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		public Data(Context context) {
			super(context);
			m_LocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}

		@Override
		protected Class getListenerClass() {
			return Data.Listener.class;
		}

		@Override
		public void activate() {
			super.activate();
			startLocationUpdates();
		}

		@Override
		public void deactivate() {
			super.deactivate();
			stopLocationUpdates();
		}

		@Override
		public void onPause() {
			super.onPause();
			stopLocationUpdates();
		}

		@Override
		public void onResume() {
			super.onResume();
			startLocationUpdates();
		}

		/**
		 * Reloads the stadium data only once it has been asked for.
		 */
		@Override
		public void refresh() {
			super.refresh();
			if (m_Status != Status.Unknown && m_Request == null)
				load();
		}

		@Override
		public void clear() {
			super.clear();
			if (m_Request != null) {
				m_Request.cancel();
				m_Request = null;
			}
		}

		//
		// device location
		//

		/**
		 * The newest fix heard so far; before any update, the newest last known fix of the
		 * enabled providers. Null when there is none.
		 */
		public android.location.Location getLocation() {
			if (m_Location == null) {
				setLocation(getLastKnownLocation());
			}
			return m_Location;
		}

		/**
		 * An older fix than the one held is ignored. Listeners hear onLocationChanged for each
		 * fix taken.
		 */
		protected void setLocation(android.location.Location location) {
			if (location != null && (m_Location == null || location.getTime() >= m_Location.getTime())) {
				m_Location = location;
				notifyListenersOnUiThread("onLocationChanged");
			}
		}

		protected android.location.Location getLastKnownLocation() {
			android.location.Location result = null;
			if (m_LocationManager != null) {
				try {
					for (String provider : m_LocationManager.getProviders(true)) {
						android.location.Location location = m_LocationManager.getLastKnownLocation(provider);
						if (location != null && (result == null || location.getTime() > result.getTime())) {
							result = location;
						}
					}
				} catch (SecurityException e) {
					CyneTorLog.w(this, "No location permission: " + e.getMessage());
				}
			}
			return result;
		}

		protected void startLocationUpdates() {
			if (!m_Listening && m_LocationManager != null) {
				try {
					for (String provider : m_LocationManager.getProviders(true)) {
						m_LocationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, m_LocationListener, Looper.getMainLooper());
						m_Listening = true;
					}
				} catch (SecurityException e) {
					CyneTorLog.w(this, "No location permission: " + e.getMessage());
				}
				setLocation(getLastKnownLocation());
			}
		}

		protected void stopLocationUpdates() {
			if (m_Listening && m_LocationManager != null) {
				m_LocationManager.removeUpdates(m_LocationListener);
				m_Listening = false;
			}
		}

		//
		// stadium data
		//

		public StadiumData getStadiumData() {
			return m_StadiumData;
		}

		/**
		 * Needs a stadium host and an auth provider; without them the load fails at once. Any
		 * pending request is cancelled first so only one is outstanding.
		 */
		public void load() {
			Environments.Environment env = Environments.getInstance().getEnvironment();
			String host = (env != null) ? env.getStadiumHost() : null;
			OAuth auth = User.getInstance().getUserAuthProvider();
			if (host != null && auth != null) {
				if (m_Request != null) m_Request.cancel();
				m_Request = new Http.JsonRequest(host + "navigation.json", auth, new Response.Listener<Http.ObjectQueryResponse>() {
					@Override
					public void onResponse(Http.ObjectQueryResponse response) {
						didLoad(response);
					}
				});
				Requests.getInstance().getQueue().add(m_Request);
				setStatus(Status.Loading);
			}
			else {
				setStatus(Status.Failed);
			}
		}

		/**
		 * A failed answer keeps the data loaded before and reports Failed.
		 */
		protected void didLoad(Http.ObjectQueryResponse response) {
			m_Request = null;
			JSONObject json = (response != null && response.getResponseCode() == 200) ? response.getObject() : null;
			if (json != null) {
				m_StadiumData = new StadiumData(json);
			}
			setStatus((json != null) ? Status.Succeeded : Status.Failed);
		}

		//
		// globals
		//

		/**
		 * Replaces any earlier instance without deactivating it.
		 */
		public static Data initInstance(Context context) {
			g_Instance = new Data(context);
			return g_Instance;
		}

		public static void clearInstance() {
			g_Instance = null;
		}

		public static Data getInstance() {
			return g_Instance;
		}
	}
}
