package com.cynetor.stadium.data;

import android.content.Context;
import android.graphics.Color;

import com.android.volley.Response;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the venue's news cards, fetched from the search host. One shared instance is set by
 * initInstance. While active, it reloads whenever the user status changes and m_Status is 0.
 */
public class News extends DataActivity {

	public static class Status extends DataActivity.Status {
		public static final int Loading = 1;
		public static final int Succeeded = 2;
		public static final int Failed = 3;
	}

	/**
	 * One news card read from a search hit's "_source" object: an image for the front and a
	 * title, subtitle and text for the back. Colours default to white and sizes to 24/20/20, as
	 * the back view's own JSON does.
	 */
	public static class NewsItem {
		protected String m_FrontImageUrl;
		protected String m_BackTitle;
		protected int m_BackTitleColor;
		protected int m_BackTitleSize;
		protected String m_BackSubTitle;
		protected int m_BackSubTitleColor;
		protected int m_BackSubTitleSize;
		protected String m_BackContent;
		protected int m_BackContentColor;
		protected int m_BackContentSize;

		public NewsItem(JSONObject json) {
			m_FrontImageUrl = Utils.JSON.optString(json, "front_image_url", null);
			m_BackTitle = Utils.JSON.optString(json, "back_title", null);
			m_BackTitleColor = Utils.JSON.optHexColor(json, "back_title_color", Color.WHITE);
			m_BackTitleSize = json.optInt("back_title_size", 24);
			m_BackSubTitle = Utils.JSON.optString(json, "back_subtitle", null);
			m_BackSubTitleColor = Utils.JSON.optHexColor(json, "back_subtitle_color", Color.WHITE);
			m_BackSubTitleSize = json.optInt("back_subtitle_size", 20);
			m_BackContent = Utils.JSON.optString(json, "back_content", null);
			m_BackContentColor = Utils.JSON.optHexColor(json, "back_content_color", Color.WHITE);
			m_BackContentSize = json.optInt("back_content_size", 20);
		}

		public String getFrontImageUrl() { return m_FrontImageUrl; }
		public String getBackTitle() { return m_BackTitle; }
		public int getBackTitleColor() { return m_BackTitleColor; }
		public int getBackTitleSize() { return m_BackTitleSize; }
		public String getBackSubTitle() { return m_BackSubTitle; }
		public int getBackSubTitleColor() { return m_BackSubTitleColor; }
		public int getBackSubTitleSize() { return m_BackSubTitleSize; }
		public String getBackContent() { return m_BackContent; }
		public int getBackContentColor() { return m_BackContentColor; }
		public int getBackContentSize() { return m_BackContentSize; }
	}

	/**
	 * News items taken from a search response shaped as hits.hits[i]._source, in the order of the
	 * hits (the request sorts them by updated_at).
	 */
	public static class List extends ArrayList<NewsItem> {
		private static final long serialVersionUID = 1L;

		public List(JSONObject json) {
			load(json);
		}

		/**
		 * Null input gives null, which didLoad reports as Failed. Any other object gives a list,
		 * possibly empty, and Succeeded.
		 */
		public static List fromJSON(JSONObject json) {
			return (json != null) ? new List(json) : null;
		}

		/**
		 * Appends to the current contents. Hits without "_source" are skipped.
		 */
		public void load(JSONObject json) {
			JSONObject hits = (json != null) ? json.optJSONObject("hits") : null;
			JSONArray array = (hits != null) ? hits.optJSONArray("hits") : null;
			int length = (array != null) ? array.length() : 0;
			for (int i = 0; i < length; i++) {
				JSONObject object = array.optJSONObject(i);
				JSONObject source = (object != null) ? object.optJSONObject("_source") : null;
				if (source != null) {
					add(new NewsItem(source));
				}
			}
		}
	}

//News

	protected static News g_Instance = null;

	protected User.Listener m_UserListener;

	protected Http.JsonRequest m_Request;
	protected List m_List;

	public News(Context context) {
		super(context);
		m_Request = null;
		m_List = null;

		// Created here but registered only between activate and deactivate.
		m_UserListener = new User.Listener() {
			@Override
			public void onStatusChanged() {
				if (m_Status == 0) {
					load();
				}
			}
		};
	}

	@Override
	public void activate() {
		super.activate();
		User.getInstance().addListener(m_UserListener);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		User.getInstance().removeListener(m_UserListener);
	}

	@Override
	public void refresh() {
		super.refresh();
		if (m_Request == null)
			load();
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	/**
	 * Needs both a search host and an auth provider; otherwise nothing is sent and the status is
	 * unchanged. Any pending request is cancelled first so only one is outstanding.
	 */
	protected void load() {
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String path = (env != null) ? env.getESClusterHost() : null;
		OAuth auth = User.getInstance().getUserAuthProvider();
		if (path != null && auth != null) {
			if (m_Request != null) m_Request.cancel();
			String url = String.format("%snews_card/levis/_search?size=100&sort=updated_at", path);
			m_Request = new Http.JsonRequest(url, auth, new Response.Listener<Http.ObjectQueryResponse>() {
				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					didLoad(response);
				}
			});
			Requests.getInstance().getQueue().add(m_Request);
			setStatus(Status.Loading);
		}
	}

	/**
	 * A non-200 answer keeps the previous list and reports Failed.
	 */
	protected void didLoad(Http.ObjectQueryResponse response) {
		m_Request = null;
		List list = (response != null && response.getResponseCode() == 200) ? List.fromJSON(response.getObject()) : null;
		if (list != null) {
			m_List = list;
		}
		setStatus((list != null) ? Status.Succeeded : Status.Failed);
	}

	public List getList() {
		return m_List;
	}

	/**
	 * Replaces any earlier instance without deactivating it.
	 */
	public static News initInstance(Context context) {
		g_Instance = new News(context);
		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static News getInstance() {
		return g_Instance;
	}
}
