// Stand-in for the Meridian SDK's com.valrorio.meridian.search.LocalSearchResult.
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;

public class LocalSearchResult {
    private final Placemark placemark;
    private final long time;

    LocalSearchResult(Placemark placemark, long time) {
        this.placemark = placemark;
        this.time = time;
    }

    public Placemark getPlacemark() { return placemark; }

    /** Travel time from the search location, in milliseconds. */
    public long getTime() { return time; }
}
