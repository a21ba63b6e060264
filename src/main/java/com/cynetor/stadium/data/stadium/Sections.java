/*
 * Maps each level name to the list of section names on it, kept in the order the levels appear in
 * the JSON (LinkedHashMap insertion order). Seat calls isSuiteSeat, which finds the section's
 * level and checks whether that level is named "suite", ignoring case. Each lookup scans every
 * level and section.
 */
package com.cynetor.stadium.data.stadium;

import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sections extends LinkedHashMap<String, ArrayList<String>> {

    private static final long serialVersionUID = 1L;

    protected Sections() {
    }

    protected Sections(JSONArray json) {
        load(json);
    }

    /**
     * A null array gives null, not an empty map.
     */
    protected static Sections fromJSON(JSONArray json) {
        return json != null ? new Sections(json) : null;
    }

    /**
     * Maps each level name to its list of section names.
     */
    protected void load(JSONArray json) {
        // Clearing first makes a reload replace the old contents rather than merge with them.
        clear();

        for (int i = 0; i < json.length(); i++) {
            JSONObject levelJson = json.optJSONObject(i);
            String level = levelJson != null ? Utils.JSON.optString(levelJson, "level", null) : null;
            JSONArray sectionsJson = levelJson != null ? levelJson.optJSONArray("sections") : null;
            // Entries lacking a level or a sections array are skipped. A repeated level replaces
            // the earlier list but keeps its first position.
            if (level != null && sectionsJson != null) {
                ArrayList<String> sections = new ArrayList<>();
                for(int j = 0; j < sectionsJson.length(); j++) {
                    String section = sectionsJson.optString(j);
                    if (section != null)
                        sections.add(section);
                }
                put(level, sections);
            }
        }
    }

    /**
     * Returns the first level, in map order, whose list holds the section ignoring case; for
     * example "101" matches a stored "101". A null or unknown section gives null.
     */
    public String getSectionLevel(String section) {
        String ret = null;

        if (section != null) {
            for(java.util.Map.Entry<String, ArrayList<String>> entry : entrySet()) {
                for(String s : entry.getValue()) {
                    if (s.compareToIgnoreCase(section) == 0) {
                        ret = entry.getKey();
                        break;
                    }
                }
                // Leaves the outer loop once the inner loop has found a match.
                if (ret != null)
                    break;
            }
        }

        return ret;
    }

    public static boolean isSuiteLevel(String level) {
        return level != null && level.compareToIgnoreCase("suite") == 0;
    }

    public boolean isSuiteSection(String section) {
        return isSuiteLevel(getSectionLevel(section));
    }

    public boolean isSuiteSeat(Seat seat) {
        return seat != null && isSuiteSection(seat.getSection());
    }

}
