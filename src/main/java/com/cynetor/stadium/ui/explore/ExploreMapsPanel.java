/*
 * Hosts a Meridian MapView below a header bar, with a map-name label overlaid on top and, for most
 * app targets, a levels button that opens ExploreLevelsPanel as a popup. activate() picks which
 * map to load (an explicit map id, else the user's location, else Meridian's default map key) and
 * starts the map. Selecting a level in the popup comes back through onSelectMap, which reloads the
 * view and remembers the choice for one retry in onMapLoadFail. A Tracker listener, registered
 * only while active, moves a marker for another tracked user. An optional initial viewport read
 * from a JSON config is applied once after the map finishes loading, because onMapLoadFinish sets
 * m_MapLoaded before running the pending marker and viewport updates.
 */
package com.cynetor.stadium.ui.explore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ExploreMapsPanel extends ContentPanel implements MapView.MapEventListener, MapView.MarkerEventListener, MapView.DirectionsEventListener, ExploreLevelsPanel.Listener, View.OnClickListener {
    public interface Listener {
        public void didSelectPOI(Placemark placemark);
    }

//	-------------------------------------------------------------------------------- Constructors

    public ExploreMapsPanel(Context context) {
        // The cast selects the Listener constructor rather than the Object one.
        this(context, (Listener) null);
    }

    public ExploreMapsPanel(Context context, Listener listener) {
        super(context);

        m_HeaderBar = HeaderBar.create(this, "Explore Maps");

        createMap(context);

        m_MapLabel = Utils.Label.create(this, "", 24, 0xFF000000, 16, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        m_MapLabel.setBackgroundColor(0x7F7F7F7F);

        // The levels button is not created for one app target, so m_LevelsButton can be null and
        // is checked before layout.
        if (BuildConfig.APP_TARGET != App.AppTarget.DISNEY) {
            m_LevelsButton = Utils.Icon.create(this, R.drawable.stadium_levels);
            m_LevelsButton.setOnClickListener(this);
            Drawables.setRounded(m_LevelsButton, Color.WHITE, 5, Drawables.Rounding.ALL);
        }
        m_Listener = listener;
    }

    public ExploreMapsPanel(Context context, String mapId) {
        this(context);
        this.mapId = mapId;
    }

    public ExploreMapsPanel(Context context, Tracker.UserLocationInfo userLocationInfo) {
        // The map id from the location info is stored first, so activateMap opens the tracked
        // user's map; the marker itself waits for the map view to exist, and the viewport waits
        // for the map load.
        this(context, userLocationInfo.getMapId());
        setUserLocationInfo(userLocationInfo);
    }

    public ExploreMapsPanel(Context context, Object param) {
        this(context);

        JSONObject config = null;
        // Anything other than a JSONObject is treated as no config, leaving all initial-view
        // fields unset.
        if (param != null && param instanceof JSONObject) config = (JSONObject) param;
        String userUUID = null;

        if (config != null) userUUID = config.optString("user_uuid", null);
        // Starts tracking that user; movements then arrive through trackerListener once the panel
        // is active.
        if (userUUID != null) Tracker.getInstance().trackUser(userUUID);

        RectF rect = null;
        Object o = config != null ? config.opt("map-rect") : null;
        // "map-rect" may be either a nested object or a JSON string; a string that fails to parse
        // is left as a String and then skipped below.
        if (o != null && o instanceof String) {
            try {
                o = JSONObjectInstrumentation.init((String) o);
            } catch (Exception ignored) {
            }
        }
        if (o != null && o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            // optDouble returns NaN for a missing key, so a partial rect gives NaN coordinates
            // rather than zero.
            float x = (float) jo.optDouble("x");
            float y = (float) jo.optDouble("y");
            float w = (float) jo.optDouble("w");
            float h = (float) jo.optDouble("h");
            rect = new RectF(x, y, x + w, y + h);
            m_InitialMapRect = rect;
        }

        RectF size = null;
        o = config != null ? config.opt("map-size") : null;
        if (o != null && o instanceof String) {
            try {
                o = JSONObjectInstrumentation.init((String) o);
            } catch (Exception ignored) {
            }
        }
        // Only the width and height are read; the rect is anchored at 0,0 and later centered on
        // the tracked user.
        if (o != null && o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            float w = (float) jo.optDouble("w");
            float h = (float) jo.optDouble("h");
            size = new RectF(0, 0, w, h);
            m_InitialMapSize = size;
        }

        // Zero means no rotation was requested, and updateInitialMapPosition treats it that way.
        float rotation = config != null ? (float) config.optDouble("map-rotation", 0) : 0f;
        m_InitialMapRotation = rotation;
    }

    public ExploreMapsPanel(Context context, boolean doCrowdedness) {
        this(context, (Listener) null);
        m_DoCrowdedness = doCrowdedness;
    }

    private void createMap(Context context) {
        m_MapView = new MapView(context);
        addView(m_MapView);
        m_MapView.setOnClickListener(this);
        m_MapView.setMapEventListener(this);
        m_MapView.setMarkerEventListener(this);
        m_MapView.setDirectionsEventListener(this);
        m_MapView.setAppKey(Meridian.getInstance().getAppKey());
        // Map controls are hidden because this panel supplies its own map label and levels button.
        m_MapView.setShowsUserLocation(true);
        MapOptions o = m_MapView.getOptions();
        o.HIDE_LEVELS_CONTROL = true;
        o.HIDE_STEP_LABEL = true;
        o.HIDE_MAP_LABEL = true;
        o.HIDE_ACCESSIBILITY_BUTTON = true;

        if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
            o.HIDE_OVERVIEW_BUTTON = true;
        }
        m_MapView.setOptions(o);
    }

    private void activateMap() {
        try {
            Meridian m = Meridian.getInstance();
            // Key priority: the explicit map id, then the map of the user's location, then
            // Meridian's default map key. A key left from an earlier activation is kept when no
            // map id is set.
            if (mapId != null) {
                key = m.mapKeyForIdentifier(mapId);
            }
            if (key == null) {
                MeridianLocation loc = m.getLocation();
                key = loc != null ? loc.getMap() : null;
                if (key == null) {
                    key = m.getMapKey();
                }
            }
            m_MapView.setMapKey(key);
            m_MapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void activate() {
        super.activate();
        Tracker.getInstance().addListener(trackerListener);
        activateMap();
    }

    @Override
    public void onPanelWillPush(ContentPanel newPanel) {
        super.onPanelWillPush(newPanel);
        // While another panel is pushed on top, the map view is paused and detached from this
        // panel.
        if (m_MapView != null && m_MapView.getParent() != null) {
            m_MapView.onPause();
            removeView(m_MapView);
        }
    }

    @Override
    public void onPanelDidPop(ContentPanel oldPanel) {
        super.onPanelDidPop(oldPanel);
        if (m_MapView != null && m_MapView.getParent() == null) {
            // Reinserted at index 0 so the header, label and button are drawn above it again.
            addView(m_MapView, 0);
            m_MapView.onResume();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // The tracker listener is removed here, matching its registration in activate, so moves
        // are not handled while inactive.
        Tracker.getInstance().removeListener(trackerListener);
        if (m_MapView != null) m_MapView.onPause();
    }

    @Override
    public void onPause() {
        if (m_MapView != null) m_MapView.onPause();
    }

    @Override
    public void onResume() {
        if (m_MapView != null) m_MapView.onResume();
    }

    // -------------------------------------------------------------------------------- Layout Methods

    @Override
    protected void doLayout(int width, int height) {
        int x = 0;
        int y = 0;

        int nLabelHeight = Screen.ddpY(40);
        int nLevelsButtonSize = Screen.ddpY(30);

        // The header takes its content height, and the map fills everything below it.
        m_HeaderBar.layout(x, y, x + width, y + Screen.ddpY(m_HeaderBar.m_ContentHeight));
        y += Screen.ddpY(m_HeaderBar.m_ContentHeight);
        height -= Screen.ddpY(m_HeaderBar.m_ContentHeight);
        height = Math.max(height, 0);

        m_MapView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        m_MapView.layout(x, y, x + width, y + height);

        m_MapLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nLabelHeight, MeasureSpec.EXACTLY));
        // The label overlays the top 40 dp of the map.
        m_MapLabel.layout(x, y, x + width, y + nLabelHeight);

        if (m_LevelsButton != null) {
            // The button sits half its size below the label and one and a half sizes from the
            // right edge; with a 30-pixel button and width 400, x=355 and the button spans 355 to
            // 385.
            y += (nLevelsButtonSize / 2) + nLabelHeight;
            x += width - ((nLevelsButtonSize / 2) + nLevelsButtonSize);

            m_LevelsButton.layout(x, y, x + nLevelsButtonSize, y + nLevelsButtonSize);
        }
    }

//	-------------------------------------------------------------------------------- MapEventListener methods

    @Override
    public void onMapLoadStart() {
        CyneTorLog.d(this, "Load map start");
    }

    /**
     * The map key last requested from the map view; it is also kept between activations.
     */
    private EditorKey key;

    @Override
    public void onMapLoadFinish() {
        // A successful load ends any pending retry.
        m_CandidateMapId = null;
        m_MapLoaded = true;

        CyneTorLog.d(this, "Load map Finished");

        final Meridian.MeridianMap map;
        final Meridian.MeridianMaps maps = Meridian.getInstance().getMaps();
        if (maps == null) {
            map = null;
        } else {
            map = maps.getMapForKey(m_MapView.getMapKey());
        }

        if (map != null) {
            m_MapLabel.setText(map.getName());
        }
        // These steps could not run before the load because updateInitialMapPosition checks
        // m_MapLoaded.
        updateTrackUser();
        updateInitialMapPosition();
        doLayout();
    }

    @Override
    public void onMapLoadFail(Throwable tr) {
        CyneTorLog.d(this, String.format("Load map Failed [%s]", tr.toString()));
        // Reloads the map last picked in the levels popup. m_CandidateMapId is cleared before the
        // reload, so it is retried once.
        if (m_CandidateMapId != null) {
            String candidateMapId = m_CandidateMapId;
            m_CandidateMapId = null;
            m_MapView.setMapKey(Meridian.getInstance().mapKeyForIdentifier(candidateMapId));
            m_MapView.onResume();
        }
    }

//	-------------------------------------------------------------------------------- MarkerEventListener methods

    @Override
    public boolean onMarkerSelect(Marker marker) {
        CyneTorLog.d(this, String.format("onMarkerSelect: %s", marker.getName()));
        // A listener takes precedence over the crowdedness popup; in both cases the callout is
        // suppressed and true reports the tap as handled.
        if (marker instanceof PlacemarkMarker) {
            Placemark placemark = ((PlacemarkMarker) marker).getPlacemark();
            if (m_Listener != null) {
                m_Listener.didSelectPOI(placemark);
                marker.setShowsCallout(false);
                return true;
            } else if (m_DoCrowdedness) {
                showPopupPanel(new ExploreCrowdednessPanel(this.getContext(), placemark));
                marker.setShowsCallout(false);
                return true;
            }
        }
        // Other markers, or placemarks with neither handler, fall back to the map's own callout.
        marker.setShowsCallout(true);
        return false;
    }

    @Override
    public Marker markerForPlacemark(Placemark placemark) {
        return null;
    }

    @Override
    public boolean onCalloutClick(Marker marker) {
        return true;
    }

    @Override
    public boolean onDirectionsClick(Marker marker) {
        boolean handled;
        // Only placemark markers open the navigation panel; all other markers return false.
        if (marker instanceof PlacemarkMarker) {
            pushContentPanel(
                    new ExploreStadiumNavigatePanel(
                            getContext(),
                            null,
                            ((PlacemarkMarker) marker).getPlacemark(),
                            65535));
            handled = true;
        } else if (marker instanceof TrackUserMarker && key != null && userLocationInfo != null) {
            handled = false;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onRouteStepIndexChange(int newIndex) {
        return false;
    }

    @Override
    public boolean onDirectionsError(Throwable tr) {
        return false;
    }

    @Override
    public boolean onDirectionsClosed() {
        return false;
    }

    @Override
    public void onUseAccessiblePathsChange() {
    }

    @Override
    public void onSelectMap(Meridian.MeridianMap map) {
        try {
            if (map != null) {
                // mapId makes a later activateMap reopen this map; m_CandidateMapId enables the
                // single retry in onMapLoadFail.
                mapId = map.getId();
                m_CandidateMapId = map.getId();
                key = Meridian.getInstance().mapKeyForIdentifier(map.getId());
                m_MapView.setMapKey(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the levels button and the map view route clicks here; the current key's id marks
        // that level as "Current map" in the popup.
        showPopupPanel(new ExploreLevelsPanel(this.getContext(), m_MapView.getMapKey().getId(), this));
    }

    /**
     * TrackUserMarker which displays a Crowd indicator
     */
    private class TrackUserMarker extends Marker {
        protected TrackUserMarker(float x, float y) {
            super(x, y);
        }

        @Override
        public Bitmap getBitmap() {
            Bitmap bitmap;
            // The bitmap is decoded from resources on each getBitmap call.
            bitmap = BitmapFactoryInstrumentation.decodeResource(ExploreMapsPanel.this.getResources(), R.drawable.crowd_red);

            return bitmap;
        }
    }

    // -------------------------------------------------------------------------------- Other

    private void setUserLocationInfo(Tracker.UserLocationInfo location) {
        userLocationInfo = location;

        // The marker updates as soon as the map view exists; the viewport step still waits for the
        // map load.
        updateTrackUser();
        updateInitialMapPosition();
    }

    private void updateTrackUser() {
        if (m_MapView != null) {
            if (userLocationInfo != null) {
                if (userMarker == null) {
                    // The first fix replaces the map's marker list with a list holding only this
                    // marker; later fixes just move it.
                    ArrayList<Marker> markers = new ArrayList<Marker>();
                    userMarker = new TrackUserMarker(userLocationInfo.getMapX(), userLocationInfo.getMapY());
                    userMarker.setName(userLocationInfo.getDisplayName());
                    markers.add(userMarker);
                    m_MapView.setMarkers(markers);
                } else {
                    userMarker.setPosition(userLocationInfo.getMapX(), userLocationInfo.getMapY());
                }
            } else if (userMarker != null) {
                // With no location info the marker is removed and dropped, so a later fix creates
                // a new one.
                m_MapView.getMarkers().remove(userMarker);
                userMarker = null;
            }
        }
    }

    private void updateInitialMapPosition() {
        if (m_MapLoaded){
            // Nothing happens unless some initial rect, size or rotation is pending.
            if (m_InitialMapRect != null || m_InitialMapSize != null || m_InitialMapRotation != 0) {
                // A size without a rect has to wait for the tracked user's position to center on,
                // so it stays pending until userLocationInfo arrives.
                if (m_InitialMapRect != null || m_InitialMapSize == null || userLocationInfo != null) {
                    RectF contentRect;
                    if (m_InitialMapRect != null) {
                        contentRect = m_InitialMapRect;
                    } else if (m_InitialMapSize != null) {
                        // rect of the requested size, centered on the tracked user
                        contentRect = new RectF(userLocationInfo.getMapX() - m_InitialMapSize.width() / 2, userLocationInfo.getMapY() - m_InitialMapSize.height() / 2, userLocationInfo.getMapX() + m_InitialMapSize.width() / 2, userLocationInfo.getMapY() + m_InitialMapSize.height() / 2);
                    } else {
                        // Only a rotation was requested, so the map is rotated without choosing a
                        // rect.
                        contentRect = null;
                    }

                    final RectF mapRect = contentRect;
                    final float mapHeading = m_InitialMapRotation;
                    // A zero-delay Timer followed by a post to the UI thread runs the scroll later
                    // on the UI thread, after the current callback returns.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    m_MapView.scrollToRect(mapRect, mapHeading, true);
                                }
                            });
                        }
                    }, 0);
                    // Clearing these fields means the initial viewport is applied only once.
                    m_InitialMapRect = null;
                    m_InitialMapSize = null;
                    m_InitialMapRotation = 0f;
                }
            }
        }
    }

    /**
     * Each move reported by the tracker updates the stored location, the marker, and any pending
     * initial viewport.
     */
    private Tracker.Listener trackerListener = new Tracker.Listener() {
        @Override
        public void onUserIsMoved(Tracker.UserLocationInfo userLocationInfo) {
            CyneTorLog.d(this, userLocationInfo.toString());
            setUserLocationInfo(userLocationInfo);
        }
    };
    private Marker userMarker;
    private Tracker.UserLocationInfo userLocationInfo;
    private String mapId;

//	-------------------------------------------------------------------------------- Fields

    protected MapView m_MapView = null;
    protected TextView m_MapLabel;
    protected ImageView m_LevelsButton;
    protected Listener m_Listener = null;
    protected boolean m_MapLoaded = false;
    /**
     * Map id picked in the levels popup and not yet confirmed by a successful load; it is used for
     * one retry.
     */
    protected String m_CandidateMapId;

    /**
     * Initial viewport from the JSON config, applied once after load and then reset.
     */
    protected RectF m_InitialMapRect = null;
    protected RectF m_InitialMapSize = null;
    protected float m_InitialMapRotation = 0;

    /**
     * When set and no Listener is given, tapping a placemark opens a crowdedness popup for it.
     */
    protected boolean m_DoCrowdedness;
}
