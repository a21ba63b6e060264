/*
 * Models a food stand loaded from a JSON object, with nested helpers. Type and Crowdedness map API
 * strings to int codes, and List loads, sorts and searches a collection of stands. load reads the
 * fields, first unwrapping a nested "stand" object, and apply lets a POI override the name,
 * category, section, map id and position. getActive prefers the POI's active flag, looked up
 * through the Stadium singleton, whenever that POI reports one. Image URLs are built from the
 * current environment's image server host and the stand UUID.
 */
package com.cynetor.stadium.data.stadium;

import android.graphics.PointF;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stand {

    public static class Type {
        public static final int Unknown 	= 0;
        public static final int Pickup 		= 1;
        public static final int Delivery 	= 2;

        /**
         * Any code other than the three constants gives null. Pickup is shown as "Concessions",
         * which is the string fromString maps back to Pickup.
         */
        public static String toString(int serviceType) {
            String ret = null;
            switch(serviceType) {
                case Unknown:   ret = "Unknown"; break;
                case Pickup:    ret = "Concessions"; break;
                case Delivery:  ret = "Delivery"; break;
            }
            return ret;
        }

        /**
         * Matching ignores case. Null, "Unknown" and any other unrecognised string all give
         * Unknown (0).
         */
        public static int fromString(String serviceType) {
            int ret = Unknown;
            if (serviceType != null) {
                if (serviceType.compareToIgnoreCase("Concessions") == 0) ret = Pickup;
                else if (serviceType.compareToIgnoreCase("Delivery") == 0) ret = Delivery;
            }
            return ret;
        }
    }

    public static class Crowdedness {
        public static final int Unknown 	= 0;
        public static final int Green 		= 1;
        public static final int Yellow 		= 2;
        public static final int Red 		= 3;

        /**
         * Matching ignores case; null or any other colour gives Unknown (0).
         */
        public static int fromString(String crowdedness) {
            int ret = Unknown;
            if (crowdedness != null) {
                if (crowdedness.compareToIgnoreCase("green") == 0) ret = Green;
                else if (crowdedness.compareToIgnoreCase("yellow") == 0) ret = Yellow;
                else if (crowdedness.compareToIgnoreCase("red") == 0) ret = Red;
            }
            return ret;
        }
    }

    public static class List extends ArrayList<Stand> {

        private static final long serialVersionUID = 1L;

        public List() {
        }

        protected List(JSONArray json) {
            load(json);
        }

        public static List fromJSON(JSONArray json) {
            return json != null ? new List(json) : null;
        }

        /**
         * A null array leaves the list empty. Entries that are not JSON objects are skipped.
         */
        protected void load(JSONArray json) {
            clear();

            int len = json != null ? json.length() : 0;
            for(int idx = 0; idx < len; idx++) {
                JSONObject data = json.optJSONObject(idx);
                Stand vendor = data != null ? Stand.fromJSON(data) : null;
                if (vendor != null)
                    add(vendor);
            }
        }

        /**
         * Returns the first stand whose UUID equals the argument exactly (case-sensitive); a null
         * UUID or no match returns null.
         */
        public Stand getVendor(String standUuid) {
            Stand ret = null;

            if (standUuid != null) {
                for(Stand vendor : this) {
                    if (vendor.getStandUuid() != null && vendor.getStandUuid().equals(standUuid)) {
                        ret = vendor;
                        break;
                    }
                }
            }

            return ret;
        }

        /**
         * Both the POI meridian id and the product type must match. A null poiMeridianId never
         * matches, because equals(null) is false.
         */
        public Stand getStand(int productType, String poiMeridianId) {
            Stand ret = null;

            for(Stand stand : this) {
                if (stand.getPOIMeridianId() != null &&
                        stand.getPOIMeridianId().equals(poiMeridianId) &&
                        stand.getProductType() == productType) {
                    ret = stand;
                    break;
                }
            }

            return ret;
        }

        /**
         * Orders by category, then section, ignoring case. A stand lacking a field sorts after
         * those that have it. Collections.sort is stable, so stands comparing as 0 keep their loaded
         * order.
         */
        protected void sortByCategoryAndSection() {
            Collections.sort(this, new Comparator<Stand>() {
                @Override
                public int compare(Stand vendor1, Stand vendor2) {
                    int ret = compareIgnoreCaseNullsLast(vendor1.getCategory(), vendor2.getCategory());
                    if (ret == 0)
                        ret = compareIgnoreCaseNullsLast(vendor1.getSection(), vendor2.getSection());
                    return ret;
                }
            });
        }

        /**
         * A null value sorts after a non-null one: (null, "A") gives 1 and ("A", null) gives -1.
         * Two nulls are equal.
         */
        private static int compareIgnoreCaseNullsLast(String a, String b) {
            if (a == null || b == null)
                return a == null ? (b == null ? 0 : 1) : -1;
            return a.compareToIgnoreCase(b);
        }
    }

    protected String m_StandUuid;
    protected String m_MicroStandId;
    protected String name;
    protected String category;
    protected String section;
    /**
     * Holds one of the Type codes.
     */
    protected int serviceType;
    protected int m_ProductType;
    protected boolean m_Active;
    protected String m_POIMeridianId;
    protected String mapId;
    /**
     * Map coordinates; (0,0) when the JSON lacks map_x and map_y.
     */
    protected PointF point;
    /**
     * Hold Crowdedness codes; Unknown when the key is missing or not recognised.
     */
    protected int walkupCrowdedness;
    protected int expressCrowdedness;
    protected Configs.ConfigImageSpec toutImageSpec;
    protected String alcoholWarningMessage;
    protected String alcoholLimitMessage;

    protected Stand() {
    }

    protected Stand(JSONObject stand) {
        load(stand);
    }

    public static Stand fromJSON(JSONObject stand) {
        return stand != null ? new Stand(stand) : null;
    }

    /**
     * Reads the stand fields, unwrapping a nested "stand" object if present.
     */
    protected void load(JSONObject stand) {
        // Some payloads wrap the fields in a "stand" object. From here on, all reads use the inner
        // object.
        if (stand.has("stand"))
            stand = stand.optJSONObject("stand");

        m_StandUuid = Utils.JSON.optString(stand, "uuid", null);
        m_MicroStandId = Utils.JSON.optString(stand, "micros_stand_id", null);
        name = Utils.JSON.optString(stand, "name", null);

        serviceType = Type.fromString(Utils.JSON.optString(stand, "vendor_type", null));
        m_ProductType = Product.Type.fromString(Utils.JSON.optString(stand, "product_type", null));
        m_POIMeridianId = Utils.JSON.optString(stand, "poi_meridian_id", null);

        m_Active = Utils.JSON.optBoolean(stand, "active", false);

        // poi_name overrides the earlier "name" value only when present; otherwise name keeps that
        // value as the fallback.
        name = Utils.JSON.optString(stand, "poi_name", name);
        category = Utils.JSON.optString(stand, "poi_category", null);
        section = Utils.JSON.optString(stand, "poi_section", null);
        mapId = Utils.JSON.optString(stand, "map_id", null);
        point = new PointF(Utils.JSON.optFloat(stand, "map_x", 0), Utils.JSON.optFloat(stand, "map_y", 0));
        walkupCrowdedness = Crowdedness.fromString(Utils.JSON.optString(stand, "walkup_crowdedness", null));
        expressCrowdedness = Crowdedness.fromString(Utils.JSON.optString(stand, "express_crowdedness", null));
        // toutImageSpec is assigned only when a "tout" object exists.
        JSONObject toutData = stand.optJSONObject("tout");
        if (toutData != null) {
            toutImageSpec = new Configs.ConfigImageSpec(toutData);
        }
        alcoholWarningMessage = Utils.JSON.optString(stand,"alcohol_warning_message",null);
        alcoholLimitMessage = Utils.JSON.optString(stand,"alcohol_limit_message",null);
    }

    /**
     * Overrides location fields with the POI's non-null values.
     */
    protected void apply(POI poi) {
        if (poi != null) {
            if (poi.getName() != null)
                name = poi.getName();
            if (poi.getCategory() != null)
                category = poi.getCategory();
            if (poi.getSection() != null)
                section = poi.getSection();
            if (poi.getMapId() != null)
                mapId = poi.getMapId();
            // The local point shadows the field. A POI point of (0,0) counts as no position, so a
            // stand at (120,40) keeps its own coordinates in that case.
            PointF point = poi.getPoint();
            if (point != null && !point.equals(0,0))
                this.point = point;
        }
    }

    public String getStandUuid() {
        return m_StandUuid;
    }

    public String getMicroStandId() {
        return m_MicroStandId;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getSection() {
        return section;
    }

    public int getServiceType() {
        return serviceType;
    }

    public int getProductType() {
        return m_ProductType;
    }

    /**
     * Looks up the POI on every call. Its flag wins only when getHasActiveStand is true; otherwise
     * the "active" value from the JSON is used.
     */
    public boolean getActive() {
        POI poi = Stadium.getInstance().getStandPOI(m_StandUuid);
        return poi != null && poi.getHasActiveStand() ? poi.getActiveStand() : m_Active;
    }

    public String getPOIMeridianId() {
        return m_POIMeridianId;
    }

    /**
     * Returns the same value as getName, which apply may have replaced with the POI's name.
     */
    public String getDisplayName() {
        return name;
    }

    public String getMapId() {
        return mapId;
    }

    public PointF getPoint() {
        return point;
    }

    public int getWalkupCrowdedness() {
        return walkupCrowdedness;
    }

    public int getExpressCrowdedness() {
        return expressCrowdedness;
    }

    public Configs.ConfigImageSpec getToutImageSpec() {
        return toutImageSpec;
    }

    public String getAlcoholWarningMessage() { return alcoholWarningMessage; }

    public String getAlcoholLimitMessage() { return alcoholLimitMessage; }

    /**
     * Produces "<host>stand/<uuid>.webp" with no separator inserted, so the host string must end
     * with one. Without a UUID or a current environment, the result is null.
     */
    public String getStandImageUrl() {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return m_StandUuid != null && environment != null ? String.format("%sstand/%s.webp", environment.getImageServerHost(), m_StandUuid) : null;
    }

    /**
     * Built the same way as getStandImageUrl, under the "order/" path instead of "stand/".
     */
    public String getOrderImageUrl() {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        return m_StandUuid != null && environment != null ? String.format("%sorder/%s.webp", environment.getImageServerHost(), m_StandUuid) : null;
    }

}
