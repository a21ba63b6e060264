/*
 * Shows a centered title above a scrolling list of environment names fetched from the app config
 * server, and reports the tapped name to a listener. activate() starts one JSON request through
 * the shared Volley queue. Both its success and its error callback end in didLoadEnvironments,
 * which refills m_EnvironmentsList and notifies the adapter so the rows are rebuilt. deactivate()
 * cancels a pending request. The adapter fills EnvironmentListEntryView rows, whose shared click
 * listener reads the row's stored name and passes it to m_Listener.
 */
package com.cynetor.stadium.ui.startup;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.http.OAuthJsonObjectRequest;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnvironmentsPanel extends ContentPanel {
    /**
     * Sizes are in density-independent units and are converted to pixels through Screen.ddpX/ddpY
     * at layout time. ListItemHeight is also each row's content height and the per-row term in the
     * vertical centering sum.
     */
    protected static final int ListItemHeight = 50;
    protected static final int OuterGutterX = 20;
    protected static final int OuterGutterY = 20;
    protected static final int InnerGutterY = 10;

    protected TextView m_Label = null;
    protected ListView m_ListView = null;

    /**
     * Called for a tapped row; the argument is the name stored on that row, which is null when the
     * row holds none.
     */
    public interface Listener {
        public void onEnvironmentSelected(String environment);
    }

    public EnvironmentsPanel(Context context) {
        super(context);
        init();
    }
    /**
     * The listener is stored before init() runs. The one-argument constructor leaves it null until
     * setListener is called, and taps are dropped until then.
     */
    public EnvironmentsPanel(Context context, Listener listener) {
        super(context);
        m_Listener = listener;
        init();
    }

    protected Listener m_Listener = null;
    /**
     * m_ListAdaptor is a field initializer, so it has already run when the constructor body calls
     * init(). Because the adapter reads m_EnvironmentsList each time it is asked, later data
     * changes only need notifyDataSetChanged.
     */
    protected void init() {
        m_Label = Utils.Label.create(this, "CHOOSE ENVIRONMENT", 24, 0xFF191919, 18, Gravity.CENTER);

        m_ListView = new ListView(getContext());
        m_ListView.setAdapter(m_ListAdaptor);
        addView(m_ListView);
    }

    public Listener getListener() {
        return m_Listener;
    }
    public void setListener(Listener listener) {
        m_Listener = listener;
    }

    @Override
    public void activate() {
        super.activate();
        loadEnvironments();
        Analytics.getInstance().sendLyfecyclePageView("EnvironmentsPanel");
    }
    @Override
    public void deactivate() {
        super.deactivate();
        if (m_EnvironmentsRequest != null) {
            m_EnvironmentsRequest.cancel();
            m_EnvironmentsRequest = null;
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int ox = Screen.ddpX(OuterGutterX);
        int oy = Screen.ddpY(OuterGutterY);
        int iy = Screen.ddpY(InnerGutterY);
        int listItemH = Screen.ddpY(ListItemHeight);
        int x = ox;
        int w = Math.max(contentWidth - ox * 2, 0);
        int y = oy;
        int h = Math.max(contentHeight - oy * 2, 0);

        // A height spec of 0 is UNSPECIFIED, so the label takes its natural height while its width
        // is capped at w.
        m_Label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int labelW = m_Label.getMeasuredWidth();
        int labelH = m_Label.getMeasuredHeight();

        int contentH = labelH + iy + ((m_EnvironmentsList != null) ? m_EnvironmentsList.size() : 0) * listItemH;
        if (contentH < h) {
            y += (h - contentH) / 2;
            h -= (h - contentH) / 2;
        }

        // The label is centered horizontally. The list then spans the label's width plus one
        // gutter on each side, starting one gutter left of the label.
        x += (w - labelW) / 2;
        m_Label.layout(x, y, x + labelW, y + labelH);
        y += labelH + iy;
        h = Math.max(h - labelH - iy, 0);

        x -= ox;
        w = labelW + ox * 2;

        // Both dimensions are forced exactly, so the list fills whatever height remains below the
        // label.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_ListView.layout(x, y, x + w, y + h);
    }

    /**
     * One row: a fixed-height strip with gradient lines at its top and bottom and a left-aligned,
     * vertically centered name. It keeps the name so the click handler can read it back.
     */
    protected static class EnvironmentListEntryView extends BaseView {
        public View m_TopSplitterView = null;
        public View m_BottomSplitterView = null;
        public TextView m_TextView = null;

        public int m_OuterGutterX = 0;
        public int m_ContentHeight = 0;
        public int m_SplitterSize = 1;
        public String m_EnvironmentName = null;

        EnvironmentListEntryView(Context context) {
            super(context);

            m_ContentHeight = ListItemHeight;

            final int topColor = 0xFF555555;
            final int centerColor = 0xFFA5ACAF;
            final int bottomColor = 0xFF555555;

            // Each splitter fades horizontally from dark gray at both ends to a lighter gray in
            // the middle.
            GradientDrawable topSplitterDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { topColor, centerColor, topColor } );
            m_TopSplitterView = Utils.Splitter.create(this, topSplitterDrawable);

            GradientDrawable bottomSplitterDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { bottomColor, centerColor, bottomColor } );
            m_BottomSplitterView = Utils.Splitter.create(this, bottomSplitterDrawable);

            m_TextView = Utils.Label.create(this, "", 20, 0xFF595959, 16);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            // Width is taken as the list gives it. Height comes from m_ContentHeight passed
            // through Utils.AppView.getViewHeight and converted to pixels, so row height does not
            // depend on the text.
            int contentH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

            setMeasuredDimension(contentW, contentH);
        }
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            super.doLayout(contentWidth, contentHeight);

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;

            // Splitters
            int splitterH = Math.max(Screen.ddpY(m_SplitterSize), 1);

            // Splitter thickness is at least one pixel so the line stays visible on low-density
            // screens. The top splitter sits at the row's top edge and the bottom one ends at its
            // bottom edge.
            m_TopSplitterView.layout(x, y, x + w, y + splitterH);
            m_BottomSplitterView.layout(x, y + h - splitterH, x + w, y + h);

            // Content bounds
            int ox = Screen.ddpX(m_OuterGutterX);

            x += ox;
            w = Math.max(w - ox * 2, 0);

            // Text width is capped at the row width minus both side gutters, and the text is
            // centered vertically in the full row height.
            m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int tw = m_TextView.getMeasuredWidth();
            int th = m_TextView.getMeasuredHeight();

            int ty = y + (h - th) / 2;
            int tx = x;
            m_TextView.layout(tx, ty, tx + tw, ty + th);
        }

        public String getEnvironmentName() {
            return m_EnvironmentName;
        }
        /**
         * A null name shows placeholder text. The upper-cased form is only what is displayed;
         * m_EnvironmentName keeps the original value that the click listener reports. Layout is
         * redone at once because the new text can change the label's measured width.
         */
        public void setEnvironmentName(String environmentName) {
            m_EnvironmentName = environmentName;
            m_TextView.setText(((m_EnvironmentName != null) ? m_EnvironmentName : "Environment").toUpperCase());


            doLayout();
        }

        public int getOuterGutterX() {
            return m_OuterGutterX;
        }
        public void setOuterGutterX(int outerGutterX) {
            m_OuterGutterX = outerGutterX;
        }

        public int getContentHeight() {
            return m_ContentHeight;
        }
        public void setContentHeight(int contentHeight) {
            m_ContentHeight = contentHeight;
        }

        /**
         * INVISIBLE rather than GONE keeps each splitter's space, so rows differ only in what they
         * draw.
         */
        public void setSplittersVisibility(boolean topSplitterVisibility, boolean bottomSplitterVisibility) {
            m_TopSplitterView.setVisibility((topSplitterVisibility) ? View.VISIBLE : View.INVISIBLE);
            m_BottomSplitterView.setVisibility((bottomSplitterVisibility) ? View.VISIBLE : View.INVISIBLE);

        }
    }

    protected Request<?> m_EnvironmentsRequest = null;
    protected List<String> m_EnvironmentsList = new ArrayList<String>();

    /**
     * Presents m_EnvironmentsList to the list view, using the position as the item id. The bound
     * checks make out-of-range positions yield null instead of throwing.
     */
    private BaseAdapter m_ListAdaptor = new BaseAdapter() {

        @Override
        public int getCount() {
            return (m_EnvironmentsList != null) ? m_EnvironmentsList.size() : 0;
        }
        @Override
        public Object getItem(int i) {
            Object item = null;

            try {
                item = ((i >= 0) && (i < getCount())) ? m_EnvironmentsList.get(i) : null;
            } catch (Exception e) {
                // Do nothing.
            }

            return item;
        }
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        // Reporting no enabled items keeps the list view's own item-click and selection handling
        // out of the way. A tap reaches the row's OnClickListener set in getView.
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        @Override
        public boolean isEnabled(int i) {
            return false;
        }

        // A new row gets its size, gutter and click listener only when it is created. A recycled
        // row already carries them and only gets its name and splitters refreshed.
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String environmentName = null;
            try {
                environmentName = ((i >= 0) && (i < getCount())) ? m_EnvironmentsList.get(i) : null;
            } catch (Exception e) {
                // Do nothing.
            }
            EnvironmentListEntryView listItemView = null;
            if (view != null) {
                try {
                    listItemView = (view instanceof EnvironmentListEntryView) ? (EnvironmentListEntryView)view : null;
                } catch (Exception e) {
                    // Do nothing.
                }
            } else {
                listItemView = new EnvironmentListEntryView(getContext());
                listItemView.setContentHeight(ListItemHeight);
                listItemView.setOuterGutterX(OuterGutterX);
                listItemView.setOnClickListener(m_EnvironmentButtonListener);
            }
            if (listItemView != null) {
                // Every row draws a top line and only the last row also draws a bottom line, so
                // adjacent rows share one line. Example with 3 names: positions 0 and 1 get a top
                // line only, and position 2 gets both.
                listItemView.setSplittersVisibility(true, ((i + 1) == m_EnvironmentsList.size()));
                listItemView.setEnvironmentName(environmentName);
            }

            return listItemView;
        }
    };

    /**
     * One listener is shared by all rows; it reports the name stored on the tapped row.
     */
    protected OnClickListener m_EnvironmentButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            EnvironmentListEntryView listItemView = null;
            try {
                listItemView = ((view != null) && (view instanceof  EnvironmentListEntryView)) ? (EnvironmentListEntryView)view : null;
            } catch (Exception e) {
                // Do nothing.
            }
            String environment = (listItemView != null) ? listItemView.getEnvironmentName() : null;

            if (m_Listener != null) {
                m_Listener.onEnvironmentSelected(environment);
            }
        }
    };

    /**
     * The URL is the app config base followed by /environments_list.json. The request goes through
     * OAuthJsonObjectRequest and the shared queue.
     */
    private void loadEnvironments() {
        if (m_EnvironmentsRequest == null) {
            String environmentsUrl = String.format("%s/%s", Environments.getAppConfigUrl(), "environments_list.json");

            OAuthJsonObjectRequest environmentsRequest = new OAuthJsonObjectRequest(environmentsUrl,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            didLoadEnvironments(jsonObject);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    didLoadEnvironments(null);
                }
            });

            // Kept so that a pending load is not started twice and can be cancelled on deactivate
            m_EnvironmentsRequest = environmentsRequest;

            RequestQueue queue = Requests.getInstance().getQueue();
            queue.add(environmentsRequest);
        }
    }

    /**
     * Clearing the pending marker first lets a later activate() load again. An error (null object)
     * or JSON without an environments array leaves the previous names in place; otherwise the
     * names are filled in array order. The adapter is notified in every case.
     */
    private void didLoadEnvironments(JSONObject environments) {
        m_EnvironmentsRequest = null;

        if (environments != null) {
            try {
                JSONArray environmentsArray = environments.getJSONArray("environments");
                if (environmentsArray != null) {
                    m_EnvironmentsList.clear();
                    for (int i = 0; i < environmentsArray.length(); i++) {
                        String environment = environmentsArray.optString(i);
                        if (environment != null) {
                            // Names replace whatever the list held before this load.
                            m_EnvironmentsList.add(environment);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        m_ListAdaptor.notifyDataSetChanged();
    }

}
