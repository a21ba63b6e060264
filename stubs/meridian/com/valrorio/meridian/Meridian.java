// Stand-in for the Meridian SDK's com.valrorio.meridian.Meridian (SDK configuration).
package com.valrorio.meridian;

import android.content.Context;
import android.net.Uri;

public final class Meridian {
    /**
     * Base of every backend call, read from the system property meridian.base_uri (no trailing
     * slash).
     */
    public static Uri BASE_URI = readBaseUri();

    // Positioning and routing tuning the app pushes in; the stand-in only keeps them.
    public static float SYSTEM_LOCATION_PROVIDER_THRESHOLD_METERS;
    public static int BEACON_LOCATION_PROVIDER_THRESHOLD_RSSI;
    public static long BEACON_LOCATION_PROVIDER_MAX_AVERAGE_AGE;
    public static boolean ROUTE_AUTO_ADVANCE_ENABLED;

    private Meridian() {}

    /**
     * Reads the backend setting again, so a property set after class loading applies.
     */
    public static void configure(Context context) {
        BASE_URI = readBaseUri();
    }

    private static Uri readBaseUri() {
        String value = System.getProperty("meridian.base_uri", "http://localhost:8480/meridian");
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return Uri.parse(value);
    }
}
