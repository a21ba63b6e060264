// Part of the Meridian SDK stand-in: an app's maps and placemarks from the backend, and walking routes over them.
package com.valrorio.meridian.internal;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.directions.TransportType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The maps of a venue are its levels and share one coordinate frame (map units, converted to
 * metres by each map's units_per_meter). A walk between two points of one map is a straight line;
 * a walk to another level goes through the connector placemark (stairs, escalator or elevator; for
 * ACCESSIBLE only elevators) of the source map that makes the walk shortest, and climbs
 * LEVEL_HEIGHT_METERS per level.
 */
public final class Venue {
    public static final double LEVEL_HEIGHT_METERS = 5.0;

    private static final class MapData {
        final double level;
        final double unitsPerMeter;

        MapData(double level, double unitsPerMeter) {
            this.level = level;
            // A map without a usable scale is taken to be drawn in metres.
            this.unitsPerMeter = (unitsPerMeter > 0) ? unitsPerMeter : 1.0;
        }
    }

    private final Map<String, MapData> maps = new HashMap<>();
    private final List<Placemark> placemarks = new ArrayList<>();

    private Venue() {}

    /**
     * Loads GET {BASE_URI}/api/maps?appid= and GET {BASE_URI}/api/placemarks?appid= on this thread.
     * Each placemark's key is its id under the key of its map, which is under the app key.
     */
    public static Venue load(EditorKey appKey) throws IOException, JSONException {
        if (appKey == null) {
            throw new IllegalStateException("No app key");
        }
        Venue venue = new Venue();
        JSONArray maps = new JSONArray(Backend.get(Backend.url("/api/maps", "appid", appKey.getId())));
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.optJSONObject(i);
            if (map != null && map.optString("id", null) != null) {
                venue.maps.put(map.optString("id"),
                        new MapData(map.optDouble("level", 0.0), map.optDouble("units_per_meter", 1.0)));
            }
        }
        JSONArray placemarks = new JSONArray(Backend.get(Backend.url("/api/placemarks", "appid", appKey.getId())));
        for (int i = 0; i < placemarks.length(); i++) {
            JSONObject json = placemarks.optJSONObject(i);
            if (json == null || json.optString("id", null) == null || json.optString("map_id", null) == null) {
                continue;
            }
            Placemark placemark = new Placemark();
            placemark.setKey(new EditorKey(json.optString("id"), new EditorKey(json.optString("map_id"), appKey)));
            placemark.setX((float) json.optDouble("x", 0));
            placemark.setY((float) json.optDouble("y", 0));
            placemark.setName(json.optString("name", null));
            placemark.setType(json.optString("type", null));
            placemark.setTypeName(json.optString("type_name", null));
            placemark.setColor(parseColor(json.optString("color", null)));
            venue.placemarks.add(placemark);
        }
        return venue;
    }

    /**
     * "RRGGBB" (opaque) or "AARRGGBB", with or without a leading '#'; anything else is 0.
     */
    private static int parseColor(String value) {
        if (value == null) {
            return 0;
        }
        String hex = value.startsWith("#") ? value.substring(1) : value;
        try {
            if (hex.length() == 6) {
                return 0xFF000000 | Integer.parseInt(hex, 16);
            } else if (hex.length() == 8) {
                return (int) Long.parseLong(hex, 16);
            }
        } catch (NumberFormatException e) {
            // not a colour
        }
        return 0;
    }

    public List<Placemark> getPlacemarks() {
        return placemarks;
    }

    /**
     * The placemark whose id is the key's id, or the key's parent id, an underscore and the key's
     * id (a key built from a "map_placemark" identifier); null when there is none.
     */
    public Placemark findPlacemark(EditorKey key) {
        String id = key.getId();
        String qualified = key.getParent() != null ? key.getParent().getId() + "_" + id : null;
        for (Placemark placemark : placemarks) {
            String placemarkId = placemark.getKey().getId();
            if (placemarkId.equals(id) || placemarkId.equals(qualified)) {
                return placemark;
            }
        }
        return null;
    }

    /**
     * The walking route between two map points, or null when a map is unknown or no connector
     * leads off the source map.
     */
    public Route route(EditorKey fromMap, PointF from, EditorKey toMap, PointF to, TransportType type) {
        MapData a = fromMap != null ? maps.get(fromMap.getId()) : null;
        MapData b = toMap != null ? maps.get(toMap.getId()) : null;
        if (a == null || b == null || from == null || to == null) {
            return null;
        }
        List<RouteStep> steps = new ArrayList<>();
        if (fromMap.getId().equals(toMap.getId())) {
            steps.add(new RouteStep(meters(a, from.x, from.y, to.x, to.y)));
            return new Route(steps);
        }
        Placemark best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Placemark p : placemarks) {
            if (p.getKey().getParent().getId().equals(fromMap.getId()) && isConnector(p, type)) {
                double distance = meters(a, from.x, from.y, p.getX(), p.getY()) + meters(b, p.getX(), p.getY(), to.x, to.y);
                if (distance < bestDistance) {
                    best = p;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            return null;
        }
        steps.add(new RouteStep(meters(a, from.x, from.y, best.getX(), best.getY())));
        steps.add(new RouteStep(Math.abs(a.level - b.level) * LEVEL_HEIGHT_METERS));
        steps.add(new RouteStep(meters(b, best.getX(), best.getY(), to.x, to.y)));
        return new Route(steps);
    }

    private static boolean isConnector(Placemark placemark, TransportType type) {
        String t = placemark.getType();
        if (type == TransportType.ACCESSIBLE) {
            return "elevator".equals(t);
        }
        return "elevator".equals(t) || "escalator".equals(t) || "stairs".equals(t);
    }

    private static double meters(MapData map, float x1, float y1, float x2, float y2) {
        return Math.hypot(x2 - x1, y2 - y1) / map.unitsPerMeter;
    }
}
