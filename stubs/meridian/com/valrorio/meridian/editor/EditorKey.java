// Stand-in for the Meridian SDK's com.valrorio.meridian.editor.EditorKey.
package com.valrorio.meridian.editor;

import com.valrorio.meridian.internal.util.Obj;

import java.io.Serializable;

/**
 * Names an editor object (app, map, placemark) by its id and the key of the object it belongs to.
 */
public class EditorKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final EditorKey parent;

    public EditorKey(String id) {
        this(id, null);
    }

    public EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public String getId() { return id; }
    public EditorKey getParent() { return parent; }

    /**
     * Keys are equal when their ids and their parents are equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditorKey)) return false;
        EditorKey other = (EditorKey) o;
        return Obj.equals(id, other.id) && Obj.equals(parent, other.parent);
    }

    @Override public int hashCode() {
        return (id != null ? id.hashCode() : 0) * 31 + (parent != null ? parent.hashCode() : 0);
    }
}
