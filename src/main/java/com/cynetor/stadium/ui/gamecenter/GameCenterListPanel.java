/*
 * Lays out a header bar above a full-width list and, while data loads, a progress wheel over both.
 * Subclasses fill the list through m_ListAdaptor, keep their pending network request in m_Request
 * and turn the wheel on and off with showProgress. deactivate cancels whatever request is still in
 * m_Request and clears it, so Volley does not call its listener after the page has gone.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;

/**
 * A game center page: the header bar over a list, with a progress wheel while its data loads. The
 * pending request is cancelled when the page leaves the screen.
 */
public class GameCenterListPanel extends ContentPanel
{
	protected ListView m_ListView;
	protected ListViewAdapter m_ListAdaptor;
	protected ProgressBar m_ProgressBar = null;
	protected Request<?> m_Request = null;

	public GameCenterListPanel(Context context, String title, int typeCount)
	{
		super(context);

		m_HeaderBar = HeaderBar.create(this, title);

		m_ListAdaptor = new ListViewAdapter(context, typeCount);
		m_ListView = new ListView(context);
		m_ListView.setBackgroundColor(Color.TRANSPARENT);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		addView(m_ListView);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int w = contentWidth, h = contentHeight;
		int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(0, 0, w, headerH);

		// The list gets the height left below the header, clamped at 0 so a content area shorter
		// than the header never gives a negative height.
		h = Math.max(h - headerH, 0);
		// AT_MOST lets the list measure shorter than the space, but the layout call below still
		// gives it the full remaining height.
		m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		m_ListView.layout(0, headerH, w, headerH + h);

		// The wheel is drawn 1.5 times its natural size, centred in the whole panel.
		if (m_ProgressBar != null)
		{
			m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int pw = (int)(m_ProgressBar.getMeasuredWidth() * 1.5);
			int ph = (int)(m_ProgressBar.getMeasuredHeight() * 1.5);
			// Example: a 48x48 natural wheel becomes 72x72 and is placed at ((contentWidth-72)/2,
			// (contentHeight-72)/2), over the header and the list alike.
			int l = (contentWidth - pw) / 2, t = (contentHeight - ph) / 2;
			m_ProgressBar.layout(l, t, l + pw, t + ph);
		}
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}
	}

	/**
	 * Repeated calls do nothing: showing an existing wheel or hiding a missing one is skipped. A
	 * new wheel is added last, so it draws above the list, and doLayout runs at once so it gets
	 * bounds right away.
	 */
	protected void showProgress(boolean show)
	{
		if (show && m_ProgressBar == null)
		{
			m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
			addView(m_ProgressBar);
			doLayout();
		}
		else if (!show && m_ProgressBar != null)
		{
			removeView(m_ProgressBar);
			m_ProgressBar = null;
		}
	}
}
