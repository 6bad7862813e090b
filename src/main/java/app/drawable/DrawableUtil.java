package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import resources.DrawableProvider;

import java.util.WeakHashMap;

public final class DrawableUtil {
    public static final Object LOCK;

    static {
        new ThreadLocal<>();
        new WeakHashMap<>(0);
        LOCK = new Object();
    }

    /**
     * Looks the drawable up through the shared DrawableProvider instance; the id is passed through
     * unchanged.
     */
    public static Drawable getDrawable(Context context, int i) {
        DrawableProvider provider = DrawableProvider.get();
        return provider.getDrawable(context, i);
    }
}
