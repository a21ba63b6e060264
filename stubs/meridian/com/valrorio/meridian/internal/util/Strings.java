// Stand-in for the Meridian SDK's internal helper com.valrorio.meridian.internal.util.Strings.
package com.valrorio.meridian.internal.util;

public final class Strings {
    private Strings() {}

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
