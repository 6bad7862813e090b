/*
 * Forwards drawable lookups by resource id to the provider singleton; LOCK is a shared monitor
 * object created once at class load.
 */
package app.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import resources.DrawableProvider;

public final class DrawableUtil {
    public static final Object LOCK;

    static {
        LOCK = new Object();
    }

    public static Drawable getDrawable(Context context, int resId) {
        return DrawableProvider.get().getDrawable(context, resId);
    }
}
