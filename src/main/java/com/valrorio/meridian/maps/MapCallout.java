/*
 * Callout view with a title and a directions button that forwards taps on the button and on the
 * callout body to a MapCalloutListener. Its child views come from the mr_map_callout layout
 * inflated into this view and are looked up in onFinishInflate, so the title and button accessors
 * work only after that has run.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;

public class MapCallout extends RelativeLayout {
	private TextView titleView;
	private Button directionsButton;
	private String title;
	private MapCalloutListener listener;

	public MapCallout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.mr_map_callout, this);
	}

	public boolean getDirectionsButtonEnabled() {
		return directionsButton.isEnabled();
	}

	public String getTitle() {
		return title;
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(R.id.mr_callout_title);
		directionsButton = (Button) findViewById(R.id.mr_callout_button);
		// Index 1 of getCompoundDrawables is the top drawable; SRC_ATOP tints it with the callout
		// blue while keeping its shape.
		Drawable d = directionsButton.getCompoundDrawables()[1];
		d.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.mr_callout_blue), PorterDuff.Mode.SRC_ATOP));
		directionsButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				if (listener != null) {
					listener.onDirectionsButtonClick();
				}
			}
		});
		// A tap on the callout body reports onCalloutClicked, while taps on the button go to its
		// own listener instead.
		setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null) {
					listener.onCalloutClicked();
				}
			}
		});
	}

	public void setDirectionsButtonEnabled(boolean enabled) {
		directionsButton.setEnabled(enabled);
	}

	public void setListener(MapCalloutListener listener) {
		this.listener = listener;
	}

	/**
	 * The raw title, null included, is kept for getTitle, while the view shows an empty string for
	 * null.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setText("");
		}
	}

	public static interface MapCalloutListener {
		public void onCalloutClicked();
		public void onDirectionsButtonClick();
	}
}
