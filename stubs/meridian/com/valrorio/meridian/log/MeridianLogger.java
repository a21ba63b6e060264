// Stand-in for the Meridian SDK's com.valrorio.meridian.log.MeridianLogger.
package com.valrorio.meridian.log;

import android.util.Log;

/**
 * Logs to logcat under the given tag, prefixed with the feature when one is set.
 */
public class MeridianLogger {
    public enum Feature { MAPS }

    private final String tag;
    private final Feature feature;

    private MeridianLogger(String tag, Feature feature) {
        this.tag = tag;
        this.feature = feature;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag, null);
    }

    public MeridianLogger andFeature(Feature feature) {
        return new MeridianLogger(tag, feature);
    }

    private String format(String message) {
        return feature != null ? "[" + feature + "] " + message : message;
    }

    public void d(String message) {
        Log.d(tag, format(message));
    }

    public void e(String message, Throwable t) {
        Log.e(tag, format(message), t);
    }
}
