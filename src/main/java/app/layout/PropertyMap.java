/*
 * Parses and merges string-keyed maps of PropertyValue entries. parse turns the object under the
 * "itr" key of a JSON object into a map. Unless empty properties are allowed, it drops entries
 * that lack their required strings. mergeMaps overlays one map onto another. A CLEAR-kind value on
 * either side collapses the result to a single "ct" marker entry, and with force that marker turns
 * the result into null. equalsMap compares two maps by their string form.
 */
package app.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class PropertyMap extends HashMap<String, PropertyValue> implements Cloneable {

    /**
     * Key of the single marker entry that mergeMaps produces when a CLEAR value is met.
     */
    private static final String CLEAR = "ct";

    private static final String INDEX = "itr";

    public static PropertyMap parse(final JSONObject json, boolean allowEmptyProp) {
        if (json == null) {
            return null;
        }

        // An absent or non-object "itr" value makes parse return null.
        final Object param = json.opt(INDEX);
        if (param instanceof JSONObject) {
            final JSONObject objectValue = (JSONObject) param;
            PropertyMap ret = null;
            final Iterator<String> iterator = objectValue.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                final JSONObject entry = objectValue.optJSONObject(key);
                final PropertyValue value;
                if (entry != null) {
                    // Each entry reads "a" as the kind (default TEXT), "t" as the priority
                    // (default 0), "i" as the url and "p" as the path. Example: {"a":2,"i":"u"}
                    // without "p" is dropped unless allowEmptyProp is set.
                    final int type = entry.optInt("a", PropertyValue.TEXT);
                    final int priority = entry.optInt("t", 0);
                    String val;
                    switch (type) {
                        case PropertyValue.TEXT:
                        case PropertyValue.IMAGE:
                        case PropertyValue.URL:
                            // optString with a null fallback yields null when "i" is missing, and
                            // the entry is then dropped unless allowEmptyProp is set.
                            val = entry.optString("i", null);
                            if (allowEmptyProp || val != null) {
                                value = new PropertyValue(type, priority);
                                value.url = val;
                            } else {
                                value = null;
                            }
                            break;
                        case PropertyValue.TRACK:
                            final String path = entry.optString("p", null);
                            final String url = entry.optString("i", null);
                            if (allowEmptyProp || (url != null && path != null)) {
                                value = new PropertyValue(type, priority);
                                value.path = path;
                                value.url = url;
                            } else {
                                value = null;
                            }
                            break;
                        // Any other kind, including CLEAR (8), is kept with no url or path.
                        default:
                            value = new PropertyValue(type, priority);
                            break;
                    }
                } else {
                    value = null;
                }
                if (value != null) {
                    if (ret == null) {
                        ret = new PropertyMap();
                    }
                    ret.put(key, value);
                }
            }
            // Null when no entry survived, so parse never returns an empty map.
            return ret;
        }
        return null;
    }

    public static boolean equalsMap(PropertyMap local, PropertyMap custom) {
        if (local == null) {
            return custom == null;
        }
        // Both maps must be non-null and print the same entries in the same iteration order, each
        // value printed by PropertyValue.toString.
        return custom != null && local.toString().equals(custom.toString());
    }

    public static PropertyMap mergeMaps(PropertyMap map, PropertyMap props, boolean force) {
        // With props null, map is returned unchanged; with map null, the props object itself is
        // returned.
        if (props != null) {
            if (map != null) {
                boolean cleared = false;
                PropertyMap temp = null;
                for (Map.Entry<String, PropertyValue> entry : map.entrySet()) {

                    final String key = entry.getKey();
                    PropertyValue value = entry.getValue();
                    PropertyValue template = props.get(key);
                    // For a key in both maps: a TEXT or IMAGE template yields a copy of the local
                    // value whose null url is filled from the template, any other template kind
                    // replaces the local value, and a local CLEAR value stays CLEAR.
                    if (template != null) {
                        if (value != null) {
                            if (value.kind != PropertyValue.CLEAR) {
                                if (template.kind == PropertyValue.TEXT || template.kind == PropertyValue.IMAGE) {
                                    value = value.clone();
                                    value.url = value.url == null ? template.url : value.url;
                                } else {
                                    value = template; // force own value
                                }
                            }
                        } else {
                            value = template;
                        }
                    }
                    if (value != null) {
                        // A CLEAR value discards everything collected so far and leaves only the
                        // marker entry.
                        if (value.kind == PropertyValue.CLEAR) {
                            temp = new PropertyMap();
                            temp.put(CLEAR, new PropertyValue());
                            cleared = true;
                            break;
                        }
                        if (temp == null) {
                            temp = new PropertyMap();
                        }
                        temp.put(key, value);
                    }
                }

                if (!cleared) {
                    // The second pass adds keys that only props has, skipping keys already taken
                    // from map.
                    for (Map.Entry<String, PropertyValue> entry : props.entrySet()) {
                        final String key = entry.getKey();
                        if (temp == null || !temp.containsKey(key)) {
                            final PropertyValue value = entry.getValue();
                            if (value != null) {
                                if (value.kind == PropertyValue.CLEAR) {
                                    temp = new PropertyMap();
                                    temp.put(CLEAR, new PropertyValue());
                                    break;
                                }
                                if (temp == null) {
                                    temp = new PropertyMap();
                                }
                                temp.put(key, value);
                            }
                        }
                    }
                }
                // temp stays null when no non-null value was collected, so the merge can yield
                // null.
                map = temp;
            } else {
                map = props;
            }
        }
        // Example: map {a:TEXT} and props {b:CLEAR} give {"ct":CLEAR} after the second pass; with
        // force that becomes null.
        if (force && map != null) {
            final PropertyValue v = map.get(CLEAR);
            if (v != null && v.kind == PropertyValue.CLEAR)
                return null;
        }
        return map;
    }

    @Override
    public final PropertyMap clone() {
        // Shallow copy: the PropertyValue objects are shared with the original map.
        return (PropertyMap) super.clone();
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
