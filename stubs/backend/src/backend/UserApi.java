// Stand-in for the venue's user and loyalty services: device tokens, token validation, profiles,
// payment methods (through the Gateway stand-in), device push ids, feedback, seats, and the
// loyalty accounts with their points and redemptions (seeded from data/loyalty.json).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserApi {

    /** Yards (loyalty points) one dollar costs when paying in yards. */
    public static final int YARDS_PER_DOLLAR = 10;
    /** Yards given for attending an event. */
    public static final int ATTEND_YARDS = 100;

    private final Backend m_Backend;
    private final Set<String> m_ConsumerKeys = new HashSet<>();
    /** user uuid -> profile */
    final Map<String, JSONObject> m_Profiles = new ConcurrentHashMap<>();
    /** user uuid -> {card_type, last_4} */
    final Map<String, JSONObject> m_Cards = new ConcurrentHashMap<>();
    /** device id -> {"gcm": ...} */
    final Map<String, JSONObject> m_Devices = new ConcurrentHashMap<>();
    final List<JSONObject> m_Feedback = new CopyOnWriteArrayList<>();
    /** user uuid -> the last seat reported */
    final Map<String, JSONObject> m_Seats = new ConcurrentHashMap<>();
    /** loyalty id -> account (data/loyalty.json "accounts", plus "points" activity) */
    final Map<String, JSONObject> m_LoyaltyAccounts = new ConcurrentHashMap<>();
    /** user uuid -> linked loyalty id */
    final Map<String, String> m_LoyaltyLinks = new ConcurrentHashMap<>();

    UserApi(Backend b) throws JSONException {
        m_Backend = b;
        JSONObject envs = (JSONObject) b.data("environments_list.json");
        JSONArray names = envs.optJSONArray("environments");
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject env = envs.optJSONObject(names.optString(i));
            if (env != null)
                m_ConsumerKeys.add(env.optString("oauth_consumer_key"));
        }
        JSONArray accounts = ((JSONObject) b.data("loyalty.json")).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (!a.has("points"))
                a.put("points", new JSONArray());
            m_LoyaltyAccounts.put(a.getString("loyalty_id"), a);
        }

        b.route("GET", "/environments_list.json", call -> b.data("environments_list.json"));

        // Tokens: the device asks with the app key alone (no oauth_token).
        b.route("POST", "/api/v2/access_tokens\\.json", call -> {
            String key = call.oauth().get("oauth_consumer_key");
            if (key == null || !m_ConsumerKeys.contains(key))
                throw new Backend.Reply(401, "{\"error\":\"unknown consumer key\"}");
            JSONObject body = call.json();
            if (!body.has("device_guid"))
                throw new Backend.Reply(422, "{\"errors\":{\"device_guid\":[\"is missing\"]}}");
            JSONObject token = b.issueToken(body.getString("device_guid"));
            profile(token.getString("user_uuid")).put("device_guid", body.getString("device_guid"));
            return token;
        });
        b.route("GET", "/api/v2/access_tokens/validate", call -> {
            call.requireUser();
            return "{}";
        });

        // Profile
        b.route("GET", "/api/users/([^/]+)\\.json", call -> profile(own(call)));
        b.route("PUT", "/api/users/([^/]+)\\.json", call -> {
            JSONObject profile = profile(own(call));
            JSONObject body = call.json();
            for (String k : new String[]{"first_name", "last_name", "email", "phone_number", "gender", "dob", "address"})
                if (body.has(k))
                    profile.put(k, body.get(k));
            String name = (profile.optString("first_name", "") + " " + profile.optString("last_name", "")).trim();
            profile.put("name", name.isEmpty() ? JSONObject.NULL : name);
            return profile;
        });

        // Payment methods
        b.route("GET", "/api/users/([^/]+)/payment_methods\\.json", call -> {
            JSONObject card = m_Cards.get(own(call));
            if (card == null)
                throw new Backend.Reply(404, "{\"error\":\"no payment method\"}");
            return card;
        });
        b.route("GET", "/api/users/([^/]+)/payment_methods/braintree_client_token\\.json",
                call -> Backend.obj("braintree_client_token", b.gateway.clientToken(own(call))));
        b.route("POST", "/api/users/([^/]+)/payment_methods\\.json", call -> {
            String user = own(call);
            String[] card = b.gateway.redeemNonce(user, call.json().optString("payment_method_nonce", null));
            if (card == null)
                throw new Backend.Reply(422, "{\"errors\":{\"payment_method_nonce\":[\"is not valid\"]}}");
            JSONObject saved = Backend.obj("card_type", card[0], "last_4", card[1]);
            m_Cards.put(user, saved);
            throw new Backend.Reply(201, saved);
        });

        b.route("PUT", "/api/devices/([^/]+)\\.json", call -> {
            call.requireUser();
            JSONObject device = call.json().put("user_uuid", call.user);
            m_Devices.put(call.group(1), device);
            return device;
        });
        b.route("POST", "/api/users/([^/]+)/feedback\\.json", call -> {
            JSONObject feedback = call.json().put("user_uuid", own(call)).put("created_at", now());
            m_Feedback.add(feedback);
            throw new Backend.Reply(201, feedback);
        });
        b.route("POST", "/api/users/([^/]+)/seat\\.json", call -> {
            JSONObject seat = call.json();
            m_Seats.put(own(call), seat);
            return seat;
        });

        // Loyalty
        b.route("GET", "/api/loyalty_users\\.json", call -> loyaltyData(call.requireUser()));
        b.route("POST", "/api/loyalty_users\\.json", call -> {
            String user = call.requireUser();
            JSONObject body = call.json();
            String login = body.optString("email", body.optString("loyalty_id", ""));
            JSONObject account = null;
            for (JSONObject a : m_LoyaltyAccounts.values())
                if (login.equalsIgnoreCase(a.optString("email")) || login.equals(a.optString("loyalty_id")))
                    account = a;
            if (account == null || !account.optString("password").equals(body.optString("password", null)))
                throw new Backend.Reply(422, "{\"errors\":{\"base\":[\"Invalid email or password\"]}}");
            m_LoyaltyLinks.put(user, account.getString("loyalty_id"));
            throw new Backend.Reply(201, loyaltyData(user));
        });
        b.route("DELETE", "/api/loyalty_users\\.json", call -> {
            m_LoyaltyLinks.remove(call.requireUser());
            return "{}";
        });
        b.route("GET", "/api/points\\.json", call -> Backend.obj("points", account(call.requireUser()).getJSONArray("points")));
        b.route("POST", "/api/points/attend\\.json", call -> {
            JSONObject account = account(call.requireUser());
            String event = call.json().optString("event_uuid", "");
            if (!b.venue.isToday(event))
                throw new Backend.Reply(422, "{\"errors\":{\"event_uuid\":[\"is not today's event\"]}}");
            JSONArray points = account.getJSONArray("points");
            for (int i = 0; i < points.length(); i++)
                if (event.equals(points.getJSONObject(i).optString("event_uuid")))
                    throw new Backend.Reply(422, "{\"errors\":{\"event_uuid\":[\"already attended\"]}}");
            award(account, "Game Attendance", ATTEND_YARDS, event);
            throw new Backend.Reply(201, loyaltyData(call.user));
        });
        b.route("GET", "/api/redemptions/check/(\\d+)\\.json", call -> {
            JSONObject account = account(call.requireUser());
            int cost = yardsFor(Integer.parseInt(call.group(1)));
            boolean alcohol = "true".equals(call.query.get("has_alcohol"));
            // Alcohol can't be paid in yards.
            boolean enough = !alcohol && account.getInt("redeemable_yards") >= cost;
            return Backend.obj("cost_in_yards", cost, "enough_yards", enough,
                    "redeemable_yards", account.getInt("redeemable_yards"));
        });
    }

    /** Yards that pay for the amount in cents (rounded up). */
    public static int yardsFor(int cents) {
        return (cents * YARDS_PER_DOLLAR + 99) / 100;
    }

    /** The profile of the user, made on first use. */
    public JSONObject profile(String user) throws JSONException {
        JSONObject p = m_Profiles.get(user);
        if (p == null) {
            p = Backend.obj("uuid", user);
            m_Profiles.put(user, p);
        }
        return p;
    }

    /** For tests: a card on file for the user, as a redeemed Braintree nonce leaves it. */
    public void saveCard(String user, String cardType, String last4) throws JSONException {
        m_Cards.put(user, Backend.obj("card_type", cardType, "last_4", last4));
    }

    /** The saved card of the user ({card_type, last_4}) or null. */
    public JSONObject getCard(String user) {
        return m_Cards.get(user);
    }

    public List<JSONObject> getFeedback() {
        return new ArrayList<>(m_Feedback);
    }

    public JSONObject getSeat(String user) {
        return m_Seats.get(user);
    }

    public JSONObject getDevice(String deviceId) {
        return m_Devices.get(deviceId);
    }

    /** The linked loyalty account of the user; 404 when none is linked. */
    JSONObject account(String user) {
        String id = m_LoyaltyLinks.get(user);
        JSONObject account = id != null ? m_LoyaltyAccounts.get(id) : null;
        if (account == null)
            throw new Backend.Reply(404, "{\"error\":\"no loyalty account linked\"}");
        return account;
    }

    /** The linked loyalty account of the user, or null. */
    public JSONObject getLoyaltyAccount(String user) {
        String id = m_LoyaltyLinks.get(user);
        return id != null ? m_LoyaltyAccounts.get(id) : null;
    }

    JSONObject loyaltyData(String user) throws JSONException {
        JSONObject a = account(user);
        return Backend.obj("uuid", a.getString("loyalty_id"), "user_uuid", user, "loyalty_id", a.getString("loyalty_id"),
                "email", a.optString("email"), "walk_up_code", a.optString("walk_up_code"),
                "current_rank", a.optInt("current_rank"), "redeemable_yards", a.getInt("redeemable_yards"),
                "total_yards", a.getInt("total_yards"));
    }

    /** Adds (or, negative, spends) yards with an activity line. */
    synchronized void award(JSONObject account, String activity, int yards, String eventUuid) throws JSONException {
        account.put("redeemable_yards", account.getInt("redeemable_yards") + yards);
        if (yards > 0)
            account.put("total_yards", account.getInt("total_yards") + yards);
        account.getJSONArray("points").put(Backend.obj("AwardDate", now(), "PointActivityName", activity,
                "PointsAwarded", String.valueOf(yards), "event_uuid", eventUuid));
    }

    /** Gives spent yards back (they don't count as earned). */
    synchronized void refund(JSONObject account, int yards) throws JSONException {
        account.put("redeemable_yards", account.getInt("redeemable_yards") + yards);
        account.getJSONArray("points").put(Backend.obj("AwardDate", now(), "PointActivityName", "Redemption refund",
                "PointsAwarded", String.valueOf(yards)));
    }

    /** Spends yards of the user's account; false when not linked or not enough. */
    synchronized boolean spend(String user, int yards, String activity) throws JSONException {
        JSONObject a = getLoyaltyAccount(user);
        if (a == null || a.getInt("redeemable_yards") < yards)
            return false;
        award(a, activity, -yards, null);
        return true;
    }

    /** The uuid in the path, which must be the caller's own. */
    static String own(Backend.Call call) {
        String user = call.requireUser();
        if (!user.equals(call.group(1)))
            throw new Backend.Reply(403, "{\"error\":\"not your account\"}");
        return user;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
