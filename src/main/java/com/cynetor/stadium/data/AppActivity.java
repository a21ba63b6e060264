/*
 * Lifecycle contract for app data components: activation, refresh and clearing, plus hooks that
 * mirror Android activity callbacks.
 */
package com.cynetor.stadium.data;

public interface AppActivity {
    // Core
    void activate();
    void deactivate();

    void refresh();
    void clear();

    // Activity lifecycle
    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onLowMemory();
}
