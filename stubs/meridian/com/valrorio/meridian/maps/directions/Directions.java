// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.directions.Directions.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.Backend;
import com.valrorio.meridian.internal.Venue;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the walking route from source to destination over the app's maps and placemarks
 * (see Venue). onDirectionsStart is called at once; the outcome arrives on the main thread, with
 * no routes when the destination cannot be reached.
 */
public class Directions {
    public interface DirectionsListener {
        void onDirectionsStart();
        void onDirectionsComplete(DirectionsResponse response);
        void onDirectionsError(Throwable throwable);
        void onDirectionsCanceled();
    }

    private final EditorKey appKey;
    private final DirectionsSource source;
    private final DirectionsDestination destination;
    private final TransportType transportType;
    private final DirectionsListener listener;

    private Directions(Builder builder) {
        appKey = builder.appKey;
        source = builder.source;
        destination = builder.destination;
        transportType = builder.transportType;
        listener = builder.listener;
    }

    public void calculate() {
        if (listener != null) {
            listener.onDirectionsStart();
        }
        Backend.runInBackground(new Runnable() {
            @Override public void run() {
                try {
                    Venue venue = Venue.load(appKey);
                    Endpoint from = resolve(venue, source);
                    Endpoint to = resolve(venue, destination);
                    Route route = venue.route(from.mapKey, from.point, to.mapKey, to.point, transportType);
                    final List<Route> routes = new ArrayList<>();
                    if (route != null) {
                        routes.add(route);
                    }
                    Backend.runOnMainThread(new Runnable() {
                        @Override public void run() {
                            if (listener != null) {
                                listener.onDirectionsComplete(new DirectionsResponse(routes));
                            }
                        }
                    });
                } catch (final Exception e) {
                    Backend.runOnMainThread(new Runnable() {
                        @Override public void run() {
                            if (listener != null) {
                                listener.onDirectionsError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A placemark endpoint becomes its map and point.
     */
    private static Endpoint resolve(Venue venue, Endpoint endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Source and destination are required");
        }
        if (endpoint.placemarkKey == null) {
            return endpoint;
        }
        Placemark placemark = venue.findPlacemark(endpoint.placemarkKey);
        if (placemark == null) {
            throw new IllegalArgumentException("Unknown placemark " + endpoint.placemarkKey.getId());
        }
        return DirectionsSource.forMapPoint(placemark.getKey().getParent(), new PointF(placemark.getX(), placemark.getY()));
    }

    public static class Builder {
        private EditorKey appKey;
        private DirectionsSource source;
        private DirectionsDestination destination;
        private TransportType transportType = TransportType.WALKING;
        private DirectionsListener listener;

        public Builder setAppKey(EditorKey appKey) { this.appKey = appKey; return this; }
        public Builder setSource(DirectionsSource source) { this.source = source; return this; }
        public Builder setDestination(DirectionsDestination destination) { this.destination = destination; return this; }
        public Builder setTransportType(TransportType transportType) { this.transportType = transportType; return this; }
        public Builder setListener(DirectionsListener listener) { this.listener = listener; return this; }

        public Directions build() {
            return new Directions(this);
        }
    }
}
