/*
 * Shows a list of plays as swipeable pages in a ViewPager that fills this view, whose height
 * follows its width. setHighlights stores the list and notifies the adapter, which builds one
 * HighlightView per page, reusing pages it has taken down, and binds the play at that position.
 * The page-change listener sets a shared scrolling flag while the user drags, and showPageNav then
 * updates the previous/next cues on every live page. It finds each page's play in the current list
 * by reference.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.ui.core.BaseView;

import java.util.HashSet;
import java.util.Iterator;

public class HighlightsView extends BaseView {
    /**
     * Height as a fraction of measured width: a 500 px width gives round(500 * 0.88) = 440 px.
     */
    protected float m_ContentHeightRatio = 0.88f;

    View.OnClickListener m_listner = null;
    protected Game.Plays m_Highlights;

    protected PagerAdapter m_HighlightsPagerAdapter = new PagerAdapter() {
        // Pages removed by destroyItem wait here until instantiateItem takes them again, so only
        // about as many HighlightView objects exist as the pager keeps alive at once.
        protected HashSet<HighlightView> m_FreeHighlightViews = new HashSet<HighlightView>();

        @Override
        public int getCount() {
            return (m_Highlights != null ? m_Highlights.size() : 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HighlightView highlightView = null;

            Iterator<HighlightView> freeHighlightViewsIterator = m_FreeHighlightViews.iterator();
            // Any pooled page is reused first; a new one is built only when the pool is empty, and
            // it gets the click listener passed to the constructor.
            if (freeHighlightViewsIterator.hasNext()) {
                highlightView = freeHighlightViewsIterator.next();
                freeHighlightViewsIterator.remove();
            } else {
                highlightView = new HighlightView(container.getContext(),m_listner);
            }

            Game.Play playHighlight = null;
            // A position outside the list, or a missing list, binds a null play instead of
            // throwing.
            if (m_Highlights != null && position >= 0 && position < m_Highlights.size()) {
                playHighlight = m_Highlights.get(position);
            }

            highlightView.setHighlight(playHighlight);
            // Cues are off while dragging. Otherwise there is no previous cue at position 0 and no
            // next cue on the last page: with three plays at position 2, prev is true and next is
            // false because 3 < 3 fails.
            highlightView.setPrevAvailable(!m_Scrolling && (m_Highlights != null) && (position > 0));
            highlightView.setNextAvailable(!m_Scrolling && (m_Highlights != null) && (position + 1 < m_Highlights.size()));
            highlightView.activate();

            container.addView(highlightView);

            return highlightView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            HighlightView highlightView = (object != null && object instanceof HighlightView) ? (HighlightView) object : null;
            if (highlightView != null) {
                highlightView.deactivate();

                // The page goes back into the pool before it leaves the container, so the next
                // instantiateItem can take it.
                m_FreeHighlightViews.add(highlightView);
                container.removeView(highlightView);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so a page matches only its own view.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            // A page shows the play it was built with, so a new list rebuilds the pages.
            return POSITION_NONE;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    };

    protected ViewPager m_HighlightsViewPager;
    protected ViewPager.OnPageChangeListener m_HighlightsPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the dragging state counts as scrolling. Settling and idle both clear the flag,
            // so the cues come back as soon as the finger lifts.
            m_Scrolling = (state == ViewPager.SCROLL_STATE_DRAGGING);
            showPageNav();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            doLayout();
        }
    };

    /**
     * Shared by the adapter and showPageNav. It is true only between a drag starting and the pager
     * leaving the dragging state.
     */
    protected boolean m_Scrolling;

    /******************************************************************************/

    public HighlightsView(Context context, View.OnClickListener listner) {
        super(context);
        m_listner = listner;
        // The pager is wired to the adapter and listener before it is added as this view's only
        // child.
        m_HighlightsViewPager = new ViewPager(getContext());
        m_HighlightsViewPager.setAdapter(m_HighlightsPagerAdapter);
        m_HighlightsViewPager.setOnPageChangeListener(m_HighlightsPageChangeListener);
        addView(m_HighlightsViewPager);
    }


    /******************************************************************************/
    /* Measurement and Layout                                                     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth	= MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, so the height always comes from the width and the ratio.
        int contentHeight	= Math.round(contentWidth * m_ContentHeightRatio);

        this.setMeasuredDimension(contentWidth, contentHeight);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // Exact specs make the pager fill the whole content area.
        m_HighlightsViewPager.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_HighlightsViewPager.layout(x, y, x + w, y + h);
    }


    /******************************************************************************/
    /* Data Updates														  		 */

    public Game.Plays getHighlights() {
        return m_Highlights;
    }

    public void setHighlights(Game.Plays highlights) {
        m_Highlights = highlights;

        // The adapter is told before relayout, so the pages are rebuilt for the new list.
        m_HighlightsPagerAdapter.notifyDataSetChanged();
        doLayout();
    }

    /******************************************************************************/

    protected void showPageNav() {
        // Walks only the pages the pager currently holds as children; pooled pages are skipped.
        for (int i = 0; i < m_HighlightsViewPager.getChildCount(); i++) {
            View page = m_HighlightsViewPager.getChildAt(i);
            if (page instanceof HighlightView) {
                HighlightView highlightView = (HighlightView) page;
                int highlightIndex = getHighlightIndex(highlightView.getHighlight());

                // A page whose play is not in the current list gets index -1 and so shows neither
                // cue.
                highlightView.setPrevAvailable(!m_Scrolling && (m_Highlights != null) && (highlightIndex != -1 && highlightIndex > 0));
                highlightView.setNextAvailable(!m_Scrolling && (m_Highlights != null) && (highlightIndex != -1 && highlightIndex + 1 < m_Highlights.size()));
            }
        }
    }

    protected int getHighlightIndex(Game.Play highlight) {
        int index = -1;
        // Compares by reference and returns the first match. A play that is equal but a different
        // object is not found.
        for (int i = 0; i < m_Highlights.size(); i++) {
            if (m_Highlights.get(i) == highlight) {
                index = i;
                break;
            }
        }

        return index;
    }
}
