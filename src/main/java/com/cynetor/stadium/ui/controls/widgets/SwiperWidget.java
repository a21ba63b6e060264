/*
 * Shows pages of widgets in a ViewPager, with optional previous and next arrow images and a row of
 * pagination dots. setData builds one page per "pages" entry and records dot image data keyed by
 * array index. It sets up the indicator and then selects page 0. The pager adapter serves the
 * widgets list to the ViewPager. Page changes, whether from swiping or a "swiper_next" action, go
 * through updateCurrentPage, which moves the dot highlight and shows or hides the arrows. Page
 * widgets report to customActionListener, which handles "swiper_next" itself and passes every
 * other action on to actionListener.
 */
package com.cynetor.stadium.ui.controls.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ListViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Swiper widget displays list of widgets
 *
 */

public class SwiperWidget extends Widget implements ListViewAdapter.ListItemInterface {

    /**
     * A horizontal row of ImageWidget dots, each showing either its "selected" or its "normal"
     * image data, with half a dot's width between dots.
     */
    private class SwiperPageIndicator extends BaseView {

        private ArrayList<ImageWidget> items = new ArrayList<ImageWidget>();
        /**
         * List position of the highlighted dot; -1 after clear means none.
         */
        private int selected = -1;
        /**
         * Kept so updateSelectedPage can look up the image data again; it stays null until setData
         * runs.
         */
        private Map<Integer, JSONObject> paginationData;

        public SwiperPageIndicator(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the sum of the dot widths plus (n-1) gutters of half the last dot's width,
            // and height is the last dot's height; for example three 20-px dots give 60 + 2×10 =
            // 80.
            int w = 0;
            int h = 0;
            int itemW = 0;
            for(ImageWidget widget : items){
                widget.measure(0, 0);
                itemW = widget.getMeasuredWidth();
                h = widget.getMeasuredHeight();

                w += itemW;
            }
            int gutter = itemW / 2;
            w += (items.size() - 1) * gutter;

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int width, int height) {
            int x = 0;
            int y = 0;
            for(ImageWidget widget : items){
                int w = widget.getMeasuredWidth();
                int h = widget.getMeasuredHeight();
                widget.layout(x, y, x + w, y + h);

                // Advancing by 1.5 widths matches the gutter used in onMeasure when all dots are
                // the same width.
                x += w / 2;
                x += w;
            }
        }

        private void setData(int selected, Map<Integer, JSONObject> paginationData) {
            clear();
            this.paginationData = paginationData;

            this.selected = selected;

            Configs.Config config = Configs.getInstance().getConfig();
            String contentUrl = null;
            if( config != null ) {
                contentUrl = config.getContentBaseUrl();
            }

            // Keys are sorted so that list position i maps to the i-th smallest page key, and the
            // selection below compares against that position.
            Set<Integer> keys = paginationData.keySet();
            List<Integer> ls = new ArrayList<Integer>(keys);
            Collections.sort(ls);

            for(int i = 0; i < ls.size(); i++){
                JSONObject data = paginationData.get(ls.get(i));
                JSONObject linkedData = data.optJSONObject("normal");
                JSONObject linkedSelectedData = data.optJSONObject("selected");

                ImageWidget image = new ImageWidget(getContext());
                addView(image);
                items.add(image);

                JSONObject data2assign = i == selected ? linkedSelectedData : linkedData;
                // Dot images are scaled against a fixed 320×568 base, whatever the swiper's own
                // base size is.
                double baseW = 320;
                double baseH = 568;
                image.setData(data2assign, contentUrl, baseW, baseH, actionListener);
                image.update();
            }
        }

        private void clear(){
            selected = -1;

            for(ImageWidget widget : items){
                removeView(widget);
            }
            items.clear();
        }

        /**
         * Swaps only two images, the old dot back to "normal" and the new one to "selected",
         * instead of rebuilding the row; oldSelected must be a valid position, which setData
         * ensures by starting at 0.
         */
        private void updateSelectedPage(int page){
            // No pagination configured, nothing to highlight
            if(selected == page || paginationData == null){
                return;
            }

            int oldSelected = selected;
            selected = page;
            int newSelected = selected;

            Configs.Config config = Configs.getInstance().getConfig();
            String contentUrl = null;
            if( config != null ) {
                contentUrl = config.getContentBaseUrl();
            }

            List<Integer> ls = new ArrayList<Integer>(paginationData.keySet());
            Collections.sort(ls);

            JSONObject data = paginationData.get(ls.get(oldSelected));
            JSONObject linkedData = data.optJSONObject("normal");
            ImageWidget image = items.get(oldSelected);
            double baseW = 320;
            double baseH = 568;
            image.setData(linkedData, contentUrl, baseW, baseH, actionListener);
            image.update();

            data = paginationData.get(ls.get(newSelected));
            linkedData = data.optJSONObject("selected");
            image = items.get(newSelected);
            image.setData(linkedData, contentUrl, baseW, baseH, actionListener);
            image.update();

            doLayout();
        }
    }

    private ViewPager pagesViewPager;
    private SwiperPageIndicator pageIndicator;
    /**
     * Only ever set to true, when "navigation" is present; while it is false, updateCurrentPage
     * leaves the arrows GONE.
     */
    private boolean useNavIndicators;
    private ImageWidget prevIndicator;
    private ImageWidget nextIndicator;
    /**
     * Indicator offsets in base units read from "pagination"; 0 means unset, and then the next
     * option in layoutInFrame applies.
     */
    private int paginatorTopPosition;
    private int paginatorBottomPosition;

    public SwiperWidget(Context context) {
        super(context);

        pagesViewPager = new ViewPager(getContext());
        // pagerAdapter and pageChangeListener are field initializers, which run before this
        // constructor body, so they are already non-null here.
        pagesViewPager.setAdapter(pagerAdapter);
        pagesViewPager.setOnPageChangeListener(pageChangeListener);
        addView(pagesViewPager);

        prevIndicator = new ImageWidget(context);
        // Arrows and the dot row are added after the pager so they draw over the pages.
        addView(prevIndicator);
        prevIndicator.setVisibility(GONE);

        nextIndicator = new ImageWidget(context);
        addView(nextIndicator);
        nextIndicator.setVisibility(GONE);

        pageIndicator = new SwiperPageIndicator(getContext());
        addView(pageIndicator);
    }

    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        pagesViewPager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        pagesViewPager.layout(x, y, x + w, y + h);

        if(prevIndicator.getVisibility() == VISIBLE) {
            prevIndicator.measure(0, 0);
            int prevW = prevIndicator.getMeasuredWidth();
            int prevH = prevIndicator.getMeasuredHeight();
            // The prev arrow is inset half its width from the left, and the next arrow sits at w
            // minus 1.5 widths, which gives the same inset on the right; both are centred
            // vertically.
            int xx = (int)(prevW * .5);
            int yy = (h / 2 - prevH / 2);
            prevIndicator.layout(xx, yy, xx + prevW, yy + prevH);
        }

        if(nextIndicator.getVisibility() == VISIBLE) {
            nextIndicator.measure(0, 0);
            int nextW = nextIndicator.getMeasuredWidth();
            int nextH = nextIndicator.getMeasuredHeight();
            int xx = (int)(w - nextW * 1.5);
            int yy = (h / 2 - nextH / 2);
            nextIndicator.layout(xx, yy, xx + nextW, yy + nextH);
        }

        pageIndicator.measure(0, 0);
        int pageIndW = pageIndicator.getMeasuredWidth();
        int pageIndH = pageIndicator.getMeasuredHeight();

        int xx = (w / 2 - pageIndW / 2);

        // Scales the base-unit offsets to pixels; for example top 40, baseHeight 568 and h 284
        // give ratioY 0.5 and yy 20.
        double ratioY = 1;
        if(baseHeight > 0){
            ratioY = (h / baseHeight);
        }

        int yy;
        if(paginatorTopPosition > 0){
            yy = (int)(paginatorTopPosition * ratioY);
        }else if(paginatorBottomPosition > 0){
            // Places the indicator's bottom edge "bottom" scaled units above the frame bottom.
            yy = (int)(h - paginatorBottomPosition * ratioY - pageIndH);
        }else{
            // Default: leaves a gap one indicator height tall below the dots, so h=300 and
            // pageIndH=10 give yy=280.
            yy = h - pageIndH * 2;
        }

        pageIndicator.layout(xx, yy, xx + pageIndW, yy + pageIndH);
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

        // Replaces the base size used for the indicator offsets; the arrow setData calls below use
        // the baseWidth and baseHeight parameters, which shadow these fields.
        JSONObject baseSize = obj.optJSONObject("base-size");
        if( baseSize != null ) {
            this.baseWidth = baseSize.optInt("w");
            this.baseHeight = baseSize.optInt("h");
        }

        // Check if we have navigation indicators
        JSONObject navigations = obj.optJSONObject("navigation");
        if( navigations != null ) {
            useNavIndicators = true;
            JSONObject prevIndicatorObj = navigations.optJSONObject("prev");
            prevIndicator.setData(prevIndicatorObj, contentUrl, baseWidth, baseHeight, listener);
            prevIndicator.update();
            JSONObject nextIndicatorObj = navigations.optJSONObject("next");
            nextIndicator.setData(nextIndicatorObj, contentUrl, baseWidth, baseHeight, listener);
            nextIndicator.update();
        }

        // Get default pagination data
        Map<Integer, JSONObject> paginatorData = new HashMap<Integer, JSONObject>();
        JSONObject defaultPaginatorData = obj.optJSONObject("pagination");

        // parse objects
        JSONArray pages = obj.optJSONArray("pages");
        if( pages != null && pages.length() > 0 ) {
            for( int i = 0; i < pages.length(); i++ ) {
                JSONObject currentPage = pages.optJSONObject(i);
                if( currentPage == null ) continue;

                // The entry is first tried as a widget on its own; if that yields null, it is
                // treated as a wrapper holding "content" and optionally its own "pagination".
                Widget widget = WidgetHelper.createWidget(getContext(), currentPage, contentUrl, customActionListener);
                if(widget == null){
                    JSONObject content = currentPage.optJSONObject("content");
                    widget = WidgetHelper.createWidget(getContext(), content, contentUrl, customActionListener);

                    // Get custom pagination data
                    JSONObject customPaginatorData = currentPage.optJSONObject("pagination");
                    // A page-specific "pagination" takes precedence over the default, and either
                    // may be null.
                    paginatorData.put(i, customPaginatorData != null ? customPaginatorData : defaultPaginatorData);
                }else{
                    // Pagination keys follow the raw array index i, so skipped non-object entries
                    // leave gaps in the key set.
                    paginatorData.put(i, defaultPaginatorData);
                }

                if( widget != null ) {
                    // Pages go only into the widgets list; the adapter attaches them to the
                    // pager's container when they are instantiated.
                    widgets.add(widget);
                }
            }
        }

        int firstPage = 0;
        // Without a default "pagination" the indicator is never filled, so updateSelectedPage
        // returns early even if some pages have their own pagination.
        if(null != defaultPaginatorData){
            paginatorTopPosition = defaultPaginatorData.optInt("top");
            paginatorBottomPosition = defaultPaginatorData.optInt("bottom");
            pageIndicator.setData(firstPage, paginatorData);
        }

        pagesViewPager.setCurrentItem(firstPage);
        // The indicator already marks page 0, so this call mainly sets the arrows: prev is hidden,
        // and next is shown when there is more than one page.
        updateCurrentPage(firstPage);
        pagerAdapter.notifyDataSetChanged();
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // Page count is simply the number of built page widgets.
            return widgets != null ? widgets.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Widget widget = null;
            // An out-of-range position returns null and adds nothing.
            if(position >= 0 && position < widgets.size()) {
                widget = widgets.get(position);
                container.addView(widget);
                // Image pages are refreshed each time the pager creates them again.
                if (widget instanceof ImageWidget) {
                    ((ImageWidget) widget).update();
                }
            }
            return widget;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Widget widget = null;
            // The object is the widget returned from instantiateItem, so it can be removed
            // directly.
            if( object != null ) widget = (Widget)object;
            if( widget != null ) container.removeView(widget);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its own view, so identity matching is enough.
            return view.equals(o);
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateCurrentPage(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Layout is run again whenever the scroll state changes, which places the arrows after
            // updateCurrentPage has changed their visibility.
            doLayout();
        }
    };

    /**
     * With n pages, prev shows on pages 1 to n-1 and next on 0 to n-2; for n=3, page 0 shows only
     * next and page 2 only prev, while n=1 shows neither.
     */
    private void updateCurrentPage(int currentPage) {
        pageIndicator.updateSelectedPage(currentPage);

        boolean showPrev = false;
        if(currentPage > 0 && currentPage < widgets.size()){
            showPrev = true;
        }
        boolean showNext = false;
        if(currentPage >= 0 && currentPage < widgets.size() - 1){
            showNext = true;
        }

        if(useNavIndicators) {
            prevIndicator.setVisibility(showPrev ? VISIBLE : GONE);
            nextIndicator.setVisibility(showNext ? VISIBLE : GONE);
        }
    }

    private ActionListener customActionListener = new ActionListener() {
        @Override
        public void onAction(Widget widget, WidgetAction action) {
            // A null action gives an empty name, which falls through to forwarding.
            String name = "";
            if(null != action){
                name = action.m_Name;
            }
            if(name.equals("swiper_next")){
                // On the last page "swiper_next" does nothing and is not forwarded.
                int newPage = pagesViewPager.getCurrentItem() + 1;
                if(newPage < widgets.size()){
                    pagesViewPager.setCurrentItem(newPage);
                    // setCurrentItem also fires onPageSelected, and that second updateCurrentPage
                    // finds the indicator already on this page, so it returns early.
                    updateCurrentPage(newPage);
                }
            }else if ( actionListener != null ) {
                actionListener.onAction(widget, action);
            }
        }
    };


    @Override
    public View getView() {
        return this;
    }

    /**
     * Only a WidgetHelper.SwiperItem triggers a rebuild through setData; other data types and null
     * are ignored.
     */
    @Override
    public void update(ListViewAdapter.BaseDataType dataObj) {
        if(dataObj != null){
            if(dataObj instanceof WidgetHelper.SwiperItem) {
                WidgetHelper.SwiperItem data = (WidgetHelper.SwiperItem)dataObj;
                setData(data.data, data.envUrl, data.baseWidth, data.baseHeight, data.listener);
            }
        }
    }
}
