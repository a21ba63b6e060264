/*
 * Collects app usage events as newline-separated key=value records and streams them over a plain
 * TCP socket to the host and port of the current environment. send builds each record from a
 * timestamp, a fixed set of device and user fields and any extra properties. queueData then hands
 * the record to a private handler thread, which stores it in a local SQLite table and drains that
 * table onto the socket, deleting each row only after it is written. activate must run before send
 * or start, since it creates that thread and handler. A broadcast receiver turns Wi-Fi and mobile
 * connectivity changes into events through the shared instance.
 */
package com.cynetor.stadium.data;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.utils.Device;
import com.cynetor.stadium.utils.ISO8601;
import com.cynetor.stadium.utils.CyneTorLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.net.SocketFactory;

@SuppressLint("DefaultLocale")
public class Analytics extends DataActivity
{
	/**
	 * Shared instance used by the connectivity receiver; initInstance replaces it and
	 * clearInstance sets it to null.
	 */
	protected static Analytics g_Instance = null;
	/**
	 * Static, so the last page seen is shared by every instance and survives a new initInstance.
	 */
	protected static String m_PageName = "";

	/**
	 * Static connectivity state remembered between broadcasts so disconnect events can name what
	 * was lost and mobile connects can be deduplicated.
	 */
	private static String m_CurrentSSID = null;
	private static String m_CurrentMobileCarrier = null;

	/**
	 * Starting is set when start posts the first drain, Succeeded when a socket opens, and Failed
	 * when connecting or writing throws.
	 */
	public static class Status extends DataActivity.Status
	{
		public static final int Starting = 1;
		public static final int Succeeded = 2;
		public static final int Failed = 3;
	}

	/**
	 * Socket, handler and store are touched only from tasks posted to m_Handler, so socket work
	 * stays on the one background thread.
	 */
	private Socket m_Socket = null;
	private HandlerThread m_HandlerThread = null;
	private Handler m_Handler = null;
	private DataStore m_List = null;

	public Analytics(Context context)
	{
		super(context);
		m_List = new DataStore(getContext());
	}


	public static Analytics initInstance(Context context)
	{
		g_Instance = new Analytics(context);
		return g_Instance;
	}

	public static void clearInstance()
	{
		g_Instance = null;
	}


	public static Analytics getInstance()
	{
		return g_Instance;
	}


	public String getPageName()
	{
		return m_PageName;
	}


	@Override
	public void activate()
	{
		super.activate();
		// The looper thread serializes every store write and socket write; m_Handler is null until
		// this runs.
		m_HandlerThread = new HandlerThread("splunk-thread");
		m_HandlerThread.start();
		m_Handler = new Handler(m_HandlerThread.getLooper());
		Environments.getInstance().addListener(m_EnvironmentsListener);
	}


	@Override
	public void deactivate()
	{
		super.deactivate();
		// Pending tasks are discarded first, so records posted by send but not yet stored are
		// lost; the socket is then closed and the thread quit from inside the thread itself.
		Environments.getInstance().removeListener(m_EnvironmentsListener);
		m_List.close();
		if (m_HandlerThread != null)
		{
			final HandlerThread thread = m_HandlerThread;
			m_HandlerThread = null;
			m_Handler.removeCallbacksAndMessages(null);
			m_Handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					closeSocket();
					thread.quit();
				}
			});
			m_Handler = null;
		}
	}


	@Override
	public void onStart()
	{
		super.onStart();
		start();
	}


	@Override
	public void onStop()
	{
		super.onStop();
	}


	public void start()
	{
		// Status 0 is none of the three values above; once Starting, Succeeded or Failed is set,
		// start does nothing, and later reconnects happen only when queueData triggers sendQueue.
		if (getStatus() == 0 && m_Socket == null)
		{
			if (canStart())
			{
				setStatus(Status.Starting);
				m_Handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// start the socket
						sendQueue();
					}
				});
			}
		}
	}


	/**
	 * Any environment status change retries start, so a host and port that arrive later still open
	 * the connection.
	 */
	DataActivity.Listener m_EnvironmentsListener = new DataActivity.Listener()
	{
		@Override
		public void onStatusChanged()
		{
			start();
		}
	};

	public boolean canStart()
	{
		Environments.Environment env = Environments.getInstance().getEnvironment();
		// Same test as sendQueue applies before connecting: an environment with a non-empty host
		// and a positive port.
		return (env != null && env.getSplunkHost() != null && env.getSplunkHost().length() > 0 && env.getSplunkPort() > 0);
	}

	public void exit()
	{

	}

	public void pause()
	{

	}

	public void resume()
	{

	}

	public void send(Categories category, Actions action)
	{
		send(category, action, null);
	}

	/**
	 * Sends a page view only when the name differs from the last one. For example, "Home" then
	 * "Menu" sends page_name="Menu" with previous_page_name="Home"; the very first view carries an
	 * empty previous name.
	 */
	public void sendLyfecyclePageView(String pageName)
	{
		if(pageName != null && !pageName.equals(m_PageName))
		{
			CyneTorLog.d(this, "new:" + pageName + " previous:" + m_PageName);
			send(Categories.LIFECYCLE, Actions.PAGE_VIEW, new Property[] { new Property(Properties.PAGE_NAME, pageName),
			                                                                        new Property(Properties.PREVIOUS_PAGE_NAME, m_PageName) });
			m_PageName = pageName;
		}
	}

	private String getConnectionType()
	{
		final ConnectivityManager connectivityManager =
				(ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

		String type = "";
		// With no active network the type stays empty; any network type other than mobile or Wi-Fi
		// also gives an empty string.
		if(activeNetwork != null)
		{
			switch(activeNetwork.getType())
			{
				case ConnectivityManager.TYPE_MOBILE:
					type = "mobile";
					break;
				case ConnectivityManager.TYPE_WIFI:
					type = "wifi";
				default:
					break;
			}
		}

		return type;
	}

	private String batterylevel()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the current sticky battery broadcast without registering
		// anything.
		Intent batteryStatus = getContext().registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Fraction of full charge, e.g. level 45 of scale 100 gives "0.450000"; %f here uses the
		// default locale, so the decimal mark can vary.
		return String.format("%f", level / (float)scale);
	}

	private String getCurrentLocation()
	{
		return getLocationParam(Meridian.getInstance().getLocation());
	}

	/**
	 * Builds "x,y,mapId,timestamp", e.g. point (12.5, 3.0) on map "m1" gives
	 * "12.500000,3.000000,m1," followed by the ISO 8601 time. Missing parts are left out rather
	 * than emptied, so later fields shift position.
	 */
	public static String getLocationParam(MeridianLocation meridianLocation)
	{
		StringBuilder location = new StringBuilder("");
		if (meridianLocation != null)
		{
			PointF point = meridianLocation.getPoint();
			if(point != null)
			{
				location.append(String.format(Locale.US, "%f,%f,", point.x, point.y));
			}

			EditorKey map = meridianLocation.getMap();
			if(map != null)
			{
				location.append(String.format("%s,", map.getId()));
			}

			Date locDate = meridianLocation.getTimestamp();
			if(locDate != null)
			{
				Calendar date = GregorianCalendar.getInstance();
				date.setTimeInMillis(locDate.getTime());

				location.append(ISO8601.fromCalendar(date));
			}
		}

		return location.toString();
	}

	private String getAppUsageLocation()
	{
		return EventActivity.getInstance().getStatusText();
	}

	/**
	 * Six comma-separated fields: level, section, row, seat, aisle, aisle UUID. The live stadium
	 * seat is preferred, then the JSON stored under "stadium_seat"; with neither, the result is
	 * empty.
	 */
	private String getCurrentSeat()
	{
		StringBuilder value = new StringBuilder("");
		Seat seat = null;
		if(Stadium.getInstance() != null && Stadium.getInstance().getSeat() != null)
		{
			seat = Stadium.getInstance().getSeat();
			value.append(String.format("%s,", seat.getLevel()));
			value.append(String.format("%s,", seat.getSection()));
			value.append(String.format("%s,", seat.getRow()));
			value.append(String.format("%s,", seat.getSeat()));
			value.append(String.format("%s,", seat.getAisle()));
			value.append(String.format("%s", seat.getAisleUuid()));
		}
		else
		{
			String seatStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("stadium_seat", null);

			seat = Seat.fromJSONString(seatStr);
			if(seat != null)
			{
				value.append(String.format("%s,", seat.getLevel()));
				value.append(String.format("%s,", seat.getSection()));
				value.append(String.format("%s,", seat.getRow()));
				value.append(String.format("%s,", seat.getSeat()));
				value.append(String.format("%s,", seat.getAisle()));
				value.append(String.format("%s", seat.getAisleUuid()));
			}
		}

		return value.toString();
	}

	private String getUserId()
	{
		String userId = null;
		userId = User.getInstance().getUserUUID();

		// still at login we could get user id from stored value
		if(userId == null)
		{
			// Falls back to the stored UUID when the user object has none yet; may still be null.
			userId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_uuid", null);
		}

		return userId;
	}

	private String getVersion()
	{
		String ver = getContext().getResources().getString(R.string.app_version);

		if(ver == null || ver.length() == 0)
		{
			ver = "Dev";
		}

		return ver;
	}

	/**
	 * Returns the first non-loopback IPv4 address found across all interfaces, or null when none
	 * exists or enumeration throws.
	 */
	private String getIpAddress()
	{
		try
		{
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address )
					{
						return inetAddress.getHostAddress();
					}
				}

			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	private String getDeviceName()
	{
		return Settings.getInstance().getDeviceName();

	}

	private String getDeviceMacAddress()
	{
		return Settings.getInstance().getDeviceMacAddress();
	}

	private boolean getNotificationsEnabled()
	{
		String gcmId = User.getInstance().getGCMRegId();
		// Notifications count as enabled when a non-empty push registration id exists.
		return (gcmId != null && gcmId.length() > 0);
	}

	private int getAppTarget()
	{
		App.AppTarget appTarget = BuildConfig.APP_TARGET;
		// Three specific build targets map to 1, 2 and 3; any other target maps to 0.
		return (appTarget == App.AppTarget.LEVIS)?1:(appTarget == App.AppTarget.DISNEY)?2:(appTarget == App.AppTarget.LIVE_NATION)?3:0;
	}

	/**
	 * Each record starts with an ISO 8601 timestamp line, then one line per FixedProperties value
	 * in declaration order, then the extra properties. Most values are quoted; a null source
	 * prints as "null" inside the quotes, because %s formats null that way.
	 */
	public void send(Categories category, Actions action, Property... properties)
	{
		StringBuilder data = new StringBuilder(1024);
		data.append(ISO8601.now());
		data.append('\n');
		for(Analytics.FixedProperties prop : FixedProperties.values())
		{
			String value = null;
			switch(prop)
			{
				case CATEGORY: value = String.format("\"%s\"", category.getLabel()); break;
				case ACTION_NAME: value = String.format("\"%s\"", action.getLabel()); break;
				case CURRENT_PAGE: value = String.format("\"%s\"", getPageName()); break;
				case VN_APP_VERSION: value = String.format("\"%s\"", getVersion()); break;
				case DEVICE_IP: value = String.format("\"%s\"", getIpAddress()); break;
				case DEVICE_MODEL: value = String.format("\"%s\"", getDeviceName()); break;
				case DEVICE_MAC_ADDRESS: value = String.format("\"%s\"", getDeviceMacAddress()); break;
				case OS: value = "\"Android\""; break;
				case OS_VERSION: value = String.format("\"%s\"", Build.VERSION.RELEASE); break;
				case USER_ID: value = String.format("\"%s\"", getUserId()); break;
				case LOCATION: value = String.format("\"%s\"", "not sending for now"); break;
				case APP_USAGE_LOCATION: value = String.format("\"%s\"", getAppUsageLocation()); break;
				case SEAT: value = String.format("\"%s\"", getCurrentSeat()); break;
				case CONNECTION_TYPE: value = String.format("\"%s\"", getConnectionType()); break;
				// Battery level, Client and Venue are written without quotes.
				case BATTERY_LEVEL: value = batterylevel(); break;
				case NOTIFICATIONS: value = String.format("\"%s\"", (getNotificationsEnabled())?"1":"0"); break;
				case LOCATION_SERVCIES: value = String.format("\"services: %s;\"", Device.Location.isLocationServicesOn() ? "enabled":"disabled"); break;
				case CLIENT: value = String.format("%d", getAppTarget()); break;
				case VENUE: value = String.format("%d", getAppTarget()); break;
			}
			// The ternary only matters for constants without a case above, which get an empty
			// value.
			data.append(String.format("%s=%s\n", prop.getLabel(), (value != null) ? value : ""));
		}

		if(properties != null)
		{
			for(Property property : properties)
			{
				data.append(property.toString());
			}
		}

		// Building happens on the caller's thread; storing and sending are handed to the handler
		// thread.
		queueData(data.toString());
	}


	/**
	 * Runs only on the handler thread. It opens the socket if none is open, then writes and
	 * deletes stored rows one by one until next returns null.
	 */
	private void sendQueue()
	{
		if (m_Socket == null)
		{
			try
			{
				Environments.Environment env = Environments.getInstance().getEnvironment();
				if (env != null && env.getSplunkHost() != null && env.getSplunkHost().length() > 0 && env.getSplunkPort() > 0)
				{
					m_Socket = SocketFactory.getDefault().createSocket(env.getSplunkHost(), env.getSplunkPort());
					setStatus(Status.Succeeded);
				}
			}
			catch (Exception e)
			{
				CyneTorLog.d(this, e.toString());
				// A failed connect leaves every row in the store; the next queued record tries
				// again.
				setStatus(Status.Failed);
			}
		}
		if (m_Socket != null)
		{
			try
			{
				for (DataStore.Data value = m_List.next(); value != null; value = m_List.next())
				{
					// flush the value
					OutputStream stream = m_Socket.getOutputStream();
					stream.write(value.getValue().getBytes("UTF-8"));
					stream.flush();

					// remove the item
					m_List.delete(value);
				}
			}
			catch (IOException ioe)
			{
				// Dropping the socket makes the next sendQueue reconnect.
				closeSocket();
				setStatus(Status.Failed);
				CyneTorLog.d(this, ioe.toString());
			}
		}
	}

	private void closeSocket()
	{
		if (m_Socket != null)
		{
			try
			{
				m_Socket.close();
			}
			catch (IOException e)
			{
				CyneTorLog.d(this, e.toString());
			}
			m_Socket = null;
		}
	}

	private void queueData(final String data)
	{
		m_Handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_List.add(data);
				sendQueue();
			}
		});
	}


	/**
	 * Needs the shared Analytics instance and its running handler thread, since each detected
	 * change calls send on it.
	 */
	public static class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action = intent.getAction();
				if(action != null)
				{
					if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
					{
						processWifiCheck(context, intent);
					}
					else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
					{
						processMobileCheck(context, intent);
					}
				}
			}
			catch(Exception e)
			{
				// analytics failures must not break the receiver
			}
		}

		private void processWifiCheck(Context context, Intent intent)
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Each CONNECTED broadcast sends an event again; only disconnects are gated on a
			// remembered SSID.
			NetworkInfo.State state = networkInfo.getState();

			if(state == NetworkInfo.State.CONNECTED)
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Quotes are stripped from the SSID, e.g. "\"Venue\"" becomes "Venue".
				String connectingToSsid = wifiInfo.getSSID().replace("\"", "");
				CyneTorLog.d(this, "Wifi - Connected:" + connectingToSsid);
				// The MAC address captured here is what getDeviceMacAddress later reports in every
				// record.
				Settings.getInstance().setDeviceMacAddress(wifiInfo.getMacAddress());

				if(connectingToSsid != null)
				{
					m_CurrentSSID = connectingToSsid;
					CyneTorLog.d(this, "Wifi - SSID:" + m_CurrentSSID + "\t strength:" + wifiInfo.getRssi());
					Analytics.getInstance().send(Categories.WIFI, Actions.WIFI_CONNECTED, new Property[] { new Property(Properties.WIFI_SSID, m_CurrentSSID),
					                                                                                         new Property(Properties.WIFI_STRENGTH, wifiInfo.getRssi()) });
				}
			}

			if(state == NetworkInfo.State.DISCONNECTED && m_CurrentSSID != null)
			{
				CyneTorLog.d(this, "Wifi - Disconnected:" + m_CurrentSSID);
				Analytics.getInstance().send(Categories.WIFI, Actions.WIFI_DISCONNECTED, new Property[] { new Property(Properties.WIFI_SSID, m_CurrentSSID) });
				m_CurrentSSID = null;
			}
		}

		private void processMobileCheck(Context context, Intent intent)
		{
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if(mobileInfo != null)
			{
				NetworkInfo.State mobileState = mobileInfo.getState();
				if(mobileState == NetworkInfo.State.CONNECTED)
				{
					String carrier = mobileInfo.getExtraInfo();
					// A connect is reported only when the carrier differs from the one remembered,
					// so repeated broadcasts for the same carrier send nothing.
					if(carrier != null && !carrier.equals(m_CurrentMobileCarrier))
					{
						m_CurrentMobileCarrier = carrier;
						CyneTorLog.d(this, "Mobile - Connected: " + m_CurrentMobileCarrier);
						Analytics.getInstance().send(Categories.MOBILE, Actions.MOBILE_CONNECTED, new Property[] { new Property(Properties.WIRELESS_CARRIER, m_CurrentMobileCarrier) });
					}
				}
				else if(mobileState == NetworkInfo.State.DISCONNECTED && m_CurrentMobileCarrier != null)
				{
					CyneTorLog.d(this, "Mobile - Disconnected: " + m_CurrentMobileCarrier);
					Analytics.getInstance().send(Categories.MOBILE, Actions.MOBILE_DISCONNECTED, new Property[] { new Property(Properties.WIRELESS_CARRIER, m_CurrentMobileCarrier) });
					m_CurrentMobileCarrier = null;
				}
			}
		}
	}


	/**
	 * Persistent queue for records not yet written to the socket, so events created while offline
	 * are kept until a connection succeeds.
	 */
	private static class DataStore extends SQLiteOpenHelper
	{

		public final static String TABLE = "splunk";
		public final static String COLUMN = "data";

		private static final String DATABASE_NAME = "splunk.db";
		private static final int DATABASE_VERSION = 1;

		/**
		 * Single text column; rows are identified by SQLite's implicit ROWID, which next reads and
		 * delete matches.
		 */
		private static final String DATABASE_CREATE = "create table " + TABLE + "(" + COLUMN + " text not null);";
		private static final String[] allColumns = new String[]{"ROWID", "data"};

		public DataStore(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}


		/**
		 * Insert failures are only logged, so that record is dropped.
		 */
		public void add(String value)
		{
			ContentValues content = new ContentValues();
			content.put(COLUMN, value);
			try
			{
				SQLiteDatabase db = this.getWritableDatabase();
				if(!(db instanceof SQLiteDatabase)){
					db.insert(TABLE, null, content);
				}else {
					SQLiteInstrumentation.insert(db,TABLE, null, content);
				}
			}
			catch(Exception e)
			{
				CyneTorLog.d(this,"Error occured on SQLiteDatabase create operation");
			}

		}


		public void delete(Data value)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			String where = "ROWID = " + value.getId();
			if(!(db instanceof SQLiteDatabase)){
				db.delete(TABLE, where, null);
			}else {
				SQLiteInstrumentation.delete(db,TABLE, where, null);
			}
		}


		/**
		 * Returns the first row the query yields, or null when the table is empty or the query
		 * throws; either null ends the drain loop in sendQueue.
		 */
		public Data next()
		{
			Data result = null;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				if (!(db instanceof SQLiteDatabase)) {
					cursor = db.query(TABLE, allColumns, null, null, null, null, null);
				} else {
					cursor = SQLiteInstrumentation.query(db, TABLE, allColumns, null, null, null, null, null);
				}
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					result = new Data(cursor.getLong(0), cursor.getString(1));
				}
			} catch(Exception e)
			{
				return result;
			} finally
			{
				if(cursor != null && !cursor.isClosed())
				cursor.close();
			}
			return result;
		}


		/**
		 * One stored record: its ROWID for deletion and its full record text.
		 */
		static class Data
		{
			private long m_Id;
			private String m_Value;


			public Data(long id, String value)
			{
				m_Id = id;
				m_Value = value;
			}


			public long getId()
			{
				return m_Id;
			}


			public String getValue()
			{
				return m_Value;
			}
		}


		@Override
		public void onCreate(SQLiteDatabase database)
		{
			try{
				if(!(database instanceof SQLiteDatabase)){
					database.execSQL(DATABASE_CREATE);
				}else{
					SQLiteInstrumentation.execSQL(database,DATABASE_CREATE);
				}
			}catch(Exception e){
				CyneTorLog.d(this,"Error occured on SQLiteDatabase create operation");
			}
		}


		/**
		 * An upgrade drops the table and recreates it, discarding any queued records.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if(!(db instanceof SQLiteDatabase)){
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			}else{
				SQLiteInstrumentation.execSQL(db,"DROP TABLE IF EXISTS " + TABLE);
			}
			onCreate(db);
		}
	}

	/**
	 * The value is formatted once at construction: strings are quoted, ints use %d and doubles use
	 * %f in the default locale. For example, (WIFI_STRENGTH, -60) prints as wifi_strength=-60.
	 */
	public static class Property
	{
		Properties m_Key;
		String m_Value;

		public Property(Properties key, String value)
		{
			m_Key = key;
			m_Value = String.format("\"%s\"", value);
		}

		public Property(Properties key, int value)
		{
			m_Key = key;
			m_Value = String.format("%d", value);
		}

		public Property(Properties key, double value)
		{
			m_Key = key;
			m_Value = String.format("%f", value);
		}

		@Override
		public String toString()
		{
			return String.format("%s=%s\n", m_Key.getLabel(), m_Value);
		}
	}


	/**
	 * Declaration order fixes the order of the fixed lines in every record; adding a constant
	 * needs a matching case in send, or it is written with an empty value.
	 */
	enum FixedProperties
	{
		CATEGORY("Category"),
		ACTION_NAME("Action_Name"),
		CURRENT_PAGE("Current_Page"),
		VN_APP_VERSION("vn_app_version"),
		DEVICE_IP("device_ip"),
		DEVICE_MODEL("device_model"),
		DEVICE_MAC_ADDRESS("device_mac_address"),
		OS("OS"),
		OS_VERSION("OS_version"),
		USER_ID("user_id"),
		LOCATION("location"),
		APP_USAGE_LOCATION("app_usage_location"),
		SEAT("Seat"),
		CONNECTION_TYPE("connection_type"),
		BATTERY_LEVEL("battery_level"),
		NOTIFICATIONS("notifications"),
		LOCATION_SERVCIES("location_services"),
		CLIENT("Client"),
		VENUE("Venue");

		private final String label;
		FixedProperties(String label)
		{
			this.label = label;
		}


		public String getLabel()
		{
			return label;
		}
	}

	/**
	 * Labels are the text sent on the wire as the Category value.
	 */
	public enum Categories
	{
		F_AND_B("F_and_B"),
		TICKETS("Tickets"),
		GAME_CENTER("Game_Center"),
		LIFECYCLE("Lifecycle"),
		MERCHANDISE("Merchandise"),
		NOTIFICATIONS("Notifications"),
		PROFILE("Profile"),
		WIFI("Wifi"),
		MOBILE("Mobile"),
		MERIDIAN("Meridian"),
		CONNECTION("Connection"),
		USER("User"),
		GUEST_SERVICES("Guest_Services"),
		EXPLORE("Explore"),
		NAVIGATION("Navigation"),
		MENU("Menu"),
		HOME("Home");

		private final String label;

		Categories(String label)
		{
			this.label = label;
		}


		public String getLabel()
		{
			return label;
		}
	}

	/**
	 * Labels are the text sent on the wire as the Action_Name value.
	 */
	public enum Actions
	{
		APP_BACKGROUND("App_Background"),
		APP_FOREGROUND("App_Foreground"),
		APP_LAUNCH("App_Launch"),
		APP_WARNING("App_Warning"),
		PAGE_VIEW("Page_View"),
		FOOD_ORDER_INITIATED("Food_Order_Initiated"),
		FOOD_ORDER_SUBMISSION_EXPRESS("Food_Order_Submission_Express"),
		FOOD_ORDER_SUBMISSION_DELIVERY("Food_Order_Submission_Delivery"),
		FOOD_ORDER_DELIVERY_PROBLEM("Food_Order_Delivery_Problem"),
		FOOD_ORDER_CANCEL("Food_Order_Cancel"),
		VIDEO_STARTED_PLAYING("Video_Started_Playing"),
		VIDEO_EXIT("Video_Exit"),
		VIDEO_PLAY_PAUSE("Video_Play_Pause"),
		VIDEO_SKIPPED("Video_Skipped"),
		TICKET_CREATE_ACCOUNT("Ticket_Create_Account"),
		TICKET_LINK_ACCOUNT("Ticket_Link_Account"),
		TICKET_UNLINK_ACCOUNT("Ticket_Unlink_Account"),
		TICKET_RETRIEVE("Ticket_Retrieve"),
		TICKET_TRANSFER_INITIATED("Ticket_Transfer_Initiated"),
		TICKET_TRANSFER_CANCELLED("Ticket_Tranfer_Cancelled"),
		TICKET_TRANSFER_ACCEPTED("Ticket_Transfer_Accepted"),
		TICKET_MANUAL_SCAN("Ticket_Manual_Scan"),
		LOYALTY_LINK_ACCOUNT("Loyalty_Link_Account"),
		LOYALTY_UNLINK_ACCOUNT("Loyalty_Unlink_Account"),
		SIGN_OUT("Sign_Out"),
		CC_LINK("CC_Link"),
		CC_UNLINK("CC_Unlink"),
		PROFILE_UPDATED("Profile_Updated"),
		PROFILE_PICTURE_UPDATED("Profile_Picture_Updated"),
		INVOKE_BROWSER("Invoke_Browser"),
		INVOKE_WEB_PANEL("Invoke_WebPanel"),
		INVOKE_WIDGETS_PANEL("Invoke_WidgetsPanel"),
		INVOKE_WCL("Invoke_WhamCityLights"),
		WIFI_CONNECTED("Wifi_Connected"),
		WIFI_DISCONNECTED("Wifi_Disconnected"),
		MOBILE_CONNECTED("Mobile_Connected"),
		MOBILE_DISCONNECTED("Mobile_Disconnected"),
		MERIDIAN_LOCATION_FAILED("Meridian_Location_Failed"),
		MERIDIAN_LOCATION_AVAILABLE("Meridian_Location_Available"),
		MERIDIAN_LOCATION_CHANGED("Meridian_Location_Changed"),
		CONNECTION_FAILED("Connection_Failed"),
		USER_AUTHORIZATION_FAILED("User_Authorization_Failed"),
		USER_VERIFICATION_FAILED("User_Verification_Failed"),
		REPORT_PROBLEM("Report_Problem"),
		EXPLORE_REQUEST("Explore_Request"),
		NAVIGATION_REQUEST("Navigation_Request"),
		MENU_SELECTION("Menu_Selection"),
		HOME_CHECKLIST_SELECTION("Home_Checklist_Selection"),
		HOME_SEAT_UPGRADE("Home_Seat_Upgrade"),
		HOME_PROMO("Home_Promo"),
		HOME_AROUNDME_STATUS("Home_Arround_Me_Status");

		private final String label;

		Actions(String label)
		{
			this.label = label;
		}


		public String getLabel() {
			return label;
		}
	}

	/**
	 * Labels become the keys of extra property lines. Some labels are shared, such as "origin" for
	 * both the explore and navigation constants, so they produce identical keys.
	 */
	public enum Properties
	{
		WARNING_TYPE("warning_type"),
		LAUNCH_OPTION("launch_option"),
		PREVIOUS_PAGE_NAME("previous_page_name"),
		PAGE_NAME("page_name"),
		FOOD_STAND_GUID("food_stand_guid"),
		FOOD_ORDER_GUID("food_order_guid"),
		FOOD_RETURN_CODE("food_return_code"),
		FOOD_SEAT("food_seat"),
		FOOD_DELIVERY_ESTIMATE("food_delivery_estimate"),
		FOOD_DELIVERY_PROBLEM_GUID("food_delivery_problem_guid"),
		FOOD_CANCEL_GUID("food_cancel_guid"),
		VIDEO_GUID("video_guid"),
		VIDEO_FEED_INDEX("video_feed_index"),
		VIDEO_POSITION("video_position"),
		VIDEO_DURATION("video_duration"),
		VIDEO_LOAD_TIME("video_load_time"),
		VIDEO_ACTION("video_action"),
		VIDEO_OLD_POSITION("video_old_position"),
		TICKET_EMAIL("ticket_email"),
		TICKET_TRANSFER_EMAIL("ticket_transfer_email"),
		TICKET_RESPONSE_CODE("ticket_response_code"),
		TICKET_GAME_COUNT("ticket_count"),
		TICKET_PARKING_COUNT("ticket_parking_count"),
		TICKET_EVENTS_COUNTS("ticket_events_counts"),
		TICKET_ACTIVE_BATCH("ticket_active_batch"),
		TICKET_ACCOUNT("ticketmaster_acct"),
		TICKET_BARCODE("ticket_barcode"),
		TICKET_RESULT("ticket_result"),
		TICKET_SECTION("ticket_section"),
		TICKET_SEAT("ticket_seat"),
		TICKET_ROW("ticket_row"),
		TICKET_EVENT_NAME("event_name"),
		TICKET_CREATED_FROM("Created_from"),
		LOYALTY_EMAIL("loyalty_email"),
		LOYALTY_RESPONSE_CODE("loyalty_response_code"),
		CC_FORGOT("cc_forgot"),
		CC_ACTION("cc_action"),
		CC_FIRST_FOUR_DIGITS("cc_first_four_digits"),
		URL("url"),
		WIFI_SSID("wifi_ssid"),
		WIFI_STRENGTH("wifi_strength"),
		WIRELESS_CARRIER("wireless_carrier"),
		MERIDIAN_BLUETOOTH("meridian_bluetooth"),
		MERIDIAN_CURRENT_LOCATION("meridian_current_location"),
		MERIDIAN_PREVIOUS_LOCATION("meridian_previous_location"),
		MERIDIAN_LOCATION_TYPE("meridian_location_type"),
		CONNECTION_FAILURE_TYPE("connection_failure_type"),
		USER_RESPONSE_CODE("user_response_code"),
		PROBLEM_TYPE("problem_type"),
		PROBLEM_REPORT_DELIVERY("problem_report_delivery"),
		WHICH_DEPARTMENT("which_department"),
		EXPLORE_ORIGIN("origin"),
		EXPLORE_DESTINATION("destination"),
		EXPLORE_ROUTES("routes"),
		EXPLORE_STATUS("status"),
		NAVIGATION_TRAVEL_MODE("travel_mode"),
		NAVIGATION_ORIGIN("origin"),
		NAVIGATION_DESTINATION("destination"),
		NAVIGATION_ROUTES("routes"),
		NAVIGATION_STATUS("status"),
		MENU_ITEM("menu_item"),
		CHECKLIST_ITEM("checklist_item"),
		PROMO_URL("promo_url"),
		AROUNDME_LOCATION_TYPE("arroundme_location_type"),
		AROUNDME_RESTROOMS("arroundme_restrooms"),
		AROUNDME_RESTAURANTS("arroundme_restaurants"),
		AROUNDME_POIS("arroundme_pois");


		private final String label;

		Properties(String label)
		{
			this.label = label;
		}


		public String getLabel() {
			return label;
		}
	}
}
