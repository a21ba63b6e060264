/*
 * Shows the back face of a news card: a title and a subtitle in the header band, with scrolling
 * detail text below. The content comes from one of two constructors, either a JSON object read by
 * key with defaults or a News.NewsItem read through its getters. The base constructor builds a
 * scroll view holding a vertical LinearLayout with the detail label inside, so each update method
 * only sets text, color and size. layoutContent centers the two header lines within m_HeaderHeight
 * and gives the rest of the height to the scroll view.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cynetor.stadium.data.News;
import com.cynetor.stadium.ui.gameday.BackView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

public class C02NewsBackView extends BackView
{
	/**
	 * Field initializers run right after the BackView constructor returns, so these labels become
	 * children before the scroll view is added.
	 */
	protected TextView m_TitleView = Utils.Label.create(this, "", 24, Color.WHITE, 18, Gravity.LEFT, true);
	protected TextView m_SubTitleView = Utils.Label.create(this, "", 20, Color.WHITE, 6, Gravity.LEFT, true);
	protected TextView m_DetailView;

	protected ScrollView m_ContentScrollView = new ScrollView(getContext());
	protected LinearLayout m_ContentLayoutView = new LinearLayout(getContext());

	protected News.NewsItem m_NewsItem;
	protected JSONObject m_ContentData;

	public C02NewsBackView(Context context)
	{
		super(context, 2);

		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);

		m_ContentScrollView.addView(m_ContentLayoutView);
		addView(m_ContentScrollView);

		// The detail label goes inside the linear layout, so it is the part that scrolls.
		m_DetailView = Utils.Label.create(m_ContentLayoutView, "", 20, Color.WHITE, 6, true);
	}
	
	public C02NewsBackView(Context context, JSONObject contentData)
	{
		this(context);
		
		m_ContentData = contentData;
		updateContent();
	}
	
	public C02NewsBackView(Context context, News.NewsItem newsItem)
	{
		this(context);
		
		m_NewsItem = newsItem;
		updateContentItem();
	}

	@Override
	protected void layoutContent(int x, int y, int w, int h)
	{
		super.layoutContent(x, y, w, h);

		int paddingX = Screen.ddpX(0);
		x += paddingX;
		w = Math.max(w - paddingX * 2, 0);

		// The header text is limited to the width less m_CloseButtonHeight, which leaves that much
		// free on the right.
		m_TitleView.measure(MeasureSpec.makeMeasureSpec(w - m_CloseButtonHeight, MeasureSpec.AT_MOST), 0);
		int titleW = m_TitleView.getMeasuredWidth();
		int titleH = m_TitleView.getMeasuredHeight();

		m_SubTitleView.measure(MeasureSpec.makeMeasureSpec(w - m_CloseButtonHeight, MeasureSpec.AT_MOST), 0);
		int subTitleW = m_SubTitleView.getMeasuredWidth();
		int subTitleH = m_SubTitleView.getMeasuredHeight();

		int innerGutterY = m_HeaderHeight;
		int textGapY = Screen.ddpY(4);
		int textItemsH = titleH + textGapY + subTitleH;

		// Centers the title and subtitle in the header: a header of 100 with a 30 title, a 4 gap
		// and a 26 subtitle gives a block of 60 at offset 20.
		int itemY = y + (innerGutterY - textItemsH) / 2;
		m_TitleView.layout(x, itemY, x + titleW, itemY + titleH);
		itemY += titleH + textGapY;
		m_SubTitleView.layout(x, itemY, x + subTitleW, itemY + subTitleH);

		int scrollViewY = y + m_HeaderHeight;
		int scrollViewH = Math.max(h - m_HeaderHeight - Screen.ddpY(0), 0);
		m_ContentScrollView.layout(x, scrollViewY, x + w, scrollViewY + scrollViewH);

		m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		// Coordinates here are relative to the scroll view. The height spec of 0 is UNSPECIFIED,
		// so the layout takes its full content height and the scroll view can scroll it.
		m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
	}

	protected void updateContent()
	{
		// With no JSON, all three texts are null and fall back to white at sizes 24, 20 and 20;
		// missing keys use the same defaults.
		m_TitleView.setText(m_ContentData != null ? Utils.JSON.optString(m_ContentData, "back_title", null) : null);
		m_TitleView.setTextColor(m_ContentData != null ? Utils.JSON.optHexColor(m_ContentData, "back_title_color", Color.WHITE) : Color.WHITE);
		Utils.Label.setTextSize(m_TitleView, m_ContentData != null ? Utils.JSON.optInt(m_ContentData, "back_title_size", 24) : 24);

		m_SubTitleView.setText(m_ContentData != null ? Utils.JSON.optString(m_ContentData, "back_subtitle", null) : null);
		m_SubTitleView.setTextColor(m_ContentData != null ? Utils.JSON.optHexColor(m_ContentData, "back_subtitle_color", Color.WHITE) : Color.WHITE);
		Utils.Label.setTextSize(m_SubTitleView, m_ContentData != null ? Utils.JSON.optInt(m_ContentData, "back_subtitle_size", 20) : 20);

		m_DetailView.setText(m_ContentData != null ? Utils.JSON.optString(m_ContentData, "back_content", null) : null);
		m_DetailView.setTextColor(m_ContentData != null ? Utils.JSON.optHexColor(m_ContentData, "back_content_color", Color.WHITE) : Color.WHITE);
		Utils.Label.setTextSize(m_DetailView, m_ContentData != null ? Utils.JSON.optInt(m_ContentData, "back_content_size", 20) : 20);
	}
	
	protected void updateContentItem()
	{
		m_TitleView.setText(m_NewsItem.getBackTitle());
		m_TitleView.setTextColor(m_NewsItem.getBackTitleColor());
		Utils.Label.setTextSize(m_TitleView, m_NewsItem.getBackTitleSize());
		
		m_SubTitleView.setText(m_NewsItem.getBackSubTitle());
		m_SubTitleView.setTextColor(m_NewsItem.getBackSubTitleColor());
		Utils.Label.setTextSize(m_SubTitleView, m_NewsItem.getBackSubTitleSize());
		
		// The leading newline starts the detail text one line below the top of the scroll area.
		m_DetailView.setText("\n" + m_NewsItem.getBackContent());
		m_DetailView.setTextColor(m_NewsItem.getBackContentColor());
		Utils.Label.setTextSize(m_DetailView, m_NewsItem.getBackContentSize());
	}
}
