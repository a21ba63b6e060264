/*
 * Shows a game-day card with a background picture above three tappable rows, stacked upward from
 * the card's bottom: driving directions, public transit and parking purchase. Each row is a layer
 * holding a splitter, icon, label and arrow, all built in the constructor. layoutContent places
 * each layer first and then calls that row's layout method to position its children inside it.
 * Taps on the first two rows hide the game-day panel and send a navigation command with the
 * matching travel mode. The parking row does the same with the parking command only when
 * ParkingLots reports at least one lot, and otherwise shows an alert.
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
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class C08DirectionsCardView extends CardView {

	protected ViewGroup m_DirectionsLayer;
	protected View m_DirectionsSplitter;
	protected ImageView m_DirectionsIcon;
    protected TextView m_DirectionsLabel;
    protected ImageView m_DirectionsArrow;
	protected ViewGroup m_TransitLayer;
	protected View m_TransitSplitter;
	protected ImageView m_TransitIcon;
	protected TextView m_TransitLabel;
	protected ImageView m_TransitArrow;
   
    protected ViewGroup m_PurchaseLayer;
    protected View m_PurchaseSplitter;
	protected ImageView m_PurchaseIcon;
	protected TextView m_PurchaseLabel;
	protected ImageView m_PurchaseArrow;
	
	/**
	 * Hides the game-day panel first, then asks the main panel for navigation with a drive-mode
	 * route spec and a null third argument.
	 */
	protected View.OnClickListener m_DirectionsListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Drive), null);
		}
	};
	
	/**
	 * Same path as the directions listener but with transit mode; triggerPublicTransit on the
	 * parking card repeats it.
	 */
	protected View.OnClickListener m_TransitListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Navigation, new Navigation.RouteSpec(Navigation.TravelMode.Transit), null);
		}
	};
	
	/**
	 * A lot count of zero or less keeps the game-day panel open and shows a title-only alert
	 * instead. Its OK handler does nothing, so tapping it only dismisses the dialog.
	 */
	protected View.OnClickListener m_PurchaseListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			int availableParkingLotsCount = ParkingLots.getInstance().getLotsCount();
            if (availableParkingLotsCount > 0) {
    			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
    			MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
    		}
    		else {    				
    			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());    					
    			String title = String.format("No parking passes available for purchase at this time.");
    			alert.setTitle(title);                
    			alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
     				public void onClick(DialogInterface dialog, int whichButton) {
    				}
    			});
    			alert.show();
    		}
		}
	};
	
	/**
	 * Set up as a field, so it already exists when the constructor body gives it its image.
	 * layoutContent fits it into the space above the three rows, and center-crop scaling fills
	 * that space.
	 */
	protected ImageView m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
	
	public C08DirectionsCardView(Context context) 
	{
		super(context, 8);
		
		m_BackImageView.setImageResource(R.drawable.card_getting_there);
		// Label text size shrinks with screen class: 20 by default, 18 on medium and 16 on small
		// screens, and all three rows share it.
		int fontSize = 20;
		if (Screen.isMedium()) {
			fontSize = 18;
		}
		else if (Screen.isSmall()) {
			fontSize = 16;
		}
		// Each row's splitter, icon, label and arrow are created with that row's layer as their
		// parent argument, so the per-row layout methods work in the layer's own coordinates. The
		// row's click listener goes on the layer itself.
		m_DirectionsLayer = BaseView.create(this, m_DirectionsListener);	
		m_DirectionsSplitter = Utils.Splitter.create(m_DirectionsLayer, -5919569);
		m_DirectionsIcon = Utils.Icon.create(m_DirectionsLayer, R.drawable.gdp_directions_to_stadium_45x45);		
		m_DirectionsLabel = Utils.Label.create(m_DirectionsLayer, "Get Directions", fontSize, -15132391, 6);
		m_DirectionsArrow = Utils.Icon.create(m_DirectionsLayer, R.drawable.next_indicator_g_05x13);
		
		m_TransitLayer = BaseView.create(this, m_TransitListener);
		m_TransitSplitter = Utils.Splitter.create(m_TransitLayer, -5919569);
		m_TransitIcon = Utils.Icon.create(m_TransitLayer, R.drawable.card_getting_there_icon);
		m_TransitLabel = Utils.Label.create(m_TransitLayer, "Public Transit", fontSize, -15132391, 6);
		m_TransitArrow = Utils.Icon.create(m_TransitLayer, R.drawable.next_indicator_g_05x13);
		
		m_PurchaseLayer = BaseView.create(this, m_PurchaseListener);
		m_PurchaseSplitter = Utils.Splitter.create(m_PurchaseLayer, -5919569);
		m_PurchaseIcon = Utils.Icon.create(m_PurchaseLayer, R.drawable.card_getting_there_purchase_icon);
		m_PurchaseLabel = Utils.Label.create(m_PurchaseLayer, "Purchase Parking", fontSize, -15132391, 6);
		m_PurchaseArrow = Utils.Icon.create(m_PurchaseLayer, R.drawable.next_indicator_g_05x13);
	}
	
	/**
	 * The source item is ignored, so every instance built here is the same.
	 */
	public static CardView createInstance(Context context, Object sourceItem)
	{
		return new C08DirectionsCardView(context);
	}
	
	@Override
	protected void layoutContent(int x, int y, int w, int h) 
	{
		super.layoutContent(x, y, w, h);
		
		int paneGutterX = Screen.ddpX(6);
		int paneGutterY = Screen.ddpY(6);

		// Row height in design units before Screen.ddpY scales it: 40 by default, 50 on medium and
		// 80 on large screens.
		int buttonH = 40;
		if (Screen.isMedium()) {
				buttonH = 50;
		}
		else if (Screen.isLarge()) {
			buttonH = 80;
		}

		// Directions
		int directionsH = Screen.ddpY(buttonH);
		// Rows are stacked from the bottom edge up. With y = 0, h = 600 and a scaled row height of
		// 100, directions spans 500 to 600, transit 400 to 500 and purchase 300 to 400.
		int directionsY = y + h - directionsH;
		m_DirectionsLayer.layout(x, directionsY, x + w, directionsY + directionsH);
		// Must run after the layer's layout call, because layoutDirections reads the layer's width
		// and height; the other two rows follow the same order.
		layoutDirections();		
		
		// Public Transit
		int transitH = Screen.ddpY(buttonH);
		int transitY = y + h - directionsH - transitH;
		m_TransitLayer.layout(x, transitY, x + w, transitY + transitH);
		layoutTransit();
		
		// Purchase Parking
		int purchaseH = Screen.ddpY(buttonH);
		int purchaseY = y + h - directionsH - transitH - purchaseH;
		m_PurchaseLayer.layout(x, purchaseY, x + w, purchaseY + purchaseH);
		layoutPurchase();		

		// BackImage
		int contentH = Math.max(h - directionsH - transitH - purchaseH, 0);
		int backLeft = x + paneGutterX;
		int backW = Math.max(w - paneGutterX * 2, 0);
		int backTop = y + paneGutterY;
		// Taking the top gutter off contentH makes the image end exactly where the purchase row
		// begins. With y = 0, contentH 300 and a gutter of 6, it runs from 6 to 300.
		int backH = Math.max(contentH - paneGutterY, 0);
		m_BackImageView.layout(backLeft, backTop, backLeft + backW, backTop + backH);
	}
	
	/**
	 * Uses the layer's local coordinates, starting at 0,0, and its current size. The splitter runs
	 * along the top edge and is at least one pixel tall; then a pane gutter is taken from every
	 * side.
	 */
	protected void layoutDirections() 
	{
		int x = 0;
		int y = 0;
		int w = m_DirectionsLayer.getWidth();
		int h = m_DirectionsLayer.getHeight();

		// Layout splitter
		int splitterH = Math.max(Screen.ddpY(1), 1);
		m_DirectionsSplitter.layout(x, y, x + w, y + splitterH);
		
		// Prepare sizes
		int paneGutterX = Screen.ddpX(6); 
		int paneGutterY = Screen.ddpY(6);
		// Both side gutters are 3 percent of the full layer width, taken before the pane gutters
		// shrink w.
		int innerGutterX = (int) (w * 0.03);
		int outerGutterX = (int) (w * 0.03);
		y += paneGutterY;
		h = Math.max(h - paneGutterY * 2, 0);
		x += paneGutterX;
		w = Math.max(w - paneGutterX * 2, 0);
		
		// Layout icon
		int iconW = 0;
		m_DirectionsIcon.measure(0, 0);
		if (m_DirectionsIcon.getMeasuredHeight() > 0) {
			// Scales the icon width to the row's inner height so its aspect ratio holds: a
			// drawable measuring 45 by 45 in a row 88 tall becomes 88 wide. A zero measured height
			// leaves the width at 0 and avoids dividing by zero.
			iconW = m_DirectionsIcon.getMeasuredWidth() * h / m_DirectionsIcon.getMeasuredHeight();
		}
		int iconH = h;
		// iconH equals h, so iconOffset is 0 and the icon starts right at the pane gutter.
		int iconOffset = (h - iconH) / 2;
		int iconX = x + iconOffset;
		int iconY = y + iconOffset;
		m_DirectionsIcon.layout(iconX, iconY, iconX + iconW, iconY + iconH);
		
		// Offset
		x += iconOffset + iconW + innerGutterX;
		// The arrow's area starts after the icon and an inner gutter, and ends an outer gutter
		// before the right pane edge.
		w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);
		
		// Layout arrow
		m_DirectionsArrow.measure(0, 0);
		int arrowW = m_DirectionsArrow.getMeasuredWidth();
		int arrowH = m_DirectionsArrow.getMeasuredHeight();
		// The arrow keeps its measured size, is right-aligned in that area and is centered
		// vertically.
		int arrowX = x + w - arrowW;
		int arrowY = y + (h - arrowH) / 2;
		m_DirectionsArrow.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);
		
		// Sizes
		w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);
		
		// Layout label
		m_DirectionsLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		// The label gets what is left after the arrow and two more gutters. Example: layer 400
		// wide, pane gutter 6, side gutters 12, icon 40, arrow 5. The label starts at x 58 with
		// width 295, so it ends 24 pixels left of the arrow at 377.
		int textH = m_DirectionsLabel.getMeasuredHeight();
		// The label is measured with at-most limits of that width and height and centered
		// vertically. Its frame always spans the full remaining width.
		int textY = y + (h - textH) / 2;
		m_DirectionsLabel.layout(x, textY, x + w, textY + textH);
	}
	
	/**
	 * Applies the same geometry as layoutDirections to the transit layer and its children. A
	 * spacing change in one row needs the same change in the other two to keep the rows aligned.
	 */
	protected void layoutTransit() 
	{
		int x = 0;
		int y = 0;
		int w = m_TransitLayer.getWidth();
		int h = m_TransitLayer.getHeight();

		// Layout splitter
		int splitterH = Math.max(Screen.ddpY(1), 1);
		m_TransitSplitter.layout(x, y, x + w, y + splitterH);
		
		// Prepare sizes
		int paneGutterX = Screen.ddpX(6); 
		int paneGutterY = Screen.ddpY(6);
		int innerGutterX = (int) (w * 0.03);
		int outerGutterX = (int) (w * 0.03);
		y += paneGutterY;
		h = Math.max(h - paneGutterY * 2, 0);
		x += paneGutterX;
		w = Math.max(w - paneGutterX * 2, 0);
		
		// Layout icon
		int iconW = 0;
		m_TransitIcon.measure(0, 0);
		if (m_TransitIcon.getMeasuredHeight() > 0) {
			iconW = m_TransitIcon.getMeasuredWidth() * h / m_TransitIcon.getMeasuredHeight();
		}
		int iconH = h;
		int iconOffset = (h - iconH) / 2;
		int iconX = x + iconOffset;
		int iconY = y + iconOffset;
		m_TransitIcon.layout(iconX, iconY, iconX + iconW, iconY + iconH);
		
		// Offset
		x += iconOffset + iconW + innerGutterX;
		w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);
		
		// Layout arrow
		m_TransitArrow.measure(0, 0);
		int arrowW = m_TransitArrow.getMeasuredWidth();
		int arrowH = m_TransitArrow.getMeasuredHeight();
		int arrowX = x + w - arrowW;
		int arrowY = y + (h - arrowH) / 2;
		m_TransitArrow.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);
		
		// Sizes
		w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);
		
		// Layout label
		m_TransitLabel.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		int textH = m_TransitLabel.getMeasuredHeight();
		int textY = y + (h - textH) / 2;
		m_TransitLabel.layout(x, textY, x + w, textY + textH);
	}
	
	/**
	 * Same geometry again for the top row, except that its splitter gets no height. No splitter
	 * line shows at the top of the card, while the two rows below each keep one against the row
	 * above.
	 */
	protected void layoutPurchase() 
	{
		int x = 0;
		int y = 0;
		int w = m_PurchaseLayer.getWidth();
		int h = m_PurchaseLayer.getHeight();

		// Layout splitter (zero height)
		m_PurchaseSplitter.layout(x, y, x + w, 0);

		// Prepare sizes
		int paneGutterX = Screen.ddpX(6); 
		int paneGutterY = Screen.ddpY(6);
		int innerGutterX = (int) (w * 0.03);
		int outerGutterX = (int) (w * 0.03);
		y += paneGutterY;
		h = Math.max(h - paneGutterY * 2, 0);
		x += paneGutterX;
		w = Math.max(w - paneGutterX * 2, 0);
		
		// Layout icon
		int iconW = 0;
		m_PurchaseIcon.measure(0, 0);
		if (m_PurchaseIcon.getMeasuredHeight() > 0) {
			iconW = m_PurchaseIcon.getMeasuredWidth() * h / m_PurchaseIcon.getMeasuredHeight();
		}
		int iconH = h;
		int iconOffset = (h - iconH) / 2;
		int iconX = x + iconOffset;
		int iconY = y + iconOffset;
		m_PurchaseIcon.layout(iconX, iconY, iconX + iconW, iconY + iconH);
		
		// Offset
	 	x += iconOffset + iconW + innerGutterX;
		w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);
		
		// Layout arrow
		m_PurchaseArrow.measure(0, 0);
		int arrowW = m_PurchaseArrow.getMeasuredWidth();
		int arrowH = m_PurchaseArrow.getMeasuredHeight();
		int arrowX = x + w - arrowW;
		int arrowY = y + (h - arrowH) / 2;
		m_PurchaseArrow.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);
				
		// Sizes
		w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);
		
		// Layout label
		m_PurchaseLabel.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		int textH = m_PurchaseLabel.getMeasuredHeight();
		int textY = y + (h - textH) / 2;
		m_PurchaseLabel.layout(x, textY, x + w, textY + textH);
	}

	
	@Override
	public void activate()
	{
		super.activate();
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
	}

}
