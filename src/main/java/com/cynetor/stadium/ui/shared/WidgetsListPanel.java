/*
 * A WidgetsPanel that shows its content entries as rows of a ListView instead of stacked views.
 * Each entry with a "type" is wrapped by WidgetHelper.create and added to contentList, which is
 * then handed to the adapter. The viewTypeCount given to the constructor sets how many row types
 * the adapter supports.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetsListPanel extends WidgetsPanel {

    public enum CommonWidgetItem {
        SPACE(1),
        IMAGE(2),
        PLAY(3),
        COMMAND(4),
        SWIPER(5),
        TEXT(6),
        LAYER(7),
        LINEAR_LAYOUT(8),
        FRAME(9);

        private final int number;

        private CommonWidgetItem(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        /**
         * Returns one more than the number of constants, which is 10 for the nine listed.
         */
        public static int getCount() {
            return CommonWidgetItem.values().length + 1;
        }

    }

    protected ListView listView;
    protected ListViewAdapter listAdaptor;
    /**
     * This list is cleared and refilled on each rebuild rather than replaced, so the adapter is
     * given the same instance after each build.
     */
    protected ListViewAdapter.DisplayDataList contentList = new ListViewAdapter.DisplayDataList (null);

    public WidgetsListPanel (Context context, JSONObject contentData, WidgetsPanelListener widgetsPanelListener, int viewTypeCount) {
        super(context, contentData, widgetsPanelListener);

        listAdaptor = new ListViewAdapter(getContext(), viewTypeCount);
        listView = new ListView (getContext());
        listView.setAdapter (listAdaptor);
        listView.setDividerHeight (0);
        addView(listView);
    }

    @Override
    protected void doLayout (int width, int height) {
        super.doLayout (width, height);

        int pad = 0;
        int x = pad;
        int y = pad;
        int w = width;
        int h = height;

        int hdrHeight = Screen.ddpY (m_HeaderBar.m_ContentHeight);
        y += hdrHeight;
        h -= hdrHeight;
        h = Math.max (h, 0);

        if (listView != null) {
            // The list fills the full width and at most the height left below the header, which
            // WidgetsPanel.doLayout has already placed.
            listView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            listView.layout(x, y, x + w, y + h);
        }

    }

    @Override
    protected void setBackColor (int color) {
        setBackgroundColor (color);
        listView.setBackgroundColor (color);
    }

    @Override
    protected void clearContent () {
        contentList.clear ();
        // The adapter gets a fresh empty list so it shows no rows until buildContent supplies
        // contentList again.
        listAdaptor.Update (new ListViewAdapter.DisplayDataList (null));
    }

    @Override
    protected void buildContent (JSONArray dataList, String baseUrl) {
        for (int i=0; i<dataList.length(); i++) {
            JSONObject data = dataList.optJSONObject(i);
            if (data != null) {
                try {
                    // getString throws when "type" is missing, so such entries are skipped through
                    // the empty catch, as are array items that are not objects.
                    String type = data.getString("type");
                    if (type != null) {
                        contentList.add(WidgetHelper.create(data, baseUrl, this.widgetListener));
                    }
                }
                catch (JSONException e) {

                }
            }
        }
        listAdaptor.Update(contentList);
        doLayout();
    }
}
