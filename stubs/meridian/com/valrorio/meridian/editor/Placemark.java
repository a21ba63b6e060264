// Stand-in for the Meridian SDK's com.valrorio.meridian.editor.Placemark.
package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * A named point on a map. The key's parent is the key of the map it lies on.
 */
public class Placemark implements Serializable {
    private static final long serialVersionUID = 1L;

    private EditorKey key;
    private float x;
    private float y;
    private String name;
    private int color;
    private String type;
    private String typeName;
    private int minZoomLevel = 0;
    private int maxZoomLevel = Integer.MAX_VALUE;
    private boolean hideOnMap;

    public EditorKey getKey() { return key; }
    public void setKey(EditorKey key) { this.key = key; }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }

    public float getY() { return y; }
    public void setY(float y) { this.y = y; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getTypeName() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }

    public int getMinZoomLevel() { return minZoomLevel; }
    public int getMaxZoomLevel() { return maxZoomLevel; }
    public boolean isHideOnMap() { return hideOnMap; }
}
