/*
 * Fetches alternative routes between the route spec's origin and destination from a directions
 * service and lists them, each one expandable into its steps. When the panel is pushed, loadRoutes
 * builds the query URL and queues one JSON request. didLoadRoutes parses the reply into Route
 * objects, each holding its first leg's Steps, and buildContent turns them into list items.
 * m_SelectedRoute is shared by onEntry and buildContent: the route at that index gets
 * StepListItemView rows inserted under its entry. deactivate cancels the pending request, and each
 * new loadRoutes cancels the one before it.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The routes from the spec's origin to its destination by its travel mode, from the directions
 * service. Each route lists its duration and distance; tapping one shows its steps with the
 * maneuver or transit vehicle icons.
 */
public class NavRoutesPanel extends NavListPanel
{
    /**
     * Transit vehicle types in the order of the numeric codes NavPanel.getVehicleIconId takes
     * (RAIL is 1).
     */
    protected static final List<String> VEHICLE_TYPES = Arrays.asList(
            "RAIL", "METRO_RAIL", "SUBWAY", "TRAM", "MONORAIL", "HEAVY_RAIL", "COMMUTER_TRAIN",
            "HIGH_SPEED_TRAIN", "BUS", "INTERCITY_BUS", "TROLLEYBUS", "SHARE_TAXI", "FERRY",
            "CABLE_CAR", "GONDOLA_LIFT", "FUNICULAR", "OTHER");

    /**
     * May be null. loadRoutes guards it, and buildContent only runs after a load that found a spec
     * with a destination.
     */
    protected Navigation.RouteSpec m_RouteSpec;
    /**
     * Stays null until the first reply parses, then is replaced by a new list on every reply.
     */
    protected ArrayList<Route> m_Routes = null;
    /**
     * Index into m_Routes of the route whose steps are shown, or -1 when none is.
     */
    protected int m_SelectedRoute = -1;
    /**
     * The directions request in flight, or null when none is; didLoadRoutes and deactivate both
     * clear it.
     */
    protected Http.JsonRequest m_Request = null;

    public NavRoutesPanel(Context context, Navigation.RouteSpec routeSpec)
    {
        super(context);

        m_RouteSpec = routeSpec;
    }

    @Override
    public void onPanelDidPush()
    {
        super.onPanelDidPush();

        // Routes are fetched on every push, not in the constructor, so the spec's origin is read
        // when the panel appears.
        loadRoutes();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        // Cancels an unfinished directions request and forgets it, so a later loadRoutes starts
        // with no request pending.
        if (m_Request != null)
        {
            m_Request.cancel();
            m_Request = null;
        }
    }

    //------------------------------------------------------------------------
    // Directions
    //------------------------------------------------------------------------

    /**
     * The directions service, from the "stadium.directions" setting; by default the one beside the
     * app config.
     */
    protected static String getDirectionsUrl()
    {
        return System.getProperty("stadium.directions", Environments.getAppConfigUrl() + "/directions/json");
    }

    protected static String getModeName(int travelMode)
    {
        // Any mode not listed, walking included, falls through to "walking"; getModeIconId follows
        // the same cases.
        switch (travelMode)
        {
            case Navigation.TravelMode.Drive: return "driving";
            case Navigation.TravelMode.Transit: return "transit";
            case Navigation.TravelMode.Bicycle: return "bicycling";
        }
        return "walking";
    }

    protected void loadRoutes()
    {
        // Each link of the chain is null-guarded, so a missing spec, destination or location
        // reaches the status branch below instead of throwing.
        Navigation.Location origin = m_RouteSpec != null ? m_RouteSpec.getOrigin() : null;
        Navigation.Destination destination = m_RouteSpec != null ? m_RouteSpec.getDestination() : null;
        Navigation.Location target = destination != null ? destination.getLocation() : null;

        if (origin == null || origin.getLatLng() == null || target == null || target.getLatLng() == null)
        {
            // When both ends are missing, the origin message wins; the failure is logged with a
            // route count of -1.
            String status = (origin == null || origin.getLatLng() == null) ? "Failed to retrieve current location" : "Destination location not available";
            NavPanel.logAnalytics(m_RouteSpec, status, -1);
            showStatus(status);
            return;
        }

        // Gives e.g.
        // "...?origin=40.712800,-74.006000&destination=...&mode=transit&alternatives=true";
        // alternatives=true asks the service for more than one route.
        StringBuilder url = new StringBuilder(getDirectionsUrl());
        url.append("?origin=").append(formatLatLng(origin.getLatLng()));
        url.append("&destination=").append(formatLatLng(target.getLatLng()));
        url.append("&mode=").append(getModeName(m_RouteSpec.getTravelMode()));
        url.append("&alternatives=true");

        if (m_RouteSpec.getTravelMode() == Navigation.TravelMode.Transit)
        {
            // Transit times go in seconds: "arrive by" sets the arrival, anything else the
            // departure, which is now when no time was chosen.
            long time = m_RouteSpec.getTransiteTime() != 0 ? m_RouteSpec.getTransiteTime() : System.currentTimeMillis();
            // A time type of 2 chooses arrival_time and any other value departure_time; dividing
            // by 1000 turns milliseconds into seconds, so 90500 ms is sent as 90.
            url.append(m_RouteSpec.getTransiteTimeType() == 2 ? "&arrival_time=" : "&departure_time=").append(time / 1000);
        }

        // Cancels the earlier request before m_Request is overwritten by the new one.
        if (m_Request != null)
            m_Request.cancel();

        // Clears any earlier status message and shows the spinner until didLoadRoutes hides it.
        showStatus(null);
        showProgress(true);
        // m_Request is assigned inline so deactivate and the next loadRoutes can cancel it; a null
        // or failed response is handled in didLoadRoutes.
        Requests.getInstance().getQueue().add(m_Request = new Http.JsonRequest(url.toString(), null, new Response.Listener<Http.ObjectQueryResponse>()
        {
            @Override
            public void onResponse(Http.ObjectQueryResponse response)
            {
                didLoadRoutes(response);
            }
        }));
    }

    protected static String formatLatLng(LatLng latLng)
    {
        // Locale.US keeps the decimal separator a dot whatever the device locale; %f gives six
        // decimals, so 40.7128 becomes "40.712800".
        return String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude);
    }

    protected void didLoadRoutes(Http.ObjectQueryResponse response)
    {
        // This is the request's completion, so it is no longer pending.
        m_Request = null;
        showProgress(false);

        // Only HTTP 200 with a parsed body counts. A null response, any other code or a missing
        // object all end in the failure status.
        JSONObject obj = (response != null && response.getResponseCode() == 200) ? response.getObject() : null;
        if (obj == null)
        {
            NavPanel.logAnalytics(m_RouteSpec, "Failed to load routes", -1);
            showStatus("Failed to load routes");
            return;
        }

        // Entries of "routes" that are not objects are skipped; a missing "routes" array leaves
        // the list empty.
        m_Routes = new ArrayList<Route>();
        JSONArray routes = obj.optJSONArray("routes");
        for (int i = 0; routes != null && i < routes.length(); i++)
        {
            JSONObject route = routes.optJSONObject(i);
            if (route != null)
                m_Routes.add(new Route(route));
        }

        // The service's "status" field and the route count are logged even when no route was
        // found.
        NavPanel.logAnalytics(m_RouteSpec, Utils.JSON.optString(obj, "status", null), m_Routes.size());

        if (m_Routes.size() == 0)
        {
            showStatus("There are no routes available for this travel mode");
            return;
        }

        // A lone route opens expanded; with several, none does until one is tapped.
        m_SelectedRoute = m_Routes.size() == 1 ? 0 : -1;
        buildContent();
    }

    /**
     * Rebuilds the whole list from m_Routes and m_SelectedRoute on every call: after a load and
     * after each tap.
     */
    protected void buildContent()
    {
        m_ContentList.clear();

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(50));
        String title = m_RouteSpec.getDestination().getName() != null ? "Routes to " + m_RouteSpec.getDestination().getName() : "Routes";
        m_ContentList.add(new HeadingListItemView.Item(title, 24, 0xFF191919, 6, 1));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

        int modeIcon = getModeIconId(m_RouteSpec.getTravelMode());
        for (int i = 0; i < m_Routes.size(); i++)
        {
            Route route = m_Routes.get(i);

            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
            // Uses "via " plus the summary when there is one, else a 1-based name, so index 1
            // becomes "Route 2".
            String name = Utils.Str.Lenght(route.m_Summary) > 0 ? "via " + route.m_Summary : String.format("Route %d", i + 1);
            // The Integer tag is what onEntry reads back as the route index.
            m_ContentList.add(new EntryListItemView.Item(name, route.getDetail(), modeIcon, Integer.valueOf(i)));

            // Only the selected route's steps are inserted, directly under its own entry.
            if (i == m_SelectedRoute)
            {
                for (Step step : route.m_Steps)
                    m_ContentList.add(new StepListItemView.Item(step));
            }
        }

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
        // The adapter is told after the list has been rebuilt, so it redraws from the new items.
        m_ListAdaptor.notifyDataSetChanged();

        doLayout();
    }

    /**
     * Walking is the fallback icon for any mode not listed.
     */
    protected static int getModeIconId(int travelMode)
    {
        switch (travelMode)
        {
            case Navigation.TravelMode.Drive: return R.drawable.navigation_mode_drive;
            case Navigation.TravelMode.Transit: return R.drawable.navigation_mode_public_transport;
            case Navigation.TravelMode.Bicycle: return R.drawable.navigation_mode_cycle;
        }
        return R.drawable.navigation_mode_walk;
    }

    @Override
    protected void onEntry(View view)
    {
        // Rows without an Integer tag, such as headings or steps, are ignored.
        Object tag = view != null ? view.getTag() : null;
        if (tag instanceof Integer)
        {
            // A tap shows the route's steps, or hides them when they are showing.
            int index = (Integer) tag;
            // With route 1 shown, tapping 1 gives -1 and hides it, while tapping 2 gives 2 and
            // moves the expansion there.
            m_SelectedRoute = (index == m_SelectedRoute) ? -1 : index;
            buildContent();
        }
    }

    //------------------------------------------------------------------------
    // Routes as the directions service answers them
    //------------------------------------------------------------------------

    protected static String optText(JSONObject obj, String key)
    {
        // Reads the "text" of a nested object such as "distance": {"text": "10.2 mi"}. The result
        // is null when obj, the sub-object or its text is missing.
        JSONObject value = obj != null ? obj.optJSONObject(key) : null;
        return value != null ? Utils.JSON.optString(value, "text", null) : null;
    }

    /**
     * One entry of the reply's "routes" array. Any field the reply lacks stays null, and m_Steps
     * stays empty.
     */
    public static class Route
    {
        public String m_Summary;
        public String m_Distance;
        public String m_Duration;
        public String m_DepartureTime;
        public String m_ArrivalTime;
        public ArrayList<Step> m_Steps = new ArrayList<Step>();

        /**
         * route must not be null, since it is read without a check.
         */
        public Route(JSONObject route)
        {
            m_Summary = Utils.JSON.optString(route, "summary", null);

            // One leg per route, as no waypoints are asked for.
            JSONArray legs = route.optJSONArray("legs");
            // Only the first leg is read.
            JSONObject leg = legs != null ? legs.optJSONObject(0) : null;
            if (leg != null)
            {
                m_Distance = optText(leg, "distance");
                m_Duration = optText(leg, "duration");
                // Departure and arrival times are read here; getDetail shows them only when both
                // are present.
                m_DepartureTime = optText(leg, "departure_time");
                m_ArrivalTime = optText(leg, "arrival_time");

                JSONArray steps = leg.optJSONArray("steps");
                for (int i = 0; steps != null && i < steps.length(); i++)
                {
                    JSONObject step = steps.optJSONObject(i);
                    if (step != null)
                        m_Steps.add(new Step(step));
                }
            }
        }

        /**
         * "25 mins, 10.2 mi", with "8:05am - 8:30am" added for transit routes.
         */
        public String getDetail()
        {
            // Joins the non-empty duration and distance with ", ", so a missing duration gives
            // just "10.2 mi" with no leading comma.
            StringBuilder detail = new StringBuilder();
            for (String part : new String[] { m_Duration, m_Distance })
            {
                if (Utils.Str.Lenght(part) > 0)
                {
                    if (detail.length() > 0)
                        detail.append(", ");
                    detail.append(part);
                }
            }
            // Both times are needed; with only one, no time line is added.
            if (m_DepartureTime != null && m_ArrivalTime != null)
                detail.append("\n").append(m_DepartureTime).append(" - ").append(m_ArrivalTime);
            return detail.toString();
        }
    }

    /**
     * One entry of a leg's "steps". m_VehicleType stays 0 and m_TransitInfo null for steps without
     * transit details.
     */
    public static class Step
    {
        public String m_Instructions;
        public String m_Distance;
        public String m_Duration;
        public String m_Maneuver;
        public int m_VehicleType = 0;
        public String m_TransitInfo;

        public Step(JSONObject step)
        {
            // The HTML instructions are turned into plain text by Html.fromHtml, with surrounding
            // whitespace trimmed.
            String html = Utils.JSON.optString(step, "html_instructions", null);
            m_Instructions = html != null ? Html.fromHtml(html).toString().trim() : null;
            m_Distance = optText(step, "distance");
            m_Duration = optText(step, "duration");
            m_Maneuver = Utils.JSON.optString(step, "maneuver", null);

            JSONObject transit = step.optJSONObject("transit_details");
            if (transit != null)
            {
                JSONObject line = transit.optJSONObject("line");
                JSONObject vehicle = line != null ? line.optJSONObject("vehicle") : null;
                String type = vehicle != null ? Utils.JSON.optString(vehicle, "type", null) : null;
                // The type's position in VEHICLE_TYPES plus one, so "RAIL" gives 1 and "BUS" gives
                // 9; an unlisted type gives indexOf -1 + 1 = 0, the same as no vehicle.
                m_VehicleType = type != null ? VEHICLE_TYPES.indexOf(type.toUpperCase(Locale.US)) + 1 : 0;

                // short_name is preferred, name is the fallback, and the result is null when the
                // line has neither.
                String lineName = line != null ? Utils.JSON.optString(line, "short_name", Utils.JSON.optString(line, "name", null)) : null;
                JSONObject from = transit.optJSONObject("departure_stop");
                JSONObject to = transit.optJSONObject("arrival_stop");
                int stops = transit.optInt("num_stops", 0);

                StringBuilder info = new StringBuilder();
                if (lineName != null)
                    info.append(lineName);
                // Both stops are needed, and a missing stop name becomes "", giving e.g. "Red:
                // Main St to Park Ave".
                if (from != null && to != null)
                    info.append(info.length() > 0 ? ": " : "").append(Utils.JSON.optString(from, "name", "")).append(" to ").append(Utils.JSON.optString(to, "name", ""));
                // The singular is used only for one stop, e.g. " (1 stop)" but " (3 stops)".
                if (stops > 0)
                    info.append(String.format(Locale.US, " (%d %s)", stops, stops != 1 ? "stops" : "stop"));
                m_TransitInfo = info.toString();
            }
        }

        /**
         * A transit step uses its vehicle icon. If there is no vehicle, or getVehicleIconId gives
         * 0, the maneuver icon is used instead.
         */
        public int getIconId()
        {
            int id = m_VehicleType > 0 ? NavPanel.getVehicleIconId(m_VehicleType) : 0;
            return id != 0 ? id : NavPanel.getManeuverIconId(m_Maneuver);
        }

        /**
         * Puts the transit info on its own line, then distance and duration, e.g. "Red: A to
         * B\n0.5 mi, 3 mins". The final trim drops the trailing newline when only transit info
         * exists.
         */
        public String getDetail()
        {
            StringBuilder detail = new StringBuilder();
            if (Utils.Str.Lenght(m_TransitInfo) > 0)
                detail.append(m_TransitInfo).append("\n");
            for (String part : new String[] { m_Distance, m_Duration })
            {
                if (Utils.Str.Lenght(part) > 0)
                {
                    // No comma goes straight after the newline, only between distance and
                    // duration.
                    if (detail.length() > 0 && detail.charAt(detail.length() - 1) != '\n')
                        detail.append(", ");
                    detail.append(part);
                }
            }
            return detail.toString().trim();
        }
    }

    /**
     * One step of the selected route: its icon, instruction and distance/duration.
     */
    public static class StepListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * These are dp values converted with Screen.ddpX/ddpY. m_IndentX shifts step rows to the
         * right of the route entries above them.
         */
        protected int m_InnerGutterX = 15, m_InnerGutterY = 10, m_IndentX = 40;
        protected View m_BackPanel;
        protected ImageView m_IconView;
        protected TextView m_TitleView;
        protected TextView m_DetailView;

        public StepListItemView(Context context)
        {
            super(context);

            m_BackPanel = Utils.Layer.create(this, 0xFFF2F2F2);
            m_IconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_CENTER);
            m_TitleView = Utils.Label.create(this, "", 20, 0xFF191919, 6, true);
            m_DetailView = Utils.Label.create(this, "", 16, 0xFF7F7F7F, 6, true);
        }

        protected int getTextX()
        {
            // Text starts after the outer gutter and indent, the inner gutter on each side of the
            // icon, and the 30 dp icon width.
            return Screen.ddpX(m_OuterGutterX + m_IndentX) + Screen.ddpX(m_InnerGutterX) * 2 + Screen.ddpX(30);
        }

        protected int getTextWidth(int w)
        {
            // Clamped at 0 so a very narrow row never gives a negative text width.
            return Math.max(w - getTextX() - Screen.ddpX(m_OuterGutterX + m_InnerGutterX), 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The height is title plus detail plus an inner gutter above and below. The height
            // spec is ignored, and the labels get a 0 height spec, which is UNSPECIFIED.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int textW = getTextWidth(w);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
            m_DetailView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
            int h = m_TitleView.getMeasuredHeight() + m_DetailView.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY) * 2;
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            // The background starts at the indent and ends an outer gutter short of the right
            // edge.
            int x = Screen.ddpX(m_OuterGutterX + m_IndentX);
            m_BackPanel.layout(x, 0, w - Screen.ddpX(m_OuterGutterX), h);

            int iconS = Screen.ddpX(30);
            x += Screen.ddpX(m_InnerGutterX);
            // The icon is centred vertically in the row.
            m_IconView.layout(x, (h - iconS) / 2, x + iconS, (h - iconS) / 2 + iconS);

            int tx = getTextX(), textW = getTextWidth(w);
            int y = Screen.ddpY(m_InnerGutterY);
            // Both labels are measured again at textW so their heights match what onMeasure used.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
            m_TitleView.layout(tx, y, tx + textW, y + m_TitleView.getMeasuredHeight());
            y += m_TitleView.getMeasuredHeight();
            m_DetailView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
            m_DetailView.layout(tx, y, tx + textW, y + m_DetailView.getMeasuredHeight());
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // Data of any other type leaves the row unchanged.
            if (data != null && data instanceof Item)
            {
                Step step = ((Item) data).m_Step;
                m_IconView.setImageResource(step.getIconId());
                m_TitleView.setText(step.m_Instructions);
                m_DetailView.setText(step.getDetail());
                // New text can change the row's height, so a fresh measure is requested.
                requestLayout();
            }
        }

        public static class Item extends ListViewAdapter.BaseDataType
        {
            public Step m_Step;

            public Item(Step step)
            {
                m_Step = step;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new StepListItemView(context);
            }

            @Override
            public int getType()
            {
                return 4;
            }
        }
    }
}
