/*
 * Renders overlay banners through FrameRenderer under Robolectric with native graphics, then
 * checks the pixels, pages and callbacks they produce. setUp builds a shared DelayedHandler, a
 * fresh paused ViewPool and a LayerView registered in pool slot 0, and that layer is handed to
 * each renderer. show() turns an ext JSON string into the item's extras, configures a new renderer
 * and idles the main looper so posted work has run before the test inspects the result. count()
 * and decodeQr() read the bitmaps back, and the web tests drive BannerView's WebView clients and
 * script bridge directly through Robolectric shadows.
 */
package app.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;
import android.webkit.WebResourceResponse;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ads.AdRequest;
import app.layout.DelayedHandler;
import app.layout.FrameRenderer;
import app.layout.LayerView;
import app.layout.LayoutNode;
import app.layout.TaskRunner;
import app.layout.ViewPool;
import app.render.SegmentInfo;
import app.util.CertificateStore;
import clock.ClockSync;
import app.overlay.ScheduledOverlayView;
import overlay.model.ElementNode;
import overlay.model.JsonModel;

/** Overlay banners as FrameRenderer builds and draws them from an item's "ext". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannersTest {
    Context context;
    DelayedHandler handler;
    LayerView layer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // onTick does nothing, so no tick work runs, but tests can still ask the handler which
        // messages renderers have queued on the main looper.
        handler = new DelayedHandler(Looper.getMainLooper()) {
            @Override
            public void onTick() {
            }
        };
        // Each test gets a new static pool, so slots added by earlier tests are not seen, and the
        // pool is left paused for the whole test.
        ViewPool.instance = new ViewPool();
        ViewPool.instance.paused = true;
        // Drawing and activation of the layer are no-ops, so only what a renderer adds itself,
        // such as child views and snapshots, can be observed.
        layer = new LayerView(context) {
            @Override
            public void drawContent(TaskRunner runner, Canvas canvas, org.json.JSONArray items, int mode) {
            }

            @Override
            public void setActive(boolean value) {
            }
        };
        // The layer and its pool entry are linked both ways before any renderer is built on the
        // layer.
        ViewPool.PooledView slot = new ViewPool.PooledView(0, layer);
        ViewPool.instance.pooled.add(slot);
        layer.setPooledView(slot);
    }

    /** Configures a FrameRenderer for an item with this ext (null: none) the way the overlay's LayoutTask does. */
    FrameRenderer show(String ext, AdRequest ad, int width, int height) throws Exception {
        // A null ext leaves extras null. The image test relies on this, so its item is shown from
        // its file instead of from ext.
        ad.extras = ext == null ? null : new JsonModel(new JSONObject(ext));
        SegmentInfo info = new SegmentInfo();
        info.request = ad;
        FrameRenderer renderer = new FrameRenderer(context, handler, layer, true) {
        };
        // Idling the main looper runs whatever configure posted, so the decoder is ready when the
        // caller takes a snapshot.
        renderer.configure(info, 1f, 1f, width, height);
        shadowOf(Looper.getMainLooper()).idle();
        return renderer;
    }

    FrameRenderer show(String ext, int width, int height) throws Exception {
        // The default item is an AdRequest with no file and Integer.MAX_VALUE as its third
        // argument, used by each ext-only call.
        return show(ext, new AdRequest(2, null, Integer.MAX_VALUE, null, null), width, height);
    }

    /**
     * Counts opaque pixels (alpha above 200) whose red, green and blue each differ from the target
     * by at most 59. For Color.RED, a pixel of (230, 20, 10) counts, but (180, 0, 0) does not,
     * because 255 - 180 = 75.
     */
    static int count(Bitmap b, int rgb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(rgb)) < 60
                        && Math.abs(Color.green(p) - Color.green(rgb)) < 60 && Math.abs(Color.blue(p) - Color.blue(rgb)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Copies the ARGB pixels row by row (stride equals the width) into a luminance source,
     * binarizes them with HybridBinarizer and lets the zxing QR reader decode the result. A bitmap
     * with no readable code makes decode throw, which fails the test.
     */
    static String decodeQr(Bitmap b) throws Exception {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    @Test
    public void overlaysDrawTextQrCodeClockAndImage() throws Exception {
        // Type 0, text: red text at size 40 must leave more than 50 near-red pixels in the 300x60
        // snapshot.
        Bitmap text = show("{\"type\":0,\"con\":{\"txt\":\"Sale\",\"font\":{\"size\":40,\"color\":\"#FF0000\"}},\"border\":{}}", 300, 60).snapshot(1);
        assertTrue(count(text, Color.RED) > 50);

        // Type 1, QR code: the 300x300 snapshot with 5-pixel borders on every side must decode
        // back to exactly the txt string.
        Bitmap qr = show("{\"type\":1,\"con\":{\"txt\":\"https://example.com/?q=42\"},"
                + "\"border\":{\"left\":5,\"top\":5,\"right\":5,\"bottom\":5}}", 300, 300).snapshot(1);
        assertEquals("https://example.com/?q=42", decodeQr(qr));

        // Type 2, clock: its snapshot must match, pixel for pixel, a type 0 text banner with the
        // same font that shows the current local time in the same pattern, formatted from
        // ClockSync's UTC time.
        String clockExt = "{\"type\":2,\"con\":{\"txt\":\"HH:mm\",\"font\":{\"color\":\"#00FF00\"}},\"border\":{}}";
        FrameRenderer clock = show(clockExt, 300, 60);
        Bitmap drawn = clock.snapshot(1);
        String now = ClockSync.formatLocal(ClockSync.getUtcTime(), "HH:mm");
        Bitmap expected = show(clockExt.replace("\"type\":2", "\"type\":0").replace("HH:mm", now), 300, 60).snapshot(1);
        assertTrue("clock shows " + now, drawn.sameAs(expected));
        // the next redraw is planned within the minute, and dropped when the renderer goes
        assertTrue(handler.hasMessages(2020));
        clock.decoder.release();
        assertFalse(handler.hasMessages(2020));

        // a 40x20 photo, left half red, right half blue, taken with EXIF orientation 6 (turn 90 degrees clockwise)
        File dir = context.getFilesDir();
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(0, 0, 20, 20, red);
        // The JPEG is written first, and the orientation tag is added afterwards through
        // ExifInterface, which rewrites the file in place.
        try (OutputStream out = new FileOutputStream(new File(dir, "photo.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(new File(dir, "photo.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // There is no ext here; the AdRequest names a directory and a file, so the photo itself is
        // what gets shown.
        FrameRenderer image = show(null, new AdRequest(2, dir.getPath(), "photo.jpg", Integer.MAX_VALUE, null, null), 400, 300);
        // Orientation 6 turns the 40x20 photo into 20x40, and it is not scaled up to the 400x300
        // area. The red left half ends up on top, so (10,5) is red and (10,35) is blue.
        Bitmap shown = image.decoder.render(400, 300);
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(10, 5)) > 200 && Color.blue(shown.getPixel(10, 35)) > 200);
    }

    @Test
    public void webAndHtmlBannersLoadTheirPageAndDocument() throws Exception {
        // Type 3, web page: the BannerView's container must be the layer's first child, the
        // WebView must load the txt URL, and scale 150 must become a factor of 1.5 on the click
        // queue.
        FrameRenderer web = show("{\"type\":3,\"con\":{\"txt\":\"https://example.com/board\",\"scale\":150}}", 640, 360);
        BannerView page = (BannerView) web.decoder;
        assertSame(page.getContainer(), layer.getChildAt(0));
        assertEquals("https://example.com/board", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(1.5f, page.webView.clickQueue.scale, 0f);

        // Type 4, HTML: the markup is wrapped in a body with a semi-transparent background color
        // and loaded as text/html data rather than by URL.
        FrameRenderer html = show("{\"type\":4,\"con\":{\"txt\":\"<b>Today 20% off</b>\"}}", 640, 360);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(((BannerView) html.decoder).webView).getLastLoadDataWithBaseURL();
        assertTrue(data.data.contains("<body style=\"background-color:rgba(253, 52, 19, 0.4);\"><b>Today 20% off</b></body>"));
        assertEquals("text/html", data.mimeType);
    }

    @Test
    public void webBannerGivesPagesNoLocationAndNoCertificateOfAnotherHost() throws Exception {
        ShadowWebView page = shadowOf(((BannerView) show("{\"type\":3,\"con\":{\"txt\":\"https://a.example.test/\"}}", 640, 360).decoder).webView);
        // allowed starts as true, so a prompt that is never answered also fails the assertion.
        final boolean[] allowed = {true};
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example.test", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);

        Bundle tca = new Bundle();
        // The DER file is read by a relative path, so the test depends on the working directory of
        // the run.
        tca.putByteArray("a.der", Files.readAllBytes(new File("stubs/example/certs/a.der").toPath()));
        // The store is pointed at a certs directory inside the app's files dir before load
        // receives the bundle of DER bytes.
        CertificateStore.instance.directory = new File(context.getFilesDir(), "certs").getPath();
        CertificateStore.load(tca);
        SslCertificate cert = new SslCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(tca.getByteArray("a.der"))));
        final List<String> answers = new ArrayList<String>();
        SslErrorHandler answer = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        };
        // The same certificate is offered twice. For its own URL with only SSL_UNTRUSTED the
        // client must proceed, and for another host with SSL_IDMISMATCH added it must cancel. The
        // answers list records that order.
        page.getWebViewClient().onReceivedSslError(null, answer, new SslError(SslError.SSL_UNTRUSTED, cert, "https://a.example.test/"));
        SslError otherHost = new SslError(SslError.SSL_UNTRUSTED, cert, "https://bank.example.test/");
        otherHost.addError(SslError.SSL_IDMISMATCH);
        page.getWebViewClient().onReceivedSslError(null, answer, otherHost);
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }

    /**
     * A minimal sub-resource GET for the given URL, with no headers, no redirect and no gesture,
     * which is enough for shouldInterceptRequest.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void urlFilterAnswersMatchingImagesWithATransparentGif() throws Exception {
        // PageView is an inner class, so it has to be created through a BannerView instance.
        ScriptWebView view = new BannerView(context, handler).new PageView(context);
        view.configureSettings(false);
        // Registers a regex for URLs with an /ads/ path segment. The loop then checks that a
        // second matching request is answered the same way as the first.
        view.jsBridge.addUrlFilter(".*/ads/.*", "image/png", true);
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = view.urlFilterClient.shouldInterceptRequest(view, request("https://cdn.example.com/ads/" + i + ".png"));
            assertEquals("image/gif", response.getMimeType());
            // The replacement must decode as a 1-pixel-wide image whose pixel is fully
            // transparent.
            Bitmap gif = BitmapFactory.decodeStream(response.getData());
            assertEquals(1, gif.getWidth());
            assertEquals(0, Color.alpha(gif.getPixel(0, 0)));
        }
        // A URL outside the pattern is not intercepted; returning null lets the WebView load it
        // normally.
        assertNull(view.urlFilterClient.shouldInterceptRequest(view, request("https://cdn.example.com/logo.png")));
    }

    @Test
    public void httpGetJsonCallsThePageBackWithTheFetchedJson() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. The server answers
        // /prices.json with one fixed JSON body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/prices.json", exchange -> {
            byte[] body = "{\"eur\": 1.5}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ScriptWebView view = new BannerView(context, handler).new PageView(context);
            view.configureSettings(false);
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
            view.jsBridge.httpGetJson("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/prices.json", "showPrices");
            ShadowWebView shadow = shadowOf(view);
            // Polls at most 500 times at 10 ms each, about 5 s, idling the main looper on each
            // pass so the callback posted after the fetch can run.
            for (int i = 0; i < 500 && shadow.getLastEvaluatedJavascript() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The page gets the JSON re-serialized: the space after the colon in the server's body
            // is gone, and the call ends with a semicolon.
            assertEquals("showPrices({\"eur\":1.5});", shadow.getLastEvaluatedJavascript());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when the assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void keyEntryOverlayShowsTheTypedDigits() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScheduledOverlayView overlay = new ScheduledOverlayView(activity);
        // The overlay takes pool slot 1, because slot 0 already belongs to the layer from setUp.
        ViewPool.PooledView slot = new ViewPool.PooledView(1, overlay);
        ViewPool.instance.pooled.add(slot);
        overlay.setPooledView(slot);
        LayoutNode node = new LayoutNode();
        // Item K is a yellow text banner at size 40 with empty txt, and the data table has a
        // single row pointing at K.
        node.state = new ElementNode(3, new JSONObject("{\"schedule\":{\"items\":{\"K\":{\"ext\":{\"type\":0,"
                + "\"con\":{\"txt\":\"\",\"font\":{\"size\":40,\"color\":\"#FFFF00\"}},\"border\":{}}}}},"
                + "\"data\":{\"ztyp\":2,\"table\":[{\"id\":\"K\"}]}}"));
        overlay.setElement(node);
        activity.setContentView(overlay, new FrameLayout.LayoutParams(300, 60));
        overlay.setActive(true);
        assertTrue(overlay.isPrepared());

        // Drawing happens on the controller's own thread, so the test waits up to about 5 s for
        // that thread's TextRenderer to hold the new text.
        overlay.setText("123");
        FrameRenderer drawer = overlay.controller.thread.drawer;
        for (int i = 0; i < 500 && (drawer.decoder == null || !"123".equals(((TextRenderer) drawer.decoder).text)); i++) {
            Thread.sleep(10);
        }
        assertEquals("123", ((TextRenderer) drawer.decoder).text);
        assertTrue(count(drawer.snapshot(1), Color.YELLOW) > 50);
        // The drawing thread is stopped so it does not outlive the test.
        overlay.controller.thread.quit();
    }

    @Test
    public void textShrinksToFitAndWrapsOnMultipleLines() throws Exception {
        // This line is too wide for 200 pixels at size 40 once the 4-pixel left and right borders
        // are taken off.
        String wide = "{\"type\":0,\"con\":{\"txt\":\"A rather wide banner line\",\"font\":{\"size\":40}},\"border\":{\"left\":4,\"right\":4}}";
        TextRenderer cut = (TextRenderer) show(wide, 200, 60).decoder;
        // renderText on the configured renderer must still return a bitmap exactly the requested
        // width.
        Bitmap b = cut.renderText(200, 60, cut.text);
        assertEquals(200, b.getWidth());

        PlainTextRenderer fit = new PlainTextRenderer(context, handler);
        AdRequest ad = new AdRequest(2, null, Integer.MAX_VALUE, null, null);
        ad.extras = new JsonModel(new JSONObject(wide));
        fit.init(ad, true, 255);
        // A PlainTextRenderer given the same ext must fit the line into the width, allowing one
        // pixel of rounding, while staying wider than 150. Its height below 40 shows the font was
        // shrunk.
        b = fit.render(200, 60);
        assertTrue(b.getWidth() <= 201 && b.getWidth() > 150 && b.getHeight() < 40);

        PlainTextRenderer lines = new PlainTextRenderer(context, handler);
        ad.extras = new JsonModel(new JSONObject("{\"type\":0,\"con\":{\"txt\":\"one two three four five six\",\"ml\":1,\"font\":{\"size\":30}}}"));
        // With ml set, six words at size 30 in 150 pixels wrap onto several lines.
        lines.init(ad, false, 255);
        // not laid out yet: nothing drawn, and the scale kept for the first real size
        assertNull(lines.render(150, 0));
        Bitmap tall = lines.render(150, 400);
        // A height above 3 * 30 * 0.9 = 81 pixels means at least three lines were laid out, and at
        // 150x400 everything fits at scale 1.
        assertTrue(tall.getWidth() <= 150 && tall.getHeight() > 3 * 30 * 0.9f);
        assertEquals(1f, lines.scale, 0f);
        // At 150x60 the wrapped block must fit into 60 pixels (plus one for rounding), so scale
        // drops below 1.
        Bitmap shrunk = lines.render(150, 60);
        assertTrue(shrunk.getHeight() <= 61 && lines.scale < 1f);
    }
}
