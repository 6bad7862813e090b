/*
 * Tests the playback worker's segment planning and decoder handling, and the video player's audio
 * envelope, under Robolectric. prepareSegment is called at chosen times in a two-video playlist,
 * and the SegmentInfo objects it posts are collected. Decoders are created and released on the
 * worker's handler thread through GlHost. A real VideoPlayer prepares a small file in a temporary
 * folder, and its gain timeline and volume are read back. The segment helper builds a SegmentInfo
 * whose offset is the full request duration.
 */
package app.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ads.AdRequest;
import ads.PlaylistBuilder;
import clock.ClockSync;
import model.TrackTimeline;
import player.Flag;
import transition.TransitionSpec;
import video.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Playlist L plays V1 (0 to 8000 ms) and then V2 (0 to 3000 ms) in its main zone, joined by a
     * 0.5 s dissolve, with both files under /media.
     */
    private static final String DOC = "{id:L,items:{"
            + "L:{type:playlist,zones:[{name:main,transition:d,table:[{id:V1},{id:V2}]}]},"
            + "V1:{type:video,file:'a.mp4',start:0,end:8000},"
            + "V2:{type:video,file:'b.mp4',start:0,end:3000}},"
            + "transitions:{d:{type:dissolve,duration:0.5}},store:{'a.mp4':0,'b.mp4':0},uri:['/media']}";

    @Test
    public void prepareSegmentTrimsALateJoinToKeepTwoAndAHalfSecondsPlayable() throws Exception {
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication(), new Flag(1));
        // The worker's handler is replaced by one on the main looper that records each posted
        // SegmentInfo, so the results can be read after idle.
        VideoSurfaceView.PlaybackThread pt = new VideoSurfaceView.PlaybackThread("t", view, new Flag(1), false);
        List<SegmentInfo> posted = new ArrayList<>();
        pt.handler = new Handler(Looper.getMainLooper(), (Message m) -> posted.add((SegmentInfo) m.obj));
        pt.playlistBuilder = new PlaylistBuilder();
        long t0 = 1_000_000;
        // Loaded at t0, so V1 runs from t0 to t0+8000 and V2 from t0+8000 to t0+11000.
        pt.playlistBuilder.loadPlaylist(RuntimeEnvironment.getApplication(), t0, "main", new JSONObject(DOC));

        // 1 s into an 8 s item: it keeps its start and plays from 1 s; its playable end leaves
        // room for the 500 ms outgoing dissolve.
        pt.prepareSegment(t0 + 1000, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // 1 s into a 3 s item: the start moves so that 2.5 s remain.
        pt.prepareSegment(t0 + 9000, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly at its start: from the beginning.
        pt.prepareSegment(t0 + 8000, true, true);
        shadowOf(Looper.getMainLooper()).idle();

        SegmentInfo late = posted.get(0);
        assertEquals("V1", late.request.id);
        assertEquals(t0, late.startTime);
        assertEquals(1000, late.mediaOffset);
        // The playable end is 8000 - 500 = 7500 ms, which leaves the 500 ms dissolve to the next
        // item.
        assertEquals(7500, late.offset);
        assertEquals(t0 + 1000, late.requestTime);
        // Joined at t0+9000, only 2000 of V2's 3000 ms remain, which is under 2500. The start
        // moves to t0+8500 with a media offset of 500, so 3000 - 500 = 2500 ms are played.
        SegmentInfo trimmed = posted.get(1);
        assertEquals("V2", trimmed.request.id);
        assertEquals(t0 + 8500, trimmed.startTime);
        assertEquals(500, trimmed.mediaOffset);
        // The third call, exactly at V2's start with its last flag true, starts from media offset
        // 0 and is marked preload.
        SegmentInfo onTime = posted.get(2);
        assertEquals(t0 + 8000, onTime.startTime);
        assertEquals(0, onTime.mediaOffset);
        assertTrue(onTime.preload);
    }

    @Test
    public void decodersAreReusedOnceReleasedAndCappedPerType() throws Exception {
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication(), new Flag(1));
        // Each block below runs on the worker's handler thread through GlHost.on, which fails the
        // test if the block does not finish within 5 s.
        VideoSurfaceView.PlaybackThread worker = GlHost.worker(view);
        SegmentInfo info = segment(new AdRequest(0, "/media", "a.mp4", 8000, null, null), 0);
        Decoder[] d = new Decoder[6];
        GlHost.on(worker.handler, () -> {
            // Type 0 gives a VideoPlayer and type 1 a separate decoder. A second type-0 request
            // returns null while d[0] is held, and type 2 gives a SubtitleDecoder, leaving three
            // decoders in all.
            d[0] = worker.findOrCreateDecoder(0);
            d[0].setBounds(info, 320, 180);
            d[1] = worker.findOrCreateDecoder(1);
            d[1].setBounds(info, 320, 180);
            d[2] = worker.findOrCreateDecoder(0);
            d[3] = worker.findOrCreateDecoder(2);
        });
        assertTrue(d[0] instanceof VideoPlayer);
        assertNotSame(d[0], d[1]);
        assertNull(d[2]);
        assertTrue(d[3] instanceof SubtitleDecoder);
        assertEquals(3, worker.decoders.size());

        // Only the same file, clip position, rate and gain may go on playing as it is.
        assertTrue(d[1].canReuse(segment(new AdRequest(0, "/media", "a.mp4", 8000, null, null), 0)));
        assertFalse(d[1].canReuse(segment(new AdRequest(0, "/media", "b.mp4", 8000, null, null), 0)));
        AdRequest faster = new AdRequest(0, "/media", "a.mp4", 8000, null, null);
        faster.rate = 2;
        assertFalse(d[1].canReuse(segment(faster, 0)));
        // The same file with a mediaOffset of 500 instead of 0 is refused as well.
        assertFalse(d[1].canReuse(segment(new AdRequest(0, "/media", "a.mp4", 8000, null, null), 500)));

        // After setActive(true) the test waits until active reads false again. Then a type-0
        // request returns that same object with slot -1.
        GlHost.on(worker.handler, () -> d[0].setActive(true));
        GlHost.await(() -> !((VideoPlayer) d[0]).active);
        GlHost.on(worker.handler, () -> d[4] = worker.findOrCreateDecoder(0));
        assertSame(d[0], d[4]);
        assertEquals(-1, d[0].getSlot());
        GlHost.on(worker.handler, worker::resetState);
    }

    @Test
    public void fadesAndGainMergeIntoOneEnvelopeThatReachesThePlayerVolume() throws Exception {
        File media = folder.newFile("a.mp4");
        // An eight-byte file that is enough for the player to reach prepared here.
        Files.write(media.toPath(), new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        // The request has a 500 ms transition at its start, a 1000 ms one at its end and gain 80.
        AdRequest request = new AdRequest(0, folder.getRoot().getPath(), "a.mp4", 4000,
                new TransitionSpec(2, 500), new TransitionSpec(2, 1000));
        request.gain = 80;
        // Starting 250 ms in the past puts playback inside the 500 ms rise.
        long t0 = ClockSync.getLocalTime() - 250;
        SegmentInfo info = segment(request, 0);
        info.startTime = t0;
        VideoPlayer player = new VideoPlayer(RuntimeEnvironment.getApplication());
        player.setSurface(0, new Surface(new SurfaceTexture(1)));
        player.setBounds(info, 320, 180);
        VideoPlayer.PlayerThread thread = player.playerThread;
        GlHost.await(() -> thread.prepared);

        TrackTimeline.TimeSlot[] slots = thread.gainTimeline.slots;
        // The gain rises from 0 to 80 over the first 500 ms, holds to the 4000 ms end and falls to
        // 0 over the 1000 ms that follow, reaching 0 at t0+5000.
        long[][] expected = {{0, t0}, {80, t0 + 500}, {80, t0 + 4000}, {0, t0 + 5000}};
        assertEquals(expected.length, slots.length);
        for (int i = 0; i < slots.length; i++) {
            assertEquals(expected[i][0], slots[i].gain);
            assertEquals(expected[i][1], slots[i].time);
        }

        player.start();
        GlHost.await(() -> thread.player != null && thread.player.isPlaying());
        // 40 is the envelope's value 250 ms into the 500 ms rise from 0 to 80, which is where the
        // start time was set.
        GlHost.await(() -> thread.player.volume == 40);
        player.destroy();
        // a start after destroy finds no player thread and posts nothing
        player.start();
    }

    /**
     * Every segment gets request id "a", so canReuse results depend only on what each test changes
     * in the request or the offset.
     */
    private static SegmentInfo segment(AdRequest request, int mediaOffset) {
        request.id = "a";
        SegmentInfo info = new SegmentInfo();
        info.request = request;
        info.duration = request.getDuration();
        info.offset = info.duration;
        info.mediaOffset = mediaOffset;
        return info;
    }
}
