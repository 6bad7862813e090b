/*
 * Drives PlayerEventHandler inside a Robolectric activity with a small playlist document and
 * checks key navigation, typed-number targets, back and home, the idle timeout, the ten-entry
 * history, key-map parsing and merging, and how FocusController hands the focus to zones. setUp
 * runs before each test, resets the shared ViewPool and focusables and hosts a new handler. Each
 * test then loads the document through home and runs the main looper with idle or idleFor, so that
 * posted navigation and timers take effect before shown() reads the screen. Tests that load a
 * document end with unload.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.banner.TextRenderer;
import app.layout.FocusController;
import app.layout.FrameSource;
import app.layout.LayoutNode;
import app.layout.PropertyMap;
import app.layout.PropertyValue;
import app.layout.ViewPool;
import app.overlay.ScheduledOverlayView;
import com.keenvision.player.MainActivity;
import com.keenvision.player.PlayerEventHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyNavigationTest {

    /**
     * Both playlists share these zones: a main zone whose table lists img1, and a 400x100 text
     * zone at top 900 listing txt. shown() reads the first of them.
     */
    static final String ZONES = "'zones':[{'name':'main','ztyp':1,'table':[{'id':'img1'}]},"
            + "{'name':'keys','ztyp':2,'left':0,'top':900,'width':400,'height':100,'table':[{'id':'txt'}]}]";
    /**
     * The %s lets a test add entries to L1's itr map, whose keys match the key codes passed to
     * handleKey or, with a k_ prefix, typed numbers. img1 has its own itr entry 66, which the
     * focus test reads back through FrameSource.
     */
    static final String DOC = "{'id':'L1','uri':['file:///a.png'],'store':{'a.png':0},'items':{"
            + "'L1':{'type':'playlist','itr':{'22':{'a':2,'p':'L2','i':'img2'},'k_1':{'a':1,'i':'img2'},'k_12':{'a':1,'i':'img3'},'4':{'a':6},'3':{'a':7}"
            + "%s}," + ZONES + "},'L2':{'type':'playlist'," + ZONES + "},"
            + "'img1':{'type':'image','file':'a.png','itr':{'66':{'a':1,'i':'img2'}}},'img2':{'type':'image','file':'a.png'},'img3':{'type':'image','file':'a.png'},"
            + "'txt':{'type':'text','ext':{'type':0,'con':{'txt':''}}}}}";

    /**
     * The handler under test, built anew for every test in setUp.
     */
    PlayerEventHandler pv;

    @Before
    public void setUp() throws Exception {
        // ViewPool.instance and FocusController.instance are static, so a new pool and an emptied
        // focusables list keep views and focus targets from an earlier test out of this one.
        ViewPool.instance = new ViewPool();
        FocusController.instance.focusables.clear();
        // MainActivity is only built, not set up, and passed to the handler. The handler view is
        // hosted in a plain, set-up Activity at 960x540, which is the bounds the focus test
        // expects for the main zone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        pv = new PlayerEventHandler(main);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.addContentView(pv, new ViewGroup.LayoutParams(960, 540));
        idle();
    }

    /**
     * Runs everything already due on the paused main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the template with extra itr entries, loads the document at time 0 and lets the posted
     * work run.
     */
    void home(String extraKeys) throws Exception {
        pv.data = new JSONObject(String.format(DOC, extraKeys));
        pv.dataTime = 0;
        pv.load(pv.data, 0, false, false);
        idle();
    }

    /** The root id of the screen and the item of its first zone. */
    String shown() {
        // The first child of the current screen is the main zone, and its label is the item that
        // zone shows.
        LayoutNode first = pv.currentScreen.children.get(0);
        return pv.currentScreen.state.label + "/" + first.state.label;
    }

    /**
     * Polls up to 200 times, 10 ms apart, running the looper between polls, until the input
     * window's drawer holds a TextRenderer with non-empty text. It returns null after about 2 s
     * without such text.
     */
    static String typed(ScheduledOverlayView window) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object decoder = window.controller.thread.drawer == null ? null : window.controller.thread.drawer.decoder;
            String text = decoder instanceof TextRenderer ? ((TextRenderer) decoder).text : null;
            if (text != null && !text.isEmpty()) return text;
            Thread.sleep(10);
            idle();
        }
        return null;
    }

    @Test
    public void keysNavigateTypedNumbersPickTargetsBackAndHomeReturn() throws Exception {
        home("");
        PropertyMap keys = pv.mediaMap;
        assertEquals("L1/img1", shown());

        // Key 22 matches L1's '22' entry, which opens playlist L2 with img2 in its main zone.
        assertTrue(pv.handleKey(22, (char) 0, keys));
        idle();
        assertEquals("L2/img2", shown());

        // A digit key shows the input window and echoes the typed digit in it.
        assertTrue(pv.handleKey(KeyEvent.KEYCODE_1, '1', keys));
        assertEquals(View.VISIBLE, pv.inputWindow.getVisibility());
        assertEquals("1", typed(pv.inputWindow));
        // A second digit extends customKey to 12, and the screen does not change yet.
        assertTrue(pv.handleKey(KeyEvent.KEYCODE_2, '2', keys));
        assertEquals("12", pv.customKey);
        idle();
        assertEquals("L2/img2", shown());
        // Within 500 ms without a further digit, the k_12 entry fires and shows img3 as the root
        // itself, so both labels read img3. The history then holds two entries after two
        // navigations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("img3/img3", shown());
        assertEquals(2, pv.history.size());

        // Back returns to the screen before img3, which is L2 with img2.
        pv.handleKey(KeyEvent.KEYCODE_BACK, (char) 0, keys);
        idle();
        assertEquals("L2/img2", shown());
        // Home returns to the document root L1 and empties the history.
        pv.handleKey(KeyEvent.KEYCODE_HOME, (char) 0, keys);
        idle();
        assertEquals("L1/img1", shown());
        assertEquals(0, pv.history.size());
        pv.unload();
    }

    @Test
    public void drawnZoneTakesTheFocusWithItsBoundsAndItemKeys() throws Exception {
        home("");
        // The main zone's drawer gets frameInfo on another thread, so the loop waits up to about 2
        // s for it.
        ScheduledOverlayView main = (ScheduledOverlayView) pv.currentScreen.children.get(0).view;
        for (int i = 0; i < 200 && main.controller.thread.drawer.frameInfo == null; i++) {
            Thread.sleep(10);
        }
        // Calling surfaceCreated makes this zone's surfaceSource the current FrameSource and
        // records its bounds, the full 960x540 host, as the focus rectangle.
        main.controller.surfaceCreated(main.controller.surfaceView.getHolder());
        assertSame(main.controller.surfaceSource, FrameSource.current);
        assertEquals(new Rect(0, 0, 960, 540), FocusController.instance.lastRect);
        // The current frame's properties come from img1's own itr map, so entry 66 leads to img2.
        assertEquals("img2", FrameSource.current.obtainFrame(false).properties.get("66").url);
        pv.unload();
        // unload leaves no current frame source.
        assertNull(FrameSource.current);
    }

    @Test
    public void idleEntryReturnsAfterItsSeconds() throws Exception {
        // An idl entry with t 5 on L1 still applies after the move to L2: the screen stays the
        // same after 4 s and switches to img1 at 5 s.
        home(",'idl':{'a':1,'i':'img1','t':5}");
        pv.handleKey(22, (char) 0, pv.mediaMap);
        idle();
        assertEquals("L2/img2", shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("L2/img2", shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("img1/img1", shown());
        pv.unload();
    }

    @Test
    public void historyKeepsTheLastTenTargets() throws Exception {
        home("");
        PropertyValue first = null;
        // Twelve navigations against a limit of ten drop the first two targets, so index 0 holds
        // the third, saved as first when i is 2.
        for (int i = 0; i < 12; i++) {
            PropertyValue target = new PropertyValue(PropertyValue.IMAGE, 0);
            target.url = "img1";
            if (i == 2) first = target;
            PlayerView.navigate(pv, target);
            idle();
        }
        assertEquals(10, pv.history.size());
        assertSame(first, pv.history.get(0));
        pv.unload();
    }

    @Test
    public void keyMapsParseAndMerge() throws Exception {
        // The map has four entries. parse with false keeps only 22 and 4, dropping 23 and k_1,
        // while parse with true keeps all four.
        JSONObject json = new JSONObject("{'itr':{'22':{'a':2,'p':'L2','i':'x'},'23':{'a':2,'i':'x'},'k_1':{'a':0},'4':{'a':6}}}");
        assertEquals("[22, 4]", new java.util.TreeSet<>(PropertyMap.parse(json, false).keySet()).toString());
        assertEquals(4, PropertyMap.parse(json, true).size());
        // Two separate parses of the same JSON compare equal by content under equalsMap.
        assertTrue(PropertyMap.equalsMap(PropertyMap.parse(json, true), PropertyMap.parse(json, true)));

        PropertyMap map = PropertyMap.parse(new JSONObject("{'itr':{'x':{'a':0}}}"), true);
        PropertyMap props = PropertyMap.parse(new JSONObject("{'itr':{'x':{'a':0,'i':'a'},'y':{'a':1,'i':'b'}}}"), true);
        // The merge takes x's url from props and adds y, while map's own x keeps its null url, so
        // merging leaves its first input unchanged.
        PropertyMap merged = PropertyMap.mergeMaps(map, props, true);
        assertEquals("a", merged.get("x").url);
        assertEquals("b", merged.get("y").url);
        assertNull(map.get("x").url);

        // For an entry with a 8, merging with false gives a map whose only key is ct, and merging
        // with true gives null.
        PropertyMap clear = PropertyMap.parse(new JSONObject("{'itr':{'x':{'a':8}}}"), true);
        assertEquals("[ct]", PropertyMap.mergeMaps(clear, props, false).keySet().toString());
        assertNull(PropertyMap.mergeMaps(clear, props, true));
    }

    /**
     * A minimal FrameSource with fixed bounds and no frames, used as a focus candidate.
     */
    static final class Zone extends FrameSource {
        Zone(Rect bounds) {
            this.bounds = bounds;
        }

        @Override
        public FrameRequest obtainFrame(boolean full) {
            return null;
        }
    }

    @Test
    public void focusGoesToTheNearestZoneAndIsOutlined() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        // The controller is the shared singleton, so the test resets its overlay and container at
        // the end for later tests.
        FocusController focus = FocusController.instance;
        focus.container = container;
        focus.lastRect = null;
        Zone far = new Zone(new Rect(0, 0, 100, 100)), near = new Zone(new Rect(800, 400, 1000, 600));
        focus.focusables.add(far);
        // A zone with null bounds sits among the candidates, and focusNearest still has to pick
        // near.
        focus.focusables.add(new Zone(null));
        focus.focusables.add(near);
        // From the point (700, 450), far's bounds end at (100, 100). near spans x 800 to 1000 and
        // y 400 to 600, so it lies only 100 px to the right.
        focus.focusX = 700;
        focus.focusY = 450;
        focus.focusNearest();
        assertSame(near, FrameSource.current);
        assertEquals(near.bounds, focus.lastRect);
        // Taking the focus also adds the outline overlay to the container.
        assertSame(container, focus.overlay.getParent());
        container.removeView(focus.overlay);
        focus.overlay = null;
        focus.container = null;
    }
}
