/*
 * Maps a tag to its transition name and cached spec for one zone, falling back to the zone default
 * when the tag gives none or an empty name.
 */
package ads;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import transition.TransitionSpec;

public final class TransitionResolver {

  public final PlaylistBuilder builder;
  public final String defaultTransition;
  public final JSONObject transitions;
  public final Map<String, TransitionSpec> cache;

  public TransitionResolver(PlaylistBuilder builder, String defaultName,
                     JSONObject transitions, HashMap<String, TransitionSpec> cache) {
    this.builder = builder;
    this.defaultTransition = defaultName;
    this.transitions = transitions;
    this.cache = cache;
  }

  public final PlaylistBuilder.AssetEntry resolve(JSONObject tag) throws JSONException {
    String name = tag.has("transition") ? tag.getString("transition") : defaultTransition;
    // An empty default still yields "", for which loadAsset returns a null spec.
    if (name.isEmpty()) {
      name = defaultTransition;
    }
    TransitionSpec spec = PlaylistBuilder.loadAsset(name, transitions, cache, false);
    // AssetEntry is an inner class, so it needs the builder instance.
    return builder.new AssetEntry(name, spec);
  }
}
