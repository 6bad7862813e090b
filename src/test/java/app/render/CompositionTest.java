/*
 * Runs VideoRenderer's surface and draw callbacks directly on the test thread with GlHost's GL10,
 * whose calls do nothing. advance steps the paused main-looper clock, so frame timing is exact.
 * The tests cover timed frame promotion, a dissolve that switches source at its midpoint and frees
 * the old decoder slot, aspect-preserving projection, new textures after a lost context, and frame
 * capture with flipping, channel swap and subsampling.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import app.render2.VideoRenderer;
import com.keenvision.player.R;
import player.Flag;
import shader.DissolveProgram;
import transition.DissolveTransition;
import transition.TransitionSpec;

import static app.render.GlHost.GL;
import static app.render.GlHost.advance;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CompositionTest {

    @Test
    public void dissolveBetweenTwoItemsSwitchesAtMidpointAndReturnsOldSlot() throws Exception {
        // A full VideoSurfaceView starts its playback worker. GlHost.worker waits until both of
        // the worker's handlers exist.
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication(), new Flag(1));
        VideoSurfaceView.PlaybackThread worker = GlHost.worker(view);
        VideoRenderer r = view.renderer;
        r.onSurfaceCreated(GL, null);
        r.onSurfaceChanged(GL, 320, 180);
        // Runs on the worker's own thread and marks both slots busy with two items pending, so the
        // test can later see slot 0 being released.
        GlHost.on(worker.handler, () -> {
            worker.slots.slotBusy[0] = worker.slots.slotBusy[1] = true;
            worker.pendingCount = 2;
        });

        // Item A, then item B coming in with a 500 ms dissolve, queued as startPlayback does.
        r.setSourceName("A");
        // A's frame becomes current 300 ms after queueing, the threshold checked in
        // queuedFrameIsPromotedWhenDueOrPushedByTheNext.
        int frameA = r.queueFrame(0, SystemClock.uptimeMillis());
        advance(300);
        r.onDrawFrame(GL);
        assertEquals("A", r.state.getCurrent());
        synchronized (r) {
            // Set under the renderer's lock just before B is queued, so B's frame carries it. The
            // cast below shows that it yields a 500 ms DissolveTransition.
            r.primarySource = new TransitionSpec(2, 500);
        }
        r.setSourceName("B");
        r.queueFrame(1, SystemClock.uptimeMillis());
        advance(300);
        r.onDrawFrame(GL);

        // The dissolve starts once B's frame is promoted and uses the renderer's cached dissolve
        // program.
        DissolveTransition dissolve = (DissolveTransition) r.currentAnimation;
        assertSame(r.getCachedProgram(R.raw.dissolve_vertex_shader, R.raw.dissolve_fragment_shader, DissolveProgram.class.getName()), dissolve.shader);
        // 200 ms into the 500 ms dissolve the source is still A. At 300 ms it has passed the 250
        // ms midpoint and reports B.
        advance(200);
        r.onDrawFrame(GL);
        assertEquals("A", r.state.getCurrent());
        advance(100);
        r.onDrawFrame(GL);
        assertEquals("B", r.state.getCurrent());
        // Slot 0 is still busy at 300 ms. After 200 ms more the dissolve has run its 500 ms, and
        // then the worker frees slot 0, lowers pendingCount to 1 and keeps slot 1 for B.
        assertTrue(worker.slots.slotBusy[0]);
        advance(200);
        r.onDrawFrame(GL);
        GlHost.await(() -> !worker.slots.slotBusy[0]);
        assertEquals(1, worker.pendingCount);
        assertTrue(worker.slots.slotBusy[1]);
        // B's frame advanced the counter by exactly one past A's.
        assertEquals(frameA + 1, r.frames.currentCounter);
    }

    @Test
    public void projectionKeepsTheVideoAspectBeyondTwoPercent() {
        // No surface callbacks are needed here: the surface size is set directly, and
        // updateProjection(1) fills scaleFactors[1].
        VideoRenderer r = new VideoRenderer(RuntimeEnvironment.getApplication(), null);
        r.surfaceWidth = 1920;
        r.surfaceHeight = 1080;
        // A 1440x1080 video (4:3) on a 1920x1080 surface (16:9) gives (1440/1080)/(1920/1080) =
        // 0.75, so the width scales to 0.75 and the height stays 1.
        r.setVideoSize(1440, 1080, false);
        r.updateProjection(1);
        assertArrayEquals(new float[]{0.75f, 1f}, r.scaleFactors[1], 0.001f);
        assertEquals(0.75f, r.projection[0], 0.001f);

        // A size reported before its frame is shown still holds when the frame is advanced.
        r.onSurfaceCreated(GL, null);
        r.onSurfaceChanged(GL, 1920, 1080);
        // With true the size belongs to the queued frame, and it shows up in scaleFactors[0] once
        // that frame is drawn at 300 ms.
        r.setVideoSize(1440, 1080, true);
        r.queueFrame(0, SystemClock.uptimeMillis());
        advance(300);
        r.onDrawFrame(GL);
        assertArrayEquals(new float[]{0.75f, 1f}, r.scaleFactors[0], 0.001f);

        // 1920x800 is 2.4:1, wider than 16:9, so the height scales by 1.778/2.4 = 0.741 and the
        // width stays 1.
        r.setVideoSize(1920, 800, false);
        r.updateProjection(1);
        assertArrayEquals(new float[]{1f, 0.741f}, r.scaleFactors[1], 0.001f);

        // 1900x1080 is 1.759:1, about 1 percent off 1.778, which is inside the 2 percent limit. No
        // scale is stored and the projection stays 1.
        r.setVideoSize(1900, 1080, false);
        r.updateProjection(1);
        assertNull(r.scaleFactors[1]);
        assertEquals(1f, r.projection[0], 0f);
    }

    @Test
    public void recreatedContextGetsNewTexturesAndSurfaceTextures() {
        VideoRenderer r = new VideoRenderer(RuntimeEnvironment.getApplication(), null);
        r.onSurfaceCreated(GL, null);
        r.onSurfaceChanged(GL, 320, 180);
        // Keeps the first SurfaceTexture to show that a second onSurfaceCreated makes new ones
        // with non-zero texture ids.
        SurfaceTexture old = r.frames.textures[0];

        // The context is lost and made again, as after a pause and resume.
        r.onSurfaceCreated(GL, null);
        r.onSurfaceChanged(GL, 320, 180);
        assertNotEquals(0, r.textureIds[0]);
        assertNotSame(old, r.frames.textures[0]);
    }

    @Test
    public void queuedFrameIsPromotedWhenDueOrPushedByTheNext() {
        VideoRenderer r = new VideoRenderer(RuntimeEnvironment.getApplication(), null);
        r.onSurfaceCreated(GL, null);
        r.onSurfaceChanged(GL, 320, 180);
        // A frame queued now becomes current only after 300 ms. At 299 ms currentIndex is still
        // -1, meaning no frame.
        int first = r.queueFrame(0, SystemClock.uptimeMillis());
        advance(299);
        r.onDrawFrame(GL);
        assertEquals(-1, r.frames.currentIndex);
        advance(1);
        r.onDrawFrame(GL);
        assertEquals(0, r.frames.currentIndex);
        assertEquals(first, r.frames.currentCounter);

        // A frame still pending when the next is queued becomes current at once, and the start
        // transition set for it is dropped.
        r.queueFrame(1, SystemClock.uptimeMillis());
        synchronized (r) {
            r.primarySource = new TransitionSpec(2, 500);
        }
        // Queueing frame 2 while frame 1 is pending promotes frame 1 at once, so getIndices gives
        // 1, 0, 2 and the transition set for frame 1 is dropped. Frame 2 becomes current 300 ms
        // later.
        int third = r.queueFrame(2, SystemClock.uptimeMillis());
        assertArrayEquals(new int[]{1, 0, 2}, r.frames.getIndices());
        assertNull(r.primarySource);
        advance(300);
        r.onDrawFrame(GL);
        assertEquals(third, r.frames.currentCounter);
    }

    @Test
    public void captureIsServedWithoutAFrameAndFlippedSwappedAndSampled() throws Exception {
        VideoRenderer r = new VideoRenderer(RuntimeEnvironment.getApplication(), null);
        r.onSurfaceCreated(GL, null);
        r.onSurfaceChanged(GL, 4, 4);
        VideoRenderer.CaptureRequest capture = new VideoRenderer.CaptureRequest(new CountDownLatch(1));
        // The capture is answered on the next draw although no frame was queued. It is tagged with
        // the current source name, and sampleSize 2 is stored as shift 1.
        r.state.current = "A";
        r.sampleSize = 2;
        r.captureRequests.add(capture);
        r.captureRequested = true;
        r.onDrawFrame(GL);
        assertEquals(0, capture.latch.getCount());
        assertEquals("A", capture.sourceName);
        assertEquals(1, capture.pixels.shift);

        // GL rows run bottom-up in RGBA byte order (0xAABBGGRR read as int).
        int[] p = new int[16];
        p[0] = 0xFF0000FF;
        p[2] = 0xFF00FF00;
        p[8] = 0xFFFF0000;
        // With shift 1 the 4x4 buffer yields a 2x2 bitmap from pixels 0, 2, 8 and 10. Buffer row 0
        // becomes the bottom bitmap row, and red and blue swap, so p[0] = 0xFF0000FF lands at (0,
        // 1) as 0xFFFF0000.
        capture.pixels = new VideoRenderer.PixelData(4, 4, 1, p);
        Bitmap b = capture.getBitmap();
        assertEquals(2, b.getWidth());
        assertEquals(2, b.getHeight());
        assertEquals(0xFFFF0000, b.getPixel(0, 1));
        assertEquals(0xFF00FF00, b.getPixel(1, 1));
        assertEquals(0xFF0000FF, b.getPixel(0, 0));
        // A second getBitmap returns null, so a capture yields its bitmap only once.
        assertNull(capture.getBitmap());
    }
}
