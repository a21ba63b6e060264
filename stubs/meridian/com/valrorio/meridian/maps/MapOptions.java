// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.MapOptions.
package com.valrorio.meridian.maps;

/**
 * Which of the map's own controls are hidden. All are shown by default.
 */
public class MapOptions {
    public boolean HIDE_LEVELS_CONTROL;
    public boolean HIDE_LOCATION_BUTTON;
    public boolean HIDE_ACCESSIBILITY_BUTTON;
    public boolean HIDE_STEP_LABEL;
    public boolean HIDE_MAP_LABEL;
    public boolean HIDE_OVERVIEW_BUTTON;
}
