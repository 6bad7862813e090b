/*
 * Drives a real AdView under Robolectric against a three item playlist zone. It does so by
 * advancing the shadow clock in 20 ms steps, idling every live looper and drawing a frame each
 * step. Playback start is detected from "libvlc: play" lines captured from standard output. The
 * current item comes from getNowPlaying, and each finished item arrives as a Bundle through the
 * node's listener.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import app.layout.LayoutNode;
import app.layout.ViewPool;
import app.render2.VideoRenderer;
import clock.ClockSync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import overlay.model.ElementNode;

/** A playlist zone plays its items in order from the zone's start and reports each finished item. */
@RunWith(RobolectricTestRunner.class)
public class AdViewPlaylistTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void zonePlaysVideoThenImageAndReportsProofOfPlay() throws Exception {
    File media = folder.newFolder("media");
    // The same clip serves V1 and V2; the document's store lists all three files and its uri
    // points at this folder.
    Files.copy(new File("stubs/example/media/clip.mp4").toPath(), new File(media, "a.mp4").toPath());
    Files.copy(new File("stubs/example/media/photo.png").toPath(), new File(media, "b.png").toPath());
    Files.copy(new File("stubs/example/media/clip.mp4").toPath(), new File(media, "c.mp4").toPath());
    // V1 ends at 8000 ms, so I1 is expected to take over 8 s after the zone starts.
    JSONObject doc = new JSONObject("{\"id\":\"L1\",\"items\":{"
        + "\"L1\":{\"type\":\"playlist\",\"zones\":[{\"name\":\"main\",\"table\":[{\"id\":\"V1\"},{\"id\":\"I1\",\"duration\":5},{\"id\":\"V2\"}]}]},"
        + "\"V1\":{\"type\":\"video\",\"file\":\"a.mp4\",\"end\":8000},"
        + "\"I1\":{\"type\":\"image\",\"file\":\"b.png\"},"
        + "\"V2\":{\"type\":\"video\",\"file\":\"c.mp4\",\"end\":6000}},"
        + "\"store\":{\"a.mp4\":0,\"b.png\":0,\"c.mp4\":0},\"uri\":[\"" + media.getAbsolutePath() + "\"]}");

    // A fresh pool is installed before any view of this test is made.
    ViewPool.instance = new ViewPool();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout screen = new FrameLayout(activity);
    activity.setContentView(screen);
    LayoutNode node = new LayoutNode();
    // The node mimics what ScreenSize builds for a playlist zone named "main".
    node.state = new ElementNode(2, new JSONObject().put("schedule", doc).put("name", "main"));
    ArrayList<Bundle> reports = new ArrayList<>();
    node.listener = reports::add;

    AdView zone = new AdView(activity);
    screen.addView(zone, new FrameLayout.LayoutParams(320, 240));
    zone.setElement(node);
    idle();
    // the worker looks 1800 ms ahead when it first fills its buffers
    long t0 = ClockSync.getLocalTime() + 1800;
    // The start is set after setElement and before onPrepare, which is when the zone reads it.
    node.state.json.put("start", t0);
    zone.onPrepare();
    zone.setActive(true);
    idle();
    // No GL thread runs here, so the renderer's surface callbacks are called by hand.
    VideoRenderer gl = zone.player.renderer;
    gl.onSurfaceCreated(null, null);
    gl.onSurfaceChanged(null, 320, 240);
    idle();

    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Playback lines are printed to standard output, so they are captured for the assertions.
    System.setOut(new PrintStream(log, true));
    try {
      runUntil(gl, t0 - 100);
      assertTrue(log.toString(), !log.toString().contains("libvlc: play"));
      // a queued frame is shown 300 ms after its start
      runUntil(gl, t0 + 400);
      assertTrue(log.toString(), log.toString().contains("libvlc: play"));
      assertEquals("V1", zone.getNowPlaying().getJSONObject(0).getString("id"));

      // At 100 ms before V1's 8000 ms end, nothing has finished and nothing has been reported yet.
      runUntil(gl, t0 + 7900);
      assertEquals("V1", zone.getNowPlaying().getJSONObject(0).getString("id"));
      assertTrue(reports.isEmpty());
      // 400 ms past V1's end, I1 shows and exactly one report has been sent.
      runUntil(gl, t0 + 8400);
      assertEquals("I1", zone.getNowPlaying().getJSONObject(0).getString("id"));
      assertEquals(1, reports.size());
      assertEquals("V1", reports.get(0).getString("aid"));
      assertEquals(t0 + 4000, reports.get(0).getLong("atm"));
    } finally {
      System.setOut(out);
      // The captured output is replayed whether the assertions passed or not.
      out.print(log);
    }
  }

  /** Lets the clock run to local time until, in 20 ms frames drawn as the GL thread would. */
  static void runUntil(VideoRenderer gl, long until) {
    // Each pass moves 20 ms, so the run from t0 - 100 to t0 + 400 takes 25 frames.
    while (ClockSync.getLocalTime() < until) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(20));
      idle();
      gl.onDrawFrame(null);
    }
  }

  static void idle() {
    // A second pass runs messages that one looper posted to another during the first.
    for (int pass = 0; pass < 2; pass++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        // Loopers of threads that have ended are skipped.
        if (looper.getThread().isAlive()) {
          shadowOf(looper).idle();
        }
      }
    }
  }
}
