package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Hands out the drawables of resource ids through the context's resources and theme.
 */
public final class DrawableProvider {
    public static DrawableProvider instance;

    public static synchronized DrawableProvider get() {
        if (instance == null) {
            instance = new DrawableProvider();
        }
        return instance;
    }

    public Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
