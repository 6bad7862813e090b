package app.layout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Alignment {
	public int[] horizontal;
	public int[] vertical;
	public boolean scaleToFit = false;

	/**
	 * An "align" object gives h and v arrays of {mode, offset}. At most two entries are read, a
	 * missing second one stays 0, and an empty array leaves that axis null. A non-zero "s" sets
	 * scaleToFit. A JSONException keeps only what was parsed before it.
	 */
	public static Alignment parse(String mediaType, JSONObject model) {
		int[] horizontal = null;
		int[] vertical = null;
		boolean scaleToFit = false;
		try {
			Object value = model.opt("align");
			if (value instanceof JSONObject) {
				JSONObject t = (JSONObject) value;
				if (t.has("h")) {
					JSONArray hor = t.getJSONArray("h");
					int length = Math.min(2, hor.length());
					if (length != 0) {
						int[] values = new int[2];
						for (int i = 0; i < length; i++) {
							values[i] = hor.getInt(i);
						}
						horizontal = values;
					}
				}
				if (t.has("v")) {
					JSONArray vert = t.getJSONArray("v");
					int length = Math.min(2, vert.length());
					if (length != 0) {
						int[] values = new int[2];
						for (int i = 0; i < length; i++) {
							values[i] = vert.getInt(i);
						}
						vertical = values;
					}
				}
				if (t.optInt("s") != 0) {
					scaleToFit = true;
				}
			} else if ("video".equals(mediaType) || "stream".equals(mediaType)) {
				// video content without an align object gets a default horizontal mode
				if (value instanceof Integer) {
					// An integer align gives mode 3, centred; anything else gives mode 6.
					horizontal = new int[]{3, 0};
				} else {
					horizontal = new int[]{6, 0};
				}
			}
		} catch (JSONException e) {
		}
		// Callers get null when neither axis was set.
		if (horizontal == null && vertical == null) {
			return null;
		}
		return new Alignment(horizontal, vertical, scaleToFit);
	}

	public Alignment(int[] horizontal, int[] vertical, boolean scaleToFit) {
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.scaleToFit = scaleToFit;
	}
}
