/*
 * Lists points of interest fetched from the environment's POI service, grouped under level
 * headings, and opens navigation to a tapped point. activate() starts loadContent(), which builds
 * the request URL and queues it; its listener calls didLoadContent(), which stores the list and
 * calls buildContent() to turn it into heading, spacing and POI rows for the shared
 * ListViewAdapter. A status label drawn over the list reports loading, failure or an empty result,
 * and deactivate() cancels a request still in flight. Rows are created with this panel as click
 * listener, so taps on POI rows come back to onClick().
 */
package com.cynetor.stadium.ui.explore;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * The stadium's points of interest by level, optionally only those of one category. A point opens
 * the route to it. The command's parameters may give "category" (the POI category to list) and
 * "title" (the header title).
 */
public class ExplorePOIsPanel extends ContentPanel implements View.OnClickListener
{
    /**
     * Set from the command's parameters; null means the request carries no category filter.
     */
    protected String m_Category = null;
    protected POI.List m_POIs = null;
    /**
     * The request still in flight, or null; kept so a reload or deactivate() can cancel it.
     */
    protected POI.Request m_Request = null;

    /**
     * Every row's create() receives this panel as listener; only POI rows attach it to a view.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    protected TextView m_StatusLabel;

    public ExplorePOIsPanel(Context context, Object param)
    {
        super(context);

        String title = null;
        if (param instanceof JSONObject)
        {
            m_Category = Utils.JSON.optString((JSONObject) param, "category", null);
            title = Utils.JSON.optString((JSONObject) param, "title", null);
        }
        // Without a given title the category names the header, and with neither a generic title is
        // used.
        if (title == null)
            title = (m_Category != null) ? m_Category : "Points of Interest";

        m_HeaderBar = HeaderBar.create(this, title);

        // A type count of 4 covers the row types used here: spacing 1, level heading 2 and POI 3.
        m_ListAdaptor = new ListViewAdapter(getContext(), 4);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        m_StatusLabel = Utils.Label.create(this, "", 20, 0xFF191919, 6, Gravity.CENTER, true);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int w = contentWidth, h = contentHeight;
        int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, w, headerH);

        h = Math.max(h - headerH, 0);
        // AT_MOST lets the list measure shorter than the space below the header, but it is laid
        // out over all of that space anyway.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(0, headerH, w, headerH + h);

        int gutter = Screen.ddpX(20);
        int sw = Math.max(w - gutter * 2, 0);
        m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY), 0);
        int sh = m_StatusLabel.getMeasuredHeight();
        // The status label is centred in the area below the header, on top of the list; e.g. h of
        // 1000 and sh of 60 put it 470 below the header.
        int sy = headerH + (h - sh) / 2;
        m_StatusLabel.layout(gutter, sy, gutter + sw, sy + sh);
    }

    @Override
    public void activate()
    {
        super.activate();
        loadContent();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // Cancelling here drops a load still running when the panel leaves, and clearing the field
        // lets the next activate() start fresh.
        if (m_Request != null)
        {
            m_Request.cancel();
            m_Request = null;
        }
    }

    protected void loadContent()
    {
        Environments.Environment environment = Environments.getInstance().getEnvironment();
        // Without an environment or a POI base URL nothing is requested and the connection message
        // is shown at once.
        String base = (environment != null) ? environment.getPoiBaseUrl() : null;
        if (base == null)
        {
            showStatus("Sorry, unable to connect to the server. Please check your connection.");
            return;
        }

        // With category Food the URL ends ?size=1000&q=category%3A%22Food%22, since Uri.encode
        // escapes the colon and the quotes.
        String url = base + "?size=1000";
        if (m_Category != null)
            url = url + "&q=" + Uri.encode("category:\"" + m_Category + "\"");

        // An earlier request is cancelled first, so only the newest response rebuilds the list.
        if (m_Request != null)
            m_Request.cancel();

        showStatus("Loading...");
        // The request is stored in the same step it is queued, so deactivate() can cancel it
        // before any response arrives.
        Requests.getInstance().getQueue().add(m_Request = new POI.Request(new Response.Listener<POI.List>()
        {
            @Override
            public void onResponse(POI.List response)
            {
                didLoadContent(response);
            }
        }, url));
    }

    protected void didLoadContent(POI.List response)
    {
        // Cleared first so a finished request is not cancelled later by deactivate() or a reload.
        m_Request = null;

        // A null response is reported as a failure with a (poi) suffix, and the rows already shown
        // are left as they were.
        if (response == null)
        {
            showStatus("Sorry, unable to connect to the server. Please check your connection. (poi)");
            return;
        }

        m_POIs = response;
        buildContent();
    }

    protected void showStatus(String status)
    {
        m_StatusLabel.setText(status);
        // Passing null hides the label, which is how buildContent removes the loading text once
        // rows exist.
        m_StatusLabel.setVisibility(status != null ? View.VISIBLE : View.GONE);
        doLayout();
    }

    protected String getLevelName(POI poi)
    {
        // Gives null when Meridian, its maps, the POI's map id or a matching map is missing; such
        // points end up under the Other heading.
        Meridian.MeridianMaps maps = Meridian.getInstance() != null ? Meridian.getInstance().getMaps() : null;
        Meridian.MeridianMap map = (maps != null && poi.getMapId() != null) ? maps.getMapForId(poi.getMapId()) : null;
        return (map != null) ? map.getName() : null;
    }

    protected void buildContent()
    {
        // Points are grouped by level in the order levels first appear, each level sorted by name.
        ArrayList<String> levels = new ArrayList<String>();
        final ArrayList<ArrayList<POI>> groups = new ArrayList<ArrayList<POI>>();
        for (POI poi : m_POIs)
        {
            // Nameless points are dropped here, which also keeps null names out of the comparator
            // below.
            if (poi.getName() == null)
                continue;

            String level = getLevelName(poi);
            // ArrayList.indexOf also matches null, so all points without a level share a single
            // group.
            int index = levels.indexOf(level);
            if (index < 0)
            {
                levels.add(level);
                groups.add(new ArrayList<POI>());
                index = levels.size() - 1;
            }
            groups.get(index).add(poi);
        }

        // The same list instance is cleared and refilled, and the adapter is then handed that
        // instance.
        m_ContentList.clear();
        // Rows are a 20-unit space, then per level a heading, a 4-unit space before each point and
        // a 20-unit space after the level; e.g. two levels with 3 and 1 points give 1 + 8 + 4 = 13
        // rows.
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

        for (int i = 0; i < levels.size(); i++)
        {
            ArrayList<POI> group = groups.get(i);
            Collections.sort(group, new Comparator<POI>()
            {
                @Override
                public int compare(POI lhs, POI rhs)
                {
                    // Collections.sort is stable, so names equal apart from case keep their order
                    // from the response.
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });

            m_ContentList.add(new LevelHeadingListItemView.Item(levels.get(i) != null ? levels.get(i) : "Other"));
            for (POI poi : group)
            {
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
                m_ContentList.add(new POIListItemView.Item(poi));
            }
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
        }

        m_ListAdaptor.Update(m_ContentList);
        // The empty message depends on levels, so it also shows when no point in the response had
        // a name.
        showStatus(levels.size() == 0 ? "There are no points of interest to show." : null);
    }

    @Override
    public void onClick(View v)
    {
        // Only POI rows carry a POI tag; taps from any other view are ignored.
        Object oTag = v.getTag();
        // The route starts from the user's location, which the navigate panel asks for if unknown.
        if (oTag instanceof POI)
            pushContentPanel(new ExploreStadiumNavigatePanel(getContext(), null, (POI) oTag, ExploreStadiumNavigatePanel.NavigationQuery.All));
    }

    //------------------------------------------------------------------------
    // Rows
    //------------------------------------------------------------------------

    public static class LevelHeadingListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * Horizontal inset of the heading text in design units, scaled through Screen.ddpX.
         */
        protected int m_OuterGutterX = 25;
        protected TextView m_TitleView;

        public LevelHeadingListItemView(Context context)
        {
            // 50 design units tall, applied by ListItemView's onMeasure.
            super(context, 50);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 18, Gravity.CENTER_VERTICAL);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = Screen.ddpX(m_OuterGutterX);
            int textW = Math.max(w - x * 2, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_TitleView.layout(x, 0, x + textW, h);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data != null && data instanceof Item)
                m_TitleView.setText(((Item) data).m_Title);
        }

        public static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;

            public Item(String title)
            {
                m_Title = title;
            }

            /**
             * The listener is not passed on, so headings do not respond to taps.
             */
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new LevelHeadingListItemView(context);
            }

            @Override
            public int getType()
            {
                return 2;
            }
        }
    }

    /**
     * A point: name, with its section and category below, and an arrow. Tagged with the POI.
     */
    public static class POIListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * The outer gutter insets the white card from the row edges; the inner gutter pads the
         * content inside the card and separates the text from the arrow.
         */
        protected int m_OuterGutterX = 25, m_InnerGutterX = 15;
        protected View m_BackPanel;
        protected TextView m_TitleView;
        protected TextView m_DetailView;
        protected ImageView m_ArrowView;

        public POIListItemView(Context context, OnClickListener listener)
        {
            super(context, 80, listener);

            m_BackPanel = RoundedRectControl.create(this, 2, Color.WHITE);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 16);
            m_DetailView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);

            // The whole row is the click target; update() tags it with its POI so onClick can tell
            // which point was tapped.
            setOnClickListener(listener);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = Screen.ddpX(m_OuterGutterX);
            int cardW = Math.max(w - x * 2, 0);
            m_BackPanel.layout(x, 0, x + cardW, h);

            int inner = Screen.ddpX(m_InnerGutterX);
            int right = x + cardW - inner;
            x += inner;

            // Measured without limits so the arrow keeps its drawable's size, then centred
            // vertically against the card's right padding.
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth(), arrowH = m_ArrowView.getMeasuredHeight();
            m_ArrowView.layout(right - arrowW, (h - arrowH) / 2, right, (h - arrowH) / 2 + arrowH);

            // Text width is what remains between the left padding and the arrow, less one inner
            // gutter.
            int textW = Math.max(right - arrowW - inner - x, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int detailH = 0;
            if (m_DetailView.getVisibility() == View.VISIBLE)
            {
                m_DetailView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
                detailH = m_DetailView.getMeasuredHeight();
            }
            // Title and detail are centred as one block; a hidden detail counts as 0, so the title
            // alone is centred.
            int y = (h - titleH - detailH) / 2;
            m_TitleView.layout(x, y, x + textW, y + titleH);
            m_DetailView.layout(x, y + titleH, x + textW, y + titleH + detailH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data != null && data instanceof Item)
            {
                POI poi = ((Item) data).m_POI;

                m_TitleView.setText(poi.getName());

                // E.g. section 112 and category Food give Section 112 - Food; only a category
                // gives just the category; neither hides the detail line.
                String detail = "";
                if (Utils.Str.Lenght(poi.getSection()) > 0)
                    detail = "Section " + poi.getSection();
                if (Utils.Str.Lenght(poi.getCategory()) > 0)
                    detail = detail.length() > 0 ? detail + " - " + poi.getCategory() : poi.getCategory();
                m_DetailView.setText(detail);
                m_DetailView.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);

                setTag(poi);
                // Laid out again because on a recycled row the detail line may have appeared or
                // disappeared.
                doLayout();
            }
        }

        public static class Item extends ListViewAdapter.BaseDataType
        {
            public POI m_POI;

            public Item(POI poi)
            {
                m_POI = poi;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new POIListItemView(context, listener);
            }

            @Override
            public int getType()
            {
                return 3;
            }
        }
    }
}
