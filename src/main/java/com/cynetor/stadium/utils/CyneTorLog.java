package com.cynetor.stadium.utils;

import android.util.Log;

/**
 * Thin wrapper of android.util.Log. The tag is a String or any object, whose class name is used.
 */
public class CyneTorLog
{
    private static final String PREFIX = "CyneTor.";

    private static String tag(Object tag)
    {
        if (tag == null)
            return PREFIX + "null";
        if (tag instanceof String)
            return PREFIX + tag;
        Class<?> cls = (tag instanceof Class) ? (Class<?>) tag : tag.getClass();
        String name = cls.getSimpleName();
        // Anonymous classes have no simple name: use the enclosing class's.
        if (name.length() == 0)
            name = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
        return PREFIX + name;
    }

    public static void d(Object tag, String msg)
    {
        Log.d(tag(tag), String.valueOf(msg));
    }

    public static void e(Object tag, String msg)
    {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void i(Object tag, String msg)
    {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void w(Object tag, String msg)
    {
        Log.w(tag(tag), String.valueOf(msg));
    }
}
