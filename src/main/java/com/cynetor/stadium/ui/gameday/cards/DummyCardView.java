/*
 * Placeholder card that shows a centred title and a long filler paragraph built from the title.
 * The constructor creates and fills both labels. layoutContent insets everything by 16 units and
 * leaves half of a 50-unit band at the top. It then places the title and fits the content text
 * below it after a 30-unit gap.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

// =================================================================================================
//
// DummyCardView
//
// =================================================================================================
public class DummyCardView extends CardView
{
	/**
	 * Gap between title and content text, in units converted by ddpY at layout time.
	 */
	protected static final int m_ContentInnerGutterY = 30;

	protected TextView m_TitleView;
	protected TextView m_ContentView;

	protected DummyCardView(Context context)
	{
		// With no title, TextView shows an empty title, but string concatenation writes "null"
		// into the filler; cardType 0 goes to CardView.
		this(context, null, 0);
	}

	protected DummyCardView(Context context, String title, int cardType)
	{
		super(context, cardType);
		
		int headerHeight;
		
		headerHeight = 24;
		m_TitleView = Utils.Label.create(this, "", headerHeight, 0xFF595959, 16, Gravity.CENTER);
		
		m_ContentView = Utils.Label.create(this, "", 16, 0xFF7F7F7F, 16, true);
		
		m_TitleView.setText(title);
		
		String contentText = "";  
		for (int i = 0; i < 100; i++)
			contentText += title + " content goes here; ";
		
		m_ContentView.setText(contentText);
	}
		
	@Override
	protected void layoutContent(int x, int y, int w, int h)
	{
		super.layoutContent(x, y, w, h);
		
		int contentGutterX;
		int contentGutterY;
				
		contentGutterX = Screen.ddpX(16);
		contentGutterY = Screen.ddpY(16);
						
		int contentX = x + contentGutterX;
		int contentW = Math.max(w - contentGutterX * 2, 0);
		int contentY = y + contentGutterY;
		int contentH = Math.max(h - contentGutterY * 2, 0);
		
		// Content is pushed down by half of a 50-unit height and shortened by the same amount: 25
		// pixels when ddpY(50) returns 50.
		int infoButtonHeight = Screen.ddpY(50);
		contentY += infoButtonHeight / 2;
		contentH = Math.max(contentH - infoButtonHeight / 2, 0);
						
		m_TitleView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), 0);
		int titleW = m_TitleView.getMeasuredWidth();
		int titleH = m_TitleView.getMeasuredHeight();
		m_TitleView.layout(contentX + (contentW - titleW) / 2, contentY, contentX + (contentW - titleW) / 2 + titleW, contentY + titleH);
		
		int contentInnerGutterY = Screen.ddpY(m_ContentInnerGutterY);
		
		contentY += (titleH + contentInnerGutterY);
		contentH = Math.max(contentH - titleH - contentInnerGutterY, 0);

		m_ContentView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.AT_MOST));
		// Height is capped at what remains, so overflowing text is clipped, while the width always
		// spans the full content width.
		m_ContentView.layout(contentX, contentY, contentX + contentW, contentY + Math.min(m_ContentView.getMeasuredHeight(), contentH));
	}
}
