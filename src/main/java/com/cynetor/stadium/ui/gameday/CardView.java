/*
 * A card panel draws a white rounded back panel inside outside gutters, pins an info button to the
 * top-right of the inner area and hands the remaining rectangle to subclasses through
 * layoutContent. Tapping the info button shows the back view built by Card.createBackView for
 * cardType as a popup on m_ContentStack, which setPanelStack assigns. The visibility callbacks
 * keep the panelShown and cardShown flags in step for subclasses. The static source-item methods
 * and createInstance are base versions that subclasses hide with their own.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.controls.ImageButtonControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ContentPanelStack;
import com.cynetor.stadium.utils.Screen;

import java.util.ArrayList;

public class CardView extends ContentPanel {
	/**
	 * Corner radius given to the back panel control; infoButtonSize is in design units and
	 * converted through Screen.ddpX and ddpY at layout time.
	 */
	protected static final int backPaneRounding = 10;
	protected static final int infoButtonSize = 50;
	
	protected RoundedRectControl backPanel;
	protected ImageButtonControl infoButton;

	/**
	 * Passed to Card.createBackView so the info popup matches this card.
	 */
	protected int cardType = 0;

	/**
	 * Fractions of the current width or height taken off each side; 0.1 on a 500 px width gives a
	 * 50 px gutter on both sides and leaves 400 px.
	 */
	private double outsideGutterXRatio	= 0.0;
	private double outsideGutterYRatio	= 0.0;
	private double insideGutterXRatio	= 0.0;
	private double insideGutterYRatio	= 0.0;

	/**
	 * cardShown is set in onCardWillShow and cleared in onCardWillHide; panelShown is set in
	 * onPanelDidShow and cleared in onPanelWillHide.
	 */
	protected boolean cardShown = false;	
	protected boolean panelShown = false;
	
	protected CardView(Context context){
		super(context);
		setBackgroundColor(0xFF454545);

		// add the backing pane
		backPanel = RoundedRectControl.create(this, backPaneRounding, Color.WHITE);

		// add the help button
		infoButton = ImageButtonControl.create(this, R.drawable.card_info_button, infoClickListener);
	}

	protected CardView(Context context, int cardType){
		this(context);
		this.cardType = cardType;
	}


	/**
	 * Field initializers run after super(context) and before the constructor body, so this
	 * listener already exists when the constructor passes it to the info button.
	 */
	protected OnClickListener infoClickListener = new OnClickListener() { @Override public void onClick(View v) { didInfo(); }
	};

	@Override
	protected void doLayout(int contentWidth, int contentHeight){
		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;

		// apply outside gutter
		int outsideGutterX = (int)((double)w * outsideGutterXRatio);
		x += outsideGutterX;
		// Clamped at zero so gutters larger than half the size give an empty area, not a negative
		// one.
		w = Math.max(w - (2 * outsideGutterX), 0);

		int outsideGutterY = (int)((double)h * outsideGutterYRatio);
		y += outsideGutterY;
		h = Math.max(h - (2 * outsideGutterY), 0);

		// layout the backpanel
		backPanel.layout(x, y,  x + w, y + h);

		// apply inside gutter
		int insideGutterX = (int)((double)w * insideGutterXRatio);
		x += insideGutterX;
		w = Math.max(w - (2 * insideGutterX), 0);

		int insideGutterY = (int)((double)w * insideGutterYRatio);
		y += insideGutterY;
		h = Math.max(h - (2 * insideGutterY), 0);

		// corner info button
		int infoButtonW = Screen.ddpX(infoButtonSize);
		int infoButtonH = Screen.ddpY(infoButtonSize);

		// Right-aligned on the inner area's right edge and top-aligned with it.
		int infoButtonX = x + w - infoButtonW;
		int infoButtonY = y;

		infoButton.layout(infoButtonX, infoButtonY, infoButtonX + infoButtonW, infoButtonY + infoButtonH);

		// everything else from here on is subclass specific
		layoutContent(x, y, w, h);
	}

	/**
	 * Hook for subclasses; receives the inner rectangle left after both gutters.
	 */
	protected void layoutContent(int x, int y, int w, int h){
	}

	protected void didInfo(){
		m_ContentStack.showPopupPanel(Card.createBackView(getContext(), cardType));
	}

	/*###############################################
	 * GETTERS
	 ###############################################*/
	public int getCardType(){ return cardType; }

	/*###############################################
	 * LAYOUT SETTERS
	 ###############################################*/
	public void setOutsideGutterXRatio(double ratio){
		// Setting the same ratio returns early and skips the relayout.
		if(outsideGutterXRatio == ratio) return;
		outsideGutterXRatio = ratio;
		doLayout();
	}

	public void setOutsideGutterYRatio(double ratio){
		if(outsideGutterYRatio == ratio) return;
		outsideGutterYRatio = ratio;
		doLayout();
	}
	
	public void setPanelStack(ContentPanelStack stack){
		m_ContentStack = stack;
	}
	
	/*###############################################
	 * VISIBILITY CALLBACK HANDLING
	 ###############################################*/
	public void onPanelWillShow(){
	}

	public void onPanelDidShow(){
		panelShown = true;
	}

	public void onPanelWillHide(){
		panelShown = false;
	}

	public void onPanelDidHide(){
	}

	public void onCardWillShow(){
		cardShown = true;
	}

	public void onCardDidShow(){
	}

	public void onCardWillHide(){
		cardShown = false;
	}

	public void onCardDidHide(){
	}

	/*###############################################
	 * SOURCE ITEM HANDLING
	 ###############################################*/
	public static ArrayList<?> getAvailableSourceItems(){
		// One null entry, so a caller that iterates the list handles a single null source item.
		ArrayList<Object> result = new ArrayList<Object>();
		result.add(null);
		return result;
	}

	// base implementation creates no card
	public static CardView createInstance(Context context, Object sourceItem){
		return null;
	}

	// base implementation accepts any source item
	public boolean isSourceOf(Object sourceItem){
		return true;
	}

	/**
	 * Named list of cards; the varargs constructor adds the given cards in order.
	 */
	public static class List extends ArrayList<CardView> {
	    private static final long serialVersionUID = 1L;
		public List(){
			super();
		}
	    
		public List(CardView... cardViews){
			for(CardView cardView : cardViews){
				add(cardView);
			}	
		}
	}
}
