/*
 * Turns a JSON playlist definition into a tree of MediaSource nodes whose leaves are AdRequest
 * segments. loadPlaylist first turns a single media root into a one-entry playlist. It then reads
 * the resource list and the file-to-index store and calls buildPlaylist, which walks a zone's tag
 * table and recurses into nested playlists. Transition specs are parsed on demand through
 * loadAsset and TransitionResolver into one cache shared by the whole build. Nested playlists and
 * segments are memoized in maps that are new for each load, so equal children become the same
 * object. The finished tree is published in the playlist field and loaded is set.
 */
package ads;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import clock.ClockSync;
import ads.AdRequest;
import playback.MediaSource;
import transition.TransitionSpec;

/** Builds in-memory playlist graphs from JSON playlist definitions. */
public final class PlaylistBuilder {

  /**
   * Pairs a transition name with its parsed spec; the name feeds cache keys, and the spec is null
   * when the name is empty.
   */
  public final class AssetEntry {
    public final String key;
    public final TransitionSpec asset;

    public AssetEntry(String key, TransitionSpec asset) {
      this.key = key;
      this.asset = asset;
    }
  }

  public static final class BuildState {
    public AdRequest segment;
    public long time;
    public MediaSource playlistInfo;

    public BuildState() {
      segment = null;
      time = 0;
      playlistInfo = null;
    }
  }

  public AdRequest nextAdRequest = null;
  public MediaSource playlist = null;
  public boolean loaded = false;

  /**
   * Loads a playlist and caches transitions.
   */
  public void loadPlaylist(Context context, long time, String zoneName, JSONObject json)
      throws JSONException {
    // The root item is looked up in "items" under the top-level "id"; a missing key throws
    // JSONException.
    JSONObject items = json.getJSONObject("items");
    String rootId = json.getString("id");
    // zoneName is passed as the zone name, so a playlist root reads the zone whose "name" matches
    // it.
    PlaylistItem rootItem = new PlaylistItem(zoneName, items.getJSONObject(rootId));
    // An absent "transitions" map becomes an empty object, so any later lookup of a named
    // transition throws JSONException.
    JSONObject transitions = new JSONObject();
    if (json.has("transitions")) {
      transitions = json.getJSONObject("transitions");
    }

    // A single media item is wrapped into a one-entry playlist.
    switch (rootItem.type) {
      case "playlist":
        break;
      case "audio":
      case "image":
      case "video":
        // Builds {"type":"playlist","zones":[{"table":[{"id":rootId}]}]}; the wrapper zone has no
        // name, so the PlaylistItem is built with a null name and takes zones[0].
        JSONObject tag = new JSONObject();
        tag.put("id", rootId);
        JSONArray table = new JSONArray();
        JSONObject zone = new JSONObject();
        table.put(tag);
        zone.put("table", table);
        JSONArray zones = new JSONArray();
        zones.put(zone);
        JSONObject wrapper = new JSONObject();
        wrapper.put("zones", zones);
        wrapper.put("type", "playlist");
        rootItem = new PlaylistItem(null, wrapper);
        break;
      case "stream":
        // Writes into the shared items object, so the child PlaylistItem built from it in
        // buildPlaylist gets an unbounded duration.
        items.getJSONObject(rootId).put("duration", Integer.MAX_VALUE);
        JSONObject streamTag = new JSONObject();
        streamTag.put("id", rootId);
        JSONArray streamTable = new JSONArray();
        JSONObject streamZone = new JSONObject();
        streamTable.put(streamTag);
        streamZone.put("table", streamTable);
        JSONArray streamZones = new JSONArray();
        streamZones.put(streamZone);
        JSONObject streamWrapper = new JSONObject();
        streamWrapper.put("zones", streamZones);
        streamWrapper.put("type", "playlist");
        rootItem = new PlaylistItem(null, streamWrapper);
        break;
      default:
        // Any other root type fails the load.
        throw new JSONException("");
    }

    ArrayList<String> resources;
    try {
      // A missing or malformed "uri" array fails the load with its JSONException.
      JSONArray array = json.getJSONArray("uri");
      resources = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        resources.add(array.get(i).toString());
      }
    } catch (Exception ex) {
      throw ex;
    }

    // Maps a file name to an index into resources; createSegment reads it.
    HashMap<String, Integer> store = new HashMap<>();
    // "store" is required; its absence throws JSONException.
    JSONObject obj = json.getJSONObject("store");
    Iterator<String> keys = obj.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      store.put(key, obj.getInt(key));
    }

    // The root starts at level 0 with no owner, no forced first transition, no inherited trailing
    // transition and fresh caches.
    MediaSource rootPlaylist =
        buildPlaylist(
            context,
            null,
            zoneName,
            0,
            rootItem,
            items,
            transitions,
            new HashMap<>(),
            new HashMap<>(),
            new HashMap<>(),
            store,
            resources,
            null,
            null);

    nextAdRequest = null;

    ClockSync.logDateTime(time);
    // startTime is overwritten and dirty set only when the requested time differs.
    if (rootPlaylist.startTime != time) {
      rootPlaylist.startTime = time;
      rootPlaylist.dirty = true;
    }

    // playlist and loaded change only after buildPlaylist returns, so a load that throws keeps the
    // previous values.
    playlist = rootPlaylist;
    loaded = true;
    nextAdRequest = null;
  }

  /**
   * A file-backed item takes its source from resources at the file's index in store, or index 0
   * when the file is not listed. For example, store {"a.mp4": 2} gives resources.get(2). An item
   * without a file gets a null source. The item's extras are copied onto the segment either way.
   */
  public static AdRequest createSegment(
      int mediaType,
      PlaylistItem item,
      HashMap<String, Integer> store,
      ArrayList<String> resources,
      int duration,
      TransitionSpec currentTransition,
      TransitionSpec nextTransition) {
    AdRequest segment;
    if (item.file == null) {
      segment = new AdRequest(mediaType, null, duration, currentTransition, nextTransition);
    } else {
      int i = 0;
      if (store.containsKey(item.file)) {
        i = store.get(item.file);
      }
      segment =
          new AdRequest(
              mediaType,
              resources.get(i),
              item.file,
              duration,
              currentTransition,
              nextTransition);
    }
    segment.extras = item.extras;
    return segment;
  }

  /**
   * Returns the cached transition for the key, parsing and caching it on first use.
   */
  public static TransitionSpec loadAsset(
      String rawKey, JSONObject transitions, Map<String, TransitionSpec> cache, boolean parsePause)
      throws JSONException {
    // A null or empty name means no transition, and nothing is cached.
    if (rawKey == null || rawKey.isEmpty()) {
      return null;
    }
    // Pause variants are cached under an "A" prefix, so "fade" and "Afade" do not collide.
    String key = parsePause ? "A" + rawKey : rawKey;
    TransitionSpec asset = cache.get(key);
    if (asset == null) {
      // Both variants are parsed from the JSON entry under the raw name.
      JSONObject obj = transitions.getJSONObject(rawKey);
      asset = TransitionSpec.parse(obj, false);
      cache.put(key, asset);

      // When the plain spec has a non-negative pause, its pause variant is cached too, so a later
      // parsePause lookup hits the cache.
      if (asset.pause >= 0) {
        cache.put("A" + rawKey, TransitionSpec.parse(obj, true));
      }
    }
    return asset;
  }

  /**
   * Builds one MediaSource for a playlist item: each tag of its zone table becomes a nested
   * MediaSource or an AdRequest, with the current transition entering it and the next one leaving
   * it. rootTransition overrides the transition into the first tag. inheritedNext is the
   * transition out of the last tag, so a nested playlist joins its parent's neighbours.
   */
  public MediaSource buildPlaylist(
      Context context,
      WeakReference<MediaSource> owner,
      String zoneName,
      int level,
      PlaylistItem item,
      JSONObject items,
      JSONObject transitions,
      HashMap<String, AdRequest> segmentCache,
      HashMap<String, MediaSource> playlistCache,
      HashMap<String, TransitionSpec> assetCache,
      HashMap<String, Integer> store,
      ArrayList<String> resources,
      String rootTransition,
      AssetEntry inheritedNext)
      throws JSONException {
    MediaSource playlist = new MediaSource(context);
    // The zone's own transition is the default for tags without one; "" stands for none, which
    // loadAsset maps to null.
    String defaultTransitionKey = item.transition == null ? "" : item.transition;
    TransitionResolver resolver =
        new TransitionResolver(this, defaultTransitionKey, transitions, assetCache);
    loadAsset(rootTransition, transitions, assetCache, false);

    // The clone has its tags cleared, so the zone table below is read from item.settings, not from
    // the clone.
    AdSettings settings = item.settings.clone();
    settings.tags = null;
    // A weak reference to the parent, null at the root.
    playlist.owner = owner;
    playlist.settings = settings;
    if (item.transition != null) {
      loadAsset(item.transition, transitions, assetCache, false);
    }
    // item must be a playlist whose zone was found, since the tag table is read from its settings.
    JSONArray tags = item.settings.tags;
    int numberOfTags = tags.length();

    // Transition after the last item; without an inherited one it wraps to the first item's.
    AssetEntry trailingAsset = inheritedNext;
    if (trailingAsset == null) {
      if (numberOfTags > 0) {
        JSONObject firstTag = tags.getJSONObject(0);
        trailingAsset = resolver.resolve(firstTag);
      } else {
        trailingAsset =
            new AssetEntry(
                defaultTransitionKey,
                loadAsset(defaultTransitionKey, transitions, assetCache, false));
      }
    }

    TransitionSpec firstRequestTransition = null;

    AssetEntry currentAsset = null;
    PlaylistItem nextItem = null;
    // One item of look-ahead: the item built for tag i+1 becomes the child on the next pass, so
    // each PlaylistItem is created once and its tag duration applies before use.
    for (int i = 0; i < numberOfTags; ++i) {
      JSONObject tag = tags.getJSONObject(i);
      PlaylistItem childItem;

      if (i == 0) {
        // A parent-supplied transition replaces the first tag's own transition.
        if (rootTransition == null) {
          currentAsset = resolver.resolve(tag);
        } else {
          currentAsset =
              new AssetEntry(
                  rootTransition,
                  loadAsset(rootTransition, transitions, assetCache, false));
        }
        childItem = new PlaylistItem(items, tag.getString("id"));
        // A lone stream runs without limit.
        if (numberOfTags == 1 && childItem.type.equals("stream")) {
          childItem.setDuration(Integer.MAX_VALUE);
        }
        // Kept for the play-length floor computed after the loop.
        firstRequestTransition = currentAsset.asset;
      } else {
        childItem = nextItem;
      }

      AssetEntry nextAsset;
      // Each child leaves through the following tag's transition; the last child leaves through
      // trailingAsset.
      if (i < numberOfTags - 1) {
        JSONObject nextTag = tags.getJSONObject(i + 1);
        nextItem = new PlaylistItem(items, nextTag.getString("id"));
        nextAsset = resolver.resolve(nextTag);
      } else {
        nextAsset = trailingAsset;
      }

      if (tag.has("duration")) {
        // Tag durations are in seconds; 2.5 becomes 2500 ms. setDuration may only shorten a clip
        // instead of setting a duration.
        double d = tag.getDouble("duration");
        childItem.setDuration((int) Math.round(1000 * d));
      }

      switch (childItem.type) {
        case "playlist":

          {
            // The key covers everything that shapes the nested build, such as
            // "1|main|abc|fade|cut|20000". Identical nested playlists with the same transitions
            // and duration are built once and shared.
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(level);
            keyBuilder.append("|");
            keyBuilder.append(zoneName);
            keyBuilder.append("|");
            keyBuilder.append(childItem.itemId);
            keyBuilder.append("|");
            keyBuilder.append(currentAsset.key == null ? "" : currentAsset.key);
            keyBuilder.append("|");
            keyBuilder.append(nextAsset.key);
            keyBuilder.append("|");
            keyBuilder.append(childItem.duration);
            String cacheKey = keyBuilder.toString();

            // A hit reuses the same MediaSource instance, which keeps the owner of the playlist
            // that first built it.
            MediaSource childPlaylist = playlistCache.get(cacheKey);
            if (childPlaylist == null) {
              // The child is one level deeper, owned by this playlist, enters with this tag's
              // transition and leaves with the next one.
              childPlaylist =
                  buildPlaylist(
                      context,
                      new WeakReference<>(playlist),
                      zoneName,
                      level + 1,
                      childItem,
                      items,
                      transitions,
                      segmentCache,
                      playlistCache,
                      assetCache,
                      store,
                      resources,
                      currentAsset.key,
                      nextAsset);
              playlistCache.put(cacheKey, childPlaylist);
            }
            // offset is reset to 0 on every append.
            playlist.offset = 0;
            playlist.children.add(childPlaylist);
          }
          break;
        default:
          {
            TransitionSpec current = currentAsset.asset;
            TransitionSpec next;
            String nextKey;

            boolean pause = false;

            if (currentAsset.asset != null && currentAsset.asset.pause >= 0) {
              pause = true;
            }
            // A pausing transition is followed by its own pause variant instead of the next one.
            if (pause) {
              // The pause spec is read under "A" plus the key, while the segment key uses a "P"
              // prefix so it differs from a plain next transition of the same name.
              next = loadAsset(currentAsset.key, transitions, assetCache, true);
              nextKey = "P" + currentAsset.key;
            } else {
              next = nextAsset.asset;
              nextKey = nextAsset.key;
            }
            // The length part is the duration, else the clip length end minus start, else "null".
            // For example, id "v1", "fade" into "cut", start 1000 and end 6000 give
            // "v1|fade|cut|5000".
            String requestCacheKey = new StringBuilder()
                .append(childItem.itemId)
                .append("|")
                .append(currentAsset.key)
                .append("|")
                .append(nextKey)
                .append("|")
                .append(childItem.duration != null ? childItem.duration : childItem.start != null ? childItem.end - childItem.start : null)
                .toString();

            // A hit shares one AdRequest, including the fields set below, between identical tags.
            AdRequest request = segmentCache.get(requestCacheKey);
            if (request == null) {
              switch (childItem.type) {
                // Audio and video both use media type 0 with the clip length end minus start, and
                // they seek to the clip start.
                case "audio":
                  request = createSegment(
                      0,
                      childItem,
                      store,
                      resources,
                      childItem.end - childItem.start,
                      current,
                      next);
                  request.offset = childItem.start;
                  request.rate = childItem.rate;
                  break;
                case "stream":
                  // Streams use the item's uri directly, bypassing store and resources.
                  request = new AdRequest(
                      1, childItem.uri, childItem.duration, current, next);
                  break;
                case "image":
                  // Images use media type 2 and the item's duration.
                  request = createSegment(
                      2,
                      childItem,
                      store,
                      resources,
                      childItem.duration,
                      current,
                      next);
                  break;
                case "video":
                  request = createSegment(
                      0,
                      childItem,
                      store,
                      resources,
                      childItem.end - childItem.start,
                      current,
                      next);
                  request.offset = childItem.start;
                  request.rate = childItem.rate;
                  break;
                default:
                  throw new JSONException("");
              }

              // These fields are set only when the request is first created.
              request.id = childItem.itemId;
              request.gain = childItem.volume;
              request.alpha = childItem.alpha;
              request.adv = childItem.advance;
              request.alignment = childItem.alignment;
              request.properties = childItem.properties;

              segmentCache.put(requestCacheKey, request);
            }
            playlist.offset = 0;
            playlist.children.add(request);
          }
          break;
      }
      // The outgoing transition of this child is the incoming one of the next.
      currentAsset = nextAsset;
    }

    // Play length: requested duration minus the incoming transition, at least 2.5 s
    // and at least the incoming and first transitions together.
    if (item.duration != null) {
      long requested = item.duration;
      TransitionSpec inheritedTransition = inheritedNext != null ? inheritedNext.asset : null;
      long inheritedBuffer = inheritedTransition == null ? 0 : inheritedTransition.duration;
      long firstSegmentBuffer = firstRequestTransition == null ? 0 : firstRequestTransition.duration;
      long totalBuffer = firstSegmentBuffer + inheritedBuffer;

      // Example: requested 10000, inherited 1000 and first 500 give 9000. Requested 2000 with
      // inherited 500 gives 1500, which is raised to 2500. With transitions totalling 3000, the
      // result is raised to 3000.
      long playLength = (requested - inheritedBuffer);
      if (playLength < 2500) {
        playLength = 2500;
      }
      if (playLength <= totalBuffer) {
        playLength = totalBuffer;
      }
      playlist.delay = playLength;
    }
    return playlist;
  }

  public PlaylistBuilder() {
  }
}
