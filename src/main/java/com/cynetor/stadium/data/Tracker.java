/*
 * Shares this device's location with the game server and follows one other user's moves over the
 * Game object's socket. A listener that is registered on the Game instance between activate and
 * deactivate does two jobs. It answers server location requests only while the Settings tracker
 * flag is on. It also drops every incoming location update except those for the one tracked user,
 * keeping the latest and notifying Tracker.Listener subscribers on the UI thread. Every outgoing
 * message passes through sendMessage, which discards it unless the game socket reports Connected.
 */
package com.cynetor.stadium.data;

import android.content.Context;
import android.graphics.PointF;

import com.cynetor.stadium.utils.CyneTorLog;
import com.cynetor.stadium.utils.Utils;
import com.valrorio.meridian.location.MeridianLocation;

import org.json.JSONObject;

/**
 * "Track me" and "locate user" over the game socket. With tracking on (kept in Settings), a server
 * request {"request":{"resource":"user_location"}} is answered with {"user_location":{user_uuid,
 * display_name, map_id, x, y}}. trackUser sends {"track":{"user_uuid"}} and unTrackUser
 * {"untrack":{"user_uuid"}}; the tracked user's moves come back as
 * {"update":{"resource":"user_location","data":{user_uuid, display_name, map_id, x, y}}}.
 */
public class Tracker extends DataActivity {
    /**
     * The method name must stay onUserIsMoved, because onUserLocationChanged notifies subscribers
     * by that string.
     */
    public static class Listener extends DataActivity.Listener {
        public void onUserIsMoved(UserLocationInfo userLocationInfo) {}
    }

    /**
     * Missing strings stay null and missing coordinates become 0, so a bare object gives a user at
     * map null, 0,0.
     */
    public static class UserLocationInfo {
        protected String m_UserUUID;
        protected String m_DisplayName;
        protected String m_MapId;
        protected float m_MapX;
        protected float m_MapY;

        public UserLocationInfo(JSONObject json) {
            m_UserUUID = Utils.JSON.optString(json, "user_uuid", null);
            m_DisplayName = Utils.JSON.optString(json, "display_name", null);
            m_MapId = Utils.JSON.optString(json, "map_id", null);
            m_MapX = Utils.JSON.optFloat(json, "x", 0);
            m_MapY = Utils.JSON.optFloat(json, "y", 0);
        }

        public String getUserUUID() { return m_UserUUID; }
        public String getDisplayName() { return m_DisplayName; }
        public String getMapId() { return m_MapId; }
        public float getMapX() { return m_MapX; }
        public float getMapY() { return m_MapY; }

        @Override
        public String toString() {
            // Coordinates print with one decimal, so x=12.345 shows as 12.3, and null fields print
            // as "null".
            return String.format("%s (%s) at %s %.1f,%.1f", m_DisplayName, m_UserUUID, m_MapId, m_MapX, m_MapY);
        }
    }

    protected static Tracker g_Instance = null;

    /**
     * Incoming updates whose user_uuid differs from this id are ignored.
     */
    protected String m_TrackUserUUID = null;
    /**
     * Only ever holds data whose user_uuid matched m_TrackUserUUID when it arrived.
     */
    protected UserLocationInfo m_TrackUserData = null;

    /**
     * Created with the instance, but it only receives events while it is registered by activate.
     */
    protected Game.Listener m_GameListener = new Game.Listener() {
        @Override
        public void onRequestLocation() {
            // While the Settings flag is off, server requests get no answer at all.
            if (isOn())
                sendLocation();
        }

        @Override
        public void onUserLocationChanged(JSONObject update) {
            // A null update, a missing "data" or a non-object "data" gives null info, which fails
            // the check below.
            JSONObject data = (update != null) ? update.optJSONObject("data") : null;
            UserLocationInfo info = (data != null) ? new UserLocationInfo(data) : null;
            // equals is called on the stored id, so an update with no user_uuid never matches.
            if (info != null && m_TrackUserUUID != null && m_TrackUserUUID.equals(info.getUserUUID())) {
                m_TrackUserData = info;
                notifyListenersOnUiThread("onUserIsMoved", info);
            }
        }
    };

    public Tracker(Context context) {
        super(context);
    }

    @Override
    protected Class getListenerClass() {
        return Listener.class;
    }

    /**
     * Replaces any earlier instance without deactivating it.
     */
    public static Tracker initInstance(Context context) {
        g_Instance = new Tracker(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static Tracker getInstance() {
        return g_Instance;
    }

    @Override
    public void activate() {
        super.activate();
        // Registers only if a Game instance exists at this moment; a Game created later is not
        // listened to until activate runs again.
        if (Game.getInstance() != null)
            Game.getInstance().addListener(m_GameListener);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (Game.getInstance() != null)
            Game.getInstance().removeListener(m_GameListener);
    }

    /**
     * The flag lives in Settings, so it is shared with anything else that reads it there.
     */
    public boolean isOn() {
        return Settings.getInstance().isTrackerOn();
    }

    /**
     * Turning on also shares the current location at once.
     */
    public void turn(boolean on) {
        // Setting the current value is a no-op: no message and no status notification.
        if (on != isOn()) {
            Settings.getInstance().setTrackerOn(on);
            if (on)
                sendLocation();
            notifyStatusChange();
        }
    }

    /**
     * Follows another user; the data of a previously tracked user is dropped.
     */
    public void trackUser(String userUUID) {
        // A null or empty id is ignored and leaves any current tracking in place.
        if (userUUID == null || userUUID.length() == 0)
            return;
        // Switching users sends "untrack" for the old id before storing the new one; the same id
        // skips this but still sends "track" again.
        if (!userUUID.equals(m_TrackUserUUID)) {
            unTrackUser();
            m_TrackUserUUID = userUUID;
        }
        send("track", userUUID);
    }

    public void unTrackUser() {
        // Does nothing, and sends nothing, when no user is tracked.
        if (m_TrackUserUUID != null) {
            send("untrack", m_TrackUserUUID);
            m_TrackUserUUID = null;
            m_TrackUserData = null;
        }
    }

    /**
     * The last location received for the tracked user, or null.
     */
    public UserLocationInfo getCurrentTrackUserData() {
        return m_TrackUserData;
    }

    /**
     * This device's Meridian location as {"map_id", "x", "y"}, or null when there is none.
     */
    public JSONObject getCurrentLocation() {
        // Null when Meridian has no instance or location, or the location lacks a map or point.
        MeridianLocation location = (Meridian.getInstance() != null) ? Meridian.getInstance().getLocation() : null;
        if (location == null || location.getMap() == null || location.getPoint() == null)
            return null;
        // JSONObject.put rejects NaN or infinite numbers, so such a coordinate yields null instead
        // of a message.
        try {
            PointF point = location.getPoint();
            JSONObject json = new JSONObject();
            json.put("map_id", location.getMap().getId());
            json.put("x", point.x);
            json.put("y", point.y);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    protected void sendLocation() {
        // The map_id/x/y object is extended with user_uuid and display_name to form the
        // user_location payload.
        JSONObject location = getCurrentLocation();
        if (location == null)
            return;
        try {
            User user = User.getInstance();
            User.ProfileInfo profile = (user != null) ? user.getProfileInfo() : null;
            // JSONObject.put with a null value leaves the key out, so without a user the message
            // carries no user_uuid or display_name.
            location.put("user_uuid", (user != null) ? user.getUserUUID() : null);
            location.put("display_name", (profile != null) ? profile.getName() : null);
            JSONObject message = new JSONObject();
            message.put("user_location", location);
            sendMessage(message);
        } catch (Exception e) {
            CyneTorLog.e(this, "Tracker: " + e);
        }
    }

    /**
     * Shared by trackUser and unTrackUser; a JSON failure is only logged, and the caller's state
     * changes anyway.
     */
    protected void send(String verb, String userUUID) {
        try {
            JSONObject message = new JSONObject();
            message.put(verb, new JSONObject().put("user_uuid", userUUID));
            sendMessage(message);
        } catch (Exception e) {
            CyneTorLog.e(this, "Tracker: " + e);
        }
    }

    /**
     * Nothing is sent while the game socket is not connected.
     */
    protected void sendMessage(JSONObject message) {
        // Reads the Game's socket field directly; the status check keeps messages from going to a
        // socket that is still connecting or already closed.
        Game game = Game.getInstance();
        WebSocket socket = (game != null) ? game.m_WebSocket : null;
        if (socket != null && game.getSocketStatus() == Game.SocketStatus.Connected)
            socket.send(message.toString());
    }
}
