/*
 * Holds one seat location as seven nullable strings (level, section, row, seat, aisle, aisle UUID,
 * seat UUID) and turns it into display text or JSON, or builds it from JSON. The three display
 * methods ask the Stadium singleton for its Sections map. When that map exists and puts the seat's
 * section on a suite level, the row is left out. When the map is absent, a neutral fallback form
 * is used. toJSON and fromJSON use the same seven key names, and compare orders seats field by
 * field.
 */
package com.cynetor.stadium.data.stadium;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

public class Seat {

    protected String m_Level;
    protected String m_Section;
    protected String m_Row;
    protected String m_Seat;
    protected String m_Aisle;
    protected String m_AisleUuid;
    protected String m_SeatUuid;

    public Seat() {
        m_Level = null;
        m_Section = null;
        m_Row = null;
        m_Seat = null;
        m_Aisle = null;
        m_AisleUuid = null;
        m_SeatUuid = null;
    }

    /**
     * A null source gives an all-null seat, the same as the default constructor. The Strings are
     * shared by reference, but String is immutable, so later setter calls on either seat do not
     * affect the other.
     */
    public Seat(Seat srcSeat) {
        m_Level = (srcSeat != null ? srcSeat.m_Level : null);
        m_Section = (srcSeat != null ? srcSeat.m_Section : null);
        m_Row = (srcSeat != null ? srcSeat.m_Row : null);
        m_Seat = (srcSeat != null ? srcSeat.m_Seat : null);
        m_Aisle = (srcSeat != null ? srcSeat.m_Aisle : null);
        m_AisleUuid = (srcSeat != null ? srcSeat.m_AisleUuid : null);
        m_SeatUuid = (srcSeat != null ? srcSeat.m_SeatUuid : null);
    }

    /**
     * Any argument may be null; nothing is validated, so the object holds exactly the values
     * passed.
     */
    public Seat(String level, String section, String row, String seat, String aisle, String aisleUuid, String seatUuid) {
        m_Level = null;
        m_Section = null;
        m_Row = null;
        m_Seat = null;
        m_Aisle = null;
        m_AisleUuid = null;
        m_SeatUuid = null;
        m_Level = level;
        m_Section = section;
        m_Row = row;
        m_Seat = seat;
        m_Aisle = aisle;
        m_AisleUuid = aisleUuid;
        m_SeatUuid = seatUuid;
    }

    /**
     * Leaves the object in the same state as a freshly default-constructed seat.
     */
    public void clear() {
        m_Level = null;
        m_Section = null;
        m_Row = null;
        m_Seat = null;
        m_Aisle = null;
        m_AisleUuid = null;
        m_SeatUuid = null;
    }

    public String getLevel() {
        return m_Level;
    }

    public void setLevel(String value) {
        m_Level = value;
    }

    public String getSection() {
        return m_Section;
    }

    public void setSection(String value) {
        m_Section = value;
    }

    public String getRow() {
        return m_Row;
    }

    public void setRow(String value) {
        m_Row = value;
    }

    public String getSeat() {
        return m_Seat;
    }

    public void setSeat(String value) {
        m_Seat = value;
    }

    public String getAisle() {
        return m_Aisle;
    }

    public void setAisle(String value) {
        m_Aisle = value;
    }

    public String getAisleUuid() {
        return m_AisleUuid;
    }

    public void  setAisleUuid(String value) {
        m_AisleUuid = value;
    }

    public String getSeatUuid() {
        return m_SeatUuid;
    }

    public void  setSeatUuid(String value) {
        m_SeatUuid = value;
    }

    /**
     * Example: section "101", row "F", seat "12" gives "SECTION 101 | ROW F | SEAT 12", or "SUITE
     * 101 | SEAT 12" if section 101 is on the suite level. A null field prints as "null" through
     * String.format.
     */
    public String toString() {
        Sections sections = Stadium.getInstance().getSections();
        String ret =
                sections != null ?
                        (sections.isSuiteSeat(this) ?
                                String.format("SUITE %s | SEAT %s", m_Section, m_Seat) :
                                String.format("SECTION %s | ROW %s | SEAT %s", m_Section, m_Row, m_Seat)) :
                        String.format("SECTION/SUITE %s | ROW %s | SEAT %s", m_Section, m_Row, m_Seat);
        return ret;
    }

    /**
     * Makes the same suite or section choice as toString, but puts a line break after the section
     * or suite part.
     */
    public String toMultiLineString() {
        Sections sections = Stadium.getInstance().getSections();
        String ret =
                sections != null ?
                        (sections.isSuiteSeat(this) ?
                                String.format("SUITE %s\nSEAT %s", m_Section, m_Seat) :
                                String.format("SECTION %s\nROW %s | SEAT %s", m_Section, m_Row, m_Seat)) :
                        String.format("SECTION/SUITE %s\nROW %s | SEAT %s", m_Section, m_Row, m_Seat);
        return ret;
    }

    /**
     * With the default "-" separator, a non-suite seat 101/F/12 gives "101-F-12".
     */
    public String toShortString() {
        return toShortString("-");
    }

    /**
     * Unlike toString, the fallback used when no Sections map is loaded drops the row, so 101/F/12
     * gives "101-12".
     */
    public String toShortString(String separateChar) {
        Sections sections = Stadium.getInstance().getSections();
        String ret =
                sections != null ?
                        (sections.isSuiteSeat(this) ?
                                String.format("%s%s%s", m_Section, separateChar, m_Seat) :
                                String.format("%s%s%s%s%s", m_Section, separateChar, m_Row, separateChar, m_Seat)) :
                        String.format("%s%s%s", m_Section, separateChar, m_Seat);
        return ret;
    }

    /**
     * Compares level, then section, then row, then seat; a field is skipped when either side is null.
     */
    public int compare(Seat seat) {
        int ret = 0;
        int cmp = 0;
        // ret is still 0 here, so only the null checks matter. When either level is null, cmp
        // stays 0 and section decides next. The argument is dereferenced as soon as this seat has
        // a non-null field, so callers should pass a non-null seat. Comparison is plain String
        // order: row "10" sorts before row "9".
        if (ret == 0 && m_Level != null && seat.m_Level != null)
            cmp = m_Level.compareTo(seat.m_Level);
        if (cmp != 0) {
            ret = cmp;
        } else {
            cmp = 0;
            if (cmp == 0 && m_Section != null && seat.m_Section != null)
                cmp = m_Section.compareTo(seat.m_Section);
            if (cmp != 0) {
                ret = cmp;
            } else {
                cmp = 0;
                if (cmp == 0 && m_Row != null && seat.m_Row != null)
                    cmp = m_Row.compareTo(seat.m_Row);
                if (cmp != 0) {
                    ret = cmp;
                } else {
                    cmp = 0;
                    if (cmp == 0 && m_Seat != null && seat.m_Seat != null)
                        cmp = m_Seat.compareTo(seat.m_Seat);
                    if (cmp != 0) {
                        ret = cmp;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Null fields are written as JSONObject.NULL, so all seven keys are present. A failing put is
     * swallowed, and that key is then simply absent.
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try { ret.put("level", m_Level != null ? m_Level : JSONObject.NULL); } catch(Exception ex) {}
        try { ret.put("section", m_Section != null ? m_Section : JSONObject.NULL); } catch(Exception ex) {}
        try { ret.put("row", m_Row != null ? m_Row : JSONObject.NULL); } catch(Exception ex) {}
        try { ret.put("seat", m_Seat != null ? m_Seat : JSONObject.NULL); } catch(Exception ex) {}
        try { ret.put("aisle", m_Aisle != null ? m_Aisle : JSONObject.NULL); } catch(Exception ex) {}
        try { ret.put("aisleUuid", m_AisleUuid != null ? m_AisleUuid : JSONObject.NULL); } catch(Exception ex) {}
        try { ret.put("seatUuid", m_SeatUuid != null ? m_SeatUuid : JSONObject.NULL); } catch(Exception ex) {}
        return ret;
    }

    /**
     * A null object returns null rather than an empty seat. Each key is read with null as the
     * fallback.
     */
    public static Seat fromJSON(JSONObject json) {
        Seat ret = null;
        if (json != null) {
            String level = Utils.JSON.optString(json, "level", null);
            String section = Utils.JSON.optString(json, "section", null);
            String row = Utils.JSON.optString(json, "row", null);
            String seat = Utils.JSON.optString(json, "seat", null);
            String aisle = Utils.JSON.optString(json, "aisle", null);
            String aisleUuid = Utils.JSON.optString(json, "aisleUuid", null);
            String seatUuid = Utils.JSON.optString(json, "seatUuid", null);
            ret = new Seat(level, section, row, seat, aisle, aisleUuid, seatUuid);
        }
        return ret;
    }

    public String toJSONString() {
        JSONObject json = toJSON();
        // toJSON always returns a new JSONObject, so the instrumentation toString branch is the
        // one taken.
        return (!(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json));
    }

    /**
     * A null string, or any exception while parsing, yields null, so callers must handle a null
     * result.
     */
    public static Seat fromJSONString(String data) {
        Seat ret = null;

        if (data != null) {
            try {
                ret = Seat.fromJSON(JSONObjectInstrumentation.init(data));
            } catch(Exception ex) {
                ret = null;
            }
        }

        return ret;
    }

}
