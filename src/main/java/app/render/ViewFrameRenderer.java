package app.render;

import android.view.View;

import app.layout.FrameSource;

/**
 * A video zone's FrameSource: frame information comes from the video worker. Its bounds are
 * asked for off the UI thread whenever the view is laid out or update is called.
 */
public final class ViewFrameRenderer extends FrameSource {

    public ViewFrameRenderer(VideoSurfaceView surfaceView) {
        this.view = surfaceView;
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                update();
            }
        });
    }

    @Override
    public FrameRequest obtainFrame(boolean full) {
        View v = view;
        return v != null ? VideoSurfaceView.captureFrame((VideoSurfaceView) v, full) : null;
    }

    @Override
    public void update() {
        final View v = view;
        if (v == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FrameRequest request = obtainFrame(true);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            place(request);
                        }
                    }
                });
            }
        }, "ViewFrameRenderer").start();
    }

    @Override
    public void release() {
        super.release();
        view = null;
    }
}
