/*
 * Shows a popup list of the maps known to Meridian so the user can pick a level, marking the map
 * passed in as current and the map of the user's location. The constructor adds a full-size
 * backdrop view and a centered ListView fed by a ListViewAdapter; activate() then rebuilds the
 * rows from Meridian each time the panel is shown. Rows are data items that create and update
 * their own views: a heading item, then map entries separated by spacing items. A click on the
 * backdrop or on an entry closes the popup, and an entry click first reports its map to the
 * Listener given to the three-argument constructor.
 */
package com.cynetor.stadium.ui.explore;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.meridian.location.MeridianLocation;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class ExploreLevelsPanel extends ContentPanel implements View.OnClickListener
{
	/**
	 * Callback for the map the user picks; it is called before the popup closes.
	 */
	public interface Listener
	{
		void onSelectMap(Meridian.MeridianMap map);
	}

//	-------------------------------------------------------------------------------- Constructor
	
	public ExploreLevelsPanel(Context context)
	{
		super(context, 0);
		
		// The adapter is built before the list view so it can be attached to it below.
		m_ListAdaptor = new ListViewAdapter(context, 5);
		
		// Transparent backdrop covering the whole panel; clicks on it land in onClick and close
		// the popup without selecting a map.
		m_Back = new View(context);
		m_Back.setOnClickListener(this);
		addView(m_Back);
		
		m_ListView = new ListView(context);
		m_ListView.setBackgroundColor(getBackgroundColor());
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
		
		// With these left null, nothing is marked as the current map and a click only closes the
		// popup.
		m_MapKey = null;
		m_Listener = null;
	}
	
	public ExploreLevelsPanel(Context context, String mapKey, Listener listener)
	{
		this(context);
		m_MapKey = mapKey;
		m_Listener = listener;
	}

//	-------------------------------------------------------------------------------- Layout
	
	@Override protected void doLayout(int width, int height)
	{
		// Insets the list by a fifteenth of the width on each side and a fifth of the height top
		// and bottom; for 1500x1000 that gives x=100, y=200 and a list 1300 wide and up to 600
		// tall.
		int x = width / 15;
		int y = height / 5;

		m_Back.layout(0, 0, width,  height);
		m_ListView.measure(MeasureSpec.makeMeasureSpec(width - 2*x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - 2*y, MeasureSpec.AT_MOST));
		// The list is laid out over the full inset box even when its AT_MOST measure comes out
		// shorter.
		m_ListView.layout(x, y, x + width - 2*x, y + height - 2*y);
	}

//	-------------------------------------------------------------------------------- Activate and Deactivate
	
	@Override public void activate()
	{
		super.activate();
		
		// Rebuilt on every activation so the location and current-map marks reflect Meridian's
		// state at that moment.
		buildContent();
	}
	
	@Override public void deactivate()
	{
		super.deactivate();
	}
	
//	-------------------------------------------------------------------------------- UI Updates
	
	protected void buildContent()
	{
		// Row order: one heading, then the entries with a spacing item between each pair; for
		// three maps that is heading, E1, S, E2, S, E3.
		ListViewAdapter.DisplayDataList items = new ListViewAdapter.DisplayDataList(this);
		EntryListItemView.Item prevItem = null;
		String currentLocationKey;
		
		final MeridianLocation location = Meridian.getInstance().getLocation();
		if (location != null)
		{
			currentLocationKey = location.getMap().getId();
		}
		else
		{
			// With no known location the fallback key is used in place of the map id.
			currentLocationKey = "";
		}
		
		items.add(new HeadingListItemView.Item("CHOOSE A LEVEL"));
		if (Meridian.getInstance() != null && Meridian.getInstance().getMaps() != null)
		{
			for (Meridian.MeridianMap map : Meridian.getInstance().getMaps())
			{
				// Only add a separator once an entry exists, so none appears directly under the
				// heading.
				if (prevItem != null)
				{
					items.add(new ListViewAdapter.SpacingListItemView.Item(2, 0xFFE2E4E5));
				}

				EntryListItemView.Item item;
				// equalsIgnoreCase returns false for a null argument, so a null m_MapKey marks no
				// entry as current.
				item = new EntryListItemView.Item(map,
					map.getId().equalsIgnoreCase(m_MapKey),
					map.getId().equalsIgnoreCase(currentLocationKey));
				items.add(item);
				prevItem = item;
			}
		}
		
		// Only the final entry gets rounded bottom corners, matching the heading's rounded top;
		// with no maps the list holds just the heading.
		if (prevItem != null)
		{
			prevItem.m_IsLast = true;
		}

		m_ListAdaptor.Update(items);
		// Re-runs layout so the list is placed with its new content.
		doLayout();
	}
	
//	-------------------------------------------------------------------------------- ClickListener
	
	@Override public void onClick(View v)
	{
		// Any click, whether on an entry or on the backdrop, ends with the popup closing; only
		// EntryListItemView clicks with a listener set also report the map.
		if(m_Listener != null && v instanceof EntryListItemView)
			m_Listener.onSelectMap(((EntryListItemView)v).getMap());

		closePopupPanel();
	}

//	-------------------------------------------------------------------------------- ListItem: Heading
	
	public static class HeadingListItemView extends ListViewAdapter.ListItemView
	{
		public static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Text;
			
			public Item(String text)
			{
				m_Text = text;
			}
			
			@Override public int getType()
			{
				// Type id distinct from the entry's 3, so heading and entry rows have separate
				// type ids.
				return 2;
			}
			
			@Override public ListViewAdapter.ListItemView create(Context context, OnClickListener clickListener)
			{
				return new HeadingListItemView(context, clickListener);
			}
		}
		
		protected int m_OuterGutterX = 10;
		protected TextView m_TitleView;
		
		public HeadingListItemView(Context context, OnClickListener clickListener)
		{
			super(context, 50);
			setOnClickListener(clickListener);
			
			m_TitleView = Utils.Label.create(this, "", 24, 0xFFFFFFFF, 18);
			
			// Dark gradient with rounded top corners, forming the top of the card that the last
			// entry's rounded bottom closes.
			Drawables.setHorizontalGradient(this, 0xFF555555, 0xFF1D1F21, 5, Drawables.Rounding.TOP);
		}
		
		@Override public void update(ListViewAdapter.BaseDataType itemData)
		{
			// Other data types are ignored, leaving the view unchanged.
			if (itemData != null && itemData instanceof Item)
			{
				Item item = (Item) itemData;
				m_TitleView.setText(item.m_Text);
			}
		}
		
		@Override protected void doLayout(int width, int height)
		{
			int x = 0;
			int y = 0;
			
			// Insets the title by the gutter on both sides; Math.max keeps the width at zero or
			// more on narrow rows.
			x += Screen.ddpX(m_OuterGutterX);
			width -= 2 * Screen.ddpX(m_OuterGutterX);
			width = Math.max(width, 0);
			
			m_TitleView.measure(0, 0);
			final int nTitleHeight = m_TitleView.getMeasuredHeight();
			// Centers the title vertically using its unconstrained measured height.
			y +=   (height - nTitleHeight) / 2;
			
			m_TitleView.layout(x, y, x + width, y + nTitleHeight);
		}
	}
	
//	-------------------------------------------------------------------------------- ListItem: Entry
	
	public static class EntryListItemView extends ListViewAdapter.ListItemView
	{
		public static class Item extends ListViewAdapter.BaseDataType
		{
			public Meridian.MeridianMap m_Map;
			public boolean m_IsCurrent;
			public boolean m_IsLocation;
			/**
			 * Set by buildContent after construction, only on the final entry.
			 */
			public boolean m_IsLast;
			
			public Item(Meridian.MeridianMap map, boolean isCurrent, boolean isLocation)
			{
				m_Map = map;
				m_IsCurrent = isCurrent;
				m_IsLocation = isLocation;
				m_IsLast = false;
			}
			
			@Override public int getType()
			{
				return 3;
			}
			
			@Override public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener)
			{
				return new EntryListItemView(context, clickListener);
			}
		}
		
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterY = 3;
		protected Item m_Item;
		protected TextView m_TitleView;
		protected TextView m_CurrentView;
		protected ImageView m_IconView;

		public EntryListItemView(Context context, OnClickListener clickListener)
		{
			super(context, 70);
			setOnClickListener(clickListener);
			m_TitleView = Utils.Label.create(this, "", 22, 0xFF000000, 18);
			m_CurrentView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 18);
			m_IconView = Utils.Icon.create(this, R.drawable.location_marker);
		}
		
		public Meridian.MeridianMap getMap()
		{
			// Null until update() has bound an item.
			return m_Item != null ? m_Item.m_Map : null;
		}
		
		@Override public void update(ListViewAdapter.BaseDataType itemData)
		{
			if (itemData != null && itemData instanceof Item)
			{
				m_Item = (Item) itemData;
				m_TitleView.setText(m_Item.m_Map.getName());
				// "You are here" takes precedence when an entry is both the location and the
				// current map.
				if (m_Item.m_IsLocation)
				{
					m_CurrentView.setText("You are here");
				}
				else if (m_Item.m_IsCurrent)
				{
					m_CurrentView.setText("Current map");
				}
				// Hidden when neither flag holds, so text left over from an earlier bound item is
				// never shown.
				m_CurrentView.setVisibility(m_Item.m_IsLocation || m_Item.m_IsCurrent ? View.VISIBLE : View.GONE);
				m_IconView.setVisibility(m_Item.m_IsLocation ? View.VISIBLE : View.GONE);
				if (m_Item.m_IsLast)
				{
					// Both branches reset the background, so a view rebound from the last item to
					// another item loses its rounded bottom.
					Drawables.setRounded(this, Color.WHITE, 5, Drawables.Rounding.BOTTOM);
				}
				else
				{
					setBackgroundColor(Color.WHITE);
				}
			}
		}

		@Override protected void doLayout(int width, int height)
		{
			int x = 0;
			int y = 0;
			
			x += Screen.ddpX(m_OuterGutterX);
			width -= 2 * Screen.ddpX(m_OuterGutterX);
			width = Math.max(width, 0);
			
			m_TitleView.measure(0, 0);
			final int nTitleHeight = m_TitleView.getMeasuredHeight();

			int titleY;
			// With a subtitle, the title, the inner gutter and the subtitle are centered as one
			// block: for height 140, title 40, gutter 6 and subtitle 30, titleY=(140-76)/2=32 and
			// the subtitle sits at y=78.
			if (m_Item != null && (m_Item.m_IsCurrent || m_Item.m_IsLocation))
			{
				m_CurrentView.measure(0, 0);
				final int nCurrentHeight = m_CurrentView.getMeasuredHeight();
				final int nInnerGutter = Screen.ddpY(m_InnerGutterY);
				titleY = y + ((height - (nTitleHeight + nInnerGutter + nCurrentHeight)) / 2);

				y = titleY + nTitleHeight + nInnerGutter;
				int currentX = x;
				if(m_Item.m_IsLocation)
				{
					int currentBottom = y + nCurrentHeight;
					// The icon is a square as tall as the subtitle text.
					m_IconView.layout(currentX, y, currentX + nCurrentHeight, currentBottom);
					// the text starts right of the square icon
					currentX += nCurrentHeight + nInnerGutter;
				}

				m_CurrentView.layout(currentX, y, currentX + m_CurrentView.getMeasuredWidth(), y + nCurrentHeight);
			}
			else
			{
				// Without a subtitle only the title is centered, for example (140-40)/2=50.
				titleY = y + ((height - nTitleHeight) / 2);
			}

			m_TitleView.layout(x, titleY, x + width, titleY + nTitleHeight);
		}
	}

//	-------------------------------------------------------------------------------- Fields
	
	protected ListViewAdapter m_ListAdaptor;
	protected ListView m_ListView;
	protected View m_Back;
	protected String m_MapKey;
	protected Listener m_Listener;
}
