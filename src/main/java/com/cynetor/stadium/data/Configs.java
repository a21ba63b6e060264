/*
 * Holds the UI configuration for the current venue location, fetched as JSON over HTTP and parsed
 * into a Config. load builds the request URL from the environment's UI config host, a location
 * parameter and an optional special mode. didLoadConfig then swaps in the new Config and updates
 * the status. While active, it reloads when the game's UI config updates, when game events change
 * status, or when a location type change yields a different location parameter. One shared
 * instance is reached through initInstance and getInstance.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.android.volley.Response;
import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Configs extends DataActivity {
    /**
     * Replaced on every initInstance call; null until then and again after clearInstance.
     */
    protected static Configs g_Instance = null;

    /**
     * Does not activate the new instance; callers call activate to subscribe to updates.
     */
    public static Configs initInstance(final Context context) {
        g_Instance = new Configs(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static Configs getInstance() {
        return g_Instance;
    }

    /**
     * Both flags are false when the object or a key is missing.
     */
    public static class StandSettings {
        private boolean usesSeatLocation;
        private boolean usesMeridianLocation;

        public StandSettings(JSONObject obj) {
            if (obj != null) {
                usesSeatLocation = Utils.JSON.optBoolean(obj, "uses_seat_location", false);
                usesMeridianLocation = Utils.JSON.optBoolean(obj, "uses_meridian_location", false);
            }
        }

        public boolean isUsesSeatLocation() {
            return usesSeatLocation;
        }

        public boolean isUsesMeridianLocation() {
            return usesMeridianLocation;
        }
    }

    public static class ConfigImageSpec {
        private String url;
        private double heightRatio;

        /**
         * heightRatio comes from size-ratio.h when that is positive, otherwise it is the
         * reciprocal of size-ratio.w, so w 2 gives 0.5. Missing or non-positive values leave it at
         * 0.0; optDouble returns NaN for a missing key, and NaN fails the greater-than-zero test.
         */
        public ConfigImageSpec(JSONObject obj) {
            if (obj != null) {
                this.url = obj.optString("url");
                JSONObject sizeRatio = obj.optJSONObject("size-ratio");
                if (sizeRatio != null) {
                    double hRatio = sizeRatio.optDouble("h");
                    if (hRatio > 0.0) {
                        this.heightRatio = hRatio;
                    } else {
                        double wRatio = sizeRatio.optDouble("w");
                        if (wRatio > 0.0) {
                            this.heightRatio = 1.0/wRatio;
                        }
                    }
                }
            }
        }

        /**
         * Resolved against whichever Config is current at call time, not the one that parsed this
         * spec. Returns an empty string when no Config is loaded and null when url is null.
         */
        public String getAbsoluteUrl() {
            return (Configs.getInstance().getConfig() != null) ? Configs.getInstance().getConfig().getConfigEntryUrl(this.url) : "";
        }

        public double getHeightRatio() {
            return this.heightRatio;
        }
    }

    /**
     * Each flag defaults to true when its key is absent, but if the whole object is null every
     * flag stays false, the maps stay empty and standSettings stays null.
     */
    public class Config
    {
        private boolean hasTicketScan;
        private boolean hasLoyaltyCard;
        private boolean hasTicketCard;
        private boolean hasParkingCard;
        private boolean hasFoodAndDrinkCard;
        private boolean hasMerchCard;
        private boolean hasMenuPanel;
        private boolean hasGameDayPanel;
        private String titleBackColor;
        private String titleForeColor;
        private String contentBaseUrl;
        private StandSettings standSettings;

        private Map<String, ConfigImageSpec> contentImages = new HashMap<>();
        private Map<String, Object> contentBasePanel = new HashMap<>();
        private Map<String, Object> contentPanels = new HashMap<>();
        private Map<String, Object> cards = new HashMap<>();

        public Config(final JSONObject obj) {
            if ( obj != null ) {
                hasTicketScan = obj.optBoolean("can_scan", true);
                hasLoyaltyCard = obj.optBoolean("has_loyalty_card", true);
                hasTicketCard = obj.optBoolean("has_ticket_card", true);
                hasParkingCard = obj.optBoolean("has_parking_card", true);
                hasFoodAndDrinkCard = obj.optBoolean("has_food_card", true);
                hasMerchCard = obj.optBoolean("has_merchandise_card", true);
                hasMenuPanel = obj.optBoolean("has_menu_panel", true);
                hasGameDayPanel = obj.optBoolean("has_gameday_panel", true);
                titleBackColor = obj.optString("title_backcolor");
                titleForeColor = obj.optString("title_forecolor");
                contentBaseUrl = obj.optString("content_base_url");

                // Only entries whose value is a JSON object become image specs; other entries are
                // skipped.
                Map<String, Object> imagesData = Utils.JSON.optMap(obj, "content_images");
                Set<String> keys = imagesData.keySet();
                for (String key : keys) {
                    Object imageData = imagesData.get(key);
                    if (imageData != null && imageData instanceof JSONObject) {
                        ConfigImageSpec cis = new ConfigImageSpec((JSONObject)imageData);
                        this.contentImages.put(key, cis);
                    }
                }

                // Kept as raw maps; the getters below return an entry only when it is a JSON
                // object, and null otherwise.
                contentBasePanel = Utils.JSON.optMap(obj, "content_base_panel");
                contentPanels = Utils.JSON.optMap(obj, "content_panels");
                cards = Utils.JSON.optMap(obj, "cards");

                // Built whenever obj is non-null, even without stand_settings, in which case its
                // flags read false.
                standSettings = new StandSettings(obj.optJSONObject("stand_settings"));
            }
        }

        public boolean isHasTicketScan() {
            return hasTicketScan;
        }

        public boolean isHasTicketCard() {
            return hasTicketCard;
        }

        public boolean isHasParkingCard() {
            return hasParkingCard;
        }

        public boolean isHasFoodAndDrinkCard() {
            return hasFoodAndDrinkCard;
        }

        public boolean isHasMerchCard() {
            return hasMerchCard;
        }

        /**
         * True if either ordering card is enabled.
         */
        public boolean hasOrdersCard() {
            return hasFoodAndDrinkCard || hasMerchCard;
        }

        public boolean isHasLoyaltyCard() {
            return hasLoyaltyCard;
        }

        public boolean isHasMenuPanel() {
            return hasMenuPanel;
        }

        public boolean isHasGameDayPanel() {
            return hasGameDayPanel;
        }

        public String getTitleBackColor() {
            return titleBackColor;
        }

        public String getTitleForeColor() {
            return titleForeColor;
        }

        public String getContentBaseUrl() {
            return contentBaseUrl;
        }

        public StandSettings getStandSettings() {
            return standSettings;
        }

        public JSONObject getContentBasePanelItem(final String item) {
            if (contentBasePanel != null) {
                Object contentPanelData = contentBasePanel.get(item);
                if (contentPanelData != null && contentPanelData instanceof JSONObject) {
                    return (JSONObject)contentPanelData;
                }
            }
            return null;
        }

        public JSONObject getContentPanel(final String panelName) {
            if (contentPanels != null) {
                Object contentPanelData = contentPanels.get(panelName);
                if (contentPanelData != null && contentPanelData instanceof JSONObject) {
                    return (JSONObject)contentPanelData;
                }
            }
            return null;
        }

        public JSONObject getCard(final String cardName) {
            if (cards != null) {
                Object cardData = cards.get(cardName);
                if (cardData != null && cardData instanceof JSONObject) {
                    return (JSONObject)cardData;
                }
            }
            return null;
        }

        public ConfigImageSpec getImageSpec(final String imageName) {
            return contentImages.get(imageName);
        }

        /**
         * A string that java.net.URL can parse is returned unchanged. One without a protocol
         * throws MalformedURLException and is prefixed with contentBaseUrl: base B/ and img/a.png
         * give B/img/a.png. A null url yields null.
         */
        public String getConfigEntryUrl(final String url) {
            String result = null;
            try {
                URL u = (url != null) ? new URL(url) : null;
                if (u != null && u.getHost() != null) {
                    result = url;
                } else if (contentBaseUrl != null && url != null) {
                    result = String.format("%s%s", contentBaseUrl, url);
                }
            }
            catch (MalformedURLException e)
            {
                // Relative entry: prefix it with the content base url
                if (contentBaseUrl != null && url != null) {
                    result = String.format("%s%s", contentBaseUrl, url);
                }
            }
            return result;
        }
    }

    /**
     * These codes extend DataActivity.Status.Unknown (0); isStatusFailed treats 3, Failed, as a
     * failure.
     */
    public static class Status extends DataActivity.Status {
        public static final int Loading       = 1;
        public static final int Succeeded     = 2;
        public static final int Failed        = 3;
    }

    public static class Listener extends DataActivity.Listener {
        /**
         * Sent after each successful load. Only listeners of this class receive it: for a plain
         * DataActivity.Listener the reflective call fails and the failure is ignored.
         */
        public void onConfigsUpdated() {
        }
    }

    public Config getConfig() {
        return m_Config;
    }

    /**
     * Reloads only when the location parameter differs from the one of the last applied config.
     * Before any success configParam is null, so the first such event always reloads.
     */
    private Meridian.Listener m_MeridianListener = new Meridian.Listener() {
        @Override
        public void onLocationTypeChanged() {
            String param = getConfigParam();
            if (param.equals(configParam) == false)
            {
                load();
            }
        }
    };

    /**
     * Game UI config updates and any game-events status change reload unconditionally; load itself
     * returns early if a request for the same parameter is pending.
     */
    protected Game.Listener m_GameListener = new Game.Listener() {
        @Override
        public void onUIConfigUpdated() {
            load();
        }
    };

    protected DataActivity.Listener m_GameEventsListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            load();
        }
    };

    protected Class<Listener> getListenerClass() {
        return Listener.class;
    }

    // Attributes
    private Config        m_Config;
    protected String      m_LocationString = "";
    protected long        m_LastLocationTime = -1;
    protected int         m_LastLocationType = -1;
    protected String      m_LastLocationMapId = "";
    protected int         m_EventStatus = 0;
    /**
     * The request in flight, or null; its client data holds the location parameter it was built
     * for.
     */
    private Http.JsonRequest m_Request;
    /**
     * Location parameter of the last Config actually applied; the Meridian listener compares
     * against it.
     */
    private String configParam;

    // Construction
    private Configs(final Context context) {
        super(context);
    }

    /**
     * The subscriptions are what trigger automatic reloads. activate does not load by itself, so
     * refresh performs the first fetch.
     */
    @Override
    public void activate() {
        super.activate();

        Meridian.getInstance().addListener(m_MeridianListener);
        Game.getInstance().addListener(m_GameListener);
        GameEvents.getInstance().addListener(m_GameEventsListener);
    }

    /**
     * super.deactivate calls clear, so the pending request is cancelled and the config dropped
     * before the listeners are removed.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        Meridian.getInstance().removeListener(m_MeridianListener);
        Game.getInstance().removeListener(m_GameListener);
        GameEvents.getInstance().removeListener(m_GameEventsListener);
    }

    @Override
    public void refresh() {
        super.refresh();
        load();
    }

    /**
     * Sets m_Status directly instead of through setStatus, so listeners are not told about the
     * reset to Unknown.
     */
    @Override
    public void clear() {
        super.clear();
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
        m_Config = null;
        m_Status = Status.Unknown;
    }

    /**
     * Does nothing when no UI config host is set.
     */
    public void load() {
        String rootUrl = Environments.getInstance().getEnvironment().getUIConfigHost();
        if (rootUrl != null) {
            String param = getConfigParam();

            // If a request for the same parameter is already in flight, it is kept; otherwise the
            // old request is cancelled before a new one replaces it.
            if (m_Request != null) {
                String temp = (String)m_Request.getClientData();
                if (temp != null && param != null && temp.equals(param)) {
                    return;
                } else {
                    m_Request.cancel();
                }
            }

            // An explicit special mode from settings wins; failing that, the intro mode is used
            // until the first-launch intro is complete.
            String specialModeValue = Settings.getInstance().UIConfigSpecialModeValue();
            if (specialModeValue == null && Settings.getInstance().isFirstLaunchIntroComplete() == false) {
                specialModeValue = Environments.getInstance().getEnvironment().getUIConfigIntro();
            }
            String specialMode = specialModeValue != null ? "?special_mode="+specialModeValue : "";

            // rootUrl is used as is, so it must end with a slash. For example, root R/, parameter
            // 42 and no special mode give R/v2/location/42/ui_config.json.
            String uiConfigUrl = String.format("%sv2/location/%s/ui_config.json%s", rootUrl, param, specialMode);
            m_Request = new Http.JsonRequest(uiConfigUrl, null, new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    Configs.this.didLoadConfig(response);
                }
            });
            // Stored so that load can spot a duplicate and didLoadConfig can record which
            // parameter the config belongs to.
            m_Request.setClientData(param);
            Requests.getInstance().getQueue().add(m_Request);
            setStatus(Status.Loading);
        }
    }

    /**
     * The settings override wins, then the current Meridian map id, then the literal unknown, so
     * the result is never null.
     */
    private String getConfigParam() {
        String param = Settings.getInstance().getUIConfig();
        if (param == null) {
            MeridianLocation ml = Meridian.getInstance().getLocation();
            String mapId = null;
            if (ml != null && ml.getMap() != null) {
                mapId = ml.getMap().getId();
            }
            param = (mapId != null) ? mapId : "unknown";
        }
        return param;
    }

    private void didLoadConfig(Http.ObjectQueryResponse response) {
        // Cleared first so that the next load is not treated as a duplicate.
        m_Request = null;
        String temp = (String)response.getRequest().getClientData();
        Config newConfig = null;
        int responseCode = response.getResponseCode();
        // 200 to 202 and 304 all parse the response body into a new Config; any other code keeps
        // the current one.
        switch (responseCode) {
            case 200:
            case 201:
            case 202:
            {
                // Process the new json response
                newConfig = new Config(response.getObject());
                break;
            }
            case 304:
            {
                newConfig = new Config(response.getObject());
                break;
            }
            default:
            {
                break;
            }
        }

        if (newConfig != null) {
            m_Config = newConfig;
            configParam = temp;
            setStatus(Status.Succeeded);
            notifyListenersOnUiThread("onConfigsUpdated");
        } else {
            // A failed reload after an earlier success keeps the old config and configParam and
            // reports Succeeded; Failed is reported only when nothing has loaded yet.
            setStatus((m_Config == null) ? Status.Failed : Status.Succeeded);
        }
    }
}
