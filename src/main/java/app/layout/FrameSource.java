package app.layout;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.concurrent.CountDownLatch;

/**
 * A zone's source of frame information for focus and keys: obtainFrame(true) gives the bounds of
 * what it draws, obtainFrame(false) the key map of its current item. Each update places the zone
 * among the focusables; the focused one is current.
 */
public abstract class FrameSource extends Focusable {
    public static Listener listener;
    public static FrameSource current;

    public interface Listener {
    }

    public abstract FrameRequest obtainFrame(boolean full);

    /**
     * Runs on every frame request.
     */
    public void update() {
        place(obtainFrame(true));
    }

    /**
     * Takes the drawn bounds of the request, relative to the view, into the focus container's
     * coordinates and offers this zone to the focus.
     */
    public final void place(FrameRequest request) {
        View v = view;
        Rect rect = null;
        FocusController controller = FocusController.instance;
        if (request != null && v != null && (request.bounds != null || request.fullFrame)) {
            int x = 0;
            int y = 0;
            View at = v;
            while (at != null && at != controller.container) {
                ViewGroup.LayoutParams lp = at.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    x += ((ViewGroup.MarginLayoutParams) lp).leftMargin;
                    y += ((ViewGroup.MarginLayoutParams) lp).topMargin;
                }
                ViewParent parent = at.getParent();
                at = parent instanceof View ? (View) parent : null;
            }
            if (request.bounds != null) {
                rect = new Rect(request.bounds);
                rect.offset(x, y);
            } else {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                int w = lp != null && lp.width > 0 ? lp.width : v.getWidth();
                int h = lp != null && lp.height > 0 ? lp.height : v.getHeight();
                rect = new Rect(x, y, x + w, y + h);
            }
        }
        bounds = rect;
        if (!controller.focusables.contains(this)) {
            controller.focusables.add(this);
        }
        controller.focusNearest();
    }

    /**
     * The zone goes: it leaves the focusables.
     */
    public void stop() {
        release();
    }

    public void release() {
        FocusController.instance.focusables.remove(this);
        if (current == this) {
            current = null;
        }
        bounds = null;
    }

    public static class FrameRequest {
        public final CountDownLatch latch;
        /** 0 asks for the key map, otherwise the frame width for the bounds. */
        public int type;
        public int height;
        public PropertyMap properties;
        public boolean fullFrame;
        public Rect bounds;

        public FrameRequest(CountDownLatch latch) {
            this.latch = latch;
        }

        public FrameRequest(CountDownLatch latch, int w, int h) {
            this.latch = latch;
            this.type = w;
            this.height = h;
        }
    }
}
