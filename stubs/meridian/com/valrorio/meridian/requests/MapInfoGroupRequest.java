// Stand-in for the Meridian SDK's com.valrorio.meridian.requests.MapInfoGroupRequest.
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.Backend;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The maps (levels) of one map group: GET {BASE_URI}/api/maps?appid= filtered by group_id.
 */
public class MapInfoGroupRequest extends MeridianRequest<List<MapInfo>> {
    private final String appId;
    private final String groupId;

    private MapInfoGroupRequest(Builder builder) {
        super(builder.listener, builder.errorListener);
        appId = builder.appId;
        groupId = builder.groupId;
    }

    @Override protected List<MapInfo> execute() throws Exception {
        JSONArray maps = new JSONArray(Backend.get(Backend.url("/api/maps", "appid", appId)));
        EditorKey appKey = new EditorKey(appId);
        List<MapInfo> result = new ArrayList<>();
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.optJSONObject(i);
            if (map != null && groupId != null && groupId.equals(map.optString("group_id", null))) {
                result.add(new MapInfo(new EditorKey(map.optString("id"), appKey),
                        map.optInt("level"), map.optString("level_label", null)));
            }
        }
        return result;
    }

    public static class Builder {
        private String appId;
        private String groupId;
        private Listener<List<MapInfo>> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) { this.appId = appId; return this; }
        public Builder setGroupId(String groupId) { this.groupId = groupId; return this; }
        public Builder setListener(Listener<List<MapInfo>> listener) { this.listener = listener; return this; }
        public Builder setErrorListener(ErrorListener errorListener) { this.errorListener = errorListener; return this; }

        public MapInfoGroupRequest build() {
            return new MapInfoGroupRequest(this);
        }
    }
}
