/*
 * Holds one shared table, built once at class load, that maps the integer codes -1 through 4 to
 * renderer classes: -1 images, 0 plain text, 2 clock.
 */
package app.banner;

import java.util.HashMap;

public final class RendererRegistry {
    public final HashMap<Integer, Class<?>> rendererTypes = new HashMap<>();
    public static final RendererRegistry instance;

    static {
        instance = new RendererRegistry();
    }

    public RendererRegistry() {
        rendererTypes.put(-1, ImageRenderer.class);
        rendererTypes.put(0, PlainTextRenderer.class);
        rendererTypes.put(1, BitmapRenderer.class);
        rendererTypes.put(2, ClockRenderer.class);
        rendererTypes.put(3, BannerView.class);
        rendererTypes.put(4, HtmlBodyRenderer.class);
    }
}
