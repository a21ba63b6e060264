// Stand-in for the directions service the app asks for routes to the stadium
// (ui/navigation/NavRoutesPanel: GET /directions/json?origin=lat,lng&destination=lat,lng&mode=
// driving|transit|bicycling|walking[&departure_time=|&arrival_time=<s>]). Routes are worked out
// from the destinations of data/navigation.json: the destination asked for must be one of them and
// list the travel mode; walking, cycling and driving go along a grid (north/south then east/west,
// or the other way round); transit rides one of the "lines" of a destination that has them, then
// walks on. Answers in the directions-service shape the panel reads (status, routes, legs, steps).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Answers directions requests from navigation.json instead of planning real trips. directions
 * parses the query, picks the listed destination within SAME_PLACE metres and checks its travel
 * modes, then builds routes with gridRoute or transitRoute, whose steps and totals come from step,
 * distanceText and durationText. The real directions service routes along roads and published
 * timetables to any point, but here only listed destinations are reachable, and speeds and
 * headways are fixed.
 */
public class DirectionsApi {

    private static final double EARTH_RADIUS = 6371000.0;
    /** A destination lies at the asked point when it is this close (metres). */
    private static final double SAME_PLACE = 50.0;

    private final Backend m_Backend;

    DirectionsApi(Backend b) {
        m_Backend = b;
        b.route("GET", "/directions/json", this::directions);
    }

    private Object directions(Backend.Call call) throws JSONException {
        double[] from = latLng(call.query.get("origin"));
        double[] to = latLng(call.query.get("destination"));
        int mode = mode(call.query.get("mode"));
        if (from == null || to == null || mode == 0)
            return status("INVALID_REQUEST", null);

        JSONArray destinations = ((JSONObject) m_Backend.data("navigation.json")).getJSONArray("destinations");
        JSONObject target = nearest(destinations, to);
        // Here NOT_FOUND means no listed destination lies within SAME_PLACE metres of the asked
        // point. The real service gives NOT_FOUND only for a place it cannot geocode, and it would
        // route to a bare coordinate.
        if (target == null)
            return status("NOT_FOUND", null);
        if (!hasMode(target, mode))
            return status("ZERO_RESULTS", null);

        JSONArray routes = new JSONArray();
        String name = target.optString("name");
        if (mode == 2) {
            String arrival = call.query.get("arrival_time");
            String departure = call.query.get("departure_time");
            long time = 1000 * Long.parseLong(arrival != null ? arrival : departure != null ? departure : String.valueOf(System.currentTimeMillis() / 1000));
            for (int i = 0; i < destinations.length(); i++) {
                JSONObject station = destinations.getJSONObject(i);
                JSONArray lines = station.optJSONArray("lines");
                double[] at = latLng(station.optString("location"));
                for (int j = 0; lines != null && at != null && j < lines.length(); j++)
                    routes.put(transitRoute(from, station, at, lines.getJSONObject(j), to, name, time, arrival != null));
            }
        } else {
            // Up to two grid routes come back without being asked for. The real service gives
            // alternatives only when the request sets alternatives=true.
            routes.put(gridRoute(from, to, mode, name, true));
            // The other way round the grid, unless the trip is straight along one axis
            if (distance(from, new double[]{to[0], from[1]}) > SAME_PLACE && distance(from, new double[]{from[0], to[1]}) > SAME_PLACE)
                routes.put(gridRoute(from, to, mode, name, false));
        }
        return status(routes.length() > 0 ? "OK" : "ZERO_RESULTS", routes);
    }

    private static JSONObject status(String status, JSONArray routes) throws JSONException {
        return new JSONObject().put("status", status).put("routes", routes != null ? routes : new JSONArray());
    }

    // Routes

    /** Along the meridian first (latitudeFirst), then along the parallel; or the other way. */
    private static JSONObject gridRoute(double[] from, double[] to, int mode, String name, boolean latitudeFirst) throws JSONException {
        // Speeds are fixed in metres per second, where the real service uses road and traffic
        // data. For example, a 1000 m walk takes 1000 / 1.4 = 714 s, which durationText rounds to
        // 12 mins.
        double speed = mode == 1 ? 13.4 : mode == 4 ? 4.5 : 1.4;
        String travel = mode == 1 ? "Drive" : mode == 4 ? "Ride" : "Walk";
        double[] corner = latitudeFirst ? new double[]{to[0], from[1]} : new double[]{from[0], to[1]};
        String first = heading(from, corner);
        String second = heading(corner, to);

        JSONArray steps = new JSONArray();
        double total = 0;
        if (distance(from, corner) > 1) {
            double d = distance(from, corner);
            steps.put(step(String.format("%s <b>%s</b>", mode == 1 ? "Head" : travel, first), d, d / speed, null));
            total += d;
        }
        if (distance(corner, to) > 1) {
            double d = distance(corner, to);
            String turn = steps.length() == 0 ? null : turn(first, second);
            steps.put(step(String.format("%s <b>%s</b> to <b>%s</b>", turn == null ? travel : turn.equals("turn-left") ? "Turn left, heading" : "Turn right, heading", second, name),
                    d, d / speed, turn));
            total += d;
        }
        JSONObject leg = new JSONObject()
                .put("distance", distanceText(total))
                .put("duration", durationText(total / speed))
                .put("steps", steps);
        String summary = steps.length() > 1 ? first + " then " + second : (steps.length() > 0 ? first : name);
        return new JSONObject().put("summary", summary).put("legs", new JSONArray().put(leg));
    }

    /**
     * Rides the line from the origin to the station, then walks to the destination. The line
     * leaves every "every_minutes" from midnight; arriveBy picks the last ride that gets there by
     * the time, else the first ride from the time on.
     */
    private static JSONObject transitRoute(double[] from, JSONObject station, double[] at, JSONObject line, double[] to, String name,
                                           long time, boolean arriveBy) throws JSONException {
        double ride = distance(from, at);
        double rideSeconds = ride / (line.optDouble("speed_kmh", 40) / 3.6);
        double walk = distance(at, to);
        double walkSeconds = walk / 1.4;
        // A line leaves at a fixed headway counted from local midnight, 15 minutes unless
        // "every_minutes" is set, rather than by a published timetable. For example, leaving at
        // 08:07 rounds up to the 08:15 ride, and arriving by a time rounds the departure down.
        long every = line.optLong("every_minutes", 15) * 60000;

        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(time);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long sinceMidnight = arriveBy ? time - Math.round((rideSeconds + walkSeconds) * 1000) : time;
        sinceMidnight -= midnight.getTimeInMillis();
        long slots = arriveBy ? Math.floorDiv(sinceMidnight, every) : -Math.floorDiv(-sinceMidnight, every);
        long departure = midnight.getTimeInMillis() + slots * every;
        long arrival = departure + Math.round((rideSeconds + walkSeconds) * 1000);

        String stationName = station.optString("name");
        JSONArray steps = new JSONArray();
        JSONObject rideStep = step(String.format("%s towards %s", line.optString("name"), stationName), ride, rideSeconds, null);
        rideStep.put("transit_details", new JSONObject()
                .put("line", new JSONObject().put("name", line.optString("name")).put("short_name", line.optString("short_name", line.optString("name")))
                        .put("vehicle", new JSONObject().put("type", line.optString("vehicle", "BUS"))))
                .put("arrival_stop", new JSONObject().put("name", stationName))
                .put("num_stops", Math.max(1, (int) Math.round(ride / (line.optDouble("stop_km", 1.5) * 1000)))));
        steps.put(rideStep);
        if (walk > SAME_PLACE)
            steps.put(step(String.format("Walk <b>%s</b> to <b>%s</b>", heading(at, to), name), walk, walkSeconds, null));

        JSONObject leg = new JSONObject()
                .put("distance", distanceText(ride + walk))
                .put("duration", durationText(rideSeconds + walkSeconds))
                .put("departure_time", new JSONObject().put("text", clock(departure)).put("value", departure / 1000))
                .put("arrival_time", new JSONObject().put("text", clock(arrival)).put("value", arrival / 1000))
                .put("steps", steps);
        return new JSONObject().put("summary", line.optString("name")).put("legs", new JSONArray().put(leg));
    }

    private static JSONObject step(String html, double metres, double seconds, String maneuver) throws JSONException {
        JSONObject step = new JSONObject()
                .put("html_instructions", html)
                .put("distance", distanceText(metres))
                .put("duration", durationText(seconds));
        if (maneuver != null)
            step.put("maneuver", maneuver);
        return step;
    }

    // Geometry

    /** The destination at the point (within SAME_PLACE metres), else null. */
    private static JSONObject nearest(JSONArray destinations, double[] point) throws JSONException {
        JSONObject best = null;
        double bestDistance = SAME_PLACE;
        for (int i = 0; i < destinations.length(); i++) {
            JSONObject d = destinations.getJSONObject(i);
            double[] at = latLng(d.optString("location"));
            if (at != null && distance(at, point) <= bestDistance) {
                best = d;
                bestDistance = distance(at, point);
            }
        }
        return best;
    }

    private static boolean hasMode(JSONObject destination, int mode) {
        JSONArray modes = destination.optJSONArray("travel_modes");
        for (int i = 0; modes != null && i < modes.length(); i++)
            if (modes.optInt(i) == mode)
                return true;
        return false;
    }

    private static int mode(String name) {
        if ("driving".equals(name)) return 1;
        if ("transit".equals(name)) return 2;
        if ("walking".equals(name)) return 3;
        if ("bicycling".equals(name)) return 4;
        return 0;
    }

    private static double[] latLng(String text) {
        if (text == null)
            return null;
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The main compass direction from a to b. */
    private static String heading(double[] a, double[] b) {
        double dLat = b[0] - a[0];
        double dLng = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
        if (Math.abs(dLat) >= Math.abs(dLng))
            return dLat >= 0 ? "north" : "south";
        return dLng >= 0 ? "east" : "west";
    }

    /** The maneuver from one compass heading to the next. */
    private static String turn(String from, String to) {
        String[] order = {"north", "east", "south", "west"};
        int i = java.util.Arrays.asList(order).indexOf(from);
        int j = java.util.Arrays.asList(order).indexOf(to);
        int diff = Math.floorMod(j - i, 4);
        return diff == 1 ? "turn-right" : diff == 3 ? "turn-left" : diff == 2 ? "uturn-left" : "straight";
    }

    // Texts as the service writes them

    private static JSONObject distanceText(double metres) throws JSONException {
        double miles = metres / 1609.344;
        String text = miles < 0.1 ? Math.round(metres * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
        return new JSONObject().put("text", text).put("value", Math.round(metres));
    }

    private static JSONObject durationText(double seconds) throws JSONException {
        long minutes = Math.max(1, Math.round(seconds / 60));
        long hours = minutes / 60;
        minutes %= 60;
        String text = (hours > 0 ? hours + (hours == 1 ? " hour" : " hours") : "")
                + (minutes > 0 ? (hours > 0 ? " " : "") + minutes + (minutes == 1 ? " min" : " mins") : "");
        return new JSONObject().put("text", text).put("value", Math.round(seconds));
    }

    private static String clock(long millis) {
        return new SimpleDateFormat("h:mma", Locale.US).format(new Date(millis)).toLowerCase(Locale.US);
    }
}
