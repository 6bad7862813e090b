/*
 * Parses one playlist entry from its JSON object into public fields: timing first, then zone
 * settings for a "playlist" type, or source, placement and mixing fields for media types. A
 * playlist takes the zone whose "name" equals the given name, or the first zone when the name is
 * null, and keeps its tag table for PlaylistBuilder to walk. setDuration adjusts timing after
 * construction, shortening clips instead of overriding them.
 */
package ads;

import app.layout.Alignment;
import app.layout.PropertyMap;
import overlay.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One item in a playlist zone table, including timing, source, clip, and settings. */
public final class PlaylistItem {

  /**
   * duration stays null without an explicit "duration"; start is non-null only when "end" is
   * present, which marks the item as a clip.
   */
  public Integer duration = null;
  public Integer start = null;
  public int end = 0;

  public Object volume = 100;
  public Alignment alignment = null;

  public String transition = null;
  public String uri = null;
  public String file = null;
  public float rate = 1f;
  public String itemId;
  public final String type;
  public PropertyMap properties = null;
  public JsonModel extras = null;
  public AdSettings settings = null;
  public int alpha;
  public boolean advance = false;

  public PlaylistItem(String name, JSONObject json) throws JSONException {
    if (json.has("duration")) {
      this.duration = json.getInt("duration");
    }
    if (json.has("end")) {
      this.end = json.getInt("end");
      // A clip with only "end" starts at 0.
      this.start = json.has("start") ? json.getInt("start") : 0;
    }
    this.rate = (float) json.optDouble("rate", 1.0);
    this.type = json.getString("type");
    if (this.type.equals("playlist")) {
      AdSettings settings = new AdSettings();
      JSONArray zones = json.getJSONArray("zones");
      JSONObject table = null;
      // When no zone has a matching name, table stays null and the settings carry no tags.
      if (name != null) {
        for (int i = 0; i < zones.length(); ++i) {
          JSONObject zone = zones.getJSONObject(i);
          if (name.equals(zone.getString("name"))) {
            table = zone;
            break;
          }
        }
      } else {
        table = zones.getJSONObject(0);
      }
      if (table != null) {
        settings.tags = table.getJSONArray("table");
        if (table.has("transition")) {
          transition = table.getString("transition");
        }
        settings.alignment = Alignment.parse(null, table);
        // Item-level and zone-level properties are parsed separately and then merged.
        PropertyMap overrides = PropertyMap.parse(json, true);
        settings.properties = PropertyMap.mergeMaps(overrides, PropertyMap.parse(table, true), false);
      }
      settings.volume = JsonModel.readValue(json, "vol");
      settings.brightness = JsonModel.readValue(json, "brt");
      settings.muted = json.optBoolean("rbt", false);
      settings.looping = json.optBoolean("mix", false);
      this.settings = settings;
    } else {
      if (json.has("uri")) {
        this.uri = json.getString("uri");
      }
      if (json.has("file")) {
        this.file = json.getString("file");
      }
      this.alignment = Alignment.parse(this.type, json);
      if (json.has("ext")) {
        this.extras = new JsonModel(json.getJSONObject("ext"));
      }
      this.properties = PropertyMap.parse(json, false);
      this.volume = JsonModel.readValue(json, "vol");
      // alpha defaults to 255 when "alp" is absent; advance is set only when "adv" is exactly 1.
      this.alpha = json.optInt("alp", 255);
      this.advance = json.optInt("adv", 0) == 1;
    }
  }

  /**
   * Reads the entry stored under id with a null name, so a playlist entry takes its first zone.
   */
  public PlaylistItem(JSONObject json, String id) throws JSONException {
    this(null, json.getJSONObject(id));
    this.itemId = id;
  }

  /** Sets the duration; a clipped item without an explicit duration only has its clip end shortened. */
  public final void setDuration(int value) {
    // Example: start 1000, end 9000 and value 5000 give end 6000, while value 10000 changes
    // nothing. An unclipped item, an explicit duration, Integer.MAX_VALUE or a playlist sets
    // duration instead.
    if (this.duration == null
        && this.start != null
        && value != Integer.MAX_VALUE
        && !this.type.equals("playlist")) {
      Integer start = this.start;
      if (this.end - start <= value) {
        return;
      }
      this.end = start + value;
    } else {
      this.duration = value;
    }
  }

  @Override
  public String toString() {
    return type + ':' + duration;
  }
}
