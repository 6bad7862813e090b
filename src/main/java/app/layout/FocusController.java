/*
 * Moves input focus to the focusable whose bounds centre lies nearest a stored point, and outlines
 * the chosen bounds on an overlay that is created when first needed. focusNearest scans the shared
 * focusables list and gives the winner's view focus. When the winner is a FrameSource it also
 * becomes FrameSource.current, and its rect then goes to showHighlight. showHighlight drops
 * repeats of the last drawn rect and can recentre the focus point. On first need it adds a
 * full-size OverlaySurfaceView to container, then posts the rect to it. Neither method does
 * anything until container is set.
 */
package app.layout;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class FocusController {

    public static final FocusController instance = new FocusController();

    public FrameLayout container;
    public OverlaySurfaceView overlay;

    public final ArrayList<Focusable> focusables = new ArrayList<Focusable>();
    /**
     * lastRect is a copy of the last rect sent to the overlay, which showHighlight uses to skip
     * repeats; rectangle is the bounds focusNearest last chose, cleared when a fullscreen
     * highlight recentres the focus point.
     */
    public Rect lastRect = null;
    public Rect rectangle = null;
    /**
     * Target point that focusNearest measures distances from; showHighlight moves it to the centre
     * of a fullscreen rect.
     */
    public int focusX;
    public int focusY;

    public FocusController() {
    }

    public final void focusNearest() {
        if (container == null) {
            return;
        }

        // traverse
        final ArrayList<Focusable> cache = focusables;

        final int childCount = cache.size();

        Rect objectRect = null;
        int minDist = Integer.MAX_VALUE;

        Focusable focusable = null;
        for (int i = 0; i < childCount; i++) {

            final Focusable nextFocusable = cache.get(i);

            // Entries without bounds cannot be measured and are skipped; if none has bounds,
            // nothing gains focus.
            if (nextFocusable.bounds == null) {
                continue;
            }

            // squared distance
            final int dx = nextFocusable.bounds.centerX() - focusX;
            final int dy = nextFocusable.bounds.centerY() - focusY;

            // Squared distance keeps the same ordering as true distance without a square root; for
            // a centre at (110,60) and focus point (100,100), dx=10 and dy=-40 give 100+1600=1700.
            final int dist = dx * dx + dy * dy;

            // Strict comparison means that on a tie the earlier entry in the list wins.
            if (minDist > dist) {
                objectRect = nextFocusable.bounds;
                focusable = nextFocusable;
                minDist = dist;
            }
        }

        final Rect previousRect = this.rectangle;
        boolean reset = false;
        // If no focusable had bounds, objectRect stays null and showHighlight is still called with
        // null, which only redraws when a highlight was shown before.
        if (objectRect != null) { // found video bounds --> set new focus
            if (focusable.bounds != null && focusable.view != null) {
                // Take focus control
                focusable.focusing = true;
                focusable.view.requestFocus();
                focusable.focusing = false;
            }
            if (focusable instanceof FrameSource) {
                FrameSource.current = (FrameSource) focusable;
            }

            // Rect.equals compares coordinates, so a new Rect with the same bounds as the previous
            // focus counts as unchanged and sends dirty value 1 instead of 0.
            if (!objectRect.equals(previousRect)) {
                this.rectangle = objectRect;
                reset = false;
            } else {
                reset = true;
            }
        }

        // Raise
        showHighlight(false, reset ? 1 : 0, objectRect);
    }

    public final void showHighlight(boolean fullscreen, int dirty, Rect rect) {
        if (container == null) {
            return;
        }

        // The copy keeps lastRect and the overlay request from sharing the caller's Rect object.
        final Rect internalRectangle = (rect != null) ? new Rect(rect) : null;

        if (internalRectangle != null) {
            // Repeating the last drawn rect does nothing at all, whatever the fullscreen and dirty
            // arguments are.
            if (internalRectangle.equals(lastRect)) {
                return;
            }
            this.lastRect = new Rect(internalRectangle);
        } else if (lastRect == null) {
            return;
        }

        // Fullscreen recentres the focus point on this rect so the next focusNearest prefers the
        // item nearest it, and clears rectangle so that item is treated as a new focus.
        if (internalRectangle != null && fullscreen) {
            focusX = internalRectangle.centerX();
            focusY = internalRectangle.centerY();
            rectangle = null;
        }

        // The overlay is created only for a non-null rect; a null request before any overlay
        // exists is dropped.
        OverlaySurfaceView overlay = this.overlay;

        // create the focus layer lazily
        if ((internalRectangle != null) && (overlay == null)) {
            final FrameLayout backgroundContainer = this.container;
            if (backgroundContainer == null) {
                return;
            }

            overlay = new OverlaySurfaceView(backgroundContainer.getContext());

            // The overlay registers itself as its holder's callback, so its surfaceCreated starts
            // the drawing thread once the surface exists.
            overlay.getHolder().addCallback(overlay);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            backgroundContainer.addView(overlay, params);
            overlay.setVisibility(View.VISIBLE);

            // Stored only after it has been added to the container, so later calls reuse this one
            // instance.
            this.overlay = overlay;
        }

        if (overlay != null) {
            // dirty is passed through as the overlay's draw mode.
            overlay.requestDraw(internalRectangle, dirty);
        }
    }
}
