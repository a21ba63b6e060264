// Stand-in for the Meridian SDK's com.valrorio.meridian.search.LocalSearch.
package com.valrorio.meridian.search;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.Backend;
import com.valrorio.meridian.internal.Venue;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.TransportType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Finds the app's placemarks that match the query and ranks them by travel time from the location
 * (walking routes over the venue, see Venue). The query is terms joined by " OR ": "id:X" matches
 * the placemark with id X, any other term a placemark whose name contains it (ignoring case); an
 * empty query matches every placemark. Placemarks that cannot be reached are left out. The answer
 * arrives on the main thread unless the search was cancelled.
 */
public class LocalSearch {
    public interface LocalSearchListener {
        void onSearchComplete(LocalSearchResponse response);
        void onSearchError(Throwable throwable);
    }

    private final EditorKey appKey;
    private final String query;
    private final MeridianLocation location;
    private final TransportType transportType;
    private final LocalSearchListener listener;
    private volatile boolean cancelled;

    private LocalSearch(Builder builder) {
        appKey = builder.appKey;
        query = builder.query;
        location = builder.location;
        transportType = builder.transportType;
        listener = builder.listener;
    }

    public void start() {
        Backend.runInBackground(new Runnable() {
            @Override public void run() {
                try {
                    final LocalSearchResponse response = search();
                    deliver(new Runnable() {
                        @Override public void run() {
                            listener.onSearchComplete(response);
                        }
                    });
                } catch (final Exception e) {
                    deliver(new Runnable() {
                        @Override public void run() {
                            listener.onSearchError(e);
                        }
                    });
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    private void deliver(final Runnable answer) {
        Backend.runOnMainThread(new Runnable() {
            @Override public void run() {
                if (!cancelled && listener != null) {
                    answer.run();
                }
            }
        });
    }

    private LocalSearchResponse search() throws Exception {
        if (location == null || location.getMap() == null || location.getPoint() == null) {
            throw new IllegalArgumentException("A location is required to search");
        }
        Venue venue = Venue.load(appKey);
        List<LocalSearchResult> results = new ArrayList<>();
        for (Placemark placemark : venue.getPlacemarks()) {
            if (matches(placemark)) {
                Route route = venue.route(location.getMap(), location.getPoint(),
                        placemark.getKey().getParent(), new PointF(placemark.getX(), placemark.getY()), transportType);
                if (route != null) {
                    results.add(new LocalSearchResult(placemark, Math.round(route.getExpectedTravelTime() * 1000)));
                }
            }
        }
        Collections.sort(results, new Comparator<LocalSearchResult>() {
            @Override public int compare(LocalSearchResult lhs, LocalSearchResult rhs) {
                return Long.compare(lhs.getTime(), rhs.getTime());
            }
        });
        return new LocalSearchResponse(results);
    }

    private boolean matches(Placemark placemark) {
        if (query == null || query.trim().length() == 0) {
            return true;
        }
        for (String term : query.split("\\s+OR\\s+")) {
            term = term.trim();
            if (term.startsWith("id:")) {
                if (term.substring(3).equals(placemark.getKey().getId())) {
                    return true;
                }
            } else if (term.length() > 0 && placemark.getName() != null
                    && placemark.getName().toLowerCase(Locale.US).contains(term.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each build takes the values set so far, so one builder can make several searches.
     */
    public static class Builder {
        private EditorKey appKey;
        private String query;
        private MeridianLocation location;
        private TransportType transportType = TransportType.WALKING;
        private LocalSearchListener listener;

        public Builder setApp(EditorKey appKey) { this.appKey = appKey; return this; }
        public Builder setQuery(String query) { this.query = query; return this; }
        public Builder setLocation(MeridianLocation location) { this.location = location; return this; }
        public Builder setTransportType(TransportType transportType) { this.transportType = transportType; return this; }
        public Builder setListener(LocalSearchListener listener) { this.listener = listener; return this; }

        public LocalSearch build() {
            return new LocalSearch(this);
        }
    }
}
