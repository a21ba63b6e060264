/*
 * Keeps the settings of the chosen backend environment and reloads them when needed. load() sends
 * one request for the shared environments list through the Volley queue in Requests, and didLoad()
 * picks the entry named by the choice stored in Settings and turns it into an Environment.
 * m_Request marks a load in flight and blocks a second one, while m_Environment holds the last
 * settings that loaded. A load starts on activation when nothing is held, on resume after a
 * failure, on an environment push from Game and when the choice changes.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cynetor.stadium.data.http.OAuthJsonObjectRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

/**
 * The backend environment in use. The chosen name is kept in Settings; its settings come from
 * {getAppConfigUrl()}/environments_list.json, which lists the names under "environments" (as
 * EnvironmentsPanel shows them) and holds each environment's settings under its name.
 */
public class Environments extends DataActivity {
    /**
     * Loading is set only by a load with no settings in hand; a reload leaves the status at
     * Succeeded until its answer comes.
     */
    public static class Status extends DataActivity.Status {
        public static final int Loading = 1;
        public static final int Succeeded = 2;
        public static final int Failed = 3;
    }

    /**
     * One environment's settings. Hosts end in "/", since paths are appended to them.
     */
    public static class Environment {
        /**
         * Plain and secure variants of the user, loyalty and access hosts are kept side by side;
         * in this class only the constructor sets the fields.
         */
        protected String m_Name;
        protected String m_UserHost;
        protected String m_SecureUserHost;
        protected String m_LoyaltyHost;
        protected String m_SecureLoyaltyHost;
        protected String m_AccessHost;
        protected String m_SecureAccessHost;
        protected String m_StadiumHost;
        protected String m_GameHost;
        protected String m_NotifyHost;
        protected String m_UIConfigHost;
        protected String m_UIConfigIntro;
        protected String m_ESClusterHost;
        protected String m_PoiBaseUrl;
        protected String m_ImageServerHost;
        protected String m_EventUrl;
        protected String m_SplunkHost;
        protected int m_SplunkPort;
        protected String m_OAuthConsumerKey;
        protected String m_OAuthConsumerSecret;
        protected String m_MeridianAppKey;
        protected String m_MeridianMapKey;
        protected String m_RequiredVersion;
        protected String m_PlayStoreUrl;
        protected String m_UpgradeButtonText;
        protected double m_SystemThreshold;
        protected int m_BeaconThreshold;
        protected long m_BeaconMaxAverageAge;
        protected boolean m_RouteAutoAdvanceEnabled;

        public Environment(String name, JSONObject json) {
            // Each field reads its key from this environment's own object, with the fallback
            // passed in: null for text, 0 for numbers, false for the flag. The name is not inside
            // that object; it is the key the object sat under in the list.
            m_Name = name;
            m_UserHost = Utils.JSON.optString(json, "user_host", null);
            m_SecureUserHost = Utils.JSON.optString(json, "secure_user_host", null);
            m_LoyaltyHost = Utils.JSON.optString(json, "loyalty_host", null);
            m_SecureLoyaltyHost = Utils.JSON.optString(json, "secure_loyalty_host", null);
            m_AccessHost = Utils.JSON.optString(json, "access_host", null);
            m_SecureAccessHost = Utils.JSON.optString(json, "secure_access_host", null);
            m_StadiumHost = Utils.JSON.optString(json, "stadium_host", null);
            m_GameHost = Utils.JSON.optString(json, "game_host", null);
            m_NotifyHost = Utils.JSON.optString(json, "notify_host", null);
            m_UIConfigHost = Utils.JSON.optString(json, "ui_config_host", null);
            m_UIConfigIntro = Utils.JSON.optString(json, "ui_config_intro", null);
            m_ESClusterHost = Utils.JSON.optString(json, "es_cluster_host", null);
            m_PoiBaseUrl = Utils.JSON.optString(json, "poi_base_url", null);
            m_ImageServerHost = Utils.JSON.optString(json, "image_server_host", null);
            m_EventUrl = Utils.JSON.optString(json, "event_url", null);
            m_SplunkHost = Utils.JSON.optString(json, "splunk_host", null);
            m_SplunkPort = Utils.JSON.optInt(json, "splunk_port", 0);
            m_OAuthConsumerKey = Utils.JSON.optString(json, "oauth_consumer_key", null);
            m_OAuthConsumerSecret = Utils.JSON.optString(json, "oauth_consumer_secret", null);
            m_MeridianAppKey = Utils.JSON.optString(json, "meridian_app_key", null);
            m_MeridianMapKey = Utils.JSON.optString(json, "meridian_map_key", null);
            m_RequiredVersion = Utils.JSON.optString(json, "required_version", null);
            m_PlayStoreUrl = Utils.JSON.optString(json, "play_store_url", null);
            m_UpgradeButtonText = Utils.JSON.optString(json, "upgrade_button_text", null);
            m_SystemThreshold = Utils.JSON.optDouble(json, "system_threshold", 0);
            m_BeaconThreshold = Utils.JSON.optInt(json, "beacon_threshold", 0);
            // Read with org.json's own optLong, which also gives 0 when the key is missing.
            m_BeaconMaxAverageAge = json.optLong("beacon_max_average_age", 0);
            m_RouteAutoAdvanceEnabled = Utils.JSON.optBoolean(json, "route_auto_advance_enabled", false);
        }

        public String getName() { return m_Name; }
        public String getUserHost() { return m_UserHost; }
        public String getSecureUserHost() { return m_SecureUserHost; }
        public String getLoyaltyHost() { return m_LoyaltyHost; }
        public String getSecureLoyaltyHost() { return m_SecureLoyaltyHost; }
        public String getAccessHost() { return m_AccessHost; }
        public String getSecureAccessHost() { return m_SecureAccessHost; }
        public String getStadiumHost() { return m_StadiumHost; }
        public String getGameHost() { return m_GameHost; }
        public String getNotifyHost() { return m_NotifyHost; }
        public String getUIConfigHost() { return m_UIConfigHost; }
        public String getUIConfigIntro() { return m_UIConfigIntro; }
        public String getESClusterHost() { return m_ESClusterHost; }
        public String getPoiBaseUrl() { return m_PoiBaseUrl; }
        public String getImageServerHost() { return m_ImageServerHost; }
        public String getEventUrl() { return m_EventUrl; }
        public String getSplunkHost() { return m_SplunkHost; }
        public int getSplunkPort() { return m_SplunkPort; }
        public String getOAuthConsumerKey() { return m_OAuthConsumerKey; }
        public String getOAuthConsumerSecret() { return m_OAuthConsumerSecret; }
        public String getMeridianAppKey() { return m_MeridianAppKey; }
        public String getMeridianMapKey() { return m_MeridianMapKey; }
        public String getRequiredVersion() { return m_RequiredVersion; }
        public String getPlayStoreUrl() { return m_PlayStoreUrl; }
        public String getUpgrateButtonText() { return m_UpgradeButtonText; }
        public double getSystemThreshold() { return m_SystemThreshold; }
        public int getBeaconThreshold() { return m_BeaconThreshold; }
        public long getBeaconMaxAverageAge() { return m_BeaconMaxAverageAge; }
        public boolean isRouteAutoAdvanceEnabled() { return m_RouteAutoAdvanceEnabled; }
    }

    protected static Environments g_Instance = null;

    /**
     * Set only by didLoad when the answer holds the chosen name, and reset to null only by
     * setEnvironmentName.
     */
    protected Environment m_Environment = null;
    /**
     * Non-null exactly while a load is in flight; load() refuses a second request while it is set,
     * and clear() cancels it.
     */
    protected OAuthJsonObjectRequest m_Request = null;

    /**
     * A push of resource "environment" reloads the settings in place.
     */
    protected Game.Listener m_GameListener = new Game.Listener() {
        @Override
        public void onEnvironmentUpdated() {
            // load() returns at once while a request is running, so a push during a load does not
            // start a second one.
            load();
        }
    };

    public Environments(Context context) {
        super(context);
    }

    /**
     * The app config location, from the Java system property "stadium.backend".
     */
    public static String getAppConfigUrl() {
        // Without the property, the fallback local address is used.
        String url = System.getProperty("stadium.backend", "http://localhost:8480");
        // Exactly one trailing slash is dropped, so appending a path that starts with a slash
        // gives a single separator; a value ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static Environments initInstance(Context context) {
        g_Instance = new Environments(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static Environments getInstance() {
        return g_Instance;
    }

    @Override
    public void activate() {
        super.activate();
        // Game is created before any source is activated, so the lookup finds it when MainActivity
        // builds the sources.
        if (Game.getInstance() != null)
            Game.getInstance().addListener(m_GameListener);
        // An instance that already holds settings is not reloaded when activated again.
        if (m_Environment == null)
            load();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Drops the push listener so a discarded instance stops reloading after a restart.
        if (Game.getInstance() != null)
            Game.getInstance().removeListener(m_GameListener);
    }

    /**
     * A failed load is tried again when the app comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isStatusFailed())
            load();
    }

    @Override
    public void clear() {
        super.clear();
        // Cancelling and forgetting the request lets the next load() start a new one instead of
        // being blocked by the guard.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
    }

    public Environment getEnvironment() {
        return m_Environment;
    }

    public String getEnvironmentName() {
        return Settings.getInstance().getEnvironment();
    }

    /**
     * Stores the choice and loads its settings; null forgets the choice.
     */
    public void setEnvironmentName(String name) {
        // Order matters: the name is stored before load() reads it back, and clear() drops any
        // request still running for the old name so load() is not blocked.
        Settings.getInstance().setEnvironment(name);
        clear();
        // With no settings held, the load that follows sets Loading.
        m_Environment = null;
        if (name != null)
            load();
        else
            setStatus(Status.Unknown);
    }

    /**
     * Nothing is loaded until a name is chosen. A reload keeps the current settings and status
     * until its answer arrives, so a running app is not sent back to the loading screen.
     */
    protected void load() {
        // With no name chosen, no request is made and the status is left as it was.
        if (getEnvironmentName() == null || m_Request != null)
            return;

        m_Request = new OAuthJsonObjectRequest(getAppConfigUrl() + "/environments_list.json",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        didLoad(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        didLoad(null);
                    }
                });
        // Either listener ends in didLoad; every error arrives there as null.
        Requests.getInstance().getQueue().add(m_Request);
        if (m_Environment == null)
            setStatus(Status.Loading);
    }

    /**
     * A failed reload keeps the settings loaded before.
     */
    protected void didLoad(JSONObject json) {
        m_Request = null;
        String name = getEnvironmentName();
        // A missing answer, a cleared choice or a list without the chosen name all leave settings
        // null.
        JSONObject settings = (json != null && name != null) ? json.optJSONObject(name) : null;
        // Read before setStatus changes it, to tell a reload of loaded settings from a first load.
        int oldStatus = m_Status;
        if (settings != null)
            m_Environment = new Environment(name, settings);
        if (m_Environment != null) {
            setStatus(Status.Succeeded);
            // A reload keeps the status, but listeners still hear of the new settings.
            if (oldStatus == Status.Succeeded && settings != null)
                notifyStatusChange();
        } else {
            // Reached only when no settings have loaded since this instance was made or the choice
            // last changed.
            setStatus(Status.Failed);
        }
    }
}
