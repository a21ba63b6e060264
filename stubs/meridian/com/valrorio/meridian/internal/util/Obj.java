// Stand-in for the Meridian SDK's internal helper com.valrorio.meridian.internal.util.Obj.
package com.valrorio.meridian.internal.util;

public final class Obj {
    private Obj() {}

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
