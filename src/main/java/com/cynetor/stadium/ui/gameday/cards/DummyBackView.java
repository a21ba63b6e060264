/*
 * Placeholder back view showing a centred title in the header bar and a long filler text beneath
 * it. The public constructor sets the title and the repeated filler. layoutContent centres the
 * title within m_HeaderHeight, then fits the text in the area below. That area is inset 20 units
 * on each side and shortened by twice the vertical gutter.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.widget.TextView;

import com.cynetor.stadium.ui.gameday.BackView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

// =================================================================================================
//
// DummyBackView
//
// =================================================================================================
public class DummyBackView extends BackView
{
	protected TextView m_TitleView;
	protected TextView m_ContentView;

	protected DummyBackView(Context context)
	{
		// Passes 0 to BackView; this constructor only builds empty labels, which the titled
		// constructor fills.
		super(context, 0);
		
		int headerHeight;
		
		headerHeight = 24;
		m_TitleView = Utils.Label.create(this, "", headerHeight, 0xFFF2F2F2, 16);

		int contentFontSize = 16;

		m_ContentView = Utils.Label.create(this, "", contentFontSize, 0xFFBFBFBF, 16, true);
	}
	
	public DummyBackView(Context context, String title)
	{
		this(context);
		
		m_TitleView.setText(title);
		
		String contentText = "";  
		// The filler grows with the title: a 5-letter title gives 100 copies of 25 characters,
		// 2500 in all.
		for (int i = 0; i < 100; i++)
			contentText += title + " content goes here; ";
		
		m_ContentView.setText(contentText);
	}
	
	@Override
	protected void layoutContent(int x, int y, int w, int h)
	{
		int headerBarHeight = m_HeaderHeight;
		
		m_TitleView.measure(0, 0);
		int titleW = m_TitleView.getMeasuredWidth();
		int titleH = m_TitleView.getMeasuredHeight();
		m_TitleView.layout(x + (w - titleW) / 2, y + (headerBarHeight - titleH) / 2, x + (w - titleW) / 2 + titleW, y + (headerBarHeight - titleH) / 2 + titleH);

		y += headerBarHeight;
		h = Math.max(h - headerBarHeight, 0);

		int contentGutterX = Screen.ddpX(20);
		int contentGutterY = Screen.ddpY(20);

		int contentX = x + contentGutterX;
		int contentW = Math.max(w - contentGutterX * 2, 0);
		int contentY = y;
		int contentH = Math.max(h - contentGutterY * 2, 0);
		
		m_ContentView.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.AT_MOST));
		// Width and height are capped at the content box, so text measuring taller is cut off at
		// contentH.
		m_ContentView.layout(contentX, contentY, contentX + Math.min(m_ContentView.getMeasuredWidth(), contentW), contentY + Math.min(m_ContentView.getMeasuredHeight(), contentH));
	}
}
