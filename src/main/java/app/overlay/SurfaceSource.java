package app.overlay;

import android.widget.FrameLayout;

import app.layout.FrameRenderer2;

/**
 * An overlay zone's FrameRenderer2; its view is the overlay's container.
 */
public abstract class SurfaceSource extends FrameRenderer2 {

    public abstract FrameLayout getContainer();

    @Override
    public void update() {
        view = getContainer();
        super.update();
    }
}
