package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import app.layout.FocusController;
import app.layout.TaskRunner;
import app.layout.ViewPool;
import app.overlay.ScheduledOverlayView;
import com.keenvision.player.MainActivity;
import com.keenvision.player.PlayerEventHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    static final class Catcher extends PlayerEventHandler {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] jpeg;
        Object request;

        Catcher(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onDataReady(byte[] jpeg, JSONArray zones, Object request) {
            this.jpeg = jpeg;
            this.request = request;
            done.countDown();
        }
    }

    static int redPixels(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > 180 && Color.green(c) < 80 && Color.blue(c) < 80) n++;
            }
        }
        return n;
    }

    @Test
    public void screenIsDrawnReducedAndCompressedForTheRequest() throws Exception {
        ViewPool.instance = new ViewPool();
        FocusController.instance.focusables.clear();
        Catcher pv = new Catcher(Robolectric.buildActivity(MainActivity.class).get());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.addContentView(pv, new ViewGroup.LayoutParams(960, 540));
        shadowOf(Looper.getMainLooper()).idle();
        pv.load(new JSONObject("{'id':'L1','uri':[],'store':{},'items':{'L1':{'type':'playlist','zones':["
                + "{'name':'text','left':0,'top':0,'width':960,'height':540,'table':[{'id':'t'}]}]},"
                + "'t':{'type':'text','ext':{'type':0,'con':{'txt':'MMMM','font':{'size':200,'color':'#FF0000'}}}}}}"),
                0, false, false);
        ScheduledOverlayView text = (ScheduledOverlayView) pv.currentScreen.children.get(0).view;
        for (int i = 0; i < 200 && text.controller.thread.drawer.decoder == null; i++) {
            Thread.sleep(10);
        }

        Bitmap bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
        JSONArray zones = new JSONArray();
        TaskRunner runner = new TaskRunner();
        Message request = Message.obtain(null, 12, 7, 8);
        pv.currentScreen.draw(runner, new Canvas(bitmap), zones, 2);
        runner.executor.submit(new BitmapCompressTask(pv, bitmap, zones, request));
        assertTrue(pv.done.await(5, TimeUnit.SECONDS));

        Bitmap jpeg = BitmapFactory.decodeByteArray(pv.jpeg, 0, pv.jpeg.length);
        assertEquals(480, jpeg.getWidth());
        assertEquals(270, jpeg.getHeight());
        assertTrue(redPixels(jpeg, 0, 0, 240, 135) > 100);
        assertEquals(0, redPixels(jpeg, 250, 145, 480, 270));
        assertEquals(request, pv.request);
        pv.unload();
    }
}
