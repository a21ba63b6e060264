/*
 * Builds a game-day card for the case where the ticket query for the next event finds no valid
 * tickets. The card shows a tout image plus three tappable rows that hide the game-day panel and
 * send the main panel to Navigation, Tickets or Parking. The constructor creates the image and the
 * rows, then hides the directions and purchase rows and the info button, so by default only the
 * tickets row shows. layoutContent stacks the rows upward from the card's bottom edge and places
 * the tout image at the top. Each per-row layout helper reads its row's current size, so it must
 * run right after that row is laid out. getAvailableSourceItems decides whether the card is
 * offered at all, and activate and onPanelDidShow refresh the image.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

public class C12NoTicketCardView extends CardView {

	//////////////////////////////////////////////////////////////////////////////////////////////
	// fields
	
	// content
	protected ImageControl m_ToutImageControl;
	/**
	 * Each row is a layer that holds a splitter, an icon, a label and an arrow, and the click
	 * listener is attached to the layer itself, so a tap anywhere in the row fires it.
	 */
	protected ViewGroup m_DirectionsLayer;
	protected View m_DirectionsSplitter;
	protected ImageView m_DirectionsIcon;
	protected TextView m_DirectionsLabel;
	protected ImageView m_DirectionsArrow;
	protected ViewGroup m_TicketsLayer;
	protected View m_TicketsSplitter;
	protected ImageView m_TicketsIcon;
	protected TextView m_TicketsLabel;
	protected ImageView m_TicketsArrow;
	protected ViewGroup m_PurchaseLayer;
	protected View m_PurchaseSplitter;
	protected ImageView m_PurchaseIcon;
	protected TextView m_PurchaseLabel;
	protected ImageView m_PurchaseArrow;


	/**
	 * The game-day panel is hidden before the Navigation command is issued with a drive-mode
	 * RouteSpec and a null third argument.
	 */
	protected View.OnClickListener m_DirectionsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// process
			MainActivity activity = MainActivity.getInstance();
			activity.getMainFrame().getMainPanel().hideGameDayPanel();
			activity.getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Drive), null);
		}

	};
	
	/**
	 * Despite its name, this listener is attached to the tickets row in the constructor and opens
	 * the Tickets entry.
	 */
	protected View.OnClickListener m_TransitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// process
			MainActivity activity = MainActivity.getInstance();
			activity.getMainFrame().getMainPanel().hideGameDayPanel();
			activity.getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Tickets);
		}

	};
	
	
	protected View.OnClickListener m_PurchaseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// process
			int availableParkingLotsCount = ParkingLots.getInstance().getLotsCount();
			// Parking opens only when at least one lot is counted; a count of zero or less shows
			// an alert instead.
			if (availableParkingLotsCount > 0) {

				MainActivity activity = MainActivity.getInstance();
				activity.getMainFrame().getMainPanel().hideGameDayPanel();
				activity.getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);

			} else {

				// show alert
				AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				String title = String.format("No parking passes available for purchase at this time.");
				alert.setTitle(title);
				// The only button is OK, and its handler does nothing, so pressing it just closes
				// the dialog as AlertDialog buttons do by default.
				alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					        // dismiss only
					    }
					});
				alert.show();
			}
		}

	};


	//////////////////////////////////////////////////////////////////////////////////////////////
	// methods

	// creation
	
    public static CardView createInstance(Context context, Object sourceItem) {
    	// The source item is ignored because getAvailableSourceItems only ever supplies a single
    	// null item.
    	return new C12NoTicketCardView(context);
    }
    
    public C12NoTicketCardView(Context context) {
    	super(context, 6);
    	
    	Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("notickets_card_tout");
    	m_ToutImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
    	
    	// The font size starts at 20 and becomes 18 on medium screens or 16 on small ones; medium
    	// is checked first.
    	int fontSize = 20;
    	if (Screen.isMedium()) {
    		fontSize = 18;
    	} else if (Screen.isSmall()) {
    		fontSize = 16;
    	}
    	
    	// Each layer is created with its listener, then its children are added in the same order
    	// for all three rows: splitter, icon, label, arrow.
    	m_DirectionsLayer = BaseView.create(this, m_DirectionsListener);
    	m_DirectionsSplitter = Utils.Splitter.create(m_DirectionsLayer, -5919569);
    	m_DirectionsIcon = Utils.Icon.create(m_DirectionsLayer, R.drawable.gdp_directions_to_stadium_45x45);
    	m_DirectionsLabel = Utils.Label.create(m_DirectionsLayer, "Get Directions", fontSize, -15132391, 6);
    	m_DirectionsArrow = Utils.Icon.create(m_DirectionsLayer, R.drawable.next_indicator_g_05x13);

    	m_TicketsLayer = BaseView.create(this, m_TransitListener);
    	m_TicketsSplitter = Utils.Splitter.create(m_TicketsLayer, -5919569);
    	m_TicketsIcon = Utils.Icon.create(m_TicketsLayer, R.drawable.card_icon_tickets);
    	m_TicketsLabel = Utils.Label.create(m_TicketsLayer, "Go to Tickets", fontSize, -15132391, 6);
    	m_TicketsArrow = Utils.Icon.create(m_TicketsLayer, R.drawable.next_indicator_g_05x13);
    	
    	m_PurchaseLayer = BaseView.create(this, m_PurchaseListener);
    	m_PurchaseSplitter = Utils.Splitter.create(m_PurchaseLayer, -5919569);
        m_PurchaseIcon = Utils.Icon.create(m_PurchaseLayer, R.drawable.card_getting_there_purchase_icon);
        m_PurchaseLabel = Utils.Label.create(m_PurchaseLayer, "Purchase Parking", fontSize, -15132391, 6);
        m_PurchaseArrow = Utils.Icon.create(m_PurchaseLayer, R.drawable.next_indicator_g_05x13);
    	
    	
    	// Hiding these rows does not stop layoutContent from positioning them and reserving their
    	// height above the tickets row.
    	m_DirectionsLayer.setVisibility(GONE);
    	m_PurchaseLayer.setVisibility(GONE);
    	infoButton.setVisibility(GONE);
    }

	
    // view drawing
    
	@Override
    protected void layoutContent(int x, int y, int w, int h) {
		
		// standard card
		super.layoutContent(x, y, w, h);
		
		// dimensions
    	int paneGutterX = Screen.ddpX(6);
    	int paneGutterY = Screen.ddpY(6);

    	// tickets
    	int directionsH = 40;
    	// The base row height is 40, or 50 on medium and 60 on large screens, and it is scaled by
    	// Screen.ddpY; any other screen keeps 40.
    	if (Screen.isMedium()) {
    		directionsH = 50;
    	} else if (Screen.isLarge()) {
    		directionsH = 60;
    	}
    	int transitH = Screen.ddpY(directionsH);
    	// The tickets row sits flush with the bottom edge; with y=0, h=600 and transitH=60 it
    	// spans 540 to 600.
    	int transitY = (y + h) - transitH;
    	m_TicketsLayer.layout(x, transitY, x + w, transitY + transitH);
    	// layoutTransit reads m_TicketsLayer's width and height, so it has to run after the layout
    	// call above has set them.
    	layoutTransit();

    	// get directions
    	directionsH = 40;
    	if (Screen.isMedium()) {
    		directionsH = 50;
    	} else if (Screen.isLarge()) {
    		directionsH = 60;
    	}
    	directionsH = Screen.ddpY(directionsH);
    	// The directions row sits directly above the tickets row; with the same numbers it starts
    	// at 600-60-60=480.
    	int directionsY = (y + h) - directionsH - transitH;
    	m_DirectionsLayer.layout(x, directionsY, x + w, directionsY + directionsH);
    	layoutDirections();

    	// purchase parking
    	int purchaseH = 40;
    	if (Screen.isMedium()) {
    		purchaseH = 50;
    	} else if (Screen.isLarge()) {
    		purchaseH = 60;
    	}
    	purchaseH = Screen.ddpY(purchaseH);
    	// The purchase row is stacked above both other rows; continuing the example it starts at
    	// 600-60-60-60=420.
    	int purchaseY = (y + h) - directionsH - purchaseH - transitH;
    	m_PurchaseLayer.layout(x, purchaseY, x + w, purchaseY + purchaseH);
    	layoutPurchase();

    	// content height reduced
    	h = Math.max(h - directionsH - transitH - purchaseH, 0);
    	
    	// tout
    	int toutX = x + paneGutterX;
    	int toutW = Math.max(w - (paneGutterX * 2), 0);
    	h = Math.max(h - paneGutterY, 0);
    	// The tout's height comes only from its width times the control's ratio, for example 300
    	// wide at ratio 0.5 gives 150; it is not clipped to the height left above the rows.
    	int toutHeight = (int)((toutW) * m_ToutImageControl.getHeightRatio());
    	m_ToutImageControl.layout(toutX, y + paneGutterY, toutX + toutW, y + paneGutterY + toutHeight);

	}

	
	/**
	 * Coordinates start at 0,0 because the children are positioned inside m_DirectionsLayer, not
	 * inside the card.
	 */
	protected void layoutDirections() {
		
		// dimensions
		int x = 0;
		int y = 0;
		int w = m_DirectionsLayer.getWidth();
		int h = m_DirectionsLayer.getHeight();
		
		// divider
		int dividerH = Math.max(Screen.ddpY(1), 1);
		m_DirectionsSplitter.layout(x, y, x + w, y + dividerH);
		
		// dimensions
    	int paneGutterX = Screen.ddpX(6);
    	int paneGutterY = Screen.ddpY(6);
    	// Both gutters are 3% of the row width; a 400-pixel row gives 12 each.
    	int iconGutterX = (int)(w * 0.03);
    	int labelGutterX = (int)(w * 0.03);
    	
    	// content dimensions
    	y += paneGutterY;
		h = Math.max(h - (paneGutterY * 2), 0);
    	x += paneGutterX;
		w = Math.max(w - (paneGutterX * 2), 0);

    	// button icon
    	m_DirectionsIcon.measure(0, 0);
    	int menuIconW = 0;
    	if (m_DirectionsIcon.getMeasuredHeight() > 0) {
    		// The icon fills the full content height, and its width is scaled to keep the
    		// drawable's aspect ratio: a 45x45 drawable at h=36 gets width 36. A measured height
    		// of zero leaves the width at 0 and avoids dividing by zero.
    		menuIconW = m_DirectionsIcon.getMeasuredWidth() * h / m_DirectionsIcon.getMeasuredHeight();
    	}
    	int menuIconH = h;
    	// Because the icon's height equals h, this spacing is 0 and the icon starts at the content
    	// origin.
    	int menuIconSpace = (h - menuIconH) / 2;
    	int menuIconX = x + menuIconSpace;
    	int menuIconY = y + menuIconSpace;
    	m_DirectionsIcon.layout(menuIconX, menuIconY, menuIconX + menuIconW, menuIconY + menuIconH);

    	// The label area starts after the icon and a gutter, and its width also gives up a label
    	// gutter on the right.
    	x = x + menuIconSpace + menuIconW + iconGutterX;
    	w = Math.max(w - menuIconSpace - menuIconW - iconGutterX - labelGutterX, 0);

    	// button arrow
		m_DirectionsArrow.measure(0, 0);
    	int buttonInfoIconW = m_DirectionsArrow.getMeasuredWidth();
    	int buttonInfoIconH = m_DirectionsArrow.getMeasuredHeight();
    	// The arrow keeps its measured size, is aligned to the right end of the remaining width
    	// and is centred vertically.
    	int buttonInfoIconX = x + w - buttonInfoIconW;
    	int buttonInfoIconY = y + ((h - buttonInfoIconH) / 2);
    	m_DirectionsArrow.layout(buttonInfoIconX, buttonInfoIconY, buttonInfoIconX + buttonInfoIconW, buttonInfoIconY + buttonInfoIconH);

    	// The label width excludes the arrow and two more gutters, so the text cannot run under
    	// the arrow.
    	w = Math.max(w - buttonInfoIconW - iconGutterX - labelGutterX, 0);

    	// button label
    	m_DirectionsLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    	int buttonLabelH = m_DirectionsLabel.getMeasuredHeight();
    	int buttonLabelX = x;
    	int buttonLabelY = y + ((h - buttonLabelH) / 2);
    	m_DirectionsLabel.layout(buttonLabelX, buttonLabelY, buttonLabelX + w, buttonLabelY + buttonLabelH);

	}
	
	
	/**
	 * Lays out the tickets row's children with the same steps as layoutDirections, relative to
	 * m_TicketsLayer.
	 */
	protected void layoutTransit() {
		
		// dimensions
		int x = 0;
		int y = 0;
		int w = m_TicketsLayer.getWidth();
		int h = m_TicketsLayer.getHeight();
		
		// divider
		int dividerH = Math.max(Screen.ddpY(1), 1);
		m_TicketsSplitter.layout(x, y, x + w, y + dividerH);
		
		// dimensions
    	int paneGutterX = Screen.ddpX(6);
    	int paneGutterY = Screen.ddpY(6);
    	int iconGutterX = (int)(w * 0.03);
    	int labelGutterX = (int)(w * 0.03);
    	
    	// content dimensions
    	y += paneGutterY;
		h = Math.max(h - (paneGutterY * 2), 0);
    	x += paneGutterX;
		w = Math.max(w - (paneGutterX * 2), 0);

    	// button icon
    	m_TicketsIcon.measure(0, 0);
    	int menuIconW = 0;
    	if (m_TicketsIcon.getMeasuredHeight() > 0) {
    		menuIconW = m_TicketsIcon.getMeasuredWidth() * h / m_TicketsIcon.getMeasuredHeight();
    	}
    	int menuIconH = h;
    	int menuIconSpace = (h - menuIconH) / 2;
    	int menuIconX = x + menuIconSpace;
    	int menuIconY = y + menuIconSpace;
    	m_TicketsIcon.layout(menuIconX, menuIconY, menuIconX + menuIconW, menuIconY + menuIconH);

    	x = x + menuIconSpace + menuIconW + iconGutterX;
    	w = Math.max(w - menuIconSpace - menuIconW - iconGutterX - labelGutterX, 0);

    	// button arrow
		m_TicketsArrow.measure(0, 0);
    	int buttonInfoIconW = m_TicketsArrow.getMeasuredWidth();
    	int buttonInfoIconH = m_TicketsArrow.getMeasuredHeight();
    	int buttonInfoIconX = x + w - buttonInfoIconW;
    	int buttonInfoIconY = y + ((h - buttonInfoIconH) / 2);
    	m_TicketsArrow.layout(buttonInfoIconX, buttonInfoIconY, buttonInfoIconX + buttonInfoIconW, buttonInfoIconY + buttonInfoIconH);

    	w = Math.max(w - buttonInfoIconW - iconGutterX - labelGutterX, 0);

    	// button label
    	m_TicketsLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    	int buttonLabelH = m_TicketsLabel.getMeasuredHeight();
    	int buttonLabelX = x;
    	int buttonLabelY = y + ((h - buttonLabelH) / 2);
    	m_TicketsLabel.layout(buttonLabelX, buttonLabelY, buttonLabelX + w, buttonLabelY + buttonLabelH);

	}
	

	/**
	 * Lays out the purchase row's children with the same steps as the other rows, except that the
	 * divider gets no height.
	 */
	protected void layoutPurchase() {
		
		// dimensions
		int x = 0;
		int y = 0;
		int w = m_PurchaseLayer.getWidth();
		int h = m_PurchaseLayer.getHeight();
		
		// divider
		m_PurchaseSplitter.layout(x, y, x + w, y + 0);
		
		// dimensions
    	int paneGutterX = Screen.ddpX(6);
    	int paneGutterY = Screen.ddpY(6);
    	int iconGutterX = (int)(w * 0.03);
    	int labelGutterX = (int)(w * 0.03);
    	
    	// content dimensions
    	y += paneGutterY;
		h = Math.max(h - (paneGutterY * 2), 0);
    	x += paneGutterX;
		w = Math.max(w - (paneGutterX * 2), 0);

    	// button icon
    	m_PurchaseIcon.measure(0, 0);
    	int menuIconW = 0;
    	if (m_PurchaseIcon.getMeasuredHeight() > 0) {
    		menuIconW = m_PurchaseIcon.getMeasuredWidth() * h / m_PurchaseIcon.getMeasuredHeight();
    	}
    	int menuIconH = h;
    	int menuIconSpace = (h - menuIconH) / 2;
    	int menuIconX = x + menuIconSpace;
    	int menuIconY = y + menuIconSpace;
    	m_PurchaseIcon.layout(menuIconX, menuIconY, menuIconX + menuIconW, menuIconY + menuIconH);

    	x = x + menuIconSpace + menuIconW + iconGutterX;
    	w = Math.max(w - menuIconSpace - menuIconW - iconGutterX - labelGutterX, 0);

    	// button arrow
		m_PurchaseArrow.measure(0, 0);
    	int buttonInfoIconW = m_PurchaseArrow.getMeasuredWidth();
    	int buttonInfoIconH = m_PurchaseArrow.getMeasuredHeight();
    	int buttonInfoIconX = x + w - buttonInfoIconW;
    	int buttonInfoIconY = y + ((h - buttonInfoIconH) / 2);
    	m_PurchaseArrow.layout(buttonInfoIconX, buttonInfoIconY, buttonInfoIconX + buttonInfoIconW, buttonInfoIconY + buttonInfoIconH);

    	w = Math.max(w - buttonInfoIconW - iconGutterX - labelGutterX, 0);

    	// button label
    	m_PurchaseLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    	int buttonLabelH = m_PurchaseLabel.getMeasuredHeight();
    	int buttonLabelX = x;
    	int buttonLabelY = y + ((h - buttonLabelH) / 2);
    	m_PurchaseLabel.layout(buttonLabelX, buttonLabelY, buttonLabelX + w, buttonLabelY + buttonLabelH);

	}
	

	// lifecycle
	
	@Override
	public void activate() {

		// standard
		super.activate();
		
		// Super Tout Image
		m_ToutImageControl.update();

	}

	/**
	 * Only delegates to CardView; this card keeps no extra state to release.
	 */
	@Override
	public void deactivate() {

		// standard
		super.deactivate();

	}

	
	/**
	 * Each time the panel shows, updateContent refreshes the tout image and resets the tickets
	 * icon's drawable.
	 */
	@Override
	public void onPanelDidShow() {
		
		// standard
		super.onPanelDidShow();

		// update
		updateContent();
	}
	

	// model and controller
	
	protected void updateContent() {

		// Super Tout Image
		m_ToutImageControl.update();
		
		// tickets icon
		m_TicketsIcon.setImageResource(R.drawable.card_icon_tickets);
	}

	
	/**
	 * Returns null when the card should not be offered; otherwise it returns a list with exactly
	 * one null element, which becomes the sourceItem that createInstance ignores.
	 */
	public static ArrayList<?> getAvailableSourceItems() {
		
		// result
		ArrayList<Object> result = null;
		
		// no-ticket card
		boolean enableTicketCard = true;
		// When the Configs instance or its config is null, the card stays enabled by default.
		if (Configs.getInstance() != null) {
			Configs.Config config = Configs.getInstance().getConfig();
			if (config != null) {
				enableTicketCard = config.isHasTicketCard();
			}
		}
		if (enableTicketCard) {
			
	        // get next event
	        GameEvents.GameEvent gameEvent = GameEvents.getInstance().getNextEvent();
			
			// if there are no tickets for the next game
			Tickets.List tickets = Tickets.getInstance().getTicketsList(1, gameEvent, Tickets.Ticket.TicketState.VALID);
			// A null ticket list and an empty one both mean no valid tickets, so both make the
			// card available.
			if (tickets == null || tickets.size() <= 0) {
				result = new ArrayList<Object>();
				result.add(null);
			}
		}
		
		// result
		return result;
	}

	
}
