/*
 * A GLSurfaceView that draws video through a VideoRenderer and hands all scheduling to a
 * PlaybackThread worker started in the constructor. UI-side methods post numbered messages to the
 * worker's handler: 1 sets the buffer slot count, 2 resets, 5 refills, 6 returns a finished frame,
 * 7 sets a transition and 8 captures a frame. On the worker, prepareSegment looks up the segment
 * playing at a wall-clock time and posts message 4, which picks a pooled decoder, a free slot and
 * a surface. seekTo then arms preload, boundary and start runnables on a second handler on the
 * same looper, and startPlayback queues the frame and starts the decoder. Slots taken in
 * BufferSlots are handed back by message 6 or whenever the prepared decoder is stopped.
 */
package app.render;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import app.layout.FrameSource;
import app.layout.LayerView;
import app.render2.VideoRenderer;
import app.util.DeferredHandlerThread;
import ads.PlaylistBuilder;
import clock.ClockSync;
import ads.AdRequest;
import playback.MediaSource;
import player.Flag;
import transition.TransitionSpec;
import video.VideoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class VideoSurfaceView extends GLSurfaceView implements VideoRenderer.FrameListener {
    public static final int NO_STATE = 0;
    /**
     * Read from the UI, GL and worker threads and nulled on detach or release, so every reader
     * copies it to a local before checking and using it.
     */
    public volatile VideoRenderer renderer;

    /**
     * Nulled by release(); getWorkerThreadHandler then returns null, which turns every
     * message-posting method into a no-op.
     */
    public PlaybackThread playbackThread = null;
    /**
     * Cap on pooled decoders of one type in findOrCreateDecoder. The worker copies it once in its
     * constructor, so changing it later has no effect.
     */
    public int maxDecoders = 2;
    public ViewFrameRenderer viewHelper = null;
    /**
     * Stored by setOnAdvertMediaDoneListener and cleared in release().
     */
    public DoneListener doneListener = null;

    public interface DoneListener {
        void onDone(Bundle bundle);
    }

    public VideoSurfaceView(Context context, Flag flag) {
        super(context, null);
        // This must come before PlaybackThread is built, since its constructor copies maxDecoders.
        if (flag.value == 2)
            maxDecoders = 3;

        // OpenGL ES 2 context with 8 bits per RGBA channel, a 16-bit depth buffer and no stencil;
        // the alpha channel, together with the translucent holder format, lets content behind the
        // view show through transparent frames.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        viewHelper = new ViewFrameRenderer(this);
        View helperView;
        // The last argument is the helper view's focus, or false when the helper has no view.
        playbackThread = new PlaybackThread(VideoSurfaceView.class.getSimpleName(), this, flag,
                (helperView = viewHelper.view) != null ? helperView.hasFocus() : false);
        renderer = new VideoRenderer(context, this);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Assigned before start() so the worker sees the renderer from its first message;
        // Thread.start orders this write before anything the new thread runs.
        playbackThread.glRenderer = renderer;
        playbackThread.start();
    }

    /**
     * The parent must be a LayerView, or the cast throws.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((LayerView) getParent()).activateChild(0);
    }

    /**
     * Sends message 2 with a Semaphore and waits for the worker to reset before releasing the
     * renderer, because resetState still calls into glRenderer. The wait is polled in 2 ms steps,
     * and on each pass the thread and handler are read again, so it also ends if release() nulls
     * them or the thread dies. Any exception, including an interrupt, only skips the rest of the
     * wait.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LayerView parent = (LayerView) getParent();
        if (parent != null)
            parent.detachView(null, 0);

        try {
            Thread thread = playbackThread;
            Handler handle = getWorkerThreadHandler();
            if (thread != null && handle != null && thread.isAlive()) {
                Semaphore sync = new Semaphore(0);
                handle.obtainMessage(2, sync).sendToTarget();

                // Wait until the worker has reset its state or is gone
                while (handle != null && thread != null && thread.isAlive() && !sync.tryAcquire(2, TimeUnit.MILLISECONDS)) {
                    thread = playbackThread;
                    handle = getWorkerThreadHandler();
                }
            }
        }
        catch (Exception ignored) {}

        // The field is nulled before release so other threads reading the volatile see null
        // instead of a released renderer.
        VideoRenderer render = renderer;
        renderer = null;
        if (render != null)
            render.release();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Each member is copied to a local and nulled before being released, so a second call finds
     * only nulls and does nothing. quit() stops the worker's looper, and messages still queued on
     * it are not run.
     */
    public final void release() {
        super.onPause();
        FrameSource h = viewHelper;
        viewHelper = null;
        if (h != null)
            h.release();

        HandlerThread t = playbackThread;
        playbackThread = null;
        if (t != null)
            t.quit();

        doneListener = null;
        LayerView parent = (LayerView) getParent();
        if (parent != null)
            parent.detachView(null, 0);

        VideoRenderer render = renderer;
        renderer = null;
        if (render != null)
            render.release();
    }

    /**
     * Unlike detaching, this posts message 2 without a Semaphore (case 2 accepts a null obj) and
     * does not wait for the reset.
     */
    public final void pausePlayback() {
        super.onPause();
        Handler handle = getWorkerThreadHandler();
        if (handle != null)
            handle.sendEmptyMessage(2);
    }

    /**
     * Wall-clock time that every segment time is compared with. seekTo turns such times into
     * uptime by adding uptime minus this value.
     */
    public long getLocalTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Round-robin allocator for renderer buffer slots. slotBusy[i] is true while slot i is held by
     * a decoder or by the placeholder surface, and lastSlot is where the next search starts.
     */
    public static final class BufferSlots {
        public int slotCount = 0;
        public boolean[] slotBusy = null;
        public int lastSlot = 0;

        /**
         * Searches at most slotBusy.length entries starting after lastSlot and wrapping to 0,
         * marks the first free slot busy and returns it, or returns -1 when all are busy or the
         * array is empty. Example: length 3, lastSlot 1, busy {false, true, false}: slot 2 is
         * checked first and returned. slotBusy must be non-null, which holds only after message 1
         * has run.
         */
        public static int nextFreeSlot(BufferSlots buffers) {
            boolean[] busy = buffers.slotBusy;
            int total = busy.length;
            int current = buffers.lastSlot + 1;

            for (int i = 0; i < total; i++) {
                // lastSlot + 1 can equal the length, so the wrap is tested before indexing.
                if (current == total)
                    current = 0;

                if (!busy[current]) {
                    busy[current] = true;
                    buffers.lastSlot = current;
                    return current;
                }
                current++;
            }

            return -1;
        }
    }

    /**
     * Negative slots are dropped. The sequence goes in arg1 and the slot in arg2, as case 6 reads
     * them.
     */
    public final void handleFrameDone(int slot, int sequence) {
        if (slot >= 0) {
            Handler handle = getWorkerThreadHandler();
            if (handle != null) {
                Message msg = handle.obtainMessage(6, sequence, slot);
                handle.sendMessage(msg);
            }
        }
    }

    /**
     * Message 1 carries the slot count in arg1 and is sent only while the worker thread is alive.
     */
    public final void configureBuffers(int count) {
        Thread thread = playbackThread;
        Handler handle = getWorkerThreadHandler();
        if (thread != null && handle != null && thread.isAlive())
            handle.obtainMessage(1, count, 0).sendToTarget();
    }

    /**
     * Removing any queued message 5 first, including a delayed recheck posted by case 5 itself,
     * leaves at most one refill pending, and it carries the newest flag.
     */
    public final void scheduleRefill(boolean pending) {
        Handler handle = getWorkerThreadHandler();
        if (handle != null) {
            handle.removeMessages(5);
            handle.sendMessage(handle.obtainMessage(5, pending ? 1 : 0, 0));
        }
    }

    public void setDefaultTransition(TransitionSpec spec) {
        Handler handle = getWorkerThreadHandler();
        if (handle != null)
            handle.sendMessage(handle.obtainMessage(7, spec));
    }

    /**
     * Returns null once the renderer has been released.
     */
    public String getNowPlayingMediaId() {
        VideoRenderer render = renderer;
        return render != null ? render.state.getCurrent() : null;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    public void setOnAdvertMediaDoneListener(DoneListener listener) {
        doneListener = listener;
    }

    /**
     * Posts message 8 and blocks up to 1000 ms for the request's latch. Fullscreen requests are
     * sized to the parent FrameLayout, or to the view when it has no parent. Returns null on
     * timeout, on interrupt or when there is no worker; case 8 drops the request when no decoder
     * has started yet, so the caller then waits the full second.
     */
    public static FrameSource.FrameRequest captureFrame(VideoSurfaceView view, boolean fullscreen) {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            FrameSource.FrameRequest request;
            if (fullscreen) {
                FrameLayout parent = (FrameLayout) view.getParent();
                if (parent != null)
                    request = new FrameSource.FrameRequest(latch, parent.getWidth(), parent.getHeight());
                else
                    request = new FrameSource.FrameRequest(latch, view.getWidth(), view.getHeight());
            }
            else {
                request = new FrameSource.FrameRequest(latch);
            }

            Handler handle = view.getWorkerThreadHandler();
            if (handle != null) {
                handle.obtainMessage(8, request).sendToTarget();
                if (latch.await(1000L, TimeUnit.MILLISECONDS))
                    return request;
            }
        }
        catch (InterruptedException ignored) {}

        return null;
    }

    /**
     * Reads playbackThread once, so the null check and the handler read use the same thread object
     * even if release() runs meanwhile.
     */
    private Handler getWorkerThreadHandler() {
        DeferredHandlerThread thread = playbackThread;
        return thread == null ? null : thread.handler;
    }

    /**
     * The listener argument is not stored; an InfoCallback is handed to the worker through
     * postOrQueue.
     */
    public void setOnMediaInfoListener(MediaInfoListener listener) {
        InfoCallback callback = new InfoCallback();
        DeferredHandlerThread thread = playbackThread;
        if (thread != null)
            thread.postOrQueue(callback, null);
    }

    public interface MediaInfoListener {}

    // Worker thread that schedules decoders, buffer slots and surfaces for playback
    public static final class PlaybackThread extends DeferredHandlerThread {
        /**
         * Touched only from handleMessage and the runnables, which all run on this thread's
         * looper, so no locking is used.
         */
        public final BufferSlots slots = new BufferSlots();

        /**
         * runnableHandler runs on the same looper as handler and carries only runnables. That lets
         * cancelPending clear them without losing numbered messages.
         */
        public Handler runnableHandler = null;
        public VideoSurfaceView view;
        public VideoRenderer glRenderer;
        /**
         * Reused for every lookup; prepareSegment overwrites time, segment and playlistInfo each
         * call.
         */
        public PlaylistBuilder.BuildState timing = new PlaylistBuilder.BuildState();

        /**
         * Decoder prepared by message 4 but not yet started; startPlayback moves it to lastDecoder
         * and clears this.
         */
        public Decoder currentDecoder = null;
        /**
         * Most recently started decoder, used for the reuse check in case 4 and for frame capture
         * in case 8.
         */
        public Decoder lastDecoder = null;

        public final int maxDecoders;
        /**
         * Copy of flag.value. Mode 0 delays seeking segments and trims secondary decoders in case
         * 4, and mode 1 trims them in seekTo.
         */
        public final int mode;
        /**
         * Lead time in ms: queuePlayback looks this far plus 300 ms ahead, and seekTo preloads the
         * next segment this long before the current one ends.
         */
        public final int timeout;

        public Object pendingLock = null;
        /**
         * Wall-clock time at which the next segment should start. 0 means unknown, and case 5 then
         * treats the distance as Long.MAX_VALUE.
         */
        public long nextTime = 0L;
        /**
         * Frames queued on the renderer and not yet returned through message 6. It rises in
         * surfaceTask and startPlayback and is floored at 0 in case 6.
         */
        public int pendingCount = 0;
        /**
         * Set by startPlayback to whether the started decoder is secondary, and cleared once
         * pendingCount reaches 0.
         */
        public boolean seeking = false;
        /**
         * Makes the lookup at nextTime run once per arming, whichever of preloadTask or
         * delayedTask runs first. cancelPending sets it back to FALSE.
         */
        public Boolean preloadDone = Boolean.FALSE;

        /**
         * Frame number that queueFrame returned for the placeholder surface; case 6 compares
         * returned sequences with it to drop that surface.
         */
        public int surfaceFrame = 0;
        public int surfaceIndex = -1;
        public Surface surface = null;

        /**
         * Passed to each new SubtitleDecoder.
         */
        public float scaleX = 1.0F;
        public float scaleY = 1.0F;
        /**
         * Decoder pool; nulled by onWork, and every user checks for null.
         */
        public ArrayList<Decoder> decoders = new ArrayList<>();

        /**
         * Set by case 5 when a schedule is already known, and consumed by the next message 4 to
         * try keeping lastDecoder instead of starting a new one.
         */
        public boolean pendingSeek = false;
        /**
         * mediaId, lastTime and lastOffset describe the last started decoder that had a media id;
         * startPlayback uses them to post a BundleEvent when the next start comes within 300 ms of
         * its end.
         */
        public String mediaId = null;
        public long lastTime = 0L;
        public long lastOffset = 0L;

        /**
         * Created on the looper thread in onLooperPrepared.
         */
        public PlaylistBuilder playlistBuilder = null;
        /**
         * prepareSegment treats null as shut down; onWork nulls it.
         */
        public Object lock = new Object() {
        };

        /**
         * Creates a placeholder surface only when none exists. It takes a slot and hands it back
         * if createSurface fails. On success it queues a frame at the current uptime, counts it in
         * pendingCount and fills the surface with transparent pixels.
         */
        public Runnable surfaceTask = new Runnable() {
            @Override
            public final void run() {
                if (PlaybackThread.this.surface == null) {
                    int index = BufferSlots.nextFreeSlot(PlaybackThread.this.slots);
                    VideoRenderer render = PlaybackThread.this.glRenderer;
                    Surface created = render.createSurface(index);
                    if (created == null) {
                        if (index >= 0)
                            PlaybackThread.this.slots.slotBusy[index] = false;
                    } else {
                        PlaybackThread.this.surface = created;
                        render.clearPrimarySource();
                        PlaybackThread.this.surfaceFrame = render.queueFrame(index, SystemClock.uptimeMillis());
                        PlaybackThread.this.surfaceIndex = index;
                        PlaybackThread.this.pendingCount++;
                        render.setSourceName(null);
                        BaseRenderer.clearSurface(Color.TRANSPARENT, created);
                    }
                }
            }
        };


        /**
         * One lookup at nextTime without forcing and without the preload flag, so the resulting
         * message 4 does not arm a message 3.
         */
        public Runnable preloadTask = new Runnable() {
            @Override
            public final void run() {
                if (!PlaybackThread.this.preloadDone) {
                    PlaybackThread.this.preloadDone = Boolean.TRUE;
                    PlaybackThread.this.prepareSegment(PlaybackThread.this.nextTime, false, false);
                }
            }
        };

        /**
         * Runs at a segment boundary: it makes sure the lookup for nextTime has run, stops the
         * prepared decoder and seeks to nextTime, which starts the next round of scheduling.
         */
        public Runnable delayedTask = new Runnable() {
            @Override
            public final void run() {
                if (!PlaybackThread.this.preloadDone) {
                    PlaybackThread.this.preloadDone = Boolean.TRUE;
                    PlaybackThread.this.prepareSegment(PlaybackThread.this.nextTime, false, false);
                }

                Decoder d = PlaybackThread.this.currentDecoder;
                if (d != null)
                    d.stop();

                PlaybackThread.this.seekTo(PlaybackThread.this.nextTime);
            }
        };

        /**
         * The timeout is fixed at 1500 ms, and maxDecoders and mode are copied once here.
         */
        public PlaybackThread(String tag, VideoSurfaceView view, Flag flag, boolean visible) {
            super(tag);
            this.timeout = 1500;
            this.maxDecoders = view.maxDecoders;
            this.view = view;

            this.mode = flag.value;
        }

        /**
         * runnableHandler shares this thread's looper, so runnables and numbered messages never
         * run at the same time.
         */
        @Override
        public final void onPrepared() {
            runnableHandler = new Handler(getLooper());
        }

        /**
         * playlistBuilder is created before the superclass hook runs.
         */
        @Override
        public final void onLooperPrepared() {
            playlistBuilder = new PlaylistBuilder();
            super.onLooperPrepared();
        }

        /**
         * Tears down in order: resetState runs first, while decoders, glRenderer and slots are
         * still set, and only then are the fields nulled. The nulls make later calls to
         * prepareSegment, findOrCreateDecoder and releaseExtra return early.
         */
        @Override
        public final void onWork() {
            resetState();
            decoders = null;
            cancelPending();
            runnableHandler = null;
            slots.slotCount = 0;
            lock = null;
            clearSurface();
            glRenderer = null;
            delayedTask = null;
            preloadTask = null;
            surfaceTask = null;
            timing = null;
            view = null;
            playlistBuilder = null;
        }

        // Looks up the segment playing at the given time and posts it for decoding
        public final void prepareSegment(long currentTime, boolean forceLookup, boolean preload) {
            // Returns early after teardown, when lock or view is null.
            VideoSurfaceView v = view;
            if (lock == null || v == null)
                return;

            ClockSync.logTime(currentTime);
            timing.time = currentTime;

            PlaylistBuilder builder = playlistBuilder;
            PlaylistBuilder.BuildState buildRef = timing;
            ClockSync.checkTime(buildRef.time);
            // Without a playlist the builder's nextAdRequest is used, and the time stays at
            // currentTime.
            MediaSource mediaSource = builder.playlist;

            PlaylistBuilder.BuildState segmentResult;
            if (mediaSource != null) {
                // forceLookup forces a fresh lookup. The loaded flag is consumed by every lookup.
                segmentResult = mediaSource.findSegment(buildRef.time, forceLookup || builder.loaded);
                builder.loaded = false;

                try {
                    // If findSegment returns null, reading its time throws; the catch then leaves
                    // no segment, and nothing is posted.
                    buildRef.time = segmentResult.time;
                    buildRef.segment = segmentResult.segment;
                    buildRef.playlistInfo = segmentResult.playlistInfo;
                    ClockSync.logTime(segmentResult.time);
                } catch (Exception e) {
                    buildRef.segment = null;
                }
            } else {
                buildRef.segment = builder.nextAdRequest;
            }
            AdRequest segment = buildRef.segment;
            long segTime = buildRef.time;
            // Handling segment and playlist info
            if (segment != null) {
                int duration = segment.getDuration();
                int trim = segment.startOffset;
                long start = segTime;
                int startPoint = 0;
                // A segment starting in the future, or one already over, plays from its start. A
                // segment in progress skips the time already elapsed, which first uses up the
                // leading trim.
                if (segTime >= currentTime || !(start + duration > currentTime)) {
                    startPoint = 0;
                    start = segTime;
                } else {
                    startPoint = (int) (currentTime - start);
                    if (startPoint > 0 && trim > 0) {
                        // Example: trim 1000 and 400 ms elapsed give trim 600 and startPoint 0.
                        // With 1500 ms elapsed: trim 0 and startPoint 500.
                        int newTrimStart = trim - startPoint;
                        if (newTrimStart < 0) {
                            newTrimStart = 0;
                        }

                        startPoint -= trim - newTrimStart;
                        trim = newTrimStart;
                    }

                    int remaining = duration - trim;
                    // At least 2500 ms of media must remain. Example: segTime 0, duration 10000,
                    // trim 0, currentTime 9000: startPoint 9000 leaves 1000 < 2500, so newTrim is
                    // 7500, start becomes 1500 and startPoint becomes 7500, which plays the last
                    // 2500 ms.
                    if (remaining - startPoint < 2500) {
                        int newTrim = remaining - 2500;
                        if (newTrim < 0) {
                            newTrim = 0;
                        }

                        start = segTime - newTrim + startPoint;
                        startPoint = newTrim;
                    }
                }

                ClockSync.logTime(start);
                SegmentInfo info = new SegmentInfo();
                info.requestTime = currentTime;
                info.request = segment;
                info.playlistInfo = buildRef.playlistInfo;
                info.duration = duration;
                // Compared in case 4 with lastDecoder.getPosition(). Example: duration 10000, trim
                // 600, fade-out 500 gives 8900. A negative trim gives -1.
                info.offset = trim >= 0 ? duration - trim - (segment.fadeOut != null ? segment.fadeOut.duration : 0) : -1;
                info.preload = preload;
                info.startTime = start;
                info.mediaOffset = startPoint;

                Handler h = handler;
                // Removing queued 3 and 4 lets the newest lookup replace any segment or seek still
                // waiting.
                h.removeMessages(3);
                h.removeMessages(4);
                Message msg = h.obtainMessage(4, info);
                // A negative delay is delivered at once, since Handler clamps it to 0.
                if (mode == 0 && segment.type != 2 && seeking) {
                    // Delayed message in mode 0 while seeking
                    long delay = start - v.getLocalTimeMillis() - segment.delay;
                    h.sendMessageDelayed(msg, delay);
                } else {
                    // Immediate message
                    h.sendMessage(msg);
                }
            }
        }

        /**
         * Afterwards every decoder is destroyed and removed, all runnables and the placeholder
         * surface are gone, and no slot is busy. slotCount is kept; slotBusy is reallocated only
         * when slotCount is non-zero.
         */
        public final void resetState() {
            cancelPending();
            pendingCount = 0;
            seeking = false;
            currentDecoder = null;
            lastDecoder = null;

            VideoRenderer r = glRenderer;
            if (r != null) {
                r.setSourceName(null);
            }

            // Decoder pool cleanup
            ArrayList<Decoder> pool = decoders;
            if (pool != null) {
                for (int i = pool.size() - 1; i >= 0; i--) {
                    Decoder decoder = pool.get(i);
                    decoder.destroy();
                }
                pool.clear();
            }

            clearSurface();

            // Slot reset logic
            BufferSlots s = slots;
            int count = s.slotCount;
            if (count != 0) {
                s.lastSlot = 0;
                s.slotBusy = new boolean[count];
            }
        }

        /**
         * Scans from the newest decoder and returns the first one that canAccept the type,
         * counting same-type decoders on the way. When none is found and fewer than maxDecoders of
         * the type exist, it builds a SubtitleDecoder for type 2 or a VideoPlayer otherwise. A new
         * decoder stays in the pool even when it cannot take the type, and null is returned then.
         * Example: maxDecoders 2 with two busy type-0 decoders gives null.
         */
        public final Decoder findOrCreateDecoder(int configIndex) {
            ArrayList<Decoder> pool = decoders;
            if (pool == null) {
                return null;
            }

            int activeCount = 0;
            Decoder foundDecoder = null;

            // Iterate through the pool from the end
            for (int i = pool.size() - 1; i >= 0; i--) {
                Decoder currentDecoder = pool.get(i);

                // Count decoders of this type
                if (currentDecoder.isOfType(configIndex)) {
                    activeCount++;
                }

                // Check if the decoder can be reused
                if (currentDecoder.canAccept(configIndex)) {
                    foundDecoder = currentDecoder;
                    break;
                }
            }

            // If no reusable decoder found and pool is below max
            if (foundDecoder == null && activeCount < maxDecoders) {
                if (configIndex == 2) {
                    VideoSurfaceView v = view;
                    SubtitleDecoder d = new SubtitleDecoder(v.getContext(), getLooper(), scaleX, scaleY, (LayerView) v.getParent());
                    foundDecoder = d;
                    d.label = "";
                } else {
                    VideoSurfaceView v = view;
                    foundDecoder = new VideoPlayer(v.getContext());
                }

                pool.add(foundDecoder);
                if (!foundDecoder.canAccept(configIndex)) {
                    foundDecoder = null; // Created but cannot take this type
                }
            }

            return foundDecoder;
        }

        /**
         * Every message, including unknown ones, reports handled.
         */
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Case 1: Reconfigure slots and restart playback
                case 1: {
                    // The slot array is sized from arg1 before resetState, which reallocates it
                    // again at the same size. queuePlayback(false) then looks up the segment due
                    // timeout plus 300 ms from now.
                    BufferSlots s = slots;
                    int v = msg.arg1; // count value
                    s.slotCount = v;
                    s.lastSlot = 0;
                    s.slotBusy = new boolean[v];

                    cancelPending();
                    resetState();
                    glRenderer.setSourceName(null);

                    pendingCount = 0;
                    seeking = false;
                    currentDecoder = null;
                    lastDecoder = null;
                    queuePlayback(false);
                    break;
                }

                // Case 2: Reset state and signal the waiting caller
                case 2: {
                    // obj is null when the message comes from pausePlayback; releasing the
                    // Semaphore wakes the wait in onDetachedFromWindow.
                    resetState();
                    Semaphore sem = (Semaphore) msg.obj;
                    if (sem != null) {
                        sem.release();
                    }
                    break;
                }

                // Case 3: Seek handling with buffer check
                case 3: {
                    // obj is a boxed wall-clock time.
                    long seekTime = (Long) msg.obj;

                    ClockSync.logTime(seekTime);

                    // A seek needs configured slots and at least one pooled decoder; otherwise it
                    // retries every 300 ms, and each retry replaces the previous one.
                    boolean hasBuffers = slots.slotCount != 0;
                    if (hasBuffers) {
                        ArrayList<Decoder> pool = decoders;
                        if (pool != null && pool.size() != 0) {
                            seekTo(seekTime);
                            break;
                        }
                    }

                    // If no buffers, retry after delay
                    ClockSync.logTime(seekTime);
                    Handler h = handler;
                    h.removeMessages(3);
                    h.sendMessageDelayed(h.obtainMessage(3, seekTime), 300L);
                    break;
                }

                // Case 4: Segment processing logic
                case 4: {
                    // The segment is ignored until slots are configured.
                    SegmentInfo info = (SegmentInfo) msg.obj;
                    AdRequest segment = info.request;
                    boolean wasSeeking = pendingSeek; // Keep a copy

                    boolean hasBuffers = slots.slotCount != 0;

                    if (segment != null && hasBuffers) {
                        if (wasSeeking) {
                            // Resetting pending seek flag
                            pendingSeek = false;

                            // Check if last decoder can be reused
                            Decoder lastDecoder = this.lastDecoder;

                            // Keeps lastDecoder and changes nothing when it already plays the same
                            // source with the same duration and position, and canReuse agrees.
                            if (lastDecoder != null && segment.id.equals(lastDecoder.getSourceName())
                                    && lastDecoder.getDuration() == info.duration
                                    && lastDecoder.getPosition() == info.offset) {

                                if (lastDecoder.canReuse(info)) {
                                    break; // Exit switch
                                }
                            }
                        }

                        // Stop current decoder if active
                        Decoder currentDecoder = this.currentDecoder;
                        // The prepared decoder that did not start gives back its slot before being
                        // stopped.
                        if (currentDecoder != null) {
                            int slot = currentDecoder.getSlot();
                            boolean[] slotBusy = slots.slotBusy;
                            if (slotBusy != null && slot >= 0 && slot < slotBusy.length) {
                                slotBusy[slot] = false;
                            }

                            currentDecoder.stop();
                            currentDecoder.setActive(false);
                            this.currentDecoder = null;
                        }

                        // Releasing extra decoders if needed
                        if (mode == 0 && segment.type != 2) {
                            // Deactivates every ready secondary decoder with a non-zero sequence.
                            releaseExtra(0, true);
                        }

                        // Find or create new decoder
                        Decoder newDecoder = findOrCreateDecoder(segment.type);
                        // When the pool is full, ready decoders of the matching kind are cut down
                        // to maxDecoders - 1 and the lookup is tried again; if it still fails, the
                        // segment is dropped.
                        if (newDecoder == null) {
                            releaseExtra(maxDecoders - 1, segment.type != 2);
                            newDecoder = findOrCreateDecoder(segment.type);
                            if (newDecoder == null) {
                                this.currentDecoder = newDecoder;
                                break;
                            }
                        }

                        // Setup new decoder
                        int nextSlot = BufferSlots.nextFreeSlot(slots);
                        // nextFreeSlot can return -1, and that value is still passed to
                        // createSurface.
                        Surface surface = glRenderer.createSurface(nextSlot);
                        if (surface == null) {
                            // The slot taken above is given back, as no decoder holds it.
                            if (nextSlot >= 0)
                                slots.slotBusy[nextSlot] = false;
                            break;
                        }

                        this.currentDecoder = newDecoder;
                        newDecoder.stop();

                        ClockSync.logTime(info.duration);

                        newDecoder.setSurface(nextSlot, surface);
                        newDecoder.setBounds(info, view.getWidth(), view.getHeight());

                        pendingLock = null;
                        newDecoder.setTransform(segment.fadeIn, segment.fadeOut);

                        // nextTime becomes this segment's start, which seekTo receives through the
                        // message 3 below.
                        nextTime = info.startTime;

                        // requestTime is the time given to prepareSegment. From
                        // queuePlayback(false) it is now plus 1800, so the seek fires about 1.8 s
                        // later; a past time fires at once.
                        if (info.preload) {
                            long now = view.getLocalTimeMillis();
                            long delay = info.requestTime - now;

                            ClockSync.logTime(info.startTime);
                            Handler h = handler;
                            h.removeMessages(3);
                            h.sendMessageDelayed(h.obtainMessage(3, info.startTime), delay);
                        }
                    }
                    break;
                }

                // Case 5: Buffer check or seek refresh
                case 5: {
                    // arg1 forces a switch. diff is how far the scheduled next start lies ahead of
                    // now.
                    boolean force = msg.arg1 != 0;
                    long timeToSeek = nextTime;
                    ClockSync.logTime(timeToSeek);

                    // Check if buffers are configured
                    if (slots.slotCount == 0) {
                        // Nothing happens before slots are configured.
                        break;
                    }

                    // Case 5.1: No pending frames, reset and play
                    if (pendingCount == 0) {
                        // With no frame pending, playback starts over ahead of time, or right away
                        // when forced.
                        resetState();
                        queuePlayback(force);
                        break;
                    }

                    // Case 5.2: Time-sync logic
                    long curTime = view.getLocalTimeMillis();
                    long diff = (timeToSeek != 0L) ? timeToSeek - curTime : Long.MAX_VALUE;

                    if (!force) {
                        // A boundary at least 2.5 s ahead stays as scheduled. One 60 s or more
                        // ahead, or unknown, is replaced: nextTime becomes now plus 1800, the
                        // lookup runs now, and delayedTask follows after 1500 ms (mode 0 while
                        // seeking) or 300 ms.
                        if (diff >= 2500L) {
                            pendingSeek = true;
                            // Far enough ahead: leave the schedule as it is
                            if (diff < 60000L) {
                                break;
                            }
                            cancelPending();
                            nextTime = curTime + timeout + 300L;
                            Handler h2 = runnableHandler;
                            h2.post(preloadTask);
                            int delay = mode == 0 && seeking ? 1500 : 300;
                            h2.postDelayed(delayedTask, delay);
                            break;
                        }
                        // Check again once the scheduled time is 2.5s away
                        Handler h = handler;
                        // Example: diff 1000 rechecks after 1500 ms; diff -500 rechecks after 3000
                        // ms.
                        h.sendMessageDelayed(h.obtainMessage(5, 0, 0), 2500L - diff);
                        break;
                    }

                    pendingSeek = true;
                    // When forced and the boundary is more than 2.5 s away, the next segment is
                    // looked up and started from now.
                    if (diff > 2500L) {
                        // Switch right away if further than 2.5s
                        cancelPending();

                        nextTime = curTime;
                        Handler h2 = runnableHandler;
                        h2.post(preloadTask);
                        h2.post(delayedTask);
                        break;
                    }
                    // The boundary is close and its runnables are armed but have not run yet, so
                    // they are left to do the switch.
                    if (!preloadDone && nextTime != 0L) {
                        break;
                    }

                    // Trigger playback
                    queuePlayback(true);
                    break;
                }

                // Case 6: Handle return buffer and decode status
                case 6: {
                    // Slot and sequence come from handleFrameDone; the slot is bounds-checked
                    // because slotBusy can be reallocated between send and delivery.
                    BufferSlots s = slots;
                    int releasedSlot = msg.arg2;

                    boolean[] busyArray = s.slotBusy;
                    if (busyArray != null && releasedSlot >= 0 && releasedSlot < busyArray.length) {
                        busyArray[releasedSlot] = false;
                    }

                    // When pendingCount reaches 0, seeking is cleared.
                    int newPendingCount = pendingCount;
                    int returnedSequence = msg.arg1;

                    // Logic for decrementing pending packets
                    newPendingCount--;
                    if (newPendingCount <= 0) {
                        seeking = false;
                        newPendingCount = 0;
                    }
                    pendingCount = newPendingCount;

                    // Case 6.2: Returned buffer is for current surface
                    if (surfaceFrame == returnedSequence) {
                        clearSurface();
                        break;
                    }

                    // Case 6.3: Reset pending state for matching decoder
                    ArrayList<Decoder> pool = decoders;
                    if (pool == null) {
                        break;
                    }

                    // Otherwise the decoder whose sequence matches the returned frame is made
                    // active again.
                    int countDecoders = pool.size();
                    for (int i = 0; i < countDecoders; i++) {
                        Decoder decoder = pool.get(i);
                        if (decoder.getSequence() == returnedSequence) {
                            decoder.setActive(true);
                            break;
                        }
                    }
                    break;
                }

                // Case 7: Set default transition
                case 7: {
                    VideoRenderer render = glRenderer;
                    TransitionSpec source = (TransitionSpec) msg.obj;

                    // Both fields are set under the renderer's monitor, the lock startPlayback
                    // uses for its transition sources.
                    synchronized (render) {
                        render.pendingSource = source;
                        render.hasPending = true;
                    }
                    break;
                }

                // Case 8: Frame capture request
                case 8: {
                    // Without a started decoder the request is dropped, and captureFrame times
                    // out.
                    Decoder last = lastDecoder;
                    if (last != null) {
                        last.requestFrame((FrameSource.FrameRequest) msg.obj);
                    }
                    break;
                }

                default:
                    break;
            }
            return true;
        }

        /**
         * Example: now 10000 and not immediate gives a lookup at 11800. The lookup is forced and
         * flagged as preload, so its message 4 also arms a message 3.
         */
        public final void queuePlayback(boolean immediate) {
            // 1. Determine target time
            long bufferDuration = timeout;
            long targetTime = view.getLocalTimeMillis();
            if (!immediate) {
                targetTime += (bufferDuration + 300L);
            }

            ClockSync.logTime(targetTime);
            // forceLookup forces a fresh lookup, and preload marks the segment as a preload. This
            // only posts message 4, so the decoder stopped below is the one that was queued before
            // it.
            prepareSegment(targetTime, true, true);

            // 2. Cleanup current decoder if it exists
            Decoder decoder = this.currentDecoder;
            // The stopped decoder's slot is given back, as in case 4.
            if (decoder != null) {
                int slot = decoder.getSlot();
                BufferSlots slots = this.slots;
                boolean[] busyArray = slots.slotBusy;

                if (busyArray != null && slot >= 0 && slot < busyArray.length) {
                    busyArray[slot] = false;
                }

                decoder.stop();
                decoder.setActive(false);
                this.currentDecoder = null;
            }

        }

        /**
         * time is the uptime at which the frame should show, and offset is the segment's
         * wall-clock start. A decoder without a slot is stopped and stays as currentDecoder.
         */
        public final void startPlayback(long time, long offset) {
            Decoder decoder = this.currentDecoder;
            if (decoder == null) {
                return;
            }
            VideoRenderer render = this.glRenderer;
            boolean secondary = decoder.isSecondary();
            int slot = decoder.getSlot();
            decoder.stop();
            ClockSync.logTime(time);
            if (slot < 0) {
                return;
            }
            TransitionSpec startSpec = decoder.getStartTransition();
            TransitionSpec endSpec = decoder.getEndTransition();
            synchronized (render) {
                render.primarySource = startSpec;
                render.tertiarySource = endSpec;
            }
            // A secondary decoder supplies the video size. When its width is still 0, the size is
            // set later from the decoder's callback with the flag true.
            if (secondary) {
                int[] size = decoder.getSize();
                render.setVideoSize(size[0], size[1], false);
                if (size[0] == 0) {
                    decoder.setCallback(new Decoder.SizeCallback() {
                        @Override
                        public void onVideoSize(int width, int height) {
                            render.setVideoSize(width, height, true);
                        }
                    });
                }
            } else {
                render.setVideoSize(0, 0, false);
            }

            // The renderer's frame number is stored on the decoder.
            int frame = render.queueFrame(slot, time);
            decoder.setFrame(frame);
            int seq = decoder.getSequence();
            String mId = this.mediaId;
            if (mId != null) {
                long remaining = this.lastTime - time;
                // Example: a previous media started at uptime 5000 with duration 10000 gives
                // lastTime 15000. Starting this one at 14800 leaves 200 < 300, so a Bundle with
                // its id ("aid") and lastOffset ("atm") is posted to the UI thread. Starts past
                // the end also qualify.
                if (remaining < 300) {
                    Bundle b = new Bundle();
                    b.putString("aid", mId);
                    b.putLong("atm", this.lastOffset);
                    VideoSurfaceView view = this.view;
                    view.post(new BundleEvent(view, b));
                }
            }
            String newMId = decoder.getMediaId();
            if (newMId != null) {
                // lastOffset is the wall-clock middle of this media. Example: offset 1000000 and
                // duration 10000 give 1005000.
                long duration = decoder.getDuration();
                this.lastTime = time + decoder.getDuration();
                this.lastOffset = (duration / 2) + offset;
            }
            this.mediaId = newMId;
            render.setSourceName(decoder.getSourceName());
            decoder.start();
            this.seeking = secondary;
            // The started decoder moves to lastDecoder and its frame counts as pending.
            this.lastDecoder = this.currentDecoder;
            this.currentDecoder = null;
            this.pendingCount++;
            ViewFrameRenderer h = this.view != null ? this.view.viewHelper : null;
            if (h != null) {
                h.update();
            }
        }

        /**
         * time is the wall-clock start of the prepared segment. Stopping the decoder and
         * cancelPending first drop every runnable from the previous schedule and re-arm
         * preloadDone. Without a prepared decoder, playback is queued ahead instead.
         */
        public final void seekTo(long time) {
            ClockSync.logTime(time);

            // 1. Stop current activity
            Decoder decoder = this.currentDecoder;
            if (decoder != null) {
                decoder.stop();
            }
            cancelPending();

            // 2. Validate state (Re-initialize if missing)
            decoder = this.currentDecoder;
            if (decoder == null) {
                queuePlayback(false);
                return;
            }

            // 3. Calculate Timing and Offset
            long localNow = view.getLocalTimeMillis();
            long uptime = SystemClock.uptimeMillis();
            // Adding this offset turns wall-clock times into uptime for postAtTime. Example: wall
            // 100000 with uptime 5000 gives -95000.
            long offset = uptime - localNow;

            // With time 0 nothing is scheduled and nextTime is unchanged.
            if (time != 0) {
                long duration = decoder.getDuration();
                // Integer.MAX_VALUE marks an endless media: nextTime becomes 0, so no boundary is
                // armed.
                if (duration != Integer.MAX_VALUE) {
                    long adjustedTime = time + duration;
                    ClockSync.logTime(adjustedTime);
                    ClockSync.logTime(duration);

                    // The segment's end becomes the next boundary, and delayedTask is posted for
                    // it. Example: time 101000, duration 10000 and offset -95000 give nextTime
                    // 111000, preload at uptime 14500 and delayedTask at 16000.
                    this.nextTime = adjustedTime;

                    // 4. Schedule Preloading (Refill buffers)
                    long preloadThreshold = adjustedTime - this.timeout;
                    long lowerBound = localNow - 300L;

                    // If the preload point is more than 300 ms in the past, the boundary cannot be
                    // met, so playback is queued ahead instead.
                    if (preloadThreshold < lowerBound) {
                        queuePlayback(false);
                        return;
                    }

                    // A preload point within 300 ms of now runs at once. postAtTime returns false
                    // when the looper is quitting, and playback is then queued ahead.
                    if (preloadThreshold < (localNow + 300L)) {
                        this.runnableHandler.post(this.preloadTask);
                    } else {
                        if (!this.runnableHandler.postAtTime(this.preloadTask, preloadThreshold + offset)) {
                            queuePlayback(false);
                            return;
                        }
                    }

                    // 5. Schedule the next frame event (Playback trigger)
                    this.runnableHandler.postAtTime(this.delayedTask, adjustedTime + offset);
                    ClockSync.logTime(adjustedTime);
                } else {
                    this.nextTime = 0;
                }
            }

            // 6. In mode 1, release idle secondary decoders
            decoder.stop();
            // In mode 1, starting a secondary decoder deactivates every other ready secondary
            // decoder.
            if (this.mode == 1 && decoder.isSecondary()) {
                releaseExtra(0, true);
            }

            // 7. Buffer Management & Surface Queueing
            decoder.stop();
            // Uptime at which the segment starts. Example: 101000 - 95000 = 6000.
            long targetFrameTime = offset + time;

            int pos = decoder.getPosition();
            // The placeholder surface is armed pos ms after the start, and only while that moment
            // is still ahead.
            if (pos >= 0) {
                long surfaceTime = targetFrameTime + pos;
                if (surfaceTime > SystemClock.uptimeMillis()) {
                    this.runnableHandler.postAtTime(surfaceTask, surfaceTime);
                }
            }

            // 8. Final Execution Trigger
            if (targetFrameTime > SystemClock.uptimeMillis()) {
                // A future start is deferred; a start already due or late begins at once.
                this.runnableHandler.postAtTime(new DelayedSeek(targetFrameTime, time), targetFrameTime);
            } else {
                startPlayback(targetFrameTime, time);
            }
        }

        /**
         * Fixes the start values at posting time. Being posted on runnableHandler, it is removed by
         * cancelPending.
         */
        public final class DelayedSeek implements Runnable {
            /**
             * time is the uptime at which to start, and offset is the segment's wall-clock start
             * passed through to startPlayback.
             */
            public final long time;
            public final long offset;

            public DelayedSeek(long time, long offset) {
                this.time = time;
                this.offset = offset;
            }

            @Override
            public final void run() {
                PlaybackThread.this.startPlayback(this.time, this.offset);
            }
        }

        /**
         * Among ready decoders with a non-zero sequence on the given channel, all but limit are
         * deactivated. They stay in the pool. Example: limit 1 with sequences 7, 3, 5 sorts to 3,
         * 5, 7 and deactivates 3 and 5.
         */
        public final void releaseExtra(int limit, boolean channel) {
            ArrayList<Decoder> decoders = this.decoders;
            if (decoders == null) {
                return;
            }
            ArrayList<Decoder> filtered = new ArrayList<>();
            int poolSize = decoders.size();
            for (int slot = 0; slot < poolSize; slot++) {
                Decoder decoder = decoders.get(slot);
                if (decoder.isSecondary() == channel && decoder.isReady() && decoder.getSequence() != 0) {
                    filtered.add(decoder);
                }
            }

            if (filtered.size() <= limit) {
                return;
            }

            // With limit 0 every match is deactivated, so the order does not matter and no sort is
            // done.
            if (limit != 0) {
                Collections.sort(filtered, new OrderComparator());
            }

            int removeCount = filtered.size() - limit;
            for (int i = 0; i < removeCount; i++) {
                Decoder d = filtered.get(i);
                d.setActive(false);
            }

        }

        public final void clearSurface() {
            Surface old = surface;
            surface = null;
            // surfaceFrame and surfaceIndex are reset only when the old surface is still valid;
            // otherwise they keep their values.
            if (old != null && old.isValid()) {
                surfaceFrame = 0;
                surfaceIndex = -1;
            }
        }

        /**
         * Removes every runnable on runnableHandler, including preload, delayed, surface and DelayedSeek,
         * and re-arms preloadDone. Messages on handler are untouched.
         */
        public final void cancelPending() {
            preloadDone = Boolean.FALSE;
            Handler h = runnableHandler;
            if (h != null)
                h.removeCallbacksAndMessages(null);
        }

        @Override
        public final void run() {
            super.run();
        }
    }

}
