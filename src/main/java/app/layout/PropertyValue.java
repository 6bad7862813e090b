/*
 * Holds one property's kind, priority and optional url and path; the no-argument constructor
 * builds the CLEAR marker that PropertyMap uses to wipe a merged map.
 */
package app.layout;

public final class PropertyValue implements Cloneable {
    public static final int TEXT = 0;
    public static final int IMAGE = 1;
    public static final int TRACK = 2;
    public static final int URL = 3;
    public int kind = TEXT;
    public String url = null;
    public String path = null;
    public int priority = 0;

    public PropertyValue() {
        kind = CLEAR;
    }

    public PropertyValue(int type, int priority) {
        this.kind = type;
        this.priority = priority;
    }

    @Override
    public final PropertyValue clone() {
        try {
            // Field-by-field copy; the url and path strings are shared.
            return ((PropertyValue) super.clone());
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Kind of the marker value, outside the 0–3 range of the named kinds above.
     */
    static final int CLEAR = 8;

    @Override
    public final String toString() {
        return kind + ":" + priority + ":" + url + ":" + path;
    }
}
