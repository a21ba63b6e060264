// Stand-in for the card payment gateway that the Braintree client library (braintree-api 1.6.2)
// talks to. Billing is not rebuilt: the client token the user API hands out names this gateway,
// which declines every card (unpaid), so no payment method can be saved. Only tests may set
// ACCEPT_CARDS to have cards tokenized.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Gateway {

    /** When false (always, outside tests) every card is declined. */
    public static volatile boolean ACCEPT_CARDS = false;

    private final Backend m_Backend;
    /** authorization fingerprint -> user uuid */
    private final Map<String, String> m_Fingerprints = new ConcurrentHashMap<>();
    /** payment method nonce -> {user uuid, card type, last 4} */
    private final Map<String, String[]> m_Nonces = new ConcurrentHashMap<>();

    Gateway(Backend b) {
        m_Backend = b;
        // Braintree.setup reads the configuration from the token's configUrl (plus ?configVersion=3
        // and the fingerprint); cards are posted to clientApiUrl + "/v1/payment_methods/credit_cards".
        b.route("GET", "/braintree/config", call -> {
            userOf(call.query.get("authorizationFingerprint"));
            return configuration();
        });
        b.route("POST", "/braintree/client_api/v1/payment_methods/credit_cards", call -> {
            JSONObject body = call.json();
            String user = userOf(body.optString("authorizationFingerprint", call.query.get("authorizationFingerprint")));
            JSONObject card = body.optJSONObject("creditCard");
            String number = card != null ? card.optString("number", "").replaceAll("\\D", "") : "";
            if (!ACCEPT_CARDS || number.length() < 12)
                throw new Backend.Reply(422, Backend.obj("error", Backend.obj("message", "Credit card declined"),
                        "fieldErrors", new JSONArray()));
            String type = cardType(number);
            String last4 = number.substring(number.length() - 4);
            String nonce = UUID.randomUUID().toString();
            m_Nonces.put(nonce, new String[]{user, type, last4});
            JSONObject method = Backend.obj("nonce", nonce, "type", "CreditCard",
                    "description", "ending in " + last4.substring(2),
                    "details", Backend.obj("cardType", type, "lastTwo", last4.substring(2)));
            throw new Backend.Reply(201, Backend.obj("creditCards", new JSONArray().put(method)));
        });
    }

    /** The gateway's configuration, as the library reads it. */
    JSONObject configuration() throws JSONException {
        return Backend.obj("clientApiUrl", m_Backend.getUrl() + "braintree/client_api",
                "challenges", new JSONArray().put("cvv").put("postal_code"),
                "paypalEnabled", false, "threeDSecureEnabled", false,
                "merchantId", "venue", "merchantAccountId", "venue");
    }

    /**
     * A client token for the user: base64 of the configuration plus {configUrl,
     * authorizationFingerprint}. Braintree.getInstance (what the app calls) reads the
     * configuration from the token itself and never fetches configUrl.
     */
    public String clientToken(String user) throws JSONException {
        String fingerprint = UUID.randomUUID().toString().replace("-", "");
        m_Fingerprints.put(fingerprint, user);
        String json = configuration().put("configUrl", m_Backend.getUrl() + "braintree/config")
                .put("authorizationFingerprint", fingerprint).toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The card a nonce of this user stands for ({card type, last 4}), used once; null if unknown. */
    public String[] redeemNonce(String user, String nonce) {
        String[] card = nonce != null ? m_Nonces.get(nonce) : null;
        if (card == null || !card[0].equals(user))
            return null;
        m_Nonces.remove(nonce);
        return new String[]{card[1], card[2]};
    }

    private String userOf(String fingerprint) {
        String user = fingerprint != null ? m_Fingerprints.get(fingerprint) : null;
        if (user == null)
            throw new Backend.Reply(401, "{\"error\":{\"message\":\"unknown authorization fingerprint\"}}");
        return user;
    }

    static String cardType(String number) {
        if (number.startsWith("4"))
            return "Visa";
        if (number.startsWith("34") || number.startsWith("37"))
            return "American Express";
        if (number.startsWith("5") || number.startsWith("2"))
            return "MasterCard";
        if (number.startsWith("6"))
            return "Discover";
        return "Card";
    }
}
