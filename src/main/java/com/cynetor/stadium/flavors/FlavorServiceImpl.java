/*
 * Supplies a do-nothing implementation of FlavorService through a shared instance that is created
 * on first use. Each factory method returns null, processCustomAction returns false, and each
 * start, user and lifecycle hook has an empty body. Callers get the object from getInstance. The
 * protected constructor lets a subclass replace single methods and keep the rest of these
 * defaults. No state is kept, so the hooks can be called in any order, or more than once, with no
 * effect.
 */
package com.cynetor.stadium.flavors;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynetor.stadium.App;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.ContentPanel;

import org.json.JSONObject;

/**
 * Flavor Service implementation 
 *
 */
public class FlavorServiceImpl implements FlavorService {

	/**
	 * Shared instance. It stays null until the first getInstance call and is never reset after
	 * that.
	 */
	private static FlavorServiceImpl instance = null;
	
	/**
	 * Protected, so code outside this package must go through getInstance unless it subclasses
	 * this class.
	 */
	protected FlavorServiceImpl() {   }	

	/**
	 * lazy initialization of service	
	 */
	public static FlavorServiceImpl getInstance() {
		// The first call builds the instance and each later call returns that same object.
		if (instance == null) {
			instance = new FlavorServiceImpl();
		}		
		return instance;
	}
	
	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#createContentPanel(android.content.Context, int, java.lang.Object)
	 */
	@Override
	public ContentPanel createContentPanel(Context context, int command, Object dataObject) {
		// Null means no custom panel exists for any command, so callers must be ready for a null
		// result.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#processCustomAction(android.content.Context, int, java.lang.Object)
	 */
	@Override
	public boolean processCustomAction(Context context, int command, Object dataObject) {
		// False reports that the command was not handled here, for every command.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#experience(android.content.Context, java.lang.Object)
	 */
	@Override
	public void experience(Context context, Object branchObject) {		
	}	
	
	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#createWidget(android.content.Context, double, double, org.json.JSONObject, java.lang.String, com.cynetor.stadium.ui.controls.widgets.Widget.ActionListener)
	 */
	@Override
	public Widget createWidget(Context context, double cellWidth, double cellHeight, JSONObject contentSpot, String contentUrl, Widget.ActionListener actionListener) {
		// Returns null for every content spot, so callers must treat a missing widget as a normal
		// result.
		return null;
	}

    /**
     * The start hooks receive the App but do nothing with it.
     */
    @Override
    public void liveNationStart(App app) {
    }

    @Override
    public Fragment getHelloWorldFragment() {
        // No fragment is supplied; whoever hosts the result has to handle null.
        return null;
    }


    @Override
    public void appetizeStart(App app) {
    }

	/**
	 * The user login and update hooks ignore the context they are given and do no work.
	 */
	@Override
	public void loginAppetizeUser(Context appContext) {	}

	@Override
	public void updateAppetizeUser(Context appContext) { }

    /* (non-Javadoc)
     * @see com.cynetor.stadium.flavors.FlavorService#onCreate(android.content.Context, android.os.Bundle)
     */
	@Override
	public void onCreate(Context context, Bundle savedInstanceState) { }

	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#onStart(android.content.Context)
	 */
	@Override
	public void onStart(Context context) { }
	
    /* (non-Javadoc)
     * @see com.cynetor.stadium.flavors.FlavorService#onRestart(android.content.Context)
     */
	@Override
	public void onRestart(Context context) { }	

	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#onResume(android.content.Context)
	 */
	@Override
	public void onResume(Context context) { }

	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#onPause(android.content.Context)
	 */
	@Override
	public void onPause(Context context) { }

	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#onStop(android.content.Context)
	 */
	@Override
	public void onStop(Context context) { }

	/* (non-Javadoc)
	 * @see com.cynetor.stadium.flavors.FlavorService#onDestroy(android.content.Context)
	 */
	@Override
	public void onDestroy(Context context) { }	
		
}
