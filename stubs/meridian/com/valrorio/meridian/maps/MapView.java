// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.MapView.
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.Backend;
import com.valrorio.meridian.maps.directions.Route;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view that keeps the map, markers, route and options it is handed; it draws nothing.
 * Loading a map means finding it in the app's maps list (GET {BASE_URI}/api/maps?appid=); that
 * happens while the view is resumed, once per map key, and is reported to the MapEventListener on
 * the main thread.
 */
public class MapView extends View {
    public interface MapEventListener {
        void onMapLoadStart();
        void onMapLoadFinish();
        void onMapLoadFail(Throwable e);
    }

    public interface MarkerEventListener {
        boolean onMarkerSelect(Marker marker);
        Marker markerForPlacemark(Placemark placemark);
        boolean onCalloutClick(Marker marker);
        boolean onDirectionsClick(Marker marker);
    }

    public interface DirectionsEventListener {
        boolean onRouteStepIndexChange(int newIndex);
        boolean onDirectionsError(Throwable e);
        boolean onDirectionsClosed();
        void onUseAccessiblePathsChange();
    }

    private MapEventListener mapEventListener;
    private MarkerEventListener markerEventListener;
    private DirectionsEventListener directionsEventListener;
    private EditorKey appKey;
    private EditorKey mapKey;
    /** The map key a load was last started for; a key is loaded once. */
    private EditorKey requestedMapKey;
    private boolean showsUserLocation;
    private MapOptions options = new MapOptions();
    private List<Marker> markers = new ArrayList<>();
    private Route route;
    private RectF visibleRect;
    private float heading;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public void setMapEventListener(MapEventListener listener) { mapEventListener = listener; }
    public void setMarkerEventListener(MarkerEventListener listener) { markerEventListener = listener; }
    public void setDirectionsEventListener(DirectionsEventListener listener) { directionsEventListener = listener; }

    public void setAppKey(EditorKey appKey) { this.appKey = appKey; }
    public void setShowsUserLocation(boolean showsUserLocation) { this.showsUserLocation = showsUserLocation; }

    /**
     * The view's own options object; changes take effect through setOptions.
     */
    public MapOptions getOptions() { return options; }
    public void setOptions(MapOptions options) { this.options = options; }

    public EditorKey getMapKey() { return mapKey; }

    public void setMapKey(EditorKey mapKey) {
        this.mapKey = mapKey;
        loadMapIfNeeded();
    }

    /**
     * The list the view shows; removing from it removes the marker.
     */
    public List<Marker> getMarkers() { return markers; }

    public void setMarkers(List<Marker> markers) {
        this.markers = markers != null ? new ArrayList<>(markers) : new ArrayList<Marker>();
    }

    /**
     * Shows the route from its first step, which is reported to the DirectionsEventListener.
     */
    public void setRoute(Route route) {
        this.route = route;
        if (route != null && directionsEventListener != null) {
            directionsEventListener.onRouteStepIndexChange(0);
        }
    }

    /**
     * Keeps the map rectangle to show and the heading (degrees) it is shown at.
     */
    public void scrollToRect(RectF rect, float heading, boolean animated) {
        this.visibleRect = rect;
        this.heading = heading;
    }

    public void onResume() {
        resumed = true;
        loadMapIfNeeded();
    }

    public void onPause() {
        resumed = false;
    }

    private void loadMapIfNeeded() {
        if (!resumed || mapKey == null || mapKey.equals(requestedMapKey)) {
            return;
        }
        final EditorKey key = mapKey;
        requestedMapKey = key;
        final EditorKey app = appKey != null ? appKey : key.getParent();
        if (mapEventListener != null) {
            mapEventListener.onMapLoadStart();
        }
        Backend.runInBackground(new Runnable() {
            @Override public void run() {
                Throwable failure = null;
                try {
                    if (app == null) {
                        throw new IllegalStateException("No app key for map " + key.getId());
                    }
                    if (!mapExists(app.getId(), key.getId())) {
                        throw new IllegalArgumentException("No map " + key.getId() + " in app " + app.getId());
                    }
                } catch (Exception e) {
                    failure = e;
                }
                final Throwable error = failure;
                Backend.runOnMainThread(new Runnable() {
                    @Override public void run() {
                        // A result for a key that has since been replaced is dropped.
                        if (!key.equals(mapKey) || mapEventListener == null) {
                            return;
                        }
                        if (error == null) {
                            mapEventListener.onMapLoadFinish();
                        } else {
                            mapEventListener.onMapLoadFail(error);
                        }
                    }
                });
            }
        });
    }

    private static boolean mapExists(String appId, String mapId) throws Exception {
        JSONArray maps = new JSONArray(Backend.get(Backend.url("/api/maps", "appid", appId)));
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.optJSONObject(i);
            if (map != null && mapId.equals(map.optString("id", null))) {
                return true;
            }
        }
        return false;
    }
}
