// Stand-in for the Meridian SDK's internal helper com.valrorio.meridian.internal.util.Dev.
package com.valrorio.meridian.internal.util;

import android.content.res.Resources;

/**
 * Device metrics. The density is the display's, read from the system resources.
 */
public final class Dev {
    private static Dev instance;

    private final float density;

    private Dev() {
        density = Resources.getSystem().getDisplayMetrics().density;
    }

    public static synchronized Dev get() {
        if (instance == null) {
            instance = new Dev();
        }
        return instance;
    }

    /**
     * Density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public int dpToPix(float dp) {
        return Math.round(dp * density);
    }

    public int dp(int dp) {
        return dpToPix(dp);
    }
}
