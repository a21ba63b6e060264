package com.cynetor.stadium.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The display. Layout sizes are given in design pixels of a 640 x 1136 screen and scaled to the
 * current display by ddpX (widths) and ddpY (heights).
 */
public class Screen
{
    public static final int DESIGN_WIDTH = 640;
    public static final int DESIGN_HEIGHT = 1136;

    private static DisplayMetrics metrics()
    {
        return Resources.getSystem().getDisplayMetrics();
    }

    private static int sizeClass()
    {
        return Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int width()
    {
        return metrics().widthPixels;
    }

    public static int height()
    {
        return metrics().heightPixels;
    }

    /** Scales a horizontal design size to pixels (rounded). */
    public static int ddpX(int x)
    {
        return Math.round((float) x * width() / DESIGN_WIDTH);
    }

    /** Scales a vertical design size to pixels (rounded). */
    public static int ddpY(int y)
    {
        return Math.round((float) y * height() / DESIGN_HEIGHT);
    }

    /** Android's size classes: small, normal (medium), large; tablets are large or xlarge. */
    public static boolean isSmall()
    {
        return sizeClass() == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isMedium()
    {
        return sizeClass() == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isLarge()
    {
        return sizeClass() == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTablet()
    {
        int size = sizeClass();
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** Orientations are Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2). */
    public static class Orientation
    {
        public static int currentOrientaton(Context context)
        {
            return context.getResources().getConfiguration().orientation;
        }

        public static boolean validOrientaton(int orientation)
        {
            return orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
    }
}
