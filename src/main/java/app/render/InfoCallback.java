/*
 * Task run on a DeferredHandlerThread; it casts that thread to VideoSurfaceView.PlaybackThread and
 * discards getClass().
 */
package app.render;

import app.util.DeferredHandlerThread;

public final class InfoCallback extends DeferredHandlerThread.ThreadTask {

    @Override
    public final void onExecute(DeferredHandlerThread thread) {
        VideoSurfaceView.PlaybackThread playbackThread = (VideoSurfaceView.PlaybackThread) thread;
        playbackThread.getClass();
    }
}
