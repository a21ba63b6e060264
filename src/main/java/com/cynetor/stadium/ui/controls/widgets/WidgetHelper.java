/*
 * Turns JSON widget descriptions into either list-adapter items or ready Android widget views,
 * chosen by the description's "type" string. create() maps a type to an Item subclass that stores
 * the JSON, envUrl, base size and listener; the adapter later asks that item for a view through
 * create(Context, OnClickListener) and for its view type through getType(). createWidget() first
 * lets the flavor service build the widget and uses its own type switch only when that returns
 * null, then fills the widget with setData. The remaining static helpers paint gradients and
 * background colors and center a widget over an action's clickable area.
 */
package com.cynetor.stadium.ui.controls.widgets;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.flavors.FlavorServiceImpl;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.shared.WidgetsListPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetHelper
{
    /**
     * Default base width and height, passed on by the overloads of create and createWidget that
     * take no size.
     */
    public static final double BASE_WIDTH = 320;
    public static final double BASE_HEIGHT = 568;

    /**
     * Same as the sized overload, with BASE_WIDTH and BASE_HEIGHT filled in.
     */
    public static ListViewAdapter.BaseDataType create(JSONObject data, String envUrl, Widget.ActionListener listener)
    {
        return create( BASE_WIDTH, BASE_HEIGHT, data, envUrl, listener);
    }

    /**
     * Returns null when data is null, has no "type", or the type matches none of the nine strings
     * below; matching is exact and case-sensitive, so "Image" gives null. Every branch passes the
     * same five arguments unchanged, so the items differ only in the view they later create and
     * the type number they report.
     */
    public static ListViewAdapter.BaseDataType create(double baseWidth, double baseHeight, JSONObject data, String envUrl,
                                      Widget.ActionListener listener)
    {
        ListViewAdapter.BaseDataType result = null;

        String type = null;
        if (data != null)
        {
            // Null is passed as the fallback, so a missing "type" key is meant to leave type null
            // and fall through to the null result.
            type = Utils.JSON.optString(data, "type", null);
        }

        if (type != null)
        {
            if (type.equals("image"))
            {
                result = new ImageItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("spacing"))
            {
                result = new SpaceItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("play"))
            {
                result = new PlayItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("command"))
            {
                result = new CommandItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("swiper"))
            {
                result = new SwiperItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("text"))
            {
                result = new TextItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("layer"))
            {
                result = new LayerItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("linear-layout"))
            {
                result = new LinearLayoutItem(data, envUrl, baseWidth, baseHeight, listener);
            }
            else if (type.equals("frame"))
            {
                result = new FrameItem(data, envUrl, baseWidth, baseHeight, listener);
            }
        }

        return result;
    }

    /**
     * Same as the sized overload, with BASE_WIDTH and BASE_HEIGHT as the base size.
     */
    public static Widget createWidget(Context ctx, JSONObject desc, String envUrl, Widget.ActionListener listener)
    {
        return createWidget( ctx, BASE_WIDTH, BASE_HEIGHT, desc, envUrl, listener);
    }

    /**
     * A non-null widget from the flavor service is returned as is, without setData or update here.
     * Otherwise the type switch mirrors create() but builds the view directly; an unknown or
     * missing type returns null.
     */
    public static Widget createWidget(Context ctx, double baseWidth, double baseHeight, JSONObject desc, String envUrl,
                                      Widget.ActionListener actionListener)
    {
        Widget result;

        result = FlavorServiceImpl.getInstance().createWidget(ctx, baseWidth, baseHeight, desc, envUrl, actionListener);
        if (result == null)
        {
            String type = null;
            if (desc != null)
            {
                type = Utils.JSON.optString(desc, "type", null);
            }

            result = null;
            if (type != null)
            {
                if (type.equals("image"))
                {
                    result = new Widget.ImageWidget(ctx);
                }
                else if (type.equals("spacing"))
                {
                    result = new Widget.SpaceWidget(ctx);
                }
                else if (type.equals("play"))
                {
                    result = new Widget.PlayWidget(ctx);
                }
                else if (type.equals("command"))
                {
                    result = new Widget.CommandWidget(ctx);
                }
                else if (type.equals("swiper"))
                {
                    result = new SwiperWidget(ctx);
                }
                else if (type.equals("text"))
                {
                    result = new Widget.TextWidget(ctx);
                }
                else if (type.equals("layer"))
                {
                    result = new Widget.LayerWidget(ctx);
                }
                else if (type.equals("linear-layout"))
                {
                    result = new LinearLayoutWidget(ctx);
                }
                else if (type.equals("frame"))
                {
                    result = new FrameWidget(ctx);
                }
            }

            // setData must run before update below, so an ImageWidget updates from the description
            // just set.
            if (result != null)
            {
                result.setData(desc, envUrl, baseWidth, baseHeight, actionListener);
            }

            // instanceof is false for null, so an unknown type skips this step without a separate
            // null check.
            if (result instanceof Widget.ImageWidget)
            {
                ((Widget.ImageWidget)result).update();
            }
        }

        return result;
    }

    /**
     * Only the first two entries of "colors" are used; with fewer than two entries both colors
     * stay 0. An orientation other than exactly "horizontal" or "vertical", including a missing
     * one, which optString turns into "", applies no gradient. Example:
     * {"orientation":"vertical","colors":[c1,c2]} calls setVerticalGradient with the parsed c1 and
     * c2.
     */
    public static void setGradient(View v, JSONObject desc)
    {
        String orientation = desc.optString("orientation");
        JSONArray colorsArray = desc.optJSONArray("colors");
        int color1 = 0, color2 = 0;

        if (colorsArray.length() > 1)
        {
            try
            {
                // Entries are cast to String and parsed by Utils.Colors.getColor. A JSONException
                // is printed and not rethrown, and the gradient is still applied with whatever
                // colors were set.
                color1 = Utils.Colors.getColor( (String)colorsArray.get(0) );
                color2 = Utils.Colors.getColor( (String)colorsArray.get(1) );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (orientation.equals("horizontal"))
        {
            Drawables.setHorizontalGradient(v, color1, color2);
        }
        else if (orientation.equals("vertical"))
        {
            Drawables.setVerticalGradient(v, color1, color2);
        }
    }

    /**
     * A null desc leaves the view's background untouched; otherwise the "color" string, or "" when
     * the key is missing, is handed to getColor.
     */
    public static void setBack(View v, JSONObject desc)
    {
        if (desc != null)
        {
            int color = Utils.Colors.getColor( desc.optString("color") );
            v.setBackgroundColor(color);
        }
    }

    /**
     * Centers the widget on the action's clickable view at its natural size. measure(0, 0) passes
     * UNSPECIFIED specs of size 0, so the widget reports the size it wants. The clickable view's
     * edges are in its parent's coordinates and are given to widget.layout unchanged. Example:
     * view left 100, right 200, top 50, bottom 90 gives center (150, 70); a 60x20 widget is laid
     * out at left 120, top 60, right 180, bottom 80. Integer halving drops a pixel on odd sizes. A
     * null action or clickable view leaves the widget as it is.
     */
    public static void fitWidgetToAction(Widget widget, Widget.WidgetAction action)
    {
        if (action != null)
        {
            View wActionView = action.getClickableAreaView();
            if (wActionView != null)
            {
                widget.measure(0, 0);

                int widgetHeight = widget.getMeasuredHeight();
                int widgetWidth = widget.getMeasuredWidth();

                int w2 = wActionView.getRight() - wActionView.getLeft();
                int h2 = wActionView.getBottom() - wActionView.getTop();

                int centerX = wActionView.getLeft() + w2/2;
                int centerY = wActionView.getBottom() - h2/2;

                int left = centerX - widgetWidth/2;
                int right = left + widgetWidth;
                int top = centerY - widgetHeight/2;
                int bottom = top + widgetHeight;

                widget.layout(left, top, right, bottom);
            }
        }
    }

    /**
     * Holds the constructor arguments as public, mutable fields for the list adapter. The
     * subclasses' create methods pass only the Context to the new view; neither these fields nor
     * the given click listener go to the view there.
     */
    public static abstract class Item extends ListViewAdapter.BaseDataType
    {
        public JSONObject data;
        public String envUrl;
        public double baseWidth, baseHeight;
        public Widget.ActionListener listener;

        public Item(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            this.data = data;
            this.envUrl = envUrl;
            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
            this.listener = listener;
        }
    }
    /**
     * Item for "spacing"; it only picks the space view and its type number.
     */
    public static class SpaceItem extends Item
    {
        public SpaceItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new Widget.SpaceWidget(ctx);
        }

        @Override
        public int getType()
        {
            // Each Item subclass returns a different CommonWidgetItem constant, matching the view
            // class its create method builds.
            return WidgetsListPanel.CommonWidgetItem.SPACE.getNumber();
        }
    }
    public static class ImageItem extends Item
    {
        public ImageItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        /**
         * Prefers "webpurl" over "url". A value longer than four characters that starts with
         * neither "http:" nor "https:" (case ignored) gets envUrl prepended. Shorter values are
         * returned unchanged. Returns null when neither key is present.
         */
        public String getImageUrl()
        {
            // "webpurl" is checked first; when that key is present, "url" is never read, even if
            // the webpurl value is short.
            String url = Utils.JSON.optString(data, "webpurl", null);
            if (url != null)
            {
                if (url.length() > 4)
                {
                    // length > 4 makes substring(0, 5) safe. On a five-character value
                    // regionMatches with six characters returns false instead of throwing.
                    // Example: "img/a.png" becomes envUrl + "img/a.png", while "HTTP:x" is kept as
                    // is.
                    if (url.substring(0, 5).compareToIgnoreCase("http:") != 0
                            && !url.regionMatches(true, 0, "https:", 0, 6))
                    {
                        url = envUrl + url;
                    }
                }
            }
            else
            {
                // Same rule as above, applied to "url" when "webpurl" is absent.
                url = Utils.JSON.optString(data, "url", null);
                if (url != null)
                {
                    if (url.length() > 4)
                    {
                        if (url.substring(0, 5).compareToIgnoreCase("http:") != 0
                                && !url.regionMatches(true, 0, "https:", 0, 6))
                        {
                            url = envUrl + url;
                        }
                    }
                }
            }
            return url;
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new Widget.ImageWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.IMAGE.getNumber();
        }
    }
    /**
     * Extends ImageItem, so it inherits getImageUrl and the stored image data; only the view class
     * and type number change.
     */
    public static class PlayItem extends ImageItem
    {
        public boolean m_CanPlay;

        public PlayItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);

        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new Widget.PlayWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.PLAY.getNumber();
        }
    }
    /**
     * Item for "command"; it builds a CommandWidget and reports COMMAND.
     */
    public static class CommandItem extends Item
    {
        public CommandItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new Widget.CommandWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.COMMAND.getNumber();
        }
    }
    /**
     * Item for "swiper"; its view is the standalone SwiperWidget, not a Widget inner class.
     */
    public static class SwiperItem extends Item
    {
        public SwiperItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new SwiperWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.SWIPER.getNumber();
        }
    }
    /**
     * Item for "text"; it builds a TextWidget and reports TEXT.
     */
    public static class TextItem extends Item
    {
        public TextItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new Widget.TextWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.TEXT.getNumber();
        }
    }
    /**
     * Item for "layer"; it builds a LayerWidget and reports LAYER.
     */
    public static class LayerItem extends Item
    {
        public LayerItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new Widget.LayerWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.LAYER.getNumber();
        }
    }
    /**
     * Item for "linear-layout", the only hyphenated type string in both switches above.
     */
    public static class LinearLayoutItem extends Item
    {
        public LinearLayoutItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new LinearLayoutWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.LINEAR_LAYOUT.getNumber();
        }
    }
    /**
     * Item for "frame", the last type both switches check.
     */
    public static class FrameItem extends Item
    {
        public FrameItem(JSONObject data, String envUrl, double baseWidth, double baseHeight, Widget.ActionListener listener)
        {
            super(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public ListViewAdapter.ListItemInterface create(Context ctx, View.OnClickListener listener)
        {
            return new FrameWidget(ctx);
        }

        @Override
        public int getType()
        {
            return WidgetsListPanel.CommonWidgetItem.FRAME.getNumber();
        }
    }
}
