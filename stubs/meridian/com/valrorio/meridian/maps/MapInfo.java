// Stand-in for the Meridian SDK's com.valrorio.meridian.maps.MapInfo.
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

/**
 * One map (level) of a map group.
 */
public class MapInfo {
    public final EditorKey key;
    public final int level;
    public final String levelLabel;

    public MapInfo(EditorKey key, int level, String levelLabel) {
        this.key = key;
        this.level = level;
        this.levelLabel = levelLabel;
    }
}
