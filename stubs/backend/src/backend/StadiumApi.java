// Stand-in for the venue's stadium service: stands and their menus (data/stands.json), sections
// and seats (data/seating.json), and the users' food and merchandise orders, kept in memory with
// totals from the menu's prices, modifiers, delivery fee and tax, the order states that
// data/stadium/Order.java knows, cancel and rush, and a push to the user on every change (a
// change the user's own request makes is pushed just after its reply).
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves stand, menu, section and seat lookups from the backend's loaded JSON and keeps orders in
 * process memory, and the constructor registers all of its HTTP routes. Placing an order, changing
 * one and reporting a problem all go through price, which checks the body against the menu and
 * builds the line items and totals; pay then charges the saved card or spends yards, except for a
 * rush. Update and cancel hand spent yards back through refund. Orders sit in a uuid map, and a
 * separate id list keeps their creation order so listings can walk it backwards to show the newest
 * first. A counter starting at 1000 supplies the order and confirmation numbers. Changes from a
 * user's own request are stamped and pushed by a shared daemon timer 500 ms later, while
 * setOrderState and placeOrder push at once through touch, and order changes synchronize on this
 * instance.
 */
public class StadiumApi {

    private final Backend m_Backend;
    private final JSONArray m_Stands;
    private final JSONObject m_Seating;
    /** order uuid -> order (with "user_uuid" kept server side) */
    private final Map<String, JSONObject> m_Orders = new ConcurrentHashMap<>();
    private final List<String> m_OrderIds = new CopyOnWriteArrayList<>();
    private final AtomicInteger m_OrderNumber = new AtomicInteger(1000);

    StadiumApi(Backend b) throws JSONException {
        m_Backend = b;
        m_Stands = (JSONArray) b.data("stands.json");
        m_Seating = (JSONObject) b.data("seating.json");

        b.route("GET", "/(v3/)?stands\\.json", call -> {
            call.requireUser();
            String productType = call.query.get("product_type");
            String serviceType = call.query.get("service_type");
            String aisle = call.query.get("aisle");
            boolean withMenus = !"true".equals(call.query.get("exclude_menu"));
            JSONArray result = new JSONArray();
            for (int i = 0; i < m_Stands.length(); i++) {
                JSONObject s = m_Stands.getJSONObject(i);
                if (productType != null && !productType.equalsIgnoreCase(s.optString("product_type")))
                    continue;
                if (serviceType != null && !serviceType.equalsIgnoreCase(s.optString("vendor_type")))
                    continue;
                if (aisle != null && !contains(s.optJSONArray("aisles"), aisle))
                    continue;
                JSONObject copy = new JSONObject(s.toString());
                if (!withMenus)
                    copy.remove("stand_menus");
                result.put(copy);
            }
            return result;
        });
        b.route("GET", "/(v3/)?stands/([^/]+)/stand_menus\\.json", call -> {
            call.requireUser();
            JSONObject stand = VenueApi.find(m_Stands, "uuid", call.group(2));
            if (stand == null)
                throw new Backend.Reply(404, "{\"error\":\"no such stand\"}");
            // The stand itself with its menus: the app builds the stand from this answer.
            return new JSONObject(stand.toString());
        });

        b.route("GET", "/sections\\.json", call -> {
            call.requireUser();
            return m_Seating.getJSONArray("levels");
        });
        b.route("GET", "/seats\\.json", call -> {
            call.requireUser();
            return rows(call.query.get("section"));
        });

        b.route("GET", "/v2/orders(\\.json)?", call -> {
            String user = call.requireUser();
            JSONArray list = new JSONArray();
            for (int i = m_OrderIds.size() - 1; i >= 0; i--) {
                JSONObject o = m_Orders.get(m_OrderIds.get(i));
                if (user.equals(o.optString("user_uuid")))
                    list.put(o);
            }
            return list;
        });
        b.route("POST", "/v2/orders\\.json", call -> {
            JSONObject order = create(call.requireUser(), call.json(), false);
            pushSoon(order);
            throw new Backend.Reply(201, order);
        });
        b.route("GET", "/v2/orders/([^/]+)\\.json", call -> order(call));
        b.route("PUT", "/v2/orders/([^/]+)\\.json", call -> update(call));
        b.route("POST", "/v2/orders/([^/]+)/cancel\\.json", call -> cancel(call));
        b.route("POST", "/v2/orders/([^/]+)/rush\\.json", call -> rush(call));
    }

    // Seating

    /** The rows of a section with their seats: [{row, seats:[{seat, aisle, aisle_uuid, seat_uuid}]}]. */
    JSONArray rows(String section) throws JSONException {
        String level = levelOf(section);
        if (level == null)
            throw new Backend.Reply(404, "{\"error\":\"no such section\"}");
        JSONArray rows = new JSONArray();
        JSONArray rowNames = m_Seating.getJSONArray("rows");
        int seats = m_Seating.getInt("seats_per_row");
        for (int r = 0; r < rowNames.length(); r++) {
            JSONArray list = new JSONArray();
            for (int s = 1; s <= seats; s++) {
                // Each section has one aisle on each side; a seat uses the nearer one.
                String aisle = section + (s <= (seats + 1) / 2 ? "L" : "R");
                list.put(Backend.obj("seat", String.valueOf(s), "aisle", aisle, "aisle_uuid", "aisle-" + aisle,
                        "seat_uuid", "seat-" + section + "-" + rowNames.getString(r) + "-" + s));
            }
            rows.put(Backend.obj("row", rowNames.getString(r), "seats", list));
        }
        return rows;
    }

    private String levelOf(String section) throws JSONException {
        JSONArray levels = m_Seating.getJSONArray("levels");
        for (int i = 0; section != null && i < levels.length(); i++)
            if (contains(levels.getJSONObject(i).getJSONArray("sections"), section))
                return levels.getJSONObject(i).getString("level");
        return null;
    }

    // Orders

    /** The user's orders, newest first. */
    public List<JSONObject> getOrders(String user) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = m_OrderIds.size() - 1; i >= 0; i--) {
            JSONObject o = m_Orders.get(m_OrderIds.get(i));
            if (user == null || user.equals(o.optString("user_uuid")))
                list.add(o);
        }
        return list;
    }

    public JSONObject getOrder(String uuid) {
        return m_Orders.get(uuid);
    }

    /**
     * For tests: places an order of the user as POST v2/orders.json does (same checks and
     * payment; a Reply with the error code when refused) and pushes it to the user.
     */
    public JSONObject placeOrder(String user, JSONObject body) throws JSONException {
        JSONObject o = create(user, body, false);
        touch(o);
        return o;
    }

    /**
     * Moves an order on (as the kitchen or runner would): submitted, processing, bumped (ready for
     * pickup), assigned (runner on the way), completed, delivery_failed, closed_by_admin...
     * Pushes the changed order to its user.
     */
    public synchronized JSONObject setOrderState(String uuid, String state) throws JSONException {
        JSONObject o = m_Orders.get(uuid);
        if (o == null)
            throw new IllegalArgumentException("no order " + uuid);
        o.put("state", state);
        boolean open = state.equals("queued") || state.equals("submitted");
        o.put("cancellable", open);
        o.put("can_modify", open);
        if (state.equals("assigned") && !o.has("runner_number"))
            o.put("runner_number", String.valueOf(10 + m_OrderNumber.get() % 90));
        touch(o);
        return o;
    }

    private JSONObject order(Backend.Call call) throws JSONException {
        String user = call.requireUser();
        JSONObject o = m_Orders.get(call.group(1));
        if (o == null || !user.equals(o.optString("user_uuid")))
            throw new Backend.Reply(404, "{\"error\":\"no such order\"}");
        return o;
    }

    private JSONObject cancel(Backend.Call call) throws JSONException {
        synchronized (this) {
            JSONObject o = order(call);
            if (!o.optBoolean("cancellable"))
                throw new Backend.Reply(422, "{\"errors\":{\"state\":[\"The order can no longer be cancelled\"]}}");
            refund(o);
            o.put("state", "cancelled").put("cancellable", false).put("can_modify", false)
                    .put("payment_voided_at", UserApi.now());
            pushSoon(o);
            return o;
        }
    }

    private JSONObject update(Backend.Call call) throws JSONException {
        synchronized (this) {
            JSONObject old = order(call);
            if (!old.optBoolean("can_modify"))
                throw new Backend.Reply(422, "{\"errors\":{\"state\":[\"The order can no longer be changed\"]}}");
            JSONObject body = call.json();
            if (!body.has("payment_type"))
                body.put("payment_type", old.optInt("total_in_yards") > 0 ? "yards" : "credit_card");
            if (!body.has("email"))
                body.put("email", old.opt("email"));
            // The new items are priced and paid first; the old payment is then given back.
            JSONObject priced = price(call.user, body, false);
            refund(old);
            pay(call.user, priced, body.optString("payment_type"));
            for (Iterator<String> k = priced.keys(); k.hasNext(); ) {
                String key = k.next();
                old.put(key, priced.get(key));
            }
            pushSoon(old);
            return old;
        }
    }

    /** A problem report: a free re-delivery of the reported items; the original is marked. */
    private Object rush(Backend.Call call) throws JSONException {
        synchronized (this) {
            JSONObject original = order(call);
            // The app may write a bare "null" member when it has no seat or location.
            String body = call.body.replaceAll(",\\s*null\\s*,", ",");
            JSONObject data;
            try {
                data = new JSONObject(body);
            } catch (JSONException e) {
                throw new Backend.Reply(400, "{\"error\":\"bad json\"}");
            }
            String state = original.optString("state");
            if (state.equals("cancelled") || state.equals("problem_reported"))
                throw new Backend.Reply(422, "{\"errors\":{\"state\":[\"A problem can't be reported for this order\"]}}");
            if (!data.has("stand_menu_uuid") || data.isNull("stand_menu_uuid"))
                data.put("stand_menu_uuid", original.getString("stand_menu_uuid"));
            if (!data.has("seat") && original.has("seat"))
                data.put("seat", original.get("seat"));
            JSONObject rush = create(call.user, data, true);
            rush.put("rush_of", original.getString("uuid"));
            original.put("state", "problem_reported").put("problem_reason", data.optString("reason"));
            pushSoon(original);
            throw new Backend.Reply(201, rush);
        }
    }

    private synchronized JSONObject create(String user, JSONObject body, boolean rush) throws JSONException {
        JSONObject o = price(user, body, rush);
        if (!rush)
            pay(user, o, body.optString("payment_type", "credit_card"));
        String uuid = UUID.randomUUID().toString();
        int number = m_OrderNumber.incrementAndGet();
        boolean pickup = o.getBoolean("uses_qr_code");
        o.put("uuid", uuid).put("user_uuid", user).put("created_at", UserApi.now())
                .put("state", "submitted").put("cancellable", !rush).put("can_modify", !rush).put("user_can_submit", false)
                .put("email", body.opt("email") != null ? body.opt("email") : JSONObject.NULL)
                .put("order_visible_until", later(6 * 3600))
                .put("report_problem_visible_at", UserApi.now())
                .put("order_submission_result", Backend.obj("success", true, "order_number", String.valueOf(number),
                        "confirmation_number", (pickup ? "P" : "D") + number));
        if (pickup)
            o.put("qr_code_data", "ORDER-" + number);
        m_Orders.put(uuid, o);
        m_OrderIds.add(uuid);
        stamp(o);
        return o;
    }

    /**
     * Checks the body against the menu and prices it: line items (with modifiers; "price" is the
     * unit price, modifiers included, as the app multiplies it by the quantity), the delivery
     * fee line and a tax line; "total" in dollars.
     */
    private JSONObject price(String user, JSONObject body, boolean rush) throws JSONException {
        String menuUuid = body.optString("stand_menu_uuid", null);
        JSONObject stand = null, menu = null;
        for (int i = 0; i < m_Stands.length() && menu == null; i++) {
            JSONObject m = VenueApi.find(m_Stands.getJSONObject(i).optJSONArray("stand_menus"), "stand_menu_uuid", menuUuid == null ? "" : menuUuid);
            if (m != null) {
                stand = m_Stands.getJSONObject(i);
                menu = m;
            }
        }
        if (menu == null)
            throw error("stand_menu_uuid", "is not a menu of this venue");
        if (!menu.optBoolean("orders_enabled") || !stand.optBoolean("active"))
            throw error("base", "This stand is not currently accepting orders");
        boolean pickup = menu.optBoolean("uses_qr_code");
        JSONObject seat = body.optJSONObject("seat");
        if (!pickup && seat == null && body.optJSONObject("location") == null)
            throw error("seat", "is required for in-seat delivery");
        if (!pickup && seat != null && stand.optJSONArray("aisles") != null
                && !contains(stand.getJSONArray("aisles"), seat.optString("aisle")))
            throw error("seat", "is not served by this stand");

        JSONArray items = body.optJSONArray("order_menu_items");
        if (items == null || items.length() == 0)
            throw error("order_menu_items", "can't be empty");
        JSONArray lines = new JSONArray();
        double subtotal = 0;
        int alcohol = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String id = it.optString("menu_item_uuid");
            int qty = it.optInt("quantity", 0);
            JSONObject[] found = menuItem(menu, id);
            if (found == null || qty <= 0)
                throw error("order_menu_items", "has an item that is not on the menu");
            JSONObject group = found[0], variant = found[1];
            if (!"available".equalsIgnoreCase(variant.optString("inventory_state", "available")))
                throw error("order_menu_items", variant.optString("name", group.optString("name")) + " is sold out");
            String special = group.optString("item_special_type", null);
            double unit = rush ? 0 : variant.optDouble("price", 0);
            double lineTotal = unit * qty;
            JSONArray modifiers = new JSONArray();
            JSONArray sent = it.optJSONArray("modifiers");
            for (int u = 0; sent != null && u < sent.length(); u++) {
                JSONArray unitMods = new JSONArray();
                JSONArray chosen = sent.optJSONArray(u);
                for (int m = 0; chosen != null && m < chosen.length(); m++) {
                    String modId = chosen.getJSONObject(m).optString("menu_item_uuid");
                    JSONObject mod = VenueApi.find(group.optJSONArray("modifiers"), "menu_item_uuid", modId);
                    if (mod == null)
                        throw error("order_menu_items", "has a modifier that is not on the menu");
                    double modPrice = rush ? 0 : mod.optDouble("price", 0);
                    lineTotal += modPrice;
                    unitMods.put(Backend.obj("item_uuid", UUID.randomUUID().toString(), "menu_item_uuid", modId,
                            "name", mod.optString("name"), "price", modPrice, "quantity", 1));
                }
                modifiers.put(unitMods);
            }
            if (group.optBoolean("is_alcohol"))
                alcohol += qty;
            subtotal += lineTotal;
            JSONObject line = Backend.obj("item_uuid", UUID.randomUUID().toString(), "menu_item_uuid", id,
                    "name", variant.optString("name", group.optString("name")), "price", round(lineTotal / qty), "quantity", qty);
            if (special != null)
                line.put("item_special_type", special);
            if (modifiers.length() > 0)
                line.put("modifiers", modifiers);
            lines.put(line);
        }
        // In-seat delivery always carries the menu's delivery fee, once.
        JSONObject fee = feeItem(menu);
        if (!pickup && !rush && fee != null && VenueApi.find(lines, "item_special_type", "delivery_fee") == null) {
            subtotal += fee.optDouble("price", 0);
            lines.put(Backend.obj("item_uuid", UUID.randomUUID().toString(), "menu_item_uuid", fee.optString("menu_item_uuid"),
                    "name", fee.optString("name"), "price", round(fee.optDouble("price", 0)), "quantity", 1,
                    "item_special_type", "delivery_fee"));
        }
        if (alcohol > 0 && !menu.optBoolean("alcohol_enabled"))
            throw error("order_menu_items", "Alcohol can't be ordered from this menu");
        if (menu.optInt("alcohol_limit") > 0 && alcohol > menu.optInt("alcohol_limit"))
            throw error("order_menu_items", "The alcohol limit is " + menu.optInt("alcohol_limit") + " per order");
        double tax = round(subtotal * menu.optDouble("tax_rate", 0));
        lines.put(Backend.obj("item_uuid", UUID.randomUUID().toString(), "item_special_type", "tax", "name", "Tax",
                "price", tax, "quantity", 1));
        double total = round(subtotal + tax);
        if (menu.optInt("max_order_amount_in_dollars") > 0 && total > menu.optInt("max_order_amount_in_dollars"))
            throw error("base", "The order is over the limit of $" + menu.optInt("max_order_amount_in_dollars"));

        JSONObject o = Backend.obj("stand_uuid", stand.getString("uuid"), "stand_name", stand.optString("name"),
                "stand_menu_uuid", menuUuid, "service_type", menu.optString("service_type"),
                "service_type_display_name", pickup ? "Express Pickup" : "In-Seat Delivery",
                "product_type", stand.optString("product_type"), "uses_qr_code", pickup,
                "line_items", lines, "total", total, "updated_at", UserApi.now());
        o.put("alcohol_quantity", alcohol);
        o.put("subtotal", round(subtotal));
        if (seat != null)
            o.put("seat", seat);
        if (body.optJSONObject("location") != null)
            o.put("location", body.getJSONObject("location"));
        return o;
    }

    /**
     * Charges the order: the saved card ("credit_card") for the total, or loyalty yards ("yards")
     * for the amount before tax, as the app's redemption check prices the cart.
     */
    private void pay(String user, JSONObject o, String paymentType) throws JSONException {
        int cents = (int) Math.round(o.getDouble("subtotal") * 100);
        if ("yards".equals(paymentType)) {
            if (o.optInt("alcohol_quantity") > 0)
                throw error("payment_authorization", "Alcohol can't be paid in yards");
            int yards = UserApi.yardsFor(cents);
            if (!m_Backend.users.spend(user, yards, "Redemption"))
                throw error("payment_authorization", "Not enough yards");
            o.put("total_in_yards", yards);
            o.remove("last_four");
            // Yards pay the amount before tax: the order carries no tax line.
            JSONArray lines = o.getJSONArray("line_items");
            for (int i = lines.length() - 1; i >= 0; i--)
                if ("tax".equals(lines.getJSONObject(i).optString("item_special_type")))
                    lines.remove(i);
            o.put("total", o.getDouble("subtotal"));
        } else {
            JSONObject card = m_Backend.users.getCard(user);
            if (card == null)
                throw error("payment_authorization", "Payment failed. Please check your credit card.");
            o.put("last_four", card.optString("last_4"));
            o.put("total_in_yards", 0);
        }
        o.put("payment_authorized_at", UserApi.now());
    }

    private void refund(JSONObject o) throws JSONException {
        int yards = o.optInt("total_in_yards");
        JSONObject account = m_Backend.users.getLoyaltyAccount(o.getString("user_uuid"));
        if (yards > 0 && account != null)
            m_Backend.users.refund(account, yards);
    }

    private static JSONObject feeItem(JSONObject menu) throws JSONException {
        return VenueApi.find(menu.optJSONArray("items"), "item_special_type", "delivery_fee");
    }

    /** {group, variant} for a menu item uuid (a variant, or an item without variants). */
    private static JSONObject[] menuItem(JSONObject menu, String id) throws JSONException {
        JSONArray items = menu.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject g = items.getJSONObject(i);
            JSONArray variants = g.optJSONArray("variants");
            if (variants == null && id.equals(g.optString("menu_item_uuid")))
                return new JSONObject[]{g, g};
            JSONObject v = VenueApi.find(variants, "menu_item_uuid", id);
            if (v != null)
                return new JSONObject[]{g, v};
        }
        return null;
    }

    /** A change the kitchen or a runner makes: stamped and pushed to the order's user. */
    private void touch(JSONObject o) throws JSONException {
        stamp(o);
        m_Backend.push.pushUpdate(o.getString("user_uuid"), "orders", o);
    }

    private static void stamp(JSONObject o) throws JSONException {
        o.put("updated_at", UserApi.now());
    }

    private static final java.util.Timer PUSH_TIMER = new java.util.Timer("orders-push", true);

    /**
     * A change the user's own request makes: the reply carries it, and the push to the user's
     * devices follows a moment after that reply (not before it).
     */
    private void pushSoon(JSONObject o) throws JSONException {
        stamp(o);
        String user = o.getString("user_uuid");
        PUSH_TIMER.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                m_Backend.push.pushUpdate(user, "orders", o);
            }
        }, 500);
    }

    static Backend.Reply error(String field, String message) throws JSONException {
        return new Backend.Reply(422, Backend.obj("errors", Backend.obj(field, new JSONArray().put(message))));
    }

    static boolean contains(JSONArray list, String value) {
        for (int i = 0; list != null && i < list.length(); i++)
            if (list.optString(i).equals(value))
                return true;
        return false;
    }

    static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String later(int seconds) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(System.currentTimeMillis() + seconds * 1000L));
    }
}
