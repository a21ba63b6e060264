/*
 * Shows a paged row of game-day cards under a header bar and keeps the row in step with several
 * shared data sources. Listeners registered in activate call buildActiveCards when a source
 * reports a change. That method rebuilds m_ActiveCards from the card order for the current event
 * status: it reuses matching cards, creates missing ones by reflection, deactivates leftovers and
 * then restores the selected page. The pager adapter reads m_ActiveCards directly, so every change
 * to that list is followed by notifyDataSetChanged. doLayout stacks the header layers, header bar,
 * content layer, page indicator and pager from top to bottom.
 */
package com.cynetor.stadium.ui.gameday;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.GameDayViewPager;
import com.cynetor.stadium.ui.controls.PageIndicatorControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanelStack;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class GameDayPanel extends ContentPanelStack {

    /**
     * Laid out by doLayout at full width; it is told when the current card or the card set
     * changes, and it is active only in the Up header mode.
     */
    private GameDayWidgetsHeaderBar headerBar;
    /**
     * Height given to the header bar by the last doLayout; it is zero outside portrait
     * orientation.
     */
    private int headerBarHeight;

    // 'm_ActiveCards' stores card references mapped 1-to-1 to the items of ViewPager in the corresponding order.
    // These objects are also used as IDs for creating values of 'm_PagerAdapter.getItemPosition(object)'.
    protected ArrayList<CardView> m_ActiveCards;
    /**
     * Card that last received the onCard show callbacks; it changes only through
     * updateCurrentPage, or is cleared in buildActiveCards and deactivate.
     */
    protected CardView m_CurrentCardView;

    /**
     * Holds a HeaderLayerMode value; only Up makes doLayout reserve the up layer's height above
     * the header bar.
     */
    protected int m_HeaderLayerMode;
    protected View m_ContentLayer;
    protected ViewGroup m_HeaderUpLayer;
    protected View m_HeaderUpSplitter;
    protected ImageView m_HeaderUpHandle;
    protected ViewGroup m_HeaderDownLayer;
    protected View m_HeaderDownSplitter;
    protected ImageView m_HeaderDownHandle;
    protected GameDayViewPager m_Pager;
    /**
     * Set when the page margin changes; doLayout clears it once the pager's width has really
     * changed and the pager has been nudged.
     */
    protected boolean m_PagerNeedsUpdate;
    /**
     * True while the pager is not idle, so each scroll step redraws the wrapper, whose unclipped
     * children can paint outside the pager's bounds.
     */
    protected boolean m_PagerWrapperNeedsRedraw;
    protected BaseView m_PagerWrapper;
    protected PageIndicatorControl m_PageIndicator;

    /**
     * Cached by getHeaderLayerHeight; zero means it has not been measured yet.
     */
    protected int m_HeaderLayerHeight = 0;

    protected int m_OuterGutterX = 20; // DdpX
    protected int m_InnerGutterY = 20; // DdpY
    protected int m_PageMarginX = 5; // DdpX
    /**
     * Ratio given to setOutsideGutterYRatio for every page except the current one, which gets 0.
     */
    protected double m_PageShrunkGutterYRatio = 0.05;

    /**
     * Set by didUpdateDisplay; buildActiveCards reads it to decide whether new cards need panel
     * show callbacks and leftover cards need hide callbacks.
     */
    protected boolean m_Shown;

    /**
     * Unknown is used only as the starting value, and updateHeaderLayerMode hides both header
     * layers while it is in effect.
     */
    public static class HeaderLayerMode {

        public static final int Unknown = 0;
        public static final int Down = 1;
        public static final int Up = 2;

    }

    public static class IntegerList extends ArrayList<Integer> {

        private static final long serialVersionUID = 1L;

        public IntegerList() {
            super();
        }

        /**
         * Values are added in argument order, and that order becomes the page order in
         * buildActiveCards.
         */
        public IntegerList(int ... values) {
            super();

            for (int value : values) {
                add(value);
            }
        }
    }

    /**
     * One listener object is shared by EventActivity, GameEvents, Tickets and Configs; each change
     * rebuilds the cards, and the rebuild returns early until isDataLoaded passes.
     */
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {

        @Override
        public void onStatusChanged() {
            buildActiveCards();
        }
    };

    /**
     * The listener is typed as DataActivity.Listener but built as a Stadium.Listener, so order
     * changes trigger a rebuild as well as status changes.
     */
    protected DataActivity.Listener m_StadiumListner = new Stadium.Listener() {

        @Override
        public void onStatusChanged() {
            buildActiveCards();
        }

        @Override
        public void onOrdersChanged() {
            buildActiveCards();
        }
    };

    /**
     * Play updates also rebuild the cards, so cards can appear or disappear while a game is
     * running.
     */
    protected Game.Listener m_GameListner = new Game.Listener() {

        @Override
        public void onPlayInProgress() {
            buildActiveCards();
        }

        @Override
        public void onRecentPlaysChanged() {
            buildActiveCards();
        }
    };

    /**
     * The pages are the CardView objects themselves, so the object handed to the pager is the same
     * view that gets added to the container.
     */
    protected PagerAdapter  m_PagerAdapter = new PagerAdapter() {

        // Returns null and adds nothing for a position outside the list, for example position 6
        // when only six cards exist.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            CardView view  = null;

            if (0 <= position && position < m_ActiveCards.size()) {
                view = m_ActiveCards.get(position);
            }

            if (view != null) {
                container.addView(view);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Only CardView objects are removed; any other object leaves the container unchanged.
            CardView view = (object != null && object instanceof CardView) ? (CardView)object : null;

            if (view != null) {
                container.removeView(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return m_ActiveCards.size();
        }

        // Lets notifyDataSetChanged keep reused cards in place: a card that moved from index 3 to
        // index 1 reports 1, and a card missing from the new list gets POSITION_NONE, so the pager
        // destroys it.
        @Override
        public int getItemPosition(Object object) {
            for (int index = 0; index < m_ActiveCards.size(); index++) {
                if (m_ActiveCards.get(index).equals(object)) {
                    return index;
                }
            }

            return POSITION_NONE;
        }

        // No pager state is saved; the pages are rebuilt from the data sources instead.
        @Override
        public Parcelable saveState() {
            return null;
        }

        // Each page fills the pager; in portrait doLayout narrows the pager itself, not the pages.
        public float getPageWidth(int position) {
            return 1f;
        }
    };

    protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (m_PagerWrapperNeedsRedraw) {
                m_PagerWrapper.invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // showCurrentPage gets false only while the user is dragging; the redraw flag stays
            // set until scrolling is idle again.
            showCurrentPage(state != ViewPager.SCROLL_STATE_DRAGGING);
            m_PagerWrapperNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
        }

        @Override
        public void onPageSelected(int position) {
            // The current card is updated first, so the page states, the analytics and the title
            // all use the newly selected card.
            updateCurrentPage();
            updatePageStates();
            updateCurrentCardAnalitycs();
            updateHeaderBarTitle();
        }
    };

    /**
     * Maps an EventActivity status to card types in page order; a status without an entry makes
     * buildActiveCards leave the cards untouched.
     */
    protected Map<Integer, IntegerList> m_CardOrders;

    @SuppressLint("NewApi")
    public GameDayPanel(Context context, View.OnClickListener headerClickListener) {
        super(context);

        setBackgroundColor(Color.BLACK);
        // The panel itself is black, while the content layer behind the pager uses this gray.
        m_BackgroundColor = 0xFF454545;

        ///////////////////////////////////////////////////////////////////////

        // The same card order is used for every event status
        m_CardOrders = new HashMap<>();
        // Six card types in page order; one type can still give several pages when it has several
        // source items.
        IntegerList cardOrders = new IntegerList(Card.Type.Loyalty, Card.Type.Pickup, Card.Type.Delivery, Card.Type.Orders, Card.Type.Tickets, Card.Type.Parking);
        m_CardOrders.put(1, cardOrders);
        m_CardOrders.put(2, cardOrders);
        m_CardOrders.put(3, cardOrders);
        m_CardOrders.put(4, cardOrders);
        m_CardOrders.put(5, cardOrders);
        m_CardOrders.put(6, cardOrders);
        m_CardOrders.put(7, cardOrders);
        m_CardOrders.put(8, cardOrders);
        m_CardOrders.put(9, cardOrders);
        m_CardOrders.put(10, cardOrders);
        m_CardOrders.put(11, cardOrders);
        m_CardOrders.put(12, cardOrders);
        m_CardOrders.put(13, cardOrders);
        m_CardOrders.put(14, cardOrders);
        m_CardOrders.put(15, cardOrders);

        // Must exist before the adapter is attached below, because getCount reads it.
        m_ActiveCards = new ArrayList<>();

        ///////////////////////////////////////////////////////////////////////

        headerBar = new GameDayWidgetsHeaderBar(context, this);
        addView(headerBar);

        // Layer sized by doLayout to the area below the header bar.
        m_ContentLayer = Utils.Layer.create(this, m_BackgroundColor);

        addView(m_HeaderUpLayer = new BaseView(getContext()));
        m_HeaderUpSplitter = Utils.Layer.create(this, 0x66FFFFFF);
        m_HeaderUpHandle = Utils.Icon.create(m_HeaderUpLayer, ImageView.ScaleType.CENTER_INSIDE);

        addView(m_HeaderDownLayer = new BaseView(getContext()));
        m_HeaderDownSplitter = Utils.Layer.create(this, 0x66000000);
        m_HeaderDownHandle = Utils.Icon.create(m_HeaderDownLayer, ImageView.ScaleType.CENTER_INSIDE);

        m_Pager = new GameDayViewPager(getContext());
        m_Pager.setOnPageChangeListener(m_PageChangeListener);
        m_Pager.setAdapter(m_PagerAdapter);
        // Starting margin; updateOrientationContent later sets it to zero when the orientation
        // value is 2.
        m_Pager.setPageMargin(Screen.ddpX(m_PageMarginX));
        // Keeps up to 16 pages attached on each side of the current one, so cards are rarely
        // detached while the user swipes.
        m_Pager.setOffscreenPageLimit(16);
        m_PagerNeedsUpdate = false;

        m_PagerWrapper = new BaseView(getContext());
        // Unclipped children let neighbouring cards show beside the narrower portrait pager.
        m_PagerWrapper.setClipChildren(false);
        // setLayerType exists only from API 11, which is why the check compares against 10.
        if (10 < Build.VERSION.SDK_INT) {
            m_PagerWrapper.setLayerType(BaseView.LAYER_TYPE_SOFTWARE, null);
        }

        addView(m_PagerWrapper);
        m_PagerWrapper.addView(m_Pager);

        m_PageIndicator = new PageIndicatorControl(getContext());
        addView(m_PageIndicator);

        ///////////////////////////////////////////////////////////////////////

        m_HeaderLayerMode = HeaderLayerMode.Unknown;
        // In Unknown mode both header layers are hidden and the header bar is inactive; no fade is
        // run.
        updateHeaderLayerMode(false);
    }

    /**
     * Listeners are added first, then the cards are built at once, because data that is already
     * loaded would not send a status change.
     */
    @Override
    public void activate() {
        super.activate();

        headerBar.activate();

        EventActivity.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);
        Tickets.getInstance().addListener(m_DataListner);
        Stadium.getInstance().addListener(m_StadiumListner);
        Game.getInstance().addListener(m_GameListner);
        // The cards and their form follow the config too (isDataLoaded waits for it)
        Configs.getInstance().addListener(m_DataListner);
        buildActiveCards();

        updateOrientationContent();
    }

    /**
     * Every card is deactivated and the list is emptied, then the adapter is notified so the pager
     * drops its pages; the listeners are removed so no rebuild runs while inactive.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        headerBar.deactivate();

        for (int index = 0; index < m_ActiveCards.size(); index++) {
            CardView currentCardView = m_ActiveCards.get(index);
            if (currentCardView != null) {
                currentCardView.deactivate();
            }
        }

        m_ActiveCards.clear();
        m_CurrentCardView = null;
        m_PagerAdapter.notifyDataSetChanged();

        EventActivity.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);
        Tickets.getInstance().removeListener(m_DataListner);
        Stadium.getInstance().removeListener(m_StadiumListner);
        Game.getInstance().removeListener(m_GameListner);
        Configs.getInstance().removeListener(m_DataListner);
    }

    /**
     * Gates buildActiveCards: each source must be outside the listed status values; Tickets
     * excludes one value, while EventActivity and Configs exclude only zero.
     */
    protected boolean isDataLoaded() {

        // Checks the status of each data source the cards depend on.
        return EventActivity.getInstance().getStatus() != 0 &&
                Tickets.getInstance().getStatus() != 1 &&
                GameEvents.getInstance().getStatus() != 0 && GameEvents.getInstance().getStatus() != 1 &&
                Stadium.getInstance().getOrdersStatus() != 0 && Stadium.getInstance().getOrdersStatus() != 1 &&
                Configs.getInstance().getStatus() != 0;
    }

    /**
     * Panel callbacks go to every active card first, then the card callback goes to the current
     * card only; callers pair this with didUpdateDisplay.
     */
    public void willUpdateDisplay(boolean bShow) {

        for (CardView cardView : m_ActiveCards) {
            if (bShow) {
                cardView.onPanelWillShow();
            } else {
                cardView.onPanelWillHide();
            }
        }

        if (m_CurrentCardView != null) {
            if (bShow) {
                m_CurrentCardView.onCardWillShow();
            } else {
                m_CurrentCardView.onCardWillHide();
            }
        }
    }

    public void didUpdateDisplay(boolean bShow) {

        for (CardView cardView : m_ActiveCards) {
            if (bShow) {
                cardView.onPanelDidShow();
            } else {
                cardView.onPanelDidHide();
            }
        }

        if (m_CurrentCardView != null) {
            if (bShow) {
                m_CurrentCardView.onCardDidShow();
            } else {
                m_CurrentCardView.onCardDidHide();
            }
        }

        // m_Shown is recorded after the callbacks; analytics and the title run only on show, while
        // the background update runs either way.
        m_Shown = bShow;
        if (m_Shown) {
            updateCurrentCardAnalitycs();
            updateHeaderBarTitle();
        }
        updateHeaderBarBackground();
    }

    /**
     * The page margin is updated first, then each card's orientation, then a new layout is
     * requested.
     */
    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();

        updateOrientationContent();

        for (CardView cardView : m_ActiveCards) {
            cardView.setOrientation(m_Orientation);
        }

        requestLayout();
    }

    protected void updateOrientationContent() {

        // Orientation 2 gets no margin, any other value gets the ddpX margin; layout is requested
        // only when the value really changes.
        int pageMargin = (getOrientation() != 2 ? Screen.ddpX(m_PageMarginX) : 0);

        if (m_Pager != null && m_Pager.getPageMargin() != pageMargin) {
            m_Pager.setPageMargin(pageMargin);
            m_PagerNeedsUpdate = true;
            requestLayout();
        }
    }

    /**
     * Each lifecycle call goes to the base class first, then to every active card in page order.
     */
    @Override
    public void onPause() {
        super.onPause();

        for (CardView cardView : m_ActiveCards) {
            cardView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        for (CardView cardView : m_ActiveCards) {
            cardView.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        for (CardView cardView : m_ActiveCards) {
            cardView.onLowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        for (CardView cardView : m_ActiveCards) {
            cardView.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The base class handles the key first; the current card is asked only when the base class
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (super.onKeyDown(keyCode, event) ||
                (m_CurrentCardView != null && m_CurrentCardView.onKeyDown(keyCode, event)));
    }

    @Override
    public boolean onBackPressed() {
        return (super.onBackPressed() ||
                (m_CurrentCardView != null && m_CurrentCardView.onBackPressed()));
    }

    /**
     * Worked portrait example in Up mode, height 1000, handle 30, header bar 100, inner gutter 20,
     * indicator 10: the up layer covers 0 to 30, the header bar 30 to 130 and the content layer
     * 130 to 1000; then y is 170 and h is 810, the indicator sits at 970, h becomes 780, and the
     * pager width is round(780 × 0.666) = 519.
     */
    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width, height);

        boolean portraitLayout = (getOrientation() == 1);

        int x = 0;
        int y = 0;
        int w = width;
        int h = height;

        ///////////////////////////////////////////////////////////////////////

        m_HeaderUpHandle.measure(0, 0);

        // When the orientation is not 1, every header layer and handle gets zero height, so the
        // pager takes nearly the whole panel.
        int layerH = (portraitLayout ? m_HeaderUpHandle.getMeasuredHeight() : 0);
        m_HeaderUpLayer.layout(x, y, x + w, y + layerH);

        int handleW = m_HeaderUpHandle.getMeasuredWidth();
        int handleH = (portraitLayout ? m_HeaderUpHandle.getMeasuredHeight() : 0);
        int handleX = x + (w - handleW) / 2;
        int handleY = y + (layerH - handleH) / 2;
        m_HeaderUpHandle.layout(handleX, handleY, handleX + handleW, handleY + handleH);

        m_HeaderUpSplitter.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layerH, MeasureSpec.AT_MOST));

        int splitterH = 0;
        if (m_HeaderLayerMode != HeaderLayerMode.Up) {
        }

        int splitterY = y + layerH - splitterH;
        m_HeaderUpSplitter.layout(x, splitterY, x + w, splitterY + splitterH);

        // In any other mode the up layer's height is not reserved, so the header bar starts at the
        // top.
        if (m_HeaderLayerMode == HeaderLayerMode.Up) { // Pass-through header space
            y += layerH;
            h = Math.max(h - layerH, 0);
        }

        // Width is exact and height is unspecified (spec 0), so the header bar picks its own
        // height.
        headerBar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        headerBarHeight = (portraitLayout ? headerBar.getMeasuredHeight() : 0);
        int headerBarW = headerBar.getMeasuredWidth();
        headerBar.layout(x, y, x + headerBarW, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        m_HeaderDownHandle.measure(0, 0);

        // y is not moved past the down layer, so it overlaps the top of the content layer rather
        // than pushing it down.
        layerH = (portraitLayout ? m_HeaderDownHandle.getMeasuredHeight() : 0);
        m_HeaderDownLayer.layout(x, y, x + w, y + layerH);

        // The handle is placed relative to its own layer
        handleW = m_HeaderDownHandle.getMeasuredWidth();
        handleH = (portraitLayout ? m_HeaderDownHandle.getMeasuredHeight() : 0);
        handleX = x + (w - handleW) / 2;
        handleY = (layerH - handleH) / 2;
        m_HeaderDownHandle.layout(handleX, handleY, handleX + handleW, handleY + handleH);

        m_HeaderDownSplitter.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layerH, MeasureSpec.AT_MOST));
        splitterH = 0;
        splitterY = 0;
        m_HeaderDownSplitter.layout(x, splitterY, x + w, splitterY + splitterH);

        m_ContentLayer.layout(x, y, x + w, y + h);

        ///////////////////////////////////////////////////////////////////////

        int outerGutterX = Screen.ddpX(portraitLayout ? m_OuterGutterX : 0);
        // The horizontal gutter is taken from both sides, and only the page indicator is centred
        // within it.
        x += outerGutterX;
        w = Math.max(w - outerGutterX * 2, 0);

        // Two inner gutters go above the cards and one below the indicator; one more is taken
        // between pager and indicator below.
        int innerGutterY = Screen.ddpY(portraitLayout ? m_InnerGutterY : 0);
        y += innerGutterY * 2;
        h = Math.max(h - innerGutterY * 3, 0);

        m_PageIndicator.measure(0, 0);
        int pageIndicatorW = m_PageIndicator.getMeasuredWidth();
        int pageIndicatorH = (portraitLayout ? m_PageIndicator.getMeasuredHeight() : 0);
        int pageIndicatorX = x + (w - pageIndicatorW) / 2;
        int pageIndicatorY = y + h - pageIndicatorH;
        m_PageIndicator.layout(pageIndicatorX, pageIndicatorY, pageIndicatorX + pageIndicatorW, pageIndicatorY + pageIndicatorH);
        // What remains after the indicator and one more gutter is the pager height.
        h = Math.max(h - pageIndicatorH - innerGutterY, 0);

        ///////////////////////////////////////////////////////////////////////

        m_PagerWrapper.layout(0, y, width, y + h);

        float pagerAspectRatioMainCard = 0.666f; // Card width to height ratio in portrait
        // In portrait the pager is 0.666 of its height wide and centred in the full-width wrapper;
        // otherwise it spans the full width.
        int pagerW = (portraitLayout ? Math.round(h * pagerAspectRatioMainCard) : width);
        int pagerH = h + 0;
        int pagerX = (portraitLayout ? (width - pagerW) / 2 : 0);
        int pagerY = 0;

        // The old width is read before measuring so a real width change can be detected.
        int pagerWOld = m_Pager.getWidth();
        m_Pager.measure(
                MeasureSpec.makeMeasureSpec(pagerW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pagerH, MeasureSpec.EXACTLY));
        m_Pager.layout(pagerX, pagerY, pagerX + pagerW, pagerY + pagerH);

        // The empty fake drag makes the pager settle on a page again under the new margin and
        // width, and only once per margin change.
        if (m_PagerNeedsUpdate && pagerWOld != pagerW) {
            m_Pager.beginFakeDrag();
            m_Pager.endFakeDrag();
            m_PagerNeedsUpdate = false;
        }
    }

    public int getHeaderBarHeight() {
        return headerBarHeight;
    }

    /**
     * Measures the up handle lazily and caches it; if the measured height is zero it is measured
     * again on the next call.
     */
    public int getHeaderLayerHeight() {
        if (m_HeaderLayerHeight == 0) {
            m_HeaderUpHandle.measure(0, 0);
            m_HeaderLayerHeight = m_HeaderUpHandle.getMeasuredHeight();
        }
        return m_HeaderLayerHeight;
    }

    public int getHeaderLayerMode() {
        return m_HeaderLayerMode;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it updates visibility and lays the panel
     * out again at once.
     */
    public void setHeaderLayerMode(int mode, boolean animation) {
        if (m_HeaderLayerMode != mode) {
            m_HeaderLayerMode = mode;
            updateHeaderLayerMode(animation);
            doLayout();
        }
    }

    /**
     * At most one header layer is visible; the header bar is active only in Up mode, and the newly
     * visible layer fades in over 300 ms.
     */
    protected void updateHeaderLayerMode(boolean animation) {

        headerBar.setActive(m_HeaderLayerMode == HeaderLayerMode.Up);

        m_HeaderUpLayer.setVisibility(m_HeaderLayerMode == HeaderLayerMode.Up ? VISIBLE : INVISIBLE);
        m_HeaderDownLayer.setVisibility(m_HeaderLayerMode == HeaderLayerMode.Down ? VISIBLE : INVISIBLE);

        if (animation && m_HeaderUpLayer.getVisibility() == VISIBLE) {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateInterpolator());
            m_HeaderUpLayer.startAnimation(anim);
        }

        if (animation && m_HeaderDownLayer.getVisibility() == VISIBLE) {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(300);
            anim.setInterpolator(new AccelerateInterpolator());
            m_HeaderDownLayer.startAnimation(anim);
        }
    }

    /**
     * Rebuilds the card list from scratch, reusing any existing card with the same type, source
     * and class, so cards that stay keep their state and position in the pager.
     */
    protected void buildActiveCards() {

        // Stays silent until every data source is ready; a later status change from a listener
        // tries again.
        if (!isDataLoaded()) {
            return;
        }

        boolean newCardViewAdded = false;

        // The current card is read from the pager, not from m_CurrentCardView, so the selection
        // can be restored after the rebuild.
        int currentPageIndex = m_Pager.getCurrentItem();
        CardView currentCardView = (0 <= currentPageIndex && currentPageIndex < m_ActiveCards.size() ? m_ActiveCards.get(currentPageIndex) : null);
        int currentCardType = (currentCardView != null ? currentCardView.getCardType() : 0);

        // Looked up by the event status; a status missing from the map leaves everything as it
        // was.
        IntegerList newCardTypes = m_CardOrders.get(EventActivity.getInstance().getStatus());
        if (newCardTypes != null) {

            ArrayList<CardView> newActiveCards = new ArrayList<CardView>();
            int currentIndex1, currentIndex2;
            currentIndex1 = currentIndex2 = -1;

            for (int cardType : newCardTypes) {

                Class<?> cardViewClass = Card.getCardViewClass(cardType);
                ArrayList<?> newCardSourceItems = null;

                try {
                    // getAvailableSourceItems is called as a static method with a null target;
                    // each source item it returns becomes one page.
                    Method methodGetAvailableSourceItems = cardViewClass.getMethod("getAvailableSourceItems");
                    newCardSourceItems = (ArrayList<?>)methodGetAvailableSourceItems.invoke(null);
                } catch (Exception e) {
                    // A card type without source items is skipped
                }

                if (newCardSourceItems != null) {
                    for (Object cardSourceItem : newCardSourceItems) {

                        CardView cardView = null;

                        // Reuse an existing card for the same type, class and source (a "no tickets"
                        // card shares type 6 with the ticket card that replaces it)
                        int index = getActiveCardTypeIndex(cardType, cardSourceItem);
                        // A reused card is removed from the old list, so it cannot be matched
                        // twice and the old list ends up holding only cards to discard.
                        if (0 <= index && m_ActiveCards.get(index).getClass() == cardViewClass) {
                            cardView = m_ActiveCards.get(index);
                            m_ActiveCards.remove(index);
                        } else {

                            try {
                                // createInstance is also static; if it fails, the stack trace is
                                // printed and that source item gets no page.
                                Method methodCreateInstance = cardViewClass.getMethod("createInstance", Context.class, Object.class);
                                cardView = (CardView)methodCreateInstance.invoke(null, getContext(), cardSourceItem);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // A new card is wired to this panel and activated, and it gets the
                            // panel show callbacks if the panel is already shown, to match the
                            // cards already there.
                            if (cardView != null) {
                                cardView.setPanelStack(this);
                                cardView.setOrientation(m_Orientation);
                                cardView.activate();

                                if (m_Shown) {
                                    cardView.onPanelWillShow();
                                    cardView.onPanelDidShow();
                                }
                                newCardViewAdded = true;
                            }
                        }

                        // currentIndex1 records the first slot with the current card's type, and
                        // currentIndex2 the first slot whose source matches the current card.
                        if (currentCardType == cardType) {
                            if (currentIndex1 == -1) {
                                currentIndex1 = newActiveCards.size();
                            }
                            // Example: current card Tickets on source B, new order Loyalty,
                            // Orders, Tickets A, Tickets B gives currentIndex1 = 2 and
                            // currentIndex2 = 3, so page 3 stays selected; without B, page 2 is
                            // chosen.
                            if (currentIndex2 == -1) {
                                if (currentCardView != null && currentCardView.isSourceOf(cardSourceItem)) {
                                    currentIndex2 = newActiveCards.size();
                                }
                            }
                        }

                        if (cardView != null) {
                            newActiveCards.add(cardView);
                        }
                    }
                }
            }

            // Cards left over from the previous set are no longer available
            for (CardView cardView : m_ActiveCards) {
                // A leftover card that is current gets its card hide callbacks and is cleared, so
                // updateCurrentPage will not call hide on it again after it is deactivated.
                if (m_Shown) {
                    if (cardView == m_CurrentCardView) {
                        m_CurrentCardView.onCardWillHide();
                        m_CurrentCardView.onCardDidHide();
                        m_CurrentCardView = null;
                    }
                    cardView.onPanelWillHide();
                    cardView.onPanelDidHide();
                }
                cardView.deactivate();
                // Removals count too, so the header bar is told whenever the card set changes in
                // either direction.
                newCardViewAdded = true;
            }
            // The old list now holds only discarded cards and is replaced by the new list.
            m_ActiveCards.clear();
            m_ActiveCards = newActiveCards;

            currentPageIndex = -1;

            // Prefer the same card source, then the same card type
            if (0 <= currentIndex2)
                currentPageIndex = currentIndex2;
            else
            if (0 <= currentIndex1)
                currentPageIndex = currentIndex1;

            // With no match the first page is chosen; with no cards at all the index stays -1 and
            // no card is current.
            if (currentPageIndex == -1) {
                currentPageIndex = 0;
                if (m_ActiveCards.size() <= 0) {
                    currentPageIndex = -1;
                }
            }

            // The current card and page states are updated before the adapter is notified, so the
            // callbacks already see the new list.
            updateCurrentPage(currentPageIndex);
            updatePageStates(currentPageIndex);

            if (newCardViewAdded) {
                headerBar.onActiveCardsUpdated();
            }

            m_PageIndicator.setPageCount(m_ActiveCards.size());
            m_PageIndicator.requestLayout();

            // getItemPosition lets reused cards keep their views while removed cards are
            // destroyed.
            m_PagerAdapter.notifyDataSetChanged();

            if (m_Pager.getCurrentItem() != currentPageIndex) {
                m_Pager.setCurrentItem(currentPageIndex);
            }

            // An empty card list hides this panel through the main panel.
            if (m_ActiveCards.size() == 0) {
                MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
            }

            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns the live list; buildActiveCards swaps the reference, so a caller holding the result
     * keeps the old list after a rebuild.
     */
    public ArrayList<CardView> getActiveCards() {
        return m_ActiveCards;
    }

    /**
     * Returns the first card matching both the type and isSourceOf, or -1; the one-argument public
     * overloads pass null as the source.
     */
    protected int getActiveCardTypeIndex(int cardType, Object cardSourceItem) {
        for (int index = 0; index < m_ActiveCards.size(); index++) {
            CardView cardView = m_ActiveCards.get(index);
            if (cardView.getCardType() == cardType && cardView.isSourceOf(cardSourceItem)) {
                return index;
            }
        }
        return -1;
    }

    protected void updateCurrentPage() {
        updateCurrentPage(m_Pager.getCurrentItem());
    }

    /**
     * Does nothing when the card is unchanged; otherwise it hides the old card, notifies the
     * header bar, shows the new card and moves the indicator, in that order.
     */
    protected void updateCurrentPage(int currentPageIndex) {

        CardView view = (0 <= currentPageIndex && currentPageIndex < m_ActiveCards.size() ? m_ActiveCards.get(currentPageIndex) : null);
        if (m_CurrentCardView != view) {

            if (m_CurrentCardView != null) {
                m_CurrentCardView.onCardWillHide();
                m_CurrentCardView.onCardDidHide();
            }

            m_CurrentCardView = view;
            headerBar.onCurrentCardChanged();

            if (m_CurrentCardView != null) {
                m_CurrentCardView.onCardWillShow();
                m_CurrentCardView.onCardDidShow();
            }

            m_PageIndicator.setSelectedPage(currentPageIndex);
        }
    }

    protected void updatePageStates() {
        updatePageStates(m_Pager.getCurrentItem());
    }

    /**
     * The current page gets a zero gutter ratio and every other page gets
     * m_PageShrunkGutterYRatio; -1 puts all pages in the second group.
     */
    protected void updatePageStates(int currentPageIndex) {

        for (int index = 0; index < m_ActiveCards.size(); index++) {
            m_ActiveCards.get(index).setOutsideGutterYRatio(index == currentPageIndex ? 0 : m_PageShrunkGutterYRatio);
        }
    }

    protected void showCurrentPage(boolean segue) {
    }


    // For external use:

    public boolean isCardAvailable(int cardType) {
        return isCardAvailable(cardType, null);
    }

    /**
     * True when some active card matches the type and accepts the given source.
     */
    public boolean isCardAvailable(int cardType, Object cardSourceItem) {

        int index = getActiveCardTypeIndex(cardType, cardSourceItem);
        return (0 <= index);
    }

    public boolean selectCard(int cardType) {

        return selectCard(cardType, null);
    }

    /**
     * Moves the pager and updates the current card at once instead of waiting for onPageSelected;
     * it returns true even when the card is already current.
     */
    public boolean selectCard(int cardType, Object cardSourceItem) {
        int index = getActiveCardTypeIndex(cardType, cardSourceItem);
        if (0 <= index && index != m_Pager.getCurrentItem()) {
            m_Pager.setCurrentItem(index);
            updateCurrentPage(index);
            updatePageStates(index);
        }
        return (0 <= index);
    }

    /**
     * Reports a page view under the current card's own analytics name; it runs when a page is
     * selected and when the panel finishes showing.
     */
    private void updateCurrentCardAnalitycs() {

        if (m_CurrentCardView != null) {
            String analyticsName = m_CurrentCardView.getAnalyticsPanelName();
            Analytics.getInstance().sendLyfecyclePageView(analyticsName);
        }
    }

    private void updateHeaderBarTitle() {
        if (m_CurrentCardView != null) {
            m_CurrentCardView.getCardType();
        }
    }


    private void updateHeaderBarBackground() {
        if (m_Shown) {
        }
    }

}
