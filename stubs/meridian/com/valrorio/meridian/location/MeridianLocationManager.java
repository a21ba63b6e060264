// Stand-in for the Meridian SDK's com.valrorio.meridian.location.MeridianLocationManager.
package com.valrorio.meridian.location;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Positioning of this device. There are no beacons here, so the position is the one given by the
 * system property meridian.location as "mapId,x,y" (map coordinates). While listening, the setting
 * is read once a second on the main thread and reported as a fresh location, or as an error when
 * it is unset or malformed.
 */
public class MeridianLocationManager {
    public static final String LOCATION_PROPERTY = "meridian.location";
    private static final long UPDATE_INTERVAL_MILLIS = 1000;

    public interface LocationUpdateListener {
        void onLocationUpdate(MeridianLocation location);
        void onLocationError(Throwable error);
        void onEnableBluetoothRequest();
        void onEnableGPSRequest();
        void onEnableWiFiRequest();
    }

    private final EditorKey appKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationUpdateListener listener;
    private boolean listening;

    private final Runnable update = new Runnable() {
        @Override public void run() {
            if (listening) {
                report();
                handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
            }
        }
    };

    public MeridianLocationManager(Context context, EditorKey appKey) {
        this.appKey = appKey;
    }

    public void setListener(LocationUpdateListener listener) {
        this.listener = listener;
    }

    public void startListeningForLocation() {
        if (!listening) {
            listening = true;
            handler.post(update);
        }
    }

    public void stopListeningForLocation() {
        listening = false;
        handler.removeCallbacks(update);
    }

    private void report() {
        if (listener == null) {
            return;
        }
        String setting = System.getProperty(LOCATION_PROPERTY);
        if (setting == null || setting.trim().length() == 0) {
            listener.onLocationError(new IllegalStateException("No location: " + LOCATION_PROPERTY + " is not set"));
            return;
        }
        String[] parts = setting.split(",");
        try {
            if (parts.length != 3 || parts[0].trim().length() == 0) {
                throw new IllegalArgumentException("expected mapId,x,y");
            }
            MeridianLocation location = new MeridianLocation();
            location.setMap(new EditorKey(parts[0].trim(), appKey));
            location.setPoint(new PointF(Float.parseFloat(parts[1].trim()), Float.parseFloat(parts[2].trim())));
            listener.onLocationUpdate(location);
        } catch (IllegalArgumentException e) {
            listener.onLocationError(new IllegalArgumentException(
                    "Bad " + LOCATION_PROPERTY + " \"" + setting + "\": " + e.getMessage(), e));
        }
    }
}
