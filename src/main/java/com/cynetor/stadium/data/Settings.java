/*
 * Keeps the app's per-user and per-device values in the context's default SharedPreferences and
 * hands them out through one shared instance. initInstance must run before getInstance returns
 * anything but null, and clearInstance drops that instance again. Most getters read their key
 * fresh each time, and every setter writes through an editor with a synchronous commit. The device
 * name and MAC address are the only stored values also cached in fields. Two setters call a
 * Listener hook through the base class after their commit, so observers run only once the new
 * value is stored.
 */
package com.cynetor.stadium.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.cynetor.stadium.R;
import com.cynetor.stadium.utils.Utils;

/**
 * Each value lives under one fixed string key, so a getter and its setter must use the same key or
 * the value is lost between them.
 */
public class Settings extends DataActivity {
	
	//API
	public static class Listener extends DataActivity.Listener {
		/**
		 * Empty hooks let a listener override only what it needs; these two names match the
		 * strings passed to notifyListenersOnUiThread further down.
		 */
		public void onMyInfoDataStatusChanged() {}
		public void onFaithfulEmailChanged() {}
	}
	
	/**
	 * Shared instance: null until initInstance runs and again after clearInstance.
	 */
	protected static Settings g_Instance = null;

	/**
	 * Every preference lookup goes through this context via getContext(), and the MAC lookup also
	 * uses it directly to reach the Wi-Fi service.
	 */
	protected Context m_Context = null;
	
	
	public Settings(Context context) {
		super(context);
		m_Context = context;
	}
	
	@Override
	protected Class<Settings.Listener> getListenerClass() {
		// Returns the Listener type declared above, whose hooks this class names when it notifies.
		return Listener.class;
	}

	@Override
	public Context getContext() {
		return m_Context;
	}

	@Override
	public void clear() {
		// Wipes every key in the default preferences file, including any written by other code
		// through that same file, not only the keys named in this class.
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.clear();
    	prefsEditor.commit();
	}
	
	public static void initInstance(Context context) {
		// Each call makes a new instance, so an instance fetched earlier is no longer the shared
		// one and keeps its own caches.
		g_Instance = new Settings(context);
	}
	
	public static void clearInstance() {
		g_Instance = null;
	}

	public static Settings getInstance() {
		return g_Instance;
	}
	
	protected String getEnvironment() {
    	// Null when no environment has been stored.
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("environment", null);
    }
	
	protected void setEnvironment(String environment) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("environment", environment);
    	prefsEditor.commit();
    }
	
	public int getEventStatus() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("event_status", 0);
    }
	
	// A status of 0 removes the stored value
	public void setEventStatus(int status) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	// getEventStatus defaults to 0, so removing the key reads back exactly like storing 0; an
    	// absent key and status 0 are the same case.
    	if (status != 0)
    		prefsEditor.putInt("event_status", status);
    	else
    		prefsEditor.remove("event_status");
    	prefsEditor.commit();
    }
	
	private String m_DeviceName = null;
	
	// Builds the device name from manufacturer and model once and caches it in preferences
	public String getDeviceName() {
		// An empty string counts as missing, so the lookup falls through from the field to
		// preferences and then to the Build values.
		if (m_DeviceName == null || m_DeviceName.length() == 0) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			m_DeviceName = sharedPrefs.getString("device_name", null);
			if (m_DeviceName == null || m_DeviceName.length() == 0) {
				String manufacturer = android.os.Build.MANUFACTURER;
				String model = android.os.Build.MODEL;
				// A case-insensitive prefix test keeps the maker from appearing twice:
				// manufacturer acme with model ACME X1 gives ACME X1, while model X1 gives acme
				// X1.
				if (model.toUpperCase().startsWith(manufacturer.toUpperCase()))
				    m_DeviceName = model;
				else
				    m_DeviceName = manufacturer + " " + model;
				if (m_DeviceName != null && m_DeviceName.length() > 0) {
					char first = m_DeviceName.charAt(0);
					// Only the first character is raised, so acme X1 becomes Acme X1 and the rest
					// keeps its case.
					if (!Character.isUpperCase(first))
				        m_DeviceName = Character.toUpperCase(first) + m_DeviceName.substring(1); 
					// Saving the name lets later instances reuse it without rebuilding; an empty
					// result is never saved.
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			    	prefsEditor.putString("device_name", m_DeviceName);
			    	prefsEditor.commit();
				}
			}
		}
    	return m_DeviceName;
    }
	
	private String m_DeviceMacAddress = null;

	public String getDeviceMacAddress() {
		// Uses the same three-level lookup as getDeviceName: the field first, then preferences,
		// then the current Wi-Fi connection info.
		if (m_DeviceMacAddress == null || m_DeviceMacAddress.length() == 0) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			m_DeviceMacAddress = sharedPrefs.getString("device_mac_address", null);
			if (m_DeviceMacAddress == null || m_DeviceMacAddress.length() == 0) {
				WifiManager wifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
				// Each step tolerates null. With no Wi-Fi service or connection info, the method
				// returns whatever preferences held, which may be null or empty.
				WifiInfo wInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
                String macAddress = (wInfo == null) ? null : wInfo.getMacAddress();
				// Only a non-empty address is cached and stored, so a failed lookup is tried again
				// on the next call.
				if (macAddress != null && macAddress.length() > 0) {
					m_DeviceMacAddress = macAddress;
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
	    	    	prefsEditor.putString("device_mac_address", m_DeviceMacAddress);
	    	    	prefsEditor.commit();
				}
			}
		}
    	return m_DeviceMacAddress;
    }

	public void setDeviceMacAddress(String macAddress) {
		// Null, empty and unchanged values are ignored. The unchanged test compares with the
		// cached field rather than the stored preference.
		if (macAddress != null && macAddress.length() > 0 && !Utils.Str.equals(m_DeviceMacAddress, macAddress)) {
	    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
	    	// The field is set before the commit, so getDeviceMacAddress returns the new address
	    	// at once without a preferences read.
	    	m_DeviceMacAddress = macAddress;
	    	prefsEditor.putString("device_mac_address", m_DeviceMacAddress);
	    	prefsEditor.commit();
		}
    }
	
	protected String getTicketmasterUserEmail() {
    	// Null when unset.
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ticketmaster_email", null);
    }

	protected void setTicketmasterUserEmail(String email) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("ticketmaster_email", email);
    	prefsEditor.commit();
    }
	
	public String getNinersUserEmail() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("niners_email", null);
	}
	
	public void setNinersUserEmail(String email) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("niners_email", email);
    	prefsEditor.commit();	
    	// The hook fires after the commit, so a listener that calls getNinersUserEmail sees the
    	// new address. Its hook name differs from both the key and the method name.
    	notifyListenersOnUiThread("onFaithfulEmailChanged");
	}

	public String getLoyaltyId() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("loyalty_id", null);
	}
	
	public void setLoyaltyId(String loyaltyId) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("loyalty_id", loyaltyId);
    	prefsEditor.commit();	
	}

	public void setFaithfulUserId(String faithfulUserId){
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("faithful_id", faithfulUserId);
    	prefsEditor.commit();	
	}
	
	public String getFaithfulUserId(){
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("faithful_id", null);
	}

	public String getProfilePic() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("profile_pic", null);
	}

	public void setProfilePic(String profilePic) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("profile_pic", profilePic);
    	prefsEditor.commit();	
	}

	protected String getUserToken() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_token", null);
    }

	protected String getUserSecret() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_secret", null);
    }

	/**
	 * Token and secret go through one editor and one commit, so both are written together or
	 * neither is.
	 */
	protected void setUserTokenSecret(String token, String secret) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("user_token", token);
    	prefsEditor.putString("user_secret", secret);
    	prefsEditor.commit();	
    }
	
	protected void setUserUUID(String userUUID) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("user_uuid", userUUID);
    	prefsEditor.commit();	
    }

	protected String getUserUUID() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_uuid", null);
	}
	
	public void setUserEmail(String email) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("user_email", email);
    	prefsEditor.commit();	
    }

	public String getUserEmail() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_email", null);
	}

	public void setMyInfoFilled(boolean isFilled) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putBoolean("my_info_filled", isFilled);
    	prefsEditor.commit();	
    	// The hook fires after the commit, so listeners calling isMyInfoFilled get the new flag.
    	notifyListenersOnUiThread("onMyInfoDataStatusChanged");
    }

	public boolean isMyInfoFilled(){
		// Defaults to false until setMyInfoFilled has stored a value.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("my_info_filled", false);
	}

	public void setTrackerOn(boolean isOn){
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putBoolean("tracker", isOn);
    	prefsEditor.commit();
	}
	
	public boolean isTrackerOn(){
		// Defaults to false when setTrackerOn was never called.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("tracker", false);
	}
	
	public void setHasDinePlan(boolean dinePlan){
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putBoolean("has_dine_plan", dinePlan);
    	prefsEditor.commit();
	}
	
	public boolean getHasDinePlan(){
		// Defaults to false when unset.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("has_dine_plan",false);
	}

	public String getUserStadiumSeat() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("stadium_seat", null);
    }
	
	public void setUserStadiumSeat(String stadiumSeat) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("stadium_seat", stadiumSeat);
    	prefsEditor.commit();	
    }

	public void setLocationId(String locationId) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("location_id", locationId);
    	prefsEditor.commit();	
    }

	public String getLocationId() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("location_id", null);
	}
	
	public String getUserCCPassword() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("cc_password", null);
    }
	
	public void setUserCCPassword(String ccPassword) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("cc_password", ccPassword);
    	prefsEditor.commit();	
    }

	public String getUserCCPin() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("cc_pin", null);
    }
	
	public void setUserCCPin(String ccPin) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("cc_pin", ccPin);
    	prefsEditor.commit();	
    }

	public void setLastLocation(String locationJson) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	// Stores the string exactly as given; nothing here parses or checks the JSON.
    	prefsEditor.putString("last_location", locationJson);
    	prefsEditor.commit();	
    }

	public String getLastLocation() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("last_location", null);
    }

	public String getNavigationStaticOrigin() {
    	return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("navigation_static_origin", null);
    }

	public void setNavigationStaticOrigin(String navigationStaticOrigin) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("navigation_static_origin", navigationStaticOrigin);
    	prefsEditor.commit();	
    }

	public void setFirstLaunchIntroComplete(boolean isFirstLaunchIntroComplete) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	// The key is spelled first_launch_into_complete. Changing it would make
    	// isFirstLaunchIntroComplete read false for users who already stored true.
    	prefsEditor.putBoolean("first_launch_into_complete", isFirstLaunchIntroComplete);
    	prefsEditor.commit();
	}
	
	public boolean isFirstLaunchIntroComplete() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("first_launch_into_complete", false);
	}
	
	public void setAttendedEvent(String event) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("event_attended", event);
    	prefsEditor.commit();
	}
	
	//gets the event UUID 
	public String getAttendedEvent() {
		// Null until setAttendedEvent has stored a value.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("event_attended", null);
	}
	
	public void setTickets(String tickets) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("tickets", tickets);
    	prefsEditor.commit();
	}
	
	public String getTickets() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("tickets", null);
	}
	
	//tracking parkspot
	public void setParkSpot(String spot) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("spot", spot);
    	prefsEditor.commit();
	}

	public String getParkSpot() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("spot", null);
	}

	public void setUseAccessible(boolean useAccessible) {
    	SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putBoolean("accessible", useAccessible);
    	prefsEditor.commit();
	}

	public boolean getUseAccessible() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("accessible", false);
	}

	/*
	 * Google Cloud Messaging
	 */
	public void setGCMRegId(String gcmRegId) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putString("gcm_reg_id", gcmRegId);
    	// The app_version string resource is saved beside the id in the same commit, so
    	// getGCMRegIdAppVersion reports which build stored the current id.
    	String appVersion = getContext().getResources().getString(R.string.app_version);
    	prefsEditor.putString("gcm_reg_id_app_version", appVersion); 	
    	prefsEditor.commit();
	}

	public String getGCMRegId() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("gcm_reg_id",null);
	}

	public String getGCMRegIdAppVersion() {
		// Null until setGCMRegId has run, since nothing else writes this key.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("gcm_reg_id_app_version", null);
	}

	public void setDefaultCamera(int camera) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
    	prefsEditor.putInt("default_camera", camera);
    	prefsEditor.commit();
	}
	
	public int getDefaultCamera() {
		// Returns -1 when no camera was ever set, so callers can tell unset from any stored value.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("default_camera", -1);
	}

	public void setUserOrdersEmail(String email) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("user_orders_email", email);
		prefsEditor.commit();
	}
	
	public String getUserOrdersEmail() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_orders_email", null);
	}
	
	//UI Config properties
	public void setUIConfig(String uiConfig) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("ui_config", uiConfig);
		prefsEditor.commit();
	}
	
	public String getUIConfig() {
		// Returns the stored string unparsed, or null when nothing is stored.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ui_config", null);
	}
	
	public String UIConfigSpecialModeValue(){
		// Reads the value written by setUIConfigSpecialModeValue, or null when it is unset.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ui_config_special_mode_value", null);
	}
	
	public void setUIConfigSpecialModeValue(String specialMode){
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		prefsEditor.putString("ui_config_special_mode_value", specialMode);
		prefsEditor.commit();
	}
}
