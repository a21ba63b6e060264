/*
 * Creates styled Android views and reads loosely typed data for the rest of the app. Each view
 * factory builds its view, sizes text with Screen.ddpY, picks the typeface through Font, then
 * attaches the view to its parent through add; the shorter overloads only fill in the default
 * font, gravity or line mode. The JSON readers all go through opt, so a null object, a missing key
 * and a JSON null are handled in one place, and the number readers share optNumber.
 * Colors.parseHex serves both JSON.optHexColor and getColor, and Thread's single main-looper
 * Handler, made on first use, is the only shared mutable state.
 */
package com.cynetor.stadium.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.ui.core.BaseView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Factories of the plain views (sizes in design pixels, see Screen) and small helpers for JSON,
 * strings, dates, images and threads.
 */
public class Utils
{
    /** Adds the view to the parent (when there is one) and returns it. */
    private static <T extends View> T add(ViewGroup parent, T view)
    {
        // With a null parent the view is returned unattached and the caller adds it.
        if (parent != null)
            parent.addView(view);
        return view;
    }

    private static Context context(ViewGroup parent)
    {
        // The parent-taking factories build the new view with the parent's Context.
        return parent.getContext();
    }

    // ---------------------------------------------------------------------------------------
    // Views
    // ---------------------------------------------------------------------------------------

    /**
     * Text labels. size is in design pixels (scaled by Screen.ddpY), font a Font style number,
     * gravity a Gravity value; labels are single-line (ellipsized) unless multiline.
     */
    public static class Label
    {
        /**
         * 6 is Font.REGULAR; the shorter overloads use these defaults.
         */
        public static final int DEFAULT_FONT = 6;
        public static final int DEFAULT_GRAVITY = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        public static TextView create(Context context, CharSequence text, int size, int color, int font, int gravity, boolean multiline)
        {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(color);
            // With font padding and view padding both off, the view's height follows the scaled
            // text size, so code can place labels by their design size.
            view.setIncludeFontPadding(false);
            view.setPadding(0, 0, 0, 0);
            view.setGravity(gravity);
            setTextSize(view, size);
            setFontStyle(view, font);
            setMultiline(view, multiline);
            return view;
        }

        public static TextView create(Context context, CharSequence text, int size, int color, int font, int gravity)
        {
            return create(context, text, size, color, font, gravity, false);
        }

        public static TextView create(Context context, CharSequence text, int size, int color, int font, boolean multiline)
        {
            return create(context, text, size, color, font, DEFAULT_GRAVITY, multiline);
        }

        public static TextView create(Context context, CharSequence text, int size, int color, int font)
        {
            return create(context, text, size, color, font, DEFAULT_GRAVITY, false);
        }

        public static TextView create(Context context, CharSequence text, int size, int color)
        {
            return create(context, text, size, color, DEFAULT_FONT, DEFAULT_GRAVITY, false);
        }

        /**
         * Builds the label with the parent's Context, then attaches it through add.
         */
        public static TextView create(ViewGroup parent, CharSequence text, int size, int color, int font, int gravity, boolean multiline)
        {
            return add(parent, create(context(parent), text, size, color, font, gravity, multiline));
        }

        public static TextView create(ViewGroup parent, CharSequence text, int size, int color, int font, int gravity)
        {
            return create(parent, text, size, color, font, gravity, false);
        }

        public static TextView create(ViewGroup parent, CharSequence text, int size, int color, int font, boolean multiline)
        {
            return create(parent, text, size, color, font, DEFAULT_GRAVITY, multiline);
        }

        public static TextView create(ViewGroup parent, CharSequence text, int size, int color, int font)
        {
            return create(parent, text, size, color, font, DEFAULT_GRAVITY, false);
        }

        public static TextView create(ViewGroup parent, CharSequence text, int size, int color)
        {
            return create(parent, text, size, color, DEFAULT_FONT, DEFAULT_GRAVITY, false);
        }

        /** size in design pixels. */
        public static void setTextSize(TextView view, int size)
        {
            // Pixel units are used because the size is already scaled: 24 on a 1920-pixel-high
            // display gives round(24 * 1920 / 1136) = 41 px, and on a 1136-pixel display it stays
            // 24.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Screen.ddpY(size));
        }

        /** font is a Font style number. */
        public static void setFontStyle(TextView view, int font)
        {
            view.setTypeface(Font.create(font));
        }

        /** weight as the UI config writes it: "bold", "normal", "light" or "100".."900". */
        public static void setFontStyle(TextView view, String weight)
        {
            // For example "600" maps to Font.BOLD (18), which gives bold sans-serif.
            setFontStyle(view, Font.styleForWeight(weight));
        }

        public static void setMultiline(TextView view, boolean multiline)
        {
            // Single-line labels cut overflowing text with an ellipsis at the end; multiline
            // labels wrap and drop the ellipsis.
            view.setSingleLine(!multiline);
            view.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
        }
    }

    /** Image views. */
    public static class Icon
    {
        public static ImageView create(ViewGroup parent)
        {
            return add(parent, new ImageView(context(parent)));
        }

        public static ImageView create(ViewGroup parent, ImageView.ScaleType scaleType)
        {
            ImageView view = create(parent);
            view.setScaleType(scaleType);
            return view;
        }

        public static ImageView create(ViewGroup parent, int resId)
        {
            ImageView view = create(parent);
            // A resId of 0 leaves the view without an image instead of looking up a resource.
            if (resId != 0)
                view.setImageResource(resId);
            return view;
        }

        public static ImageView create(ViewGroup parent, int resId, ImageView.ScaleType scaleType)
        {
            ImageView view = create(parent, resId);
            view.setScaleType(scaleType);
            return view;
        }

        public static ImageView create(ViewGroup parent, int resId, View.OnClickListener listener)
        {
            ImageView view = create(parent, resId);
            view.setOnClickListener(listener);
            return view;
        }

        public static ImageView create(ViewGroup parent, Bitmap bitmap)
        {
            ImageView view = create(parent);
            view.setImageBitmap(bitmap);
            return view;
        }

        public static ImageView create(ViewGroup parent, Bitmap bitmap, ImageView.ScaleType scaleType)
        {
            ImageView view = create(parent, bitmap);
            view.setScaleType(scaleType);
            return view;
        }
    }

    /** Plain containers (BaseView) whose children the caller places. */
    public static class Layer
    {
        public static BaseView create(ViewGroup parent)
        {
            // Creation, background colour and click handling are all left to BaseView's own
            // factories.
            return BaseView.create(parent);
        }

        public static BaseView create(ViewGroup parent, int backColor)
        {
            return BaseView.create(parent, backColor);
        }

        public static BaseView create(ViewGroup parent, Drawable background)
        {
            BaseView view = BaseView.create(parent);
            view.setBackground(background);
            return view;
        }

        public static BaseView create(ViewGroup parent, View.OnClickListener listener)
        {
            return BaseView.create(parent, listener);
        }
    }

    /** Separator lines: a view filled with a colour or a drawable. */
    public static class Splitter
    {
        public static final int DEFAULT_COLOR = 0xFFBFBFBF;

        public static View create(ViewGroup parent)
        {
            return create(parent, DEFAULT_COLOR);
        }

        public static View create(ViewGroup parent, int color)
        {
            // The view only fills with the colour; its thickness comes from whatever layout the
            // caller gives it.
            View view = add(parent, new View(context(parent)));
            view.setBackgroundColor(color);
            return view;
        }

        public static View create(ViewGroup parent, Drawable drawable)
        {
            View view = add(parent, new View(context(parent)));
            view.setBackground(drawable);
            return view;
        }
    }

    /** Indeterminate progress spinners. */
    public static class Progress
    {
        public static ProgressBar create(ViewGroup parent)
        {
            return create(parent, View.VISIBLE);
        }

        /** visibility: View.VISIBLE, INVISIBLE or GONE. */
        public static ProgressBar create(ViewGroup parent, int visibility)
        {
            return create(parent, visibility, android.R.attr.progressBarStyle);
        }

        /** style: a progress bar style attribute, e.g. android.R.attr.progressBarStyleInverse. */
        public static ProgressBar create(ViewGroup parent, int visibility, int style)
        {
            // The style is passed as the default style attribute with no attribute set, so it
            // picks the spinner's look and size.
            ProgressBar view = add(parent, new ProgressBar(context(parent), null, style));
            // Indeterminate, so the bar spins without any progress value.
            view.setIndeterminate(true);
            view.setVisibility(visibility);
            return view;
        }
    }

    /** Text fields, with the same text arguments as Label. */
    public static class Edit
    {
        public static EditText create(ViewGroup parent, CharSequence text, int size, int color, int font, int gravity)
        {
            // Unlike Label, the field keeps the platform's own padding and font padding, so it is
            // taller than its text size and leaves room for the cursor.
            EditText view = add(parent, new EditText(context(parent)));
            view.setText(text);
            view.setTextColor(color);
            view.setGravity(gravity);
            Label.setTextSize(view, size);
            Label.setFontStyle(view, font);
            return view;
        }

        public static EditText create(ViewGroup parent, CharSequence text, int size, int color, int font)
        {
            return create(parent, text, size, color, font, Label.DEFAULT_GRAVITY);
        }
    }

    /** Check boxes, with the same text arguments as Label. */
    public static class Check
    {
        public static CheckBox create(ViewGroup parent, CharSequence text, int size, int color, int font, boolean multiline)
        {
            CheckBox view = add(parent, new CheckBox(context(parent)));
            view.setText(text);
            view.setTextColor(color);
            view.setGravity(Label.DEFAULT_GRAVITY);
            Label.setTextSize(view, size);
            Label.setFontStyle(view, font);
            // Single-line check boxes are not ellipsized, unlike single-line labels.
            view.setSingleLine(!multiline);
            return view;
        }

        public static CheckBox create(ViewGroup parent, CharSequence text, int size, int color, int font)
        {
            return create(parent, text, size, color, font, false);
        }
    }

    public static class AppView
    {
        /**
         * The height in design pixels of a fixed-height row (callers scale it with ddpY). Rows
         * keep their design height on every screen.
         */
        public static int getViewHeight(int height)
        {
            return height;
        }
    }

    public static class Keyboard
    {
        public static void hide(View view)
        {
            if (view == null)
                return;
            // Hides the keyboard for the view's window; when the service lookup returns null
            // nothing happens.
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static class Thread
    {
        private static Handler s_Handler;

        public static boolean isUiThread()
        {
            // True only when the calling thread runs the main looper.
            return Looper.myLooper() == Looper.getMainLooper();
        }

        private static synchronized Handler handler()
        {
            // Synchronized so concurrent first callers end up sharing one Handler; a Handler bound
            // to a different looper than the current main looper is replaced.
            if (s_Handler == null || s_Handler.getLooper() != Looper.getMainLooper())
                s_Handler = new Handler(Looper.getMainLooper());
            return s_Handler;
        }

        /** Posts the runnable to the main looper (it runs later, also when called from it). */
        public static void runOnUiThread(Context context, Runnable runnable)
        {
            // post always queues the runnable, so even on the main thread it runs after the
            // current work rather than at once.
            handler().post(runnable);
        }

        public static void runOnUiThread(View view, Runnable runnable)
        {
            handler().post(runnable);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Data
    // ---------------------------------------------------------------------------------------

    /** Lenient JSON readers: a null object, a missing key, JSON null or a bad value give def. */
    public static class JSON
    {
        private static Object opt(JSONObject obj, String key)
        {
            // isNull is true both for a missing key and for JSON null, so both read as null here,
            // as does a null object or key.
            if (obj == null || key == null || obj.isNull(key))
                return null;
            return obj.opt(key);
        }

        public static String optString(JSONObject obj, String key, String def)
        {
            Object value = opt(obj, key);
            // Non-string values are turned into text: 5 gives "5" and true gives "true".
            return value != null ? value.toString() : def;
        }

        /** As optString, with surrounding white space removed; an empty result gives def. */
        public static String optStringTrimmed(JSONObject obj, String key, String def)
        {
            String value = optString(obj, key, null);
            value = value != null ? value.trim() : null;
            // A value of "  " trims to "" and returns def.
            return (value != null && value.length() > 0) ? value : def;
        }

        public static boolean optBoolean(JSONObject obj, String key, boolean def)
        {
            Object value = opt(obj, key);
            // Accepts a JSON boolean, the strings "true" and "false" in any case, or a number (2
            // gives true; 0.4 truncates to 0 and gives false); "yes" gives def.
            if (value instanceof Boolean)
                return (Boolean) value;
            if (value instanceof String) {
                if ("true".equalsIgnoreCase((String) value))
                    return true;
                if ("false".equalsIgnoreCase((String) value))
                    return false;
            }
            if (value instanceof Number)
                return ((Number) value).intValue() != 0;
            return def;
        }

        private static Number optNumber(JSONObject obj, String key)
        {
            Object value = opt(obj, key);
            if (value instanceof Number)
                return (Number) value;
            if (value instanceof String) {
                try {
                    // Strings are parsed as doubles after trimming, so " 12.7 " is read as 12.7,
                    // and optInt then truncates it to 12.
                    return Double.valueOf(((String) value).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        public static int optInt(JSONObject obj, String key, int def)
        {
            Number value = optNumber(obj, key);
            return value != null ? value.intValue() : def;
        }

        public static float optFloat(JSONObject obj, String key, float def)
        {
            Number value = optNumber(obj, key);
            return value != null ? value.floatValue() : def;
        }

        public static double optDouble(JSONObject obj, String key, double def)
        {
            Number value = optNumber(obj, key);
            return value != null ? value.doubleValue() : def;
        }

        /** A colour written "#rrggbb", "rrggbb", "#aarrggbb" or as a number. */
        public static int optHexColor(JSONObject obj, String key, int def)
        {
            Object value = opt(obj, key);
            // A JSON number is used as is, so 16777215 (0x00FFFFFF) keeps alpha 0; only strings go
            // through parseHex, which adds full alpha to six digits.
            if (value instanceof Number)
                return ((Number) value).intValue();
            if (value instanceof String) {
                Integer color = Colors.parseHex((String) value);
                if (color != null)
                    return color;
            }
            return def;
        }

        /** An ISO 8601 time (ISO8601.toCalendar). */
        public static Date optIsoDate(JSONObject obj, String key, Date def)
        {
            String value = optString(obj, key, null);
            // An empty string returns def without attempting a parse.
            if (value == null || value.length() == 0)
                return def;
            try {
                return ISO8601.toCalendar(value).getTime();
            } catch (ParseException e) {
                return def;
            }
        }

        /** The members of an object as a map (values as JSON holds them); empty when absent. */
        public static Map<String, Object> optMap(JSONObject obj, String key)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            Object value = opt(obj, key);
            if (value instanceof JSONObject) {
                JSONObject o = (JSONObject) value;
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Each value is stored as JSON holds it: nested JSONObject or JSONArray values
                    // are not converted.
                    map.put(k, o.opt(k));
                }
            }
            return map;
        }

        /** An array of strings; def when the key is absent or not an array. */
        public static ArrayList<String> optStringList(JSONObject obj, String key, ArrayList<String> def)
        {
            Object value = opt(obj, key);
            if (!(value instanceof JSONArray))
                return def;
            JSONArray array = (JSONArray) value;
            // Any array gives a new list, so an empty array returns an empty list, not def.
            ArrayList<String> list = new ArrayList<String>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // JSON null elements are skipped, so list positions can differ from array
                // positions; other elements are stored through toString.
                if (!array.isNull(i))
                    list.add(array.opt(i).toString());
            }
            return list;
        }

        /** Reads a raw resource as JSON: a JSONObject, a JSONArray, or null when unreadable. */
        public static Object loadFromResource(Context context, int resId)
        {
            InputStream in = null;
            try {
                in = context.getResources().openRawResource(resId);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which stops the copy.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                // The whole resource is decoded as UTF-8 text and its first JSON value is
                // returned.
                return new JSONTokener(out.toString("UTF-8")).nextValue();
            } catch (IOException | JSONException | Resources.NotFoundException e) {
                // Logs the resource id and the exception, then returns null for all three failure
                // kinds.
                CyneTorLog.e(Utils.class, "loadFromResource " + resId + ": " + e);
                return null;
            } finally {
                // The stream is closed on every path; an error while closing is ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        }
    }

    public static class Colors
    {
        /** "#rrggbb", "rrggbb", "#aarrggbb", "aarrggbb" or "#rgb"; null when not such a colour. */
        static Integer parseHex(String s)
        {
            String hex = s.trim();
            if (hex.startsWith("#"))
                hex = hex.substring(1);
            if (hex.length() == 3)
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            if (hex.length() != 6 && hex.length() != 8)
                return null;
            try {
                // Parsed as a long because eight digits with a high first digit overflow int.
                // "#336699" gives 0xFF336699 with opaque alpha, and "80336699" gives 0x80336699
                // with alpha 0x80 from the string; the int cast keeps the low 32 bits.
                long value = Long.parseLong(hex, 16);
                return (int) (hex.length() == 6 ? (0xFF000000L | value) : value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** A hex colour (see parseHex) or a colour name ("white"); 0 when empty or unknown. */
        public static int getColor(String color)
        {
            // Null, empty or blank input gives 0 before any parsing.
            if (color == null || color.trim().length() == 0)
                return 0;
            Integer value = parseHex(color);
            if (value != null)
                return value;
            // Names fall through to Color.parseColor: "red" is three characters, so parseHex
            // expands it to "rreedd", fails to parse it and returns null. The name is lowercased
            // first, so "White" matches as well.
            try {
                return Color.parseColor(color.trim().toLowerCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }
    }

    public static class Image
    {
        /** The resource's bitmap, or null when resId is 0 or not a bitmap. */
        public static Bitmap decodeBitmapFromResource(Resources res, int resId)
        {
            // A resId of 0 returns null without touching the resources.
            if (resId == 0)
                return null;
            try {
                return BitmapFactory.decodeResource(res, resId);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }

        /** A black-on-white QR code of the text, size design pixels square; null on failure. */
        public static Bitmap createQRBitmap(String text, int size)
        {
            if (text == null || text.length() == 0)
                return null;
            // Keeps the side at no less than 21 pixels, the module count of the smallest QR
            // symbol.
            int px = Math.max(Screen.ddpX(size), 21);
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // UTF-8 lets text beyond ASCII be encoded; the margin is a one-module quiet zone
            // around the code.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            try {
                BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hints);
                // The writer sets the final matrix size, which can exceed px when the code needs
                // more modules, so the bitmap is sized from the matrix.
                int w = matrix.getWidth();
                int h = matrix.getHeight();
                int[] pixels = new int[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                return bitmap;
            } catch (WriterException | IllegalArgumentException e) {
                CyneTorLog.e(Utils.class, "createQRBitmap: " + e);
                return null;
            }
        }
    }

    public static class Str
    {
        /** The length, 0 for null. */
        public static int Lenght(CharSequence s)
        {
            return s != null ? s.length() : 0;
        }

        /** Null-safe equality (two nulls are equal). */
        public static boolean equals(String a, String b)
        {
            return (a == null) ? (b == null) : a.equals(b);
        }

        public static boolean equalsIgnoringCase(String a, String b)
        {
            return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
        }

        /** "$12.50". */
        public static String formatPrice(double price)
        {
            // Locale.US keeps "." as the decimal separator on any device: 12.5 gives "$12.50".
            return String.format(Locale.US, "$%.2f", price);
        }

        public static String formatDate(Date date, String format)
        {
            if (date == null)
                return "";
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between callers.
            return new SimpleDateFormat(format, Locale.US).format(date);
        }

        public static boolean isValidEmail(CharSequence email)
        {
            // Null or empty input is false without running the pattern; otherwise the whole text
            // must match Patterns.EMAIL_ADDRESS. TicketsAuthPanel relies on this test to tell an
            // email from an account ID.
            return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        /**
         * Compares dotted versions ("2.10.1") part by part as numbers: > 0 when version is older
         * than required (an upgrade to required is due), < 0 when newer, 0 when equal. A null or
         * empty required version asks for nothing (0). Non-digits inside a part are ignored.
         */
        public static int compareVersion(String version, String required)
        {
            if (required == null || required.trim().length() == 0)
                return 0;
            String[] a = (version != null ? version.trim() : "").split("\\.");
            String[] b = required.trim().split("\\.");
            // Missing parts count as 0: "2.9" against "2.10" compares 9 with 10 and returns 1,
            // while "2.10" against "2.10.0" returns 0. A null version splits to [""] and reads as
            // 0.
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                long va = i < a.length ? versionPart(a[i]) : 0;
                long vb = i < b.length ? versionPart(b[i]) : 0;
                if (va != vb)
                    return va < vb ? 1 : -1;
            }
            return 0;
        }

        private static long versionPart(String part)
        {
            // Letters are dropped: "3b" is read as 3, and "beta" as 0.
            String digits = part.replaceAll("[^0-9]", "");
            if (digits.length() == 0)
                return 0;
            try {
                return Long.parseLong(digits);
            } catch (NumberFormatException e) {
                // A run of digits too long for a long is read as the maximum, so it compares above
                // any other part.
                return Long.MAX_VALUE;
            }
        }
    }

    public static class DateTime
    {
        /** Parses with the pattern in the default time zone; null when s is null or unparseable. */
        public static Date parseDate(String s, String format)
        {
            return parseDate(s, format, null);
        }

        public static Date parseDate(String s, String format, String timeZone)
        {
            if (s == null)
                return null;
            SimpleDateFormat fmt = new SimpleDateFormat(format, Locale.US);
            // Without a zone id the default zone is used; an id that TimeZone does not know is
            // taken as GMT.
            if (timeZone != null)
                fmt.setTimeZone(TimeZone.getTimeZone(timeZone));
            try {
                // parse reads from the start of the string and throws only when nothing there
                // matches; text after the matched date is not checked.
                return fmt.parse(s.trim());
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * A time of day ("19:30", "7:30 PM", "19:30:00", "7pm") as milliseconds after midnight;
         * 0 when null or unreadable.
         */
        public static long getTimeFromString(String s)
        {
            if (s == null)
                return 0;
            // Dots are removed so "7:30 p.m." becomes "7:30 PM".
            String t = s.trim().toUpperCase(Locale.US).replace(".", "");
            boolean pm = t.endsWith("PM");
            boolean am = t.endsWith("AM");
            if (pm || am)
                t = t.substring(0, t.length() - 2).trim();
            String[] parts = t.split(":");
            if (parts.length < 1 || parts.length > 3)
                return 0;
            int[] v = new int[3];
            try {
                // Parts that are absent stay 0: "7pm" gives [7, 0, 0].
                for (int i = 0; i < parts.length; i++)
                    v[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            int hours = v[0];
            // Limits are checked in 24-hour form first; "24:00" and "7:60" give 0.
            if (hours < 0 || hours > 23 || v[1] < 0 || v[1] > 59 || v[2] < 0 || v[2] > 59)
                return 0;
            // With AM or PM the hour must be 1 to 12, so "13 PM" gives 0.
            if ((am || pm) && (hours < 1 || hours > 12))
                return 0;
            // 12 PM stays 12 and 12 AM becomes 0; "7:30 PM" becomes 19:30.
            if (pm && hours < 12)
                hours += 12;
            else if (am && hours == 12)
                hours = 0;
            // 19:30 gives ((19 * 60 + 30) * 60 + 0) * 1000 = 70,200,000 ms; the long multipliers
            // keep the product from overflowing int.
            return ((hours * 60L + v[1]) * 60L + v[2]) * 1000L;
        }

        public static Date addMillisToDate(Date date, int millis)
        {
            // millis is an int, so one call can move the date by about 24.8 days at most in either
            // direction; negative values move it earlier.
            return new Date(date.getTime() + millis);
        }

        /** Today's 00:00:00.000 in the default time zone. */
        public static Date midnightDate()
        {
            // Starts from the current time and zeroes only the time fields, so the date stays
            // today's.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }

        /** Orders dates, a null date before any other. */
        public static int compare(Date a, Date b)
        {
            // Nulls sort first, and two nulls are equal.
            if (a == null)
                return (b == null) ? 0 : -1;
            if (b == null)
                return 1;
            return a.compareTo(b);
        }

        /**
         * A walking time in milliseconds (Meridian's LocalSearchResult.getTime) as whole minutes
         * ("3"), at least 1 for a positive time.
         */
        public static String getWalkMins(long millis)
        {
            if (millis <= 0)
                return "0";
            // Rounds up to whole minutes: 90,000 ms gives 2, 60,000 gives 1, and 1 ms gives 1;
            // zero or negative gives "0".
            return String.valueOf(Math.max(1, (millis + 59999) / 60000));
        }
    }

    public static class Geometry
    {
        public static class Size
        {
            /**
             * Both sizes are 0 until set.
             */
            private int m_Width;
            private int m_Height;

            public Size()
            {
            }

            public int getWidth() { return m_Width; }
            public int getHeight() { return m_Height; }
            public void setWidth(int width) { m_Width = width; }
            public void setHeight(int height) { m_Height = height; }
        }
    }

    public static class Package
    {
        /** Whether the installed app is debuggable (a debug build). */
        public static boolean isDebugBuild(Context context)
        {
            // The flag is read from the installed app's ApplicationInfo, not from a build
            // constant.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }
}
