/*
 * Shows "top pick" points of interest for the current or chosen location, grouped by map level and
 * listed with travel times. activate and onResume start loading when a location is known;
 * otherwise onPanelDidPush pushes a query panel whose answer arrives in didQueryLocation. Loading
 * takes two asynchronous steps: a Volley request fetches the top-pick POIs into m_ContentPOIs,
 * then a LocalSearch for those identifiers fills m_Results. buildContent groups the results into
 * m_Levels and flattens them into m_ContentList as tout, heading, entry, splitter and end-cap
 * rows, each drawn by one of the nested view classes. Tapping an entry pushes a navigation panel
 * for its POI.
 */
package com.cynetor.stadium.ui.explore;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Settings;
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
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the click listener for its rows, the listener for the location query panel, and the
 * listener for the LocalSearch it starts.
 */
public class ExploreTopPicksPanel extends ContentPanel implements View.OnClickListener, ExploreQueryLocationPanel.Listener, LocalSearch.LocalSearchListener {

    /**
     * Top-pick POIs from the last successful HTTP response; search results are matched back to
     * these by identifier.
     */
    private POI.List m_ContentPOIs = new POI.List();
    /**
     * Last LocalSearch results, sorted by ascending time; kept when a later search fails or cannot
     * start, so buildContent then reuses them.
     */
    private List<LocalSearchResult> m_Results = new ArrayList<>();
    /**
     * May hold a LocalSearchResult, POI, MeridianLocation or Placemark; getLocation turns
     * whichever it is into a MeridianLocation.
     */
    private Object m_Location;
    /**
     * Non-null only while a POI request is in flight; cleared on response and cancelled by
     * deactivate or by a new load.
     */
    private POI.Request m_POIRequest;
    /**
     * Rebuilt by each buildContent, in the order each level name is first met among the
     * time-sorted results.
     */
    private List<Level> m_Levels = new ArrayList<>();
    /**
     * Flattened row data handed to the adapter; one row type per nested view class.
     */
    private ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);

    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;
    protected TextView m_StatusLabel;

    public ExploreTopPicksPanel(Context context) {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Top Picks");

        m_ListAdaptor = new ListViewAdapter(getContext(), 6);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        addView(m_ListView);

        // Status text starts empty and is set by buildStatusContent.
        m_StatusLabel = Utils.Label.create(this, "", 18, 0xFF191919, 16, Gravity.CENTER);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        // Header
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);

        // List
        y += headerBarHeight;
        // Clamped so a header taller than the panel leaves a zero-height list instead of a
        // negative one.
        h = Math.max(h - headerBarHeight, 0);
        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);

        // Status
        m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        int statusHeight = m_StatusLabel.getMeasuredHeight();
        // The label's bottom sits 25 scaled units above the panel's bottom edge.
        int stY = contentHeight - statusHeight - Screen.ddpY(25);
        m_StatusLabel.layout(x, stY, w, stY + statusHeight);
        // Visible only when the list holds just the tout row, which is what buildStatusContent
        // leaves; buildContent always adds at least the tout, end cap and spacing rows, so the
        // label hides after it.
        m_StatusLabel.setVisibility(m_ContentList.size() > 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void activate() {
        super.activate();

        // Load content
        m_Location = Meridian.getInstance().getLocation();
        if (m_Location != null) {
            loadPOIContent();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        // Cancelling the pending request keeps its response from rebuilding the list once the
        // panel is inactive.
        if (m_POIRequest != null) {
            m_POIRequest.cancel();
            m_POIRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Proceed with content loading
        if (m_Location != null) {
            loadPOIContent();
        }
    }

    @Override
    public void onPanelDidPush() {
        // Only when no location is known is the query panel pushed; its answer comes back through
        // didQueryLocation.
        if (m_Location == null) {
            if (m_ContentStack != null) {
                m_ContentStack.push(new ExploreQueryLocationPanel(getContext(), 0xFFFF, this), false);
            }
        }
    }

    @Override
    public void didQueryLocation(Object result) {
        // A non-null result removes the query panel and loads for that location; null means the
        // user gave none, so this panel is popped as well.
        if (result != null) {
            popContentPanelsToSelf();
            m_Location = result;
            loadPOIContent();
        } else {
            popContentPanelsToPrevious();
        }
    }

    /*
    Load POI content
     */
    private void loadPOIContent() {
        // The old request is cancelled but the field is overwritten just below, so only the newest
        // request can reach didLoadPOIContent.
        if (m_POIRequest != null) {
            m_POIRequest.cancel();
        }

        // Shows the tout and a loading message while both fetch steps run.
        buildStatusContent("Loading Top Picks...");

        m_POIRequest = new POI.Request(new Response.Listener<POI.List>() {
            @Override
            public void onResponse(POI.List response) {
                didLoadPOIContent(response);
            }
        }, Environments.getInstance().getEnvironment().getPoiBaseUrl() + "?q=top_pick:true&size=50");
        Requests.getInstance().getQueue().add(m_POIRequest);
    }

    private void didLoadPOIContent(POI.List response) {
        m_POIRequest = null;
        m_ContentPOIs = response;

        // A null or empty POI list ends the load with an error message and no search is started.
        if (m_ContentPOIs != null && m_ContentPOIs.size() > 0) {
            loadMRContent();
        } else {
            buildStatusContent("Sorry, unable to connect to the server. Please check your connection. (poi)");
        }
    }

    /*
    Load Meridian content
     */
    private void loadMRContent() {
        MeridianLocation location = getLocation();
        // When m_Location cannot be resolved, rows are built straight from whatever m_Results
        // already holds, which is empty before the first search.
        if (location == null) {
            buildContent();
            return;
        }

        LocalSearch.Builder builder = new LocalSearch.Builder();
        builder.setApp(Meridian.getInstance().getAppKey());
        builder.setListener(this);
        builder.setLocation(location);
        builder.setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);

        StringBuilder query = new StringBuilder();
        // Builds an OR query of identifiers, skipping POIs without one; e.g. identifiers a, null,
        // b give "id:a OR id:b". The separator is only added after a first term, so the query
        // never starts with OR.
        for (POI poi : m_ContentPOIs) {
            if (poi.getIdentifier() != null) {
                if (query.length() > 0) {
                    query.append(" OR ");
                }
                query.append("id:").append(poi.getIdentifier());
            }
        }
        builder.setQuery(query.toString());

        LocalSearch search = builder.build();
        // Results arrive in onSearchComplete or onSearchError.
        search.start();
    }

    /**
     * Returns null for a null or unrecognised m_Location, or for a LocalSearchResult or Placemark
     * that yields no placemark; POIs and placemarks are wrapped in Meridian.Location, and a
     * MeridianLocation is returned as it is.
     */
    protected MeridianLocation getLocation() {
        if (m_Location == null) {
            return null;
        }

        Placemark placemark = null;

        if (m_Location instanceof LocalSearchResult) {
            placemark = ((LocalSearchResult) m_Location).getPlacemark();
        } else if (m_Location instanceof POI) {
            return new Meridian.Location((POI) m_Location);
        } else if (m_Location instanceof MeridianLocation) {
            return (MeridianLocation) m_Location;
        } else if (m_Location instanceof Placemark) {
            placemark = (Placemark) m_Location;
        }

        return placemark != null ? new Meridian.Location(placemark) : null;
    }

    @Override
    public void onSearchComplete(LocalSearchResponse response) {
        m_Results = response.getResults();
        // Sorting here fixes both the order of levels in buildContent and the order of entries
        // within each level.
        Collections.sort(m_Results, new LocalSearchResultComparator());
        buildContent();
    }

    @Override
    public void onSearchError(Throwable throwable) {
        // Builds with the previous m_Results, so a failed search shows the last good rows or an
        // empty list.
        buildContent();
    }

    /*
    Build the content for the view
     */
    private void buildStatusContent(String status) {
        // Leaves exactly one row, the tout, which is what makes doLayout show the status label.
        m_ContentList.clear();
        m_ContentList.add(new TopPicksListItemView.Item(R.drawable.explore_top_picks_tout));
        m_StatusLabel.setText(status);
        m_ListAdaptor.Update(m_ContentList);
        doLayout(getWidth(), getHeight());
    }

    private void buildContent() {
        m_ContentList.clear();
        m_Levels.clear();

        // Each result is matched to a loaded POI by its placemark key id; results with no matching
        // POI, no loaded maps or an unknown map id are skipped.
        for (LocalSearchResult lsr : m_Results) {
            String poiIdentifier = lsr.getPlacemark().getKey().getId();
            POI poi = getPOI(poiIdentifier);
            if (poi != null) {
                String mapId = poi.getMapId();
                Meridian.MeridianMaps maps = Meridian.getInstance().getMaps();
                if (maps != null) {
                    Meridian.MeridianMap meridianMap = maps.getMapForId(mapId);
                    if (meridianMap == null) {
                        continue;
                    }
                    // Levels are grouped by map name, so two maps with the same name share one
                    // heading.
                    String levelName = meridianMap.getName();
                    Level level = getLevel(levelName);
                    if (level == null) {
                        level = new Level(levelName);
                        m_Levels.add(level);
                    }

                    level.addItem(new LevelEntry(poi, lsr));
                }
            }
        }

        // Tout/Header
        m_ContentList.add(new TopPicksListItemView.Item(R.drawable.explore_top_picks_tout));

        // Content
        int iL, nL;
        for (iL = 0, nL = m_Levels.size(); iL < nL; ++iL) {
            Level level = m_Levels.get(iL);
            // Levels alternate between two heading styles: even indexes use heading_1 with height
            // ratio 0.396 and badge offsets 0.4/0.22, odd ones use heading_2 with 0.528 and
            // 0.1/0.33. Three levels therefore get styles 1, 2, 1.
            int type = iL % 2, headerIconId = 0, splitterIconId = 0;
            float cHeight = 0f;
            double xOffset = 0.0, yOffset = 0.0;

            if (type == 0) {
                headerIconId = R.drawable.explore_top_picks_list_heading_1;
                cHeight = 0.396f;
                xOffset = 0.4;
                yOffset = 0.22;
            } else {
                headerIconId = R.drawable.explore_top_picks_list_heading_2;
                cHeight = 0.528f;
                xOffset = 0.1;
                yOffset = 0.33;
            }

            m_ContentList.add(new ExploreTopPicksListHeadingView.Item(getShortLevelName(level.m_Header), headerIconId, cHeight, xOffset, yOffset));

            List<LevelEntry> items = level.m_Entries;
            for (int iE = 0, nE = items.size(); iE < nE; ++iE) {
                LevelEntry levelEntry = items.get(iE);
                POI poi = levelEntry.m_Poi;
                LocalSearchResult lsr = levelEntry.m_Lsr;

                // Splitters only go between entries, in the level's style; three entries give
                // entry, splitter, entry, splitter, entry.
                if (iE > 0) {
                    splitterIconId = type == 0 ? R.drawable.explore_top_picks_list_splitter_1 : R.drawable.explore_top_picks_list_splitter_2;
                    m_ContentList.add(new ExploreTopPicksListSplitterView.Item(splitterIconId, 0.055f));
                }

                // Entry
                m_ContentList.add(new ExploreTopPicksListEntryView.Item(poi, lsr));
            }
        }

        // End cap
        m_ContentList.add(new ExploreTopPicksListSplitterView.Item(R.drawable.explore_top_picks_list_trailing, 0.195f));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));

        // Update
        m_ListAdaptor.Update(m_ContentList);
        doLayout(getWidth(), getHeight());
    }

    /**
     * Linear search returning the first POI whose non-null identifier equals the argument, or null
     * when none matches.
     */
    private POI getPOI(String poiIdentifier) {
        POI result = null;

        Iterator<POI> iter = m_ContentPOIs.iterator();
        while (iter.hasNext()) {
            POI poi = iter.next();
            if ((poi.getIdentifier() != null) && (poi.getIdentifier().equals(poiIdentifier))) {
                result = poi;
                break;
            }
        }

        return result;
    }

    /**
     * Linear search returning the first level with that header, or null so the caller creates one.
     */
    private Level getLevel(String levelName) {
        Level result = null;

        for (Level level : m_Levels) {
            if ((level.m_Header != null) && (level.m_Header.equals(levelName))) {
                result = level;
                break;
            }
        }

        return result;
    }

    /**
     * Keeps the text after the last ": ", e.g. "Stadium: Level 2" gives "Level 2"; text without
     * the separator is returned whole. Null, or text made only of separators (split then returns
     * an empty array), gives "".
     */
    private String getShortLevelName(String levelName) {
        String result = "";

        if (levelName == null) {
            return result;
        }

        String[] levelArr = levelName.split(": ");
        if (levelArr != null && levelArr.length > 0) {
            result = levelArr[levelArr.length - 1];
        }

        return result;
    }

    /*
    Events
     */
    @Override
    public void onClick(View v) {
        Object oTag = v.getTag();
        // Only rows tagged with a POI, which entry rows set in update, open navigation; clicks on
        // other rows are ignored.
        if ((oTag != null) && (oTag instanceof POI)) {
            // The navigation panel gets the same location object this panel loaded for, in
            // whatever form it was stored.
            ExploreStadiumNavigatePanel navPanel = new ExploreStadiumNavigatePanel(getContext(), m_Location, (POI) oTag, 0xFFFF);
            pushContentPanel(navPanel);
        }
    }

    /**
     * A comparator for results returned from the LocalSearch API, ordering them by ascending time.
     */
    private static class LocalSearchResultComparator implements Comparator<LocalSearchResult> {
        @Override
        public int compare(LocalSearchResult lhs, LocalSearchResult rhs) {
            // Compares by value rather than subtracting, so large times cannot overflow the int
            // result; a null on either side or equal times count as equal, which keeps the sort
            // stable for those pairs.
            if (lhs != null && rhs != null && lhs.getTime() != rhs.getTime()) {
                return lhs.getTime() > rhs.getTime() ? 1 : -1;
            }
            return 0;
        }
    }

    /**
     * Tout row: a full-width image whose height follows the width.
     */
    public static class TopPicksListItemView extends ListViewAdapter.ListItemView {
        protected ImageView m_BackImageView;
        protected float m_ContentHeightRatio = 1.05f;

        public TopPicksListItemView(Context context, OnClickListener listner) {
            super(context);
            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height is 1.05 times the width, e.g. 400 px wide gives 420 px tall.
            int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;

            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;
            m_BackImageView.setImageResource(item.m_IconId);
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public int m_IconId;

            public Item(int iconId) {
                m_IconId = iconId;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new TopPicksListItemView(context, listener);
            }

            @Override
            public int getType() {
                // Each row class returns its own type value, 2 to 5.
                return 0x2;
            }
        }
    }

    /**
     * Level heading row: background art inset by the side gutters, with a "LEVEL" badge and the
     * short level name placed at fractions of the row's size.
     */
    public static class ExploreTopPicksListHeadingView extends ListViewAdapter.ListItemView {

        protected ImageView m_BackImageView;
        protected View m_LevelBack;
        protected TextView m_LevelValue;
        protected TextView m_TitleView;

        protected int m_OuterGutterX = 25;
        /**
         * Stays 0 until update copies the item's ratio, so the row only gets height once data is
         * bound.
         */
        protected float m_ContentHeightRatio;
        protected double m_XOffset = 1.0, m_YOffset = 1.0;

        public ExploreTopPicksListHeadingView(Context context, OnClickListener listener) {
            super(context, listener);

            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            m_LevelBack = Utils.Layer.create(this, 0xFFD91E1C);
            m_LevelValue = Utils.Label.create(this, "LEVEL", 20, 0xFFFFFFFF, 6);
            m_TitleView = Utils.Label.create(this, "", 29, 0xFF191919, 18, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            // Height follows the inset width, e.g. a 400 px row with 30 px gutters and ratio 0.396
            // gives (400 - 60) * 0.396 = 134.64, rounded to 135.
            int contentHeight = Math.round((contentWidth - outerGutterX * 2) * m_ContentHeightRatio);
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);
            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);

            // Offset relative to the content size
            x = (int)(contentWidth * m_XOffset);
            y = (int)(contentHeight * m_YOffset);
            int maxTitleWidth = (int) (contentWidth * 0.55);

            // Level/Header
            int levelWidth = Screen.ddpX(65);
            int levelHeight = Screen.ddpY(30);

            m_LevelBack.layout(x, y, x + levelWidth, y + levelHeight);

            m_LevelValue.measure(0, 0);
            int levelW = m_LevelValue.getMeasuredWidth();
            int levelH = m_LevelValue.getMeasuredHeight();
            // Centres the "LEVEL" text inside the fixed 65 x 30 badge.
            int levelX = x + (levelWidth / 2 - levelW / 2);
            int levelY = y + (levelHeight / 2 - levelH / 2);
            m_LevelValue.layout(levelX, levelY, levelX + levelW, levelY + levelH);

            // Title
            y += Screen.ddpY(6) + levelHeight;
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.AT_MOST), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();

            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;
            // The ratio and offsets are copied here because onMeasure and doLayout read them from
            // the view, not from the item.
            m_ContentHeightRatio = item.m_ContentHRatio;
            m_BackImageView.setImageResource(item.m_IconId);
            m_TitleView.setText(item.m_Title);
            m_XOffset = item.m_XOffset;
            m_YOffset = item.m_YOffset;
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public int m_IconId;
            public String m_Title;
            public float m_ContentHRatio;
            public double m_XOffset, m_YOffset;

            public Item(String title, int iconId, float contentHeightRatio, double xOffset, double yOffset) {
                m_Title = title;
                m_ContentHRatio = contentHeightRatio;
                m_IconId = iconId;
                m_XOffset = xOffset;
                m_YOffset = yOffset;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new ExploreTopPicksListHeadingView(context, listener);
            }

            @Override
            public int getType() {
                return 0x3;
            }
        }
    }

    /**
     * Entry row: a rounded red panel with the POI name on the left, then travel time and an arrow
     * on the right.
     */
    public static class ExploreTopPicksListEntryView extends ListViewAdapter.ListItemView {

        protected RoundedRectControl m_BackPanel;
        protected ImageView m_ArrowView;

        protected TextView m_TitleView;
        protected TextView m_TimeView;

        protected int m_OuterGutterX = 25, m_InnerGutterX = 15, m_ContentHeight = 60;

        public ExploreTopPicksListEntryView(Context context, OnClickListener listener) {
            super(context, listener);

            setOnClickListener(listener);

            m_BackPanel = RoundedRectControl.create(this, 2, 0xFFD91E1C);

            m_TitleView = Utils.Label.create(this, "", 24, 0xFFFFFFFF, 6, true);
            m_TimeView = Utils.Label.create(this, "", 24, 0xFFFFFFFF, 6);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Fixed height from 60 base units, unlike the other rows, whose height follows their
            // width.
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);
            m_BackPanel.layout(x, y, x + w, y + h);

            // Title start
            x += innerGutterX;
            int titleStartX = x;

            // Arrow
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            // Laid out right to left: the arrow sits inside the right gutters, and the time sits
            // one inner gutter to its left.
            x = contentWidth - outerGutterX - innerGutterX - arrowW;
            y = contentHeight / 2 - arrowH / 2;
            m_ArrowView.layout(x, y, x + arrowW, y + arrowH);

            // Time
            m_TimeView.measure(0, 0);
            int timeW = m_TimeView.getMeasuredWidth();
            int timeH = m_TimeView.getMeasuredHeight();
            x -= innerGutterX + timeW;
            y = contentHeight / 2 - timeH / 2;
            m_TimeView.layout(x, y, x + timeW, y + timeH);

            // Title value
            int maxTitleWidth = w - innerGutterX * 4 - arrowW - timeW;
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleWidth, MeasureSpec.AT_MOST), 0);
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            x = titleStartX;
            y = contentHeight / 2 - titleH / 2;
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;
            // Time is treated as milliseconds and truncated to whole minutes, e.g. 150000 gives "2
            // min".
            int time = (int) (item.m_Lsr.getTime() / (60 * 1000));
            m_TimeView.setText(time + " min");
            m_TitleView.setText(item.m_POI.getName());
            // The POI tag is what onClick reads to open navigation for this row.
            setTag(item.m_POI);
            doLayout();
        }

        private static class Item extends ListViewAdapter.BaseDataType {

            private POI m_POI;
            private LocalSearchResult m_Lsr;

            public Item(POI poi, LocalSearchResult lsr) {
                m_POI = poi;
                m_Lsr = lsr;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new ExploreTopPicksListEntryView(context, listener);
            }

            @Override
            public int getType() {
                return 0x4;
            }
        }
    }

    /**
     * Splitter and end-cap row: an image inset by the gutters, with height set by a per-item
     * ratio.
     */
    public static class ExploreTopPicksListSplitterView extends ListViewAdapter.ListItemView {
        protected ImageView m_BackImageView;
        protected int m_OuterGutterX = 25;
        protected float m_ContentHeightRatio;

        public ExploreTopPicksListSplitterView(Context context, OnClickListener listner) {
            super(context);
            m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
            setOnClickListener(listner);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            // Same rule as the heading, e.g. a 340 px inset width and ratio 0.055 give 18.7,
            // rounded to 19 px.
            int contentHeight = Math.round((contentWidth - outerGutterX * 2) * m_ContentHeightRatio);
            setMeasuredDimension(contentWidth, contentHeight);
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;
            int outerGutterX = Screen.ddpX(m_OuterGutterX);

            w = w - outerGutterX * 2;
            x += outerGutterX;

            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            Item item = (Item) data;
            m_ContentHeightRatio = item.m_ContentHRatio;
            m_BackImageView.setImageResource(item.m_IconId);
        }

        private static class Item extends ListViewAdapter.BaseDataType {
            public int m_IconId;
            public float m_ContentHRatio;

            public Item(int iconId, float contentRatio) {
                m_IconId = iconId;
                m_ContentHRatio = contentRatio;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener) {
                return new ExploreTopPicksListSplitterView(context, listener);
            }

            @Override
            public int getType() {
                return 0x5;
            }
        }
    }

    /**
     * Groups entries that share a map name; m_Header keeps the full name, which is shortened only
     * for display.
     */
    private static class Level {
        List<LevelEntry> m_Entries = new ArrayList<>();
        String m_Header;

        Level(String header) {
            m_Header = header;
        }

        public void addItem(LevelEntry entry) {
            m_Entries.add(entry);
        }
    }

    /**
     * Pairs a top-pick POI with the search result that supplies its travel time.
     */
    private static class LevelEntry {
        POI m_Poi;
        LocalSearchResult m_Lsr;

        LevelEntry(POI poi, LocalSearchResult lsr) {
            m_Poi = poi;
            m_Lsr = lsr;
        }
    }
}
