package overlay.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One element of a screen: 0 empty, 1 container, 2 playlist zone (AdView), 3 overlay zone.
 */
public class ElementNode extends JsonModel {
    private static final String TAG = "ElementNode";
    private static final String[] NAMES = { "empty", "container", "playlist", "overlay" };

    public int type;
    public ArrayList<ElementNode> elements = new ArrayList<ElementNode>();
    /** What the element shows, for the log: the zone name, or the item id. */
    public String label;

    public ElementNode() {
    }

    public ElementNode(int type, JSONObject json) {
        super(json);
        this.type = type;
    }

    public String getTypeName() {
        return nameOf(type);
    }

    /**
     * How many of left, top, width and height equal other's: 4 means the same place. An element
     * of another type never matches, so a reused node keeps a view of its own type.
     */
    public int countMatchingBounds(ElementNode other) {
        if (other == null || other.type != type) {
            return 0;
        }
        int count = 0;
        if (getInt(0, "left") == other.getInt(0, "left")) count++;
        if (getInt(0, "top") == other.getInt(0, "top")) count++;
        if (getInt(1920, "width") == other.getInt(1920, "width")) count++;
        if (getInt(1080, "height") == other.getInt(1080, "height")) count++;
        return count;
    }

    public void dump() {
        Log.d(TAG, getTypeName() + " " + label);
        for (ElementNode e : elements) {
            Log.d(TAG, "  " + e.getTypeName() + " " + e.label + " at " + e.getInt(0, "left") + "," + e.getInt(0, "top")
                    + " size " + e.getInt(1920, "width") + "x" + e.getInt(1080, "height"));
        }
    }

    public static void logType(int type) {
        Log.d(TAG, "type " + nameOf(type));
    }

    public static String nameOf(int type) {
        return type >= 0 && type < NAMES.length ? NAMES[type] : "type" + type;
    }
}
