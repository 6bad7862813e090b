/*
 * Draws the stored text unchanged through the shared TextRenderer pipeline; the constructor keeps
 * neither argument, and canRender returns its flag.
 */
package app.banner;

import android.content.Context;
import android.graphics.Bitmap;

import app.layout.DelayedHandler;

public final class PlainTextRenderer extends TextRenderer implements Renderable {
    public PlainTextRenderer(Context context, DelayedHandler delayedHandler) {
    }

    @Override
    public Bitmap render(float boundsWidth, float boundsHeight) {
        return renderText(boundsWidth, boundsHeight, text);
    }

    @Override
    public boolean canRender(boolean wasEnabled) {
        return wasEnabled;
    }
}
