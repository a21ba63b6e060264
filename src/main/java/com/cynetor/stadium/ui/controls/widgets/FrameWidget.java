/*
 * Lays out child widgets freely inside its frame, placing each one at a fraction of the frame's
 * width and height. setData reads an optional "base-size" that replaces the base dimensions. It
 * then builds one child for each object in the "content" array through WidgetHelper, using the
 * configured content base URL rather than the envUrl it was given. Each child is added both to the
 * widgets list and to the view hierarchy. Its list-item update does nothing, so content changes
 * only through setData.
 */
package com.cynetor.stadium.ui.controls.widgets;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.core.ListViewAdapter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameWidget extends Widget implements ListViewAdapter.ListItemInterface {
    public FrameWidget(Context context) {
        super(context);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        Iterator<Widget> iterator =  widgets.iterator();
        while (iterator.hasNext()) {
            Widget widget = iterator.next();
            if( widget.getVisibility() == VISIBLE ) {
                widget.setParentSize(w, h);
                // The frame size is only an upper bound, so a child keeps its own measured size.
                widget.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
                int widgetWidth = widget.getMeasuredWidth();
                int widgetHeight = widget.getMeasuredHeight();
                // The ratio sets the child's top-left corner; for example x=0, w=400 and a ratio
                // of 0.25 give xx=100.
                int xx = x + (int) (widget.getXPosRatio() * w);
                int yy = y + (int) (widget.getYPosRatio() * h);
                widget.layout(xx, yy, xx + widgetWidth, yy + widgetHeight);
            }
        }
    }

    @Override
    public void setData(JSONObject obj, String envUrl, double baseWidth, double baseHeight, ActionListener listener) {
        super.setData(obj, envUrl, baseWidth, baseHeight, listener);

        // Read before any child is created so the children get these dimensions; optInt yields 0
        // for a missing "w" or "h".
        JSONObject baseSize = obj.optJSONObject("base-size");
        if( baseSize != null ) {
            this.baseWidth = baseSize.optInt("w");
            this.baseHeight = baseSize.optInt("h");
        }

        // Get content url
        Configs.Config config = Configs.getInstance().getConfig();
        String contentUrl = null;
        if( config != null ) {
            contentUrl = config.getContentBaseUrl();
        }
        // parse objects
        JSONArray content = obj.optJSONArray("content");
        if( content != null && content.length() > 0) {
            for( int i = 0; i < content.length(); i++ ) {
                JSONObject currentContent = content.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if( currentContent == null ) continue;

                // Children get this.baseWidth/this.baseHeight, which "base-size" may just have
                // replaced, rather than the values passed in.
                Widget widget = WidgetHelper.createWidget(getContext(), this.baseWidth,this.baseHeight, currentContent, contentUrl, listener);
                if( widget != null ) {
                    widgets.add(widget);
                    addView(widget);
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Does nothing, so list rebinding leaves the frame's content unchanged.
     */
    @Override
    public void update(ListViewAdapter.BaseDataType data) {

    }
}
