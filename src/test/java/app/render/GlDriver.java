package app.render;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests need to stand in for the GL thread and to wait for the worker threads. */
final class GlDriver {
    /** A GL10 whose calls do nothing, as Robolectric's GL does (glGetString gives ""). */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getReturnType() == String.class ? "" : null);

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

    /** Runs task on the looper behind handler and waits for it, after what is due there now. */
    static void on(Handler handler, Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static VideoSurfaceView.PlaybackThread worker(VideoSurfaceView view) throws InterruptedException {
        await(() -> view.playbackThread.handler != null && view.playbackThread.handler2 != null);
        return view.playbackThread;
    }
}
