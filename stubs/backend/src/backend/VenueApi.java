// Stand-in for the venue's content services: the UI config per location and special mode, the
// event search, POI search, navigation destinations, Meridian maps and placemarks, news cards,
// league scores, the game feed and the placeholder images. Data from stubs/backend/data; the UI
// config and the game feed are kept in memory and can be changed (with a push) by tests.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class VenueApi {

    private final Backend m_Backend;
    private JSONObject m_UIConfig;
    private final JSONObject m_Game;
    private final JSONArray m_Events;
    private final JSONObject m_Map;
    private final File m_ImageDir;
    private final java.util.List<JSONObject> m_CampaignTriggers = new java.util.concurrent.CopyOnWriteArrayList<>();

    VenueApi(Backend b) throws JSONException {
        m_Backend = b;
        m_UIConfig = (JSONObject) b.data("ui_config.json");
        m_Game = (JSONObject) b.data("game.json");
        m_Events = (JSONArray) b.data("events.json");
        m_Map = (JSONObject) b.data("stadium_map.json");
        m_ImageDir = imageDir();

        // UI config (unsigned); "locations" (map ids and the settings' config states) and
        // "special_modes" hold merge patches of the config.
        b.route("GET", "/v2/location/([^/]+)/ui_config\\.json", call -> uiConfig(call.group(1), call.query.get("special_mode")));

        // Events, as an Elasticsearch answer
        b.route("GET", "/event/[^/]+/_search/?", call -> search(events(), null, size(call)));

        // POIs: the placemarks that carry POI data (same ids as the Meridian placemarks)
        b.route("GET", "/poi/_search/?", call -> {
            JSONArray pois = new JSONArray();
            JSONArray placemarks = m_Map.getJSONArray("placemarks");
            for (int i = 0; i < placemarks.length(); i++) {
                JSONObject p = placemarks.getJSONObject(i);
                if (p.has("category"))
                    pois.put(p);
            }
            String q = call.query.get("q");
            return search(pois, q, size(call));
        });

        b.route("GET", "/navigation\\.json", call -> {
            call.requireUser();
            return b.data("navigation.json");
        });

        // Meridian SDK stand-in (notes/meridian-backend.md)
        b.route("GET", "/meridian/api/maps", call -> m_Map.getJSONArray("maps"));
        b.route("GET", "/meridian/api/maps/([^/]+)", call -> find(m_Map.getJSONArray("maps"), "id", call.group(1)));
        b.route("GET", "/meridian/api/placemarks", call -> m_Map.getJSONArray("placemarks"));
        b.route("GET", "/meridian/api/placemarks/([^/]+)", call -> find(m_Map.getJSONArray("placemarks"), "id", call.group(1)));
        b.route("POST", "/meridian/api/campaigns/trigger", call -> {
            String auth = call.headers.get("authorization");
            m_CampaignTriggers.add(call.json().put("user", auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null));
            return "{}";
        });

        // News cards and league scores, as Elasticsearch answers (notes/feeds.md)
        b.route("GET", "/news_card/[^/]+/_search/?", call -> {
            call.requireUser();
            return search((JSONArray) b.data("news.json"), null, size(call));
        });
        b.route("GET", "/nfl/scores/_search/?", call -> {
            call.requireUser();
            return search((JSONArray) b.data("league_scores.json"), null, size(call));
        });

        // Game feed (unsigned): each answer has one top-level key
        b.route("GET", "/game/(game_info|game_summary|game_summary2|roster|updates|game_stats|clock|drives|periods)",
                call -> one(call.group(1), game(call.group(1))));
        b.route("GET", "/game/(recent_plays|highlights|play_views)", call -> one("Plays", game(call.group(1))));
        b.route("GET", "/game/drive/([^/]+)", call -> one("Drive", find((JSONArray) game("drives"), "guid", call.group(1))));
        b.route("GET", "/game/period/([^/]+)", call -> one("Period", find((JSONArray) game("periods"), "guid", call.group(1))));
        b.route("GET", "/game/play/([^/]+)", call -> one("Play", play(call.group(1))));

        // Content pages named by the config (promo lists, web panels)
        b.route("GET", "/content/([\\w.-]+)", call -> {
            String name = call.group(1);
            if (!new File(b.getDataDir(), "content/" + name).isFile())
                throw new Backend.Reply(404, "{\"error\":\"no such page\"}");
            if (name.endsWith(".json"))
                return b.data("content/" + name);
            return new Backend.Bytes(b.dataText("content/" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    "text/html; charset=utf-8");
        });

        // Placeholder art: any image path is served from the app's drawables by its base name
        // (e.g. /img/tickets_home_tout.png, /stand/<uuid>.webp, /events/<uuid>/event_lists_logo_80x80.webp).
        b.route("GET", "/(img|stand|order|events|news)/(.+\\.(?:png|webp|jpg|jpeg))", call -> image(call.group(2)));
    }

    /** The campaign triggers received, oldest first: the body plus "user" (the bearer token). */
    public java.util.List<JSONObject> getCampaignTriggers() {
        return new java.util.ArrayList<>(m_CampaignTriggers);
    }

    // UI config

    /** The config for a location key and special mode (null for none). */
    public synchronized JSONObject uiConfig(String location, String specialMode) throws JSONException {
        JSONObject config = new JSONObject(m_UIConfig.toString());
        JSONObject locations = (JSONObject) config.remove("locations");
        JSONObject modes = (JSONObject) config.remove("special_modes");
        if (locations != null && locations.optJSONObject(location) != null)
            merge(config, locations.getJSONObject(location));
        if (specialMode != null && modes != null && modes.optJSONObject(specialMode) != null)
            merge(config, modes.getJSONObject(specialMode));
        return config;
    }

    /** The stored config (with its "locations" and "special_modes"), for tests to read or edit. */
    public synchronized JSONObject getUIConfig() {
        return m_UIConfig;
    }

    /** Replaces the config and pushes {"update":{"resource":"ui_config"}} to every app. */
    public synchronized void setUIConfig(JSONObject config) {
        m_UIConfig = config;
        m_Backend.push.pushUpdate(null, "ui_config", null);
    }

    /** A JSON merge patch: objects are merged key by key, anything else replaces. */
    private static void merge(JSONObject config, JSONObject overrides) throws JSONException {
        for (Iterator<String> it = overrides.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = overrides.get(key);
            if (value instanceof JSONObject && config.optJSONObject(key) != null)
                merge(config.getJSONObject(key), (JSONObject) value);
            else
                config.put(key, value);
        }
    }

    // Events

    /**
     * The events of data/events.json dated from today: "days_from_today" and the local "time"
     * (HH:mm) give "date" and "utc_datetime". Local means this machine's time zone, the one the
     * app (in the same JVM under tests) reads the dates in.
     */
    public JSONArray events() throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < m_Events.length(); i++) {
            JSONObject e = new JSONObject(m_Events.getJSONObject(i).toString());
            TimeZone tz = TimeZone.getDefault();
            String[] hm = e.getString("time").split(":");
            Calendar c = Calendar.getInstance(tz);
            c.add(Calendar.DAY_OF_MONTH, e.getInt("days_from_today"));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            day.setTimeZone(tz);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            e.remove("days_from_today");
            e.put("date", day.format(c.getTime()));
            e.put("utc_datetime", utc.format(c.getTime()));
            result.put(e);
        }
        return result;
    }

    /** The event with the uuid, or null. */
    public JSONObject event(String uuid) throws JSONException {
        return find(events(), "event_uuid", uuid);
    }

    /** Whether the event takes place today (in its own time zone). */
    public boolean isToday(String uuid) throws JSONException {
        for (int i = 0; i < m_Events.length(); i++) {
            JSONObject e = m_Events.getJSONObject(i);
            if (e.getString("event_uuid").equals(uuid))
                return e.getInt("days_from_today") == 0;
        }
        return false;
    }

    // Game feed

    /** The game feed entry (game_info, game_summary, recent_plays, drives, ...). */
    public synchronized Object game(String key) throws JSONException {
        Object value = m_Game.opt(key);
        if (value == null)
            throw new Backend.Reply(404, "{\"error\":\"no " + key + "\"}");
        return new org.json.JSONTokener(value.toString()).nextValue();
    }

    /**
     * Replaces a game feed entry and tells the apps: "clock" is pushed as it is, recent_plays,
     * highlights and roster as {"update":{"game_data":key}}, the rest as a "reset".
     */
    public synchronized void setGame(String key, Object value) throws JSONException {
        m_Game.put(key, value);
        if (key.equals("clock"))
            m_Backend.push.broadcast(Backend.obj("clock", value));
        else if (key.equals("recent_plays") || key.equals("highlights") || key.equals("roster"))
            m_Backend.push.pushGameData(key);
        else if (key.equals("game_info") || key.equals("game_summary") || key.equals("game_summary2"))
            m_Backend.push.broadcast(Backend.obj(key, value));
    }

    private JSONObject play(String guid) throws JSONException {
        for (String list : new String[]{"recent_plays", "highlights"}) {
            JSONObject p = find((JSONArray) game(list), "guid", guid);
            if (p != null)
                return p;
        }
        JSONArray drives = (JSONArray) game("drives");
        for (int i = 0; i < drives.length(); i++) {
            JSONObject p = find(drives.getJSONObject(i).optJSONArray("plays"), "guid", guid);
            if (p != null)
                return p;
        }
        throw new Backend.Reply(404, "{\"error\":\"no such play\"}");
    }

    // Helpers

    private static JSONObject one(String key, Object value) throws JSONException {
        if (value == null)
            throw new Backend.Reply(404, "{\"error\":\"not found\"}");
        return Backend.obj(key, value);
    }

    static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && value.equals(o.optString(key, null)))
                return o;
        }
        return null;
    }

    private static int size(Backend.Call call) {
        try {
            return Integer.parseInt(call.query.getOrDefault("size", "10"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    /**
     * An Elasticsearch answer over the documents: {"hits":{"total":n,"hits":[{"_id","_source"}]}}.
     * q "field:value" keeps the documents whose field reads as value; size caps the hits.
     */
    static JSONObject search(JSONArray docs, String q, int size) throws JSONException {
        String field = null, value = null;
        if (q != null && q.contains(":")) {
            field = q.substring(0, q.indexOf(':'));
            value = q.substring(q.indexOf(':') + 1);
            // A quoted phrase, as in category:"Food", matches the words inside the quotes
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
        }
        JSONArray hits = new JSONArray();
        int total = 0;
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            if (field != null && !value.equals(String.valueOf(d.opt(field))))
                continue;
            total++;
            if (hits.length() < size) {
                String id = d.optString("id", d.optString("event_uuid", String.valueOf(i)));
                hits.put(Backend.obj("_index", "venue", "_id", id, "_source", d));
            }
        }
        return Backend.obj("hits", Backend.obj("total", total, "hits", hits));
    }

    private static File imageDir() {
        String dir = System.getProperty("backend.images");
        if (dir != null)
            return new File(dir);
        File f = new File("src/main/res/drawable");
        return f.isDirectory() ? f : new File("../src/main/res/drawable");
    }

    private Backend.Bytes image(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.contains("."))
            name = name.substring(0, name.lastIndexOf('.'));
        File f = new File(m_ImageDir, name + ".png");
        if (!f.isFile())
            f = new File(m_ImageDir, "explore_top_picks_tout.png");
        if (!f.isFile())
            throw new Backend.Reply(404, "{\"error\":\"no image\"}");
        return new Backend.Bytes(Files.readAllBytes(f.toPath()), "image/png");
    }
}
