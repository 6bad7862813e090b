/*
 * Maps element type codes to LayerView classes and constructs views reflectively, and also builds
 * container PlaybackViews. Type 2 maps to AdView and type 3 to ScheduledOverlayView; any other
 * code yields null.
 */
package app.layout;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

import ads.AdView;
import app.overlay.ScheduledOverlayView;
import playback.PlaybackView;

public final class ViewTypeRegistry {

    public static HashMap<Integer, Class<?>> viewClasses;

    static {
        viewClasses = null;
    }

    static PlaybackView createContainerView(final Context context, final String layout) {
        final PlaybackView playbackView;
        final boolean useMotionLayout = "absolute".equalsIgnoreCase(layout);

        if (useMotionLayout) {
            playbackView = new PlaybackView(context);
        } else {
            playbackView = new PlaybackView(context);
        }

        return playbackView;
    }

    /**
     * Returns null for unknown types or when construction fails. A registered class must extend
     * LayerView and have a public (Context) constructor.
     */
    public static LayerView createView(final Context context, final int type) {
        // Initialize
        if (viewClasses == null) {
            // Filled on the first createView call.
            viewClasses = new HashMap<Integer, Class<?>>();

            // Add structural types
            viewClasses.put(2, AdView.class);
            viewClasses.put(3, ScheduledOverlayView.class);
        }

        // Get the class and construct
        try {
            final Class<?> viewClass = viewClasses.get(type);
            if (viewClass != null) {
                // Uses the class's public Context constructor; a missing constructor or a class
                // that is not a LayerView throws, the exception is swallowed, and null is
                // returned.
                LayerView view = ((LayerView) viewClass.getConstructor(Context.class).newInstance(context));
                // New views start GONE, so the caller decides when they become visible.
                view.setVisibility(View.GONE);
                return view;
            }
        } catch (final Exception ignored) {
        }
        return null;
    }
}
