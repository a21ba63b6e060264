// Stand-in for the Meridian SDK's com.valrorio.meridian.search.LocalSearchResponse.
package com.valrorio.meridian.search;

import java.util.List;

public class LocalSearchResponse {
    private final List<LocalSearchResult> results;

    LocalSearchResponse(List<LocalSearchResult> results) {
        this.results = results;
    }

    /** Nearest first; a list the caller may reorder. */
    public List<LocalSearchResult> getResults() { return results; }
}
