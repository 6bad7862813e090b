/*
 * Shows a transparent surface above the window and draws a green outline around one rect on a
 * dedicated handler thread. requestDraw records the latest request in the shared DrawRequest and
 * posts it to the DrawThread when one exists. Once its looper is ready, the thread replays the
 * stored request, so a request made before the surface existed still takes effect. Each draw
 * message sets the outline rect and paused flag, may schedule a turn-off message, and redraws the
 * whole surface. The thread is started in surfaceCreated and is stopped and joined in
 * surfaceDestroyed before the surface is released.
 */
package app.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.DeferredHandlerThread;

public final class OverlaySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Milliseconds before the outline is turned off, since it is used as a sendMessageDelayed
     * delay.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Mode 1 hides the outline and schedules no turn-off; mode 2 redraws without replacing the
     * stored rect; any other mode stores the rect and shows it.
     */
    private static final int BLOCK_CONTINUE = 1;
    private static final int DRAW_ONLY = 2;

    /**
     * Latest request, shared with the drawing thread and guarded by its own monitor.
     */
    public final DrawRequest drawState;

    public DrawThread drawingThread = null;

    public final void requestDraw(Rect rect, int dirty) {
        final DrawRequest posted = drawState;
        final Rect clone = rect != null ? new Rect(rect) : null;
        // Written under the same lock onLooperPrepared reads under, so the thread sees rect, mode
        // and timeout together.
        synchronized (posted) {
            posted.rect = clone;
            posted.mode = dirty;
            posted.timeout = DEFAULT_TIMEOUT;
        }
        try {
            final DrawThread thread = this.drawingThread;
            if (thread != null) {
                thread.postDraw(clone, dirty, DEFAULT_TIMEOUT);
            }
        } catch (final Exception ignored) {
        }
    }

    public OverlaySurfaceView(Context context) {
        super(context);
        drawState = new DrawRequest();
        // Drawn above other content with a transparent pixel format, so only the outline hides
        // what lies beneath.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Guard so a repeated surfaceCreated does not start a second thread while one exists.
        if (drawingThread == null) {
            drawingThread = new DrawThread(holder, drawState);
            drawingThread.start();
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        final DrawThread thread = this.drawingThread;
        if (thread != null) {
            drawingThread = null;
            thread.quit();
            // The surface is released only after the thread has finished its last frame.
            try {
                thread.join();
            } catch (final InterruptedException ignored) {
            }
        }
        final Surface surface = holder.getSurface();
        surface.release();
    }

    public static final class DrawThread extends DeferredHandlerThread {

        private static final int MSG_DRAW = 1;
        private static final int MSG_OFF = 2;

        public volatile SurfaceHolder holder;
        public final Paint paint;
        public DrawRequest drawState;
        /**
         * While true, frames are cleared but the outline is not drawn.
         */
        public boolean paused = false;
        /**
         * Rect the outline is drawn around; kept across messages with mode DRAW_ONLY.
         */
        public Rect dirtyRect = null;

        public DrawThread(SurfaceHolder surfaceHolder, DrawRequest request) {
            super("FDVDrawingThread");
            holder = surfaceHolder;
            drawState = request;
            paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10.0f);
            // SRC mode writes the stroke pixels over the cleared surface instead of blending them.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }

        @Override
        public final void onLooperPrepared() {
            super.onLooperPrepared();
            final DrawRequest drawState = this.drawState;
            synchronized (drawState) {
                final Rect rect = drawState.rect;
                if (rect != null) {
                    final int mode = drawState.mode;
                    final int timeout = drawState.timeout;
                    postDraw(rect, mode, timeout);
                }
            }
        }

        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DRAW: // draw or continue
                    // arg1 carries the timeout and arg2 the mode, as packed by postDraw.
                    int mode = msg.arg2;
                    if (mode != DRAW_ONLY) { // no update for dirty paused
                        dirtyRect = (Rect) msg.obj;
                    }
                    msg.obj = null;
                    final int timeout = msg.arg1;
                    // Example: mode 0 with timeout 3000 stores the rect, shows it, and schedules
                    // MSG_OFF to hide it 3000 ms later; mode 1 sets paused, so it is hidden at
                    // once and nothing is scheduled.
                    paused = mode == BLOCK_CONTINUE; // blocked?
                    // A timeout of 0 leaves the outline visible until the next request.
                    if (timeout != 0 && !paused) {
                        final Handler handler = this.handler;
                        final Message turnOffMessage = handler.obtainMessage(MSG_OFF);
                        handler.sendMessageDelayed(turnOffMessage, timeout);
                    }
                    break;
                case MSG_OFF: // turn off after timeout
                    paused = true;
                    break;
                default:
                    return true;
            }
            // Both the draw and the turn-off messages end in a full redraw.
            drawFrame();
            return true;
        }

        public final void drawFrame() {
            Canvas canvas = null;
            try {
                // lockCanvas can return null when the surface is not usable, and draw exceptions
                // are swallowed; unlockCanvasAndPost runs only when a canvas was actually locked.
                canvas = this.holder.lockCanvas();
                if (canvas != null) {
                    drawOverlay(canvas);
                }
            } catch (final Exception ignored) {
            } finally {
                if (canvas != null) {
                    this.holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        public final void drawOverlay(Canvas canvas) {
            // Wiping the whole surface with CLEAR each frame removes the previous outline before
            // any new one is drawn.
            final Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(paint);
            final Rect rect = dirtyRect;
            if (rect != null && !paused) {
                canvas.drawRect(rect, this.paint);
            }
        }

        /**
         * Drops all pending draw requests before posting the new one.
         */
        public final void postDraw(final Rect rect, final int dirty, final int timeout) {
            // Removing every message also drops a pending MSG_OFF, so each new request restarts
            // the turn-off timeout. Without a handler, the base class's pending list is cleared
            // instead.
            if (pending == null) {
                final Handler handler = this.handler;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            } else {
                synchronized (pending) {
                    final Handler handler = this.handler;
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        pending.clear();
                    }
                }
            }
            // Packs the timeout into arg1, the mode into arg2 and the rect into obj, matching
            // handleMessage.
            final Message msg = Message.obtain(null, MSG_DRAW, timeout, dirty, rect);
            postOrQueue(null, msg);
        }

        @Override
        public final void onWork() {
            holder = null;
            drawState = null;
        }
    }

    /**
     * Latest draw request, stored so the drawing thread can pick it up when it starts.
     */
    public static final class DrawRequest {
        public Rect rect = null;
        public int mode = 0;

        public int timeout = 0;
    }
}
