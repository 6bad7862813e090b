/*
 * Builds zone timelines with PlaylistBuilder from small inline documents whose zone starts at T0.
 * It checks which item MediaSource.findSegment gives at chosen times, and at what start. The
 * checks cover looping, half-open boundaries, nested playlists with and without a slot length,
 * endless streams and timelines with nothing to play.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playback.MediaSource;

/** Where the zone timeline built by PlaylistBuilder puts each item (MediaSource.findSegment). */
@RunWith(RobolectricTestRunner.class)
public class FindSegmentTest {
  static final long T0 = 1_000_000L;

  /** Loads zone "main" of a document whose items are given as "id": {item} pairs, and table as a JSON array. */
  static MediaSource load(String table, String items) throws Exception {
    // The document's root item is playlist L1 with a single zone "main"; the store is empty and
    // one uri is given, since a missing uri list fails the load.
    JSONObject doc = new JSONObject("{\"id\":\"L1\",\"items\":{\"L1\":{\"type\":\"playlist\",\"zones\":[{\"name\":\"main\",\"table\":"
        + table + "}]}," + items + "},\"store\":{},\"uri\":[\"/media\"]}");
    PlaylistBuilder builder = new PlaylistBuilder();
    // T0 is the zone's start time, from which the root playlist loops.
    builder.loadPlaylist(null, T0, "main", doc);
    return builder.playlist;
  }

  /** A zone [A, P, Z] of 1 s images around playlist P, with the items P plays. */
  static MediaSource loadAround(String items, String playlist) throws Exception {
    return load("[{\"id\":\"A\"},{\"id\":\"P\"},{\"id\":\"Z\"}]",
        "\"A\":{\"type\":\"image\",\"duration\":1000},\"Z\":{\"type\":\"image\",\"duration\":1000},"
        + items + ",\"P\":" + playlist);
  }

  static void assertAt(MediaSource playlist, long time, String id, long start) {
    // Non-fresh lookups; the fresh ones below must agree, as findSegment depends on time only.
    PlaylistBuilder.BuildState found = playlist.findSegment(time, false);
    assertEquals("item at " + time, id, found.segment.id);
    assertEquals("start of " + id + " at " + time, start, found.time);
  }

  @Test
  public void itemsFollowEndToEndAndLoopFromTheStart() throws Exception {
    // V1 plays from 1000 to 9000, or 8000 ms, and I1's table duration of 5 gives 5000 ms, so a
    // cycle is 8000 + 5000 + 8000 = 21000 ms.
    MediaSource zone = load("[{\"id\":\"V1\"},{\"id\":\"I1\",\"duration\":5},{\"id\":\"V1\"}]",
        "\"V1\":{\"type\":\"video\",\"file\":\"a.mp4\",\"start\":1000,\"end\":9000},\"I1\":{\"type\":\"image\",\"file\":\"b.png\"}");
    assertAt(zone, T0, "V1", T0);
    assertAt(zone, T0 + 7999, "V1", T0);
    // half-open: the end of one item is the start of the next
    assertAt(zone, T0 + 8000, "I1", T0 + 8000);
    assertAt(zone, T0 + 13000, "V1", T0 + 13000);
    assertAt(zone, T0 + 21000, "V1", T0 + 21000);
    // At 9000 ms into the fourth cycle the lookup lands inside I1, which began at 8000 ms into
    // that cycle.
    assertAt(zone, T0 + 21000 * 3 + 9000, "I1", T0 + 21000 * 3 + 8000);
    // floorDiv puts T0 - 1 at 20999 ms into the cycle that starts at T0 - 21000, which falls in
    // the second V1, starting at T0 - 8000.
    assertAt(zone, T0 - 1, "V1", T0 - 8000);
    // the same item twice is one shared request; each occurrence's start is in the lookup only
    assertSame(zone.findSegment(T0, true).segment, zone.findSegment(T0 + 13000, true).segment);
    // The request keeps V1's start of 1000 as its offset.
    assertEquals(1000, zone.findSegment(T0 + 13000, true).segment.offset);
  }

  @Test
  public void nestedPlaylistWithDurationLoopsItsItemsAndCutsTheLastAtItsEnd() throws Exception {
    // P's 7000 ms slot lies between A and Z, so X starts at T0 + 1000, T0 + 4000 and T0 + 7000.
    // The last X is cut to 1000 ms at the slot's end, and the cycle is 9000 ms.
    MediaSource zone = loadAround("\"X\":{\"type\":\"image\",\"duration\":3000}",
        "{\"type\":\"playlist\",\"duration\":7000,\"zones\":[{\"table\":[{\"id\":\"X\"}]}]}");
    assertAt(zone, T0 + 1000, "X", T0 + 1000);
    assertAt(zone, T0 + 4000, "X", T0 + 4000);
    assertAt(zone, T0 + 7500, "X", T0 + 7000);
    assertEquals(1000, zone.findSegment(T0 + 7500, true).segment.getDuration());
    assertEquals(3000, zone.findSegment(T0 + 1000, true).segment.getDuration());
    assertAt(zone, T0 + 8000, "Z", T0 + 8000);
    assertAt(zone, T0 + 9000, "A", T0 + 9000);
    // The nested playlist, not the zone, is reported as the playlist of X.
    assertSame(zone.children.get(1), zone.findSegment(T0 + 1000, true).playlistInfo);
  }

  @Test
  public void samePlaylistTwiceKeepsEachTagDuration() throws Exception {
    // Tag durations of 3 and 5 s give slots of 3000 and 5000 ms, so the cycle is 8000 ms. The
    // second slot plays X at 3000, 5000 and 7000, and T0 + 8500 falls in the next cycle's first X.
    MediaSource zone = load("[{\"id\":\"P\",\"duration\":3},{\"id\":\"P\",\"duration\":5}]",
        "\"X\":{\"type\":\"image\",\"duration\":2000},"
        + "\"P\":{\"type\":\"playlist\",\"zones\":[{\"table\":[{\"id\":\"X\"}]}]}");
    assertAt(zone, T0 + 2500, "X", T0 + 2000);
    assertAt(zone, T0 + 7500, "X", T0 + 7000);
    assertAt(zone, T0 + 8500, "X", T0 + 8000);
  }

  @Test(expected = JSONException.class)
  public void documentWithoutUriListFailsAsJson() throws Exception {
    // A document with no "uri" array fails with JSONException.
    new PlaylistBuilder().loadPlaylist(null, T0, "main", new JSONObject("{\"id\":\"I\",\"items\":"
        + "{\"I\":{\"type\":\"image\",\"file\":\"b.png\",\"duration\":1000}},\"store\":{}}"));
  }

  @Test
  public void endlessStreamEndsTheTimeline() throws Exception {
    // A stream with no duration is endless, so nothing after it plays and the timeline does not
    // loop.
    MediaSource zone = loadAround("\"S\":{\"type\":\"stream\",\"uri\":\"rtsp://localhost/live\"}",
        "{\"type\":\"playlist\",\"zones\":[{\"table\":[{\"id\":\"S\"}]}]}");
    assertAt(zone, T0 + 500, "A", T0);
    assertAt(zone, T0 + 1000, "S", T0 + 1000);
    // Even a year later the same occurrence of S is found.
    assertAt(zone, T0 + 365L * 86_400_000L, "S", T0 + 1000);
    assertEquals(Integer.MAX_VALUE, zone.findSegment(T0 + 1000, true).segment.getDuration());
  }

  /**
   * The timeout stops the test should a lookup never return.
   */
  @Test(timeout = 10_000)
  public void cycleWithNothingToPlayGivesNoSegment() throws Exception {
    // A zero-length item gives a span of 0, so there is nothing to find.
    assertNull(load("[{\"id\":\"I\"}]", "\"I\":{\"type\":\"image\",\"duration\":0}").findSegment(T0, true));
    // A 3000 ms slot with no items has a span of 0 and yields no segment either.
    assertNull(load("[{\"id\":\"P\"}]", "\"P\":{\"type\":\"playlist\",\"duration\":3000,\"zones\":[{\"table\":[]}]}")
        .findSegment(T0 + 5000, true));
    // an empty slot is skipped to the next item
    MediaSource zone = load("[{\"id\":\"A\"},{\"id\":\"P\"}]", "\"A\":{\"type\":\"image\",\"duration\":1000},"
        + "\"P\":{\"type\":\"playlist\",\"duration\":3000,\"zones\":[{\"table\":[]}]}");
    // Nothing plays in P's 3000 ms, so at T0 + 1500 the next start is A at T0 + 4000, in the
    // following 4000 ms cycle.
    assertAt(zone, T0 + 1500, "A", T0 + 4000);
  }
}
