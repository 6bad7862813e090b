package app.overlay;

import android.widget.FrameLayout;

import app.layout.FrameSource;

/**
 * An overlay zone's FrameSource; its view is the overlay's container.
 */
public abstract class SurfaceSource extends FrameSource {

    public abstract FrameLayout getContainer();

    @Override
    public void update() {
        view = getContainer();
        super.update();
    }
}
