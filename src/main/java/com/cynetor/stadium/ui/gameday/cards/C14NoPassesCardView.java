/*
 * Builds a game-day card with a tout image across the top and two tappable rows, public transit
 * and parking purchase, stacked at the bottom over a white backing layer. The constructor creates
 * every child view and gives each row layer its click listener. layoutContent places the image,
 * the backing layer and the rows. It then calls layoutTransit and layoutPurchase, which read the
 * row's own width and height, so they must run after the row has been laid out. Taps hide the
 * game-day panel and send a command to the main panel. getAvailableSourceItems yields a single
 * null item only when no valid tickets are found for the next event.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

// =================================================================================================
//
// C14NoPassesCardView
//
// =================================================================================================
public class C14NoPassesCardView extends CardView
{
	/**
	 * These views are built once in the constructor and repositioned on every layout; each row's
	 * splitter, icon, label and arrow are created with the row layer as parent and are laid out in
	 * that layer's coordinates.
	 */
	protected ImageControl m_ToutImageControl;
	protected View m_CommandsView;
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
	 * Ignores sourceItem; every call builds a fresh card from the context alone.
	 */
	public static CardView createInstance(Context context, Object sourceItem)
	{
		return new C14NoPassesCardView(context);
	}

	public C14NoPassesCardView(Context context)
	{
		super(context, 9);
		
		Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("noparking_card_tout");
		m_ToutImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);

		// Label text size steps with screen class: 18 on medium, 16 on small, 20 otherwise; medium
		// is tested first, so it wins if both tests would pass.
		int fontSize;
		if (Screen.isMedium())
			fontSize = 18;
		else if (Screen.isSmall())
			fontSize = 16;
		else
			fontSize = 20;

		m_CommandsView = Utils.Layer.create(this, Color.WHITE);
	
		// The transit listener is handed to the row layer, not to its icon or label.
		m_TransitLayer = BaseView.create(this, m_TransitListener);
		m_TransitSplitter = Utils.Splitter.create(m_TransitLayer, 0xFFA5ACAF);
		m_TransitIcon = Utils.Icon.create(m_TransitLayer, R.drawable.card_icon_publictransit);
		m_TransitLabel = Utils.Label.create(m_TransitLayer, "Public Transit", fontSize, 0xFF191919, 6);
		m_TransitArrow = Utils.Icon.create(m_TransitLayer, R.drawable.next_indicator_g_05x13);
		
		m_PurchaseLayer = BaseView.create(this, m_PurchaseListener);
		m_PurchaseSplitter = Utils.Splitter.create(m_PurchaseLayer, 0xFFA5ACAF);
		m_PurchaseIcon = Utils.Icon.create(m_PurchaseLayer, R.drawable.card_icon_purchaseparking);
		m_PurchaseLabel = Utils.Label.create(m_PurchaseLayer, "Purchase Parking", fontSize, 0xFF191919, 6);
		m_PurchaseArrow = Utils.Icon.create(m_PurchaseLayer, R.drawable.next_indicator_g_05x13);
		
		infoButton.setVisibility(View.GONE);
	}
	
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
	 * Hides the game-day panel first, then asks the main panel for navigation with a route spec in
	 * transit travel mode.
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

	protected View.OnClickListener m_PurchaseListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Parking opens only when ParkingLots reports at least one lot; with zero lots an
			// alert is shown and the game-day panel stays open.
			int availableParkingLotsCount = ParkingLots.getInstance().getLotsCount();
			if (availableParkingLotsCount > 0)
			{
				MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();			
				MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.Parking);
			} else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(C14NoPassesCardView.this.getContext());
			
				String title = String.format("No parking passes available for purchase at this time.");
	
				alert.setTitle(title);
	
				// The handler does nothing itself; AlertDialog dismisses the dialog when the
				// button is pressed.
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
	
				alert.show();
			}
		}
	};
	
	@Override
	protected void layoutContent(int x, int y, int w, int h)
	{
		// CardView lays out first; the positions below are derived from the same x, y, w and h.
		super.layoutContent(x, y, w, h);
		
		// The gutter insets left, right and top; contentH subtracts only one gutter, so the rows
		// reach the bottom edge.
		int paneGutterX = Screen.ddpX(6);
		int paneGutterY = Screen.ddpY(6);
		
		int contentX = x + paneGutterX;
		int contentW = Math.max(w - paneGutterX * 2, 0);
		int contentY = y + paneGutterY;
		int contentH = Math.max(h - paneGutterY, 0);
		
		// Tout height follows the image's height ratio at the content width; a 0.5 ratio on a
		// 400-pixel width gives 200 pixels.
		int toutHeight = (int)(contentW * m_ToutImageControl.getHeightRatio());
		m_ToutImageControl.layout(contentX, contentY, contentX + contentW, contentY + toutHeight);
		
		// Row height by screen class: 50 on medium, 80 on large, 40 otherwise, before conversion
		// by ddpY.
		int buttonH;
		if (Screen.isMedium())
			buttonH = 50;
		else if (Screen.isLarge())
			buttonH = 80;
		else
			buttonH = 40;

		buttonH = Screen.ddpY(buttonH);
		
		// The white layer is three row heights tall and ends where the purchase row ends.
		int commandsHeight = buttonH * 3;
		int commandsY = contentH - commandsHeight + paneGutterY;
		m_CommandsView.layout(contentX, commandsY, contentX + contentW, commandsY + commandsHeight);

		// Rows stack upward from the bottom. With y 0, h 600, a 6-pixel gutter and 50-pixel rows,
		// contentH is 594, the white layer starts at 450, purchase spans 550 to 600 and transit
		// spans 500 to 550.
		int purchaseH = buttonH;
		int purchaseY = contentH + paneGutterY - purchaseH;
		m_PurchaseLayer.layout(contentX, purchaseY, contentX + contentW, purchaseY + purchaseH);
		layoutPurchase();

		int transitH = buttonH;
		int transitY = purchaseY - transitH;
		m_TransitLayer.layout(contentX, transitY, contentX + contentW, transitY + transitH);
		layoutTransit();
	}
	
	/**
	 * Lays out the transit row's children. A splitter runs along the top edge, the icon sits at
	 * the left and the arrow at the right, and the label fills the space between. Each is
	 * vertically centred in the padded height.
	 */
	protected void layoutTransit()
	{
		int x = 0;
		int y = 0;
		int w = m_TransitLayer.getWidth();
		int h = m_TransitLayer.getHeight();
		
		// The splitter is clamped to at least one pixel tall.
		int splitterH = Math.max(Screen.ddpY(1), 1);
		m_TransitSplitter.layout(x, y, x + w, y + splitterH);
		
		int paneGutterX = Screen.ddpX(6);
		int paneGutterY = Screen.ddpY(6);
		
		// Both gutters are 3% of the row width, truncated; a 400-pixel row gives 12 each.
		int innerGutterX = (int)(w * 0.03);
		int outerGutterX = (int)(w * 0.03);
		
		x += paneGutterX;
		y += paneGutterY;
		
		w = Math.max(w - paneGutterX * 2, 0);
		h = Math.max(h - paneGutterY * 2, 0);

		m_TransitIcon.measure(0, 0);
		// Icon width keeps the drawable's aspect ratio at the padded height: a 40x20 drawable in a
		// 30-pixel height becomes 60 wide. A zero measured height gives width 0 instead of
		// dividing by zero. iconH equals h, so iconOffset is zero.
		int iconW = m_TransitIcon.getMeasuredHeight() > 0 ? m_TransitIcon.getMeasuredWidth() * h / m_TransitIcon.getMeasuredHeight() : 0;
		int iconH = h;
		int iconOffset = (h - iconH) / 2;
		m_TransitIcon.layout(x + iconOffset, y + iconOffset, x + iconOffset + iconW, y + iconOffset + iconH);

		// Moves past the icon and removes it plus both gutters from the remaining width, clamping
		// at zero.
		x += iconOffset + iconW + innerGutterX;
		w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);
		
		m_TransitArrow.measure(0, 0);
		int arrowW = m_TransitArrow.getMeasuredWidth();
		int arrowH = m_TransitArrow.getMeasuredHeight();
		// The arrow keeps its measured size, pinned to the right end of the remaining width; the
		// label then gets what is left after another pair of gutters.
		m_TransitArrow.layout(x + w - arrowW, y + (h - arrowH) / 2, x + w, y + (h - arrowH) / 2 + arrowH);
		w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);
		
		// AT_MOST lets the label be shorter than the space; its measured height centres it, while
		// it is given the full remaining width.
		m_TransitLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		int textH = m_TransitLabel.getMeasuredHeight();
		m_TransitLabel.layout(x, y + (h - textH) / 2, x + w, y + (h - textH) / 2 + textH);
	}

	/**
	 * Repeats layoutTransit's steps for the purchase row; spacing changes in one row need
	 * mirroring in the other to keep the two rows aligned.
	 */
	protected void layoutPurchase()
	{
		int x = 0;
		int y = 0;
		int w = m_PurchaseLayer.getWidth();
		int h = m_PurchaseLayer.getHeight();
		
		int splitterH = Math.max(Screen.ddpY(1), 1);
		m_PurchaseSplitter.layout(x, y, x + w, y + splitterH);
		
		int paneGutterX = Screen.ddpX(6);
		int paneGutterY = Screen.ddpY(6);
		
		int innerGutterX = (int)(w * 0.03);
		int outerGutterX = (int)(w * 0.03);
		
		x += paneGutterX;
		y += paneGutterY;
		
		w = Math.max(w - paneGutterX * 2, 0);
		h = Math.max(h - paneGutterY * 2, 0);

		m_PurchaseIcon.measure(0, 0);
		int iconW = m_PurchaseIcon.getMeasuredHeight() > 0 ? m_PurchaseIcon.getMeasuredWidth() * h / m_PurchaseIcon.getMeasuredHeight() : 0;
		int iconH = h;
		int iconOffset = (h - iconH) / 2;
		m_PurchaseIcon.layout(x + iconOffset, y + iconOffset, x + iconOffset + iconW, y + iconOffset + iconH);

		x += iconOffset + iconW + innerGutterX;
		w = Math.max(w - iconOffset - iconW - innerGutterX - outerGutterX, 0);
		
		m_PurchaseArrow.measure(0, 0);
		int arrowW = m_PurchaseArrow.getMeasuredWidth();
		int arrowH = m_PurchaseArrow.getMeasuredHeight();
		m_PurchaseArrow.layout(x + w - arrowW, y + (h - arrowH) / 2, x + w, y + (h - arrowH) / 2 + arrowH);
		w = Math.max(w - arrowW - innerGutterX - outerGutterX, 0);
		
		m_PurchaseLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		int textH = m_PurchaseLabel.getMeasuredHeight();
		m_PurchaseLabel.layout(x, y + (h - textH) / 2, x + w, y + (h - textH) / 2 + textH);
	}

	@Override
	public void activate()
	{
		// Refreshes the tout image after CardView's own activation.
		super.activate();

		m_ToutImageControl.update();
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
	}	
	
	@Override
	public void onPanelDidShow()
	{
		super.onPanelDidShow();

		// Reloads content every time the panel is shown.
		this.updateContent();
	}
	
	/**
	 * Re-applies both row icons from their drawables and refreshes the tout image.
	 */
	protected void updateContent()
	{
		m_ToutImageControl.update();
		
		m_TransitIcon.setImageResource(R.drawable.card_icon_publictransit);
		m_PurchaseIcon.setImageResource(R.drawable.card_icon_purchaseparking);
	}
	
	/**
	 * Returns a one-element list holding null when getTicketsList, called with 2, the next event
	 * and the VALID state, gives null or an empty list. Otherwise it returns null.
	 */
	public static ArrayList<?> getAvailableSourceItems()
	{
		ArrayList<Object> result = null;
		GameEvents.GameEvent gameEvent = GameEvents.getInstance().getNextEvent();
		
		Tickets.List tickets = Tickets.getInstance().getTicketsList(2, gameEvent, Tickets.Ticket.TicketState.VALID);
		if (tickets == null || tickets.size() <= 0)
		{
			result = new ArrayList<Object>();
			result.add(null);
		}

		return result;
	}
}
