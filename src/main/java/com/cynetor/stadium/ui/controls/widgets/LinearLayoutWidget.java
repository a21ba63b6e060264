/*
 * Stacks child widgets in a column or a row separated by a gutter, with an optional gradient layer
 * placed next to the occupied area. setData reads "orientation", "alignment", "bg-gradient" and
 * "inner-gutter" (10 when missing or not positive) and builds children from "entries". A vertical
 * layout stacks from the top for near alignment, or from the bottom upward in reverse order for
 * far. A horizontal layout always runs left to right. The gutter is given in base units and scaled
 * by the frame size over baseHeight or baseWidth. applyMetaData passes its map on to every child.
 */
package com.cynetor.stadium.ui.controls.widgets;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinearLayoutWidget extends Widget implements ListViewAdapter.ListItemInterface {

    /**
     * UNKNOWN remains when "orientation" is missing or unrecognised; layoutInFrame then places no
     * children, and a visible gradient gets a zero-size frame at the origin.
     */
    private enum ORIENTATION {
        UNKNOWN,
        VERTICAL,
        HORIZONTAL,
    };

    /**
     * Only matters for vertical layouts: FAR stacks children upward from the bottom edge.
     */
    private enum ALIGNMENT {
        FAR,
        NEAR
    }

    private ORIENTATION orientation = ORIENTATION.UNKNOWN;
    private ALIGNMENT alignment = ALIGNMENT.NEAR;
    private int innerGutter;
    /**
     * Created in a field initializer, so it exists before the constructor body runs.
     */
    private View gradientLayer = Utils.Layer.create(this);

    public LinearLayoutWidget(Context context) {
        super(context);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        int gx = 0;
        int gy = 0;
        int gw = 0;
        int gh = 0;

        if (orientation == ORIENTATION.VERTICAL) {
            // Scales the base-unit gutter to pixels; for example innerGutter 10, baseHeight 568
            // and h 1136 give 20 px.
            int realInnerGutter = (int) (h * (innerGutter / baseHeight));
            int yy = y + realInnerGutter;
            gx = 0;
            gy = 0;
            gw = w;
            if( alignment == ALIGNMENT.NEAR ) {
                yy = y + realInnerGutter;
                for ( Widget widget : widgets ) {
                    if( widget.getVisibility() == VISIBLE ) {
                        int widgetHeight = layoutVerticalWidget(widget,x,yy,w,h);
                        // gy ends at the bottom edge of the last visible child.
                        gy = yy + widgetHeight;
                        yy += widgetHeight + realInnerGutter;
                    }
                }
            } else {
                // For FAR, yy is the bottom edge of the next child, and layoutVerticalWidget
                // shifts the child up by its height so it ends at yy.
                yy = y + h - realInnerGutter;
                for (int i = widgets.size() - 1; i >= 0; i--) {
                    Widget widget = widgets.get(i);
                    if( widget.getVisibility() == VISIBLE ) {
                        int widgetHeight = layoutVerticalWidget(widget, x, yy, w, h);
                        // gy ends at the top edge of the topmost visible child.
                        gy = yy - widgetHeight;
                        yy -= widgetHeight + realInnerGutter;
                    }
                }
            }
            // gy + gh equals h, so in both alignments the gradient's lower edge sits at h.
            gh = h - gy;
        } else if( orientation == ORIENTATION.HORIZONTAL ) {
            int realInnerGutter = (int) (w * (innerGutter / baseWidth));
            int xx = x + realInnerGutter;
            gx = 0;
            // gw starts at the first gutter and grows by each child plus its gutter; for example
            // x=0, a gutter of 10 and two children 50 wide give gw=130 while the last child ends
            // at 120.
            gw = xx;
            gy = 0;
            gh = h;
            for( Widget widget : widgets ) {
                if( widget.getVisibility() == VISIBLE ) {
                    widget.setParentSize(w, h);
                    widget.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
                    int widgetWidth = widget.getMeasuredWidth();
                    int widgetHeight = widget.getMeasuredHeight();
                    // Children are top-aligned at y with their measured height, not centred
                    // vertically.
                    widget.layout(xx, y, xx + widgetWidth, y + widgetHeight);
                    gw += widgetWidth + realInnerGutter;
                    xx += widgetWidth + realInnerGutter;
                }
            }

        }
        if( gradientLayer.getVisibility() == VISIBLE ) {
            gradientLayer.layout(gx, gy, gx + gw, gy + gh);
        }
    }

    /**
     * Measures and places one child, returning its height; when alignment is FAR, y is taken as
     * the child's bottom edge.
     */
    private int layoutVerticalWidget(Widget widget, int x, int y, int w, int h) {
        widget.setParentSize(w, h);
        widget.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));

        int widgetWidth = widget.getMeasuredWidth();
        int widgetHeight = widget.getMeasuredHeight();

        if (alignment == ALIGNMENT.FAR)
            y -= widgetHeight;

        widget.layout(x, y, x + widgetWidth, y + widgetHeight);
        return widgetHeight;
    }

    @Override
    public void setData(JSONObject obj, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
        super.setData(obj, envUrl, baseWidth, baseHeight, listener);

        // Get content url
        Configs.Config config = Configs.getInstance().getConfig();
        String contentUrl = null;
        if( config != null ) {
            contentUrl = config.getContentBaseUrl();
        }

        // optString returns "" for a missing key, which matches neither value, so an unrecognised
        // or missing value keeps the previous orientation.
        String orientationString = obj.optString("orientation");
        if( orientationString != null ) {
            if (orientationString.equals("horizontal")) {
                orientation = ORIENTATION.HORIZONTAL;
            } else if (orientationString.equals("vertical")) {
                orientation = ORIENTATION.VERTICAL;
            }
        }

        String alignmentString = obj.optString("alignment");
        if( alignmentString != null ) {
            if (alignmentString.equals("far")) {
                alignment = ALIGNMENT.FAR;
            } else if (alignmentString.equals("near")) {
                alignment = ALIGNMENT.NEAR;
            }
        }

        // Gradient parameters
        JSONObject gradient = obj.optJSONObject("bg-gradient");
        if( gradient != null ) {
            WidgetHelper.setGradient(gradientLayer, gradient);
            gradientLayer.setVisibility(VISIBLE);
        } else {
            gradientLayer.setVisibility(GONE);
        }

        // optInt gives 0 for a missing key, which falls through to the default of 10 base units.
        int gutter = obj.optInt("inner-gutter");
        if( gutter <= 0 ) gutter = 10;
        innerGutter = gutter;

        // parse objects
        JSONArray entries = obj.optJSONArray("entries");
        if( entries != null && entries.length() > 0 ) {
            for( int i = 0; i < entries.length(); i++ ) {
                JSONObject currentEntry = entries.optJSONObject(i);

                if( currentEntry == null ) continue;

                // Unlike layout, children here are created with the baseWidth and baseHeight
                // parameters passed to this method.
                Widget widget = WidgetHelper.createWidget(getContext(), baseWidth, baseHeight, currentEntry, contentUrl, listener);
                if( widget != null ) {
                    widgets.add(widget);
                    addView(widget);
                }
            }
        }

    }

    @Override
    public void applyMetaData(Map<String, Object> data) {
        // Only the children receive the map; this method does not call the superclass version.
        for(Widget widget : widgets){
            widget.applyMetaData(data);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void update(ListViewAdapter.BaseDataType data) {

    }
}
