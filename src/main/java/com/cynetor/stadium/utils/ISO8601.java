package com.cynetor.stadium.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 date-time strings ("2014-09-07T13:25:00.000-07:00").
 */
public class ISO8601
{
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** Formats the calendar's time in its own time zone, with a "+hh:mm" offset. */
    public static String fromCalendar(Calendar calendar)
    {
        SimpleDateFormat fmt = new SimpleDateFormat(FORMAT, Locale.US);
        fmt.setTimeZone(calendar.getTimeZone());
        String s = fmt.format(calendar.getTime());
        // "+0100" -> "+01:00"
        return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }

    /** The current time in the default time zone. */
    public static String now()
    {
        return fromCalendar(GregorianCalendar.getInstance());
    }

    /**
     * Parses "yyyy-MM-ddTHH:mm[:ss[.fff]]" followed by "Z", "+hh:mm", "+hhmm" or "+hh"; no zone
     * means UTC. A space may stand for the 'T'.
     */
    public static Calendar toCalendar(String iso8601) throws ParseException
    {
        if (iso8601 == null)
            throw new ParseException("null date", 0);
        String s = iso8601.trim().replace(' ', 'T');
        int t = s.indexOf('T');
        if (t < 0)
            throw new ParseException("Missing time: " + iso8601, 0);

        // Split the zone off the time part.
        String zone = "+0000";
        int z = s.length();
        for (int i = t + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 'Z' || c == 'z' || c == '+' || c == '-') {
                z = i;
                break;
            }
        }
        if (z < s.length()) {
            String zs = s.substring(z);
            if (!zs.equalsIgnoreCase("Z")) {
                zs = zs.replace(":", "");
                if (zs.length() == 3)
                    zs = zs + "00";
                if (zs.length() != 5)
                    throw new ParseException("Bad zone: " + iso8601, z);
                zone = zs;
            }
        }
        String time = s.substring(t + 1, z);
        // Normalise the time to HH:mm:ss.SSS.
        String frac = "000";
        int dot = time.indexOf('.');
        if (dot >= 0) {
            frac = (time.substring(dot + 1) + "000").substring(0, 3);
            time = time.substring(0, dot);
        }
        if (time.length() == 5)
            time = time + ":00";

        SimpleDateFormat fmt = new SimpleDateFormat(FORMAT, Locale.US);
        fmt.setLenient(false);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(fmt.parse(s.substring(0, t) + "T" + time + "." + frac + zone));
        return calendar;
    }
}
