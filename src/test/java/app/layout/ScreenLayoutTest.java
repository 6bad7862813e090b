/*
 * Exercises how a player turns a layout document into positioned zone views and tracks them in
 * ViewPool. Helpers build a player inside a real activity window, a document whose root playlist
 * L1 holds zones on a 1920x1080 design, and a logging SurfaceHolder proxy. The tests cover scaling
 * zones to the player, reusing views on reload through LayoutNode.diffIndices, the pool order of
 * slot attachment, visibility on stop and resume, canvas locking for overlay frames, and releasing
 * the pool on unload. Each test first replaces the static ViewPool and empties the shared focus
 * list.
 */
package app.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.AdView;
import app.overlay.OverlayController;
import app.overlay.ScheduledOverlayView;
import com.keenvision.player.MainActivity;
import com.keenvision.player.PlayerEventHandler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import overlay.model.ElementNode;
import playback.PlaybackView;

@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutTest {

    @Before
    public void reset() {
        ViewPool.instance = new ViewPool();
        FocusController.instance.focusables.clear();
    }

    /** A player of the given size in a window. */
    static PlayerEventHandler player(int w, int h) {
        // The MainActivity is only created, not set up, and is passed to the handler's
        // constructor. The handler itself goes into a separate, fully set-up activity at the
        // requested size, and idling the looper lets layout run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        PlayerEventHandler pv = new PlayerEventHandler(main);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.addContentView(pv, new ViewGroup.LayoutParams(w, h));
        shadowOf(Looper.getMainLooper()).idle();
        return pv;
    }

    /** A document whose root playlist L1 has zones given as {name, left, top, width, height, item}. */
    static JSONObject document(Object[]... zones) throws Exception {
        // Two fixed items: v1 is a video with end 10000, and img1 is an image. Each zone's table
        // has one row naming its item by id. The JSON uses single quotes, which org.json accepts.
        JSONObject items = new JSONObject()
                .put("v1", new JSONObject("{'type':'video','file':'a.mp4','end':10000}"))
                .put("img1", new JSONObject("{'type':'image','file':'b.png'}"));
        JSONArray list = new JSONArray();
        for (Object[] z : zones) {
            list.put(new JSONObject().put("name", z[0]).put("left", z[1]).put("top", z[2]).put("width", z[3])
                    .put("height", z[4]).put("table", new JSONArray().put(new JSONObject().put("id", z[5]))));
        }
        items.put("L1", new JSONObject().put("type", "playlist").put("zones", list));
        // store maps each file name to its index in uri: a.mp4 to 0 and b.png to 1.
        return new JSONObject().put("id", "L1").put("items", items)
                .put("uri", new JSONArray("['file:///a.mp4','file:///b.png']"))
                .put("store", new JSONObject("{'a.mp4':0,'b.png':1}"));
    }

    /**
     * Compares the margins and size from the FrameLayout params as one Rect, so a failure prints
     * all four edges together.
     */
    static void assertBox(View v, int left, int top, int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        assertEquals(new Rect(left, top, left + width, top + height),
                new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height));
    }

    @Test
    public void documentBecomesZonesScaledToThePlayerAndReloadKeepsZonesInPlace() throws Exception {
        PlayerEventHandler pv = player(960, 540);
        // Design coordinates are halved for the 960x540 player. main at 1280x720 becomes 640x360,
        // side at x 1280 moves to x 640, and logo at y 720 moves to y 360. Video zones become
        // AdViews and the image zone a ScheduledOverlayView.
        pv.load(document(new Object[] { "main", 0, 0, 1280, 720, "v1" }, new Object[] { "side", 1280, 0, 640, 720, "v1" },
                new Object[] { "logo", 0, 720, 1920, 360, "img1" }), 0, false, false);
        PlaybackView screen = pv.currentScreen.container;
        assertSame(pv, screen.getParent());
        assertEquals(3, screen.getChildCount());
        View main = screen.getChildAt(0), side = screen.getChildAt(1), logo = screen.getChildAt(2);
        assertTrue(main instanceof AdView);
        assertTrue(side instanceof AdView);
        assertTrue(logo instanceof ScheduledOverlayView);
        assertBox(main, 0, 0, 640, 360);
        assertBox(side, 640, 0, 320, 360);
        assertBox(logo, 0, 360, 960, 180);
        // Pool slots follow child order: slot i is owned by child i.
        for (int i = 0; i < 3; i++) {
            assertSame(screen.getChildAt(i), ViewPool.instance.pooled.get(i).owner);
        }

        // Only logo changes, moved and shrunk. The two unchanged zones must keep their view
        // objects, and the moved view stays third, owns slot 2 and now sits at 640,360 with size
        // 320x180.
        pv.load(document(new Object[] { "main", 0, 0, 1280, 720, "v1" }, new Object[] { "side", 1280, 0, 640, 720, "v1" },
                new Object[] { "logo", 1280, 720, 640, 360, "img1" }), 0, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, screen.getChildCount());
        assertSame(main, screen.getChildAt(0));
        assertSame(side, screen.getChildAt(1));
        View moved = screen.getChildAt(2);
        assertTrue(moved instanceof ScheduledOverlayView);
        assertBox(moved, 640, 360, 320, 180);
        assertSame(moved, ViewPool.instance.pooled.get(2).owner);
        pv.unload();
    }

    static ElementNode element(int type, int left, int top, int width, int height) throws Exception {
        return new ElementNode(type, new JSONObject().put("left", left).put("top", top).put("width", width).put("height", height));
    }

    @Test
    public void diffIndicesMatchesSamePlaceThenBestScoreAndNeverAcrossTypes() throws Exception {
        ElementNode a = element(2, 0, 0, 100, 100), b = element(3, 100, 0, 50, 50);
        // Identical lists match index for index, including across the type 2 and type 3 entries.
        assertArrayEquals(new int[] { 0, 1 }, LayoutNode.diffIndices(
                new ArrayList<>(Arrays.asList(a, b)), new ArrayList<>(Arrays.asList(element(2, 0, 0, 100, 100), element(3, 100, 0, 50, 50)))));
        // x fits q best (3 of 4), y takes p (2 of 4)
        ElementNode x = element(2, 0, 0, 100, 100), y = element(2, 500, 0, 100, 100);
        ElementNode p = element(2, 500, 0, 50, 50), q = element(2, 0, 0, 100, 90);
        assertArrayEquals(new int[] { 1, 0 }, LayoutNode.diffIndices(new ArrayList<>(Arrays.asList(x, y)), new ArrayList<>(Arrays.asList(p, q))));
        // an overlay at the same place as a playlist zone does not take its view; no old list, no match
        assertArrayEquals(new int[] { -1 }, LayoutNode.diffIndices(new ArrayList<>(Arrays.asList(element(3, 0, 0, 100, 100))),
                new ArrayList<>(Arrays.asList(element(2, 0, 0, 100, 100)))));
        assertArrayEquals(new int[] { -1 }, LayoutNode.diffIndices(new ArrayList<>(Arrays.asList(a)), null));
    }

    @Test
    public void applyScaleDefaultsToFullHdDesignAndFullSizeZones() throws Exception {
        // The root is 960x540 with an empty type 1 state. A child without coordinates fills the
        // root, while one placed at design 300,108 with size 960x540 is halved to 150,54 and
        // 480x270, which gives scaleX 0.5.
        Context context = Robolectric.buildActivity(Activity.class).get();
        LayoutNode root = new LayoutNode();
        root.width = 960;
        root.height = 540;
        root.state = new ElementNode(1, new JSONObject());
        LayoutNode whole = new LayoutNode(), placed = new LayoutNode();
        whole.state = new ElementNode(2, new JSONObject());
        placed.state = element(3, 300, 108, 960, 540);
        root.children = new ArrayList<>(Arrays.asList(whole, placed));
        new PlaybackView(context).applyScale(root);
        assertEquals(Arrays.asList(0, 0, 960, 540), Arrays.asList(whole.marginLeft, whole.marginTop, whole.width, whole.height));
        assertEquals(Arrays.asList(150, 54, 480, 270), Arrays.asList(placed.marginLeft, placed.marginTop, placed.width, placed.height));
        assertEquals(0.5f, placed.scaleX, 0f);
    }

    /**
     * Records every setActive value in a static list, so a test can see the order in which layers
     * are switched on and off. The list is static because the registry, not the test, creates
     * these layers from the class.
     */
    public static final class TestLayer extends LayerView {
        static final ArrayList<Boolean> enabled = new ArrayList<>();

        public TestLayer(Context context) {
            super(context);
        }

        @Override
        public void drawContent(TaskRunner runner, Canvas canvas, org.json.JSONArray items, int mode) {
        }

        @Override
        public void setActive(boolean value) {
            enabled.add(value);
        }
    }

    /** A slot view that reports its attach and marks its slot, as the overlay surface does. */
    static final class Slot extends View {
        final ArrayList<Slot> log;

        Slot(Context context, ArrayList<Slot> log) {
            super(context);
            this.log = log;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The log therefore records the order in which slots actually reach the window, which
            // can differ from the order in which attachView was called.
            log.add(this);
            ((LayerView) getParent()).activateChild(0);
        }
    }

    /**
     * Attaches three slots in the given call order while the pool is paused. It then checks that
     * each layer received its own slot and that slots reached the window in pool order, reversed
     * when reverse is set.
     */
    private void activate(boolean reverse, int... order) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackView box = new PlaybackView(host);
        host.setContentView(box);
        TestLayer[] layers = new TestLayer[3];
        Slot[] slots = new Slot[3];
        ArrayList<Slot> log = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            box.addTrackedView(layers[i] = new TestLayer(host));
            slots[i] = new Slot(host, log);
        }
        ViewPool.instance.paused = true;
        ViewPool.instance.reverse = reverse;
        for (int i : order) {
            layers[i].attachView(slots[i], 0);
        }
        assertEquals(Arrays.asList(slots[0], slots[1], slots[2]), Arrays.asList(
                layers[0].getChildAt(0), layers[1].getChildAt(0), layers[2].getChildAt(0)));
        ArrayList<Slot> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The expected window order is 0,1,2 going forward or 2,1,0 reversed, whatever order
            // attachView was called in.
            expected.add(slots[reverse ? 2 - i : i]);
        }
        assertEquals(expected, log);
    }

    @Test
    public void layersAttachInPoolOrderForwardAndReversed() {
        // Each run calls attachView against the expected order, so a pass shows that the pool, not
        // the call order, decides. The pool is reset between the two runs.
        activate(false, 2, 1, 0);
        ViewPool.instance = new ViewPool();
        activate(true, 0, 1, 2);
    }

    @Test
    public void shrinkingALayerDetachesEverySlotPastTheNewCount() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackView box = new PlaybackView(host);
        host.setContentView(box);
        TestLayer layer = new TestLayer(host);
        box.addTrackedView(layer);
        ViewPool.instance.paused = true;
        // Five slots are attached at indexes 0 to 4. Shrinking to 2 must remove the children at 2
        // to 4 and clear their entries in the pooled view's array.
        layer.setChildViewCount(5);
        for (int i = 0; i < 5; i++) {
            layer.attachView(new View(host), i);
        }
        assertEquals(5, layer.getChildCount());
        layer.setChildViewCount(2);
        assertEquals(2, layer.getChildCount());
        assertNull(layer.pooledView.views[2]);
    }

    @Test
    public void idleLoadsWaitForTheirSlotWhenSightlyOrForcedOthersSwitchAtOnce() throws Exception {
        PlayerEventHandler pv = player(960, 540);
        // A type 0 view is created before type 2 is swapped for TestLayer, and the finally block
        // puts AdView back so later tests get real views.
        ViewTypeRegistry.createView(pv.getContext(), 0);
        ViewTypeRegistry.viewClasses.put(2, TestLayer.class);
        TestLayer.enabled.clear();
        try {
            // Three loads with these flag pairs are followed by a fourth with sightly set in the
            // document. Across all four loads the recorded setActive calls must come out as on,
            // off, on, off.
            boolean[][] flags = { { true, false }, { true, true }, { false, false } };
            for (boolean[] f : flags) {
                pv.load(document(new Object[] { "main", 0, 0, 1920, 1080, "v1" }), 0, f[0], f[1]);
                shadowOf(Looper.getMainLooper()).idle();
            }
            pv.load(document(new Object[] { "main", 0, 0, 1920, 1080, "v1" }).put("sightly", true), 0, true, false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(true, false, true, false), TestLayer.enabled);
        } finally {
            ViewTypeRegistry.viewClasses.put(2, AdView.class);
            pv.unload();
        }
    }

    @Test
    public void stopHidesTheZonesAndResumeLeavesThemShown() throws Exception {
        PlayerEventHandler pv = player(960, 540);
        pv.load(document(new Object[] { "main", 0, 0, 1920, 720, "v1" }, new Object[] { "logo", 0, 720, 1920, 360, "img1" }), 0, false, false);
        PlaybackView screen = pv.currentScreen.container;
        pv.currentScreen.resume();
        // Both the video zone and the overlay zone are checked, so stop and resume must apply to
        // each type of child.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), Arrays.asList(screen.getChildAt(0).getVisibility(), screen.getChildAt(1).getVisibility()));
        pv.currentScreen.stop();
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(screen.getChildAt(0).getVisibility(), screen.getChildAt(1).getVisibility()));
        pv.unload();
    }

    /** A surface holder that logs the calls it gets and holds each locked canvas for 100 ms. */
    static SurfaceHolder holder(List<String> log) {
        // getSurface returns a new Surface backed by a SurfaceTexture, and every other method
        // apart from lockCanvas returns null.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> {
            log.add(m.getName());
            if (m.getName().equals("lockCanvas")) {
                Thread.sleep(100);
                return new Canvas();
            }
            return m.getName().equals("getSurface") ? new Surface(new SurfaceTexture(false)) : null;
        });
    }

    @Test
    public void aFailedOverlayFrameStillUnlocksItsCanvas() throws Exception {
        PlayerEventHandler pv = player(960, 540);
        JSONObject doc = document(new Object[] { "time", 0, 0, 1920, 1080, "clock" });
        // clock is added to items after document() built it, because the helper only defines v1
        // and img1.
        doc.getJSONObject("items").put("clock", new JSONObject("{'type':'text','ext':{'type':2,'con':{}}}"));
        pv.load(doc, 0, false, false);
        OverlayController c = ((ScheduledOverlayView) pv.currentScreen.children.get(0).view).controller;
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // Waits up to about 5 s for the overlay's drawing thread to create its handler before
        // handing it a surface.
        for (int i = 0; i < 500 && c.thread.handler == null; i++) {
            Thread.sleep(10);
        }
        // the clock without a format fails to draw; the surface's frame request waits for that tick
        c.surfaceCreated(holder(log));
        // Exactly one lock and one unlock are expected, so the canvas is posted back even though
        // drawing failed.
        assertEquals(Arrays.asList("lockCanvas", "unlockCanvasAndPost"), log);
        pv.unload();
    }

    @Test
    public void focusSurfaceIsReleasedAfterItsLastFrame() throws Exception {
        OverlaySurfaceView view = new OverlaySurfaceView(Robolectric.buildActivity(Activity.class).get());
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        SurfaceHolder holder = holder(log);
        view.surfaceCreated(holder);
        // One 10x10 frame is requested, and the test waits for the first holder call before
        // destroying the surface.
        view.requestDraw(new Rect(0, 0, 10, 10), 0);
        for (int i = 0; i < 500 && log.isEmpty(); i++) {
            Thread.sleep(10);
        }
        view.surfaceDestroyed(holder);
        // The frame's lock and unlock must both come before getSurface, so destruction does not
        // cut the last frame short.
        assertEquals(Arrays.asList("lockCanvas", "unlockCanvasAndPost", "getSurface"), log);
    }

    @Test
    public void unloadReleasesThePool() throws Exception {
        PlayerEventHandler pv = player(960, 540);
        pv.load(document(new Object[] { "main", 0, 0, 1920, 1080, "v1" }, new Object[] { "logo", 0, 720, 1920, 360, "img1" }), 0, false, false);
        // While a document is loaded, the pool holds one slot per zone and is paused. Unloading
        // must drop the screen, remove every child of the player, empty both pool lists and clear
        // paused again.
        assertEquals(2, ViewPool.instance.pooled.size());
        assertTrue(ViewPool.instance.paused);
        pv.unload();
        assertNull(pv.currentScreen);
        assertEquals(0, pv.getChildCount());
        assertTrue(ViewPool.instance.pooled.isEmpty());
        assertTrue(ViewPool.instance.active.isEmpty());
        assertFalse(ViewPool.instance.paused);
    }
}
