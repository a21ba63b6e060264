/*
 * Builds Android view widgets from JSON descriptions, sizing them against a design canvas and
 * placing tappable action areas over them. setData clears earlier state, then reads position,
 * size, gutters, back panel and actions, and only then attaches the listener to the action views.
 * onMeasure scales the widget from those values. doLayout places the action areas and any progress
 * bar, insets the frame by the gutters and hands it to layoutInFrame, which the nested subclasses
 * override to place their content (image, play overlay, text, command row, colored layer or empty
 * space). Subclasses that serve as list items are re-filled through update(item), and
 * applyMetaData puts runtime map values into their text or image.
 */
package com.cynetor.stadium.ui.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends BaseView
{
    /**
     * Zero means unused; otherwise m_SizeRatioW multiplies the measured height to give the width,
     * and m_SizeRatioH multiplies the measured width to give the height.
     */
    private double m_SizeRatioW, m_SizeRatioH;
    /**
     * Sizes in design units, scaled in onMeasure by parentW/baseWidth and parentH/baseHeight; zero
     * means unused, and when set they win over the ratios.
     */
    protected double m_SizeWidth, m_SizeHeight;
    /**
     * Fractions of the widget's own width and height inset on each side in doLayout, so 0.05
     * removes 10% of the width in total.
     */
    protected double m_GutterX, m_GutterY;
    /**
     * Design canvas size that sizes, positions and action rects are expressed against; clearData
     * sets it to zero until setData supplies it again.
     */
    protected double baseWidth, baseHeight;
    /**
     * Reference size that design sizes scale to; setData sets it to the screen size, and
     * setParentSize can replace it afterwards.
     */
    protected double parentW, parentH;

    /**
     * Only subclasses that create this view get a back panel; the styling fields below are not
     * reset by clearData, so values from an earlier setData carry over when new data omits them.
     */
    protected View m_BackView;
    protected int m_BackColor = 0xFFFFFFFF;	// white
    protected int m_Radius = 5;
    protected int m_Rounding = RoundedCornerControl.Rounding.NONE;

    protected ActionListener actionListener;
    protected String m_EnvUrl;

    /**
     * -1 marks a position that the data did not give.
     */
    private int xPos = -1, yPos = -1;

    /**
     * Each action owns a clickable view that addAction creates and clearData removes from this
     * layout.
     */
    protected ArrayList<WidgetAction> m_Actions = new ArrayList<WidgetAction>();

    /**
     * Filled by the image and text subclasses from their meta keys and read by their
     * applyMetaData.
     */
    public JSONObject metaData;

    /**
     * Sub-widgets that clearSubWidgets removes from this view group before emptying the list.
     */
    protected ArrayList<Widget> widgets = new ArrayList<Widget>();
    protected ProgressBar progressBar;

    public interface ActionListener
    {
        /**
         * Fired from a tapped clickable area, with this widget and the action that owns that area.
         */
        void onAction(Widget widget, WidgetAction action);
    }

    public Widget(Context context)
    {
        super(context);
    }

    /**
     * Steps run in a fixed order: clearData must come first so views from earlier data are
     * removed, and the listener must come last because setActionListener only wires actions that
     * already exist. Each setData resets parentW and parentH to the screen size, which undoes any
     * earlier setParentSize.
     */
    public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener)
    {
        clearData();

        m_EnvUrl = envUrl;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        parentW = Screen.width();
        parentH = Screen.height();

        setPosition(data);
        setSize(data);
        setGutter(data);
        setBackPanel(data);
        setActions(data);

        setActionListener(listener);
    }

    /**
     * Returns the widget to an unconfigured state so a recycled view can be filled again; action
     * views and sub-widgets are removed from the layout, not just forgotten. Back styling,
     * metaData and progressBar are left as they are.
     */
    public void clearData()
    {
        m_EnvUrl = null;
        baseHeight = baseWidth = 0;

        m_SizeRatioH = m_SizeRatioW = 0;
        m_SizeWidth = m_SizeHeight = 0;
        xPos = yPos = -1;
        parentW = parentH = 0;
        m_GutterX = m_GutterY = 0;

        int actionCount = m_Actions.size();
        if (actionCount > 0)
        {
            for (WidgetAction action : m_Actions)
            {
                View clickable = action.m_ClickableAreaView;
                if (clickable != null)
                {
                    this.removeView(clickable);
                }
            }
        }
        // The list is cleared only after each clickable view has been removed, since the list is
        // the only reference to those views here.
        m_Actions.clear();

        clearSubWidgets();

        actionListener = null;
    }

    protected void clearSubWidgets()
    {
        for (Widget widget : widgets)
        {
            removeView(widget);
        }

        widgets.clear();
    }

    /**
     * A missing "pos" object, or a missing "x" or "y" inside it, leaves the -1 that clearData set.
     */
    private void setPosition(JSONObject data)
    {
        if (data != null)
        {
            try
            {
                JSONObject pos = data.optJSONObject("pos");
                if (pos != null)
                {
                    xPos = Utils.JSON.optInt(pos, "x", -1);
                    yPos = Utils.JSON.optInt(pos, "y", -1);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * "size-ratio" and "size" are read independently; a missing "w" or "h" inside either gives 0,
     * which onMeasure treats as "keep the measured value".
     */
    private void setSize(JSONObject data )
    {
        try
        {
            JSONObject ratios = data.optJSONObject("size-ratio");
            if (ratios != null)
            {
                m_SizeRatioW = Utils.JSON.optDouble(ratios, "w", 0);
                m_SizeRatioH = Utils.JSON.optDouble(ratios, "h", 0);
            }

            JSONObject sizes = data.optJSONObject("size");
            if (sizes != null)
            {
                m_SizeWidth = Utils.JSON.optDouble(sizes, "w", 0);
                m_SizeHeight = Utils.JSON.optDouble(sizes, "h", 0);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The gutter uses the keys "w" and "h" for the horizontal and vertical fractions.
     */
    private void setGutter(JSONObject data)
    {
        try
        {
            JSONObject gutter = data.optJSONObject("gutter-ratio");
            if (gutter != null)
            {
                m_GutterX = Utils.JSON.optDouble(gutter, "w", 0);
                m_GutterY = Utils.JSON.optDouble(gutter, "h", 0);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Has no effect on widgets without a back view.
     */
    private void setBackPanel(JSONObject data)
    {
        if (m_BackView != null)
        {
            if (data != null)
            {
                if (data.has("back"))
                {
                    try
                    {
                        JSONObject backData = data.getJSONObject("back");
                        if (backData.has("color"))
                        {
                            String colorStr = backData.optString("color");
                            try
                            {
                                // If the color string does not parse, the previous m_BackColor
                                // stays.
                                m_BackColor = Color.parseColor(colorStr);
                            }
                            catch (Exception ex)
                            {

                            }

                        }
                        if (backData.has("radius"))
                        {
                            // If "radius" is not an int, the outer catch skips the "corners" read
                            // as well.
                            m_Radius = backData.getInt("radius");
                        }
                        if (backData.has("corners"))
                        {
                            m_Rounding = backData.getInt("corners");
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }

            // Runs even when there is no "back" key, so the panel always shows the currently
            // stored color, radius and rounding.
            Drawables.setRounded(m_BackView, m_BackColor, m_Radius, m_Rounding);
        }
    }

    /**
     * A single "action" object is added before the "actions" array is read, so a failure while
     * reading the array leaves that action in place.
     */
    private void setActions(JSONObject data)
    {
        try
        {
            // single action
            JSONObject actionData = data.optJSONObject("action");
            if (actionData != null)
            {
                addAction(actionData);
            }

            // multiple actions
            JSONArray actionsData = data.optJSONArray("actions");
            for (int i = 0; i < actionsData.length(); i++)
            {
                JSONObject actionObj = (JSONObject) actionsData.get(i);
                if (actionObj != null)
                {
                    addAction(actionObj);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The name comes from "name", with "action" as the fallback key; each action gets its own
     * clickable layer view, which layoutAction positions later.
     */
    private void addAction(JSONObject actionData)
    {
        WidgetAction newAction = new WidgetAction(actionData);
        if (newAction != null &&  newAction.m_Name == null)
        {
            try
            {
                newAction.m_Name = Utils.JSON.optString(actionData, "action", null);
            }
            catch (Exception ex)
            {

            }
        }
        if (newAction != null)
        {
            newAction.m_ClickableAreaView = Utils.Layer.create(this);
            m_Actions.add(newAction);
        }
    }

    /**
     * Each click handler calls the listener passed here, not the field. Calling this again
     * replaces the handlers on the existing areas, and actions added later get no handler until it
     * is called again.
     */
    public void setActionListener(final ActionListener listener)
    {
        actionListener = listener;

        int actionCount = m_Actions.size();
        if (actionCount > 0)
        {
            for (final WidgetAction action : m_Actions)
            {
                View clickable = action.m_ClickableAreaView;
                if (clickable != null)
                {
                    clickable.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            listener.onAction(Widget.this, action);
                        }
                    });
                }
            }
        }
    }

    public double getSizeRatioH()
    {
        return m_SizeRatioH;
    }

    public double getSizeRatioW()
    {
        return m_SizeRatioW;
    }

    /**
     * Starts from the base measurement and applies overrides in order: ratios first, then explicit
     * sizes, which replace them. Example: a measured height of 200 with m_SizeRatioW 1.5 gives a
     * width of 300. With parentW 1080, m_SizeWidth 300 and baseWidth 1200, the width becomes 1080
     * * 0.25 = 270 whatever the ratio gave. Each ratio uses the other dimension as first measured,
     * not as already adjusted.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        super.onMeasure(widthSpec, heightSpec);

        int w = super.getMeasuredWidth();
        int h = super.getMeasuredHeight();

        int resultW = w, resultH = h;

        if (m_SizeRatioW != 0)
        {
            resultW = (int) (h * m_SizeRatioW);
        }
        if (m_SizeRatioH != 0)
        {
            resultH = (int) (w * m_SizeRatioH);
        }
        if (m_SizeWidth != 0)
        {
            resultW = (int) (parentW * (m_SizeWidth / baseWidth));
        }
        if (m_SizeHeight != 0)
        {
            resultH = (int) (parentH * (m_SizeHeight / baseHeight));
        }

        super.setMeasuredDimension(resultW, resultH);
    }

    /**
     * Action areas get the full widget size; only the progress bar and the subclass content are
     * confined to the gutter-inset frame.
     */
    @Override
    protected void doLayout(int w, int h)
    {
        int actionCount = m_Actions.size();
        if (actionCount > 0)
        {
            for (WidgetAction action : m_Actions)
            {
                layoutAction(action, w, h);
            }
        }

        // Example: w = 400 and m_GutterX = 0.05 give gx = 20, frameX = 20 and frameW = 360.
        int gx = (int) (w * m_GutterX), gy = (int) (h * m_GutterY);
        int frameX = gx, frameY = gy, frameW = w - (gx * 2), frameH = h - (gy * 2);

        if (progressBar != null)
        {
            progressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int mw = progressBar.getMeasuredWidth(), mh = progressBar.getMeasuredHeight();

            // The progress bar is drawn at 1.5 times its natural size and centred in the frame; a
            // natural 32x32 becomes 48x48.
            mw = mw * 3 /2;
            mh = mh * 3 /2;

            int pbx = frameX + (frameW - mw) /2;
            int pby = frameY + (frameH - mh) /2;
            progressBar.layout(pbx, pby, pbx + mw, pby +mh);
        }

        layoutInFrame(frameX, frameY, frameW, frameH);
    }

    /**
     * With both "rect" and "base-size", the area is scaled from the design rect to the current
     * size: rect x 100, w 200 on a base width of 1000 inside a 500 px wide widget gives ax = 50
     * and aw = 100. Without them the area covers the whole widget.
     */
    private void layoutAction(WidgetAction action, int w, int h)
    {
        if (action != null)
        {
            JSONObject rect = action.m_Rect;
            JSONObject baseSize = action.m_BaseSize;
            if (rect != null && baseSize != null)
            {
                int aw = (int) (action.getWRatio() * w), ah = (int) (action.getHRatio() * h);
                int ax = (int) (action.getXRatio() * w), ay = (int) (action.getYRatio() * h);
                action.m_ClickableAreaView.layout(ax, ay, ax + aw, ay + ah);
            }
            else
            {
                action.m_ClickableAreaView.layout(0, 0, w, h);
            }
        }
    }

    /**
     * Hook for subclasses to place their content inside the gutter-inset frame; the base widget
     * has no content.
     */
    protected void layoutInFrame(int x, int y, int w, int h)
    {
    }

    /**
     * Lifecycle and refresh hooks with empty bodies in the base class.
     */
    public void activate()
    {
    }

    public void deactivate()
    {
    }

    public void update()
    {
    }

    /**
     * Returns the first action whose name equals the given one, or null when none matches; actions
     * without a name never match.
     */
    protected WidgetAction getAction(String name)
    {
        if (m_Actions != null)
        {
            for (WidgetAction wa : m_Actions)
            {
                if (wa.m_Name != null && wa.m_Name.equals(name))
                {
                    return wa;
                }
            }
        }

        return null;
    }

    /**
     * Empty in the base class; the image, text and command subclasses override it.
     */
    public void applyMetaData(Map<String, Object> map)
    {
    }

    /**
     * Position as a fraction of the design canvas: xPos 300 on baseWidth 1200 gives 0.25. An unset
     * position (-1) gives a negative value.
     */
    public double getXPosRatio()
    {
        return (double) xPos / baseWidth;
    }

    public double getYPosRatio()
    {
        return (double) yPos / baseHeight;
    }

    /**
     * Shows a single image filling the gutter-inset frame, loaded from a URL that is resolved
     * against the environment URL.
     */
    public static class ImageWidget extends Widget implements ListViewAdapter.ListItemInterface
    {
        protected String m_Url, m_RetryUrl;
        protected ImageControl m_ImageControl;

        public ImageWidget(Context context)
        {
            super(context);

            m_ImageControl = new ImageControl(context);
            addView(m_ImageControl);
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            m_ImageControl.layout(x, y, x + w, y + h);
        }

        /**
         * "meta-url" takes priority, and "meta-image" is read only when it is absent. The scale
         * type is set on every call, so the image always stretches to the frame.
         */
        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            if (data != null)
            {
                this.metaData = data.optJSONObject("meta-url");
                if (this.metaData == null)
                    this.metaData = data.optJSONObject("meta-image");
            }

            m_Url = validateUrl(Utils.JSON.optString(data, "url", null));
            // The retry URL starts out equal to the main URL; update(String) changes only m_Url
            // afterwards.
            m_RetryUrl = m_Url;

            m_ImageControl.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        protected String validateUrl(String url)
        {
            // URLs that start with neither "http:" nor "https:", compared ignoring case, get
            // m_EnvUrl prepended with no separator added. Strings of four characters or fewer pass
            // through unchanged.
            if (url != null && url.length() > 4 && url.substring(0, 5).compareToIgnoreCase("http:") != 0
                    && !url.regionMatches(true, 0, "https:", 0, 6))
            {
                url = m_EnvUrl + url;
            }

            return url;
        }

        /**
         * If the base sizing gives a zero width or height, the image control's own measurement
         * under the incoming specs is used instead. Then the control is measured exactly at the
         * final size so that layoutInFrame gets matching bounds.
         */
        @Override
        protected void onMeasure(int widthSpec,
                                 int heightSpec)
        {
            super.onMeasure(widthSpec, heightSpec);

            int w = super.getMeasuredWidth();
            int h = super.getMeasuredHeight();

            if (w == 0 || h == 0)
            {
                m_ImageControl.measure(widthSpec, heightSpec);
                w = m_ImageControl.getMeasuredWidth();
                h = m_ImageControl.getMeasuredHeight();
            }

            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                   MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            super.setMeasuredDimension(w, h);
        }

        @Override
        public void applyMetaData(Map<String, Object> map)
        {
            if (metaData != null && map != null)
            {
                try
                {
                    String key = metaData.optString("@key");
                    if (key != null && map.containsKey(key))
                    {
                        useKey(map);
                    }
                    else
                    {
                        useDefault(map);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Only a Bitmap value is applied; a value of any other type is ignored.
         */
        private void useKey(Map<String, Object> map) throws JSONException
        {
            String key = metaData.optString("@key");
            Object value = map.get(key);

            if (value != null && ((value instanceof Bitmap)))
            {
                m_ImageControl.setBitmap((Bitmap) value);
            }
        }

        /**
         * Each parameter name in "params" is looked up in the map and, if present, loaded; with
         * several present values, each one starts a new load in turn.
         */
        private void useDefault(Map<String, Object> map) throws JSONException
        {
            JSONObject def = metaData.optJSONObject("@default");
            JSONArray params = def.optJSONArray("params");
            String text = def.optString("text");
            if (text != null)
            {
                for (int i = 0; i < params.length(); i++)
                {
                    String currentParam = null;
                    try
                    {
                        currentParam = (String) params.get(i);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // A map value that is not a String throws here, and applyMetaData catches it.
                    String value = (String) map.get(currentParam);

                    if (value != null)
                    {
                        Configs.Config cfg = Configs.getInstance().getConfig();
                        if (cfg != null)
                        {
                            String img = value;
                            if (img != null)
                            {
                                // relative image paths are resolved against the content base url
                                if ((img.startsWith("http:") || img.startsWith("https:")) && img.indexOf("/") >= 0)
                                {
                                }
                                else
                                {
                                    // Values starting with neither "http:" nor "https:" are treated as relative and
                                    // joined to the content base URL.
                                    img = cfg.getContentBaseUrl() + img;
                                }
                                m_ImageControl.update(img);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public View getView()
        {
            return this;
        }

        @Override
        public void update()
        {
            // Loads m_Url with up to 3 retries; the failure path uses m_RetryUrl.
            if (m_ImageControl != null && m_Url != null)
            {
                m_ImageControl.setRetryCount(3);
                m_ImageControl.setRetryWaitTime(10);
                m_ImageControl.update(m_Url, m_RetryUrl);
            }
        }

        /**
         * Only the main URL changes; m_RetryUrl keeps the value set by setData.
         */
        public void update(String url)
        {
            m_Url = url;
            update();
        }

        /**
         * Re-fills the widget from an ImageItem, starts the image load and lays out again; items
         * of any other type are ignored.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType item)
        {
            if (item != null && ((item instanceof WidgetHelper.ImageItem)))
            {
                WidgetHelper.ImageItem imageItem = (WidgetHelper.ImageItem) item;
                m_EnvUrl = imageItem.envUrl;
                setData(imageItem.data, imageItem.envUrl, imageItem.baseWidth, imageItem.baseHeight,
                        imageItem.listener);
                m_ImageControl.setRetryCount(3);
                m_ImageControl.setRetryWaitTime(10);

                m_ImageControl.update(m_Url, m_RetryUrl);

                doLayout();
            }
        }
    }

    /**
     * An image widget with a play icon centred over the area of its first action, shown or hidden
     * per list item.
     */
    public static class PlayWidget extends ImageWidget
    {
        private ImageView m_PlayImage;

        public PlayWidget(Context context)
        {
            super(context);
            // The icon view is created in the constructor, so it exists even before any data
            // arrives.
            m_PlayImage = Utils.Icon.create(this, R.drawable.video_play_button_b_64x64, ImageView.ScaleType.FIT_CENTER);

        }

        @Override
        protected void doLayout(int w, int h)
        {
            // Runs after the base layout so that the first action's clickable area already has its
            // final bounds.
            super.doLayout(w, h);

            if (m_Actions.size() > 0)
            {
                WidgetAction action = m_Actions.get(0);
                if (action != null && action.m_ClickableAreaView != null)
                {
                    View clickable = action.m_ClickableAreaView;
                    int x = clickable.getLeft(), y = clickable.getTop();
                    int w1 = clickable.getRight() - x, h1 = clickable.getBottom() - y;
                    m_PlayImage.measure(MeasureSpec.makeMeasureSpec(w1, MeasureSpec.AT_MOST),
                                        MeasureSpec.makeMeasureSpec(h1, MeasureSpec.AT_MOST));

                    int imageW = m_PlayImage.getMeasuredWidth();
                    int imageH = m_PlayImage.getMeasuredHeight();

                    // Example: a 400x300 area at (0,0) with a 64x64 icon places the icon at
                    // (168,118).
                    x += (w1 / 2) - (imageW / 2);
                    y += (h1 / 2) - (imageH / 2);

                    m_PlayImage.layout(x, y, x + imageW, y + imageH);
                }
            }
        }

        /**
         * The base update handles the image data; a PlayItem's m_CanPlay then shows or hides both
         * the icon and the first action's tap area. GONE removes that area from hit-testing.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType item)
        {
            super.update(item);

            if (item != null && ((item instanceof WidgetHelper.PlayItem)))
            {
                WidgetHelper.PlayItem playItem = (WidgetHelper.PlayItem) item;
                m_PlayImage.setVisibility(playItem.m_CanPlay ? View.VISIBLE : View.GONE);

                if (m_Actions.size() > 0)
                {
                    WidgetAction action = m_Actions.get(0);
                    View clickable = action.m_ClickableAreaView;
                    if (clickable != null)
                    {
                        clickable.setVisibility(playItem.m_CanPlay ? View.VISIBLE : View.GONE);
                    }
                }

                doLayout();
            }
        }
    }

    /**
     * A single text label whose text, font, color, line count and alignment come from JSON, with
     * meta templates filled from a runtime map.
     */
    public static class TextWidget extends Widget implements ListViewAdapter.ListItemInterface
    {
        private TextView titleView;
        /**
         * Scales the JSON font size before it is applied.
         */
        private final static double FONT_RATIO = 1.3;

        public TextWidget(Context context)
        {
            super(context);

            titleView = Utils.Label.create(this, "", 20, Color.BLACK, 6);
        }

        /**
         * The first measure under the incoming specs sets w and h; the gutter re-measures only
         * change the label's own measured size. Explicit sizes then override: with an unspecified
         * width (pw 0) and a screen width of 1080, m_SizeWidth 540 on baseWidth 1080 gives tw =
         * 540. The label is then measured exactly 540 wide with an unconstrained height to find h.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            int pw = MeasureSpec.getSize(widthSpec), ph = MeasureSpec.getSize(heightSpec);

            titleView.measure(widthSpec, heightSpec);
            int	w = titleView.getMeasuredWidth(), h = titleView.getMeasuredHeight();

            int gx = (int) (pw * m_GutterX), gy = (int) (ph * m_GutterY);

            if (m_GutterX != 0)
            {
                titleView.measure(MeasureSpec.makeMeasureSpec(w - (gx * 2), MeasureSpec.EXACTLY), heightSpec);
            }
            if (m_GutterY != 0)
            {
                titleView.measure(widthSpec, MeasureSpec.makeMeasureSpec(h - (gy * 2), MeasureSpec.EXACTLY));
            }
            if (m_GutterX != 0 && m_GutterY != 0)
            {
                titleView.measure(MeasureSpec.makeMeasureSpec(w - (gx * 2), MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(h - (gy * 2), MeasureSpec.EXACTLY));
            }

            int tw = 0, th = 0;
            if (m_SizeWidth != 0)
            {
                tw = (int) ((pw > 0 ? pw : Screen.width()) * (m_SizeWidth / baseWidth));
            }
            if (m_SizeHeight != 0)
            {
                th = (int) ((ph > 0 ? ph : Screen.height()) * (m_SizeHeight / baseHeight));
            }

            if (tw != 0 && th == 0)
            {
                w = tw;
                // A spec of 0 is UNSPECIFIED with size 0, so the height follows the text wrapped
                // at width w.
                titleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
                h = titleView.getMeasuredHeight();
            }
            if (tw == 0 && th != 0)
            {
                h = th;
                titleView.measure(0, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                w = titleView.getMeasuredWidth();
            }
            if (tw != 0 && th != 0)
            {
                w = tw;
                h = th;

                titleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }


            setMeasuredDimension(w, h);
        }

        /**
         * The frame size is ignored; the label is placed at the frame origin at its own measured
         * size.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            w = titleView.getMeasuredWidth();
            h = titleView.getMeasuredHeight();

            titleView.layout(x, y, x + w, y + h);
        }

        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            // Runs after the base setData, so metaData for this widget comes only from
            // "meta-text".
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            if (data == null)
                data = new JSONObject();
            this.metaData = data.optJSONObject("meta-text");

            String text = data.optString("text");
            String textAndroid = data.optString("text_android");
            // A non-empty "text_android" takes priority over "text".
            titleView.setText(textAndroid == null || "".equals(textAndroid) ? text : textAndroid);

            JSONObject font = data.optJSONObject("font");
            if (font != null)
            {
                if (font.has("size"))
                {
                    int fontSize = font.optInt("size");
                    // The compound assignment truncates back to int: a size of 15 becomes 19, not
                    // 19.5.
                    fontSize *= FONT_RATIO;
                    Utils.Label.setTextSize(titleView, fontSize);
                }
                if (font.has("weight"))
                {
                    String weight = font.optString("weight");
                    Utils.Label.setFontStyle(titleView, weight);
                }
            }

            // A missing key gives an empty string, which fails to parse, so the text color from an
            // earlier setData stays.
            String colorStr = data.optString("color");
            if (colorStr != null)
            {
                try
                {
                    int color = Color.parseColor(colorStr);
                    titleView.setTextColor(color);
                }
                catch (Exception ex)
                {

                }
            }

            // Any count other than 1 turns on multi-line; the line limit is set only for counts
            // above 1, so 0 or a negative count gives multi-line with no limit set here.
            int ln = 1;
            if (data.has("line-count"))
            {
                ln = data.optInt("line-count");
            }

            Utils.Label.setMultiline(titleView, ln != 1);

            if (ln > 1)
            {
                titleView.setMaxLines(ln);
            }

            // Missing or unrecognised values fall back to CENTER.
            String align = data.optString("align");
            if (align != null)
            {
                int alignment = Gravity.CENTER;
                if (align.equals("left"))
                {
                    alignment = Gravity.LEFT;
                }
                else if (align.equals("center"))
                {
                    alignment = Gravity.CENTER;
                }
                else if (align.equals("right"))
                {
                    alignment = Gravity.RIGHT;
                }

                titleView.setGravity(alignment);
            }
        }

        //------------------------------------------------------------------------------------------
        // Text
        //------------------------------------------------------------------------------------------
        public void setText(String text)
        {
            titleView.setText(text);
        }

        @Override
        public void applyMetaData(Map<String, Object> map)
        {
            if (metaData != null && map != null)
            {
                try
                {
                    String key = metaData.optString("@key");
                    if (key != null && map.containsKey(key))
                    {
                        useKeyText(map);
                    }
                    else
                    {
                        useDefaultText(map);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        private void useKeyText(Map<String, Object> map) throws JSONException
        {
            String key = metaData.optString("@key");
            String value = (String) map.get(key);

            JSONObject valueObject = metaData.optJSONObject(value);
            if (valueObject != null)
            {
                String str = valueObject.optString("text");
                if (str == null || str.equals("null"))
                {
                    str = null;
                }

                setText(str);
            }
            else
            {
                useDefaultText(map);
            }
        }

        /**
         * Placeholders are numbered from 1 in "params" order: text "%1 vs %2" with params
         * ["home","away"] and map home → "A", away → "B" gives "A vs B". A parameter missing from
         * the map leaves its placeholder as it is.
         */
        private void useDefaultText(Map<String, Object> map) throws JSONException
        {
            JSONObject def = metaData.optJSONObject("@default");
            JSONArray params = def.optJSONArray("params");
            String text = def.optString("text");
            if (text != null)
            {
                for (int i = 0; i < params.length(); i++)
                {
                    String currentParam = (String) params.get(i);

                    String value = (String) map.get(currentParam);
                    if (value != null)
                    {
                        text = text.replace("%" + (i + 1), value);
                    }
                }
            }


            setText(text);
        }

        @Override
        public View getView()
        {
            return this;
        }

        /**
         * Re-fills from a TextItem; items of any other type are ignored.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType item)
        {
            if (item != null && ((item instanceof WidgetHelper.TextItem)))
            {
                WidgetHelper.TextItem textItem = (WidgetHelper.TextItem) item;
                setData(textItem.data, textItem.envUrl, textItem.baseWidth, textItem.baseHeight, textItem.listener);
            }
        }
    }

    /**
     * A row with a back panel, an optional left icon, a title, an optional detail line and an
     * optional right icon.
     */
    public static class CommandWidget extends Widget implements ListViewAdapter.ListItemInterface
    {
        protected ImageWidget leftIconView;
        protected TextWidget titleView;
        protected TextView detailView;
        protected ImageWidget rightIconView;

        public CommandWidget(Context context)
        {
            super(context);

            m_BackView = Utils.Layer.create(this);

            leftIconView = new ImageWidget(context);
            addView(leftIconView);
            titleView = new TextWidget(context);
            addView(titleView);
            // The detail is a plain label, not a widget, so applyMetaData does not reach it.
            detailView = Utils.Label.create(this, "", 18, 0xFF777777, 6);
            rightIconView = new ImageWidget(context);
            addView(rightIconView);
        }

        /**
         * The back panel fills the frame; the content is laid out left to right inside horizontal
         * gutters, and the text block is centred vertically.
         */
        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            m_BackView.layout(x, y, x + w, y + h);

            // Without a frame inset, the gutter is 2% of the width: w 500 gives 10, so cx = 10 and
            // cw = 480.
            int gutterX = (x == 0 ? (int) (w * 0.02) : x);

            int cx = x + gutterX, cw = w - (gutterX * 2), ch = h;

            boolean showIcon = false;

            // The icons size themselves against this row's design size and against the content
            // area instead of the screen, so this must run before they are measured.
            double baseW = m_SizeWidth > 0 ? m_SizeWidth : baseWidth;
            double baseH = m_SizeHeight > 0 ? m_SizeHeight : baseHeight;

            leftIconView.setBaseSize(baseW, baseH);
            leftIconView.setParentSize(cw, ch);

            leftIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int iw = leftIconView.getMeasuredWidth();
            int ih = leftIconView.getMeasuredHeight();

            // An icon that measures to zero in either dimension is not laid out and takes no
            // space.
            if (iw > 0 && ih > 0)
            {
                showIcon = true;
                int ix = cx, iy = ch / 2 - ih / 2;
                leftIconView.layout(ix, iy, ix + iw, iy + ih);
                cx += iw + gutterX;
                cw -= iw + gutterX;
            }

            rightIconView.setBaseSize(baseW, baseH);
            rightIconView.setParentSize(cw, ch);

            rightIconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            iw = rightIconView.getMeasuredWidth();
            ih = rightIconView.getMeasuredHeight();

            if (iw > 0 && ih > 0)
            {
                int ix = cx + cw - iw, iy = ch / 2 - ih / 2;
                rightIconView.layout(ix, iy, ix + iw, iy + ih);
                cw -= iw + gutterX;
            }

            // With a left icon, the title may be narrower than the remaining width; without one,
            // it gets exactly that width.
            titleView.measure(MeasureSpec.makeMeasureSpec(cw, showIcon ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

            int w1 = titleView.getMeasuredWidth(), h1 = titleView.getMeasuredHeight();

            detailView.measure(MeasureSpec.makeMeasureSpec(cw, showIcon ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

            int w2 = detailView.getMeasuredWidth(), h2 = detailView.getMeasuredHeight();

            boolean showDetail = detailView.getVisibility() == View.VISIBLE;

            // Example: h1 = 40 and h2 = 30 in a row of height 100 give fullH = 70, the title at y
            // 15 and the detail at y 55.
            int fullH = (showDetail ? (h1 + h2) : h1);

            int cy0 = ch / 2 - fullH / 2;
            titleView.layout(cx, cy0, cx + w1, cy0 + h1);

            if (showDetail)
            {
                cy0 += h1;
                detailView.layout(cx, cy0, cx + w2, cy0 + h2);
            }
        }

        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            // The "title" object is passed to the text widget's own setData.
            JSONObject title = data.optJSONObject("title");

            titleView.setData(title, envUrl, baseWidth, baseHeight, listener);

            JSONObject detail = data.optJSONObject("detail");
            String dtext = (detail != null ? detail.optString("text") : null);

            detailView.setText(dtext);
            // A missing "detail" object hides the line but keeps its space; a detail object
            // without "text" gives an empty but visible line.
            detailView.setVisibility(dtext != null ? View.VISIBLE : View.INVISIBLE);

            Configs.Config cfg = Configs.getInstance().getConfig();
            // Icons resolve relative URLs against the configured content base URL, not the envUrl
            // passed in.
            String contentBaseUrl = (cfg != null ? cfg.getContentBaseUrl() : null);

            JSONObject leftIcon = data.optJSONObject("left-icon");

            leftIconView.setData(leftIcon, contentBaseUrl, baseWidth, baseHeight, listener);
            // Each icon starts loading as soon as its data is set.
            leftIconView.update();

            JSONObject rightIcon = data.optJSONObject("right-icon");
            rightIconView.setData(rightIcon, contentBaseUrl, baseWidth, baseHeight, listener);
            rightIconView.update();
        }

        /**
         * Forwards the map to the icons and the title, each of which uses its own metadata.
         */
        @Override
        public void applyMetaData(Map<String, Object> map)
        {
            if(leftIconView !=null)
                leftIconView.applyMetaData(map);
            if(titleView !=null)
            titleView.applyMetaData(map);
            if(rightIconView !=null)
            rightIconView.applyMetaData(map);
        }

        @Override
        public View getView()
        {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType item)
        {
            // Re-fills from a CommandItem; items of any other type are ignored.
            if (item != null && ((item instanceof WidgetHelper.CommandItem)))
            {
                WidgetHelper.CommandItem commandItem = (WidgetHelper.CommandItem) item;
                m_EnvUrl = commandItem.envUrl;
                setData(commandItem.data, commandItem.envUrl, commandItem.baseWidth, commandItem.baseHeight, commandItem.listener);
            }
        }
    }

    /**
     * A plain colored layer that fills the gutter-inset frame.
     */
    public static class LayerWidget extends Widget implements ListViewAdapter.ListItemInterface
    {
        public LayerWidget(Context context)
        {
            super(context);

            m_BackView = Utils.Layer.create(this);
        }

        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);

            // Applied after setBackPanel, so a color that parses is the last background call on
            // m_BackView; one that does not parse leaves the panel as setBackPanel left it.
            String color = data.optString("color");
            if (color != null)
            {
                try
                {
                    int clr = Color.parseColor(color);
                    m_BackView.setBackgroundColor(clr);
                }
                catch (Exception ex)
                {
                }
            }
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            m_BackView.layout(x, y, x + w, y + h);
        }

        @Override
        public View getView()
        {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType item)
        {

        }
    }

    /**
     * Takes up space and may carry actions but draws nothing of its own.
     */
    public static class SpaceWidget extends Widget implements ListViewAdapter.ListItemInterface
    {
        public SpaceWidget(Context context)
        {
            super(context);
        }

        @Override
        public void setData(JSONObject data, String envUrl, double baseWidth, double baseHeight, ActionListener listener)
        {
            super.setData(data, envUrl, baseWidth, baseHeight, listener);
        }

        @Override
        public View getView()
        {
            return this;
        }

        @Override
        public void update(ListViewAdapter.BaseDataType item)
        {
            if (item != null && ((item instanceof WidgetHelper.SpaceItem)))
            {
                WidgetHelper.SpaceItem spaceItem = (WidgetHelper.SpaceItem) item;
                setData(spaceItem.data, spaceItem.envUrl, spaceItem.baseWidth, spaceItem.baseHeight, spaceItem.listener);
            }
        }
    }

    /**
     * An inner (non-static) class, so each action belongs to the widget that created it and holds
     * its clickable view, which only that widget lays out.
     */
    public class WidgetAction
    {
        public String m_Name;
        public JSONObject m_Params;
        public JSONObject m_Rect, m_BaseSize;

        private double m_XRatio, m_YRatio;
        private double m_WRatio, m_HRatio;

        private View m_ClickableAreaView;

        public WidgetAction(JSONObject actionData)
        {
            m_Name = Utils.JSON.optString(actionData, "name", null);
            m_Params = actionData.optJSONObject("params");
            m_Rect = actionData.optJSONObject("rect");
            m_BaseSize = actionData.optJSONObject("base-size");

            // All six getInt reads run before any ratio is assigned, so any missing or non-int key
            // leaves all four ratios at zero.
            if (m_Rect != null && m_BaseSize != null)
            {
                try
                {
                    double x = m_Rect.getInt("x"), y = m_Rect.getInt("y");
                    double w = m_Rect.getInt("w"), h = m_Rect.getInt("h");

                    double bw = m_BaseSize.getInt("w"), bh = m_BaseSize.getInt("h");

                    // Example: rect x 100 on base width 1000 gives an x ratio of 0.1.
                    m_XRatio = x / bw;
                    m_YRatio = y / bh;

                    m_WRatio = w / bw;
                    m_HRatio = h / bh;
                }
                catch (JSONException ex)
                {
                }
            }
        }

        public double getXRatio()
        {
            return m_XRatio;
        }

        public double getYRatio()
        {
            return m_YRatio;
        }

        public double getWRatio()
        {
            return m_WRatio;
        }

        public double getHRatio()
        {
            return m_HRatio;
        }

        public View getClickableAreaView()
        {
            return m_ClickableAreaView;
        }
    };

    /**
     * Returns the live list, so changes by callers affect layout and clearData.
     */
    public ArrayList<WidgetAction> getActions()
    {
        return m_Actions;
    }

    /**
     * Returns the live list that clearSubWidgets empties.
     */
    public ArrayList<Widget> getWidgets()
    {
        return widgets;
    }

    /**
     * Showing twice or hiding twice does nothing; hiding drops the bar, so the next show creates a
     * new one, which doLayout centres in the frame.
     */
    public void showProgress(boolean show)
    {
        if (show && progressBar == null)
        {
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            addView(progressBar);
            doLayout();
        }
        else if (!show && progressBar != null)
        {
            removeView(progressBar);
            progressBar = null;
        }
    }

    /**
     * Overwritten by the next setData; CommandWidget calls it during layout so that the icons size
     * against the row.
     */
    public void setBaseSize(double baseW, double baseH)
    {
        this.baseWidth = baseW;
        this.baseHeight = baseH;
    }

    /**
     * Also overwritten by the next setData, which resets these values to the screen size.
     */
    public void setParentSize(double parentW, double parentH)
    {
        this.parentW = parentW;
        this.parentH = parentH;
    }
}
