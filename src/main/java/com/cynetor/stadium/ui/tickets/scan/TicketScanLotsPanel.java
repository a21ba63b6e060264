/*
 * Lists a fixed set of parking lot names for a scanned ticket and, when one is tapped, pushes a
 * TicketScanConfirmationPanel carrying the barcode, event, ticket type and chosen lot. The
 * constructor builds the header, a prompt label and a ListView. Each activate calls buildContent,
 * which refills m_ContentList with ParkLotListItemView.Item entries and hands them to the adapter.
 * Each Item creates a ParkLotListItemView that tags itself with its lot name in update, and
 * onClick reads that tag to know which lot was picked. doLayout stacks the header, the label and
 * the list from top to bottom.
 */
package com.cynetor.stadium.ui.tickets.scan;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class TicketScanLotsPanel extends ContentPanel implements View.OnClickListener
{
	protected TextView m_InfoView;
	protected ListViewAdapter m_ListAdaptor;
	protected ListView m_ListView;
	/**
	 * Row data for the adapter; it is built with this panel passed in, and buildContent rebuilds
	 * it from scratch on each activation.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
	
	/**
	 * The event, ticket type and barcode are not used by this panel itself; onClick passes them
	 * unchanged to the confirmation panel.
	 */
	protected GameEvents.GameEvent m_GameEvent;
	protected int m_TicketType;
	protected String m_Barcode;

	public TicketScanLotsPanel(Context context, GameEvents.GameEvent gameEvent, int ticketType, String barcode)
	{
		super(context);
		
		m_GameEvent = gameEvent;
		m_TicketType = ticketType;
		m_Barcode = barcode;

		m_HeaderBar = HeaderBar.create(this, "Parking Lot");

		m_InfoView = Utils.Label.create(this, "Choose a parking lot for this ticket", 22, 0xff191919, 6, Gravity.LEFT, true);
		
		// Create the List Adapter...
		m_ListAdaptor = new ListViewAdapter(getContext(), 3);
		
		// A divider height of 0 leaves the rows' own gutters as the only spacing between lots.
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
	
	}
	
	@Override
	protected void doLayout(int contentWidth, int contentHeight) 
	{
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;
		
		int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);
		y += headerBarHeight;
		h = Math.max(h - headerBarHeight, 0);

		int infoViewGutterX = Screen.ddpX(10);
		int infoViewGutterY = Screen.ddpY(10);
		// A height spec of 0 is UNSPECIFIED, so the label takes its natural height while its width
		// is capped at the content width minus both gutters.
		m_InfoView.measure(MeasureSpec.makeMeasureSpec(w - (infoViewGutterX * 2), MeasureSpec.AT_MOST), 0);
		int infoW = m_InfoView.getMeasuredWidth();
		int infoH = m_InfoView.getMeasuredHeight();
		x += infoViewGutterX;
		y += infoViewGutterY;
		m_InfoView.layout(x, y, x+infoW, y+infoH);
		// x is restored so the list starts at the left edge, but y is not, so the list begins
		// directly under the label with no gap below it.
		x -= infoViewGutterX;
		y += infoH;
		h -= (infoViewGutterY+infoH);
		
		// For example, with content 800 pixels high, a 100-pixel header, a 10-pixel gutter and a
		// 30-pixel label, the list lands at y 140 with h 660.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		m_ListView.layout(x, y, x+w, y+h);
	}

	@Override
	public void activate() 
	{
		super.activate();

		// The content is rebuilt on every activation, not just once in the constructor.
		buildContent();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
	}
	
	protected void buildContent()
	{
		// Clearing first keeps repeated activations from appending duplicate rows.
		m_ContentList.clear();

		// Twenty fixed lot names in display order; each Item's name becomes both the row text and
		// the row tag that onClick reads.
		m_ContentList.add(new ParkLotListItemView.Item("Blue Lot 1"));
		m_ContentList.add(new ParkLotListItemView.Item("Blue Lot 2"));
		m_ContentList.add(new ParkLotListItemView.Item("Blue Lot 3"));
		m_ContentList.add(new ParkLotListItemView.Item("RV Blue Lot"));
		
		m_ContentList.add(new ParkLotListItemView.Item("Green Lot 3"));
		m_ContentList.add(new ParkLotListItemView.Item("Green Lot 4"));
		m_ContentList.add(new ParkLotListItemView.Item("Green Lot 5"));
		
		m_ContentList.add(new ParkLotListItemView.Item("Red Lot 4"));
		m_ContentList.add(new ParkLotListItemView.Item("Red Lot 5"));
		m_ContentList.add(new ParkLotListItemView.Item("Red Lot 6"));
		m_ContentList.add(new ParkLotListItemView.Item("Red Lot 8"));
		m_ContentList.add(new ParkLotListItemView.Item("Red Lot VIP"));
		
		m_ContentList.add(new ParkLotListItemView.Item("VIP Green Lot 1"));
		m_ContentList.add(new ParkLotListItemView.Item("VIP Green Lot 2"));
		
		m_ContentList.add(new ParkLotListItemView.Item("VIP Red Lot 1"));
		m_ContentList.add(new ParkLotListItemView.Item("VIP Red Lot 3"));
		
		m_ContentList.add(new ParkLotListItemView.Item("VIP Yellow Lot 1"));
		m_ContentList.add(new ParkLotListItemView.Item("VIP Yellow Lot 2"));
		m_ContentList.add(new ParkLotListItemView.Item("VIP Yellow Lot 3"));
		
		m_ContentList.add(new ParkLotListItemView.Item("Yellow Lot VIP"));

		// A trailing spacing item pads the list after the last lot.
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));
		
		// Update hands over the rows, and notifyDataSetChanged makes the ListView rebind them
		// before the layout runs again.
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();    	
    	
        doLayout();
	}
	
	public void onClick(View v) 
	{
		// Rows set their tag to the lot name in update, so only a String tag marks a lot row; any
		// other view or tag is ignored.
		Object oTag = v.getTag();
		if (oTag != null && oTag instanceof String)
		{
			String parkingLotName = (String)oTag;
			// Passes null in the seat slot and the lot name in the next one, the reverse of
			// TicketScanSeatPanel, which sends a seat and a null lot.
			TicketScanConfirmationPanel confPanel = new TicketScanConfirmationPanel(getContext(), m_Barcode, m_GameEvent, null, parkingLotName, m_TicketType);
			pushContentPanel(confPanel);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected static class ParkLotListItemView extends ListViewAdapter.ListItemView
	{
		/**
		 * Sizes and gutters are in design units and are converted to pixels through Screen.ddpX
		 * and Screen.ddpY at measure and layout time.
		 */
		protected int m_BackPanelRadius = 5;
		protected int m_ContentH = 136;
		protected int m_OutsideGutterX = 10;
		protected int m_OutsideGutterY = 3;
		protected int m_OuterGutterX = 10;
		protected int m_OuterGutterY = 20;
		
		protected RoundedCornerControl m_BackPanel;
		protected ImageView m_IconView;
		protected TextView m_ParkingValueView;
		protected ImageView m_ArrowView;

		/**
		 * The listener that Item.create passes in handles taps on the whole row.
		 */
		public ParkLotListItemView(Context context, View.OnClickListener listner)
		{
			super(context);

			m_BackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xffffffff);
			m_IconView = Utils.Icon.create(m_BackPanel, ImageView.ScaleType.FIT_XY);

			m_ParkingValueView = Utils.Label.create(this, "", 28, 0xff191919, 6, Gravity.CENTER);
			
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
			
			setOnClickListener(listner);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Determine our Size first...
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			// The height ignores the parent's spec: every row is m_ContentH units, run through
			// Utils.AppView.getViewHeight and ddpY, while the width takes the spec's size.
			int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

			setMeasuredDimension(contentWidth, contentHeight);
		}
		
		@Override
		protected void doLayout(int contentWidth, int contentHeight)
		{
			int x = 0;
			int y = 0;
			int w = contentWidth;
			int h = contentHeight;
			
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			int outsideGutterY = Screen.ddpY(m_OutsideGutterY);
			
			// The back panel is inset by the outside gutter on all four sides, and the clamps hold
			// the sizes at zero when the row is smaller than two gutters.
			x += outsideGutterX;
			y += outsideGutterY;
			h = Math.max(h - (outsideGutterY * 2), 0);
			w = Math.max(w - (outsideGutterX * 2), 0);
			m_BackPanel.layout(x, y, x + w, y + h);
			m_IconView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
			// The icon is laid out from (0,0) over the back panel's full size because it was
			// created on m_BackPanel rather than on this row.
			m_IconView.layout(0, 0, w, h);

			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			int outerGutterY = Screen.ddpY(m_OuterGutterY);
			x += outerGutterX;
			w = Math.max(w - (outerGutterX * 2), 0);
			y += outerGutterY;
			// The outer gutter is taken only from the top, so the label starts below the back
			// panel's top edge but may reach its bottom.
			h = Math.max(h - outerGutterY, 0);
			
			m_ParkingValueView.measure(0, 0);
			int parkValueH = m_ParkingValueView.getMeasuredHeight();
			
			m_ArrowView.measure(0, 0);
			int arrowW = m_ArrowView.getMeasuredWidth();
			int arrowH = m_ArrowView.getMeasuredHeight();
			int arrowX = x+w-arrowW;
			// The arrow is centred on the whole row, not the inset area: a 136-pixel row with a
			// 13-pixel arrow gives arrowY = 68 - 6 = 62.
			int arrowY = (contentHeight/2)-(arrowH/2);
			m_ArrowView.layout(arrowX, arrowY, arrowX+arrowW, arrowY+arrowH);
			x += arrowW;
			// The label is shifted right by one arrow width and narrowed by two, so the room left
			// on each side is equal and its centred text is not pushed off centre; w 300 with
			// arrowW 8 gives a label 284 wide.
			w = Math.max(w-(arrowW*2), 0);
			
			m_ParkingValueView.layout(x, y, x+w, y+parkValueH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Any data that is not an Item leaves the row unchanged.
			if (data != null && data instanceof Item)
			{
				Item item = (Item)data;

				// The tag carries the lot name back to TicketScanLotsPanel.onClick.
				setTag(item.m_ParkingLotName);
				
				// The icon image depends on the lot type that Tickets.Ticket.ParkingLotType
				// derives from the name.
				int parkingType = Tickets.Ticket.ParkingLotType.fromString(item.m_ParkingLotName);
				int parkingImageId = Tickets.Ticket.ParkingLotType.getListImageId(parkingType);
				m_IconView.setImageResource(parkingImageId);
				
				m_ParkingValueView.setText(item.m_ParkingLotName);
				
				doLayout();
			}
		}
		
		// Item for It...
		protected static class Item extends ListViewAdapter.BaseDataType
		{
			public Item(String parkingLotName)
			{
				m_ParkingLotName = parkingLotName;
			}
			
			public int getType() 
			{
				return 2;
			}

			/**
			 * Builds the row view and sets the listener it receives on the whole row.
			 */
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener) 
			{
				return new ParkLotListItemView(context, listener);
			}
			
			public String m_ParkingLotName;
		}
	}
}
