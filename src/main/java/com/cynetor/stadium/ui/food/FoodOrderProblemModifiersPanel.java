/*
 * Shows an order item's modifier options as checkboxes, one group per entry of the modified-data
 * list, and lets the user toggle them. The constructor takes private copies of both the original
 * and modified modifier lists. activate() builds the rows: labels and options come from the
 * original lists, and check states come from the modified lists. Clicking a row changes the
 * modified copy in place, and pressing back passes that copy to the Listener.
 */
package com.cynetor.stadium.ui.food;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.List;

public class FoodOrderProblemModifiersPanel extends ContentPanel {
	
    /**
     * Callback holder whose onComplete does nothing by default, so callers override only what they
     * need; it receives the panel, the order item and the edited modifier lists.
     */
    public static class Listener {
    	protected void onComplete(FoodOrderProblemModifiersPanel panel, Order.Item orderItem, ArrayList<Order.ModifierItem.List> modifiedData) { }
    }

    private Order.Item orderItem;
    private Listener listener;
    /**
     * Index-aligned with modifiedData: entry i holds the modifier options offered for unit i, and
     * it is read only to build rows.
     */
    private ArrayList<Order.ModifierItem.List> originalData;
    /**
     * Entry i holds the currently selected modifiers for unit i; row click handlers add to it and
     * remove from it.
     */
    private ArrayList<Order.ModifierItem.List> modifiedData;
    /**
     * Filled from the order item's modifiers at construction; no other code here reads or writes
     * it.
     */
    public List<Order.ModifierItem.List> mResultData;
    
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    
    /**
     * Padding around the scrolling content, in the units Screen.ddpX and Screen.ddpY convert.
     */
    protected static final int m_OuterGutterX = 20;
    protected static final int m_OuterGutterY = 20;
    
    public FoodOrderProblemModifiersPanel(Context context,
			Order.Item item,
			ArrayList<Order.ModifierItem.List> originalData,
			ArrayList<Order.ModifierItem.List> modifiedData,
			Listener listener) {
        super(context);
        
        this.orderItem = item;
        
        this.listener = listener;
        
        this.m_HeaderBar = HeaderBar.create(this, "");
        
        // Builds new outer and inner lists that hold the same modifier objects, so toggling
        // selections never changes the caller's lists.
        ArrayList<Order.ModifierItem.List> copyOriginalData = new ArrayList<Order.ModifierItem.List>();
        for (int i=0;i<originalData.size();i++) {
        	Order.ModifierItem.List newList = new Order.ModifierItem.List();
        	Order.ModifierItem.List oldList = originalData.get(i);
        	for (int j=0;j<oldList.size();j++) {
        		newList.add(oldList.get(j));
        	}
        	copyOriginalData.add(newList);
        }
        this.originalData = copyOriginalData;
        
        ArrayList<Order.ModifierItem.List> copyModifiedData = new ArrayList<Order.ModifierItem.List>();
        for (int i=0;i<modifiedData.size();i++) {
        	Order.ModifierItem.List newList = new Order.ModifierItem.List();
        	Order.ModifierItem.List oldList = modifiedData.get(i);
        	for (int j=0;j<oldList.size();j++) {
        		newList.add(oldList.get(j));
        	}
        	copyModifiedData.add(newList);
        }
        this.modifiedData = copyModifiedData;
        
        mResultData = new ArrayList<Order.ModifierItem.List>();
        mResultData.addAll(item.getModifiers());

        // Vertical container inside a ScrollView, so any number of unit groups can scroll beneath
        // the header bar.
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));  
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        
        m_ContentScrollView = new ScrollView(getContext());
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);
        
        ((WidgetHeaderBar)m_HeaderBar).getTitleView().setText("Delivery Problem");
	}

	@Override
    public void activate() {
        super.activate();
        buildContentList();
    }

    //----------------------------------------------------------------------------------------------
    //  Content List Management
    //----------------------------------------------------------------------------------------------

    protected void buildContentList() {
    	if (modifiedData != null && originalData != null) {

    		int modSize = modifiedData.size();
    		for (int i=0;i<modSize;i++) {
    			// Indexed by the modified list's size, so originalData must have at least as many
    			// entries as modifiedData.
    			Order.ModifierItem.List each = originalData.get(i);
    			
    			m_ContentLayoutView.addView(new FoodItemView(getContext(), orderItem.getName(), i + 1));
    			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 1));
    			
    			// Position of the modifier within its group; it is passed to the row along with
    			// the unit index i.
    			int y = 0;
    			for (Order.ModifierItem item : each) {
    				m_ContentLayoutView.addView(new ModifierListItemView(getContext(), item, i, y));
    				y++;
    			}
    			
    			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));
    			
    		}
    	}

        doLayout();
    }
    
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;

        if (m_HeaderBar != null) {
            int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
            m_HeaderBar.layout(x, y, x + contentWidth, y + headerH);
            y += headerH;
            // Clamped at zero so a header taller than the panel never produces a negative scroll
            // height.
            contentHeight = Math.max(contentHeight - headerH, 0);
        }

        m_ContentScrollView.layout(x, y, x + contentWidth, y + contentHeight);

        // A measure spec of 0 means unspecified, so the content grows to its natural height at
        // exactly the panel's width, and the scroll view handles any overflow.
        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, contentWidth, m_ContentLayoutView.getMeasuredHeight());
    }

	@Override
	public boolean onBackPressed() {
		boolean ret = true;
		
		if (listener != null) {
			listener.onComplete(FoodOrderProblemModifiersPanel.this, orderItem, modifiedData);
		} else {
			ret = super.onBackPressed();
		}
		
		return ret;
	}

	/**
	 * One checkbox row for a single modifier option; mItemNumber selects which modified list it
	 * reads and toggles.
	 */
	public class ModifierListItemView extends FoodOrderProblemPanel.ListItemView {

        protected CheckBox m_PriceView = null;
        protected TextView m_TitleView = null;
        protected Order.ModifierItem m_OrderItem = null;
		private int mItemNumber;
		private int mModifierNumber;
		
		public ModifierListItemView(Context context, Order.ModifierItem item, int number, int modifierNumber) {
			super(context, false);
			
			mItemNumber = number;
			mModifierNumber = modifierNumber;
			
			m_ContentHeight = 60;
			
			m_OrderItem = item;
			
			create();
			update();
		}
		
		protected void create() {
			// The checkbox's tag is set to the row's modifier in update(), so the click handler
			// reads the clicked modifier from the tag.
			m_PriceView = Utils.Check.create(this, "", 32, -8421505, 16);
			m_PriceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Object tagObj = v.getTag();
					// Matching is done by menu item UUID, not object identity, so copies of the
					// same modifier count as the same selection.
					if (tagObj != null && tagObj instanceof Order.ModifierItem) {
						Order.ModifierItem clickedModifier = (Order.ModifierItem) tagObj;
						
						// Toggle the clicked modifier in the selection for this item
						Order.ModifierItem.List modList = modifiedData.get(mItemNumber);
						if (modList != null) {
							
							boolean remove = false;
							int indexToRemove = -1;
							// The loop does not break, so if several entries share the UUID only
							// the last one found is removed.
							for (int i=0;i<modList.size();i++) {
								
								Order.ModifierItem currentItem = modList.get(i);
								if (currentItem.getMenuItemUuid().equals(clickedModifier.getMenuItemUuid())) {
									indexToRemove = i;
									remove = true;
								}
							}
							
							// Toggle: a present modifier is removed and an absent one is appended.
							if (remove) {
								modList.remove(indexToRemove);
							} else {
								modList.add(clickedModifier);
							}
						}
					}
					
					// Recomputes the checked state from the list, so the checkbox always shows the
					// data rather than its own toggle.
					update();
				}					
			});
			m_TitleView = Utils.Label.create(this, "", 20, -8421505, 16, true);
		}
		
		//------------------------------------------------------------------------------------------
	    //  Layout
	    //------------------------------------------------------------------------------------------

	    @Override
	    protected void doLayout(int contentWidth, int contentHeight) {
	        super.doLayout(contentWidth, contentHeight);

	        int x = 0, y, w, h;
	        int outerGutterX = 0;
	        int innerGutterX = Screen.ddpX(m_InnerGutterX);

	        m_PriceView.measure(0, 0);
	        w = m_PriceView.getMeasuredWidth();
	        h = m_PriceView.getMeasuredHeight();
	        x = outerGutterX + innerGutterX;
	        // Centers vertically; a 60-pixel row with a 20-pixel checkbox gives y = 20.
	        y = (contentHeight - h) / 2;
	        m_PriceView.layout(x, y, x + w, y + h);
	        
	        m_TitleView.measure(0, 0);
	        w = m_TitleView.getMeasuredWidth();
	        h = m_TitleView.getMeasuredHeight();
	        x += innerGutterX + m_PriceView.getMeasuredWidth();
	        y = (contentHeight - h) / 2;
	        m_TitleView.layout(x, y, x + w, y + h);
	        CyneTorLog.d(this, "DoLayout: " + "Item" + y);
	    }
	    
	    //------------------------------------------------------------------------------------------
	    //  Update
	    //------------------------------------------------------------------------------------------

	    protected void update() {
            m_TitleView.setText(m_OrderItem != null ? m_OrderItem.getName() : null);
            
            boolean checked = false;
            // The box is checked when any selected modifier for this unit has the same UUID as
            // this row's modifier.
            Order.ModifierItem.List modList = modifiedData.get(mItemNumber);
            for (Order.ModifierItem modItem : modList) {
            	if (modItem.getMenuItemUuid().equals(m_OrderItem.getMenuItemUuid())) {
            		checked = true;
            		break;
            	}
            }
            m_PriceView.setChecked(checked);
            m_PriceView.setTag(m_OrderItem);
	    }
	}

	/**
	 * Group header for one unit, showing the item name on the left and its 1-based unit number on
	 * the right.
	 */
	public static class FoodItemView extends FoodOrderProblemPanel.ListItemView {
		
	    protected TextView m_Title;
	    protected TextView m_NumberView;
		
		String title;
		int number;
		
		public FoodItemView(Context context, String title, int number) {
			super(context, false);
			m_ContentHeight = 60;
			
			this.title = title;
			this.number = number;
			CyneTorLog.d(this, "Title: " + title);
			
			m_Title = Utils.Label.create(this, "", 18, -8421505, 16, true);
			m_NumberView = Utils.Label.create(this, "", 18, -8421505, 16, true);
			
			update();
		}

	    //------------------------------------------------------------------------------------------
	    //  Layout
	    //------------------------------------------------------------------------------------------

	    @Override
	    protected void doLayout(int contentWidth, int contentHeight) {
	        super.doLayout(contentWidth, contentHeight);

	        int x = 0, y, w, h;
	        int outerGutterX = 0;
	        int innerGutter = Screen.ddpX(m_InnerGutterX);

	        m_NumberView.measure(0, 0);
	        w = m_NumberView.getMeasuredWidth();
	        h = m_NumberView.getMeasuredHeight();
	        // Right-aligns the number inside the inner gutter; width 400, number width 30 and
	        // gutter 10 give x = 360.
	        x = contentWidth - w - outerGutterX - innerGutter;
	        y = (contentHeight - h) / 2;
	        m_NumberView.layout(x, y, x + w, y + h);
	        
	        // The title is measured exactly as wide as the space left of the number, 360 in the
	        // example above.
	        m_Title.measure(View.MeasureSpec.makeMeasureSpec(x, View.MeasureSpec.EXACTLY), 0);
	        w = m_Title.getMeasuredWidth();
	        h = m_Title.getMeasuredHeight();
	        x = outerGutterX + innerGutter;
	        CyneTorLog.d(this, "DoLayout: " + y);
	        y = (contentHeight - h) / 2;
	        m_Title.layout(x, y, outerGutterX + w, y + h);
	    }
	    
	    //------------------------------------------------------------------------------------------
	    //  Update
	    //------------------------------------------------------------------------------------------

	    protected void update() {
            CyneTorLog.d(this, "Update: " + title);
            
            m_Title.setText((title != null) ? title : "");
            m_NumberView.setText(String.valueOf(number));
	    }
		
	}
}
