package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePromoPanel extends ContentPanel {
	
	//
	// Consts
	//
	protected static final int m_OuterGutterX = 10;
	protected static final int m_OuterGutterY = 10;
	
	//
	// Member Data
	//
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(null);
	
	protected String m_ContentUrl = null;
	protected JsonArrayRequest m_ContentRequest = null;
	
	protected ListView m_ListView;
	protected ListViewAdapter m_ListAdaptor;
	protected ProgressBar m_ProgressBar;
	
	protected Widget.ActionListener m_ActionListner = null;
	
	Response.Listener<JSONArray> m_SuccessListener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				didLoadContent(response);
			}
	};
	
	Response.ErrorListener m_ErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				didLoadContent(null);
			}
	};
		
	//
	// Constructor
	//
	public HomePromoPanel(Context context) {
		super(context);

		// this panel uses a widget based header bar
		m_HeaderBar = HeaderBar.create(this, "Promo");
		
		// add a list view and adaptor as our content view
		m_ListAdaptor = new ListViewAdapter(getContext(), 17);
		m_ListView = new ListView(getContext());
		m_ListView.setBackgroundColor(m_BackgroundColor);
		m_ListView.setAdapter(m_ListAdaptor);
		m_ListView.setDividerHeight(0);
		
		// and add it our inner bounds
		addView(m_ListView);
		
		// create the progress bar
		m_ProgressBar = Utils.Progress.create(this, 4);
		
		// ensure the header bar remains on top
		m_HeaderBar.bringToFront();
	}
	
	public HomePromoPanel(Context context, Object widgetData, Widget.ActionListener listener) {
		this(context);
		
		JSONObject data = null;
		
		// A widgetData that is not a JSONObject is ignored. The title stays as the header bar was
		// created, and m_ContentUrl stays null, so no content is ever requested.
		if (widgetData != null) {
			if (widgetData instanceof JSONObject) {
				data = (JSONObject) widgetData;
			}
		}
		
		if (data != null) {
			// get title from promo data to set header bar title
			((ContentPanel.WidgetHeaderBar)m_HeaderBar).getTitleView().setText(data.optString("title", "Promo"));
			
			// get the content URL from the promo data, prefixing relative URLs with the content base URL
			m_ContentUrl = data.optString("url", null);
			// Only values not starting with "http:" or "https:" (in any case) count as relative and get the
			// base URL prepended, e.g. "promo/list.json" becomes baseUrl + "promo/list.json". The
			// length check keeps substring(0, 5) in range, so values of four characters or fewer
			// are used unchanged, as is any value when no config or base URL is available.
			if (m_ContentUrl != null && m_ContentUrl.length() > 4) {
				if (m_ContentUrl.substring(0, 5).compareToIgnoreCase("http:") != 0
						&& !m_ContentUrl.regionMatches(true, 0, "https:", 0, 6)) {
					Configs configs = Configs.getInstance();
					if (configs != null) {
						if (configs.getConfig() != null) {
							Configs.Config cfg = configs.getConfig();
							String baseUrl = cfg.getContentBaseUrl();
							if (baseUrl != null) {
								m_ContentUrl = baseUrl + m_ContentUrl;
							}
						}
					}
				}
			}
		}
		
		// store the action listener
		m_ActionListner = listener;
	}
	
	/**
	 * Each activation starts a fresh load. Deactivate drops the pending request and the shown
	 * rows, so content is fetched again every time the panel returns.
	 */
	public void activate() {
		super.activate();
		loadContent();
	}
	
	public void deactivate() {
		super.deactivate();
		if (m_ContentRequest != null) {
			m_ContentRequest.cancel();
			m_ContentRequest = null;
		}
		clearContent();
	}
	
	//
	// ContentPanel overrides
	//

	
	protected void doLayout(int width, int height) {
		super.doLayout(width, height);
		
		int X = 0;
		int Y = 0;
				
		int W = width;
		int H = height;
		
		// layout the header bar at the top of our bounds
		int hbHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(X, Y, X+W, Y+hbHeight);
		Y += hbHeight;
		// Clamp so a header taller than the panel leaves a zero-height list rather than a negative
		// one.
		H = Math.max(H - hbHeight, 0);

		// layout the list view below the header bar, within remaining bounds
		if (m_ListView != null) {
			m_ListView.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(H, MeasureSpec.AT_MOST));
			m_ListView.layout(X, Y, X+W, Y+H);
		}
		
		// layout the progress bar
		m_ProgressBar.measure(0, 0);
		// The spinner is drawn at twice its measured size and centred below the header. For
		// example, a 48 by 48 measure in a 1080 by 1600 area gives a 96 by 96 box at (492, Y +
		// 752).
		int progressW = m_ProgressBar.getMeasuredWidth() * 2;
		int progressH = m_ProgressBar.getMeasuredHeight() * 2;
		int progressX = X + (W - progressW) / 2;
		int progressY = Y + (H - progressH) / 2;
		m_ProgressBar.layout(progressX, progressY, progressX+progressW, progressY+progressH);
	}		
	
	public HeaderBar getHeaderBar() {
		return m_HeaderBar;
	}
	public View getContentView() { return m_ListView; }

	//
	// Update Methods
	//
	
	protected void loadContent() {
		// request the promo content as a JSON array
		if (m_ContentRequest == null && m_ContentUrl != null) {
			// display the progress bar
			m_ProgressBar.setVisibility(View.VISIBLE);
			// Nothing happens while a request is in flight or when no URL was given. The list
			// stays hidden until didLoadContent runs on success or error.
			m_ListView.setVisibility(View.INVISIBLE);
			// and send the request
			m_ContentRequest = new JsonArrayRequest(m_ContentUrl, m_SuccessListener, m_ErrorListener);
			Requests requests = Requests.getInstance();
			requests.getQueue().add(m_ContentRequest);
		}
	}
	
	/**
	 * Handles both outcomes; the error listener passes null, which leaves an empty list. Clearing
	 * m_ContentRequest first lets the next activate send a new request.
	 */
	protected void didLoadContent(JSONArray contentData) {
		m_ContentRequest = null;
		m_ListView.setVisibility(View.VISIBLE);
		m_ProgressBar.setVisibility(View.INVISIBLE);
		m_ContentList.clear();
		
		Configs cfgs = Configs.getInstance();
		// Rows are built only when config is present; otherwise the list is shown empty.
		if (contentData != null && cfgs != null && cfgs.getConfig() != null) {
			// get the content base URL from the config data
			String EnvUrl = cfgs.getConfig().getContentBaseUrl();
			
			// unpack the content data
			for (int i = 0; i<contentData.length(); i++) {
				// Entries that are not objects, have no "type", or have a type other than "image"
				// or "spacing" are skipped without error.
				JSONObject entry = contentData.optJSONObject(i);
				String type = null;
				if (entry != null) {
					type = Utils.JSON.optString(entry, "type", null);
					if (type != null) {
						if (type.equals("image")) {
							ListViewAdapter.BaseDataType widgetItem = WidgetHelper.create(entry, EnvUrl, m_ActionListner);
							m_ContentList.add(widgetItem);
						}
						else if (type.equals("spacing")) {
							ListViewAdapter.BaseDataType widgetItem = WidgetHelper.create(entry, EnvUrl, m_ActionListner);
							m_ContentList.add(widgetItem);
						}
					}
				}
			}
		}
		m_ListAdaptor.Update(m_ContentList);
		
		doLayout();
	}
	
	protected void clearContent() {
		// Only the adapter is emptied. m_ContentList keeps its rows until the next didLoadContent
		// clears it.
		m_ListAdaptor.Update(new ListViewAdapter.DisplayDataList(null));
	}
}
