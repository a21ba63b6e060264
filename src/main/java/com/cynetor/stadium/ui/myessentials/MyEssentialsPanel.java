/*
 * Shows a full-screen panel whose horizontally paged cards are built from a fixed list of card
 * types, one card per source item each card class reports. Data, stadium and game listeners
 * registered in activate() all funnel into buildActiveCards(), which rebuilds the card list,
 * reuses matching cards, tears down the rest and picks the page to keep showing. m_ActiveCards is
 * the shared state: the pager adapter, the page indicator and the current-card tracking all index
 * into it by pager position. deactivate() reverses activate(), so the two must be called in pairs
 * for the listeners to be released.
 */
package com.cynetor.stadium.ui.myessentials;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.GameDayViewPager;
import com.cynetor.stadium.ui.controls.PageIndicatorControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ContentPanelStack;
import com.cynetor.stadium.ui.gameday.Card;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.gameday.GameDayPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"NewApi", "UseSparseArrays"})
public class MyEssentialsPanel extends ContentPanelStack
{
	// Full-width background layer below the header bar, laid out first so the pager and page
	// indicator added afterwards draw over it.
	protected View					m_ContentLayer;

	protected int					m_HeaderBarHeight = 0;
	protected int					m_HeaderLayerHeight = 0;
	protected GameDayViewPager		m_Pager;
	protected BaseView				m_PagerWrapper;
	protected boolean				m_PagerWrapperNeedsRedraw;
	// Gutter sizes are passed through Screen.ddpX or Screen.ddpY in doLayout before being used as
	// pixels.
	protected int					m_OuterGutterX = 20;
	protected int					m_InnerGutterY = 20;
	protected int					m_PageMarginX = 5;
	// Top/bottom gutter ratio applied to every card except the current one, which gets 0.
	protected double				m_PageShrunkGutterYRatio = 0.05;

	protected PageIndicatorControl	m_PageIndicator;

	// Card type order per EventActivity status; buildActiveCards looks the list up by the current
	// status and skips the rebuild when no entry exists.
	protected Map<Integer,GameDayPanel.IntegerList>	m_CardOrders;
	// Ordered exactly as the pager pages, so a pager position is an index into this list.
	protected ArrayList<CardView>	m_ActiveCards;
	// Card that last received onCardWillShow/onCardDidShow; compared by identity so the same card
	// is never shown twice in a row.
	protected CardView				m_CurrentCardView;

	protected DataActivity.Listener m_DataListner = new DataActivity.Listener()
	{
		public void onStatusChanged()
		{
			buildActiveCards();
		}
	};

	protected DataActivity.Listener m_StadiumListner = new Stadium.Listener()
	{
		public void onStatusChanged()
		{
			buildActiveCards();
		}

		public void onOrdersChanged()
		{
			buildActiveCards();
		}
	};

	protected Game.Listener m_GameListner = new Game.Listener()
	{
		public void onPlayInProgress()
		{
			buildActiveCards();
		}

		public void onRecentPlaysChanged()
		{
			buildActiveCards();
		}
	};

	// Adapter pages are the CardView objects themselves, so instantiateItem returns the view it
	// adds and isViewFromObject is a plain equality check.
	protected PagerAdapter m_PagerAdapter = new PagerAdapter()
	{
		@Override
		public int getCount()
		{
			return m_ActiveCards.size();
		}

		@Override
		public Object instantiateItem( ViewGroup container, int position )
		{
			CardView cardView = (position >= 0 && position < m_ActiveCards.size()) ? m_ActiveCards.get( position ) : null;
			if ( cardView != null )
				container.addView( cardView );

			return cardView;
		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object )
		{
			CardView cardView = (object != null && object instanceof CardView) ? (CardView)object : null;
			if ( cardView != null )
				container.removeView( cardView );
		}

		@Override
		public boolean isViewFromObject( View view, Object object )
		{
			return view.equals( object );
		}

		// Returning POSITION_NONE for cards no longer in m_ActiveCards makes notifyDataSetChanged
		// drop their views, while kept cards move to their new index.
		@Override
		public int getItemPosition( Object object )
		{
			for ( int i = 0; i < m_ActiveCards.size(); i++ )
			{
				if ( m_ActiveCards.get(i).equals( object ) )
					return i;
			}

			return PagerAdapter.POSITION_NONE;
		}

		@Override
	    public Parcelable saveState()
		{
			return null;
	    }

		public float getPageWidth(int position)
		{
			return 1.0f;
		}
	};

	protected ViewPager.OnPageChangeListener m_PageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
			// Pages keep m_PagerWrapperNeedsRedraw set for any non-idle scroll state so
			// onPageScrolled repaints the wrapper, which does not clip its children, on every
			// scroll step.
			showCurrentPage( state != ViewPager.SCROLL_STATE_DRAGGING );
			m_PagerWrapperNeedsRedraw = state != ViewPager.SCROLL_STATE_IDLE;
		}

		@Override
		public void onPageSelected(int position)
		{
			updateCurrentPage();
			updatePageStates();

			updateCurrentCardAnalitycs();
			updateHeaderBarTitle();
		}

		@Override
		public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
		{
			if ( m_PagerWrapperNeedsRedraw )
				m_PagerWrapper.invalidate();
		}
	};

	public MyEssentialsPanel( Context context )
	{
		super( context );

		m_HeaderBar = ContentPanel.HeaderBar.create( this, "My Essentials" );

		setBackgroundColor( Color.BLACK );

		m_BackgroundColor = 0xFF454545;

		m_CardOrders = new HashMap<Integer,GameDayPanel.IntegerList>();

		GameDayPanel.IntegerList cardOrders = new GameDayPanel.IntegerList( Card.Type.Loyalty, Card.Type.Pickup, Card.Type.Delivery, Card.Type.Orders, Card.Type.Tickets, Card.Type.Parking );

		// The same list object is shared by keys 1 through 15; any other status yields null and no
		// cards are built.
		m_CardOrders.put( 1, cardOrders );
		m_CardOrders.put( 2, cardOrders );
		m_CardOrders.put( 3, cardOrders );
		m_CardOrders.put( 4, cardOrders );
		m_CardOrders.put( 5, cardOrders );
		m_CardOrders.put( 6, cardOrders );
		m_CardOrders.put( 7, cardOrders );
		m_CardOrders.put( 8, cardOrders );
		m_CardOrders.put( 9, cardOrders );
		m_CardOrders.put( 10, cardOrders );
		m_CardOrders.put( 11, cardOrders );
		m_CardOrders.put( 12, cardOrders );
		m_CardOrders.put( 13, cardOrders );
		m_CardOrders.put( 14, cardOrders );
		m_CardOrders.put( 15, cardOrders );

		m_ActiveCards = new ArrayList<CardView>();

		m_ContentLayer = Utils.Layer.create( this, m_BackgroundColor );

		m_Pager = new GameDayViewPager( getContext() );
		m_Pager.setOnPageChangeListener( m_PageChangeListener );
		m_Pager.setAdapter( m_PagerAdapter );
		// A limit of 16 keeps that many pages on each side alive, so the pager does not destroy
		// and recreate card views while swiping.
		m_Pager.setOffscreenPageLimit( 16 );

		m_PagerWrapper = new BaseView( getContext() );
		// The pager is narrower than the wrapper, and disabling clipping lets its pages draw
		// outside the pager bounds.
		m_PagerWrapper.setClipChildren( false );

		// setLayerType only exists from API 11, hence the version check.
		if ( 10 < Build.VERSION.SDK_INT )
			m_PagerWrapper.setLayerType( View.LAYER_TYPE_SOFTWARE, null );

		addView( m_PagerWrapper );

		m_PagerWrapper.addView( m_Pager );

		m_PageIndicator = new PageIndicatorControl( getContext() );
		addView( m_PageIndicator );
	}

	@Override
	protected void doLayout( int width, int height )
	{
		int left = 0;
		int top = 0;
		int right = width;
		int bottom = height;

		// Header bar sits at the top; the remaining height goes to the content layer, then shrinks
		// by the gutters: two inner gutters above and one below.
		int headerBarHeight = Screen.ddpY( m_HeaderBar.m_ContentHeight );

		m_HeaderBar.layout( left, top, left + right, top + headerBarHeight );
		top += headerBarHeight;
		bottom = Math.max( bottom - headerBarHeight, 0 );

		m_ContentLayer.layout( left, top, left + width, top + bottom );

		int outerGutterX = Screen.ddpX( m_OuterGutterX );
		left += outerGutterX;
		right = Math.max( right - outerGutterX*2, 0 );

		int innerGutterY = Screen.ddpY( m_InnerGutterY );
		top += innerGutterY * 2;
		bottom = Math.max( bottom - innerGutterY*3, 0 );

		// leave space for the page indicator control at the bottom of this panel
		m_PageIndicator.measure(0,0);
		// measure(0,0) passes UNSPECIFIED specs, so the indicator reports its natural size; it is
		// centred horizontally and bottom-aligned, and another inner gutter separates it from the
		// pager.
		int pageIndW = m_PageIndicator.getMeasuredWidth();
		int pageIndH = m_PageIndicator.getMeasuredHeight();
		int pageIndX = left + (right - pageIndW) / 2;
		int pageIndY = top + bottom - pageIndH;
		m_PageIndicator.layout( pageIndX, pageIndY, pageIndX + pageIndW, pageIndY + pageIndH );
		bottom = Math.max( bottom - pageIndH - innerGutterY, 0 );

		// The wrapper spans the full width again, ignoring the outer gutters, so neighbouring
		// pages can show beside the centred pager.
		left = 0;
		right = width;

		m_PagerWrapper.layout( left, top, left + right, top + bottom );

		// Pager coordinates are relative to the wrapper, so its top resets to 0.
		top = 0;

		int pagerH = bottom;
		// Pager width is two thirds of its height, e.g. a height of 900 gives round(599.4) = 599
		// pixels, centred in the full panel width.
		int pagerW = Math.round( pagerH * 0.666f );

		int pagerX = (width - pagerW) / 2;
		int pagerY = top;

		m_Pager.measure( MeasureSpec.makeMeasureSpec( pagerW, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( pagerH, MeasureSpec.EXACTLY ) );
		m_Pager.layout( pagerX, pagerY, pagerX + pagerW, pagerY + pagerH );
	}
	
	@Override
	public void activate()
	{
		super.activate();

		// One data listener is shared by three sources; any status change on them triggers a full
		// rebuild.
		EventActivity.getInstance().addListener( m_DataListner );
		GameEvents.getInstance().addListener( m_DataListner );
		Tickets.getInstance().addListener( m_DataListner );

		Stadium.getInstance().addListener( m_StadiumListner );

		Game.getInstance().addListener( m_GameListner );

		buildActiveCards();
	}

	@Override
	public void deactivate()
	{
		// Hides the current card before deactivating every card, then clears the list and notifies
		// the adapter so the pager removes all page views before the listeners are detached.
		if ( m_CurrentCardView != null )
		{
			m_CurrentCardView.onCardWillHide();
			m_CurrentCardView.onCardDidHide();
		}

		for ( int i = 0; i < m_ActiveCards.size(); i++ )
		{
			CardView cardView = m_ActiveCards.get(i);
			if ( cardView != null )
				cardView.deactivate();
		}

		m_ActiveCards.clear();
		m_CurrentCardView = null;
		m_PagerAdapter.notifyDataSetChanged();

		EventActivity.getInstance().removeListener( m_DataListner );
		GameEvents.getInstance().removeListener( m_DataListner );
		Tickets.getInstance().removeListener( m_DataListner );

		Stadium.getInstance().removeListener( m_StadiumListner );

		Game.getInstance().removeListener( m_GameListner );

		super.deactivate();
	}

	protected boolean isDataLoaded()
	{
		// Rebuilding waits until every listed status differs from each value it is compared with;
		// until then buildActiveCards does nothing.
		return ((EventActivity.getInstance().getStatus() != 0) &&
			(Tickets.getInstance().getStatus() != 1) &&
			(GameEvents.getInstance().getStatus() != 0) &&
			(GameEvents.getInstance().getStatus() != 1) &&
			(Stadium.getInstance().getOrdersStatus() != 0) &&
			(Stadium.getInstance().getOrdersStatus() != 1));
	}

	protected void buildActiveCards()
	{
		if ( isDataLoaded() )
		{
			// Remembers the card on the current page and its type (0 when there is none) so the
			// same card, or failing that one of the same type, can stay selected after the
			// rebuild.
			int currPageIndex = m_Pager.getCurrentItem();
			CardView currCardView = (currPageIndex >= 0 && currPageIndex < m_ActiveCards.size())
				? m_ActiveCards.get( currPageIndex ) : null;
			int currCardType = (currCardView != null) ? currCardView.getCardType() : 0;

			GameDayPanel.IntegerList newCardTypes = m_CardOrders.get( EventActivity.getInstance().getStatus() );
			if ( newCardTypes != null )
			{
				ArrayList<CardView> newActiveCards = new ArrayList<CardView>();

				int pendingCardIndex = -1;
				int currCardIndex = -1;

				for ( int newCardType : newCardTypes )
				{
					Class<?> newCardClass = Card.getCardViewClass( newCardType );
					ArrayList<?> newCardSourceItems = null;

					// card view classes provide static source item and factory methods, looked up by name
					try {
						// A missing method or failed call leaves the source list null, and that
						// card type then contributes no cards.
						newCardSourceItems = (ArrayList<?>)newCardClass.getMethod("getAvailableSourceItems").invoke( null );
					} catch (Exception e) { }

					if ( newCardSourceItems != null )
					{
						for ( Object newCardSourceItem : newCardSourceItems )
						{
							CardView newCardView = null;
							int newCardIndex = getActiveCardTypeIndex( newCardType, newCardSourceItem );
							// A card of matching type and source item is reused only when its
							// class is the same; removing it from m_ActiveCards means the teardown
							// loop below only sees cards that were not reused.
							if ( newCardIndex >= 0 && m_ActiveCards.get( newCardIndex ).getClass() == newCardClass )
							{
								newCardView = m_ActiveCards.get( newCardIndex );
								m_ActiveCards.remove( newCardIndex );
							}
							else
							{
								try {
									// New cards are attached to this panel stack, given the
									// current orientation, activated and shown as panels before
									// they join the list.
									newCardView = (CardView)newCardClass.getMethod("createInstance",Context.class,Object.class).invoke( null, getContext(), newCardSourceItem );
								} catch (Exception e) { }

								newCardView.setPanelStack( this );
								newCardView.setOrientation( m_Orientation );
								newCardView.activate();

								newCardView.onPanelWillShow();
								newCardView.onPanelDidShow();
							}

							// Example: if the second of two ticket cards was showing and its
							// source item is gone, currCardIndex stays -1 and pendingCardIndex
							// points to the first ticket card.
							if ( currCardType == newCardType )
							{
								if ( pendingCardIndex < 0 )
									pendingCardIndex = newActiveCards.size();

								if ( currCardIndex < 0 && currCardView != null && currCardView.isSourceOf( newCardSourceItem ) )
									currCardIndex = newActiveCards.size();
							}

							newActiveCards.add( newCardView );
						}
					}
				}

				// Cards still in the old list were not reused; the current one gets its card-hide
				// callbacks before all of them are hidden and deactivated.
				for ( CardView oldCard : m_ActiveCards )
				{
					if ( oldCard == m_CurrentCardView )
					{
						m_CurrentCardView.onCardWillHide();
						m_CurrentCardView.onCardDidHide();
						m_CurrentCardView = null;
					}

					oldCard.onPanelWillHide();
					oldCard.onPanelDidHide();

					oldCard.deactivate();
				}
				m_ActiveCards.clear();

				m_ActiveCards = newActiveCards;

				int newPageIndex = -1;

				// prefer the card that was shown before, then another card of the same type
				if ( currCardIndex >= 0 )
					newPageIndex = currCardIndex;
				else if ( pendingCardIndex >= 0 )
					newPageIndex = pendingCardIndex;

				// With no card of the previous type, the first page is chosen, or -1 when the new
				// list is empty.
				if ( newPageIndex == -1 )
				{
					if ( m_ActiveCards.size() > 0 )
						newPageIndex = 0;
					else
						newPageIndex = -1;
				}

				// The current card and page states are updated before notifyDataSetChanged so the
				// pager redraws with the final selection already in place.
				updateCurrentPage( newPageIndex );
				updatePageStates( newPageIndex );

				m_PageIndicator.setPageCount( m_ActiveCards.size() );
				m_PageIndicator.requestLayout();

				m_PagerAdapter.notifyDataSetChanged();

				if ( m_Pager.getCurrentItem() != newPageIndex )
					m_Pager.setCurrentItem( newPageIndex );

				requestLayout();

				invalidate();
			}
		}
	}

	// Returns the first card matching both type and source item, or -1; used both for reuse during
	// rebuilds and for selectCard.
	protected int getActiveCardTypeIndex( int cardType, Object sourceItem )
	{
		for ( int i = 0; i < m_ActiveCards.size(); i++ )
		{
			CardView cardView = m_ActiveCards.get(i);
			if ( cardView.getCardType() == cardType && cardView.isSourceOf( sourceItem ) )
				return i;
		}

		return -1;
	}


	protected void updateCurrentPage()
	{
		updateCurrentPage( m_Pager.getCurrentItem() );
	}

	// Calls hide callbacks on the previous card and show callbacks on the new one only when they
	// differ, so repeat calls with the same page do nothing, and a position out of range clears
	// the current card.
	protected void updateCurrentPage( int currPageIndex )
	{
		CardView newCardView = (currPageIndex >= 0 && currPageIndex < m_ActiveCards.size())
			? m_ActiveCards.get( currPageIndex ) : null;

		if ( m_CurrentCardView != newCardView )
		{
			if ( m_CurrentCardView != null )
			{
				m_CurrentCardView.onCardWillHide();
				m_CurrentCardView.onCardDidHide();
			}

			m_CurrentCardView = newCardView;

			if ( m_CurrentCardView != null )
			{
				m_CurrentCardView.onCardWillShow();
				m_CurrentCardView.onCardDidShow();
			}

			m_PageIndicator.setSelectedPage( currPageIndex );
		}
	}

	protected void updatePageStates()
	{
		updatePageStates( m_Pager.getCurrentItem() );
	}

	// The current page is drawn full height while the others shrink by the gutter ratio.
	protected void updatePageStates( int currPageIndex )
	{
		for ( int i = 0; i < m_ActiveCards.size(); i++ )
			m_ActiveCards.get(i).setOutsideGutterYRatio( i != currPageIndex ? m_PageShrunkGutterYRatio : 0 );
	}

	protected void showCurrentPage( boolean bShow )
	{
	}

	// Switches to the card for the given type and source item, if present and not already shown,
	// and updates the current card at once instead of waiting for onPageSelected, whose repeat
	// update then finds nothing to change.
	public void selectCard( int cardType, Object sourceItem )
	{
		int cardIndex = getActiveCardTypeIndex( cardType, sourceItem );
		if ( cardIndex >= 0 && cardIndex != m_Pager.getCurrentItem() )
		{
			m_Pager.setCurrentItem( cardIndex );

			updateCurrentPage( cardIndex );
			updatePageStates( cardIndex );
		}
	}


	private void updateHeaderBarTitle()
	{
		if (m_CurrentCardView != null) {
			m_CurrentCardView.getCardType();
		}
	}

	// Sends a lifecycle page view named by the current card; called from onPageSelected, so only
	// page changes by the pager are reported.
	private void updateCurrentCardAnalitycs()
	{
		if (m_CurrentCardView != null) {
			String analyticsPanelName = m_CurrentCardView.getAnalyticsPanelName();
			Analytics.getInstance().sendLyfecyclePageView(analyticsPanelName);
		}
	}
}
