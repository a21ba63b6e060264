/*
 * Turns a search response of the form {"hits":{"hits":[...]}} into POI objects, which an unsigned
 * Volley GET fetches. flatten merges each hit's "_source" and "fields"; the constructor then reads
 * the identifier, texts, uuids, map id, point and active flag from the merged values. The list
 * finds the first POI for a stand or aisle uuid. The listener receives a null list when the body
 * has no hits array, and also on any network or parse failure, because deliverError passes null.
 */
package com.cynetor.stadium.data.stadium;

import android.graphics.PointF;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cynetor.stadium.data.http.OAuthJsonRequest;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A point of interest from the POI search index: one hit of {"hits":{"hits":[...]}}, its id being
 * the Meridian placemark identifier ("<map id>_<placemark id>"). Values are read from the hit's
 * "_source", or from "fields" (where a search that names its fields puts one-element arrays).
 */
public class POI {

    /**
     * The hit's own "_id", or else the merged "id".
     */
    protected String m_Identifier;
    protected String m_Name;
    protected String m_Category;
    protected String m_Section;
    protected String m_MapId;
    protected String m_StandUuid;
    protected String m_AisleUuid;
    /**
     * Coordinates default to 0 when x or y is absent.
     */
    protected PointF m_Point;
    protected boolean m_HasActiveStand;
    protected boolean m_ActiveStand;

    protected POI(JSONObject hit) {
        JSONObject values = flatten(hit);
        // "_id" is read from the hit itself rather than from the merged values, and it takes
        // precedence over "id".
        m_Identifier = Utils.JSON.optString(hit, "_id", Utils.JSON.optString(values, "id", null));
        m_Name = Utils.JSON.optString(values, "name", null);
        m_Category = Utils.JSON.optString(values, "category", null);
        m_Section = Utils.JSON.optString(values, "section", null);
        m_StandUuid = Utils.JSON.optString(values, "stand_uuid", null);
        m_AisleUuid = Utils.JSON.optString(values, "aisle_uuid", null);
        // Without a map id, the map is the identifier's part before the first underscore.
        m_MapId = Utils.JSON.optString(values, "map_id", null);
        // indexOf > 0 requires at least one character before the underscore, so "12_34" gives map
        // "12", while "_34" and "1234" leave the map id null.
        if (m_MapId == null && m_Identifier != null && m_Identifier.indexOf('_') > 0)
            m_MapId = m_Identifier.substring(0, m_Identifier.indexOf('_'));
        m_Point = new PointF(Utils.JSON.optFloat(values, "x", 0), Utils.JSON.optFloat(values, "y", 0));
        // Tells a missing or JSON-null "active" apart from false; m_ActiveStand is false in both
        // of those cases.
        m_HasActiveStand = values.has("active") && !values.isNull("active");
        m_ActiveStand = Utils.JSON.optBoolean(values, "active", false);
    }

    /**
     * "_source" merged with "fields", each one-element array unwrapped.
     */
    protected static JSONObject flatten(JSONObject hit) {
        // "fields" is copied after "_source", so a name present in both keeps the "fields" value:
        // a _source name "A" and a fields name ["B"] give "B".
        JSONObject values = new JSONObject();
        try {
            for (String key : new String[] { "_source", "fields" }) {
                JSONObject part = hit.optJSONObject(key);
                JSONArray names = (part != null) ? part.names() : null;
                for (int i = 0; names != null && i < names.length(); i++) {
                    String name = names.getString(i);
                    Object value = part.get(name);
                    // Only one-element arrays are unwrapped: ["B"] becomes "B", while [] and
                    // ["a","b"] stay arrays.
                    if (value instanceof JSONArray && ((JSONArray) value).length() == 1)
                        value = ((JSONArray) value).get(0);
                    values.put(name, value);
                }
            }
        } catch (Exception e) {
        }
        // A JSON error stops the merge, and the values copied up to that point are returned.
        return values;
    }

    public String getIdentifier() { return m_Identifier; }
    public String getName() { return m_Name; }
    public String getCategory() { return m_Category; }
    public String getSection() { return m_Section; }
    public String getMapId() { return m_MapId; }
    public String getStandUuid() { return m_StandUuid; }
    public String getAisleUuid() { return m_AisleUuid; }
    public PointF getPoint() { return m_Point; }

    /**
     * Whether the index reports the stand's "active" flag at all.
     */
    public boolean getHasActiveStand() { return m_HasActiveStand; }
    public boolean getActiveStand() { return m_ActiveStand; }

    public static class List extends ArrayList<POI> {
        private static final long serialVersionUID = 1L;

        public List() {
        }

        /**
         * Null when json is null or has no hits array.
         */
        public static List fromJSON(JSONObject json) {
            JSONObject hits = (json != null) ? json.optJSONObject("hits") : null;
            JSONArray array = (hits != null) ? hits.optJSONArray("hits") : null;
            if (array == null)
                return null;
            List list = new List();
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects are skipped.
                JSONObject hit = array.optJSONObject(i);
                if (hit != null)
                    list.add(new POI(hit));
            }
            return list;
        }

        public POI getStandPOI(String standUuid) {
            // Returns the first POI in list order whose stand uuid matches, or null when the uuid
            // is null or nothing matches.
            if (standUuid != null) {
                for (POI poi : this) {
                    if (standUuid.equals(poi.getStandUuid()))
                        return poi;
                }
            }
            return null;
        }

        public POI getAislePOI(String aisleUuid) {
            // Same search as getStandPOI, but it matches on the aisle uuid.
            if (aisleUuid != null) {
                for (POI poi : this) {
                    if (aisleUuid.equals(poi.getAisleUuid()))
                        return poi;
                }
            }
            return null;
        }
    }

    /**
     * An unsigned search; any failure is delivered as a null list.
     */
    public static class Request extends OAuthJsonRequest<List> {
        public Request(Response.Listener<List> listener, String url) {
            // No provider and no error listener: the request is unsigned and its failures arrive
            // through deliverError.
            super(Method.GET, url, null, listener, null);
        }

        @Override
        protected Response<List> parseNetworkResponse(NetworkResponse response) {
            try {
                // A valid body without a hits array still succeeds, with a null list.
                return Response.success(List.fromJSON(parseResponseJsonObject(response)), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                // The ParseError is routed to deliverError below, so the listener gets null in
                // this case too.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            // A network or parse failure reaches the listener as a null list instead of an error.
            deliverResponse(null);
        }
    }
}
