/*
 * Builds the navigation screen's base panel, with a header bar over a content layer and an
 * optional centered status label and progress spinner. A static factory turns an incoming route
 * request into the first panel to show. It checks Google Play services, fills in a missing origin
 * from settings or the device location, and then picks a panel by travel mode. Static helpers map
 * maneuver strings and vehicle type codes to drawables, and report each request's outcome to
 * analytics. Every failure path in the factory both logs and returns a NavPanel that shows a
 * message.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The status label and progress bar exist only while shown, so a null field means that element is
 * hidden. doLayoutContent is separate from doLayout so the area under the header can be arranged
 * without touching the header.
 */
public class NavPanel extends ContentPanel
{
	public NavPanel( Context context )
	{
		super( context );
		
		// The header's m_ContentHeight, scaled by Screen.ddpY, sets the band reserved at the top
		// in doLayout.
		m_HeaderBar = HeaderBar.create( this, "Getting to Levi's\u00ae Stadium" );
		
		// Created after the header, the content layer fills everything below it in the panel's
		// background color.
		m_ContentLayer = BaseView.create( this, m_BackgroundColor );
	}
	
	public NavPanel( Context context, String statusMessage )
	{
		// Chains to the main constructor first, so the label is added after the header and content
		// layer exist.
		this( context );
		showStatus( statusMessage );
	}
	
	/**
	 * A RouteSpec argument is used as is, so filling in its origin below changes the caller's
	 * object. A JSONObject is parsed into a new spec, and null or any other type yields an empty
	 * spec.
	 */
	public static ContentPanel createInitialPanel( Context context, Object obj )
	{
		ContentPanel panel = null;
		
		Navigation.RouteSpec routeSpec = null;
		if( obj != null )
		{
			if( obj instanceof Navigation.RouteSpec )
				routeSpec = (Navigation.RouteSpec)obj;
			else
			if( obj instanceof JSONObject )
				routeSpec = new Navigation.RouteSpec( (JSONObject)obj );
		}
		if( routeSpec == null )
			routeSpec = new Navigation.RouteSpec();
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable( context ); 
		if( status != ConnectionResult.SUCCESS )
		{
			// The activity is handed the status code, and the user still gets a panel carrying the
			// message. The -1 route count keeps the routes property out of the analytics event.
			MainActivity.getInstance().updatePlayServices( status );
			
			String statusMessage = "Google Play Services not available";
			
			logAnalytics( routeSpec, statusMessage, -1 );
			
			panel = new NavPanel( context, statusMessage );
		}
		else
		{
			// Origin is resolved in order: one already in the spec, then the static origin string
			// from settings, then the last device location. If the settings string does not parse
			// to coordinates, the device location is tried next.
			if( routeSpec.getOrigin() == null )
			{
				LatLng location = Navigation.Coords.fromString( Settings.getInstance().getNavigationStaticOrigin() );
				if( location != null )
					routeSpec.setOrigin( new Navigation.Location( location ) );
			}
			if( routeSpec.getOrigin() == null )
			{
				Location location = Navigation.Data.getInstance().getLocation();
				if( location != null )
					routeSpec.setOrigin( new Navigation.Location( new LatLng( location.getLatitude(), location.getLongitude() ) ) );
			}
			
			// With no origin, the logged status differs from the text shown. Otherwise an Unknown
			// travel mode asks for a mode, Transit with a transit time of 0 asks for a time, and
			// anything else goes to destinations.
			if( routeSpec.getOrigin() == null )
			{
				logAnalytics( routeSpec, "Current location not available", -1 );
				
				panel = new NavPanel( context, "Failed to retrieve current location" );
			}
			else
			if( routeSpec.getTravelMode() == Navigation.TravelMode.Unknown )
				panel = new NavTravelModesPanel( context, routeSpec );
			else
			if( ( routeSpec.getTravelMode() == Navigation.TravelMode.Transit ) && ( routeSpec.getTransiteTime() == 0 ) )
				panel = new NavTransitTimesPanel( context, routeSpec );
			else
				panel = new NavDestinationsPanel( context, routeSpec );
		}
		
		return panel;
	}
	
    @Override
	protected void doLayout( int width, int height )
    {
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;
        
        // The remaining height is clamped at zero, so a 120-pixel header in a 100-pixel panel
        // gives content height 0 rather than -20.
        int headerBarHeight = Screen.ddpY( m_HeaderBar.m_ContentHeight );
        m_HeaderBar.layout( x, y, x+w, y+headerBarHeight );
        y += headerBarHeight;
        h = Math.max( h-headerBarHeight, 0 );
        
        doLayoutContent( x, y, w, h );
    }
    
    protected void doLayoutContent( int x, int y, int w, int h )
    {
    	m_ContentLayer.layout( x, y, x+w, y+h );
        
        if( m_StatusText != null )
        {
        	// Width is capped at three quarters of the area, and a height spec of 0 is
        	// UNSPECIFIED, so the label wraps as tall as it needs. With w=800 the cap is 600, and
        	// a 500-wide label gets tx = x+150 to center it.
        	m_StatusText.measure( View.MeasureSpec.makeMeasureSpec( ( w * 3 ) / 4, View.MeasureSpec.AT_MOST ), 0 );
        	int tw = m_StatusText.getMeasuredWidth();
        	int th = m_StatusText.getMeasuredHeight();
        	int tx = x + ( ( w - tw ) / 2 );
        	int ty = y + ( ( h - th ) / 2 );
        	
        	m_StatusText.layout( tx, ty, tx + tw, ty + th );
        }
        
        if( m_ProgressBar != null )
        {
        	// Measured with unspecified specs, then laid out 1.5 times larger, so a 48-pixel
        	// spinner occupies 72. It shares its center with the status label, so the two overlap
        	// when both are shown.
        	m_ProgressBar.measure( 0, 0 );
        	int pw = ( m_ProgressBar.getMeasuredWidth() * 3 ) / 2;
        	int ph = ( m_ProgressBar.getMeasuredHeight() * 3 ) / 2;
        	int px = x + ( ( w - pw ) / 2 );
        	int py = y + ( ( h - ph ) / 2 );
        	
        	m_ProgressBar.layout( px, py, px + pw, py + ph );
        }
    }
    
    protected CharSequence getStatus()
    {
    	// Returns null whenever no status is shown.
    	return m_StatusText != null ? m_StatusText.getText() : null;
    }
    
    protected void showStatus( String statusText )
    {
    	// Creates, removes or retexts the label depending on which side is null; a null label with
    	// null text changes nothing but still requests layout.
    	if( ( m_StatusText == null ) && ( statusText != null ) )
    		m_StatusText = Utils.Label.create( this, statusText, 24, 0xFF191919, 6, Gravity.CENTER, true );
    	else
    	if( ( m_StatusText != null ) && ( statusText == null ) )
    	{
    		// Clearing the field after removal makes getStatus and doLayoutContent treat the label
    		// as gone.
    		removeView( m_StatusText );
    		m_StatusText = null;
    	}
    	else
    	if( ( m_StatusText != null ) && ( statusText != null ) )
    		m_StatusText.setText( statusText );
    	
    	// Relayout is needed so doLayoutContent re-centers the label after its text or presence
    	// changes.
    	requestLayout();
    }
    
    protected boolean hasProgress()
    {
    	return m_ProgressBar != null;
    }
    
    protected void showProgress( boolean show )
    {
    	// Repeated calls with true keep a single bar, and false on an absent bar only requests
    	// layout.
    	if( ( m_ProgressBar == null ) && show )
    		m_ProgressBar = Utils.Progress.create( this );
    	else
    	if( ( m_ProgressBar != null ) && ! show )
    	{
    		removeView( m_ProgressBar );
    		m_ProgressBar = null;
    	}
    	
    	requestLayout();
    }
    
    //---------------------------------
    // Maneuvers.
    //---------------------------------
    
    public static int getManeuverIconId( String maneuver )
    {
    	// Null or unrecognized strings keep this fallback drawable. Matching ignores case, so
    	// "TURN-LEFT" yields the turn-left icon.
    	int id = R.drawable.navigation_maneuver_null;
    	
    	if( maneuver != null )
    	{
    		if( maneuver.equalsIgnoreCase( "ferry-train" ) )
    			id = R.drawable.navigation_maneuver_ferry_train;
    		else
    		if( maneuver.equalsIgnoreCase( "ferry" ) )
    			id = R.drawable.navigation_maneuver_ferry;
    		else
    		if( maneuver.equalsIgnoreCase( "fork-left" ) )
    			id = R.drawable.navigation_maneuver_fork_left;
    		else
    		if( maneuver.equalsIgnoreCase( "fork-right" ) )
    			id = R.drawable.navigation_maneuver_fork_right;
    		else
    		if( maneuver.equalsIgnoreCase( "merge" ) )
    			id = R.drawable.navigation_maneuver_merge;
    		else
    		if( maneuver.equalsIgnoreCase( "ramp-left" ) )
    			id = R.drawable.navigation_maneuver_ramp_left;
    		else
    		if( maneuver.equalsIgnoreCase( "ramp-right" ) )
    			id = R.drawable.navigation_maneuver_ramp_right;
    		else
    		if( maneuver.equalsIgnoreCase( "roundabout-left" ) )
    			id = R.drawable.navigation_maneuver_roundabout_left;
    		else
    		if( maneuver.equalsIgnoreCase( "roundabout-right" ) )
    			id = R.drawable.navigation_maneuver_roundabout_right;
    		else
    		if( maneuver.equalsIgnoreCase( "straight" ) )
    			id = R.drawable.navigation_maneuver_straight;
    		else
    		if( maneuver.equalsIgnoreCase( "turn-left" ) )
    			id = R.drawable.navigation_maneuver_turn_left;
    		else
    		if( maneuver.equalsIgnoreCase( "turn-right" ) )
    			id = R.drawable.navigation_maneuver_turn_right;
    		else
    		if( maneuver.equalsIgnoreCase( "turn-sharp-left" ) )
    			id = R.drawable.navigation_maneuver_turn_sharp_left;
    		else
    		if( maneuver.equalsIgnoreCase( "turn-sharp-right" ) )
    			id = R.drawable.navigation_maneuver_turn_sharp_right;
    		else
    		if( maneuver.equalsIgnoreCase( "turn-slight-left" ) )
    			id = R.drawable.navigation_maneuver_turn_slight_left;
    		else
    		if( maneuver.equalsIgnoreCase( "turn-slight-right" ) )
    			id = R.drawable.navigation_maneuver_turn_slight_right;
    		else
    		if( maneuver.equalsIgnoreCase( "uturn-left" ) )
    			id = R.drawable.navigation_maneuver_uturn_left;
    		else
    		if( maneuver.equalsIgnoreCase( "uturn-right" ) )
    			id = R.drawable.navigation_maneuver_uturn_right;
    	}
    	
    	return id;
    }
    
    public static int getVehicleIconId( int type )
    {
    	// Unlisted codes return 0, which is not a drawable id, so callers get no icon. Several
    	// codes share one drawable: 1, 6, 7 and 8 give rail, and 9 to 11 give bus.
    	int id = 0;
    	
    	// Numeric transit vehicle type codes.
    	switch( type )
    	{
    		case 2:
    			id = R.drawable.navigation_vehicle_metro;
    			break;
    		
    		case 3:
    			id = R.drawable.navigation_vehicle_subway;
    			break;
    		
    		case 4:
    			id = R.drawable.navigation_vehicle_tram;
    			break;
    			
    		case 5:
    			id = R.drawable.navigation_vehicle_monorail;
    			break;
    			
    		case 1:
    		case 6:
    		case 7:
    		case 8:
    			id = R.drawable.navigation_vehicle_rail;
    			break;
    			
    		case 9:
    		case 10:
    		case 11:
    			id = R.drawable.navigation_vehicle_bus;
    			break;
    			
    		case 12:
    			id = R.drawable.navigation_vehicle_taxi;
    			break;
    			
    		case 13:
    			id = R.drawable.navigation_vehicle_ferry;
    			break;
    		
    		case 14:
    			id = R.drawable.navigation_vehicle_cablecar;
    			break;
    			
    		case 15:
    			id = R.drawable.navigation_vehicle_gondola;
    			break;
    			
    		case 16:
    			id = R.drawable.navigation_vehicle_funicular;
    			break;
    			
    		case 17:
    			id = R.drawable.navigation_vehicle_other;
    			break;
    	}
    	
    	return id;
    }
    
    /**
     * Any exception while building or sending is caught and dropped, so a logging failure never
     * interrupts panel creation.
     */
    public static void logAnalytics( Navigation.RouteSpec routeSpec, String status, int routes )
    {
    	try
    	{
			// Travel Mode
			String travelMode = ( routeSpec != null ? Navigation.TravelMode.toString( routeSpec.getTravelMode() ) : null );
			// After this fallback the travel mode is never null, so every event carries at least
			// that property.
			if( travelMode == null )
				travelMode = "unknown";
			
			// Origin
			String origin = ( ( routeSpec == null ) || ( routeSpec.getTravelMode() == Navigation.TravelMode.Drive ) ? null :
							  ( routeSpec.getOrigin() != null ? "available" : "NA" ) );
			
			// Destination
			String destination = ( ( routeSpec != null ) && ( routeSpec.getDestination() != null ) ? routeSpec.getDestination().getName() : "unknown" );
			
			// Origin is omitted for a null spec or Drive mode and otherwise reads "available" or
			// "NA". Destination falls back to "unknown", but a destination whose name is null is
			// left out.
			ArrayList<Analytics.Property> properties = new ArrayList<Analytics.Property>();
			
			if( travelMode != null )
				properties.add( new Analytics.Property( Analytics.Properties.NAVIGATION_TRAVEL_MODE, travelMode ) );
			
			if( origin != null )
				properties.add( new Analytics.Property( Analytics.Properties.NAVIGATION_ORIGIN, origin ) );
			
			if( destination != null )
				properties.add( new Analytics.Property( Analytics.Properties.NAVIGATION_DESTINATION, destination ) );
			
			// A negative count, such as the -1 from createInitialPanel, leaves the routes property
			// out.
			if( routes >= 0 )
				properties.add( new Analytics.Property( Analytics.Properties.NAVIGATION_ROUTES, routes ) );
			
			if( status != null )
				properties.add( new Analytics.Property( Analytics.Properties.NAVIGATION_STATUS, status ) );
			
			if( properties.size() > 0 )
				Analytics.getInstance().send( Analytics.Categories.NAVIGATION, Analytics.Actions.NAVIGATION_REQUEST, properties.toArray(new Analytics.Property[properties.size()] ) );
    	}
    	catch( Exception e )
    	{
    	}
    }
    
    //---------------------------------
    // Fields.
    //---------------------------------
    
    protected BaseView m_ContentLayer;
    
    /**
     * Created lazily by showStatus and nulled when hidden; layout skips it while null.
     */
    protected TextView m_StatusText;
    /**
     * Created by showProgress(true) and nulled by showProgress(false); hasProgress reports whether
     * it exists.
     */
    protected ProgressBar m_ProgressBar;
}
