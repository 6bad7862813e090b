/*
 * Identifies the renderer behind an overlay's FrameRenderer by its registered type number and
 * class, then describes its content. Web banners are read back through Robolectric's WebView
 * shadow. Other renderers are described by their text or image, plus a snapshot of the frame,
 * which is recycled once measured.
 */
package app.banner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.util.Map;

import app.layout.FrameRenderer;
import clock.ClockSync;

/** For the start command: one line telling which banner an overlay's FrameRenderer built and what it shows. */
public final class BannerLog {
    public static String describe(String zone, FrameRenderer drawer) {
        // Returns null for a missing drawer or a drawer with no renderer yet.
        Renderable r = drawer == null ? null : drawer.decoder;
        if (r == null) {
            return null;
        }
        // Stays -1 when the renderer's class is not registered; with several matching keys, the
        // last one iterated wins.
        int type = -1;
        for (Map.Entry<Integer, Class<?>> e : RendererRegistry.instance.rendererTypes.entrySet()) {
            if (e.getValue() == r.getClass()) {
                type = e.getKey();
            }
        }
        String what;
        if (r instanceof BannerView) {
            BannerView web = (BannerView) r;
            if (web.webView == null) {
                what = "page not made yet";
            } else if (r instanceof HtmlBodyRenderer) {
                // The length is that of the last data handed to loadDataWithBaseURL, as the shadow
                // records it.
                what = "HTML document loaded: " + web.text + " ("
                        + shadowOf(web.webView).getLastLoadDataWithBaseURL().data.length() + " chars)";
            } else {
                what = "page loaded: " + shadowOf(web.webView).getLastLoadedUrl();
            }
            return "banner zone '" + zone + "' type " + type + " " + r.getClass().getSimpleName() + ", " + what;
        }
        // Every renderer that is not a BannerView is treated as a TextRenderer; any other class
        // throws ClassCastException here.
        TextRenderer t = (TextRenderer) r;
        if (r instanceof ImageRenderer) {
            Bitmap b = ((ImageRenderer) r).bitmap;
            what = b == null ? "no image decoded" : "image " + b.getWidth() + "x" + b.getHeight();
        } else if (r instanceof ClockRenderer) {
            // The text is used as a format pattern for the current UTC time.
            what = "clock '" + t.text + "' = " + (t.text == null ? null : ClockSync.formatLocal(ClockSync.getUtcTime(), t.text));
        } else if (r instanceof BitmapRenderer) {
            what = "QR code of '" + t.text + "'";
        } else {
            what = "text '" + t.text + "'";
        }
        Bitmap frame = drawer.snapshot(1);
        // A null destRect means the banner fills the whole zone.
        what += ", drawn " + (drawer.destRect == null ? "over the whole " : "at " + drawer.destRect.toShortString() + " of ")
                + frame.getWidth() + "x" + frame.getHeight() + " zone";
        frame.recycle();
        return "banner zone '" + zone + "' type " + type + " " + r.getClass().getSimpleName() + ", " + what;
    }
}
