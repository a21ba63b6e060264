/*
 * Builds the bitmap for a placemark's map marker: a tinted backing, a white-filtered type icon on
 * top of it, and the placemark's name centred below in bold text. The text is drawn twice, first
 * filled and then with a half-transparent white stroke. The Builder checks its arguments and seeds
 * options from the placemark, and the constructor sets up the two text paints from those options.
 * Drawables, layouts and the bitmap size are created lazily on the first getBitmap call and are
 * not recomputed afterwards.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;

import java.util.HashMap;

public class PlacemarkMarker extends Marker {
    /**
     * Default label size, converted from 12 dp to pixels once when the class loads; fromPlacemark
     * also starts new options at this size.
     */
    public static final int DEFAULT_TEXT_SIZE = Dev.get().dpToPix(12);
    /**
     * Shared by every marker: loaded by the first getBoldTypeface call and reused after that.
     */
    private static Typeface boldTypeface = null;
    /**
     * Holds the application context rather than the caller's, and getBitmap uses it later to build
     * the drawables.
     */
    private Context context;
    private final TextPaint titlePaint;
    private final Placemark placemark;
    private PlacemarkMarkerOptions options;
    private DynamicLayout layout;
    private Drawable icon;
    private Drawable backing;
    /**
     * Bitmap width and height in pixels, set by initLayouts; while lw is still 0, getBitmap treats
     * the layouts as not yet built.
     */
    private int lw = 0;
    private int lh = 0;
    /**
     * Vertical space between the bottom of the backing and the label, 1 dp.
     */
    private int labelGap;

    /**
     * Zoom range copied from the placemark in the constructor; the fields are public and mutable,
     * and nothing here checks that min is at most max.
     */
    public int minZoomLevel = 0;
    public int maxZoomLevel = Integer.MAX_VALUE;
    /**
     * Stroke paint drawn over the filled title, and outlineLayout is laid out with it at the same
     * width as layout.
     */
    private final TextPaint titleOutline;
    private DynamicLayout outlineLayout;

    /**
     * Delegates with no listener; the Builder uses this constructor.
     */
    private PlacemarkMarker(Context context, Placemark placemark, PlacemarkMarkerOptions options) {
        this(context, placemark, options, null);
    }

    private PlacemarkMarker(Context context, Placemark placemark, PlacemarkMarkerOptions options, MarkerListener listener) {
        super(placemark.getX(), placemark.getY(), 0.5f, 0.5f, 0);
        this.context = context.getApplicationContext();
        this.options = options;
        this.placemark = placemark;
        setListener(listener);

        minZoomLevel = placemark.getMinZoomLevel();
        maxZoomLevel = placemark.getMaxZoomLevel();

        // create paints for drawing to the Canvas
        Typeface boldTypeface = getBoldTypeface(context);
        titlePaint = new TextPaint();
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTypeface(boldTypeface);

        titleOutline = new TextPaint();
        titleOutline.setStyle(Paint.Style.STROKE);
        titleOutline.setAntiAlias(true);
        titleOutline.setColor(Color.WHITE);
        // An alpha of 127 out of 255 makes the outline about half transparent.
        titleOutline.setAlpha(127);
        titleOutline.setTypeface(boldTypeface);
        titleOutline.setStrokeWidth(1f);


        // set up the title paints
        updatePaints();
    }

    /**
     * Splits the name on single whitespace characters and returns the pixel width of the widest
     * piece; initLayouts uses this as the minimum label width so that no word has to be split.
     * Consecutive spaces give empty pieces that measure 0, and an empty name returns 0.
     */
    private float measureWidestWord(TextPaint paint, String name) {
        float max = 0;

        for (String stringToProcess : name.split("\\s")) {
            float cmp = paint.measureText(stringToProcess);

            if (max < cmp) {
                max = cmp;
            }
        }

        return max;
    }


    /**
     * Loads Roboto-Bold.ttf from the app assets into the static cache, so the context argument
     * only matters on the first call.
     */
    private Typeface getBoldTypeface(Context context) {
        if (boldTypeface != null) {
            return boldTypeface;
        }

        boldTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        return boldTypeface;
    }

    /**
     * Looks up the icon for the placemark type and paints it solid white with SRC_ATOP, which
     * keeps the icon's alpha shape but replaces its colours. It returns null when there is no
     * context or no matching resource, and then getBitmap draws neither the icon nor the backing.
     */
    private static Drawable createIconDrawable(Context context, Placemark placemark, PlacemarkMarkerOptions options) {
        if (context == null) {
            return null;
        }

        String type = placemark.getType();
        Drawable icon = getDrawableForIcon(context, type);
        if (icon == null) {
            return null;
        }

        icon.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        return icon;
    }

    /**
     * Each of red, green and blue becomes one third of its own channel plus the matching channel
     * of color, alpha is left unchanged, and results are clamped to 0..255. For example, a red of
     * 150 with a color red of 200 gives 50 + 200 = 250. The drawable passed in is changed and then
     * returned.
     */
    private static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }

        ColorMatrix matrix = new ColorMatrix();
        float[] colorArray = matrix.getArray();
        colorArray[0] = 0.33333334f;
        colorArray[1] = 0;
        colorArray[2] = 0;
        colorArray[3] = 0;
        colorArray[4] = Color.red(color);
        colorArray[5] = 0;
        colorArray[6] = 0.33333334f;
        colorArray[7] = 0;
        colorArray[8] = 0;
        colorArray[9] = Color.green(color);
        colorArray[10] = 0;
        colorArray[11] = 0;
        colorArray[12] = 0.33333334f;
        colorArray[13] = 0;
        colorArray[14] = Color.blue(color);
        colorArray[15] = 0;
        colorArray[16] = 0;
        colorArray[17] = 0;
        colorArray[18] = 1;
        colorArray[19] = 0;
        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        drawable.setColorFilter(colorFilter);
        return drawable;
    }

    /**
     * Updates the text paints from the options, or from the placemark if there are none.
     */
    private void updatePaints() {
        // Without options the title takes the default size and the placemark colour; this happens
        // only when null is set through setPlacemarkMarkerOptions.
        if (options == null) {
            titlePaint.setTextSize(DEFAULT_TEXT_SIZE);
            titlePaint.setColor(placemark.getColor());
        } else {
            titlePaint.setTextSize(options.getTextSize());
            titlePaint.setColor(options.getTextColor());
        }

        // The outline takes only the size; its white colour and alpha stay fixed.
        if (options == null) {
            titleOutline.setTextSize(DEFAULT_TEXT_SIZE);
        } else {
            titleOutline.setTextSize(options.getTextSize());
        }
    }

    /**
     * Loads the iconbacking drawable and tints it with the options' icon colour, or with the
     * placemark colour when there are no options.
     */
    private static Drawable createIconBacking(Context context, Placemark placemark, PlacemarkMarkerOptions options) {
        if (context == null || placemark == null) {
            return null;
        }

        Drawable backing = getDrawable(context, "iconbacking");
        backing = tintDrawable(backing, (options != null) ? options.getIconColor() : placemark.getColor());
        return backing;
    }

    /**
     * Calculates the bitmap size, as well as the layout for the "title"
     */
    private void initLayouts(Context context) {
        // Backing and icon are built first because the sizes below read their intrinsic
        // dimensions. With no backing resource this returns before lw is set, so lw stays 0 and
        // the next getBitmap call tries again.
        backing = createIconBacking(context, placemark, options);
        icon = createIconDrawable(context, placemark, options);

        if (backing == null) {
            return;
        }

        DynamicLayout l = null;
        // Upper bound on the label width is three backing widths, raised to the widest word if
        // that is wider. With a 40 px backing the bound is 120, so a 200 px name whose widest word
        // is 90 px wraps at 120, while a 150 px word lifts the bound to 150.
        int iw = (int)Math.ceil(backing.getIntrinsicWidth() * 3f);
        final float EPSILON = 1f;

        String name = (getName() != null) ? getName() : "";
        int widestWordWidth = (int)Math.ceil(measureWidestWord(titlePaint, name) * EPSILON);
        int nameWidth = (int)Math.ceil(titlePaint.measureText(name));
        if (iw < widestWordWidth) {
            iw = widestWordWidth;
        }

        // the layout is never wider than the larger of three backings and the widest word
        if (nameWidth > iw) {
            nameWidth = iw;
        }

        // Both layouts share the text, width, centre alignment and the 0.8 spacing multiplier, so
        // the stroke lands exactly over the fill.
        l = new DynamicLayout(name, titlePaint, nameWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 0, false);
        outlineLayout = new DynamicLayout(name, titleOutline, nameWidth, Layout.Alignment.ALIGN_CENTER, 0.8f, 0, false);
        layout = l;

        // Bitmap width is the label width or the backing width, whichever is larger.
        lw = (outlineLayout.getWidth() < backing.getIntrinsicWidth()) ? backing.getIntrinsicWidth() : outlineLayout.getWidth();

        // on API 21 and below the font descent is added to the text height
        int add = 0;
        if (Build.VERSION.SDK_INT <= 21) {
            add += (int) Math.ceil(titleOutline.getFontMetrics().descent);
        }
        // With both text and icon, the label, backing and 1 dp are stacked, e.g. 30 + 40 + 1 dp.
        // With an icon but an empty name, the height is just the backing; with no icon, only the
        // text height counts.
        lh = outlineLayout.getHeight() + add;
        if (outlineLayout.getWidth() > 0 && icon != null) {
            int lh2 = (int)Math.ceil(backing.getIntrinsicHeight());
            lh = lh + lh2 + Dev.get().dpToPix(1);
        } else if (icon != null) {
            lh = backing.getIntrinsicHeight();
        }

        labelGap = Dev.get().dpToPix(1);
    }

    /**
     * Resolves a drawable by name in the app package, trying the mrs_ prefix before mr_, and
     * returns null when neither exists.
     */
    public static Drawable getDrawable(Context context, String name) {
        int identifier = context.getResources().getIdentifier("mrs_" + name, "drawable", context.getPackageName());

        if (identifier == 0) {
            // fall back to the mr_ prefix
            identifier = context.getResources().getIdentifier("mr_" + name, "drawable", context.getPackageName());
        }

        if (identifier == 0) {
            return null;
        }

        return context.getResources().getDrawable(identifier);
    }

    /**
     * Maps placemark types to the icon whose image they share; any other type looks up an icon
     * under its own name.
     */
    private static final HashMap<String, String> icon_aliases = new HashMap<>();
    static {
        icon_aliases.put("cafe", "restaurant");
        icon_aliases.put("cafeteria", "restaurant");
        icon_aliases.put("club", "bar");
        icon_aliases.put("customer_service", "information");
        icon_aliases.put("exhibit", "attraction");
    }
    /**
     * Both branches add icon_ before getDrawable adds its prefix, so type cafe tries
     * mrs_icon_restaurant and then mr_icon_restaurant.
     */
    public static Drawable getDrawableForIcon(Context context, String name) {
        if (icon_aliases.containsKey(name)) {
            return getDrawable(context, "icon_" + icon_aliases.get(name));
        }

        return getDrawable(context, "icon_" + name);
    }

    /**
     * Hidden placemarks never get a marker and named ones always do; otherwise a marker needs an
     * icon resource for the type. This check uses the type name directly, without icon_aliases.
     */
    public static boolean isDrawable(Context context, Placemark placemark) {
        if (placemark.isHideOnMap()) {
            return false;
        }

        if (!Strings.isNullOrEmpty(placemark.getName())) {
            return true;
        }

        if (context == null) {
            return false;
        }

        int identifier = context.getResources().getIdentifier("mrs_icon_" + placemark.getType(), "drawable", context.getPackageName());

        if (identifier == 0) {
            // fall back to the mr_ prefix
            identifier = context.getResources().getIdentifier("mr_icon_" + placemark.getType(), "drawable", context.getPackageName());
        }

        if (identifier == 0) {
            return false;
        }

        return true;
    }

    @Override
    public Bitmap getBitmap() {
        // Builds the layouts only while lw is 0; later calls reuse the cached sizes and layouts.
        if (lw == 0) {
            initLayouts(context);
        }

        Bitmap bitmap = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Centres the backing over the label: a 120 px label and a 40 px backing give ceil(60 -
        // 20) = 40.
        int backingLeft = 0;
        if (outlineLayout.getWidth() > 0) {
            backingLeft = (int)Math.ceil((outlineLayout.getWidth() / 2f) - (backing.getIntrinsicWidth() / 2f));
        }

        // adjust backingLeft and iconShim so they are both left justified
        int iconShim = 0;
        // A backing wider than the label gives a negative offset. For example, a 20 px label and a
        // 40 px backing give -10, so the backing goes at 0 and iconShim shifts the label 10 px
        // right to keep both centred.
        if (backingLeft < 0) {
            iconShim = Math.abs(backingLeft);
            backingLeft = 0;
        }
        if (backing != null && icon != null) {
            backing.setBounds(backingLeft, 0, backing.getIntrinsicWidth() + backingLeft, backing.getIntrinsicHeight());
            // Re-tints with the current options on every call, so a colour set after the first
            // build still shows.
            backing = tintDrawable(backing, (options != null) ? options.getIconColor() : placemark.getColor());
            backing.draw(canvas);

            // Centres the icon within the backing, rounding down through integer division.
            int left = (backing.getIntrinsicWidth() - icon.getIntrinsicWidth()) / 2;
            int top = (backing.getIntrinsicHeight() - icon.getIntrinsicHeight()) / 2;
            icon.setBounds(backingLeft + left, top, backingLeft + left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
            icon.draw(canvas);
        }

        if (layout.getWidth() > 0) {
            if (backing != null && icon != null) {
                // Moves the canvas down past the backing and the gap before the text is drawn;
                // without an icon the text starts at the top.
                canvas.translate(iconShim, backing.getIntrinsicHeight() + labelGap);
            }
            layout.draw(canvas);
            outlineLayout.draw(canvas);
        }

        return bitmap;
    }

    @Override
    public String getCalloutText() {
        // Falls back to the placemark's type name when the base callout text is null or empty.
        String result = super.getCalloutText();
        if (Strings.isNullOrEmpty(result)) {
            return placemark.getTypeName();
        }
        return result;
    }

    @Override
    public String getName() {
        // Prefers a name set on the marker itself and falls back to the placemark name, which may
        // still be null.
        String result = super.getName();
        if (result != null && result.length() != 0) {
            return result;
        }
        return placemark.getName();
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public PlacemarkMarkerOptions getPlacemarkMarkerOptions() {
        return options;
    }

    /**
     * Paint size and colour change at once, but after the first getBitmap the bitmap size and
     * layout width stay as first measured.
     */
    public void setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
        this.options = options;
        updatePaints();
    }

    /**
     * Requires a non-null context and placemark and starts from options derived from the
     * placemark; the setters below change that options object in place.
     */
    public static class Builder {
        private Context context;
        private Placemark placemark;
        private PlacemarkMarkerOptions options;

        public Builder(Context context, Placemark placemark) {
            if (context == null) {
                throw new UnsupportedOperationException("Must pass a non-null Context object to PlacemarkMarkerBuilder()");
            }
            if (placemark == null) {
                throw new UnsupportedOperationException("Must pass a non-null Placemark object to PlacemarkMarkerBuilder()");
            }
            this.context = context;
            this.placemark = placemark;
            options = PlacemarkMarkerOptions.fromPlacemark(placemark);
        }

        public PlacemarkMarker build() {
            return new PlacemarkMarker(context, placemark, options);
        }

        /**
         * After setPlacemarkMarkerOptions this modifies the object passed in, and after passing
         * null it throws NullPointerException.
         */
        public Builder setIconColor(int color) {
            options.setIconColor(color);
            return this;
        }

        public Builder setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
            this.options = options;
            return this;
        }

        public Builder setTextColor(int color) {
            options.setTextColor(color);
            return this;
        }

        public Builder setTextSize(float textSize) {
            options.setTextSize(textSize);
            return this;
        }

        /**
         * Stores the value after passing it through Dev.get().dpToPix, whereas setTextSize stores
         * its argument unchanged.
         */
        public Builder setTextSizeInDP(float textSizeInDP) {
            options.setTextSizeInDP(textSizeInDP);
            return this;
        }
    }
}
