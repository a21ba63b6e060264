/*
 * Builds a placeholder panel: a header bar titled with the panel name, above a scrolling vertical
 * layout that holds one label with a sentence repeated 100 times. doLayout places the header and
 * the scroll view by hand, inside gutters scaled through Screen.
 */
package com.cynetor.stadium.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class SampleContentPanel extends ContentPanel {

	protected  static final int m_MenuButtonSize = 50;
	protected  static final int m_OuterGutterX = 10;
	protected  static final int m_OuterGutterY = 10;
    
	protected ScrollView m_ContentScrollView;
	protected LinearLayout m_ContentLayoutView;
	

	//
	// constructor
	//
	public SampleContentPanel(Context context) {
		// A panel built without a name is titled "Unknown".
		this(context, "Unknown");
	}
	
	public SampleContentPanel(Context context, String panelName) {
		super(context);
		
		// header Bar
	    //
	    m_HeaderBar = HeaderBar.create(this, panelName);

	    // scroll layout
	    //		
		m_ContentScrollView = new ScrollView(getContext());
		
	    m_ContentLayoutView = new LinearLayout(getContext());
	    m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
	    m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));        
	    m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
	    m_ContentScrollView.addView(m_ContentLayoutView);

	    addView(m_ContentScrollView);

	    // content text
	    String content = "";
	    // Builds the label text by joining 100 copies of the sentence.
	    for (int i = 0; i < 100; i++)
	    	content += panelName + " content goes here; ";		
		
		Utils.Label.create(m_ContentLayoutView, content, 16, 0xFF5A5A5A, 16, true);
	}

		
	// 
	// doLayout
	//
	@Override
	protected void doLayout(int width, int height) {

		// Example, assuming Screen's ddp helpers return values unchanged: at 320x480 with a 50
		// high header, the header takes 0..50, and the scroll view sits at x 10, y 60, 300 wide
		// and 410 high.
		int x = 0, y = 0, w = width, h = height;
	
        // header bar
        int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);        
        m_HeaderBar.layout(x, y, x + w, y + headerHeight);        
        y += headerHeight;
        h -= headerHeight;
        // Each reduction is clamped at 0, so a view smaller than the header plus the gutters gets
        // an empty content area instead of a negative size.
        h = Math.max(h, 0); // in case error
        
        // --- main layout
        x += Screen.ddpX(m_OuterGutterX);
        w -= Screen.ddpX(m_OuterGutterX) * 2;
        w = Math.max(w, 0);        

        y += Screen.ddpY(m_OuterGutterY); // gutter
        h -= Screen.ddpY(m_OuterGutterY) * 2;
        h = Math.max(h, 0);
                      
		// content view, layout vertically
		m_ContentScrollView.layout(x, y, x + w, y + h);
        // The inner layout is measured at exactly the content width with no height limit, then
        // laid out at its measured height inside the scroll view, so it can be taller than the
        // visible area.
        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());		
        // --- main layout
	}	
}
