/*
 * Callback interface whose single method returns a Drawable when asked.
 */
package drawable2;

import android.graphics.drawable.Drawable;

/**
 * Drawable source.
 */
public interface DrawableSource {

    Drawable getDrawable();
}
