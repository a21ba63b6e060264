/*
 * Wraps the indoor-location SDK as a singleton data source. It loads the floor-map list from the
 * server, receives location fixes from a MeridianLocationManager, and classifies where the user is
 * as parking lot, stadium or unknown. init runs whenever the user's auth provider is present: it
 * configures the SDK, reads app and map keys from the environment, starts location listening and
 * campaign monitoring, and requests the maps. Fixes arrive in onLocationUpdate, which tracks the
 * last location, sets the status and notifies listeners. When indoor fixes are not flowing, GPS
 * positions from Navigation.Data are matched against each map's GPS reference rectangle, both on
 * events and from a repeating timer. Nested classes parse maps and placemarks from JSON and build
 * Volley requests whose URLs depend on the singleton's base URL and app key.
 */
package com.cynetor.stadium.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.requests.CampaignTriggerRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both the SDK location callbacks and the maps request, so
 * onLocationUpdate and onResponse(MeridianMaps) are invoked from outside this class.
 */
public class Meridian extends DataActivity implements MeridianLocationManager.LocationUpdateListener, Response.Listener<Meridian.MeridianMaps>
{
    /**
     * Status codes passed to setStatus; Updating means indoor fixes are arriving, and
     * checkLocation only acts on NotUpdating or Failed.
     */
    public static class Status extends DataActivity.Status
    {
        public static final int Updating = 1;
        public static final int NotUpdating = 2;
        public static final int Failed = 3;
        public static final int Loading = 4;
        public static final int Succeeded = 5;
    }
    
    /**
     * Subscribers override only the callbacks they need; onLocationChanged, onMapsChanged and
     * onLocationTypeChanged carry the exact names this class passes as strings to notifyListeners
     * and notifyListenersOnUiThread, so renaming one means changing those strings too.
     */
    public static class Listener extends DataActivity.Listener
    {
        public void onLocationChanged() {}
        public void onMapsChanged() {}
        public void onLocationTypeChanged() {}
        public void onBluetoothOff() {}
    }
    
    /**
     * A MeridianLocation whose map and point come from a placemark; the placemark's key names the
     * point itself and that key's parent names the map.
     */
    public static class Location extends MeridianLocation
    {
        private static final long serialVersionUID = 1L;
        
        Placemark m_Placemark;
        
        public Location(Placemark placemark)
        {
            m_Placemark = placemark;
            // The map is the placemark key's parent, so a placemark keyed B under map A yields a
            // location on map A.
            setMap(placemark.getKey().getParent());
            setPoint(new PointF(placemark.getX(), placemark.getY()));
        }
        
        /**
         * Requires Meridian.initInstance to have run, since createPlacemark reads the singleton's
         * app key.
         */
        public Location(POI poi)
        {
            this(createPlacemark(poi));
        }
        
        public Placemark getPlacemark() { return m_Placemark; }
        
        /**
         * The key chain comes from mapKeyForIdentifier: identifier A_B gives key B, whose parent
         * is A, whose parent is the app key. The resulting Location therefore lands on map A at
         * the POI's point.
         */
        public static Placemark createPlacemark(POI poi)
        {
            return createPlacemark(Meridian.getInstance().mapKeyForIdentifier(poi.getIdentifier()), poi.getPoint().x, poi.getPoint().y);
        }
        
        public static Placemark createPlacemark(EditorKey key, float x, float y)
        {
            Placemark result = new Placemark();
            result.setKey(key);
            result.setX(x);
            result.setY(y);
            return result;
        }
    }
    
    /**
     * Map list kept sorted by ascending level after every load; getMapForLocation and
     * getParkingLevelMap rely on that order.
     */
    public static class MeridianMaps extends ArrayList<MeridianMap>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Reads the singleton's base URL and app key, so it must only be called after init has set
         * both.
         */
        public static String getUrl()
        {
            return String.format("%s/api/maps?appid=%s", Meridian.getInstance().Url(), Meridian.getInstance().getAppKey().getId());
        }
        
        public MeridianMaps() {}
        public MeridianMaps(JSONArray jsonArray)
        {
            load(jsonArray);
        }

        /**
         * Replaces the whole contents: non-object entries are skipped, and a null array leaves the
         * list empty.
         */
        public void load(JSONArray jsonArray)
        {
            clear();
            
            int count = (jsonArray != null) ? jsonArray.length() : 0;
            for (int i = 0; i < count; i++)
            {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null)
                    add(new MeridianMap(jsonObject));
            }
            
            // Uses MeridianMap.compareTo; Collections.sort is stable, so maps with equal levels
            // keep their JSON order.
            Collections.sort(this);
        }
        
        public MeridianMap getMapForKey(EditorKey mapKey)
        {
            EditorKey key = mapKey;
            // Only the part of the key id before the first underscore is used, so id 12_34 looks
            // up map 12; an id without an underscore is used whole. The result is null when no map
            // matches.
            String map = key.getId().split("_")[0];
            return getMapForId(map);
        }
        
        /**
         * Case-insensitive linear search that returns the first match, or null for a null id or
         * when nothing matches.
         */
        public MeridianMap getMapForId(String mapId)
        {
            MeridianMap result = null;
            
            if (mapId != null)
            {
                for (MeridianMap map : this)
                {
                    if (mapId.equalsIgnoreCase(map.getId()))
                    {
                        result = map;
                        break;
                    }
                }
            }
            
            return result;
        }

        
        /**
         * Exact double equality. A map whose level was missing in the JSON matches 0.0, because
         * load defaults it to 0.0, while 0.5 only matches 0.5.
         */
        public MeridianMap getMapForLevel(double level)
        {
            MeridianMap result = null;
            
            for (MeridianMap map : this)
            {
                if (level == map.getLevel())
                {
                    result = map;
                    break;
                }
            }
            
            return result;
        }
        
        /**
         * Scans every map and keeps the last one whose GPS rectangle contains the location; a null
         * location never matches, and neither do maps without reference points.
         */
        public MeridianMap getMapForLocation(android.location.Location location)
        {
            MeridianMap result = null;
            
            for (MeridianMap map : this)
            {
                if (map.locationInMap(location))
                    result = map;
            }
            
            return result;
        }

        /**
         * Returns the first map at level exactly 0.0, whereas getParkingLevelMap returns the
         * lowest level whatever its value.
         */
        public MeridianMap getParkingLevelsMap()
        {
            return getMapForLevel(0.0);
        }
        
        /**
         * Has no error listener: deliverError hands null to the success listener, so
         * Meridian.onResponse receives null and marks the maps as Failed.
         */
        public static class Request extends OAuthJsonRequest<MeridianMaps>
        {
            public Request(com.android.volley.Response.Listener<MeridianMaps> listener)
            {
                super(Method.GET, MeridianMaps.getUrl(), null, listener, null);
            }
            /**
             * Decoding or JSON failures are wrapped in a ParseError, which Volley then routes to
             * deliverError.
             */
            @Override
            protected com.android.volley.Response<MeridianMaps> parseNetworkResponse(
                    NetworkResponse response)
            {
                com.android.volley.Response<MeridianMaps> result = null;
                try
                {
                    JSONArray jsonArray = parseResponseJsonArray(response);
                    // The response's cache headers become Volley's cache entry for this URL.
                    result = com.android.volley.Response.success(new MeridianMaps(jsonArray), HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (UnsupportedEncodingException e)
                {
                    result = com.android.volley.Response.error(new ParseError(e));
                }
                catch (JSONException e)
                {
                    result = com.android.volley.Response.error(new ParseError(e));
                }
                return result;
            }
            @Override
            public void deliverError(VolleyError error)
            {
                deliverResponse(null);
            }
        }
    }
    
    /**
     * Floor-map metadata plus two GPS reference points spanning the map, used to decide whether a
     * GPS fix lies on this floor.
     */
    public static class MeridianMap implements Comparable<MeridianMap>
    {
        protected String m_Id;
        protected String m_GroupId;
        protected String m_Name;

        protected int m_Width;
        protected int m_Height;
        protected double m_WidthInMeter;
        protected double m_HeightInMeters;
        
        protected double m_UnitsPerMeter;
        protected double m_ZoomModifier;
        protected double m_ZoomScaler;
        protected double m_Level;
        protected String m_LevelName;
        protected boolean m_IsDefault;
        
        protected double m_North;
        
        protected String m_SvgUrl;
        
        protected ReferencePoint m_Start;
        protected ReferencePoint m_End;
        
        /**
         * The key's parent id is sent as the appid, so the key must have a parent.
         */
        public static String getUrl(EditorKey key)
        {
            return String.format(
                    "%s/api/maps/%s?appid=%s", 
                    Meridian.getInstance().Url(),
                    key.getId(),
                    key.getParent().getId());
        }
        
        public String getName() { return m_Name; }
        public String getId() { return m_Id; }
        public String getGroupId() { return m_GroupId; }
        
        public int getWidth() { return m_Width; }
        public double getWidthInMeter() { return m_WidthInMeter; }
        public int getHeight() { return m_Height; }
        public double getHeightInMeters() { return m_HeightInMeters; }

        public double getUnitsPerMeter() { return m_UnitsPerMeter; }
        public double getZoomModifier() { return m_ZoomModifier; }
        public double getZoomScaler() { return m_ZoomScaler; }
        public double getLevel() { return m_Level; }
        public String getLevelName() { return m_LevelName; }
        public boolean getIsDefault() { return m_IsDefault; }
        
        public double getNorth() { return m_North; }
        
        public String getSvgUrl() { return m_SvgUrl; }
        
        public ReferencePoint getStart() { return m_Start; }
        public ReferencePoint getEnd() { return m_End; }

        public MeridianMap() {}
        public MeridianMap(JSONObject jsonObject)
        {
            load(jsonObject);
        }
        
        /**
         * Missing numeric fields fall back to org.json defaults: 0 for the ints, false for
         * is_default, and NaN for the doubles. The exception is level, which defaults to 0.0 and
         * is then classed as the parking level.
         */
        public void load(JSONObject jsonObject)
        {
            if (jsonObject != null)
            {
                m_Name = Utils.JSON.optString(jsonObject, "name", null);
                m_Id = Utils.JSON.optString(jsonObject, "id", null);
                m_GroupId = Utils.JSON.optString(jsonObject, "group_id", null);
                
                m_Width = jsonObject.optInt("width");
                m_WidthInMeter = jsonObject.optDouble("width_meters");
                
                m_Height = jsonObject.optInt("height");
                m_HeightInMeters = jsonObject.optDouble("height_meters");
                
                m_UnitsPerMeter = jsonObject.optDouble("units_per_meter");
                m_ZoomModifier = jsonObject.optDouble("zoom_modifier");
                m_ZoomScaler = jsonObject.optDouble("zoom_scalar");
                m_Level = jsonObject.optDouble("level", 0.0);
                m_LevelName = Utils.JSON.optString(jsonObject, "level_label", null);
                m_IsDefault = jsonObject.optBoolean("is_default");

                m_North = jsonObject.optDouble("north");
                
                m_SvgUrl = Utils.JSON.optString(jsonObject, "svg_url", null);

                // gps_ref_points must hold exactly eight comma-separated numbers: 0 and 1 are the
                // start latitude and longitude, 2 and 3 the end latitude and longitude, 4 and 5
                // the start x and y, 6 and 7 the end x and y. Any other count leaves m_Start and
                // m_End null, and a non-numeric entry throws NumberFormatException out of
                // ReferencePoint.
                String refPoints = Utils.JSON.optString(jsonObject, "gps_ref_points", null);
                String[] refValues = refPoints != null ? refPoints.split(",") : null;
                if (refValues != null && refValues.length == 8)
                {
                    m_Start = new ReferencePoint(refValues[4], refValues[5], refValues[0], refValues[1]);
                    m_End = new ReferencePoint(refValues[6], refValues[7], refValues[2], refValues[3]);
                }
            }
        }
        
        /**
         * Orders by ascending level: levels 1.0 against 2.0 give -1 and equal levels give 0. A
         * null argument yields 1, so this map sorts after null.
         */
        @Override
        public int compareTo(MeridianMap another)
        {
            int result = 1;
            
            if (another != null)
            {
                if (getLevel() == another.getLevel()) 
                    result = 0;
                else if (getLevel() < another.getLevel())
                    result = -1;
            }
            
            return result;
        }

        /**
         * Inclusive range test that accepts the bounds in either order: value 5 with bounds 10 and
         * 2 checks 2 <= 5 <= 10 and is true.
         */
        private static boolean doubleWithIn(double value, double a, double b)
        {
            boolean result = true;
            if (a > b)
                result = b <= value && value <= a;
            else
                result = a <= value && value <= b;
            return result;
        }
        
        /**
         * True only when both reference points exist and the fix lies within their latitude and
         * longitude span, edges included.
         */
        public boolean locationInMap(android.location.Location location)
        {
            return m_Start != null && m_End != null && location != null &&
                   doubleWithIn(location.getLatitude(), m_Start.getLatitude(), m_End.getLatitude()) &&
                   doubleWithIn(location.getLongitude(), m_Start.getLogtitude(), m_End.getLogtitude());
        }
    }

    /**
     * Placemark list for the app, kept in JSON order with no sorting.
     */
    public static class MeridianPlacemarks extends ArrayList<MeridianPlacemark>
    {
        private static final long serialVersionUID = 1L;

        public static String getUrl()
        {
            return String.format("%s/api/placemarks?appid=%s", Meridian.getInstance().Url(), Meridian.getInstance().getAppKey().getId());
        }

        public MeridianPlacemarks() {}
        public MeridianPlacemarks(JSONArray jsonArray)
        {
            load(jsonArray);
        }
        
        public void load(JSONArray jsonArray)
        {
            clear();
            
            int count = (jsonArray != null) ? jsonArray.length() : 0;
            for (int i = 0; i < count; i++)
            {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null)
                    add(new MeridianPlacemark(jsonObject));
            }
        }
        
        /**
         * Unlike the maps request, errors here go to the supplied error listener.
         */
        public static class Request extends OAuthJsonRequest<MeridianPlacemarks>
        {
            public Request(com.android.volley.Response.Listener<MeridianPlacemarks> listener, Response.ErrorListener errorListener)
            {
                super(Method.GET, MeridianPlacemarks.getUrl(), null, listener, errorListener);
            }
            @Override
            protected com.android.volley.Response<MeridianPlacemarks> parseNetworkResponse(
                    NetworkResponse response)
            {
                com.android.volley.Response<MeridianPlacemarks> result = null;
                try
                {
                    JSONArray jsonArray = parseResponseJsonArray(response);
                    result = com.android.volley.Response.success(new MeridianPlacemarks(jsonArray), HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (UnsupportedEncodingException e)
                {
                    result = com.android.volley.Response.error(new ParseError(e));
                }
                catch (JSONException e)
                {
                    result = com.android.volley.Response.error(new ParseError(e));
                }
                return result;
            }
        }
    }

    /**
     * One placemark parsed from JSON: missing strings stay null, missing x and y become 0, and the
     * color is decoded by Utils.JSON.optHexColor with 0 as the fallback.
     */
    public static class MeridianPlacemark
    {
        protected String m_Id;
        protected String m_Name;
        protected String m_Description;

        protected String m_Type;
        protected String m_TypeName;
        protected String m_MapId;
        protected String m_Image;
        
        protected int m_Color;
        
        protected double m_X;
        protected double m_Y;
        
        /**
         * Same key rule as MeridianMap.getUrl: the key id names the placemark and its parent's id
         * is sent as the appid.
         */
        public static String getUrl(EditorKey key)
        {
            return String.format(
                    "%s/api/placemarks/%s?appid=%s", 
                    Meridian.getInstance().Url(),
                    key.getId(),
                    key.getParent().getId());
        }
        
        public String getName() { return m_Name; }
        public String getId() { return m_Id; }
        public String getDescription() { return m_Description; }

        public String getType() { return m_Type; }
        public String getTypeName() { return m_TypeName; }
        public String getImage() { return m_Image; }
        public String getMapId() { return m_MapId; }
        
        public double GetX() { return m_X; }
        public double GetY() { return m_Y; }
        
        public int getColor() { return m_Color; }

        public MeridianPlacemark() {}
        public MeridianPlacemark(JSONObject jsonObject)
        {
            load(jsonObject);
        }
        
        public void load(JSONObject jsonObject)
        {
            if (jsonObject != null)
            {
                m_Name = Utils.JSON.optString(jsonObject, "name", null);
                m_Id = Utils.JSON.optString(jsonObject, "id", null);
                m_Description = Utils.JSON.optString(jsonObject, "description", null);

                m_Type = Utils.JSON.optString(jsonObject, "type", null);
                m_TypeName = Utils.JSON.optString(jsonObject, "type_name", null);
                m_Image = Utils.JSON.optString(jsonObject, "image", null);
                m_MapId = Utils.JSON.optString(jsonObject, "map_id", null);
                
                // optDouble keeps a fractional coordinate, so x 12.7 is stored as 12.7.
                m_X = jsonObject.optDouble("x", 0);
                m_Y = jsonObject.optDouble("y", 0);
                m_Color = Utils.JSON.optHexColor(jsonObject, "color", 0);
            }
        }
        
        /**
         * Fetches a single placemark, so the response is parsed as one JSON object rather than as
         * an array.
         */
        public static class Request extends OAuthJsonRequest<MeridianPlacemark>
        {
            public Request(EditorKey key, com.android.volley.Response.Listener<MeridianPlacemark> listener, Response.ErrorListener errorListener)
            {
                super(Method.GET, MeridianPlacemark.getUrl(key), null, listener, errorListener);
            }
            @Override
            protected com.android.volley.Response<MeridianPlacemark> parseNetworkResponse(
                    NetworkResponse response)
            {
                com.android.volley.Response<MeridianPlacemark> result = null;
                try
                {
                    JSONObject jsonObject = parseResponseJsonObject(response);
                    result = com.android.volley.Response.success(new MeridianPlacemark(jsonObject), HttpHeaderParser.parseCacheHeaders(response));
                }
                catch (UnsupportedEncodingException e)
                {
                    result = com.android.volley.Response.error(new ParseError(e));
                }
                catch (JSONException e)
                {
                    result = com.android.volley.Response.error(new ParseError(e));
                }
                return result;
            }
        }
    }
    
    /**
     * Pairs a position in map units with its GPS coordinate.
     */
    public static class ReferencePoint
    {
        protected double m_X;
        protected double m_Y;
        protected double m_Latitude;
        protected double m_Logtitude;
        
        public ReferencePoint()
        {
            m_Y = 0;
            m_X = 0;
            m_Latitude = 0;
            m_Logtitude = 0;
        }

        /**
         * Arguments come in x, y, latitude, longitude order, which is why MeridianMap.load passes
         * indices 4, 5, 0, 1 for the start point.
         */
        public ReferencePoint(String x, String y, String lat, String lon)
        {
            m_X = Double.valueOf(x);
            m_Y = Double.valueOf(y);
            m_Latitude = Double.valueOf(lat);
            m_Logtitude = Double.valueOf(lon);
        }

        public double getX() { return m_X; }
        public double getY() { return m_Y; }

        public double getLogtitude() { return m_Logtitude; }
        public double getLatitude() { return m_Latitude; }
    }
    
    /**
     * Serves both as the timer period and as the age limit in getLocation, multiplied by 1000 to
     * get milliseconds.
     */
    public static int MAX_LOCATION_WAIT_TIME = 10; // in seconds
    
    public Meridian(Context context)
    {
        super(context);
    }
    
   @Override
   protected Class<Listener> getListenerClass() { return Listener.class; }

    /**
     * Single shared instance; nested classes reach it through getInstance, so it must be set
     * before any URL or POI location is built.
     */
    protected static Meridian g_Instance = null;
    /**
     * Replaces any earlier instance without deactivating it.
     */
    public static Meridian initInstance(Context context)
    {
        g_Instance = new Meridian(context);
        return g_Instance;
    }
    
    public static void clearInstance()
    {
        g_Instance = null;
    }
    
    /**
     * Null before initInstance and after clearInstance.
     */
    public static Meridian getInstance()
    {
        return g_Instance;
    }

    
    /**
     * Created in init; updateLocationTypeFromMap dereferences it, so it must exist before any map
     * callback arrives.
     */
    private LastLocation m_LocationType;
    /**
     * Null until the maps request answers, and null again when a request fails.
     */
    private MeridianMaps m_Maps;
    private int m_MapsStatus;

    public MeridianMaps getMaps() { return m_Maps; }
    public int getMapsStatus() { return m_MapsStatus; }
    /**
     * Returns the lowest-level map, because the list is sorted ascending, or null when no maps are
     * loaded.
     */
    public MeridianMap getParkingLevelMap() { return (m_Maps != null && m_Maps.size() > 0) ? m_Maps.get(0) : null; }

    /**
     * Base URL copied from the SDK in init; every getUrl method prepends it.
     */
    private String m_Url = null;
    
    public String Url() { return m_Url; }
    
    /**
     * Each registration made here is matched by a removal in deactivate.
     */
    @Override
    public void activate()
    {
        super.activate();

        User.getInstance().addListener(m_UserListener);
        Navigation.Data.getInstance().addListener(m_NavigationListener);
        Configs.getInstance().addListener(m_ConfigsListener);
    }
    
    @Override
    public void deactivate()
    {
        // Besides unregistering, this stops everything init started: location listening, campaign
        // monitoring and the check timer.
        super.deactivate();
        
        User.getInstance().removeListener(m_UserListener);
        Navigation.Data.getInstance().removeListener(m_NavigationListener);
        Configs.getInstance().removeListener(m_ConfigsListener);
        
        if (m_Manager != null)
            m_Manager.stopListeningForLocation();

        stopMonitoringForCampaignEvents();
        stopTimer();
    }
        
    @Override
    public void onPause()
    {
        super.onPause();
        // The timer runs only while resumed; startTimer is a no-op if a timer already exists.
        stopTimer();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        startTimer();
    }

    /**
     * The first check runs 10 seconds after start and then every 10 seconds, on the Timer's own
     * background thread rather than on the UI thread.
     */
    protected void startTimer()
    {
        if (m_CheckTimer == null)
        {
            m_CheckTimer = new Timer();
            m_CheckTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        checkLocation();
                    }
                },
                MAX_LOCATION_WAIT_TIME * 1000,
                MAX_LOCATION_WAIT_TIME * 1000);
        }
    }
    
    /**
     * A cancelled Timer cannot be rescheduled, so the field is cleared to let startTimer create a
     * fresh one.
     */
    protected void stopTimer()
    {
        if (m_CheckTimer != null)
        {
            m_CheckTimer.cancel();
            m_CheckTimer = null;
        }
    }
    
    @Override
    public void clear()
    {
        super.clear();
    }

    /**
     * Every user status change that has an auth provider re-runs init, which rebuilds the location
     * manager and reloads the maps.
     */
    protected User.Listener m_UserListener = new User.Listener()
    {
        @Override
        public void onStatusChanged()
        {
            if (User.getInstance().getUserAuthProvider() != null)
                init();
        }
    };
        
    /**
     * A new GPS position may place the user on a map while indoor fixes are not arriving.
     */
    protected Navigation.Data.Listener m_NavigationListener = new Navigation.Data.Listener()
    {
        @Override
        public void onLocationChanged()
        {
            checkUseGPSLocation();
        }
    };

    /**
     * Pushes updated thresholds into the SDK without re-running init.
     */
    protected Configs.Listener m_ConfigsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            updateSettings();
        }
    };

    /**
     * Receives null when the request failed (see MeridianMaps.Request.deliverError), and that null
     * becomes Status.Failed.
     */
    @Override
    public void onResponse(MeridianMaps response)
    {
        m_Maps = response;

        m_MapsStatus = (m_Maps != null) ? Status.Succeeded : Status.Failed;
        notifyListeners("onMapsChanged");
        
        // With maps loaded, the GPS fallback is tried at once instead of waiting for the timer.
        if (m_MapsStatus == Status.Succeeded)
            checkUseGPSLocation();
    }
    
    private EditorKey m_AppKey = null;
    private EditorKey m_MapKey = null;
    
    /**
     * Order matters here: LastLocation must exist before any map callback, and m_Url and m_AppKey
     * must be set before MeridianMaps.getUrl builds the request URL.
     */
    protected void init()
    {
        m_LocationType = new LastLocation();
        
        RequestQueue queue = Requests.getInstance().getQueue();
        
        try
        {
            // If configuring the SDK throws, the error is only printed and m_Url keeps its
            // previous value.
            com.valrorio.meridian.Meridian.configure(getContext());
            m_Url = com.valrorio.meridian.Meridian.BASE_URI.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        updateSettings();

        // Without an environment the keys keep their previous values, which are null on the first
        // run.
        if (Environments.getInstance() != null)
        {
            Environments.Environment env = Environments.getInstance().getEnvironment();
            if (env != null)
            {
                String appKey = Environments.getInstance().getEnvironment().getMeridianAppKey();
                String mapKey = Environments.getInstance().getEnvironment().getMeridianMapKey();
                m_AppKey = new EditorKey(appKey);
                // The map key is created as a child of the app key, which is the parent-id rule
                // the getUrl methods rely on.
                m_MapKey = new EditorKey(mapKey, m_AppKey);
            }
        }
        
        // Any manager from an earlier init is stopped first so that only one keeps delivering
        // fixes.
        if (m_Manager != null)
            m_Manager.stopListeningForLocation();
        m_Manager = new MeridianLocationManager(getContext(), m_AppKey);
        m_Manager.setListener(this);
        m_Manager.startListeningForLocation();
        startMonitoringForCampaignEvents();
        
        // Stays Loading until onResponse replaces it with Succeeded or Failed.
        m_MapsStatus = Status.Loading;
        queue.add(new MeridianMaps.Request(this));
        
        startTimer();
    }
    
    /**
     * Copies environment thresholds into the SDK's static settings. Any exception, including one
     * from a missing Environments instance, is printed and the current values stay in place.
     */
    private void updateSettings()
    {
        try
        {
            Environments.Environment environment = Environments.getInstance().getEnvironment();
            
            if (environment != null)
            {
                com.valrorio.meridian.Meridian.SYSTEM_LOCATION_PROVIDER_THRESHOLD_METERS = (float)environment.getSystemThreshold();
                com.valrorio.meridian.Meridian.BEACON_LOCATION_PROVIDER_THRESHOLD_RSSI = environment.getBeaconThreshold();
                com.valrorio.meridian.Meridian.BEACON_LOCATION_PROVIDER_MAX_AVERAGE_AGE = environment.getBeaconMaxAverageAge();
                com.valrorio.meridian.Meridian.ROUTE_AUTO_ADVANCE_ENABLED = environment.isRouteAutoAdvanceEnabled(); 
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public EditorKey getAppKey()
    {
        return m_AppKey;
    }
    
    public EditorKey getMapKey()
    {
        return m_MapKey;
    }
    
    /**
     * Builds a key chain rooted at the app key, one link per underscore-separated group: A_B_C
     * gives C under B under A under the app key. A null identifier returns the app key itself.
     */
    public EditorKey mapKeyForIdentifier(String identifier)
    {
        EditorKey result = null;
        String[] groups = identifier != null ? identifier.split("_") : null;
        
        if (groups != null)
        {
            for (String group : groups)
            {
                if (result == null)
                    result = m_AppKey;
                result = new EditorKey(group, result);
            }
        }
        else
        {
            result = m_AppKey;
        }
        
        return result;
    }
    
    /**
     * The numeric types are what LastLocation persists, so changing them would misread values
     * already stored; the labels feed the analytics location-type property.
     */
    public static enum LocationType
    {
        UNKNOWN(0, "unknown"),
        PARKING_LOT(1, "parking"),
        STADIUM(2, "stadium");
        
        private final int type;
        private final String label;
        
        LocationType(int type, String label)
        {
            this.type = type;
            this.label = label;
        }
        
        public int getType()
        {
            return this.type;
        }
        
        public String getLabel()
        {
            return this.label;
        }
        
        /**
         * Linear lookup by number that returns null, not UNKNOWN, when no constant matches.
         */
        public static LocationType getByType(int type)
        {
            LocationType result = null;
            
            LocationType[] values = LocationType.values();
            for (LocationType value : values)
            {
                if (value.type == type)
                {
                    result = value;
                    break;
                }
            }
            
            return result;
        }
    };
    
    /**
     * Returns UNKNOWN until init has created the LastLocation.
     */
    public LocationType getLocationType()
    {
        return (m_LocationType == null) ? LocationType.UNKNOWN : m_LocationType.getLocationType();
    }
    
    // Location type persisted in the settings; only valid for the current day
    private static class LastLocation
    {
        protected LocationType m_LocationType;
        protected long m_Timestamp;
        
        /**
         * Reads a JSON text holding an int type and a long time. A parse error is swallowed and
         * leaves UNKNOWN with time 0, and a type number with no matching constant gives a null
         * type.
         */
        public LastLocation()
        {
            m_LocationType = LocationType.UNKNOWN;
            m_Timestamp = 0;
            
            String lastLocation = Settings.getInstance().getLastLocation();
            if (lastLocation != null && lastLocation.length() > 0)
            {
                try
                {
                    JSONObject dict = new JSONObject(lastLocation); 
                    m_LocationType = LocationType.getByType(dict.optInt("type"));
                    m_Timestamp = dict.optLong("time");
                }
                catch (Exception e)
                {
                }
            }
        }
        
        /**
         * Compares the stored time with Utils.DateTime.midnightDate(); a time at or before that
         * cut-off yields UNKNOWN.
         */
        public LocationType getLocationType()
        {
            return (m_Timestamp > Utils.DateTime.midnightDate().getTime()) ? m_LocationType : LocationType.UNKNOWN;
        }
        
        /**
         * Stamps the current time and writes the same JSON shape the constructor reads; a failed
         * write is ignored, so only the in-memory value changes.
         */
        public void setLocationType(LocationType locationType)
        {
            m_LocationType = locationType;
            m_Timestamp = new Date().getTime();
            
            try
            {
                JSONObject dict = new JSONObject();
                dict.put("type", m_LocationType.getType());
                dict.put("time", m_Timestamp);
                Settings.getInstance().setLastLocation(dict.toString());
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Returns the last fix only while its age is under 10000 ms, so a fix 12000 ms old gives null;
     * the absolute value also accepts small negative ages.
     */
    public MeridianLocation getLocation()
    {
        return 
            (m_LastLocation != null && Math.abs(m_LastLocation.getAgeMillis()) < (MAX_LOCATION_WAIT_TIME * 1000)) 
            ? m_LastLocation : null;
    }
    
    private Location m_SavedLocation = null;
    public Location getSavedLocation()  { return m_SavedLocation; }
    public void setSavedLocation(Location value)
    {
        m_SavedLocation = value;
    }
    
    /**
     * Most recent fix from the manager, kept even after it is too old for getLocation to return
     * it.
     */
    private MeridianLocation m_LastLocation = null;

    private MeridianLocationManager m_Manager;
    @Override
    public void onLocationError(Throwable error)
    {
        // Any location error moves the status to Failed, which lets the timer's GPS fallback run.
        if (getStatus() != Status.Failed)
            setStatus(Status.Failed);
    }

    @Override
    public void onEnableBluetoothRequest()
    {
    }

    @Override
    public void onEnableGPSRequest()
    {
    }

    @Override
    public void onEnableWiFiRequest()
    {
    }

    @Override
    public void onLocationUpdate(MeridianLocation meridianLocation)
    {
        if (meridianLocation != null)
        {
            boolean locationChanged;
            MeridianLocation previous = m_LastLocation;
            
            // The change test runs before m_LastLocation is overwritten; compareLocations returns
            // false when the previous fix is null, so the first fix always counts as a change.
            locationChanged = !compareLocations(m_LastLocation, meridianLocation);
            m_LastLocation = meridianLocation;
            
            // The map is looked up from the fix's own map key, so the location type follows that
            // floor's level.
            if (m_Maps != null)
                updateLocationTypeFromMap(m_Maps.getMapForKey(meridianLocation.getMap()));
            
            // Entering Updating turns off the GPS fallback in checkUseGPSLocation and
            // checkLocation.
            if (getStatus() != Status.Updating)
                setStatus(Status.Updating);

            if (locationChanged)
            {
                if (Analytics.getInstance() != null)
                    Analytics.getInstance().send(
                            Analytics.Categories.MERIDIAN, 
                            Analytics.Actions.MERIDIAN_LOCATION_CHANGED, 
                            new Analytics.Property[] {
                                new Analytics.Property(Analytics.Properties.MERIDIAN_CURRENT_LOCATION, Analytics.getLocationParam(m_LastLocation)),
                                new Analytics.Property(Analytics.Properties.MERIDIAN_PREVIOUS_LOCATION, Analytics.getLocationParam(previous)),
                                new Analytics.Property(Analytics.Properties.MERIDIAN_LOCATION_TYPE, getLocationType().getLabel())
                            });
                
                // Uses notifyListeners rather than the UI-thread variant used for status and
                // location-type changes.
                notifyListeners("onLocationChanged");
            }
        }
    }
    
    @Override
    protected void setStatus(int status)
    {
        // Acts only on a real change: analytics are sent for NotUpdating and Updating, then
        // listeners get onStatusChanged on the UI thread.
        if (m_Status != status)
        {
            if (status == Status.NotUpdating)
            {
                Analytics.getInstance().send(Analytics.Categories.MERIDIAN, Analytics.Actions.MERIDIAN_LOCATION_FAILED);
            }
            else if (status == Status.Updating)
            {
                Analytics.getInstance().send(Analytics.Categories.MERIDIAN, Analytics.Actions.MERIDIAN_LOCATION_AVAILABLE,
                        new Analytics.Property[] { new Analytics.Property(Analytics.Properties.MERIDIAN_BLUETOOTH, 1) });
            }
            
            m_Status = status;

            notifyListenersOnUiThread("onStatusChanged");
        }
    }
    
    /**
     * Two fixes count as the same when their map ids match ignoring case and x and y are exactly
     * equal; a null on either side counts as different.
     */
    public static boolean compareLocations(MeridianLocation l1, MeridianLocation l2)
    {
        boolean result = false;
        
        if (l1 != null && l2 != null)
            result = l1.getMap().getId().compareToIgnoreCase(l2.getMap().getId()) == 0 && 
                     l1.getPoint().x == l2.getPoint().x && l1.getPoint().y == l2.getPoint().y;
        
        return result;
    }
    
    protected void checkUseGPSLocation()
    {
        // Runs only when indoor fixes are not flowing, maps are loaded and a GPS position exists.
        if (getStatus() != Status.Updating && m_Maps != null && Navigation.Data.getInstance().getLocation() != null)
            updateLocationTypeFromMap(m_Maps.getMapForLocation(Navigation.Data.getInstance().getLocation()));
    }
    
    protected Timer m_CheckTimer = null;
    
    protected void checkLocation()
    {
        // Runs on the timer thread and acts only in NotUpdating or Failed status, so indoor fixes
        // take precedence over GPS.
        if (getStatus() == Status.NotUpdating || getStatus() == Status.Failed)
        {
            if (m_Maps != null)
            {
                if (Navigation.Data.getInstance().getLocation() != null)
                {
                    // maps are sorted by level, so the highest matching level wins
                    MeridianMap map = m_Maps.getMapForLocation(Navigation.Data.getInstance().getLocation());
                    updateLocationTypeFromMap(map);
                }
            }
        }
    }
    
    protected void updateLocationTypeFromMap(MeridianMap map)
    {
        // A level of exactly 0 means parking lot, any other level means stadium, and no map means
        // unknown.
        LocationType locationType = LocationType.UNKNOWN;
        if (map != null)
        {
            if (map.getLevel() == 0)
                locationType = LocationType.PARKING_LOT;
            else
                locationType = LocationType.STADIUM;
        }
        
        // The type is stored and listeners notified only on a real change; notification goes
        // through the UI thread because this can run on the timer thread.
        if (m_LocationType.getLocationType() != locationType)
        {
            m_LocationType.setLocationType(locationType);

            notifyListenersOnUiThread("onLocationTypeChanged");
        }
    }
    
    public static class CampaignReceiver extends CampaignBroadcastReceiver
    {
        @Override
        protected void onReceive(Context context, Intent intent, String title, String message)
        {
            // On each campaign broadcast, reports the trigger with the user UUID as access token,
            // the environment's app key, the device UUID, and fixed broadcaster and campaign id
            // strings; the outcome is only logged.
            CampaignTriggerRequest.Builder ctrBuilder = new CampaignTriggerRequest.Builder();
            
            ctrBuilder.setAccessToken(User.getInstance().getUserUUID());
            ctrBuilder.setAppId(Environments.getInstance().getEnvironment().getMeridianAppKey());
            ctrBuilder.setBroadcasterId("BroadcasterId");
            ctrBuilder.setCampaignId("CampaignId");
            ctrBuilder.setDeviceId(User.getDeviceUUID());
            ctrBuilder.setErrorListener(new com.valrorio.meridian.requests.MeridianRequest.ErrorListener()
            {
                @Override
                public void onError(Throwable throwable)
                {
                    CyneTorLog.d(this, "Campaign Trigger Request Failed: " + throwable.getMessage());
                }
            });
            ctrBuilder.setListener(new com.valrorio.meridian.requests.MeridianRequest.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject json)
                {
                    CyneTorLog.d(this, "Campaign Trigger Request Succeeded.");
                }
            });
            
            CampaignTriggerRequest request = ctrBuilder.build();
            request.sendRequest();
        }
    }
    
    private void startMonitoringForCampaignEvents()
    {
        // Monitoring starts immediately and is started again once the reset finishes, whichever
        // way the reset ends.
        CampaignsService.startMonitoring(m_Context, m_AppKey);
        
        resetCampaigns();
    }
    
    private void stopMonitoringForCampaignEvents()
    {
        CampaignsService.stopMonitoring(m_Context);
    }
    
    private void resetCampaigns()
    {
        // Both the success and the error callback restart monitoring, so a failed reset does not
        // leave campaigns unmonitored.
        CampaignsService.resetAllCampaigns(m_Context, m_MapKey, new MeridianRequest.Listener<Void>()
        {
            @Override
            public void onResponse(Void response)
            {
                CyneTorLog.d(this, "Reset Campaigns Succeeded.");
                
                CampaignsService.startMonitoring(m_Context, m_AppKey);
            }
        }, new MeridianRequest.ErrorListener()
        {
            @Override
            public void onError(Throwable throwable)
            {
                CyneTorLog.d(this, "Reset Campaigns Failed: " + throwable.getMessage());
                
                CampaignsService.startMonitoring(m_Context, m_AppKey);
            }
        });
    }

    /**
     * Constant names are lowercase with underscores, so Enum.valueOf matches only that exact
     * spelling; unknown is ordinal 0.
     */
    public static enum PlacemarkType
    {
        unknown,
        atm,
        attraction,
        bar,
        beacon,
        customer_service,
        elevator,
        escalator,
        first_aid,
        generic,
        museum,
        restaurant,
        restroom,
        restroom_men,
        restroom_women,
        shop,
        stairs,
        ticketing
    };
}
