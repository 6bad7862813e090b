package app.render;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.render2.VideoRenderer;

/**
 * The GL thread's part for every VideoSurfaceView under a root view, which Robolectric's
 * GLSurfaceView never plays: once a view is laid out and its worker runs, its renderer gets
 * onSurfaceCreated and onSurfaceChanged (view size); after that one onDrawFrame per step.
 * Prints each transition started and each switch of the source the zone reports.
 * Call step on the main thread after each clock step (e.g. every 20 to 100 ms). Each step first
 * waits (up to 5 s) until each view's worker has handled what is due, so the fake clock does not
 * run ahead of threads that are still loading classes or opening media.
 */
public final class GlHost {
    private static final class Seen {
        VideoRenderer renderer;
        long startTime;
        String source;
    }

    private final PrintStream out;
    private final Map<VideoSurfaceView, Seen> seen = new IdentityHashMap<>();

    public GlHost(PrintStream out) {
        this.out = out;
    }

    public void step(View root) {
        List<VideoSurfaceView> views = new ArrayList<>();
        collect(root, views);
        seen.keySet().retainAll(views);
        for (VideoSurfaceView v : views) {
            VideoSurfaceView.PlaybackThread worker = v.playbackThread;
            if (worker != null && worker.handler != null)
                awaitIdle(worker.handler);
            VideoRenderer r = v.renderer;
            Seen s = seen.get(v);
            if (r == null) {
                seen.remove(v);
                continue;
            }
            if (s == null || s.renderer != r) {
                if (v.getWidth() == 0 || v.getHeight() == 0 || v.playbackThread == null || v.playbackThread.handler == null)
                    continue;
                r.onSurfaceCreated(GlDriver.GL, null);
                r.onSurfaceChanged(GlDriver.GL, v.getWidth(), v.getHeight());
                s = new Seen();
                s.renderer = r;
                seen.put(v, s);
            }
            r.onDrawFrame(GlDriver.GL);
            String zone = "video zone " + v.getWidth() + "x" + v.getHeight() + "@" + ((View) v.getParent()).getLeft()
                    + "," + ((View) v.getParent()).getTop();
            if (r.startTime != 0 && r.startTime != s.startTime && r.currentAnimation != null)
                out.println(zone + ": transition " + r.currentAnimation.getClass().getSimpleName()
                        + " " + r.duration + " ms");
            s.startTime = r.startTime;
            String source = r.state.getCurrent();
            if (!Objects.equals(source, s.source))
                out.println(zone + ": source " + s.source + " -> " + source
                        + (source == null ? " (cleared)" : r.startTime != 0 ? " (midpoint)" : " (cut)"));
            s.source = source;
        }
    }

    private static void awaitIdle(Handler handler) {
        CountDownLatch done = new CountDownLatch(1);
        if (handler.post(done::countDown)) {
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void collect(View v, List<VideoSurfaceView> into) {
        if (v instanceof VideoSurfaceView)
            into.add((VideoSurfaceView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), into);
    }
}
