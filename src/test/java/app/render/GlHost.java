package app.render;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import app.render2.VideoRenderer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GL thread's part for every VideoSurfaceView under a root view, which Robolectric's
 * GLSurfaceView never plays: once a view is laid out and its worker runs, its renderer gets
 * onSurfaceCreated and onSurfaceChanged (view size); after that one onDrawFrame per step.
 * Prints each transition started and each switch of the source the zone reports.
 * Call step on the main thread after each clock step (e.g. every 20 to 100 ms). Each step first
 * waits (up to 5 s) until each view's worker has handled what is due, so the fake clock does not
 * run ahead of threads that are still loading classes or opening media.
 * Its static members stand in for the GL thread and wait for the worker threads in tests.
 */
public final class GlHost {
    /** A GL10 whose calls do nothing, as Robolectric's GL does (glGetString gives ""). */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getReturnType() == String.class ? "" : null);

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
                r.onSurfaceCreated(GL, null);
                r.onSurfaceChanged(GL, v.getWidth(), v.getHeight());
                s = new Seen();
                s.renderer = r;
                seen.put(v, s);
            }
            r.onDrawFrame(GL);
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
        try {
            run(handler, () -> {
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs task on the looper behind handler, after what is due there now; false if it did not run within 5 s. */
    private static boolean run(Handler handler, Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        return handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        }) && done.await(5, TimeUnit.SECONDS);
    }

    static void on(Handler handler, Runnable task) throws InterruptedException {
        assertTrue(run(handler, task));
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static VideoSurfaceView.PlaybackThread worker(VideoSurfaceView view) throws InterruptedException {
        await(() -> view.playbackThread.handler != null && view.playbackThread.runnableHandler != null);
        return view.playbackThread;
    }

    private static void collect(View v, List<VideoSurfaceView> into) {
        if (v instanceof VideoSurfaceView)
            into.add((VideoSurfaceView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), into);
    }
}
