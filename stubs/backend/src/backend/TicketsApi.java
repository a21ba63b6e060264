// Stand-in for the venue's ticket access service: ticket accounts (sign in, link by account id,
// create) with their tickets and barcodes, transfer batches (accept, cancel), scanned-code
// validation, and parking: lots per event, lot checks and parking pass orders, a bought pass
// becoming a parking ticket of the account. Seeded from data/tickets.json and data/parking.json.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TicketsApi {

    private final Backend m_Backend;
    /** account email (lower case) -> account {email, password, ticketmaster_account_id, tickets[]} */
    private final Map<String, JSONObject> m_Accounts = new ConcurrentHashMap<>();
    /** user uuid -> linked account email (lower case) */
    private final Map<String, String> m_Links = new ConcurrentHashMap<>();
    /** batch number -> pending transfer {ticket_batch_number, tickets[]} */
    private final Map<String, JSONObject> m_Transfers = new ConcurrentHashMap<>();
    private final JSONObject m_Parking;
    /** "event/lot" -> passes sold */
    private final Map<String, Integer> m_Sold = new ConcurrentHashMap<>();
    /** user uuid -> parking pass orders */
    private final Map<String, JSONArray> m_PassOrders = new ConcurrentHashMap<>();
    private final Random m_Random = new Random();
    private int m_NextAccountId = 5000;

    TicketsApi(Backend b) throws JSONException {
        m_Backend = b;
        JSONObject seed = (JSONObject) b.data("tickets.json");
        JSONArray accounts = seed.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            m_Accounts.put(a.getString("email").toLowerCase(), a);
        }
        JSONArray transfers = seed.getJSONArray("transfers");
        for (int i = 0; i < transfers.length(); i++)
            m_Transfers.put(transfers.getJSONObject(i).getString("ticket_batch_number"), transfers.getJSONObject(i));
        m_Parking = (JSONObject) b.data("parking.json");

        // Ticket accounts
        b.route("POST", "/ticketmaster", call -> {
            String user = call.requireUser();
            JSONObject body = call.json();
            JSONObject a = m_Accounts.get(body.optString("email", "").toLowerCase());
            if (a == null || !a.getString("password").equals(body.optString("password", null)))
                throw StadiumApi.error("base", "Invalid email or password");
            return link(user, a);
        });
        b.route("POST", "/ticketmaster/link_account_id", call -> {
            String user = call.requireUser();
            JSONObject body = call.json();
            String id = body.optString("ticketmaster_account_id", body.optString("account_id", ""));
            for (JSONObject a : m_Accounts.values())
                if (id.equals(a.optString("ticketmaster_account_id"))
                        && (!body.has("password") || a.getString("password").equals(body.optString("password"))))
                    return link(user, a);
            throw StadiumApi.error("ticketmaster_account_id", "is not a known account");
        });
        b.route("POST", "/ticketmaster/create_new\\.json", call -> {
            String user = call.requireUser();
            JSONObject body = call.json();
            String email = body.optString("email", "").trim();
            String password = body.optString("password", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw StadiumApi.error("email", "is not valid");
            if (password.length() < 6)
                throw StadiumApi.error("password", "is too short (minimum is 6 characters)");
            if (m_Accounts.containsKey(email.toLowerCase()))
                throw StadiumApi.error("email", "has already been taken");
            JSONObject a = Backend.obj("email", email, "password", password,
                    "first_name", body.optString("first_name"), "last_name", body.optString("last_name"),
                    "ticketmaster_account_id", nextAccountId(), "tickets", new JSONArray());
            m_Accounts.put(email.toLowerCase(), a);
            throw new Backend.Reply(201, link(user, a));
        });

        // Tickets
        b.route("GET", "/tickets", call -> Backend.obj("response", tickets(account(call.requireUser()))));
        b.route("GET", "/ticketmaster/refresh_ticket_barcodes\\.json", call -> {
            JSONObject a = account(call.requireUser());
            JSONArray tickets = a.getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++)
                newBarcode(tickets.getJSONObject(i));
            return Backend.obj("response", tickets(a));
        });
        b.route("POST", "/tickets/accept_invite\\.json", call -> {
            String user = call.requireUser();
            JSONObject a = account(user);
            JSONObject transfer = m_Transfers.remove(call.json().optString("ticket_batch_number", ""));
            if (transfer == null)
                throw StadiumApi.error("ticket_batch_number", "is not a valid transfer batch number");
            // The tickets leave the sending account.
            for (JSONObject from : m_Accounts.values()) {
                JSONArray own = from.getJSONArray("tickets");
                for (int i = own.length() - 1; i >= 0; i--)
                    if (transfer.getString("ticket_batch_number").equals(own.getJSONObject(i).optString("active_transfer_batch")))
                        own.remove(i);
            }
            JSONArray tickets = transfer.getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                t.put("ticketmaster_account_id", a.getInt("ticketmaster_account_id"));
                newBarcode(t);
                a.getJSONArray("tickets").put(t);
            }
            m_Backend.push.pushUpdate(user, "tickets", null);
            return Backend.obj("ticket_batch_number", transfer.getString("ticket_batch_number"), "accepted", tickets.length());
        });
        // Transfer: the ticket leaves under a new batch for the recipient to accept.
        b.route("POST", "/tickets/invite\\.json", call -> {
            String user = call.requireUser();
            JSONObject body = call.json();
            JSONObject a = account(user);
            if (!body.optString("email", "").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw StadiumApi.error("email", "is not valid");
            JSONObject t = VenueApi.find(a.getJSONArray("tickets"), "barcode", body.optString("barcode"));
            if (t == null)
                throw StadiumApi.error("barcode", "is not a ticket of this account");
            if (!t.optBoolean("transferable") || t.has("active_transfer_batch"))
                throw StadiumApi.error("barcode", "cannot be transferred");
            String batch = offerTransfer(a.getString("email"), t.getString("barcode"));
            m_Transfers.get(batch).put("to", body.optString("email")).put("name", body.optString("name"));
            m_Backend.push.pushUpdate(user, "tickets", null);
            throw new Backend.Reply(201, Backend.obj("ticket_batch_number", batch));
        });
        b.route("POST", "/tickets/cancel_invite\\.json", call -> {
            String user = call.requireUser();
            String batch = call.json().optString("ticket_batch_number", "");
            JSONArray tickets = account(user).getJSONArray("tickets");
            int cancelled = 0;
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                if (batch.equals(t.optString("active_transfer_batch"))) {
                    t.remove("active_transfer_batch");
                    t.remove("transfer_status");
                    cancelled++;
                }
            }
            m_Transfers.remove(batch);
            if (cancelled == 0)
                throw StadiumApi.error("ticket_batch_number", "has no pending transfer");
            m_Backend.push.pushUpdate(user, "tickets", null);
            return Backend.obj("ticket_batch_number", batch, "cancelled", cancelled);
        });
        b.route("POST", "/tickets/validate\\.json", call -> {
            call.requireUser();
            JSONObject body = call.json();
            String code = body.optString("barcode", body.optString("code", body.optString("qr_code_data", "")));
            for (JSONObject a : m_Accounts.values()) {
                JSONArray tickets = a.getJSONArray("tickets");
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject t = tickets.getJSONObject(i);
                    if (!code.isEmpty() && (code.equals(t.optString("barcode")) || code.equals(t.optString("qr_code_data"))
                            || code.equals(t.optString("barcode") + t.optString("suffix")))) {
                        if (body.has("type") && !body.optString("type").equalsIgnoreCase(t.optString("type")))
                            throw StadiumApi.error("barcode", "is not a " + body.optString("type").toLowerCase() + " ticket");
                        return withEventDate(t);
                    }
                }
            }
            throw new Backend.Reply(404, "{\"errors\":{\"barcode\":[\"is not a ticket of this venue\"]}}");
        });

        // Parking
        b.route("GET", "/events", call -> {
            call.requireUser();
            return Backend.obj("event_uuids", m_Parking.getJSONArray("event_uuids"));
        });
        b.route("GET", "/events/([^/]+)/available_lots", call -> {
            call.requireUser();
            String event = parkingEvent(call.group(1));
            JSONArray lots = new JSONArray();
            JSONArray all = m_Parking.getJSONArray("lots");
            for (int i = 0; i < all.length(); i++)
                if (left(event, all.getJSONObject(i)) > 0)
                    lots.put(all.getJSONObject(i));
            return Backend.obj("lots", lots);
        });
        b.route("GET", "/events/([^/]+)/lots/([^/]+)", call -> {
            call.requireUser();
            JSONObject lot = lot(call.group(2));
            int left = left(parkingEvent(call.group(1)), lot);
            if (left <= 0)
                throw new Backend.Reply(410, "{\"error\":\"sold out\"}");
            return new JSONObject(lot.toString()).put("available", left);
        });
        b.route("GET", "/parking_pass_orders", call -> {
            JSONArray orders = m_PassOrders.get(call.requireUser());
            return Backend.obj("parking_pass_orders", orders != null ? orders : new JSONArray());
        });
        b.route("POST", "/parking_pass_orders", call -> buyPass(call));
    }

    /** The account linked to the user, or null. */
    public JSONObject getAccount(String user) {
        String email = m_Links.get(user);
        return email != null ? m_Accounts.get(email) : null;
    }

    /** The account with the email, or null (tests may add tickets or transfers through it). */
    public JSONObject getAccountByEmail(String email) {
        return m_Accounts.get(email.toLowerCase());
    }

    /**
     * Offers tickets of an account for transfer: they leave the account under a new batch number
     * (the ticket keeps it as "active_transfer_batch", with "transfer_status" "I" as the app reads
     * it, until accepted or cancelled). Returns the batch.
     */
    public synchronized String offerTransfer(String fromEmail, String... barcodes) throws JSONException {
        String batch = String.valueOf(100000 + m_Random.nextInt(900000));
        JSONArray moving = new JSONArray();
        JSONArray tickets = m_Accounts.get(fromEmail.toLowerCase()).getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject t = tickets.getJSONObject(i);
            for (String code : barcodes)
                if (code.equals(t.optString("barcode"))) {
                    t.put("active_transfer_batch", batch).put("transfer_status", "I");
                    JSONObject copy = new JSONObject(t.toString());
                    copy.remove("active_transfer_batch");
                    copy.remove("transfer_status");
                    moving.put(copy);
                }
        }
        m_Transfers.put(batch, Backend.obj("ticket_batch_number", batch, "tickets", moving));
        return batch;
    }

    /** Sets the passes sold of a lot for an event (tests may sell a lot out between the list and the check). */
    public void setSold(String eventUuid, String lotUuid, int sold) {
        m_Sold.put(eventUuid + "/" + lotUuid, sold);
    }

    private JSONObject link(String user, JSONObject a) throws JSONException {
        m_Links.put(user, a.getString("email").toLowerCase());
        return Backend.obj("email", a.getString("email"), "ticketmaster_account_id", a.getInt("ticketmaster_account_id"),
                "first_name", a.optString("first_name"), "last_name", a.optString("last_name"));
    }

    private JSONObject account(String user) {
        JSONObject a = getAccount(user);
        if (a == null)
            throw new Backend.Reply(404, "{\"errors\":{\"ticketmaster\":[\"no ticket account linked\"]}}");
        return a;
    }

    private synchronized int nextAccountId() {
        return ++m_NextAccountId;
    }

    private JSONArray tickets(JSONObject account) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray tickets = account.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++)
            result.put(withEventDate(tickets.getJSONObject(i)));
        return result;
    }

    /** The ticket with its event's current date. */
    private JSONObject withEventDate(JSONObject t) throws JSONException {
        JSONObject copy = new JSONObject(t.toString());
        JSONObject event = m_Backend.venue.event(t.optString("event_uuid"));
        if (event != null)
            copy.put("event_date", event.getString("date"));
        return copy;
    }

    private void newBarcode(JSONObject t) throws JSONException {
        String code = String.valueOf(100000000000L + (long) (m_Random.nextDouble() * 899999999999L));
        t.put("barcode", code);
        t.put("qr_code_data", code);
    }

    // Parking

    private String parkingEvent(String uuid) throws JSONException {
        if (!StadiumApi.contains(m_Parking.getJSONArray("event_uuids"), uuid))
            throw new Backend.Reply(404, "{\"error\":\"no parking for this event\"}");
        return uuid;
    }

    private JSONObject lot(String uuid) throws JSONException {
        JSONObject lot = VenueApi.find(m_Parking.getJSONArray("lots"), "lot_uuid", uuid);
        if (lot == null)
            throw new Backend.Reply(404, "{\"error\":\"no such lot\"}");
        return lot;
    }

    private int left(String event, JSONObject lot) throws JSONException {
        return lot.getInt("capacity") - m_Sold.getOrDefault(event + "/" + lot.getString("lot_uuid"), 0);
    }

    private synchronized Object buyPass(Backend.Call call) throws JSONException {
        String user = call.requireUser();
        JSONObject body = call.json();
        JSONObject account = account(user);
        String eventUuid = parkingEvent(body.optString("event_uuid"));
        JSONObject lot = lot(body.optString("lot_uuid"));
        if (!lot.getJSONObject("price").getString("price_code").equals(body.optString("price_code")))
            throw StadiumApi.error("price_code", "is not the lot's price");
        if (left(eventUuid, lot) <= 0)
            throw StadiumApi.error("lot_uuid", "is sold out");
        JSONObject card = m_Backend.users.getCard(user);
        if (card == null)
            throw StadiumApi.error("payment_authorization", "Payment failed. Please check your credit card.");
        JSONObject event = m_Backend.venue.event(eventUuid);
        m_Sold.merge(eventUuid + "/" + lot.getString("lot_uuid"), 1, Integer::sum);

        String orderNum = String.valueOf(700000 + m_Random.nextInt(100000));
        JSONObject ticket = Backend.obj("ticketmaster_account_id", account.getInt("ticketmaster_account_id"),
                "event_uuid", eventUuid, "event_name", event.getString("ticketmaster_parking_event_name"),
                "type", "PARKING", "section_name", lot.getString("section_name"),
                "lot_display_name", lot.getString("section_name"), "lot_uuid", lot.getString("lot_uuid"),
                "row_name", "P", "seat_num", m_Sold.get(eventUuid + "/" + lot.getString("lot_uuid")),
                "paid", true, "electronic", true, "transferable", true, "color", lot.optString("color", "#2E7D32"),
                "validated_at", UserApi.now(), "barcode_type", "QR");
        newBarcode(ticket);
        account.getJSONArray("tickets").put(ticket);

        JSONObject order = Backend.obj("parking_pass_order_uuid", UUID.randomUUID().toString(), "order_num", orderNum,
                "event", Backend.obj("event_uuid", eventUuid, "name", event.optString("name"), "site_name", event.optString("site_name")),
                "lot", Backend.obj("lot_uuid", lot.getString("lot_uuid"), "name", lot.getString("name")),
                "ticketmaster_account", Backend.obj("acct_id", String.valueOf(account.getInt("ticketmaster_account_id")), "email", account.getString("email")),
                "barcode", ticket.getString("barcode"), "price_code", body.optString("price_code"),
                "row_name", "P", "seat_num", String.valueOf(ticket.getInt("seat_num")),
                "price", lot.getJSONObject("price").getDouble("price"), "last_four", card.optString("last_4"),
                "created_at", UserApi.now());
        m_PassOrders.computeIfAbsent(user, k -> new JSONArray()).put(order);
        m_Backend.push.pushUpdate(user, "tickets", null);
        return order;
    }
}
