/*
 * Builds a type 1 container whose absolute layout has the item's design width and height (1920 by
 * 1080 when absent), then fills it from the item's type. A playlist item gives one child per zone:
 * either an overlay (type 3) or a playlist zone (type 2), as isOverlay decides. A video, audio,
 * image or stream item gives one type 2 child that covers the whole screen. Every child's JSON
 * holds its placement, the start time passed in and the whole root document under "schedule".
 */
package schedule;

import app.layout.PropertyMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import overlay.model.ElementNode;

/**
 * Turns a schedule document's root item into the element tree of a screen: one container in the
 * playlist's design size with one element per zone, placed by the zone's left, top, width and
 * height in design units.
 */
public final class ScreenSize {
    public ScreenSize(int scheduleDelay, int depth) {
    }

    /**
     * out needs at least one slot; getString("type") throws JSONException when the item has no
     * type.
     */
    public ElementNode buildScreen(JSONObject root, JSONObject item, String id, long time, PropertyMap[] out) throws JSONException {
        int width = item.optInt("width", 1920);
        int height = item.optInt("height", 1080);
        JSONObject layout = new JSONObject();
        layout.put("layout", "absolute");
        layout.put("width", width);
        layout.put("height", height);
        ElementNode screen = new ElementNode(1, layout);
        screen.label = id;
        // out[0] is written before the type is checked, so the caller holds the item's properties
        // even when the throw below ends the call.
        out[0] = PropertyMap.parse(item, false);

        String type = item.getString("type");
        if ("playlist".equals(type)) {
            JSONArray zones = item.getJSONArray("zones");
            for (int i = 0; i < zones.length(); i++) {
                JSONObject zone = zones.getJSONObject(i);
                // Missing zone sizes default to the screen's, so a zone with no keys in a 1280 by
                // 720 playlist sits at 0,0 and is 1280 by 720.
                JSONObject json = place(zone.optInt("left", 0), zone.optInt("top", 0),
                        zone.optInt("width", width), zone.optInt("height", height), time);
                // The whole document rides along so the zone's view can look its items up by id.
                json.put("schedule", root);
                ElementNode element;
                // getJSONObject throws when the document has no "items" object.
                if (isOverlay(root.getJSONObject("items"), zone)) {
                    json.put("data", zone);
                    element = new ElementNode(3, json);
                    JSONArray table = zone.optJSONArray("table");
                    JSONObject entry = table != null ? table.optJSONObject(0) : null;
                    // The label is the first table entry's id; it is null without a table or a
                    // first entry.
                    element.label = entry != null ? entry.optString("id", null) : null;
                } else {
                    // org.json drops a key whose put value is null, so a zone without a name
                    // leaves "name" absent.
                    json.put("name", zone.opt("name"));
                    element = new ElementNode(2, json);
                    element.label = zone.optString("name", null);
                }
                screen.elements.add(element);
            }
        } else if ("video".equals(type) || "audio".equals(type) || "image".equals(type) || "stream".equals(type)) {
            JSONObject json = place(0, 0, width, height, time);
            json.put("schedule", root);
            ElementNode element = new ElementNode(2, json);
            element.label = id;
            screen.elements.add(element);
        } else {
            // Any other type, such as "html", is not a screen and fails the whole build.
            throw new JSONException("not a screen: " + id);
        }
        return screen;
    }

    /**
     * Every element of one screen gets the same start time.
     */
    private static JSONObject place(int left, int top, int width, int height, long time) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("left", left);
        json.put("top", top);
        json.put("width", width);
        json.put("height", height);
        json.put("start", time);
        return json;
    }

    /**
     * The key-entry zone (ztyp 2), and a zone showing a single item that is not played in
     * sequence (not video, audio, stream or playlist), are overlays.
     */
    static boolean isOverlay(JSONObject items, JSONObject zone) {
        // Key entry zones are overlays whatever their table holds.
        if (zone.optInt("ztyp", 0) == 2) {
            return true;
        }
        JSONArray table = zone.optJSONArray("table");
        // A table with no entries or several entries is played in sequence as a playlist zone.
        if (table == null || table.length() != 1) {
            return false;
        }
        JSONObject entry = table.optJSONObject(0);
        // An entry that is not an object, or an id not found among items, leaves the zone a
        // playlist zone.
        JSONObject item = entry != null ? items.optJSONObject(entry.optString("id")) : null;
        if (item == null) {
            return false;
        }
        String type = item.optString("type");
        // For example, an image item makes an overlay and a video item a playlist zone.
        return !"video".equals(type) && !"audio".equals(type) && !"stream".equals(type) && !"playlist".equals(type);
    }
}
