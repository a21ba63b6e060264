/*
 * Shows the signed-in user's tickets or parking passes for one game event as a scrolling list, and
 * picks the titles, rows and help text from the ticket type passed in. buildContentList reads the
 * Tickets singleton's status and its VALID and DISABLED lists, turns them into a flat list of row
 * items, hands that list to the ListViewAdapter and lays the panel out again. It runs on activate,
 * on every Tickets status change, and when a ParkingLots change flips whether the buy row should
 * show. Each nested Item class creates its matching row view; each row view fills itself in update
 * and places its children by hand in onMeasure and doLayout. Ticket rows and the buy row store a
 * view tag in update, and onClick reads that tag to push a detail panel or an available-list
 * panel. While another panel is pushed on top, the header and list view are dropped, and they are
 * rebuilt from the kept m_ContentList before it pops.
 */
package com.cynetor.stadium.ui.tickets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Sections;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.CornerTriangleControl;
import com.cynetor.stadium.ui.controls.DashControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * onClick works out what was tapped from the tag each row view sets in update: a Tickets.Ticket
 * for seat and parking rows, an Integer for the buy row.
 */
public class TicketsListPanel extends ContentPanel implements View.OnClickListener
{
	/**
	 * Chooses the header title, the row view class and the help text. Only 1 and 2 are handled by
	 * the switches; any other value leaves the titles null and adds no per-ticket rows.
	 */
	protected int							m_TicketType=Tag.Unknwon;
	/**
	 * Must be non-null before buildContentList runs, because that method calls isNFL on it with no
	 * check; updateCanBuyButton does nothing while it is null.
	 */
	protected GameEvents.GameEvent			m_GameEvent=null;
	/**
	 * Decides whether buildContentList appends the buy row. After the constructor sets it, only
	 * updateCanBuyButton changes it, to match the ParkingLots lot count.
	 */
	protected boolean						m_CanBuy=false;
	/**
	 * Holds the current rows between rebuilds. clearUIResources leaves it untouched, so
	 * createUIResources can hand the same rows back to the adapter without reading Tickets again.
	 */
	protected ListViewAdapter.DisplayDataList	m_ContentList = new ListViewAdapter.DisplayDataList(this);
	
	/**
	 * Lives longer than m_ListView: clearUIResources drops the list view but keeps this adapter,
	 * and createUIResources attaches the same adapter to the new ListView.
	 */
	protected ListViewAdapter				m_ListAdaptor;
	protected ListView						m_ListView;

	/**
	 * Every Tickets status change rebuilds all rows, because the loading, error and loaded states
	 * each produce a different set of rows.
	 */
	protected DataActivity.Listener			m_TicketEventListner = new DataActivity.Listener() {
		@Override
		public void onStatusChanged() {
			buildContentList();
		}

	};
	
	/**
	 * Only checks the buy-row condition instead of rebuilding, so a parking update that leaves the
	 * lot count on the same side of zero adds no work.
	 */
	protected DataActivity.Listener			m_ParkingLotsEventListner = new DataActivity.Listener() {
		@Override
		public void onStatusChanged() {
			// if the status has changed then we possibly changed whether or not we can buy more passes for the event
			updateCanBuyButton();
		}
	};

	
	/**
	 * Creates the header with an empty title, plus the list view bound to the adapter. The
	 * four-argument constructor runs this first and then sets the real title and the event.
	 */
	public TicketsListPanel(Context context)
	{
		super(context);
		
		m_HeaderBar = HeaderBar.create(this, "");
		
		m_ListAdaptor = new ListViewAdapter(getContext(), 100);
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		// Dividers are turned off; all vertical gaps come from the SpacingListItemView rows that
		// buildContentList inserts.
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
	}
	
	/**
	 * Stores the type, event and starting buy flag, then titles the header. Rows are not built
	 * here; activate builds them.
	 */
	public TicketsListPanel(Context context, int ticketType, GameEvents.GameEvent ge, boolean bCanBuy)
	{
		this(context);
		m_TicketType = ticketType;
		m_GameEvent = ge;
		m_CanBuy = bCanBuy;
		
		String headerBarTitle = null;
		// Must use the same type-to-title mapping as createUIResources, or the title would change
		// after another panel is pushed and popped.
		switch(m_TicketType)
		{
		case 1:
			headerBarTitle = "Game Tickets";
			break;
		case 2:
			headerBarTitle = "Game Parking";
			break;
		}
		
		m_HeaderBar.getTitleView().setText(headerBarTitle);
	}
	
	/**
	 * Puts the header at the top at its ddpY content height and gives the list everything below
	 * it, clamped at zero. For example, height 800 with a 96-pixel header puts the list at y 96
	 * with height 704. Both views are null-checked because clearUIResources sets them to null
	 * while another panel is on top.
	 */
	@Override
	protected void doLayout(int width, int height)
	{		
		// get all the main bounds/layout its
		int x=0;
		int y=0;
		int w = width;
		int h = height;

		// header bar
		if(m_HeaderBar!=null){
			int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
			m_HeaderBar.layout(x, y, x+w, y+headerBarHeight);
			y+=headerBarHeight;
			h-=headerBarHeight;
			h = Math.max(h, 0);
		}
		
		// list
		if(m_ListView!=null){
			int listW = width;
			int listH = h;
			// The width is exact. The AT_MOST height lets the list measure itself within the
			// remaining space, while layout still gives it the full remaining box.
			m_ListView.measure(MeasureSpec.makeMeasureSpec(listW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(listH, MeasureSpec.AT_MOST));
			int listX = x;
			int listY = y;
			m_ListView.layout(listX, listY, listX+listW, listY+listH);
		}
	}
	
	/**
	 * Both listeners are registered before the list is built, so a status change that arrives
	 * after the build still triggers a rebuild.
	 */
	@Override
	public void activate()
	{
		super.activate();
		
		// listen to  ticket changes
		Tickets.getInstance().addListener(m_TicketEventListner);
		
		// listne to parking lots changes
		ParkingLots.getInstance().addListener(m_ParkingLotsEventListner);
		
		// make sure list is up to date to prevent any racing updates
		buildContentList();
	}
	
	/**
	 * Removes the same listener instances that activate added, so no rebuild runs while the panel
	 * is inactive.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();
	
		Tickets.getInstance().removeListener(m_TicketEventListner);
		ParkingLots.getInstance().removeListener(m_ParkingLotsEventListner);

	}
	
	/**
	 * Returns an empty string for any ticket type other than 1 or 2.
	 */
	@Override
	public String getAnalyticsPanelName(){
		String pageName = "";
		switch(m_TicketType)
		{
		case 1:
			pageName = "TicketsListPanel";
			break;
		case 2:
			pageName = "ParkingListPanel";
			break;
		default:
			break;
		}
		return pageName;
	}

	
	/**
	 * Drops the header and list view while another panel sits above this one; onPanelWillPop
	 * creates them again.
	 */
	@Override
	public void onPanelDidPush(ContentPanel panel){
		clearUIResources();
	}
	
	@Override
	public void onPanelWillPop(ContentPanel panel){
		createUIResources();
	}
	
	/**
	 * Setting m_HeaderBar and m_ListView to null is the case that doLayout's null checks handle.
	 * m_ContentList keeps its rows so they can be restored later.
	 */
	@Override
	public void clearUIResources()
	{
		// update list to 0 and clear all the list elements, so we can gc them
		m_ListAdaptor.Update(new ListViewAdapter.DisplayDataList(this));
		removeView(m_ListView);
		removeView(m_HeaderBar);
		
		m_ListView=null;
		m_HeaderBar=null;
		
		System.gc();
	}
	
	/**
	 * Rebuilds the header and a new ListView, reattaches the kept adapter and gives it
	 * m_ContentList, so the rows come back exactly as they were before the push.
	 */
	@Override
	public void createUIResources()
	{
		String title = null;
		switch(m_TicketType)
		{
		case 1:
			title = "Game Tickets";
			break;
		case 2:
			title = "Game Parking";
			break;
		}
		
		m_HeaderBar = HeaderBar.create(this, title);

		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
		
		// Puts back the rows that clearUIResources replaced with an empty list.
		m_ListAdaptor.Update(m_ContentList);
		
		doLayout();
	}
	
	/**
	 * Clears and refills m_ContentList on every call, so repeated calls from the listeners do not
	 * duplicate rows. The order is: event tout, a status block, the optional buy row, then 30 of
	 * bottom spacing. Example for type 1 with three VALID tickets, one of them non-transferrable,
	 * and no DISABLED ones: tout, spacing 30, heading "My Tickets", spacing 10, seat, spacing 4,
	 * seat, spacing 4, seat, spacing 30, the centred manually-added note, then the buy row if
	 * enabled and the final spacing.
	 */
	protected void buildContentList()
	{
		m_ContentList.clear();
		
		// NFL events get the tout that shows team logo bitmaps; all other events get the tout that
		// loads logos, or a single event image, by URL.
		if(m_GameEvent.isNFL())
		{
			m_ContentList.add(new TicketsListNFLPrimaryToutListItemView.Item(m_GameEvent, m_TicketType));
		}
		else
		{
			m_ContentList.add(new TicketsListOtherPrimaryToutListItemView.Item(m_GameEvent, m_TicketType));
		}
		
		
		// Only statuses 1, 2 and 3 add rows here. Any other value leaves just the tout, the
		// optional buy row and the bottom spacing.
		int status = Tickets.getInstance().getStatus();
		// Status 1 shows a centred loading message below 60 of spacing.
		if(status == 1)
		{
			m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(60));
			m_ContentList.add(new TextListItemView.Item("Loading Tickets...", Gravity.CENTER_HORIZONTAL));
		}
		else if(status == 3){
			m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(60));
			m_ContentList.add(new TextListItemView.Item("Sorry, unable to connect to the server. Please check your connection. (tickets)"));
		}
		else if(status == 2)
		{
			// show the relevant content. We are going to display a tickets section with an optin to continue
			String ticketSectionTitles[] = new String[2];
			// Index 0 holds the plural label and index 1 the singular one; any other type leaves
			// both entries null.
			switch(m_TicketType)
			{
			case 1:
				ticketSectionTitles[0] = "Tickets";
				ticketSectionTitles[1] = "Ticket";
				break;
			case 2:
				ticketSectionTitles[0] = "Parking Passes";
				ticketSectionTitles[1] = "Parking Pass";
				break;
			}
			
			// Counts VALID tickets that are not transferrable; a count above zero adds the
			// manually-added note near the end of the list.
			int nonTransferrableValidCount = 0;
			
			// get all the tickets/passes for the event
			Tickets.List myTickets = Tickets.getInstance().getTicketsList(m_TicketType, m_GameEvent, Tickets.Ticket.TicketState.VALID);
			// DISABLED tickets fill the separate refunded-or-transferred section. The VALID ones
			// fetched above are the user's usable tickets and the only ones that open a detail
			// panel.
			Tickets.List refundedTickets = Tickets.getInstance().getTicketsList(m_TicketType, m_GameEvent, Tickets.Ticket.TicketState.DISABLED);
			
			// create sections for them all
			if(myTickets.size()>0)
			{
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));
				
				// Exactly one ticket gives the singular form and more than one the plural: one
				// pass shows "My Parking Pass", two show "My Parking Passes".
				String listTitle = String.format("My %s", (myTickets.size()>1 ? ticketSectionTitles[0] : ticketSectionTitles[1]));
				m_ContentList.add(new HeadingListItemView.Item(listTitle));
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
				
				// isFirst puts the 4-unit spacers only between rows and not before the first, so
				// three tickets give row, gap, row, gap, row.
				boolean isFirst=true;
				for(Tickets.Ticket t : myTickets){
					if(isFirst==true)
					{
						isFirst=false;
					}
					else
					{
						m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
					}
					
					
					// Type 1 builds section, row and seat rows; type 2 builds parking lot rows;
					// other types add nothing for the ticket but still count it below.
					switch(m_TicketType)
					{
					case 1:
						m_ContentList.add(new SeatListItemView.Item(t));
						break;
					case 2:
						m_ContentList.add(new ParkListItemView.Item(t));
						break;
					}
					
					
					// increase the count for transfer non allows
					if(t.isTransferrable()==false){
						nonTransferrableValidCount++;
					}
				}
			}
			else
			{
				// With no VALID tickets, a message replaces the section using the plural label,
				// for example "You have no Parking Passes for this event".
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(60));
				m_ContentList.add(new TextListItemView.Item("You have no " + ticketSectionTitles[0] + " for this event"));
			}
			
			// Uses the same spacing pattern and row views as the valid section, but its heading
			// text does not depend on the count or the type.
			if(refundedTickets.size()>0){
				boolean isFirst=true;
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));
				String listTitle = "REFUNDED OR TRANSFERRED";
				m_ContentList.add(new HeadingListItemView.Item(listTitle));
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10));
				
				for(Tickets.Ticket t : refundedTickets){
					if(isFirst==true)
					{
						isFirst=false;
					}
					else
					{
						m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(4));
					}
					
					
					switch(m_TicketType)
					{
					case 1:
						m_ContentList.add(new SeatListItemView.Item(t));
						break;
					case 2:
						m_ContentList.add(new ParkListItemView.Item(t));
						break;
					}
				}
			}
			
			// if we have anything above then we need a helper
			if(nonTransferrableValidCount >0  || refundedTickets.size()>0)
			{
				// One 30 spacer before the help notes, added only when at least one of the two
				// notes follows it.
				m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));
				
				// The note text depends on the type, with a generic fallback sentence for any
				// other type.
				if(nonTransferrableValidCount>0){
					String tickYou;
					switch(m_TicketType)
					{
					case 1:
						tickYou = "Tickets manually added are not transferrable.";
						break;
					case 2:
						tickYou = "Parking passes manually added are not transferrable.";
						break;
					default:
						tickYou = "Items manually added are not transferrable.";
						break;
					}
					
					m_ContentList.add(new TextListItemView.Item(tickYou, Gravity.CENTER));
				}
			
				if(refundedTickets.size()>0)
				{
					m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
					String transText; 
					switch(m_TicketType)
					{
					case 1:
						transText = "Tickets shown as \"Refunded or Transferred\" have been removed from your account because they were refunded, transferred, or cancelled for another reason.";
						break;
					case 2:
						transText = "Passes shown as \"Refunded or Transferred\" have been removed from your account because they were refunded, transferred, or cancelled for another reason.";
						break;
					default:
						transText = "Items shown as \"Refunded or Transferred\" have been removed from your account because they were refunded, transferred, or cancelled for another reason.";
						break;
					}
					
					m_ContentList.add(new TextListItemView.Item(transText, Gravity.CENTER));
				}
			}
		}
		
		// The buy row is added after every status branch, including loading and error, whenever
		// m_CanBuy is true.
		if(m_CanBuy==true)
		{
			m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
			// Its tag -1 reaches onClick as an Integer that is not Tag.Buy, so tapping this row
			// opens TicketsAvailableListPanel.
			m_ContentList.add(new PopupButtonListItemView.Item(-1, "Buy More Passes"));
		}

		// add spacing at the bottom of the list for scrolling
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(30));
		
		// Update and refresh to have the new list displayed
		m_ListAdaptor.Update(m_ContentList);
		m_ListAdaptor.notifyDataSetChanged();

		// layout
		doLayout();
	}
	
	/**
	 * Sets the buy condition from whether ParkingLots reports any lot for the event's UUID. A
	 * count of 0 turns the buy row off, and a count of 2 turns it on. The list is rebuilt only
	 * when the result differs from m_CanBuy, so the flag passed to the constructor lasts until the
	 * first ParkingLots status change.
	 */
	protected void updateCanBuyButton()
	{
		// if the can buy has changed then update the content list
		if(m_GameEvent != null)
		{
			ParkingLots lots = ParkingLots.getInstance();
			int lotsCount = lots.getLotsCount(m_GameEvent.getEventUUID());
			boolean canBuy = lotsCount > 0;
			
			// if it has changed then rebuild the content list
			if(canBuy != m_CanBuy)
			{
				m_CanBuy = canBuy;
				buildContentList();
			}
		}
	}
	
	/**
	 * Handles taps by the type of the tapped view's tag. A null tag, or a tag of any other type,
	 * does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		// tickets/tickets continue etc
		Object oTag = v.getTag();
	    if(oTag!=null)
	    { 
	    	if(oTag instanceof Tickets.Ticket)
	    	{
	    		// make sure ticket is active
	    		Tickets.Ticket ticket = (Tickets.Ticket)oTag;
	    		// Only VALID tickets open TicketDetailPanel, so taps on rows in the
	    		// refunded-or-transferred section are ignored.
	    		Tickets.Ticket.TicketState ticketState = ticket.getTicketState();
	    		if(ticketState==Tickets.Ticket.TicketState.VALID){
	    			TicketDetailPanel panel = new TicketDetailPanel(getContext(), ticket, m_GameEvent);
					pushContentPanel(panel);
	    		}
	    	}
	    	else if(oTag instanceof Integer)
	    	{
	    		int tag = ((Integer)oTag).intValue();
	    		// Any Integer tag except Tag.Buy opens the available-tickets list for this type
	    		// and event; the buy row's -1 is such a tag.
	    		if(tag != Tag.Buy){
	    			TicketsAvailableListPanel panel = new TicketsAvailableListPanel(getContext(), m_TicketType, m_GameEvent);
					pushContentPanel(panel);
	    		}
	    	}
	    }
	}

	
	/**
	 * Heading row whose height equals its label's measured height and whose label is centred
	 * inside the side gutters.
	 */
	public static class HeadingListItemView extends ListViewAdapter.ListItemView
	{
		protected TextView 					m_TitleView;	
		
		public HeadingListItemView(Context context)
		{
			super(context);
			
			m_TitleView = Utils.Label.create(this, "", 24, -15132391, 16);
		}
		
		/**
		 * Gutter on each side, converted through Screen.ddpX every time the row is measured or
		 * laid out.
		 */
		protected int 						m_OutsideGutterX = 30;
		/**
		 * The width comes straight from the spec. The height is the title's height when measured
		 * with AT_MOST the width minus two gutters; for example, width 1080 with 60-pixel gutters
		 * limits the title to 960.
		 */
		@Override
		protected void onMeasure(int widthSpec, int heightSpec)
		{			
			// we expand to fill up all the width
			int width = MeasureSpec.getSize(widthSpec);
			int height = 0;
			
			// figure out the layout sizes
			int titleW = Math.max(width - Screen.ddpX(m_OutsideGutterX)*2, 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
			int titleH = m_TitleView.getMeasuredHeight();
			height = titleH;
			
			setMeasuredDimension(width, height);
		}
		
		/**
		 * Centres the title both ways inside the gutters, using the size from onMeasure without
		 * measuring again.
		 */
		@Override
		protected void doLayout(int width, int height)
		{
			// get all the main bounds/layout its
			int x=0;
			int y=0;
			int w = width;
			int h = height;

			//	internal
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			
			x+=outsideGutterX;
			w=Math.max(w-outsideGutterX*2, 0);
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			int titleX = x+(w-titleW)/2;
			int titleY = y+(h-titleH)/2;
			m_TitleView.layout(titleX, titleY, titleX+titleW, titleY+titleH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			// Ignores null, and any data that is not this class's Item, leaving the current text
			// unchanged.
			if(data==null || !(data instanceof Item))return;
			Item item = (Item)data;
			m_TitleView.setText(item.m_Title);
		}
		
		/**
		 * Carries only the heading text. create builds a new HeadingListItemView, and update
		 * copies the text into it.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Title;
			
			public Item(String title)
			{
				super();
				m_Title = title;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new HeadingListItemView(context);
			}
			
			@Override
			public int getType()
			{
				return 3;
			}
		}
	}
	
	
	/**
	 * Full-width button row with a fixed height of ddpY(60), a gradient back panel inset by the
	 * outside gutter, and a label centred vertically across that inset width.
	 */
	public static class PopupButtonListItemView extends ListViewAdapter.ListItemView
	{		
		protected int 						m_BackPanelRadius = 5;
		
		protected View						m_BackPanel;
		protected TextView 					m_TextView;	
		protected int 						m_ContentH = 60;
		protected int 						m_OutsideGutterX = 20;
		protected int 						m_InnerGutterX = 15;

		
		/**
		 * The click listener is attached here, so each click reaches it with whatever tag update
		 * last set on this view.
		 */
		public PopupButtonListItemView(Context context, String title, View.OnClickListener listener)
		{
			super(context);
			
			m_BackPanel = Utils.Layer.create(this);
			
			
			Drawables.setGradient(m_BackPanel, -14051641, -15890497, GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);
			
			m_TextView = Utils.Label.create(this, title, 24, -1, 6, 17);
			
			setOnClickListener(listener);
		}
		
		public void setTitle(String title){
			m_TextView.setText(title);
		}
		
		public void setTitle(Spanned title){
			m_TextView.setText(title);
		}

		/**
		 * The height is fixed and does not depend on the label or its text.
		 */
		@Override
		protected void onMeasure(int widthSpec, int heightSpec)
		{			
			// we expand to fill up all the width
			int width = MeasureSpec.getSize(widthSpec);
			int height = Screen.ddpY(m_ContentH);
			
			setMeasuredDimension(width, height);
		}
		
		/**
		 * The label is measured again here because update can change its text. It gets the full
		 * inset width and is centred vertically; for example, row height 120 and label height 40
		 * put it at y 40.
		 */
		@Override
		protected void doLayout(int width, int height)
		{
			// get all the main bounds/layout its
			int x=0;
			int y=0;
			int w = width;
			int h = height;

			//	internal
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			
			x+=outsideGutterX;
			w=Math.max(w-outsideGutterX*2, 0);
			
			// back panel
			m_BackPanel.layout(x, y, x+w, y+h);
			
			// text
			m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			int TextH = m_TextView.getMeasuredHeight();
			int TextX = x;
			int TextY = y+(h-TextH)/2;
			m_TextView.layout(TextX, TextY, TextX+w, TextY+TextH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if(data==null || !(data instanceof Item))return;
			Item item = (Item)data;
			
			// The tag must be an Integer for onClick's Integer branch to act on a tap.
			setTag(item.m_Tag);
			m_TextView.setText(item.m_Title);
			
			doLayout();
		}
		
		/**
		 * Pairs the tag that onClick reads with the label text. The label also goes to the
		 * constructor, so the text is shown even before the first update.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public int m_Tag;
			public String m_Title;
			
			public Item(int tag, String title)
			{
				super();
				m_Tag = tag;
				m_Title = title;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new PopupButtonListItemView(context, m_Title, listener);
			}
			
			@Override
			public int getType()
			{
				return 7;
			}
		}
	}
	

	/**
	 * Message row whose height matches its label at the gutter-inset width, and whose horizontal
	 * position follows the gravity stored in m_Item.
	 */
	public static class TextListItemView extends ListViewAdapter.ListItemView
	{
		protected TextView 					m_TitleView;	
		protected Item 						m_Item;
		
		protected int 						m_OutsideGutterX = 20;

		public TextListItemView(Context context)
		{
			super(context);
			
			m_TitleView = Utils.Label.create(this, "", 20, -15132391, 16, true);
		}
		
		/**
		 * Changes only the text; the alignment still comes from the m_Item set by the other update
		 * method.
		 */
		public void update(String title)
		{
			// update the text and layout
			m_TitleView.setText(title);
			doLayout(getWidth(), getHeight());
		}

		/**
		 * Height is the label's height when limited to the width minus two gutters, so longer
		 * messages produce taller rows.
		 */
		@Override
		protected void onMeasure(int widthSpec, int heightSpec)
		{			
			
			// we expand to fill up all the width
			int width = MeasureSpec.getSize(widthSpec);
			int height = 0;
			
			// figure out the layout sizes
			int titleW = Math.max(width - Screen.ddpX(m_OutsideGutterX)*2, 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
			int titleH = m_TitleView.getMeasuredHeight();
			height = titleH;
			
			setMeasuredDimension(width, height);
		}
		
		/**
		 * Places the title inside the gutters according to the item's gravity. Example with inset
		 * x 40, inner width 1000 and title width 300: LEFT puts it at 40, CENTER or
		 * CENTER_HORIZONTAL at 390, and RIGHT at 740.
		 */
		@Override
		protected void doLayout(int width, int height)
		{
			// get all the main bounds/layout its
			int x=0;
			int y=0;
			int w = width;
			int h = height;

			//	internal
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			
			x+=outsideGutterX;
			w=Math.max(w-outsideGutterX*2, 0);

			int titleW, titleH, titleX, titleY;
			
			// title view
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
			// The title is measured again just above, instead of reusing onMeasure's size, because
			// update changes the text and calls doLayout directly without a new measure pass.
			titleH = m_TitleView.getMeasuredHeight();
			titleW = m_TitleView.getMeasuredWidth();
			titleX = x;
			titleY = y + (h-titleH)/2;
			
			// Any gravity other than LEFT, CENTER_HORIZONTAL, CENTER or RIGHT keeps the left-aligned x.
			// m_Item must already be set, so this view needs update(BaseDataType) before it is
			// laid out.
			switch(m_Item.m_Gravity)
			{
			case Gravity.LEFT:
				titleX = x;
				break;
			case Gravity.CENTER_HORIZONTAL:
			case Gravity.CENTER:
				titleX = x+(w-titleW)/2;
				break;
			case Gravity.RIGHT:
				titleX = (x+w)-titleW;
				break;
			}
			
			m_TitleView.layout(titleX, titleY, titleX+titleW, titleY+titleH);
		}
		
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if(data==null || !(data instanceof Item))return;
			// Must be stored before doLayout runs, because doLayout reads its gravity.
			m_Item = (Item)data;
			
			m_TitleView.setText(m_Item.m_Title);
			doLayout(getWidth(), getHeight());
		}
		
		/**
		 * Defaults to Gravity.LEFT. buildContentList passes CENTER_HORIZONTAL for the loading text
		 * and CENTER for the help notes.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public String m_Title;
			public int m_Gravity;
			
			public Item(String title)
			{
				super();
				m_Title = title;
				m_Gravity = Gravity.LEFT;
			}
			
			public Item(String title, int gravity)
			{
				super();
				m_Title = title;
				m_Gravity = gravity;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new TextListItemView(context);
			}
			
			@Override
			public int getType()
			{
				return 6;
			}
		}
	}
	
	
	/**
	 * Parking-pass row. A lot image fills a card below a status flag at the top right, the lot
	 * name runs across the top between arrow-width margins, and three title/value columns sit
	 * underneath. Rows whose ticket is non-transferrable and not VALID lose the arrow and show the
	 * blur overlay instead.
	 */
	public static class ParkListItemView extends ListViewAdapter.ListItemView
	{		
		protected int 						m_BackPanelRadius = 5;

		protected Item 						m_Item;
		protected View						m_BlurView;
		protected ImageView 				m_IconView;
		protected TextView 					m_ParkingValueView;
		
		protected CornerTriangleControl 	m_CountEdges;
		protected RoundedCornerControl 		m_CountBackPanel;
		protected TextView					m_CountView;

		protected TextView 					m_DistanceTitleView;
		protected TextView 					m_DistanceValueView;
		protected TextView 					m_TailgateTitleView;
		protected TextView 					m_TailgateValueView;
		protected TextView 					m_TimeTitleView;
		protected TextView 					m_TimeValueView;
		protected ImageView 				m_ArrowView;
		
		//	Dimentions
		protected int 						m_ContentH = 136;
		/**
		 * These dimensions, like m_ContentH above, are converted through Screen.ddpX or
		 * Screen.ddpY at layout time and are not pixels.
		 */
		protected int 						m_OutsideGutterX = 20;
		protected int 						m_OuterGutterX = 10;
		protected int 						m_OuterGutterY = 20;
		protected int 						m_InnerGutterX = 10;
		protected int 						m_InnerGutterY = 0;
		
		/**
		 * The listener is attached to the whole row; update sets the row's tag to its ticket so
		 * onClick can find it.
		 */
		public ParkListItemView(Context context, View.OnClickListener listner)
		{
			super(context);
			
			m_IconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
			m_ParkingValueView = Utils.Label.create(this, "", 28, -16777216, 6, 17);
			
			m_DistanceTitleView = Utils.Label.create(this, "", 18, -5636096, 16, 17);
			m_DistanceValueView = Utils.Label.create(this, "", 22, -15132391, 6, 17);
			m_TailgateTitleView = Utils.Label.create(this, "", 18, -5636096, 16, 17);
			m_TailgateValueView = Utils.Label.create(this, "", 22, -15132391, 6, 17);
			m_TimeTitleView = Utils.Label.create(this, "", 18, -5636096, 16, 17);
			m_TimeValueView = Utils.Label.create(this, "", 22, -15132391, 6, 17);
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
			
			addView(m_BlurView = new View(context));
			Drawables.setRounded(m_BlurView, Integer.MAX_VALUE, m_BackPanelRadius);
			
			m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, -65536);
			m_CountBackPanel.setGradientColors(-4587520, -7929856);
			m_CountEdges = CornerTriangleControl.create(this, -12318710, 0, CornerTriangleControl.Corners.TOP_LEFT|CornerTriangleControl.Corners.BOTTOM_RIGHT);
			m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.TOP_RIGHT|RoundedCornerControl.Rounding.BOTTOM_LEFT);
			
			m_CountView = Utils.Label.create(this, "", 16, -1, 16);
			
			setOnClickListener(listner);
		}

		/**
		 * The height comes from m_ContentH through Utils.AppView.getViewHeight and Screen.ddpY,
		 * whatever the content.
		 */
		@Override
		protected void onMeasure(int widthSpec, int heightSpec)
		{
			// we expand to fill up all the width
			int width = MeasureSpec.getSize(widthSpec);
			int height = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
						
			setMeasuredDimension(width, height);
		}
		
		/**
		 * Lays the row out from top to bottom, shrinking x, y, w and h as each band is used. The
		 * flag comes first: its size is the label size plus twice the radius, and it sticks out
		 * past the card's right edge by cH/4. For cH 40 the corner triangles are 10 tall, the edge
		 * strip runs from cX-10 to cX+cW and down to y 50, and the card starts 10 below the top.
		 */
		@Override
		protected void doLayout(int width, int height)
		{
			// get all the main bounds/layout its
			int x=0;
			int y=0;
			int w = width;
			int h = height;

			//	internal
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			
			//	flag and tag area
			x+=outsideGutterX;
			w=Math.max(w-outsideGutterX*2, 0);
			
			//	Count flag area
			int backRad = Screen.ddpX(m_BackPanelRadius);
			// Specs of 0 are unspecified, so the label reports its natural size for its current
			// text.
			m_CountView.measure(0, 0);
			int cW = m_CountView.getMeasuredWidth() + backRad*2;
			int cH = m_CountView.getMeasuredHeight() + backRad*2;
			int cX = x+w-cW+cH/4;
			int cY = y;
			m_CountBackPanel.layout(cX, cY, cX+cW, cY+cH);
			m_CountView.layout(cX+backRad, cY+backRad, cX+cW-backRad, cY+cH-backRad);
			
			m_CountEdges.setTriangleHeight(cH/4);
			m_CountEdges.layout(cX-cH/4, cY, cX+cW, cY+ cH + cH/4);
			// Moving the card down by cH/4 lets the upper part of the flag stand above it.
			y+=cH/4;
			h-=cH/4;
			
			//	Image Area
			m_BlurView.layout(x, y, x+w, y+h);
			// The blur overlay and the lot image share the card bounds; update decides which of
			// them shows.
			m_IconView.layout(x, y, x+w, y+h);
			
			//	Content Area
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			x+=outerGutterX;
			w=Math.max(w-outerGutterX*2, 0);
			
			int outerGutterY = Screen.ddpY(m_OuterGutterY);
			y+=outerGutterY;
			h=Math.max(h-outerGutterY, 0);
			
			// lay out the single parking value view
			int parkValueW = w;
			int parkValueH, parkValueX, parkValueY;
			
			m_ParkingValueView.measure(0, 0);
			parkValueH = m_ParkingValueView.getMeasuredHeight();
			
			int arrowW , arrowH, arrowX, arrowY;
			m_ArrowView.measure(0, 0);
			arrowW = m_ArrowView.getMeasuredWidth();
			arrowH = m_ArrowView.getMeasuredHeight();
			arrowX = x+w-arrowW;
			// Centred on the full row height, not on the content area inside the gutters.
			arrowY = height/2-arrowH/2;
			m_ArrowView.layout(arrowX, arrowY, arrowX+arrowW, arrowY+arrowH);
			
			// Leaves an arrow-width margin on both sides so the centred lot label stays clear of
			// the arrow; for example, w 900 and arrow 20 give a label starting at x+20 that is 860
			// wide.
			parkValueX = x+arrowW;
			parkValueW = Math.max(w-arrowW*2, 0);
			parkValueY = y;
			m_ParkingValueView.layout(parkValueX, parkValueY, parkValueX+parkValueW, parkValueY+parkValueH);
			
			y+=parkValueH;
			h=Math.max(h-parkValueH, 0);
			
			//	body area
			x+=h;
			// Indents the column area by the height that is left, so with 60 left the columns
			// start 60 further in and lose 60 of width.
			w=Math.max(w-h, 0);
			
			// measure the content
			int distanceTitleH, distanceTitleW, distanceValueH, distanceValueW;
			int tailgateTitleH, tailgateTitleW, tailgateValueH, tailgateValueW;
			int timeTitleH, timeTitleW, timeValueH, timeValueW;
			
			m_DistanceTitleView.measure(0, 0);
			distanceTitleW = m_DistanceTitleView.getMeasuredWidth();
			distanceTitleH = m_DistanceTitleView.getMeasuredHeight();
		
			m_DistanceValueView.measure(0, 0);
			distanceValueW = m_DistanceValueView.getMeasuredWidth();
			distanceValueH = m_DistanceValueView.getMeasuredHeight();
			
			m_TailgateTitleView.measure(0, 0);
			tailgateTitleW = m_TailgateTitleView.getMeasuredWidth();
			tailgateTitleH = m_TailgateTitleView.getMeasuredHeight();
			
			m_TailgateValueView.measure(0, 0);
			tailgateValueW = m_TailgateValueView.getMeasuredWidth();
			tailgateValueH = m_TailgateValueView.getMeasuredHeight();
			
			m_TimeTitleView.measure(0, 0);
			timeTitleW = m_TimeTitleView.getMeasuredWidth();
			timeTitleH = m_TimeTitleView.getMeasuredHeight();
			
			m_TimeValueView.measure(0, 0);
			timeValueW = m_TimeValueView.getMeasuredWidth();
			timeValueH = m_TimeValueView.getMeasuredHeight();
		
			//	lay out the content in the panel
			int titleH = Math.max(Math.max(distanceTitleH, tailgateTitleH), timeTitleH);
			int valueH = Math.max(Math.max(distanceValueH, tailgateValueH), timeValueH);
			
			int innerGutterY = Screen.ddpY(m_InnerGutterY);
			// Centres the title row, the gutter and the value row as one block in the height that
			// remains.
			int titleY = y+(h-titleH-innerGutterY-valueH)/2;
			int valueY = titleY+ titleH+innerGutterY;
			
			int distancectionW = Math.max(distanceTitleW, distanceValueW);
			int tailgateW = Math.max(tailgateTitleW, tailgateValueW);
			int timeW = Math.max(timeTitleW, timeValueW);
			// Splits the spare width into the two gaps between the three columns. A negative
			// remainder becomes 0, and the columns then touch.
			int gapX = Math.max(w-distancectionW-tailgateW-timeW, 0)/2;
			int titleX= x;
			m_DistanceTitleView.layout(titleX, titleY, titleX+distancectionW, titleY+titleH);
			m_DistanceValueView.layout(titleX, valueY, titleX+distancectionW, valueY+valueH);
			
			titleX+=distancectionW+gapX;
			m_TailgateTitleView.layout(titleX, titleY, titleX+tailgateW, titleY+titleH);
			m_TailgateValueView.layout(titleX, valueY, titleX+tailgateW, valueY+valueH);

			titleX+=tailgateW+gapX;
			m_TimeTitleView.layout(titleX, titleY, titleX+timeW, titleY+titleH);
			m_TimeValueView.layout(titleX, valueY, titleX+timeW, valueY+valueH);
			
			titleX+=timeW;
		}
		
		/**
		 * Updates the lot image and label, then chooses the flag text and colours. The checks run
		 * in order: unpaid, then scanned, then non-transferrable, then being transferred, and only
		 * the first match applies, so an unpaid ticket that was also scanned shows an Unpaid
		 * label. An empty label hides the flag text, its edges and its back panel.
		 */
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if(data==null || !(data instanceof Item))return;
			m_Item = (Item)data;
			
			setTag(m_Item.m_Ticket);
			
			// m_Item is already non-null at this point; the check that matters is for the ticket,
			// and a missing ticket falls back to lot type 0.
			int parkingLotType = (m_Item!=null && m_Item.m_Ticket!=null) 
					? m_Item.m_Ticket.getParkingLotType() 
					: 0;
			int parkingImageId = Tickets.Ticket.ParkingLotType.getListImageId(parkingLotType);
			m_IconView.setImageResource(parkingImageId);
			
			// A lot name plus section gives "North Lot B", a name alone gives "North Lot", and
			// otherwise the seat's section is used. With no ticket, or none of these values, the
			// label stays empty.
			String parkingValue = "";
			if(m_Item.m_Ticket!=null){
				if(m_Item.m_Ticket.getParkingLotName()!=null && m_Item.m_Ticket.getParkingLotSection()!=null)
					parkingValue = String.format("%s Lot %s", 
							m_Item.m_Ticket.getParkingLotName(), 
							m_Item.m_Ticket.getParkingLotSection());
				else if(m_Item.m_Ticket.getParkingLotName()!=null)
					parkingValue = String.format("%s Lot", 
							m_Item.m_Ticket.getParkingLotName());
				else if(m_Item.m_Ticket.getSeat()!=null)
					parkingValue = m_Item.m_Ticket.getSeat().getSection();
			}
			
			m_ParkingValueView.setText(parkingValue);
			
		
			String ticketTagDisplay = "";
			
			// set the flag to what it should be
			Tickets.Ticket ticket = m_Item.m_Ticket;
			int backColor1 = -4587520;
			int backColor2 = -7929856;
			int edgesColor = -12318710;
			boolean bDisableTail = false;
			if(ticket!=null)
			{
				if(ticket.getPaid()==false)
				{
					switch(ticket.getType())
					{
					case 1:
						ticketTagDisplay = "Unpaid Ticket";
						break;
					case 2:
						ticketTagDisplay = "Unpaid Pass";
						break;
					default:
						ticketTagDisplay = "Unpaid";
						break;
					}
				}
				else if(ticket.getScannedTime()!=null)
				{
					switch(ticket.getType())
					{
					case 1:
						ticketTagDisplay = "Used Ticket";
						break;
					case 2:
						ticketTagDisplay = "Used Pass";
						break;
					default:
						ticketTagDisplay = "Used";
						break;
					}
				}
				else if(ticket.isTransferrable()==false)
				{
					// VALID non-transferrable tickets get a label. Non-VALID ones get no label,
					// and instead lose the arrow and show the blur overlay. Both cases use one
					// colour for both gradient stops and the edges.
					if(ticket.getTicketState()==Tickets.Ticket.TicketState.VALID){
						ticketTagDisplay = "\ufffcNon-Transferrable";
					}
					else{
						bDisableTail = true;
					}
					backColor1 = -11776948;
					backColor2 = -11776948;
					edgesColor = -11776948;
				}
				else if(ticket.isTransfering()==true)
				{
					ticketTagDisplay = "Being Transferred";
				}
			}
			
			int visability = ticketTagDisplay.length() > 0 ? View.VISIBLE : View.GONE;
			
			// set the colors on back panel
			m_CountBackPanel.setGradientColors(backColor1, backColor2);
			m_CountEdges.setColor(edgesColor);
			m_CountView.setText(ticketTagDisplay);
			m_CountView.setVisibility(visability);
			m_CountEdges.setVisibility(visability);
			m_CountBackPanel.setVisibility(visability);
			
			// bDisableTail swaps the arrow for the blur overlay on rows that onClick will not
			// open, because their ticket is not VALID.
			m_ArrowView.setVisibility(bDisableTail == true ? View.GONE : View.VISIBLE);
			m_BlurView.setVisibility(bDisableTail == true ? View.VISIBLE : View.GONE);
			
			// Layout runs again because the flag's width depends on its new text.
			doLayout(getWidth(), getHeight());
		}
		
		/**
		 * Holds the ticket that update shows and stores as the row's tag.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public Tickets.Ticket m_Ticket;
			
			public Item(Tickets.Ticket ticket)
			{
				super();
				m_Ticket = ticket;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new ParkListItemView(context, listener);
			}
			
			@Override
			public int getType()
			{
				return 5;
			}
		}
	}

	
	/**
	 * Seat row. A configured background image card holds section, row and seat columns split by
	 * dashes, plus a status flag and an arrow. For suite seats the row column and second dash are
	 * hidden, and the two remaining columns are spread with equal gaps around them.
	 */
	public static class SeatListItemView extends ListViewAdapter.ListItemView
	{		
		protected int 						m_BackPanelRadius = 5;	
		protected ImageControl 				m_ImageView;
		
		protected CornerTriangleControl 	m_CountEdges;
		protected RoundedCornerControl 		m_CountBackPanel;
		protected TextView					m_CountView;
		
		protected View						m_BlurView;
		protected TextView 					m_SectionTitleView;
		protected TextView 					m_SectionValueView;
		protected DashControl 				m_DashControl1;
		protected TextView 					m_RowTitleView;
		protected TextView 					m_RowValueView;
		protected DashControl 				m_DashControl2;
		protected TextView 					m_SeatTitleView;
		protected TextView 					m_SeatValueView;
		protected ImageView	m_ArrowView;
		protected Item m_Item;
		
		protected int m_OutsideGutterX = 20;
		protected int m_OuterGutterX = 15;
		protected int m_OuterGutterY = 20;
		protected int m_InnerGutterX = 10;
		protected int m_InnerGutterY = 5;
		
		public SeatListItemView(Context context, View.OnClickListener listner)
		{
			super(context);
			
			// create the image view
			Configs configs = Configs.getInstance();
			// The image is looked up by a fixed configuration key, so every seat row shares the
			// same background spec.
			Configs.ConfigImageSpec imageSpec= configs.getConfig().getImageSpec("tickets_list_background");
			m_ImageView = ImageControl.create(this, ImageView.ScaleType.FIT_XY, imageSpec);
			
			//	background
			m_SectionTitleView = Utils.Label.create(this, "Section", 22, -5636096, 16, 17);
			m_SectionValueView = Utils.Label.create(this, "", 36, -15132391, 18, 17);
			m_DashControl1 = DashControl.create(this, -5919569, Screen.ddpY(8), Screen.ddpY(4));
			m_RowTitleView = Utils.Label.create(this, "Row", 22, -5636096, 16, 17);
			m_RowValueView = Utils.Label.create(this, "", 36, -15132391, 18, 17);
			m_DashControl2 = DashControl.create(this, -5919569, Screen.ddpY(8), Screen.ddpY(4));
			m_SeatTitleView = Utils.Label.create(this, "Seat", 22, -5636096, 16, 17);
			m_SeatValueView = Utils.Label.create(this, "", 36, -15132391, 18, 17);
			m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
			
			// blur view and back panel
			addView(m_BlurView = new View(context));
			Drawables.setRounded(m_BlurView, Integer.MAX_VALUE, m_BackPanelRadius);
			
			m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, -65536);
			m_CountBackPanel.setGradientColors(-4587520, -7929856);
			m_CountEdges = CornerTriangleControl.create(this, -12318710, 0, CornerTriangleControl.Corners.TOP_LEFT|CornerTriangleControl.Corners.BOTTOM_RIGHT);
			m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.TOP_RIGHT|RoundedCornerControl.Rounding.BOTTOM_LEFT);
			
			m_CountView = Utils.Label.create(this, "", 16, -1, 16);
			
			setOnClickListener(listner);
		}


		/**
		 * Height is a one-third aspect image plus a quarter of the flag height. Example: width
		 * 1080 with 40-pixel gutters gives imageW 1000 and imageH 333; a 30-pixel label with
		 * radius 10 gives cH 50, so the row is 333 + 12 = 345 tall.
		 */
		@Override
		protected void onMeasure(int widthSpec, int heightSpec)
		{			
			// we expand to fill up all the width
			int width = MeasureSpec.getSize(widthSpec);
			int height = 0;
			
			//	Work out the height based on a fixed aspect ratio
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			int imageW = width - outsideGutterX*2;
			int imageH = imageW/3;
			
			//	Work out the height based on flag and tag heights
			int backRad = Screen.ddpX(m_BackPanelRadius);
			m_CountView.measure(0, 0);
			int cH = m_CountView.getMeasuredHeight() + backRad*2;
			height = imageH+cH/4;
			
			setMeasuredDimension(width, height);
		}
		
		/**
		 * Flag and card placement work the same way as in ParkListItemView. Here, though, the
		 * vertical gutter is taken from both the top and the bottom of the content area.
		 */
		@Override
		protected void doLayout(int width, int height)
		{
			// get all the main bounds/layout its
			int x=0;
			int y=0;
			int w = width;
			int h = height;

			//	internal
			int outsideGutterX = Screen.ddpX(m_OutsideGutterX);
			
			//	flag and tag area
			x+=outsideGutterX;
			w=Math.max(w-outsideGutterX*2, 0);
			
			//	Count flag area
			int backRad = Screen.ddpX(m_BackPanelRadius);
			m_CountView.measure(0, 0);
			int cW = m_CountView.getMeasuredWidth() + backRad*2;
			int cH = m_CountView.getMeasuredHeight() + backRad*2;
			int cX = x+w-cW+cH/4;
			int cY = y;
			m_CountBackPanel.layout(cX, cY, cX+cW, cY+cH);
			m_CountView.layout(cX+backRad, cY+backRad, cX+cW-backRad, cY+cH-backRad);
			
			m_CountEdges.setTriangleHeight(cH/4);
			m_CountEdges.layout(cX-cH/4, cY, cX+cW, cY+ cH + cH/4);
			
			
			y+=cH/4;
			h-=cH/4;
			
			//	Image Area
			m_BlurView.layout(x, y, x+w, y+h);
			m_ImageView.layout(x, y, x+w, y+h);
			
			//	Content Area
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			x+=outerGutterX;
			w=Math.max(w-outerGutterX*2, 0);
			
			int outerGutterY = Screen.ddpY(m_OuterGutterY);
			y+=outerGutterY;
			h=Math.max(h-outerGutterY*2, 0);
			
			//	body area
			x+=2*h/3;
			// Indents the columns by two thirds of the remaining height; for example, 90 of height
			// gives a 60 indent.
			w=Math.max(w-2*h/3, 0);
			
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			
			//	Arrow
			int arrowW , arrowH, arrowX, arrowY;
			m_ArrowView.measure(0, 0);
			arrowW = m_ArrowView.getMeasuredWidth();
			arrowH = m_ArrowView.getMeasuredHeight();
			arrowX = x+w-arrowW;
			arrowY = y+(h-arrowH)/2;
			m_ArrowView.layout(arrowX, arrowY, arrowX+arrowW, arrowY+arrowH);
			// Reserves the arrow width plus a gutter on the right, so the columns stop before the
			// arrow.
			w=Math.max(w-arrowW-innerGutterX, 0);
			
			// measure the content
			int sectionTitleW, sectionTitleH, sectionValueW, sectionValueH;
			int rowTitleW, rowTitleH, rowValueW, rowValueH;
			int seatTitleW, seatTitleH, seatValueW, seatValueH;
			
			m_SectionTitleView.measure(0, 0);
			sectionTitleW = m_SectionTitleView.getMeasuredWidth();
			sectionTitleH = m_SectionTitleView.getMeasuredHeight();
			
			m_SectionValueView.measure(0, 0);
			sectionValueW = m_SectionValueView.getMeasuredWidth();
			sectionValueH = m_SectionValueView.getMeasuredHeight();
			
			m_RowTitleView.measure(0, 0);
			rowTitleW = m_RowTitleView.getMeasuredWidth();
			rowTitleH = m_RowTitleView.getMeasuredHeight();
		
			m_RowValueView.measure(0, 0);
			rowValueW = m_RowValueView.getMeasuredWidth();
			rowValueH = m_RowValueView.getMeasuredHeight();
			
			m_SeatTitleView.measure(0, 0);
			seatTitleW = m_SeatTitleView.getMeasuredWidth();
			seatTitleH = m_SeatTitleView.getMeasuredHeight();
			
			m_SeatValueView.measure(0, 0);
			seatValueW = m_SeatValueView.getMeasuredWidth();
			seatValueH = m_SeatValueView.getMeasuredHeight();
		
			//	lay out the content in the panel
			int titleH = Math.max(Math.max(sectionTitleH, rowTitleH), seatTitleH);
			int valueH = Math.max(Math.max(sectionValueH, rowValueH), seatValueH);
			
			int innerGutterY = Screen.ddpY(m_InnerGutterY);
			int titleY = y+(h-titleH-innerGutterY-valueH)/2;
			int valueY = titleY+ titleH+innerGutterY;

			int sectionW = Math.max(sectionTitleW, sectionValueW);
			int rowW = Math.max(rowTitleW, rowValueW);
			int seatW = Math.max(seatTitleW, seatValueW);
			
			// see if it is suites or not
			boolean bSuite = false;		
			// Suite detection repeats the check in update so that layout matches the visibility
			// set there. With no Sections data, every seat is laid out as a non-suite.
			Sections sections = Stadium.getInstance().getSections();
			if(sections != null)
			{
				// Reads m_Item, so update must run before this layout.
				Seat seat = m_Item.m_Ticket.getSeat();
				bSuite = seat != null ? Stadium.getInstance().getSections().isSuiteSeat(seat) : false;
			}
				
			// Non-suite rows use two gaps between three columns; suites use three gaps around two
			// columns. Suite example: w 600, section 100 and seat 80 give (600-180)/3 = 140, so
			// the section sits at x+140 to x+240, the seat at x+380 to x+460, and 140 is left at
			// the right. Non-suite example with a row width of 80: (600-260)/2 = 170.
			int gapX = !bSuite 
					? Math.max(w-sectionW-rowW-seatW , 0)/2 
					: Math.max(w-sectionW-seatW , 0)/3;
			
			// if its a suite we want the gap to spread from the beginning to the end
			int itemX= x;
			int dashW = Math.max(Screen.ddpX(1),1);
			if(bSuite){
				itemX += gapX;
			}
			m_SectionTitleView.layout(itemX, titleY, itemX+sectionW, titleY+titleH);
			m_SectionValueView.layout(itemX, valueY, itemX+sectionW, valueY+valueH);
			
			itemX+=sectionW;
			// Centres the dash, at least one pixel wide, in the gap after the section and gives it
			// the full content height.
			m_DashControl1.layout(itemX+(gapX-dashW)/2, y, itemX+(gapX-dashW)/2+dashW, y+h);
			
			itemX+=gapX;
			
			// if its a seat allow for the 2nd bit
			if(!bSuite){
				m_RowTitleView.layout(itemX, titleY, itemX+rowW, titleY+titleH);
				m_RowValueView.layout(itemX, valueY, itemX+rowW, valueY+valueH);
						
				itemX+=rowW;
				
				// dash 2								
				m_DashControl2.layout(itemX+(gapX-dashW)/2, y, itemX+(gapX-dashW)/2+dashW, y+h);
										
				itemX+=gapX;
			}
			
			
			m_SeatTitleView.layout(itemX, titleY, itemX+seatW, titleY+titleH);
			m_SeatValueView.layout(itemX, valueY, itemX+seatW, valueY+valueH);
			
			itemX+=seatW;
		}
		
		/**
		 * Sets the column title to "Section" or "Suite", or to "Section/Suite" when Sections data
		 * is missing. Suite rows hide the row column and the second dash. Values come from the
		 * seat, or are null when there is no seat. The flag rules and their order match
		 * ParkListItemView.update.
		 */
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if(data==null || !(data instanceof Item))return;
			m_Item = (Item) data;
			
			m_ImageView.update();
			
			// update the tag
			setTag(m_Item.m_Ticket);
			
			Seat seat = m_Item.m_Ticket.getSeat();
			
			// see if it is suites or not
			boolean bSuite = false;
			String sectionTitle = "Section/Suite";
			Sections sections = Stadium.getInstance().getSections();
			if(sections != null)
			{
				bSuite = seat != null ? sections.isSuiteSeat(seat) : false; 
				
				sectionTitle = !bSuite ? "Section" : "Suite";
			}
			
			m_SectionTitleView.setText(sectionTitle);
			m_RowTitleView.setVisibility(!bSuite? View.VISIBLE : View.GONE);
			m_RowValueView.setVisibility(!bSuite? View.VISIBLE : View.GONE);
			m_DashControl2.setVisibility(!bSuite? View.VISIBLE : View.GONE);
			
			// populate the text areas
			m_SectionValueView.setText(seat!=null ? seat.getSection() : null);
			m_RowValueView.setText(seat!=null ? seat.getRow() : null);
			m_SeatValueView.setText(seat!=null ? seat.getSeat() : null);
			
			
			String ticketTagDisplay = "";
			
			//	based on type set a tag name
			Tickets.Ticket ticket = m_Item.m_Ticket;
			int backColor1 = -4587520;
			int backColor2 = -7929856;
			int edgesColor = -12318710;
			boolean bDisableTail = false;
			if(ticket!=null)
			{
				if(ticket.getPaid()==false)
				{
					switch(ticket.getType())
					{
					case 1:
						ticketTagDisplay = "Unpaid Ticket";
						break;
					case 2:
						ticketTagDisplay = "Unpaid Pass";
						break;
					default:
						ticketTagDisplay = "Unpaid";
						break;
					}
				}
				else if(ticket.getScannedTime()!=null)
				{
					switch(ticket.getType())
					{
					case 1:
						ticketTagDisplay = "Used Ticket";
						break;
					case 2:
						ticketTagDisplay = "Used Pass";
						break;
					default:
						ticketTagDisplay = "Used";
						break;
					}
				}
				else if(ticket.isTransferrable()==false)
				{
					if(ticket.getTicketState()==Tickets.Ticket.TicketState.VALID){
						ticketTagDisplay = "\ufffcNon-Transferrable";
					}
					else{
						bDisableTail = true;
					}
					backColor1 = -11776948;
					backColor2 = -11776948;
					edgesColor = -11776948;
				}
				else if(ticket.isTransfering()==true)
				{
					ticketTagDisplay = "Being Transferred";
				}
			}
			
			int visability = ticketTagDisplay.length() > 0 ? View.VISIBLE : View.GONE;
			
			// set the colors on back panel
			m_CountBackPanel.setGradientColors(backColor1, backColor2);
			m_CountEdges.setColor(edgesColor);
			m_CountView.setText(ticketTagDisplay);
			m_CountView.setVisibility(visability);
			m_CountEdges.setVisibility(visability);
			m_CountBackPanel.setVisibility(visability);
			
			m_ArrowView.setVisibility(bDisableTail == true ? View.GONE : View.VISIBLE);
			m_BlurView.setVisibility(bDisableTail == true ? View.VISIBLE : View.GONE);
			
			doLayout(getWidth(), getHeight());
		}
		
		/**
		 * Holds the ticket that update shows and stores as the row's tag.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public Tickets.Ticket m_Ticket;
			
			public Item(Tickets.Ticket ticket)
			{
				super();
				m_Ticket = ticket;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new SeatListItemView(context, listener);
			}
			
			@Override
			public int getType()
			{
				return 4;
			}
		}
	}
	
	/**
	 * Event header for NFL games. A back image is sized by its height ratio; team logos sit on
	 * either side of a VS label in the upper half; the date, and the short name with the time, are
	 * centred in the lower half.
	 */
	public static class TicketsListNFLPrimaryToutListItemView extends ListViewAdapter.ListItemView
	{
		protected ImageControl 					m_BackImageControl;
		protected ImageView 					m_HomeIconView;
		protected TextView 						m_VSView;
		protected ImageView 					m_GuestIconView;
		protected TextView 						m_TitleView;	
		protected TextView 						m_DescriptionView;

		protected TextView 						m_HeadingView;

		protected int 							m_TicketType = 0;
		
		//	Sizes
		protected float 						m_ContentHeightRatio = .625f;
		
		protected int 							m_OuterGutterX = 20;
		protected int 							m_OuterGutterY = 20;

		protected int 							m_InnerGutterX = 15;
		protected int 							m_InnerGutterY = 10;

		
		public TicketsListNFLPrimaryToutListItemView(Context context, int ticketType)
		{
			super(context);
			
			m_TicketType = ticketType;
			
			// The type selects the configured background key; any other type passes a null key to
			// getImageSpec.
			String imageName = null;
			switch(m_TicketType)
			{
			case 1:
				imageName = "tickets_list_tout";
				break;
			case 2:
				imageName = "parking_list_tout";
				break;
			}
			
			Configs configs = Configs.getInstance();
			Configs.ConfigImageSpec imageSpec= configs.getConfig().getImageSpec(imageName);
			
			m_BackImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
			m_HomeIconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
			m_VSView = Utils.Label.create(this, "VS", 24, -1, 16);
			m_GuestIconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);
			m_TitleView = Utils.Label.create(this, "", 32, -1, 6);
			m_DescriptionView = Utils.Label.create(this, "", 20, -855310, 6, true);
		}
		
		@Override
		protected void onMeasure(int widthSpec, int heightSpec)
		{
			// we expand to fill up all the width
			int width = MeasureSpec.getSize(widthSpec);
			// Height is the width times the back image's height ratio; for example, 1080 wide at a
			// ratio of 0.5 gives 540.
			int height = (int)((float)width*m_BackImageControl.getHeightRatio());
			
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void doLayout(int width, int height)
		{
			// get all the main bounds/layout its
			int x=0;
			int y=0;
			int w = width;
			int h = height;

			// back panel
			m_BackImageControl.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
			);
			m_BackImageControl.layout(x, y, x+w, y+h);
			
			//	internal
			int outerGutterY = Screen.ddpY(m_OuterGutterY);
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			y+=outerGutterY;
			h=Math.max(h-outerGutterY, 0);
			
			x+=outerGutterX;
			w=Math.max(w-outerGutterX*2, 0);

			//	Icons | VS
			int middleH = h/2;
			// Each logo gets an exact width of half the content height and an unspecified height.
			m_HomeIconView.measure(MeasureSpec.makeMeasureSpec(middleH, MeasureSpec.EXACTLY), 0);
			int homeH = m_HomeIconView.getMeasuredHeight();
			int homeW = m_HomeIconView.getMeasuredWidth();
			
			m_GuestIconView.measure(MeasureSpec.makeMeasureSpec(middleH, MeasureSpec.EXACTLY), 0);
			int guestH = m_GuestIconView.getMeasuredHeight();
			int guestW = m_GuestIconView.getMeasuredWidth();
		
			int vsH, vsW, vsX, vsY;
			m_VSView.measure(0, 0);
			vsH = m_VSView.getMeasuredHeight();
			vsW = m_VSView.getMeasuredWidth();
			vsX = x+(w-vsW)/2;
			vsY = y+(middleH-vsH)/2;
			m_VSView.layout(vsX, vsY, vsX+vsW, vsY+vsH);
			
			int homeX, homeY, guestX, guestY;
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			// The home logo ends one gutter left of VS and the guest logo starts one gutter right
			// of it, so the group stays centred on VS whatever the logo widths.
			homeX = vsX-innerGutterX-homeW;
			homeY = y+(middleH-homeH)/2;
			m_HomeIconView.layout(homeX, homeY, homeX+homeW, homeY+homeH);
			guestX = vsX+vsW+innerGutterX;
			guestY = y+(middleH-guestH)/2;
			m_GuestIconView.layout(guestX, guestY, guestX+guestW, guestY+guestH);

			y+=middleH;
			h=Math.max(h-middleH, 0);
			
			//	Title area
			int titleW, titleH, titleX, descrW, descrH, descrX;
			m_TitleView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
					0
			);
			titleH = m_TitleView.getMeasuredHeight();
			titleW = m_TitleView.getMeasuredWidth();
			
			m_DescriptionView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
					0
			);			
			descrH = m_DescriptionView.getMeasuredHeight();
			descrW = m_DescriptionView.getMeasuredWidth();
			
			int innerGutterY = Screen.ddpY(m_InnerGutterY);
			int textH = titleH+innerGutterY+descrH;
			// The description sits directly under the title. The inner gutter is counted only in
			// the height used for centring and is not added between the two.
			int textY = y+(h-textH)/2;
			
			titleX= x+(w-titleW)/2;
			m_TitleView.layout(titleX, textY, titleX+titleW, textY+titleH);
			textY+=titleH;
			
			descrX= x+(w-descrW)/2;
			m_DescriptionView.layout(descrX, textY, descrX+descrW, textY+descrH);
		}
		
		/**
		 * Loads each team's logo bitmap, or clears the image when the team is missing, then sets
		 * the date, and the short name with the time, before laying out again.
		 */
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if(data==null || !(data instanceof Item))return;
			Item item = (Item)data;
			
			// update the image
			m_BackImageControl.update();
			
			// Fill in the event details
			Game.Team homeTeam = item.m_GameEvent.getHomeTeam();
			Game.Team awayTeam = item.m_GameEvent.getAwayTeam();
		
			Bitmap homeIcon = homeTeam!=null ? homeTeam.getLogo(getContext()) : null;
			Bitmap awayIcon = awayTeam!=null ? awayTeam.getLogo(getContext()) : null;
			
			m_HomeIconView.setImageBitmap(homeIcon);
			m_GuestIconView.setImageBitmap(awayIcon);
			
			m_TitleView.setText(item.m_GameEvent.getDateString());
			m_DescriptionView.setText(String.format("%s @ %s", item.m_GameEvent.getShortName(), item.m_GameEvent.getTimeString()));

			// do the layout
			doLayout();
		}

		
		/**
		 * Both tout Item classes return 2 from getType.
		 */
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public GameEvents.GameEvent m_GameEvent;
			public int m_TicketType;
			
			public Item(GameEvents.GameEvent ge, int ticketType)
			{
				super();
				m_GameEvent = ge;
				m_TicketType = ticketType;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new TicketsListNFLPrimaryToutListItemView(context, m_TicketType);
			}
			
			@Override
			public int getType()
			{
				return 2;
			}
		}
	}

	
	/**
	 * Event header for non-NFL games. It shows either two logos loaded by URL around a VS label,
	 * or one event image in the centre, then the event name, the date and the time.
	 */
	public static class TicketsListOtherPrimaryToutListItemView extends ListViewAdapter.ListItemView
	{
		protected ImageControl 					m_HomeImageControl;
		
		protected ImageControl 					m_BackImageControl;
		protected ImageControl 					m_GuestImageControl;
		protected ImageControl 					m_ImageControl;

		protected TextView 						m_VSView;
		
		protected TextView 						m_TitleView;	
		protected TextView 						m_EventNameView;	
		protected TextView 						m_DescriptionView;

		protected TextView 						m_HeadingView;

		protected int 							m_TicketType = 0;
		
		//	Sizes
		protected float 						m_ContentHeightRatio = .625f;
		
		protected int 							m_OuterGutterX = 20;
		protected int 							m_OuterGutterY = 20;

		protected int 							m_InnerGutterX = 15;
		protected int 							m_InnerGutterY = 10;

		
		public TicketsListOtherPrimaryToutListItemView(Context context, int ticketType)
		{
			super(context);
			
			m_TicketType = ticketType;
			
			String imageName = null;
			switch(m_TicketType)
			{
			case 1:
				imageName = "tickets_list_tout";
				break;
			case 2:
				imageName = "parking_list_tout";
				break;
			}
			
			Configs configs = Configs.getInstance();
			Configs.ConfigImageSpec imageSpec= configs.getConfig().getImageSpec(imageName);
			
			m_BackImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
			m_ImageControl = ImageControl.create(this);
			m_HomeImageControl = ImageControl.create(this);
			m_VSView = Utils.Label.create(this, "VS", 24, -10921639, 16);
			m_GuestImageControl = ImageControl.create(this);
			m_EventNameView = Utils.Label.create(this, "", 24, -1, 16, 17, true);
			m_TitleView = Utils.Label.create(this, "", 32, -1, 6);
			m_DescriptionView = Utils.Label.create(this, "", 20, -855310, 6, true);
		}
		
		@Override
		protected void onMeasure(int widthSpec, int heightSpec)
		{
			// we expand to fill up all the width
			int width = MeasureSpec.getSize(widthSpec);
			// Height is the width times the back image's height ratio, as in the NFL tout.
			int height = (int)((float)width*m_BackImageControl.getHeightRatio());
			
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void doLayout(int width, int height)
		{
			// get all the main bounds/layout its
			int x=0;
			int y=0;
			int w = width;
			int h = height;

			// back panel
			m_BackImageControl.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
			);
			m_BackImageControl.layout(x, y, x+w, y+h);
			
			//	internal
			int outerGutterY = Screen.ddpY(m_OuterGutterY);
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			y+=outerGutterY;
			h=Math.max(h-outerGutterY, 0);
			
			x+=outerGutterX;
			w=Math.max(w-outerGutterX*2, 0);

			//	Icons | VS
			int logoH = h/3;
			// Logos and the event image are fixed at 80 on each axis, while the event-name band
			// starts one third of the content height down; the VS label is centred on the logo
			// height.
			int iconW = Screen.ddpX(80);
			int iconH = Screen.ddpY(80);
			int vsH, vsW, vsX, vsY;
			m_VSView.measure(0, 0);
			vsH = m_VSView.getMeasuredHeight();
			vsW = m_VSView.getMeasuredWidth();
			vsX = x+(w-vsW)/2;
			vsY = y+(iconH-vsH)/2;
			m_VSView.layout(vsX, vsY, vsX+vsW, vsY+vsH);
			
			//	Home Image
			m_HomeImageControl.measure(
					MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY)
			);
			int homeH = m_HomeImageControl.getMeasuredHeight();
			int homeW = m_HomeImageControl.getMeasuredWidth();
			int homeX, homeY, guestX, guestY;
			int innerGutterX = Screen.ddpX(m_InnerGutterX);
			homeX = vsX-innerGutterX-homeW;
			homeY = y;
			m_HomeImageControl.layout(homeX, homeY, homeX+homeW, homeY+homeH);
			
			//	Guest Image
			m_GuestImageControl.measure(
					MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY)
			);
			int guestH = m_GuestImageControl.getMeasuredHeight();
			int guestW = m_GuestImageControl.getMeasuredWidth();
			guestX = vsX+vsW+innerGutterX;
			guestY = y;
			m_GuestImageControl.layout(guestX, guestY, guestX+guestW, guestY+guestH);
			
			//	Image Control
			m_ImageControl.measure(
					MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY)
			);
			int IconH = m_ImageControl.getMeasuredHeight();
			int IconW = m_ImageControl.getMeasuredWidth();
			int IconX, IconY;
			// The single event image takes the centre space that VS and the two logos use
			// otherwise; update makes only one of the two arrangements visible.
			IconX = x+(w-IconW)/2;
			IconY = y;
			m_ImageControl.layout(IconX, IconY, IconX+IconW, IconY+IconH);

			//	event name
			y+=logoH;
			h=Math.max(h-logoH, 0);
			
			// event name view
			m_EventNameView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
					0
			);
			int eH = m_EventNameView.getMeasuredHeight();
			int eW = m_EventNameView.getMeasuredWidth();
			int eX = x+(w-eW)/2;
			// The event name is centred at the top of the band that follows the logo third.
			m_EventNameView.layout(eX, y, eX+eW, y+eH);
			
			//	title
			h=Math.max(h-eH, 0);
			y+=eH;

			int titleW, titleH, titleX, descrW, descrH, descrX;
			
				//	Title View
			m_TitleView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
					0
			);
			titleH = m_TitleView.getMeasuredHeight();
			titleW = m_TitleView.getMeasuredWidth();
			
			//	Description View
			m_DescriptionView.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
					0
			);			
			descrH = m_DescriptionView.getMeasuredHeight();
			descrW = m_DescriptionView.getMeasuredWidth();
			
			// layout both
			int innerGutterY = Screen.ddpY(m_InnerGutterY);
			int textH = titleH+innerGutterY+descrH;
			int textY = y+(h-textH)/2;
			
			titleX= x+(w-titleW)/2;
			m_TitleView.layout(titleX, textY, titleX+titleW, textY+titleH);
			textY+=titleH;
			
			descrX= x+(w-descrW)/2;
			m_DescriptionView.layout(descrX, textY, descrX+descrW, textY+descrH);
		}
		
		/**
		 * Shows both team logos with VS only when both logo URLs are non-empty. Otherwise it shows
		 * one image whose address is the environment's event URL, then the event UUID, then a
		 * fixed file name.
		 */
		@Override
		public void update(ListViewAdapter.BaseDataType data)
		{
			if(data==null || !(data instanceof Item))return;
			Item item = (Item)data;
			
			Environments.Environment env = Environments.getInstance().getEnvironment();
			
			// update the image
			m_BackImageControl.update();
			
			// comute the event photos
			GameEvents.GameEvent gameEvent = item.m_GameEvent;
			if(gameEvent != null)
			{
				String home = gameEvent.getUrlHomeTeamLogo();
				String guest = gameEvent.getUrlAwayTeamLogo();
				
				if(home == null || home.length() <= 0 || guest == null || guest.length() <= 0)
				{
					m_VSView.setVisibility(View.GONE);
					m_HomeImageControl.setVisibility(View.GONE);
					m_GuestImageControl.setVisibility(View.GONE);
					m_ImageControl.setVisibility(View.VISIBLE);
					
					String eventUrl = env.getEventUrl();
					String eventImageUrl = eventUrl + gameEvent.getEventUUID() + "/event_lists_logo_80x80.webp";
					m_ImageControl.update(eventImageUrl);
				}
				else
				{
					m_VSView.setVisibility(View.VISIBLE);
					m_HomeImageControl.setVisibility(View.VISIBLE);
					m_GuestImageControl.setVisibility(View.VISIBLE);
					m_ImageControl.setVisibility(View.GONE);
					
					m_HomeImageControl.update(home);
					m_GuestImageControl.update(guest);
				}
			}

			// Then the event name
			m_EventNameView.setText(item.m_GameEvent.getEventName());
			
		
			// Fill in the event details
			m_TitleView.setText(item.m_GameEvent.getDateString());
			
			String ts = item.m_GameEvent.getTimeString();
			// The description is "@" followed by the time string, or empty when there is no time
			// string.
			ts = ts!=null ? "@"+ts : "";
			m_DescriptionView.setText(ts);

			// do the layout
			doLayout();
		}

		
		private static class Item extends ListViewAdapter.BaseDataType
		{
			public GameEvents.GameEvent m_GameEvent;
			public int m_TicketType;
			
			public Item(GameEvents.GameEvent ge, int ticketType)
			{
				super();
				m_GameEvent = ge;
				m_TicketType = ticketType;
			}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener)
			{
				return new TicketsListOtherPrimaryToutListItemView(context, m_TicketType);
			}
			
			@Override
			public int getType()
			{
				return 2;
			}
		}
	}

	
	/**
	 * Integer constants: Unknwon is m_TicketType's default, and Buy is the value onClick compares
	 * Integer tags against.
	 */
	public static class Tag
	{
		public static final int Unknwon =  0;
		public static final int SuiteTicket =  1;
		public static final int Ticket =  2;
		public static final int Buy =  3;
	}
}
