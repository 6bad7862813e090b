package app.render;

import app.util.DeferredHandlerThread;

/** Passes the zone's layout scale to the worker, for the image decoders it builds. */
public final class SizeUpdate extends DeferredHandlerThread.ThreadTask {
    public final float scaleX;
    public final float scaleY;

    public SizeUpdate(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public final void onExecute(DeferredHandlerThread thread) {
        VideoSurfaceView.PlaybackThread playbackThread = (VideoSurfaceView.PlaybackThread) thread;
        playbackThread.scaleX = scaleX;
        playbackThread.scaleY = scaleY;
    }
}
