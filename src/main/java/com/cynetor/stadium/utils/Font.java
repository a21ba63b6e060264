package com.cynetor.stadium.utils;

import android.graphics.Typeface;
import android.os.Build;

import java.util.Locale;

/**
 * Typefaces for the font style numbers the views use: a weight ladder where 6 is regular,
 * 8 light, 16 medium, 18 bold and 22 or more black. Sans-serif throughout.
 */
public class Font
{
    public static final int LIGHT = 8;
    public static final int REGULAR = 6;
    public static final int MEDIUM = 16;
    public static final int BOLD = 18;

    /** The CSS weight (100..900) of a style number. */
    public static int weight(int style)
    {
        if (style >= 22)
            return 900;
        if (style > MEDIUM)
            return 700;
        if (style == MEDIUM)
            return 500;
        if (style > REGULAR)
            return 300;
        return 400;
    }

    public static Typeface create(int style)
    {
        int weight = weight(style);
        if (weight == 400 || weight == 700)
            return Typeface.create(Typeface.SANS_SERIF, weight == 700 ? Typeface.BOLD : Typeface.NORMAL);
        if (Build.VERSION.SDK_INT >= 28)
            return Typeface.create(Typeface.SANS_SERIF, weight, false);
        return Typeface.create(Typeface.SANS_SERIF, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** The style number for a CSS-like weight ("bold", "normal", "light", "100".."900"). */
    public static int styleForWeight(String weight)
    {
        if (weight == null)
            return REGULAR;
        String w = weight.trim().toLowerCase(Locale.US);
        if (w.equals("bold") || w.equals("bolder") || w.equals("semibold"))
            return BOLD;
        if (w.equals("black") || w.equals("heavy"))
            return 22;
        if (w.equals("medium"))
            return MEDIUM;
        if (w.equals("light") || w.equals("lighter") || w.equals("thin"))
            return LIGHT;
        try {
            int n = Integer.parseInt(w);
            return n >= 800 ? 22 : n >= 600 ? BOLD : n >= 500 ? MEDIUM : n >= 400 ? REGULAR : LIGHT;
        } catch (NumberFormatException e) {
            return REGULAR;
        }
    }
}
