/*
 * Runs on the playback worker and queues a capture on its GL renderer, setting the sample size and
 * the requested flag.
 */
package app.render;

import app.render2.VideoRenderer;
import app.util.DeferredHandlerThread;

/** Hands a capture to the GL renderer, which fills it on its next drawn frame. */
public final class RenderRequest extends DeferredHandlerThread.ThreadTask {
    public final int sample;
    public final VideoRenderer.CaptureRequest capture;

    public RenderRequest(int sample, VideoRenderer.CaptureRequest capture) {
        this.sample = sample;
        this.capture = capture;
    }

    @Override
    public final void onExecute(DeferredHandlerThread thread) {
        VideoSurfaceView.PlaybackThread playbackThread = (VideoSurfaceView.PlaybackThread) thread;
        VideoRenderer renderer = playbackThread.glRenderer;
        // Without a renderer nothing would ever fill the capture, so its latch is counted down at
        // once and its waiter goes on.
        if (renderer == null) {
            capture.latch.countDown();
            return;
        }
        // The list is locked while the capture is added to it.
        synchronized (renderer.captureRequests) {
            renderer.captureRequests.add(capture);
        }
        renderer.sampleSize = sample;
        renderer.captureRequested = true;
    }
}
