package com.cynetor.stadium.flavors;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynetor.stadium.App;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.ContentPanel;

import org.json.JSONObject;

	/**
 * Stadium Flavor Interface Service
 */
public interface FlavorService {

	/**
	 * creates custom Content Panel
	 * @param context
	 * @param commandId
	 * @param dataObject
	 * @return content panel
	 */
	public ContentPanel createContentPanel(Context context, int commandId,
			Object dataObject);

	/**
	 * Process custom action
	 * @param context
	 * @param commandId
	 * @param dataObject
	 */
	public boolean processCustomAction(Context context, int commandId,
			Object dataObject);

	/**
	 * Process Experience context and data
	 * @param context
	 * @param data
	 */
	public void experience(Context context, Object data);
	
	/**
	 * creates custom widget
	 * 
	 * @return widget
	 */
	public Widget createWidget(Context context, double cellWidth,
			double cellHeight, JSONObject contentSpot, String contentUrl,
			Widget.ActionListener actionListener);

    /**
     * Receives the App object rather than a Context. The default implementation in this package
     * does nothing.
     */
    public void liveNationStart(App app);

    /**
     * Callers must handle null, because the default implementation returns no fragment.
     */
    public Fragment getHelloWorldFragment();

    public void appetizeStart(App app);

	/**
	 * The default implementation ignores the context and does nothing.
	 */
	public void loginAppetizeUser(Context context);

	/**
	 * The default implementation does nothing. It is declared next to loginAppetizeUser and takes
	 * the same kind of Context.
	 */
	public void updateAppetizeUser(Context context);
	/**
	 * Process Create Lifecycle
	 * @param context
	 * @param savedInstanceState
	 */
	public void onCreate(Context context, Bundle savedInstanceState);

	/**
	 * Process Start Lifecycle
	 * @param context
	 */
	public void onStart(Context context);

	/*
	 * Process Restart Lifecycle
	 * @param context
	 */
	public void onRestart(Context context);

	/**
	 * Process Resume Lifecycle
	 * @param context
	 */
	public void onResume(Context context);

	/**
	 * Process Pause Lifecycle
	 * @param context
	 */
	public void onPause(Context context);

	/**
	 * Process Stop Lifecycle
	 * @param context
	 */
	public void onStop(Context context);

	/**
	 * Process Destroy Lifecycle
	 * @param context
	 */
	public void onDestroy(Context context);

}
