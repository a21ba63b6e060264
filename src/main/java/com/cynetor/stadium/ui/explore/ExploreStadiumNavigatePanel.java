/*
 * Computes a walking or accessible route between a source and a destination and shows it on an
 * embedded map. When the panel is pushed without a source, it uses the device location. If there
 * is no location, it pushes a location query panel whose answer comes back through
 * didQueryLocation and restarts the route. buildRoute turns both endpoints into directions
 * requests, shows a "Calculating Route." message with a spinner and starts an asynchronous
 * calculation. The listener for that calculation either creates the map with the first route or
 * shows an error, and logs analytics in both cases. The map is detached and paused while another
 * panel covers this one, and reattached when that panel is popped.
 */
package com.cynetor.stadium.ui.explore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class ExploreStadiumNavigatePanel extends ContentPanel
        implements MapView.MapEventListener, MapView.MarkerEventListener,
        MapView.DirectionsEventListener, ExploreQueryLocationPanel.Listener {
    /**
     * Created lazily by createMapView, and only after a route with at least one step arrives. It
     * stays null until then, which is why every lifecycle method checks it.
     */
    protected MapView               m_MapView                   = null;
    /**
     * Non-null exactly while the spinner is shown; showProgress uses this nullity as its shown or
     * hidden state.
     */
    protected ProgressBar           m_ImageProgressBar          = null;
    protected TextView              m_StatusLabel;
    protected Listener              m_Listener;
    /**
     * Source and destination may be a LocalSearchResult, POI, Placemark or MeridianLocation. Any
     * other type yields no directions endpoint and ends in "No routes found".
     */
    protected Object                m_Source;
    protected Object                m_Destination;
    /**
     * Handed to ExploreQueryLocationPanel when the user must pick a starting location; holds bits
     * from NavigationQuery.
     */
    protected int                   m_QueryType;
    /**
     * First route of the last successful response, read by onRouteStepIndexChange to estimate
     * arrival time.
     */
    protected Route                 m_Route;
    protected boolean               m_SetRoute;
    /**
     * Holds the searching or error labels and is laid out over the same rectangle as the map.
     */
    protected LinearLayout          m_Content;

    /**
     * Bit flags for the query type; All sets the low 16 bits, so it matches every flag defined
     * here.
     */
    public static class NavigationQuery {
        public static final int Seat        = (1 << 0);
        public static final int Placemark   = (1 << 1);
        public static final int All         = 0xFFFF;
    }

     /**
      * Builds the header, the status label and the message container only. No route is requested
      * until onPanelDidPush.
      */
     public ExploreStadiumNavigatePanel(Context context, Object src, Object dest, int queryType) {
        super(context);
        m_HeaderBar = HeaderBar.create(this,"Explore Maps");
        m_MapView = null;
        m_StatusLabel = Utils.Label.create(this, "", 24, 0xFF000000, 6, Gravity.CENTER);
        m_StatusLabel.setBackgroundColor(0XFFFFFFFF);
        m_Listener = null;
        m_Source = src;
        m_Destination = dest;
        m_QueryType = queryType;
        m_Route = null;
        m_SetRoute = false;
        m_Content = new LinearLayout(getContext());
        m_Content.setOrientation(LinearLayout.VERTICAL);
        m_Content.setPadding(0, Screen.ddpX(100), 0, 0);
        addView(m_Content);
    }

    /**
     * Same as the base constructor, but also stores a callback listener.
     */
    public ExploreStadiumNavigatePanel(Context context, Object src, Object dest, int queryType, Listener listener) {
       this(context, src, dest, queryType);
       m_Listener = listener;
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // The map may not exist yet if no route has succeeded.
        if ( m_MapView != null ) {
            m_MapView.onPause();
        }
    }

    @Override
    public void onPause() {
        if ( m_MapView != null ) {
            m_MapView.onPause();
        }
    }

    @Override
    public void onResume() {
        if ( m_MapView != null ) {
            m_MapView.onResume();
        }
    }

    @Override
    public void onPanelDidPush() {
        // Without an explicit source, the device's current location becomes the starting point.
        if ( m_Source == null) {
            MeridianLocation location = Meridian.getInstance().getLocation();
            // With no location and a content stack to push onto, the user is asked for a start
            // point, and the return defers buildRoute until didQueryLocation. Otherwise m_Source
            // takes the location even if it is null, and buildRoute then shows "No routes found".
            if ( location == null && m_ContentStack != null) {
                m_ContentStack.push(new ExploreQueryLocationPanel(getContext(), m_QueryType, this), false);
                return;
            } else {
                m_Source = location;
            }
        }
        buildRoute();
    }

    @Override
    public void onPanelWillPush(ContentPanel panel) {
        super.onPanelWillPush(panel);
        // The parent check keeps a second push from pausing and removing a map that is already
        // detached.
        if ( m_MapView != null && m_MapView.getParent() != null ) {
            m_MapView.onPause();
            removeView(m_MapView);
        }
    }

    @Override
    public void onPanelDidPop(ContentPanel panel) {
        super.onPanelDidPop(panel);
        // Adding at index 0 puts the map first in drawing order, beneath the header, content and
        // label.
        if ( m_MapView != null && m_MapView.getParent() == null ) {
            addView(m_MapView, 0);
            m_MapView.onResume();
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        super.doLayout(contentWidth, contentHeight);
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        // The status label takes the bottom tenth. For example, contentHeight 1000 with a 150 px
        // header gives a 100 px label and a 750 px map area.
        int labelHeight = contentHeight / 10;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;

        // Clamped at zero so a very small panel never gets a negative measure spec.
        h = Math.max(h - headerBarHeight - labelHeight, 0);
        if (m_MapView != null) {
            m_MapView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_MapView.layout(x, y, x + w, y + h);
        }

        m_Content.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_Content.layout(x, y, x + w, y + h);

        // The spinner is measured at its natural size, enlarged 1.5 times with integer math and
        // centred in the map area. For example, 48x48 becomes 72x72, and with w = 1080 it gets pX
        // = x + 504.
        if ( m_ImageProgressBar != null ) {
            m_ImageProgressBar.measure(0, 0);
            int pW = m_ImageProgressBar.getMeasuredWidth() * 3 / 2;
            int pH = m_ImageProgressBar.getMeasuredHeight() * 3 / 2;
            int pX = x + (w - pW) / 2;
            int pY = y + (h - pH) / 2;
            m_ImageProgressBar.layout(pX, pY, pX + pW, pY + pH);
        }

        y += h;
        m_StatusLabel.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
        m_StatusLabel.layout(x, y, x + w, y + labelHeight);
    }

    /**
     * Does nothing once the map exists, so later successful routes reuse the same view and
     * listeners. Controls and labels are hidden through the options before onResume starts the
     * view.
     */
    protected void createMapView() {
        if ( m_MapView == null ) {
            m_MapView = new MapView(getContext());
            addView(m_MapView);
            m_MapView.setMarkerEventListener(this);
            m_MapView.setMapEventListener(this);
            m_MapView.setDirectionsEventListener(this);
            m_MapView.setAppKey(Meridian.getInstance().getAppKey());
            m_MapView.setShowsUserLocation(true);
            MapOptions options = m_MapView.getOptions();
            options.HIDE_LEVELS_CONTROL         = true;
            options.HIDE_LOCATION_BUTTON        = true;
            options.HIDE_ACCESSIBILITY_BUTTON   = true;
            options.HIDE_STEP_LABEL             = true;
            options.HIDE_MAP_LABEL              = true;
            options.HIDE_OVERVIEW_BUTTON        = true;
            m_MapView.setOptions(options);
            m_MapView.onResume();
        }
    }

    protected void showProgress(boolean show) {
        // Creates a spinner only when none exists, so repeated calls never stack spinners;
        // doLayout positions the new one at once.
        if ( show && m_ImageProgressBar == null ) {
            m_ImageProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            addView(m_ImageProgressBar);
            doLayout();
        } else if ( !show && m_ImageProgressBar != null) {
            removeView(m_ImageProgressBar);
            m_ImageProgressBar = null;
        }
    }

    /**
     * Clears any earlier message first. When hiding, the container becomes GONE so the map area
     * underneath is uncovered.
     */
    protected void showSearching(boolean show) {
        m_Content.removeAllViews();
        showProgress(show);
        m_Content.setVisibility(show ? VISIBLE : GONE);
        if ( show ) {
            Utils.Label.create(m_Content, "Calculating Route.", 24, 0xFF000000, 16, Gravity.CENTER_HORIZONTAL);
        }
        doLayout();
    }

    /**
     * Unlike showSearching, the container is always made visible, and the spinner is always
     * removed.
     */
    protected void showError(String error) {
        m_Content.removeAllViews();
        showProgress(false);
        m_Content.setVisibility(VISIBLE);
        Utils.Label.create(m_Content, error, 24, 0xFF000000, 16, Gravity.CENTER_HORIZONTAL);
        doLayout();
    }

    /**
     * The transport type follows the accessibility setting at the moment of the request. Results
     * arrive asynchronously through dListener, not as a return value.
     */
    protected void buildRoute() {
        showSearching(true);
        DirectionsSource source = getSourceDestination(m_Source);
        DirectionsDestination destination = getDirectionDestination(m_Destination);
        // If either endpoint cannot be converted, no request is sent and the error is shown
        // immediately.
        if ( source != null && destination != null ) {
            Directions.Builder directionsBuilder = new Directions.Builder()
                    .setAppKey(Meridian.getInstance().getAppKey())
                    .setDestination(destination)
                    .setListener(dListener)
                    .setSource(source)
                    .setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);
            Directions directions = directionsBuilder.build();
            directions.calculate();
        } else {
            showError("No routes found");
        }

    }

    /**
     * Types carrying a placemark resolve to its key, while a MeridianLocation resolves to its map
     * and point. A LocalSearchResult with no placemark matches neither branch and returns null.
     */
    private DirectionsSource getSourceDestination(Object item) {
        if ( item == null ) {
            return null;
        }

        Placemark placemark = null;
        if ( item instanceof LocalSearchResult) {
            placemark = ((LocalSearchResult)item).getPlacemark();
        } else if ( item instanceof POI) {
            placemark = Meridian.Location.createPlacemark((POI)item);
        } else if ( item instanceof Placemark ) {
            placemark = (Placemark)item;
        }
        if ( placemark != null ) {
            return DirectionsSource.forPlacemarkKey(placemark.getKey());
        } else if ( item instanceof MeridianLocation ) {
            MeridianLocation mLocation = (MeridianLocation)item;
            return DirectionsSource.forMapPoint(mLocation.getMap(), mLocation.getPoint());
        }

        return null;
    }

    /**
     * Mirrors getSourceDestination, but builds the destination type, with the same order of type
     * checks and the same null cases.
     */
    private DirectionsDestination getDirectionDestination(Object item) {
        if ( item == null ) {
            return null;
        }

        Placemark placemark = null;
        if ( item instanceof LocalSearchResult) {
            placemark = ((LocalSearchResult)item).getPlacemark();
        } else if ( item instanceof POI) {
            placemark = Meridian.Location.createPlacemark((POI)item);
        } else if ( item instanceof Placemark ) {
            placemark = (Placemark)item;
        }
        if ( placemark != null ) {
            return DirectionsDestination.forPlacemarkKey(placemark.getKey());
        } else if ( item instanceof MeridianLocation ) {
            MeridianLocation mLocation = (MeridianLocation)item;
            return DirectionsDestination.forMapPoint(mLocation.getMap(), mLocation.getPoint());
        }

        return null;
    }

    @Override
    public void onMapLoadStart() {
        CyneTorLog.d(this, "Load map start");
    }

    @Override
    public void onMapLoadFinish() {
        CyneTorLog.d(this, "Load map Finished");
    }

    @Override
    public void onMapLoadFail(Throwable e) {
        CyneTorLog.d(this, String.format("Load map Failed [%s]", e.toString()));
    }

    @Override
    public boolean onMarkerSelect(com.valrorio.meridian.maps.Marker marker) {
        return false;
    }

    @Override
    public Marker markerForPlacemark(com.valrorio.meridian.editor.Placemark placemark) {
        return null;
    }

    @Override
    public boolean onCalloutClick(com.valrorio.meridian.maps.Marker marker) {
        return true;
    }

    @Override
    public boolean onDirectionsClick(com.valrorio.meridian.maps.Marker marker) {
        CyneTorLog.d(this, "onDirectionsClick");
        return true;
    }

    /**
     * Remaining time is the distance of the steps from the given index to the end, times the
     * route's time per unit of distance. For example, steps of 100, 200 and 300 with an expected
     * time of 480 give a multiplier of 0.8. At step 1 that is 500 × 0.8 = 400, and 400 / 60 rounds
     * to 7. An index at or past the last step, or a missing or zero-length route, shows 0.
     */
    @Override
    public boolean onRouteStepIndexChange(int step) {
        CyneTorLog.d(this, String.format("onRouteStepIndexChange %d", step));
        int time = 0;
        if ( m_Route != null && m_Route.getDistance() > 0.0 ) {
            // Estimate remaining time from the distance left, scaled by the route's average pace
            double distance = 0.0;
            double multiplier = m_Route.getExpectedTravelTime() / m_Route.getDistance();
            for ( ; step < m_Route.getSteps().size();) {
                distance += m_Route.getSteps().get(step++).getDistance();
            }
            // Dividing by 60 gives minutes when the expected travel time is in seconds; Math.round
            // goes to the nearest minute.
            time = (int) Math.round(distance * multiplier / 60.0);
        }
        m_StatusLabel.setText(String.format("%d Min Arrival", time));
        return true;
    }

    @Override
    public boolean onDirectionsError(Throwable throwable) {
        return false;
    }

    @Override
    public boolean onDirectionsClosed() {
        return true;
    }

    @Override
    public void onUseAccessiblePathsChange() {

    }

    /**
     * Held in a field, so every buildRoute call passes this same listener instance to its
     * Directions request.
     */
    private Directions.DirectionsListener dListener = new Directions.DirectionsListener() {
        @Override
        public void onDirectionsStart() {
        }

        @Override
        public void onDirectionsComplete(DirectionsResponse directionsResponse) {
            // The searching message and spinner are cleared before the response is checked, so
            // both the success and error paths start from an empty container.
            showSearching(false);
            logAnalyticsResponse(directionsResponse, null);
            if ( directionsResponse.getRoutes() != null && directionsResponse.getRoutes().size() > 0) {
                // Only the first route is used, even when the response holds several.
                m_Route = directionsResponse.getRoutes().get(0);
                m_SetRoute = true;
                RouteStep step = null;
                // A route whose step list is null or empty is treated like no route and falls
                // through to the error.
                if ( m_Route.getSteps() != null && m_Route.getSteps().size() > 0)
                    step = m_Route.getSteps().get(0);
                if ( step != null) {
                    // The map is created only here, on the first usable route; setRoute then
                    // replaces whatever route it showed before.
                    createMapView();
                    m_MapView.setVisibility(View.VISIBLE);
                    m_MapView.setRoute(m_Route);
                    return;
                }
            }
            showError("No routes found");
        }

        @Override
        public void onDirectionsError(Throwable throwable) {
            // Shows the message first, then prints and logs the throwable; the analytics status
            // becomes its message.
            showError("Error occured looking for route.");
            System.out.println(throwable);
            logAnalyticsResponse(null, throwable);
        }

        @Override
        public void onDirectionsCanceled() {

        }
    };

    public interface Listener {
        void didNavigtion();
    }

    /**
     * A non-null result pops the panels above this one and rebuilds the route using the result as
     * the source. A null result calls popContentPanelsToPrevious instead and builds nothing.
     */
    @Override
    public void didQueryLocation(Object result) {
        if ( result != null ) {
            popContentPanelsToSelf();
            m_Source = result;
            buildRoute();
        } else {
            popContentPanelsToPrevious();
        }
    }

    /**
     * Sends one analytics event per directions outcome and returns early when there is nothing to
     * report. Any exception is caught and dropped, so analytics failures never reach the
     * directions callbacks.
     */
    private void logAnalyticsResponse(DirectionsResponse directionsResponse, Throwable error) {
        if ( directionsResponse == null && error == null ) {
            return;
        }
        try {
            ArrayList<Analytics.Property> properties = new ArrayList<>();
            String org = getLocationName(m_Source);
            String dest = getLocationName(m_Destination);
            // -1 marks an unknown count on the error path and keeps the routes property out of the
            // event; a null route list counts as 0.
            int routesCount = -1;
            String status = null;

            if ( directionsResponse != null ) {
                if ( directionsResponse.getRoutes() != null ) {
                    routesCount = directionsResponse.getRoutes().size();
                } else {
                    routesCount = 0;
                }
                if ( routesCount > 0 ) {
                    status = "Stadium routes succeeded";
                } else {
                    status = "Stadium routes NA";
                }
            } else if ( error != null ) {
                status = error.getMessage();
            }

            // getLocationName never returns null, so the origin and destination are always added
            // and the size check below always passes.
            if ( org != null ) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_ORIGIN, org));
            }
            if ( dest != null ) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_DESTINATION, dest));
            }
            if ( routesCount >= 0 ) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_ROUTES, routesCount));
            }
            if ( status != null ) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_STATUS, status));
            }
            if ( properties.size() > 0) {
                Analytics.Property[] propertiesArr = new Analytics.Property[properties.size()];
                Analytics.getInstance().send(Analytics.Categories.EXPLORE, Analytics.Actions.EXPLORE_REQUEST, properties.toArray(propertiesArr));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always returns a name, using "unknown" for a null location, an unrecognised type, a missing
     * name or an exception. A MeridianLocation uses its map id, or else coordinates to six
     * decimals, such as "[12.500000,3.250000]".
     */
    private String getLocationName(Object location) {
        String name = null;
        if ( location == null ) {
            name = "unknown";
        } else {
            try {
                if ( location instanceof LocalSearchResult ) {
                    Placemark placemark = ((LocalSearchResult)location).getPlacemark();
                    if ( placemark != null ) {
                        name = placemark.getName();
                    }
                } else if ( location instanceof POI ) {
                    name = ((POI)location).getName();
                } else if ( location instanceof MeridianLocation ) {
                    MeridianLocation ml = (MeridianLocation)location;
                    if ( ml.getMap() != null ) {
                        name = ml.getMap().getId();
                    }
                    if ( name == null ) {
                        name = String.format("[%.6f,%.6f]", ml.getPoint().x, ml.getPoint().y);
                    }
                } else if ( location instanceof Placemark ) {
                    name = ((Placemark)location).getName();
                }
            } catch (Exception e) {}
            if ( name == null ) {
                name = "unknown";
            }
        }
        return name;
    }
}
