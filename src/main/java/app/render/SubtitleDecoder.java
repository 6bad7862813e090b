/*
 * The handler's ticks and start both call draw, which paints the renderer into the surface from
 * setSurface only while the decoder is active. setBounds stores the view size before
 * onMediaChanged configures the renderer with it. setActive undoes all of this once, and destroy
 * goes through it too.
 */
package app.render;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;

import app.banner.Renderable;
import app.layout.DelayedHandler;
import app.layout.FrameRenderer;
import app.layout.FrameSource;
import app.layout.LayerView;

/**
 * The decoder for image items: a FrameRenderer drawn with a Canvas into the slot's Surface, on
 * the worker's looper. The renderer's item redraws itself through the handler's ticks.
 */
public final class SubtitleDecoder extends BaseRenderer {
    public String label;
    public final float scaleX, scaleY;
    public final DelayedHandler handler;
    public final FrameRenderer renderer;
    public Surface surface;

    public SubtitleDecoder(Context context, Looper looper, float scaleX, float scaleY, LayerView layerView) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        handler = new DelayedHandler(looper) {
            @Override
            public void onTick() {
                draw();
            }
        };
        renderer = new FrameRenderer(context, handler, layerView, false) {
        };
    }

    public void draw() {
        Surface s = surface;
        // After setActive the surface is null and active is false, so a late tick draws nothing.
        if (s != null && active)
            renderer.drawToSurface(s);
    }

    @Override
    public boolean isOfType(int type) {
        // Type 2 is the image type of AdRequest.
        return type == 2;
    }

    @Override
    public boolean canReuse(SegmentInfo info) {
        SegmentInfo s = source;
        // Reuse needs the very same AdRequest object, not an equal one.
        return active && s != null && s.request == info.request;
    }

    @Override
    public boolean isSecondary() {
        return false;
    }

    @Override
    public int[] getSize() {
        return new int[]{0, 0};
    }

    @Override
    public void setSurface(int slot, Surface surface) {
        sourceIndex = slot;
        this.surface = surface;
    }

    @Override
    public void onMediaChanged(SegmentInfo info) {
        super.onMediaChanged(info);
        // viewWidth and viewHeight are already set here, because setBounds stores them before
        // calling onMediaChanged.
        renderer.configure(info, scaleX, scaleY, viewWidth, viewHeight);
        draw();
    }

    @Override
    public void start() {
        draw();
    }

    @Override
    public void stop() {
        handler.removeMessages(2020);
    }

    @Override
    public void setActive(boolean retired) {
        // A second call, such as destroy after a retire, returns here and releases nothing twice.
        if (released)
            return;
        released = true;
        handler.removeMessages(2020);
        Renderable renderable = renderer.decoder;
        // The renderer's decoder is taken away before it is released, so a draw that comes
        // afterwards does not reach a released renderable.
        renderer.decoder = null;
        renderer.paint = null;
        if (renderable != null)
            renderable.release();
        Surface s = surface;
        surface = null;
        // Only a retired frame's surface is filled with the fixed colour; a dropped or trimmed one
        // is left as it is.
        if (retired && s != null && s.isValid())
            clearSurface(0xFF020A1F, s);
        source = null;
        sourceIndex = -1;
        position = 0;
        active = false;
    }

    @Override
    public void destroy() {
        // Passing false releases the item without filling the surface.
        setActive(false);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void requestFrame(FrameSource.FrameRequest request) {
        renderer.fetchFrame(request);
    }
}
