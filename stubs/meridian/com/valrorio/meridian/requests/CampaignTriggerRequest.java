// Stand-in for the Meridian SDK's com.valrorio.meridian.requests.CampaignTriggerRequest.
package com.valrorio.meridian.requests;

import com.valrorio.meridian.internal.Backend;

import org.json.JSONObject;

/**
 * Reports a fired campaign: POST {BASE_URI}/api/campaigns/trigger with the ids as a JSON body and
 * the access token as a bearer token. The answer is the JSON object the backend returns.
 */
public class CampaignTriggerRequest extends MeridianRequest<JSONObject> {
    private final String accessToken;
    private final String appId;
    private final String broadcasterId;
    private final String campaignId;
    private final String deviceId;

    private CampaignTriggerRequest(Builder builder) {
        super(builder.listener, builder.errorListener);
        accessToken = builder.accessToken;
        appId = builder.appId;
        broadcasterId = builder.broadcasterId;
        campaignId = builder.campaignId;
        deviceId = builder.deviceId;
    }

    @Override protected JSONObject execute() throws Exception {
        JSONObject body = new JSONObject();
        body.put("app_id", appId);
        body.put("campaign_id", campaignId);
        body.put("broadcaster_id", broadcasterId);
        body.put("device_id", deviceId);
        String answer = Backend.fetch("POST", Backend.url("/api/campaigns/trigger"), body.toString(), accessToken);
        return answer.trim().length() > 0 ? new JSONObject(answer) : new JSONObject();
    }

    public static class Builder {
        private String accessToken;
        private String appId;
        private String broadcasterId;
        private String campaignId;
        private String deviceId;
        private Listener<JSONObject> listener;
        private ErrorListener errorListener;

        public Builder setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }
        public Builder setAppId(String appId) { this.appId = appId; return this; }
        public Builder setBroadcasterId(String broadcasterId) { this.broadcasterId = broadcasterId; return this; }
        public Builder setCampaignId(String campaignId) { this.campaignId = campaignId; return this; }
        public Builder setDeviceId(String deviceId) { this.deviceId = deviceId; return this; }
        public Builder setListener(Listener<JSONObject> listener) { this.listener = listener; return this; }
        public Builder setErrorListener(ErrorListener errorListener) { this.errorListener = errorListener; return this; }

        public CampaignTriggerRequest build() {
            return new CampaignTriggerRequest(this);
        }
    }
}
