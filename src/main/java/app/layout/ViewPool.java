package app.layout;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The layers of the screen in stacking order. A layer's views go into the window only after the
 * layer before it (after it when reversed) has all of its views attached, so later layers stack
 * on top. Callers lock the pool itself.
 */
public final class ViewPool {
    public static ViewPool instance;

    public final ArrayList<PooledView> pooled = new ArrayList<PooledView>();
    public final ArrayList<PooledView> active = new ArrayList<PooledView>();
    /** Set once the chain is started; layers then put their views in as soon as their turn comes. */
    public boolean paused = false;
    public boolean reverse = false;

    public static class PooledView {
        public int index;
        public int count = 1;
        public View[] views = new View[1];
        public boolean[] flags = new boolean[1];
        public LayerView owner;

        public PooledView(int index, LayerView owner) {
            this.index = index;
            this.owner = owner;
        }

        public void ensureSize() {
            if (views.length < count) {
                View[] v = new View[count];
                boolean[] f = new boolean[count];
                System.arraycopy(views, 0, v, 0, views.length);
                System.arraycopy(flags, 0, f, 0, flags.length);
                views = v;
                flags = f;
            }
        }

        public static boolean allActive(PooledView p) {
            for (int i = 0; i < p.count; i++) {
                if (i >= p.flags.length || !p.flags[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Puts each slot view that is not in the layer yet into it. Its onAttachedToWindow then
         * marks the slot through activateChild, which passes on to the next layer.
         */
        public static void activate(PooledView p) {
            LayerView owner = p.owner;
            if (owner == null) {
                return;
            }
            for (int i = 0; i < p.count && i < p.views.length; i++) {
                View v = p.views[i];
                if (v != null && v.getParent() == null) {
                    owner.addView(v);
                }
            }
        }

        /**
         * Takes the slot views out of the window so they attach again, in order, later.
         */
        public static void clear(PooledView p) {
            for (int i = 0; i < p.views.length; i++) {
                View v = p.views[i];
                if (v != null) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    if (parent != null) {
                        parent.removeView(v);
                    }
                    p.flags[i] = false;
                }
            }
        }

        public static boolean isInUse(PooledView p) {
            return allActive(p);
        }

        public static void recycle(PooledView p) {
            activate(p);
        }
    }
}
