package overlay.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one JSON object of the schedule document.
 */
public class JsonModel {
    public JSONObject json;

    public JsonModel() {
        this(new JSONObject());
    }

    public JsonModel(JSONObject json) {
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Object remove(String key) {
        return json.remove(key);
    }

    public int getInt(int def, String key) {
        return json.optInt(key, def);
    }

    public int optInt(int def, String key) {
        return json.optInt(key, def);
    }

    /**
     * A number gives an Integer percent; an array of [time ms, value] pairs gives an int[][]
     * envelope. A missing key gives 100.
     */
    public static Object readValue(JSONObject o, String key) {
        JSONArray array = o.optJSONArray(key);
        if (array == null) {
            return Integer.valueOf(o.optInt(key, 100));
        }
        int[][] pairs = new int[array.length()][];
        for (int i = 0; i < pairs.length; i++) {
            JSONArray pair = array.optJSONArray(i);
            pairs[i] = new int[] { pair != null ? pair.optInt(0) : 0, pair != null ? pair.optInt(1, 100) : 100 };
        }
        return pairs;
    }
}
