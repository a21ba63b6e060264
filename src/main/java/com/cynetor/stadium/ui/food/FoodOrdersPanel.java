/*
 * Shows the user's orders in a scrolling list under a header: stadium orders in an open section
 * and a completed section, newest first, followed by parking pass orders unless the panel is
 * limited to today's orders. activate registers a Stadium listener and builds the list, and each
 * orders-changed event calls update, which rebuilds the rows and restores the scroll position by
 * finding the old top row in the new list. m_ContentList is the shared state: updateContentList
 * and its helpers fill it with Item records, and the BaseAdapter turns each Item into one of four
 * ListItemView subclasses chosen by Item.Type. A centered status label and a progress bar are
 * created or removed depending on the order statuses, and tapping an order row opens that order's
 * ticket panel.
 */
package com.cynetor.stadium.ui.food;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.ParkingLotsOrders;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.controls.CornerTriangleControl;
import com.cynetor.stadium.ui.controls.DotControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

// ===========================================================================
//
// FoodOrdersPanel
//
// ===========================================================================
public class FoodOrdersPanel extends ContentPanel
{

	// Members...
	protected TextView      m_StatusLabel;
	/**
	 * Like m_StatusLabel above, this exists only while needed: updateContentList creates it on
	 * demand and sets it back to null after removeView, which is why doLayout checks both fields
	 * for null.
	 */
	protected ProgressBar   m_ProgressBar;
	/**
	 * Flat row model read directly by the adapter, in display order, made of Spacing, Category,
	 * Order and ParkingPassOrder items; it is cleared and refilled on every rebuild.
	 */
	protected ArrayList<Item>   m_ContentList = new ArrayList<Item>();
	protected ListView      m_ListView;
	/**
	 * First visible adapter position as last reported by the scroll listener; -1 until the
	 * listener first reports, which update treats as no saved position.
	 */
	protected int           m_TopListItemPos = -1;
	/**
	 * When true, the panel lists getTodayOrders instead of getOrders, leaves out parking orders,
	 * and never shows the empty-list message.
	 */
	private	  boolean		isTodayOrders = false;

	// --------------------------------------------------------------------------------------------
	public FoodOrdersPanel(Context context)
	{
		super(context);

		// Create...
		m_HeaderBar     = HeaderBar.create(this, "My Orders");

		// The adapter and scroll listener used below are instance fields, whose initializers run
		// after super() and before this body, so they are already non-null here.
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		// Row separation comes from Spacing items in the content list rather than from list
		// dividers.
		m_ListView.setDividerHeight(0);
		m_ListView.setDivider(null);
		m_ListView.setAdapter(m_ListAdapter);
		m_ListView.setOnScrollListener(m_ListScrollListener);
		addView(m_ListView);
	}

	// --------------------------------------------------------------------------------------------
	public FoodOrdersPanel(Context context, boolean isToday) {
		// The main constructor builds the list first; the flag set afterwards is only read later,
		// when activate rebuilds the content.
		this(context);
		isTodayOrders = isToday;
	}

	// --------------------------------------------------------------------------------------------
	public FoodOrdersPanel(Context context, Object param) {
		this(context);

		JSONObject json = null;
		if ((param != null) && (param instanceof JSONObject)) {
			json = (JSONObject)param;
		}
		// A param that is not a JSONObject, or a JSON object without a true today_only value,
		// leaves the panel showing all orders.
		isTodayOrders = (json != null) && Utils.JSON.optBoolean(json, "today_only", false);
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void activate()
	{
		// The listener added below is removed again in deactivate, so orders-changed updates only
		// reach this panel while it is active.
		super.activate();

		// Listen...
		Stadium.getInstance().addListener(m_StadiumListener);

		// Update...
		updateContentList();
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void deactivate()
	{
		// Pairs with the addListener in activate, so the Stadium singleton stops calling update on
		// this panel once it is inactive.
		super.deactivate();

		// Stop listening...
		Stadium.getInstance().removeListener(m_StadiumListener);
	}

	// --------------------------------------------------------------------------------------------
	@Override
	protected void doLayout(int w, int h)
	{
		// Header bar...
		final int headerHeight  = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		// The header spans the full width at the top; its height is the header's content height
		// scaled by Screen.ddpY.
		final int headerWidth   = w - 0;
		m_HeaderBar.layout(0, 0, 0 + headerWidth, 0 + headerHeight);

		// List...
		final int listHeight    = Math.max((h - headerHeight), 0);
		// The list fills the rest of the height below the header, clamped at zero when the header
		// is taller than the panel.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.AT_MOST));
		m_ListView.layout(0, headerHeight, 0 + headerWidth, headerHeight + listHeight);

		// Status label...
		if (m_StatusLabel != null)
		{
			// The status label may wrap within four fifths of the width and is centered on the
			// whole panel, header included; for w = 500 the width limit is (500 / 5) * 4 = 400.
			final int   margin = (w / 5) * 4;
			m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(margin, MeasureSpec.AT_MOST), 0);
			final int   statusWidth     = m_StatusLabel.getMeasuredWidth();
			final int   statusHeight    = m_StatusLabel.getMeasuredHeight();
			final int   statusLeft      = (w - statusWidth) / 2;
			final int   statusTop       = (h - statusHeight) / 2;
			m_StatusLabel.layout(statusLeft, statusTop, statusLeft + statusWidth, statusTop + statusHeight);
		}

		// Progress bar...
		if (m_ProgressBar != null)
		{
			// Measured with unspecified specs, then laid out at twice its natural width and height
			// and centered on the panel like the status label.
			m_ProgressBar.measure(0, 0);
			final int progressWidth     = m_ProgressBar.getMeasuredWidth() * 2;
			final int progressHeight    = m_ProgressBar.getMeasuredHeight() * 2;
			final int progressLeft      = (w - progressWidth) / 2;
			final int progressTop       = (h - progressHeight) / 2;
			m_ProgressBar.layout(progressLeft, progressTop, progressLeft + progressWidth, progressTop + progressHeight);
		}
	}

	// --------------------------------------------------------------------------------------------
	public void update()
	{
		// Before rebuilding, capture which row was at the top and its pixel offset from the list's
		// top edge; the offset stays 0 when that row's view is not among the attached children.
		final int topListItemPos        = m_TopListItemPos;
		final Item topListItem          = ((topListItemPos >= 0) && (topListItemPos < m_ContentList.size())) ? m_ContentList.get(topListItemPos) : null;
		final ListItemView  topListItemView     = (topListItem != null) ? getListItemView(topListItem) : null;
		final int           topListItemTop      = (topListItemView != null) ? topListItemView.getTop() : 0;

		// Rebuilds m_ContentList, so positions may shift if orders were added, removed or moved
		// between sections.
		updateContentList();

		if (topListItem != null)
		{
			// The old top row is located in the rebuilt list by MatchItems rather than by
			// position, because inserted or removed rows shift positions.
			final int topListItemIndex = findMatchingItemIndex(topListItem);
			// A list that was at position 0 stays at the top, keeping the old offset only if the
			// matched row is still first; otherwise the list jumps to the matched row at its old
			// offset, and it is left untouched when no match is found.
			if (topListItemPos == 0)
				m_ListView.setSelectionFromTop(0, (topListItemIndex == 0) ? topListItemTop : 0);
			else if (topListItemIndex >= 0)
				m_ListView.setSelectionFromTop(topListItemIndex, topListItemTop);
		}

		// Re-lays out the panel, since updateContentList may have added or removed the status
		// label and progress bar.
		doLayout();
	}

	// --------------------------------------------------------------------------------------------
	protected void updateContentList()
	{
		// Rebuild...
		m_ContentList.clear();
		// A null statusText at the end of this method means the status label is removed; a
		// non-null one creates or retitles it.
		String      statusText      = null;
		boolean     showProgress    = false;

		// Get orders status...
		int ordersStatus    = Stadium.getInstance().getOrdersStatus();
		// The stadium status is compared below only against 1, 2 and 3, and the parking status
		// only against 2, which is the only value that adds parking rows.
		int parkingOrdersStatus = ParkingLotsOrders.getInstance().getStatus();
		// Status 3 branch: a today-only panel shows the connection error text and no rows, while
		// the full panel still lists parking orders and falls back to the info message when there
		// are none.
		if (ordersStatus == 3)
		{
			// Error...
			if (isTodayOrders) {
				statusText = "Sorry, unable to connect to the server. Please check your connection. (orders)";
			} else {
				//add parking pass orders
				if (parkingOrdersStatus == 2) {
					// Parking rows are added on their own here, since no stadium rows are built in
					// this branch.
					addPurchaseOrdersToContentList();
				}
				if (m_ContentList.size() == 0) {
					statusText = getInfoMessage();
				}
			}
		}
		else
		{
			// Stadium rows are built only for status 2; for other statuses a full panel shows just
			// parking rows. A today-only panel never sets status text in this branch, so an empty
			// today list shows neither rows nor a message.
			if (ordersStatus == 2) {
				buildContentList();
			}
			if (!isTodayOrders) {
				//add parking pass orders
				if (parkingOrdersStatus == 2) {
					addPurchaseOrdersToContentList();
				}

				if (m_ContentList.size() == 0) {
					statusText = getInfoMessage();
				}
			}
		}

		// Progress bar...
		if (ordersStatus == 1)
		{
			// The spinner depends only on the stadium status, not on statusText, so a full panel
			// with no parking rows shows both the info message and the spinner.
			showProgress    = true;
		}

		// Update...
		m_ListAdapter.notifyDataSetChanged();

		// An empty list is hidden, leaving only the centered status label or spinner on the panel
		// background.
		m_ListView.setVisibility(m_ContentList.size() > 0 ? View.VISIBLE : View.GONE);
		// The label is created once and later only retitled; when no text is wanted it is removed
		// and nulled, which doLayout relies on to skip it.
		if ((statusText != null) && (m_StatusLabel == null))
		{
			// Create...
			final int textSize  = (Screen.isTablet()) ? 24 : 20;
			// Text size is 24 on tablets and 20 otherwise, centered and black.
			m_StatusLabel       = Utils.Label.create(this, statusText, textSize, 0xFF000000, 18, Gravity.CENTER, true);
			m_StatusLabel.setVisibility(View.VISIBLE);
		}
		else if ((statusText != null) && (m_StatusLabel != null))
		{
			m_StatusLabel.setText(statusText);
		}
		else if ((statusText == null) && (m_StatusLabel != null))
		{
			removeView(m_StatusLabel);
			m_StatusLabel   = null;
		}

		// Same create-once, remove-when-done handling as the status label, keyed on showProgress.
		if (showProgress && (m_ProgressBar == null))
		{
			m_ProgressBar   = Utils.Progress.create(this);
		}
		else if (!showProgress && (m_ProgressBar != null))
		{
			removeView(m_ProgressBar);
			m_ProgressBar   = null;
		}
	}

	/**
	 * Builds the empty-list message: the base sentence plus a pointer to whichever ordering cards
	 * the config enables. With no config, or neither card enabled, only the base sentence is
	 * returned.
	 */
	private String getInfoMessage() {
		StringBuilder txtBuilder = new StringBuilder("You have not placed any orders yet.");

		Configs.Config config = Configs.getInstance().getConfig();
		if (config != null) {
			if (config.isHasFoodAndDrinkCard() && config.isHasMerchCard()) {
				txtBuilder.append(" If you would like to place an order go to Food and Drink or Merchandise.");
			} else if (config.isHasFoodAndDrinkCard()) {
				txtBuilder.append(" If you would like to place an order go to Food and Drink.");
			} else if (config.isHasMerchCard()) {
				txtBuilder.append(" If you would like to place an order go to Merchandise.");
			}
		}

		return txtBuilder.toString();
	}

	// --------------------------------------------------------------------------------------------
	protected void buildContentList()
	{
		// Rebuild...
		m_ContentList.clear();

		// Get each order list...
		ArrayList<Order>    openOrders     = new ArrayList<Order>();
		// An order goes to the completed section exactly when isCompleted returns true; everything
		// else is open.
		ArrayList<Order>    completeOrders = new ArrayList<Order>();
		Order.List          allOrders = null;
		// The today flag only changes which Stadium list is read; the sectioning below is the same
		// for both.
		if (isTodayOrders) {
			allOrders = Stadium.getInstance().getTodayOrders();
		} else {
			allOrders = Stadium.getInstance().getOrders();
		}
		// A null order list leaves both sections empty, so no stadium rows are added.
		if (allOrders != null)
		{
			for (Order order : allOrders)
			{
				if (order.isCompleted())
					completeOrders.add(order);
				else
					openOrders.add(order);
			}
		}

		// Organize by "open" and "completed"...
		if (openOrders.size() > 0)
		{
			// The arguments are passed as rhs then lhs, reversing the natural order so the newest
			// created order comes first.
			Collections.sort(openOrders, new Comparator<Order>()
			{
				@Override
				public int compare(Order lhs, Order rhs)
				{
					return Utils.DateTime.compare(rhs.getDateCreated(), lhs.getDateCreated());
				}
			});
			// The first order of a section is preceded by a 20-unit spacer and a category header,
			// both with the section title as source; every later order gets a 2-unit spacer whose
			// source is that order. For open orders A (newer) and B this yields Spacing 20,
			// Category, Order A, Spacing 2, Order B.
			boolean added = false;
			for (Order order : openOrders)
			{
				if (!added)
				{
					added = true;
					final String section = "OPEN ORDERS";
					// Data is the spacer height as an Integer and source is the section title, so
					// MatchItems can find this same spacer after a rebuild.
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Spacing, 20, section));
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Category, section));
				}
				else
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Spacing, 2, order));
				// Data and source are both the order, so MatchItems compares order UUIDs for these
				// rows.
				m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Order, order));
			}
		}
		// Completed orders follow the open section and are built the same way under their own
		// header.
		if (completeOrders.size() > 0)
		{
			// Same newest-first ordering as the open section.
			Collections.sort(completeOrders, new Comparator<Order>()
			{
				@Override
				public int compare(Order lhs, Order rhs)
				{
					return Utils.DateTime.compare(rhs.getDateCreated(), lhs.getDateCreated());
				}
			});
			boolean added = false;
			for (Order order : completeOrders)
			{
				if (!added)
				{
					added = true;
					final String section = "COMPLETED ORDERS";
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Spacing, 20, section));
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Category, section));
				}
				else
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Spacing, 2, order));
				m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Order, order));
			}
		}

		Collections.sort(completeOrders, new Comparator<Order>() {
			@Override
			public int compare(Order lhs, Order rhs) {
				return Utils.DateTime.compare(lhs.getDateCreated(), rhs.getDateCreated());
			}
		});
	}

	/**
	 * Appends a PARKING PASS ORDERS section after any stadium rows: a 20-unit spacer and a header
	 * before the first pass, then a 2-unit spacer before every pass, the first included. A null
	 * list adds nothing.
	 */
	private void addPurchaseOrdersToContentList() {

		ParkingLotsOrders.List parkingLotsOrders = ParkingLotsOrders.getInstance().getOrders();

		if (parkingLotsOrders != null) {
			for (int i = 0; i < parkingLotsOrders.size(); i++) {
				if (i == 0) {
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Spacing, 20, ""));
					m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Category, "PARKING PASS ORDERS"));
				}
				m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.Spacing, 2, ""));
				// The parking order object is both data and source; MatchItems only compares Order
				// and String sources, so it returns false for these rows.
				m_ContentList.add(new FoodOrdersPanel.Item(FoodOrdersPanel.Item.Type.ParkingPassOrder, parkingLotsOrders.get(i)));
				m_ListAdapter.notifyDataSetChanged();
			}
		}
	}


	// --------------------------------------------------------------------------------------------
	protected void setupPollTimer()
	{
	}

	// --------------------------------------------------------------------------------------------
	protected ListItemView getListItemView(final FoodOrdersPanel.Item content)
	{
		// Scans only the views currently attached to the ListView, so a row that is off screen
		// gives null. A view matches when its data is the very same object as the item's data,
		// compared by reference.
		final int count = m_ListView.getChildCount();
		for (int i = 0; i < count; ++i)
		{
			final View view = m_ListView.getChildAt(i);
			if ((view != null) && (view instanceof ListItemView))
			{
				ListItemView itemView = (ListItemView)view;
				final Object data = itemView.getData();
				if (data == content.getData())
					return itemView;
			}
		}
		return null;
	}

	// --------------------------------------------------------------------------------------------
	protected int findMatchingItemIndex(final FoodOrdersPanel.Item item)
	{
		// Linear scan returning the first index whose item MatchItems accepts, or -1 when none
		// does.
		final int count = m_ContentList.size();
		for (int i = 0; i < count; ++i)
		{
			FoodOrdersPanel.Item contentItem = m_ContentList.get(i);
			if (MatchItems(item, contentItem))
				return i;
		}
		return -1;
	}

	// --------------------------------------------------------------------------------------------
	protected boolean MatchItems(final FoodOrdersPanel.Item a, final FoodOrdersPanel.Item b)
	{
		// Items match only when their types are equal. Two null sources match; Order sources match
		// on equal order UUIDs, so a refreshed Order object still matches its old row; String
		// sources match on equal text. Any other pairing, including exactly one null source, gives
		// false.
		if ((a == null) || (b == null))
			return false;

		final int aType = a.getType();
		final int bType = b.getType();
		if (aType != bType)
			return false;

		final Object aSource = a.getSource();
		final Object bSource = b.getSource();
		if ((aSource == null) && (bSource == null))
			return true;
		else if ((aSource != null) && (bSource != null))
		{
			if ((aSource instanceof Order) && (bSource instanceof Order))
				return Utils.Str.equals(((Order) aSource).getOrderUuid(), ((Order) bSource).getOrderUuid());
			else if ((aSource instanceof String) && (bSource instanceof String))
				return ((String) aSource).equals((String) bSource);
		}
		return false;
	}


	// ============================================================================================
	// Item...
	// ============================================================================================
	public static class Item
	{
		/**
		 * Row kinds. Values 0 to 3 double as adapter view types, and Count equals the 4 the
		 * adapter returns from getViewTypeCount.
		 */
		public static class Type
		{
			public static final int Unknown     = -1;
			public static final int Order       = 0;
			public static final int Category    = 1;
			public static final int Spacing     = 2;
			public static final int ParkingPassOrder    = 3;
			public static final int Count       = 4;
		}

		protected int       m_Type;
		/**
		 * m_Data is what the row view displays (a height for spacers, a title for headers, an
		 * order for order rows); m_Source identifies the row for MatchItems and may differ from
		 * m_Data.
		 */
		protected Object    m_Data;
		protected Object    m_Source;

		public Item()
		{
			m_Type = Type.Unknown;
			m_Data = null;
			m_Source = null;
		}
		public Item(int type)
		{
			m_Type = type;
			m_Data = null;
			m_Source = null;
		}
		/**
		 * Data and source are the same object, as used for headers, order rows and parking rows.
		 */
		public Item(int type, Object data)
		{
			m_Type = type;
			m_Data = data;
			m_Source = data;
		}
		public Item(int type, Object data, Object source)
		{
			m_Type = type;
			m_Data = data;
			m_Source = source;
		}

		public int getType() { return m_Type; }
		public Object getData() { return m_Data; }
		public Object getSource() { return m_Source; }
	}

	// ============================================================================================
	// ListItemView...
	// ============================================================================================
	public static class ListItemView extends BaseView
	{
		/**
		 * Filled by setContent from the adapter: data drives the display, source mirrors
		 * Item.getSource, and param holds the Item itself for the click listener.
		 */
		public Object    m_Data  = null;
		public Object    m_Source= null;
		public Object    m_Param= null;

		public int          m_OuterGutterX      = 10;
		public int          m_InnerGutterX      = 10;
		public int          m_InnerGutterY      = 10;
		public int          m_SplitterSize      = 1;

		// ----------------------------------------------------------------------------------------
		public ListItemView(Context context)
		{
			super(context);
		}

		// ----------------------------------------------------------------------------------------
		public Object getData() { return m_Data; }

		// ----------------------------------------------------------------------------------------
		void setData(Object data)
		{
			// Package-private here; each subclass overrides it as public and reads the new data to
			// refresh its content.
			m_Data = data;
		}

		// ----------------------------------------------------------------------------------------
		public Object getSource() { return m_Source; }

		public void setSource(Object source) { m_Source = source; }

		// ----------------------------------------------------------------------------------------
		public Object getParam() { return m_Param; }

		public void setParam(Object param) { m_Param = param; }

		// ----------------------------------------------------------------------------------------
		public void setContent(final Object data, final Object source, final Object param)
		{
			// Data is applied first, so a subclass's setData runs before source and param are
			// replaced; the subclasses here read only the data.
			setData(data);
			setSource(source);
			setParam(param);
		}

	}

	// ============================================================================================
	// SpacingListItemView...
	// ============================================================================================
	public static class SpacingListItemView extends ListItemView
	{
		// Members...
		int m_Height = 0;

		// --------------------------------------------------------------------------------------------
		public SpacingListItemView(Context context)
		{
			super(context);

			setBackgroundColor(0xFFE2E4E5);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		protected void onMeasure(int wms, int hms)
		{
			// Get measurements...
			final int w = MeasureSpec.getSize(wms);
			// The height comes from the row's data value passed through getViewHeight and ddpY
			// scaling; the width is whatever the list offers.
			final int h = Screen.ddpY(Utils.AppView.getViewHeight(m_Height));

			// Set this size...
			setMeasuredDimension(w, h);
		}

		// --------------------------------------------------------------------------------------------
		public void setData(Object data)
		{
			super.setData(data);

			// Non-Integer or null data gives height 0. Layout is requested only when the height
			// changes, so a recycled spacer given the same height skips relayout.
			int height      = 0;
			if ((data != null) && (data instanceof Integer))
				height      = (Integer)data;
			if (m_Height != height)
			{
				m_Height    = height;
				requestLayout();
			}
		}
	}

	// ============================================================================================
	// CategoryListItemView...
	// ============================================================================================
	public static class CategoryListItemView extends ListItemView
	{
		// Members...
		protected View      m_BackPanel             = null;
		public TextView     m_TitleView             = null;

		protected int       m_BackPanelRadius       = 5;
		protected int       m_ContentHeight         = 60;
		/**
		 * These hide ListItemView's fields of the same names, so this class lays out with an inner
		 * gutter of 20 rather than the base class's 10.
		 */
		protected int       m_OuterGutterX          = 10;
		protected int       m_InnerGutterX          = 20;

		// --------------------------------------------------------------------------------------------
		public CategoryListItemView(Context context)
		{
			super(context);

			m_BackPanel = new View(context);
			// Only the top corners of the dark header panel are rounded.
			Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, m_BackPanelRadius, Drawables.Rounding.TOP);
			addView(m_BackPanel);

			m_TitleView = Utils.Label.create(this, "", 20, 0xFFFFFFFF, 18, false);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		protected void onMeasure(int wms, int hms)
		{
			// Get measurements...
			final int w = MeasureSpec.getSize(wms);
			// Fixed row height; the width is taken from the list's measure spec.
			final int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

			// Set this size...
			setMeasuredDimension(w, h);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		protected void doLayout(int w, int h)
		{
			int left = 0;
			int top = 0;

			// The back panel is inset by the outer gutter on both sides; the title starts a
			// further inner gutter in and is centered vertically.
			final int outerGutterX      = Screen.ddpX(m_OuterGutterX);
			left += outerGutterX;
			w = Math.max(w - (outerGutterX * 2), 0);
			m_BackPanel.layout(left, top, left + w, top + h);

			// Title
			final int innerGutterX      = Screen.ddpX(m_InnerGutterX);
			final int titleWidth        = Math.max(w - innerGutterX, 0);
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), 0);
			final int titleHeight       = m_TitleView.getMeasuredHeight();
			final int titleLeft         = left + innerGutterX;
			final int titleTop          = top + ((h - titleHeight) / 2);
			m_TitleView.layout(titleLeft, titleTop, titleLeft + titleWidth, titleTop + titleHeight);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		public void setData(Object data)
		{
			super.setData(data);

			// Non-String data gives a null title; the text and layout are touched only when the
			// title differs from the one shown.
			String title = null;
			if ((data != null) && (data instanceof String))
				title   = (String)data;
			if (!Utils.Str.equals(m_TitleView.getText().toString(), title))
			{
				m_TitleView.setText(title);
				doLayout();
			}
		}
	}

	// ============================================================================================
	// ParkingPassOrderListItemView...
	// ============================================================================================
	public static class ParkingPassOrderListItemView extends ListItemView
	{
		// Members...
		public  TextView            m_VendorView;
		public  TextView            m_StatusView                = null;
		public  TextView            m_InfoView;
		public  TextView            m_QuantityLabelView;
		public  TextView            m_QuantityValueView;
		public  View                m_InteriorPaneView;
		public  ImageView           m_NextIndView;
		public  DotControl          m_DotControl;

		protected RoundedCornerControl      m_CountBackPanel            = null;
		protected CornerTriangleControl     m_CountEdges                = null;

		/**
		 * Row height and gutters are in unscaled units; onMeasure and doLayout convert them with
		 * the Screen.ddp helpers.
		 */
		public  int                 m_ContentHeight     = 90;
		public  int                 m_OuterGutterX      = 10;
		public  int                 m_InnerGutterX      = 20;
		public  int                 m_InnerGutterY      = 20;
		protected int               m_Rounding          = 3;

		// --------------------------------------------------------------------------------------------
		public ParkingPassOrderListItemView(Context context)
		{
			super(context);

			create();
		}

		// --------------------------------------------------------------------------------------------
		protected void create()
		{
			m_InteriorPaneView          = Utils.Layer.create(this, 0xFFFFFFFF);
			m_CountBackPanel            = RoundedCornerControl.create(this, m_Rounding, 0xFFFF0000);
			m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
			m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

			m_CountEdges                = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);

			m_StatusView = Utils.Label.create(this, "", 16, 0xFFFFFFFF, 6);

			m_VendorView = Utils.Label.create(this, "", 22, 0xFF191919, 6);

			m_InfoView = Utils.Label.create(this, "", 16, 0xFF595959, 8, false);

			// Fixed caption shown above the quantity value.
			m_QuantityLabelView = Utils.Label.create(this, "Items", 16, 0xFF595959, 8);

			m_QuantityValueView = Utils.Label.create(this, "", 22, 0xFF191919, 6);

			m_NextIndView = Utils.Icon.create(this);

			m_DotControl = new DotControl(getContext(), 10, 3, 0xFFFFFFFF, 0xFFA5ACAF);
			addView(m_DotControl);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		protected void onMeasure(int wms, int hms)
		{
			// Get measurements...
			final int w = MeasureSpec.getSize(wms);
			// Fixed row height, so changing text never changes the row's size.
			final int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

			// Set this size...
			setMeasuredDimension(w, h);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		protected void doLayout(int w, final int h)
		{
			// The white pane is inset by the outer gutter on each side and covers the full row
			// height.
			final int outerGutterX      = Screen.ddpX(m_OuterGutterX);
			final int interiorWidth     = Math.max((w - (outerGutterX * 2)), 0);
			int left = outerGutterX;
			int top = 0;
			int right = left + interiorWidth;
			int bottom = h;
			m_InteriorPaneView.layout(left, top, right, bottom);

			final int innerGutterX          = Screen.ddpX(m_InnerGutterX);
			final int innerGutterY          = Screen.ddpY(m_InnerGutterY);
			left = outerGutterX + innerGutterX;
			top = innerGutterY;

			m_VendorView.measure(0, 0);
			// The info text may wrap within two thirds of the interior width, while the vendor
			// text is measured without limits.
			m_InfoView.measure(MeasureSpec.makeMeasureSpec(((interiorWidth * 2) / 3), MeasureSpec.AT_MOST), 0);
			final int vsW = m_VendorView.getMeasuredWidth();
			final int vsH = m_VendorView.getMeasuredHeight();
			final int isW = m_InfoView.getMeasuredWidth();
			final int isH = m_InfoView.getMeasuredHeight();
			m_VendorView.layout(left, top, left + vsW, top + vsH);
			// The +vsH cancels the -vsH, so top becomes h - innerGutterY - isH and the info text's
			// bottom rests on the lower gutter; with h = 90, gutter 20 and isH = 18 pixels, top is
			// 52 and the bottom 70.
			top += h - (innerGutterY * 2) - vsH - isH + vsH;
			m_InfoView.layout(left, top, left + isW, top + isH);

			m_QuantityLabelView.measure(0, 0);
			m_QuantityValueView.measure(0, 0);
			m_NextIndView.measure(0, 0);
			final int qlW = m_QuantityLabelView.getMeasuredWidth();
			final int qlH = m_QuantityLabelView.getMeasuredHeight();
			final int niW = m_NextIndView.getMeasuredWidth();
			final int niH = m_NextIndView.getMeasuredHeight();
			// The next indicator is right-aligned inside both gutters and centered vertically.
			left = w - outerGutterX - innerGutterX - niW;
			top = (h / 2) - (niH / 2);
			m_NextIndView.layout(left, top, left + niW, top + niH);

			// A divider one unit wide spans the height between the vertical gutters. It sits dX to
			// the left of the Items label, and the label ends dX plus the divider width before the
			// indicator.
			final int dW = Screen.ddpX(1);
			final int dH = h - (innerGutterY * 2);
			final int dX = Screen.ddpY(12);
			m_DotControl.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dH, MeasureSpec.EXACTLY));
			left = w - outerGutterX - innerGutterX - niW - qlW - dW - (dX * 2);
			top = innerGutterY;
			m_DotControl.layout(left, top, left + dW, top + dH);

			left += dX;
			top = innerGutterY;
			m_QuantityLabelView.layout(left, top, left + qlW, top + qlH);

			final int qvW = m_QuantityValueView.getMeasuredWidth();
			final int qvH = m_QuantityValueView.getMeasuredHeight();
			// The quantity value is centered under the Items label; as above, its top works out to
			// h - innerGutterY - qvH, so it is bottom-aligned with the lower gutter.
			left += (qlW / 2) - (qvW / 2);
			top += h - (innerGutterY * 2) - qlH - qvH + qlH;
			m_QuantityValueView.layout(left, top, left + qvW, top + qvH);


			// Status...
			final int radius        = Screen.ddpX(m_Rounding);
			m_StatusView.measure(0, 0);
			final int widthMeasure       = m_StatusView.getMeasuredWidth();
			final int heightMeasure      = m_StatusView.getMeasuredHeight();
			final int triangleHeight= heightMeasure / 4;
			// The status badge hugs the top-right corner: with w = 400, outer gutter 10, text
			// width 60, radius 3 and text height 20, triangleHeight is 5, so l = 400 - 10 - 60 - 3
			// + 5 = 332 and r = 392.
			final int l             = w - outerGutterX - widthMeasure - radius + triangleHeight;
			final int t             = 0;
			final int r             = l + widthMeasure;

			// Status text...
			m_StatusView.layout(l, t, r, t + heightMeasure);

			// Red back panel
			m_CountBackPanel.layout(l - radius, t - radius, r + radius, t + heightMeasure + radius);

			// Edges...
			m_CountEdges.setTriangleHeight(triangleHeight);
			// The back panel extends one radius beyond the text on every side, so its top starts
			// above the row; the triangle layer reaches a further triangleHeight to the left and
			// below.
			m_CountEdges.layout(l - radius - triangleHeight, t - radius, r + radius, t + heightMeasure + triangleHeight + radius);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		public void setData(Object data)
		{
			super.setData(data);

			ParkingLotsOrders.ParkingLotsOrder PLorder = null;
			// Data that is not a ParkingLotsOrder leaves every label blank.
			if ((m_Data != null) && (m_Data instanceof ParkingLotsOrders.ParkingLotsOrder)) {
				PLorder = (ParkingLotsOrders.ParkingLotsOrder)m_Data;
			}

			String vendorStr = null;
			String infoString = null;
			String quantityString = null;
			String statusString = null;
			
			if (PLorder != null)
			{

				vendorStr           = PLorder.getLotName();
				// A parking pass row always shows a quantity of 1 and the status Complete.
				quantityString      = "" + 1;
				// The info line is the event name looked up by the order's event UUID; it stays
				// blank when the event is not found.
				GameEvents.GameEvent ge = GameEvents.getInstance().getEvent(PLorder.getEventUUID());
				if (ge != null) {
					infoString      = ge.getEventName();
				}
				statusString        = "Complete";
			}
			m_VendorView.setText(vendorStr);
			m_InfoView.setText(infoString);
			m_QuantityValueView.setText(quantityString);
			m_StatusView.setText(statusString);


			// Lays out again because the label widths changed; onMeasure ignores the text, so the
			// row height stays fixed.
			doLayout();
		}

	}

	// ============================================================================================
	// OrderListItemView...
	// ============================================================================================
	public static class OrderListItemView extends ListItemView
	{
		// Members...
		public  TextView            m_VendorView;
		public  TextView            m_StatusView                = null;
		public  TextView            m_InfoView;
		public  TextView            m_QuantityLabelView;
		public  TextView            m_QuantityValueView;
		public  View                m_InteriorPaneView;
		public  ImageView           m_NextIndView;
		public  DotControl          m_DotControl;

		protected RoundedCornerControl      m_CountBackPanel            = null;
		protected CornerTriangleControl     m_CountEdges                = null;

		/**
		 * The layout code below matches the parking row exactly; the two classes differ only in
		 * the indicator drawable and in how setData maps data to text.
		 */
		public  int                 m_ContentHeight     = 90;
		public  int                 m_OuterGutterX      = 10;
		public  int                 m_InnerGutterX      = 20;
		public  int                 m_InnerGutterY      = 20;
		protected int               m_Rounding          = 3;

		// --------------------------------------------------------------------------------------------
		public OrderListItemView(Context context)
		{
			super(context);

			create();
		}

		// --------------------------------------------------------------------------------------------
		protected void create()
		{
			m_InteriorPaneView          = Utils.Layer.create(this, 0xFFFFFFFF);
			m_CountBackPanel            = RoundedCornerControl.create(this, m_Rounding, 0xFFFF0000);
			m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
			m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);

			m_CountEdges                = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);

			m_StatusView = Utils.Label.create(this, "", 16, 0xFFFFFFFF, 6);

			m_VendorView = Utils.Label.create(this, "", 22, 0xFF191919, 6);

			m_InfoView = Utils.Label.create(this, "", 16, 0xFF595959, 8, false);

			m_QuantityLabelView = Utils.Label.create(this, "Items", 16, 0xFF595959, 8);

			m_QuantityValueView = Utils.Label.create(this, "", 22, 0xFF191919, 6);

			// Unlike the parking row, this indicator is given a drawable, so it has a measured
			// size in the layout below.
			m_NextIndView = Utils.Icon.create(this, R.drawable.next_indicator_g_05x13);

			m_DotControl = new DotControl(getContext(), 10, 3, 0xFFFFFFFF, 0xFFA5ACAF);
			addView(m_DotControl);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		protected void onMeasure(int wms, int hms)
		{
			// Get measurements...
			final int w = MeasureSpec.getSize(wms);
			final int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));

			// Set this size...
			setMeasuredDimension(w, h);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		protected void doLayout(int w, final int h)
		{
			final int outerGutterX      = Screen.ddpX(m_OuterGutterX);
			final int interiorWidth     = Math.max((w - (outerGutterX * 2)), 0);
			int left = outerGutterX;
			int top = 0;
			int right = left + interiorWidth;
			int bottom = h;
			m_InteriorPaneView.layout(left, top, right, bottom);

			final int innerGutterX          = Screen.ddpX(m_InnerGutterX);
			final int innerGutterY          = Screen.ddpY(m_InnerGutterY);
			left = outerGutterX + innerGutterX;
			top = innerGutterY;

			m_VendorView.measure(0, 0);
			m_InfoView.measure(MeasureSpec.makeMeasureSpec(((interiorWidth * 2) / 3), MeasureSpec.AT_MOST), 0);
			final int vsW = m_VendorView.getMeasuredWidth();
			final int vsH = m_VendorView.getMeasuredHeight();
			final int isW = m_InfoView.getMeasuredWidth();
			final int isH = m_InfoView.getMeasuredHeight();
			m_VendorView.layout(left, top, left + vsW, top + vsH);
			// As in the parking row, top becomes h - innerGutterY - isH, placing the info text on
			// the lower gutter.
			top += h - (innerGutterY * 2) - vsH - isH + vsH;
			m_InfoView.layout(left, top, left + isW, top + isH);

			m_QuantityLabelView.measure(0, 0);
			m_QuantityValueView.measure(0, 0);
			m_NextIndView.measure(0, 0);
			final int qlW = m_QuantityLabelView.getMeasuredWidth();
			final int qlH = m_QuantityLabelView.getMeasuredHeight();
			final int niW = m_NextIndView.getMeasuredWidth();
			final int niH = m_NextIndView.getMeasuredHeight();
			left = w - outerGutterX - innerGutterX - niW;
			top = (h / 2) - (niH / 2);
			m_NextIndView.layout(left, top, left + niW, top + niH);

			final int dW = Screen.ddpX(1);
			final int dH = h - (innerGutterY * 2);
			final int dX = Screen.ddpY(12);
			m_DotControl.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dH, MeasureSpec.EXACTLY));
			// The divider sits left of the Items label, with the same spacing as in the parking
			// row.
			left = w - outerGutterX - innerGutterX - niW - qlW - dW - (dX * 2);
			top = innerGutterY;
			m_DotControl.layout(left, top, left + dW, top + dH);

			left += dX;
			top = innerGutterY;
			m_QuantityLabelView.layout(left, top, left + qlW, top + qlH);

			final int qvW = m_QuantityValueView.getMeasuredWidth();
			final int qvH = m_QuantityValueView.getMeasuredHeight();
			left += (qlW / 2) - (qvW / 2);
			top += h - (innerGutterY * 2) - qlH - qvH + qlH;
			m_QuantityValueView.layout(left, top, left + qvW, top + qvH);


			// Status...
			final int radius        = Screen.ddpX(m_Rounding);
			m_StatusView.measure(0, 0);
			final int widthMeasure       = m_StatusView.getMeasuredWidth();
			final int heightMeasure      = m_StatusView.getMeasuredHeight();
			final int triangleHeight= heightMeasure / 4;
			// Same top-right badge placement as the parking row.
			final int l             = w - outerGutterX - widthMeasure - radius + triangleHeight;
			final int t             = 0;
			final int r             = l + widthMeasure;

			// Status text...
			m_StatusView.layout(l, t, r, t + heightMeasure);

			// Red back panel
			m_CountBackPanel.layout(l - radius, t - radius, r + radius, t + heightMeasure + radius);

			// Edges...
			m_CountEdges.setTriangleHeight(triangleHeight);
			m_CountEdges.layout(l - radius - triangleHeight, t - radius, r + radius, t + heightMeasure + triangleHeight + radius);
		}

		// --------------------------------------------------------------------------------------------
		@Override
		public void setData(Object data)
		{
			super.setData(data);

			Order order = null;
			// Data that is not an Order leaves every label blank.
			if ((m_Data != null) && (m_Data instanceof Order)) {
				order = (Order)m_Data;
			}

			String vendorStr = null;
			String infoString = null;
			String quantityString = null;
			String statusString = null;
			
			if (order != null)
			{
				String section = null;
				int  vendorType = order.getVendorType();

				// Vendor type 2 labels the row by product type alone: product type 1 gives Food &
				// Drink, anything else Merchandise.
				if (vendorType == 2) {
					if (order.getProductType() == 1) {
						section    = "Food & Drink";
					} else {
						section = "Merchandise";
					}
				} else {
					// Other vendor types look the stand up among the food pickup vendors by the
					// order's stand UUID. When found, the line reads Near Section followed by the
					// stand's section and category; when not, it falls back to the stand name
					// stored on the order.
					Stand.List vendors = Stadium.getInstance().getFoodPickupVendors();
					Stand vendor = (vendors != null) ? vendors.getVendor(order.getStandUuid()) : null;
					String name = (vendor != null) ? vendor.getName() : null;
					if (name == null) {
						name = order.getStandName();
					}
					String category = (vendor != null) ? vendor.getCategory() : null;
					String poiName = (vendor != null) ? vendor.getSection() : null;
					section = (vendor != null) ? "Near Section " + poiName + " " + category : name;
				}

				vendorStr           = order.getServiceTypeDisplayName();
				// Quantity is blank when the order has no item list, otherwise its total quantity.
				quantityString      = (order.getItems() != null) ? "" + order.getTotalQuantity() : "";
				infoString      = section;
				// The status text depends on both the order state and the vendor type.
				statusString        = Order.State.toDisplayString(order.getOrderState(), vendorType);

			}
			m_VendorView.setText(vendorStr);
			m_InfoView.setText(infoString);
			m_QuantityValueView.setText(quantityString);
			m_StatusView.setText(statusString);


			doLayout();
		}

	}


	// ============================================================================================
	// Events...
	// ============================================================================================
	protected AbsListView.OnScrollListener  m_ListScrollListener    = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Saved for update, which uses it to keep the same row at the top after a rebuild.
			m_TopListItemPos = firstVisibleItem;
		}
	};
	protected OnClickListener               m_ListItemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Get the data...
			ListItemView    view = null;
			// Only Order rows react to taps, opening a FoodOrderTicketPanel for that order; taps
			// on headers, spacers and parking rows do nothing.
			if (v instanceof ListItemView)
				view  = (ListItemView)v;
			Object  param   = (view != null) ? view.getParam() : null;
			FoodOrdersPanel.Item  item    = ((param != null) && (param instanceof Item)) ? (Item)param : null;

			// Handle click...
			if ((item != null) && (item.getType() == FoodOrdersPanel.Item.Type.Order))
			{
				Object data = item.getData();

				Order order = ((data != null) && (data instanceof Order)) ? (Order)data : null;

				pushContentPanel(new FoodOrderTicketPanel(getContext(), order, false));
			}

		}
	};
	Stadium.Listener    m_StadiumListener = new Stadium.Listener()
	{
		@Override
		public void onOrdersChanged()
		{
			// Rebuilds the rows while keeping the top row in place; this only arrives while the
			// listener is registered between activate and deactivate.
			update();
		}
	};

	/**
	 * Reads m_ContentList directly, so every change to that list must be followed by
	 * notifyDataSetChanged, as updateContentList does.
	 */
	protected BaseAdapter m_ListAdapter = new BaseAdapter()
	{

		@Override
		public int getCount()
		{
			return m_ContentList.size();
		}

		@Override
		public Object getItem(int position)
		{
			try
			{
				// Out-of-range positions return null instead of throwing.
				if (((position >= 0) && (position < m_ContentList.size())))
				{
					return m_ContentList.get(position);
				}
			}
			catch (Exception e)
			{

			}

			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are positions, so a row's id changes whenever rows are inserted or removed
			// before it.
			return position;
		}


		@Override
		public int getViewTypeCount()
		{
			// Equals Item.Type.Count, so types 0 to 3 each get their own recycle pool.
			return 4;
		}

		@Override
		public int getItemViewType(int position)
		{
			return getItemViewType(getItem(position));
		}

		protected int getItemViewType(Object contentItem)
		{
			Item content = null;
			try
			{
				if (contentItem != null)
				{
					if (contentItem instanceof Item)
						content = (Item) contentItem;
				}
			}
			catch (Exception e)
			{
			}

			// Null or foreign items report Unknown (-1), which equals
			// AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list never recycles such rows.
			return (content != null) ? content.getType() : Item.Type.Unknown;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Object contentItem = getItem(position);
			Item content = null;
			try
			{
				if (contentItem != null)
				{
					if (contentItem instanceof Item)
						content = (Item) contentItem;
				}
			}
			catch (Exception e)
			{
			}

			final int type = (content != null) ? content.getType() : Item.Type.Unknown;


			ListItemView view = null;
			// A recycled view already carries its click listener and, because getItemViewType
			// keeps separate pools, already has this row's type; it is only refilled below. A new
			// view is chosen by type, and an unknown type produces no view.
			if (convertView != null)
			{
				try
				{
					if (convertView instanceof ListItemView)
						view = (ListItemView) convertView;
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				switch (type)
				{
					case Item.Type.Order:
						view = new OrderListItemView(getContext());
						break;
					case Item.Type.Category:
						view = new CategoryListItemView(getContext());
						break;
					case Item.Type.Spacing:
						view = new SpacingListItemView(getContext());
						break;
					case Item.Type.ParkingPassOrder:
						view = new ParkingPassOrderListItemView(getContext());
						break;
				}

				// The listener is attached once, when the view is created; setContent below passes
				// the Item itself as param so the click handler can read its type and order.
				if (view != null)
					view.setOnClickListener(m_ListItemClickListener);
			}

			// Set content...
			if (view != null)
				view.setContent(content.getData(), content.getSource(), content);

			// Done...
			return view;
		}
	};

}
