/*
 * Renders one food pickup order as a game-day card. The front shows the stand image, a QR code, a
 * status badge, instructions, location and a cancel button. Below it sits either a directions pane
 * or an order-number/name details pane. activate registers a Stadium listener and refreshes the
 * views; each order change re-resolves m_Order by UUID and refreshes them again. deactivate drops
 * any pending cancel request and unregisters, so activate and deactivate must be called in pairs.
 * The static methods let a card factory list candidate orders, build a card for one of them and
 * match an existing card to an order.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.DashControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.explore.ExploreStadiumNavigatePanel;
import com.cynetor.stadium.ui.food.FoodOrdersPanel;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.tickets.TicketDetailPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Bound to at most one Order; nearly every visible choice (QR code, title, location, which bottom
 * pane) follows from whether that order is assigned.
 */
public class C04PickupStaticCardView extends CardView
{
	//------------------------------------------
	// Fields
	//------------------------------------------
	protected Order						m_Order;
	/**
	 * In-flight cancel request. While it is non-null, cancelOrder ignores further clicks; didLoad
	 * and deactivate clear it.
	 */
	protected Http.JsonRequest			m_Request;

	//------------------------------------------
	// Handlers
	//------------------------------------------
	protected Stadium.Listener m_StadiumListner = new Stadium.Listener()
	{
	    // Fired for any change to the stadium's order list; updateOrder looks this card's order up
	    // again by UUID.
	    @Override
	    public void onOrdersChanged()
	    {
	        updateOrder();
	    }
	};

	protected View.OnClickListener m_DirectionsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			didDirections();
		}
	};

	/**
	 * Passed to the navigation panel opened by didDirections, so that finishing navigation reopens
	 * the game-day panel on this card's type.
	 */
	protected ExploreStadiumNavigatePanel.Listener m_NavigationListener = new ExploreStadiumNavigatePanel.Listener()
	{
		@Override
		public void didNavigtion()
		{
			// Return back to Game Day screen.
			MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
			mainPanel.showGameDayPanel(cardType);
		}
	};

	//------------------------------------------
	// Front Views
	//------------------------------------------
	protected ImageControl 				m_BackImageControl;
	/**
	 * Shown only while the order is assigned; its barcode is set from the order number.
	 */
	protected TicketDetailPanel.QRCodeView 	m_QRCodeView;
	protected View 						m_StatusLayer;
	protected TextView 					m_StatusLabel;
	protected View 						m_InfoLayer;
	protected TextView 					m_TitleLabel;
	protected TextView 					m_InstructionLabel;
	protected TextView 					m_LocationLabel;

	//------------------------------------------
	// Bottom Pane Views
	//------------------------------------------
	protected ViewGroup					m_DirectionsLayer;
	protected View 						m_DirectionsSplitter;
	protected ImageView		 			m_DirectionsIcon;
	protected TextView		 			m_DirectionsLabel;
	protected ImageView		 			m_DirectionsArrow;

	/**
	 * Shown in place of the directions pane when the order is not yet assigned.
	 */
	protected ViewGroup					m_DetailsLayer;
	protected View 						m_DetailsSplitter;
	protected TextView 		 			m_DetailsOrderTitle;
	protected TextView 		 			m_DetailsOrderValue;
	protected DashControl 		 		m_DetailsDashControl;
	protected TextView 		 			m_DetailsNameTitle;
	protected TextView 		 			m_DetailsNameValue;

	/**
	 * Visible only while the order reports itself cancellable.
	 */
	protected RoundedTextButtonControl  m_ButtonCancel;
	//------------------------------------------
	// Constructor
	//------------------------------------------
	public C04PickupStaticCardView(Context context)
	{
        super(context, 4);

        m_BackImageControl 	= ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
		m_QRCodeView 		= TicketDetailPanel.QRCodeView.create(this);
		// The status badge background is a horizontal gradient between two fixed colours.
		m_StatusLayer 		= Utils.Layer.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFBA0000, 0xFF870000}));
		m_StatusLabel 		= Utils.Label.create(this, "", !Screen.isSmall() ? 16 : 13, 0xFFFFFFFF, 6);
		m_InfoLayer 		= Utils.Layer.create(this, 0x80FFFFFF);
		m_TitleLabel 		= Utils.Label.create(this, "", !Screen.isSmall() ? 24 : 18, 0xFF000000, 18);
		m_InstructionLabel 	= Utils.Label.create(this, "", !Screen.isSmall() ? 20 : 13, 0xFF191919, 6, true);
		m_LocationLabel 	= Utils.Label.create(this, "", !Screen.isSmall() ? 20 : 13, 0xFF595959, 6, true);

		// Clicks go to cancelOrder, which does nothing while a cancel request is already pending
		// or no order is bound.
		m_ButtonCancel = new RoundedTextButtonControl(context, "Cancel this Order", !Screen.isSmall() ? 24 : 17, 0xFFFFFFFF, 0xFF0180B3, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelOrder();
			}
		});
		// Content height is fixed per screen size class rather than derived from the text.
		m_ButtonCancel.m_ContentH 	= !Screen.isSmall() ? 40 : 28;

		// Added as a direct child so that layoutContent can place it under the location text.
		addView(m_ButtonCancel);

		// The whole directions row is clickable and routes to didDirections.
		m_DirectionsLayer 		= BaseView.create(this, m_DirectionsListener);
		m_DirectionsSplitter    = Utils.Splitter.create(m_DirectionsLayer, 0xFFA5ACAF);
		m_DirectionsIcon 		= Utils.Icon.create(m_DirectionsLayer, R.drawable.gdp_directions_to_stadium_45x45);
		m_DirectionsLabel 		= Utils.Label.create(m_DirectionsLayer, "Get Directions", !Screen.isSmall() ? 20 : 16, 0xFF191919, 6);
		m_DirectionsArrow 		= Utils.Icon.create(m_DirectionsLayer, R.drawable.next_indicator_g_05x13);

		// No click listener here; the details row is display-only.
		m_DetailsLayer 			= BaseView.create(this);
		m_DetailsSplitter    	= Utils.Splitter.create(m_DetailsLayer, 0xFFA5ACAF);
		m_DetailsOrderTitle 	= Utils.Label.create(m_DetailsLayer, "ORDER #", !Screen.isSmall() ? 18 : 15, 0xFF595959, 6, 3);
		m_DetailsOrderValue 	= Utils.Label.create(m_DetailsLayer, "", !Screen.isSmall() ? 28 : 19, 0xFF191919, 18, 3);
		m_DetailsDashControl 	= DashControl.create(m_DetailsLayer, 0xFFA5ACAF, Screen.ddpY(8), Screen.ddpY(4));
		m_DetailsNameTitle 		= Utils.Label.create(m_DetailsLayer, "NAME", !Screen.isSmall() ? 18 : 15, 0xFF595959, 6, 3);
		m_DetailsNameValue 		= Utils.Label.create(m_DetailsLayer, "", !Screen.isSmall() ? 28 : 19, 0xFF191919, 18, 3);

		// Keeps the inherited info button above every view added in this constructor.
		infoButton.bringToFront();
	}

	/**
	 * The order may be null (createInstance passes null for non-Order items). updateContent then
	 * returns early and the views keep their empty initial text.
	 */
	public C04PickupStaticCardView(Context context, Order order)
	{
	    this(context);
	    m_Order = order;
	}

	//------------------------------------------
	// Layout
	//------------------------------------------
	@Override
	protected void layoutContent(int x, int y, int w, int h)
	{
		// The base class lays out first; the rest of this method carves up the same rectangle.
		super.layoutContent(x, y, w, h);

		// The amount of gutter for the panes edge
		int paneGutterX = Screen.ddpX(6);
		int paneGutterY = Screen.ddpY(6);

		int directionsH = getDirectionsHeight();
		// Both bottom panes are anchored to the bottom edge of the card rectangle.
		int directionsY = y + h - directionsH;

        // The directions pane show up from the bottom.
        // Layout directions here before laying out front view.
        m_DirectionsLayer.layout(x, directionsY, x + w, directionsY + directionsH);
        // layoutDirections reads the layer's own width and height, so it must run after the layer
        // has been laid out above.
        layoutDirections();

		int detailsH = getDetailsHeight();
		int detailsY = y + h - detailsH;

		// The layer of details pane.  It is shown instead of directions if order is not yet assigned.
		m_DetailsLayer.layout(x, detailsY, x + w, detailsY + detailsH);
		// Same ordering rule as for directions: layoutDetails depends on this layer's new bounds.
		layoutDetails();

		// Top content needs to be shorter
		if (m_DetailsLayer.getVisibility() == View.VISIBLE)
        {
			// updateContent makes at most one pane visible, so only that pane's height is
			// reserved. Before the first update neither is visible and the front keeps the full
			// height.
			h = Math.max(h - detailsH, 0);
        } else if (m_DirectionsLayer.getVisibility() == View.VISIBLE)
        {
			h = Math.max(h - directionsH, 0);
        }

		//----------------------------------
		// 1. Relayout BackImage
		//----------------------------------
		x += paneGutterX;
		// Horizontal gutter is removed from both sides, but vertical gutter only from the top.
		w = Math.max(w - paneGutterX * 2, 0);
		y += paneGutterY;
		h = Math.max(h - paneGutterY, 0);

		// Back image height is bounded by the width and the available height.
		int backImageH 		= Math.round(Math.min(w * 1.1f, h * 0.8f));
		// The image height is the smaller of 1.1×width and 0.8×height. For example, w=300 and
		// h=400 give min(330, 320) = 320.
		m_BackImageControl.layout(x, y, x + w, y + backImageH);

		// The lower third holds the info layer; the upper two thirds hold the QR code and the
		// status badge. For 320 this gives lower 106 and upper 214.
		int backLowerH 		= backImageH / 3;
		int backUpperH 		= backImageH - backLowerH;

		//----------------------------------
		// 2. Relayout QRCodeView
		//----------------------------------
		// QRCodeView is sized to 2/5 of the image's smaller side.
		int qrImageSize    	= ((Math.min(w, backImageH) * 2)) / 5;
		// Measured EXACTLY, so the QR view is a square of 2/5 of the image's smaller side. With
		// w=300 and backImageH=320 that is 600/5 = 120.
		m_QRCodeView.measure(
				View.MeasureSpec.makeMeasureSpec(qrImageSize, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(qrImageSize, View.MeasureSpec.EXACTLY));

		int qrCodeW = m_QRCodeView.getMeasuredWidth();
		int qrCodeH = m_QRCodeView.getMeasuredHeight();
		int qrCodeX = x + ((w - qrCodeW) / 2);
		// Centred horizontally, and vertically within the upper part only. With upper 214 and size
		// 120 it sits 47 below y.
		int qrCodeY = y + ((backUpperH - qrCodeH) / 2);
		m_QRCodeView.layout(qrCodeX, qrCodeY, qrCodeX + qrCodeW, qrCodeY + qrCodeH);

		//----------------------------------
		// 3. Relayout status text layer
		//----------------------------------
		m_StatusLabel.measure(0, 0);
		// measure(0, 0) is UNSPECIFIED in both directions, so the label reports its natural
		// single-text size.
		int statusTextW  = m_StatusLabel.getMeasuredWidth();
		int statusTextH  = m_StatusLabel.getMeasuredHeight();
		int statusLayerW = statusTextW + (Screen.ddpX(10)*2);
		int statusLayerH = statusTextH + (Screen.ddpY(3)*2);
		int statusLayerX = x;
		// The badge hugs the left edge and sits on the boundary between the upper part and the
		// info layer.
		int statusLayerY = y + backUpperH - statusLayerH;

		m_StatusLayer.layout(statusLayerX, statusLayerY, statusLayerX + statusLayerW, statusLayerY + statusLayerH);

		// The text is centred in the badge, which adds 10 units of horizontal padding and 3 of
		// vertical padding per side.
		int statusTextX = x + ((statusLayerW - statusTextW) / 2);
		int statusTextY = statusLayerY + ((statusLayerH - statusTextH) / 2);
		m_StatusLabel.layout(statusTextX, statusTextY, statusTextX + statusTextW, statusTextY + statusTextH);

		//----------------------------------
		// 4. Relayout InfoLayer
		//----------------------------------
		int infoLayerX = x;
		// The info layer fills the lower third directly under the upper part, across the full
		// width.
		int infoLayerY = y + backUpperH;
		int infoLayerW = w;
		int infoLayerH = backLowerH;
		m_InfoLayer.layout(infoLayerX, infoLayerY, infoLayerX + infoLayerW, infoLayerY + infoLayerH);

		int outerGutterX = Screen.ddpX(10);
		int innerGutterY = !Screen.isSmall() ? Screen.ddpY(18) : Screen.ddpY(8);

		// All info layer items are aligned left.
		// They start with instructions and until
		// end of the card

		//
		// Instruction: Fit the text within the space of the info layer
		//
		int textX = infoLayerX;
		int textY = infoLayerY;
		int textW = infoLayerW;
		int textH = infoLayerH;

		// On small screens the text uses the full info-layer width, with no side gutters.
		if (!Screen.isSmall())
		{
			textX += outerGutterX;
			textW  = Math.max(textW - (outerGutterX * 2), 0);
		}

		// AT_MOST lets the instruction text wrap within the info layer without exceeding it.
		m_InstructionLabel.measure(
				View.MeasureSpec.makeMeasureSpec(textW, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(textH, View.MeasureSpec.AT_MOST));

		int instructionTextH = m_InstructionLabel.getMeasuredHeight();
		int instructionTextX = textX;
		// One third of the spare height goes above the text, so it sits above centre rather than
		// centred.
		int instructionTextY = textY + ((textH - instructionTextH) / 3);
		int instructionTextW = textW;
		m_InstructionLabel.layout(
				instructionTextX,
				instructionTextY,
				instructionTextX + instructionTextW,
				instructionTextY + instructionTextH);

		//
		// Location Text
		//
		int locationTextY = instructionTextY + instructionTextH + innerGutterY;
		// The space left under the back image bounds the title plus location; the title height and
		// gap are subtracted next.
		int locationTextH = Math.max(h - backImageH, 0);
		int titleTextGapY = !Screen.isSmall() ? Screen.ddpY(3) : 0;

		m_TitleLabel.measure(0, 0);
		int titleTextH = m_TitleLabel.getMeasuredHeight();
		locationTextH = Math.max(locationTextH - titleTextH - titleTextGapY, 0);

		m_LocationLabel.measure(
				View.MeasureSpec.makeMeasureSpec(textW, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(locationTextH, View.MeasureSpec.AT_MOST));

        // The bound is replaced by the label's actual height, so the button below follows the real
        // text height.
        locationTextH = m_LocationLabel.getMeasuredHeight();
        // Title and location follow the instruction text downward. They may extend past the info
        // layer into the space below the image.
        m_TitleLabel.layout(textX, locationTextY, textX + textW, locationTextY + titleTextH);
		locationTextY += titleTextH + titleTextGapY;
		m_LocationLabel.layout(textX, locationTextY, textX + textW, locationTextY + locationTextH);

		//
		// Cancel order Button
		//
		locationTextY += locationTextH + titleTextGapY;
		// A height spec of 0 is UNSPECIFIED, so the button chooses its own height while its width
		// is forced to the text width.
		m_ButtonCancel.measure(View.MeasureSpec.makeMeasureSpec(textW, View.MeasureSpec.EXACTLY), 0);
		int btnContentHeight = m_ButtonCancel.getMeasuredHeight();
		int btnMeasuredWidth=m_ButtonCancel.getMeasuredWidth();
		m_ButtonCancel.layout(textX, locationTextY, textX + btnMeasuredWidth, locationTextY + btnContentHeight);
	}

	/**
	 * Returns 25, 40 or 80 scaled by ddpY. Medium is checked before large, and any other size
	 * class gets 25.
	 */
	private int getDirectionsHeight()
    {
        int value = 25;

        if(Screen.isMedium())
        {
            value = 40;
        }
        else if (Screen.isLarge())
        {
            value = 80;
        }

        return Screen.ddpY(value);
    }

	/**
	 * Returns 70, 90 or 110 scaled by ddpY, using the same size-class order as
	 * getDirectionsHeight.
	 */
	private int getDetailsHeight()
    {
        int value = 70;

        if(Screen.isMedium())
        {
            value = 90;
        }
        else if (Screen.isLarge())
        {
            value = 110;
        }

        return Screen.ddpY(value);
    }

	/**
	 * Coordinates start at 0,0 because the children are positioned inside m_DirectionsLayer, whose
	 * bounds must already be set.
	 */
	protected void layoutDirections()
    {
        int x = 0;
        int y = 0;
        int w = m_DirectionsLayer.getWidth();
        int h = m_DirectionsLayer.getHeight();

        // Splitter
        int splitterH = Math.max(Screen.ddpY(1), 1);
        // The splitter runs along the top edge and is at least 1 pixel tall, even when ddpY rounds
        // to 0.
        m_DirectionsSplitter.layout(x, y, x + w, y + splitterH);

        // The amount of gutter for the panes edge
        int paneGutterX = Screen.ddpX(6);
        int paneGutterY = Screen.ddpY(6);

        // Both gutters are 3% of the full layer width, taken before the pane gutters are removed.
        int innerGutterX = (int)(w * 0.03);
        int outerGutterX = (int)(w * 0.03);

        y += paneGutterY;
        h = Math.max(h - paneGutterY * 2, 0);

        x += paneGutterX;
        w = Math.max(w - paneGutterX * 2, 0);

        // Icon
        m_DirectionsIcon.measure(0, 0);
        // The icon fills the full inner height, so (h - directionsIconH)/2 is always 0. Its width
        // keeps the drawable's aspect ratio: 40×40 with h=60 gives 60. A zero measured height
        // gives width 0 instead of dividing by zero.
        int directionsIconH = h;
        int directionsIconW = m_DirectionsIcon.getMeasuredHeight() > 0 ? (m_DirectionsIcon.getMeasuredWidth() * h) / m_DirectionsIcon.getMeasuredHeight() : 0;
        int directionsIconX = x + ((h - directionsIconH) / 2);
        int directionsIconY = y + ((h - directionsIconH) / 2);
        m_DirectionsIcon.layout(directionsIconX, directionsIconY, directionsIconX + directionsIconW, directionsIconY + directionsIconH);
        // x moves past the icon plus the inner gutter; w also loses the right-side outer gutter.
        x += ((h - directionsIconH) / 2) + directionsIconW + innerGutterX;
        w = Math.max(w - (h - directionsIconH) / 2 - directionsIconW - innerGutterX - outerGutterX, 0);

        // Arrow
        m_DirectionsArrow.measure(0, 0);
        int directionsArrowW = m_DirectionsArrow.getMeasuredWidth();
        int directionsArrowH = m_DirectionsArrow.getMeasuredHeight();
        // The arrow is right-aligned in the remaining width and centred vertically.
        int directionsArrowX = x + w - directionsArrowW;
        int directionsArrowY = y + ((h - directionsArrowH) / 2);
        m_DirectionsArrow.layout(directionsArrowX, directionsArrowY, directionsArrowX + directionsArrowW, directionsArrowY + directionsArrowH);
        // The label gets what is left after the arrow and another pair of gutters.
        w = Math.max(w - directionsArrowW - innerGutterX - outerGutterX, 0);

        // Text
        m_DirectionsLabel.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        int directionsTextH = m_DirectionsLabel.getMeasuredHeight();
        int directionsTextX = x;
        // The label is centred vertically and starts right after the icon gap.
        int directionsTextY = y + ((h - directionsTextH) / 2);
        int directionsTextW = w;
        m_DirectionsLabel.layout(
                directionsTextX,
                directionsTextY,
                directionsTextX + directionsTextW,
                directionsTextY + directionsTextH);
    }

	/**
	 * Lays out two columns, order number and customer name, split by a vertical dashed divider and
	 * vertically centred inside m_DetailsLayer's own bounds.
	 */
	protected void layoutDetails()
    {
        int x = 0;
        int y = 0;
        int w = m_DetailsLayer.getWidth();
        int h = m_DetailsLayer.getHeight();

        // Splitter
        int splitterH = Math.max(Screen.ddpY(1), 1);
        m_DetailsSplitter.layout(x, y, x + w, y + splitterH);

        // The amount of gutter for the panes edge
        int paneGutterX = Screen.ddpX(6);
        int paneGutterY = Screen.ddpY(6);
        int outerGutterX = Screen.ddpX(10);
        int outerGutterY = Screen.ddpY(10);
        int innerGutterX;
        int innerGutterY = Screen.ddpY(3);

        // The content is inset on every side by both the pane gutter and the outer gutter.
        y += paneGutterY + outerGutterY;
        h = Math.max(h - (paneGutterY + outerGutterY) * 2, 0);

        x += paneGutterX + outerGutterX;
        w = Math.max(w - (paneGutterX + outerGutterX) * 2, 0);

        // Measure views
        m_DetailsOrderTitle.measure(0, 0);
        // UNSPECIFIED measures give each label its natural width and height; these sizes drive all
        // the positions below.
        int detailsOrderTitleW = m_DetailsOrderTitle.getMeasuredWidth();
        int detailsOrderTitleH = m_DetailsOrderTitle.getMeasuredHeight();

        m_DetailsOrderValue.measure(0, 0);
        int detailsOrderValueW = m_DetailsOrderValue.getMeasuredWidth();
        int detailsOrderValueH = m_DetailsOrderValue.getMeasuredHeight();

        m_DetailsNameTitle.measure(0, 0);
        int detailsNameTitleW = m_DetailsNameTitle.getMeasuredWidth();
        int detailsNameTitleH = m_DetailsNameTitle.getMeasuredHeight();

        m_DetailsNameValue.measure(0, 0);
        int detailsNameValueW = m_DetailsNameValue.getMeasuredWidth();
        int detailsNameValueH = m_DetailsNameValue.getMeasuredHeight();

        // Layout the labels based on measurements
        int detailsOrderW = Math.max(detailsOrderTitleW, detailsOrderValueW);
        // Each column is as wide as its wider label. Rows share the taller title and the taller
        // value, so titles line up and values line up across both columns.
        int detailsNameW = Math.max(detailsNameTitleW, detailsNameValueW);
        int detailsTitleH = Math.max(detailsOrderTitleH, detailsNameTitleH);
        int detailsValueH = Math.max(detailsOrderValueH, detailsNameValueH);
        int totalHeight = detailsTitleH + innerGutterY + detailsValueH;
        // The two-row block of title, gap and value is centred vertically.
        int titleY = y + ((h - totalHeight) / 2);
        int valueY = titleY + detailsTitleH + innerGutterY;
        // A quarter of the leftover width becomes each gap: before the order column, before the
        // divider and after it. For example, w=300, orderW=80 and nameW=100 give extra 120 and a
        // gap of 30.
        int extraSpace = Math.max(w - detailsOrderW - detailsNameW, 0);
        innerGutterX = extraSpace / 4;
        // Only a computed gap of exactly 1 pixel is widened to ddpX(5); 0 and every other value
        // are kept.
        if (innerGutterX == 1)
        {
            innerGutterX = Screen.ddpX(5);
        }

        // Layout order
        int orderX = x + innerGutterX;
        m_DetailsOrderTitle.layout(orderX, titleY, orderX + detailsOrderW, titleY + detailsTitleH);
        m_DetailsOrderValue.layout(orderX, valueY, orderX + detailsOrderW, valueY + detailsValueH);

        // Layout divider
        int dashControlX = orderX + detailsOrderW + innerGutterX;
        int dashControlW = Math.max(Screen.ddpX(1), 1);
        // The divider spans the full inner height and is at least 1 pixel wide.
        m_DetailsDashControl.layout(dashControlX, y, dashControlX + dashControlW, y + h);

        // Layout name
        int nameX = dashControlX + innerGutterX;
        m_DetailsNameTitle.layout(nameX, titleY, nameX + detailsNameW, titleY + detailsTitleH);
        m_DetailsNameValue.layout(nameX, valueY, nameX + detailsNameW, valueY + detailsValueH);
    }

	//------------------------------------------
	// Activation
	//------------------------------------------
	@Override
	public void activate()
	{
		// Registers the stadium listener, which deactivate removes. updateContent uses the current
		// m_Order without looking it up again.
		super.activate();

		// Activate QRCodeView
		m_QRCodeView.activate();

		// Listen to order changes
		Stadium.getInstance().addListener(m_StadiumListner);

		// Refresh displayed order data
		updateContent();
	}

	@Override
	public void deactivate()
	{
		// A pending cancel request is cancelled and cleared, so a later activation can send a new
		// one.
		super.deactivate();

		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}

		// Deactivate QRCodeView
		m_QRCodeView.deactivate();

        // Stop listening to order changes
        Stadium.getInstance().removeListener(m_StadiumListner);
	}

	/**
	 * Builds a two-button dialog. OK leaves the game-day panel and opens the food orders list; NO
	 * just closes the dialog.
	 */
	private void showOnOrderFailedMessage()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		String title = String.format("Order Failed");

		alert.setTitle(title);
		alert.setMessage("Would you like to see order details?");

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
				// The game-day panel is hidden before the orders panel is pushed.
				mainPanel.hideGameDayPanel();
				mainPanel.pushContentPanelToStack(new FoodOrdersPanel(getContext()));
			}
		});

		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.show();
	}

	@Override
    public void onPanelDidShow()
    {
        // Refreshes the views every time the panel appears, using the current m_Order.
        super.onPanelDidShow();

        updateContent();
    }

	//------------------------------------------
	// Update
	//------------------------------------------
	protected void updateOrder()
	{
	    // Pull updated order by id; null if it no longer exists.
        Order.List orders = Stadium.getInstance().getOrders();
	    // Once the order is missing from the list, m_Order becomes null and stays null.
	    // updateContent then returns early and the views keep their last values.
	    m_Order = (m_Order != null) && orders != null ? orders.getOrder(m_Order.getOrderUuid()) : null;

        updateContent();
	}

	protected void updateContent()
	{
	    // If order does not exist then there is no need to update anything.
	    if (m_Order == null)
        {
            return;
        }

		// This flag drives QR visibility, the title, the location and which bottom pane is shown.
		boolean orderAssigned = m_Order.isAssigned();
		// Order number and client name are both null when the order has no submission result.
		String orderNumber  = m_Order.getSubmissionResult() != null ? m_Order.getSubmissionResult().getOrderNumber() : null;
		String customerName = m_Order.getSubmissionResult() != null ? m_Order.getSubmissionResult().getClientName() : null;
		Stand.List stadVendorList = Stadium.getInstance().getFoodPickupVendors();
		Stand vendor = stadVendorList != null ? stadVendorList.getVendor(m_Order.getStandUuid()) : null;
		String vendorName = vendor != null ? vendor.getName() : null;
		// Falls back to the order's own stand name when the stand is not among the pickup vendors.
		if (vendorName == null)
		{
			vendorName = m_Order.getStandName();
		}

		String vendorPOICategory = vendor != null ? vendor.getCategory() : null;
		String vendorPOISection  = vendor != null ? vendor.getSection() : null;

		// Update the vendor picture
        m_BackImageControl.update(vendor != null ? vendor.getStandImageUrl() : null);

		// Update the barcode
		m_QRCodeView.setQRBarcode(orderNumber, null);
		// The barcode is set even when hidden, so it is ready when the order becomes assigned.
		m_QRCodeView.setVisibility(orderAssigned ? View.VISIBLE : View.GONE);

		// Update the status
		m_StatusLabel.setText(Order.State.toDisplayString(m_Order.getOrderState(), m_Order.getVendorType()));

		// Update the title, instructions and location
		m_TitleLabel.setText(orderAssigned ? vendorName : null);
		m_InstructionLabel.setText(getInstructionText());
		// Location text needs both category and section; for example, "Grill" and "104" give
		// "Grill near section 104". Otherwise the label is cleared.
		m_LocationLabel.setText(orderAssigned && vendorPOICategory != null && vendorPOISection != null ? String.format("%s near section %s", vendorPOICategory, vendorPOISection) : null);

		// Details - Fill
		m_DetailsOrderValue.setText(orderNumber);
		// Each title is hidden when its value is empty or null, and the dashed divider shows only
		// when both titles are visible.
		m_DetailsOrderTitle.setVisibility(Utils.Str.Lenght(orderNumber) > 0 ? View.VISIBLE : View.GONE);
		m_DetailsNameValue.setText(customerName);
		m_DetailsNameTitle.setVisibility(Utils.Str.Lenght(customerName) > 0 ? View.VISIBLE : View.GONE);
		m_DetailsDashControl.setVisibility((m_DetailsOrderTitle.getVisibility() == View.VISIBLE && m_DetailsNameTitle.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

        // Show hide appropriate bottom panes.
		m_DirectionsLayer.setVisibility(orderAssigned ? View.VISIBLE : View.GONE);
		// Exactly one bottom pane is visible after this, and layoutContent reserves that pane's
		// height.
		m_DetailsLayer.setVisibility(!orderAssigned ? View.VISIBLE : View.GONE);


        m_ButtonCancel.setVisibility(!m_Order.getIsOrderCancellable() ? View.GONE : View.VISIBLE);

		// Triggers a new layout so that changed text sizes and pane visibility take effect.
		doLayout();
	}

	/**
	 * Requires a non-null m_Order; updateContent checks this before calling. Assigned orders get
	 * the express-line text. Unassigned orders in any state outside 5–7 get an empty string, which
	 * blanks the label.
	 */
	private String getInstructionText()
	{
		String text = "";

		boolean orderAssigned = m_Order.isAssigned();

		if (orderAssigned)
        {
            text = "Order received, pickup in the Express line. Items prepared upon arrival.";
        }
        else
        {
            final int state = m_Order.getOrderState();

            // States 5..6 wait for pickup, state 7 is picked up
            if(state >= 5 && state <= 6)
            {
                text = "Please wait in the Express Pickup area. Listen for your name and order # to be called.";
            }
            else if(state == 7)
            {
                text = "You have picked up this order.";
            }
        }

		return text;
	}

	protected void cancelOrder()
	{
		// Allows one cancel request at a time; a null order is ignored.
		if (m_Request == null && m_Order != null)
		{
			Environments.Environment env = Environments.getInstance().getEnvironment();
			String URLRoot = env != null ? env.getStadiumHost() : null;
			OAuth oauth = User.getInstance().getUserAuthProvider();

			// If the stadium host or the auth provider is missing, nothing is sent and the click
			// has no visible effect.
			if (URLRoot != null && oauth != null)
			{
				// The path is appended directly to the host string: a host R and UUID abc give R +
				// "v2/orders/abc/cancel.json".
				String url = URLRoot + "v2/orders/" + m_Order.getOrderUuid() + "/cancel.json";
				// Only a response listener is given, and it routes every delivered response to
				// didLoad.
				m_Request = new Http.JsonRequest(url, 1, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>()
				{
					@Override
					public void onResponse(Http.ObjectQueryResponse response)
					{
						didLoad(response);
					}
				});

				// The request runs asynchronously on the shared queue; m_Request stays set until
				// didLoad or deactivate clears it.
				Requests.getInstance().getQueue().add(m_Request);
			}
		}
	}

	protected void didLoad(Http.ObjectQueryResponse response)
	{
		// Cleared before checking the outcome, so the user can retry after any delivered response.
		m_Request = null;

		// Only HTTP 200 marks the local order cancelled and refreshes the card. Other codes leave
		// the order unchanged with no message.
		if(response.getResponseCode() == HttpURLConnection.HTTP_OK && m_Order != null)
		{
			m_Order.setOrderCancelled();
			updateContent();
		}
	}

    protected void didDirections()
    {
        // Choose poi with stand id
        POI poi = m_Order != null ? Stadium.getInstance().getStandPOI(m_Order.getStandUuid()) : null;

        // Nothing happens when no order is bound or the stadium has no POI for the order's stand.
        if(poi != null)
        {
            // Pushes the navigation panel and then hides the game-day panel; m_NavigationListener
            // brings the user back to this card when navigation ends.
            MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();

            // Create navigate panel.
            ExploreStadiumNavigatePanel navPanel = new ExploreStadiumNavigatePanel(getContext(), null, poi, 65535, m_NavigationListener);

            // Tell main panel to show navigation panel.
            mainPanel.pushContentPanel(navPanel);

            // Hide the game day panel
            mainPanel.hideGameDayPanel();
        }
    }

    @Override
	protected void didInfo()
    {
        // Opens the back-side popup for the same order, which may be null.
        m_ContentStack.showPopupPanel(new C04PickupBackView(getContext(), m_Order));
    }

	/**
	 * Lists the orders eligible for pickup cards, or returns null when the stadium has no order
	 * list.
	 */
	public static ArrayList<?> getAvailableSourceItems()
	{
		Order.List orders = Stadium.getInstance().getOrders();
		return orders != null ? orders.getPickupCardOrders() : null;
	}

    public static CardView createInstance(Context context, Object sourceItem)
    {
		// A null or non-Order item still produces a card, bound to a null order.
		Order order = sourceItem != null && sourceItem instanceof Order ? (Order)sourceItem : null;
        return new C04PickupStaticCardView(context, order);
    }

	@Override
    public boolean isSourceOf(Object sourceItem)
    {
		// Cards match by order UUID only. A null UUID on either side never matches, so such cards
		// are never recognised as the source of any item.
		Order order = sourceItem != null && sourceItem instanceof Order ? (Order)sourceItem : null;
        return    (order != null)
                && (order.getOrderUuid() != null)
                && (m_Order != null)
                && (m_Order.getOrderUuid() != null)
                && (m_Order.getOrderUuid().equals(order.getOrderUuid()));
    }
}
