/*
 * Shows one game update in full inside a scroll view, with a status label and a spinner above it.
 * When given an update it shows it at once and never loads. Without one, activate requests the
 * update list through GameCenterUpdatesPanel.load and shows the first entry, or a "no news"
 * message if the list is empty or no request can be made. Leaving the panel cancels any request
 * still pending. UpdateView measures itself to its content, and the scroll view shows it in the
 * space below the header.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * One game update in full: photo, title, time and text. Opened without an update (the news
 * command) it shows the latest update from the game server.
 */
public class GameCenterUpdateDetailPanel extends ContentPanel
{
	/**
	 * Null until an update is given or loaded; once set, activate no longer loads.
	 */
	protected Game.Update m_Update;
	protected Http.JsonRequest m_Request = null;

	protected ScrollView m_ScrollView;
	protected UpdateView m_UpdateView;
	protected TextView m_StatusLabel;
	protected ProgressBar m_ProgressBar = null;

	public GameCenterUpdateDetailPanel(Context context)
	{
		this(context, null);
	}

	public GameCenterUpdateDetailPanel(Context context, Game.Update update)
	{
		super(context);

		m_Update = update;
		m_HeaderBar = HeaderBar.create(this, "News");

		m_ScrollView = new ScrollView(context);
		m_UpdateView = new UpdateView(context);
		m_ScrollView.addView(m_UpdateView);
		addView(m_ScrollView);

		m_StatusLabel = Utils.Label.create(this, "", 22, 0xFF191919, 6, android.view.Gravity.CENTER, true);
		// The status label stays hidden until a load returns no updates.
		m_StatusLabel.setVisibility(View.GONE);

		if (m_Update != null)
			m_UpdateView.setUpdate(m_Update);
	}

	@Override
	protected void doLayout(int contentWidth, int contentHeight)
	{
		int w = contentWidth, h = contentHeight;
		int headerH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(0, 0, w, headerH);
		h = Math.max(h - headerH, 0);

		// A zero height spec is unspecified, so the update view takes its full content height and
		// the scroll view scrolls it.
		m_UpdateView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		m_UpdateView.layout(0, 0, w, m_UpdateView.getMeasuredHeight());
		m_ScrollView.layout(0, headerH, w, headerH + h);

		int gutter = Screen.ddpX(20);
		m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(Math.max(w - gutter * 2, 0), MeasureSpec.EXACTLY), 0);
		int sh = m_StatusLabel.getMeasuredHeight();
		// The status label is centred in the area below the header.
		int sy = headerH + (h - sh) / 2;
		m_StatusLabel.layout(gutter, sy, w - gutter, sy + sh);

		if (m_ProgressBar != null)
		{
			m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// The spinner is drawn at 1.5 times its measured size and centred on the whole panel,
			// header included.
			int pw = (int)(m_ProgressBar.getMeasuredWidth() * 1.5);
			int ph = (int)(m_ProgressBar.getMeasuredHeight() * 1.5);
			int l = (contentWidth - pw) / 2, t = (contentHeight - ph) / 2;
			m_ProgressBar.layout(l, t, l + pw, t + ph);
		}
	}

	@Override
	public void activate()
	{
		super.activate();

		if (m_Update == null)
			loadData();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();

		// Cancelling stops a late answer from updating a panel that has been left.
		if (m_Request != null)
		{
			m_Request.cancel();
			m_Request = null;
		}
	}

	protected void showProgress(boolean show)
	{
		// Repeated calls with the same value do nothing, so only one spinner is ever added.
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

	protected void loadData()
	{
		if (m_Request != null)
			m_Request.cancel();

		m_Request = GameCenterUpdatesPanel.load(new Response.Listener<Game.Updates>()
		{
			@Override
			public void onResponse(Game.Updates updates)
			{
				m_Request = null;
				showProgress(false);
				didLoadData(updates);
			}
		});

		// A null request means nothing was sent, so the empty state is shown immediately instead
		// of waiting.
		if (m_Request != null)
			showProgress(true);
		else
			didLoadData(null);
	}

	protected void didLoadData(Game.Updates updates)
	{
		if (updates != null && updates.size() > 0)
		{
			m_Update = updates.get(0);
			m_UpdateView.setUpdate(m_Update);
			m_StatusLabel.setVisibility(View.GONE);
		}
		else
		{
			m_StatusLabel.setText("There is no news at this time.");
			m_StatusLabel.setVisibility(View.VISIBLE);
		}
		// The label's visibility or the update may have changed, so the panel is placed again.
		doLayout();
	}

	/**
	 * The update's photo (16:9, only when it has one) above its title, time and text; as tall as
	 * its content.
	 */
	public static class UpdateView extends BaseView
	{
		/**
		 * Height over width for the photo; for example, a width of 1080 gives Math.round(607.5) =
		 * 608.
		 */
		protected static final float m_PhotoRatio = 9.0f / 16.0f;
		protected int m_GutterX = 20, m_GutterY = 15;

		protected ImageControl m_PhotoView;
		protected TextView m_TitleView;
		protected TextView m_TimeView;
		protected TextView m_TextView;

		public UpdateView(Context context)
		{
			super(context);

			setBackgroundColor(Color.WHITE);
			m_PhotoView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, 0xFFE2E4E5);
			m_PhotoView.setVisibility(View.GONE);
			m_TitleView = Utils.Label.create(this, "", 28, 0xFF191919, 18, true);
			m_TimeView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6);
			m_TextView = Utils.Label.create(this, "", 22, 0xFF191919, 6, true);
		}

		public void setUpdate(Game.Update update)
		{
			boolean hasPhoto = Utils.Str.Lenght(update.getPhotoUrl()) > 0;
			m_PhotoView.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
			if (hasPhoto)
				m_PhotoView.update(update.getPhotoUrl());

			m_TitleView.setText(update.getTitle());
			m_TimeView.setText(update.getTime());
			m_TextView.setText(update.getText());

			requestLayout();
		}

		/**
		 * Places the views for the width and returns the height they need.
		 */
		protected int layoutViews(int w, boolean place)
		{
			int y = 0;
			if (m_PhotoView.getVisibility() == View.VISIBLE)
			{
				int ph = Math.round(w * m_PhotoRatio);
				if (place)
				{
					m_PhotoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
					m_PhotoView.layout(0, 0, w, ph);
				}
				y += ph;
			}

			int gx = Screen.ddpX(m_GutterX), gy = Screen.ddpY(m_GutterY);
			int textW = Math.max(w - gx * 2, 0);
			y += gy;
			for (TextView view : new TextView[] { m_TitleView, m_TimeView, m_TextView })
			{
				// The text is measured at the fixed width with no height limit, so long text wraps
				// onto as many lines as it needs.
				view.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
				int vh = view.getMeasuredHeight();
				if (place)
					view.layout(gx, y, gx + textW, y + vh);
				y += vh + gy / 2;
			}
			return y + gy;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// The height is computed for the given width, without placing anything.
			setMeasuredDimension(w, layoutViews(w, false));
		}

		@Override
		protected void doLayout(int w, int h)
		{
			// The height passed in is ignored; positions depend only on the width.
			layoutViews(w, true);
		}
	}
}
