package app.render;

import android.os.Bundle;

/** Runs on the UI thread: hands a finished item's {aid, atm} report to the view's done listener. */
public final class BundleEvent implements Runnable {
    public final VideoSurfaceView view;
    public final Bundle bundle;

    public BundleEvent(VideoSurfaceView view, Bundle bundle) {
        this.view = view;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        VideoSurfaceView.DoneListener listener = view.doneListener;
        if (listener != null) {
            listener.onDone(bundle);
        }
    }
}
