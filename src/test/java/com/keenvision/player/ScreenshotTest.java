package com.keenvision.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import app.render.GlHost;
import com.keenvision.kvconnect.KvReceiverService.Entry;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Plays the GL thread's part on the decor view after each step; what it prints is discarded.
     */
    private final GlHost gl = new GlHost(new PrintStream(OutputStream.nullOutputStream()));

    /** Lets ms pass in 20 ms steps, with the GL thread's part played and real time for the app's threads. */
    private void run(AppHost host, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            host.advance(20);
            if (host.activity != null && !host.activity.isDestroyed()) {
                gl.step(host.activity.getWindow().getDecorView());
            }
            Thread.sleep(2);
        }
    }

    /** Waits (in real time, for the capture threads) for the receiver's next 12. */
    private Entry reply(AppHost host) throws Exception {
        // Only entries added after this point count, so a reply left over from an earlier request
        // is never returned.
        int seen = host.receiver.received.size();
        // At most 100 rounds, each of 20 ms simulated and about 32 ms of real sleep, before giving
        // up.
        for (int i = 0; i < 100; i++) {
            run(host, 20);
            for (int j = seen; j < host.receiver.received.size(); j++) {
                if (host.receiver.received.get(j).what == 12) {
                    return host.receiver.received.get(j);
                }
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no reply 12");
    }

    @Test
    public void scaleRequestIsAnsweredWithReducedJpegAndWhatPlays() throws Exception {
        File media = folder.newFolder("media");
        Files.copy(new File("stubs/example/media/clip.mp4").toPath(), new File(media, "v.mp4").toPath());
        Files.write(new File(folder.getRoot(), "schedule.json").toPath(), ("{'id':'d','items':{"
                + "'d':{'type':'weeklySh','start':0,'duration':1,'medias':[{'s':0,'d':1440,'id':'p'}]},"
                + "'p':{'type':'playlist','zones':[{'name':'text','left':0,'top':0,'width':960,'height':1080,'table':[{'id':'t'}]},"
                + "{'name':'video','left':960,'top':0,'width':960,'height':1080,'table':[{'id':'v'}]}]},"
                + "'t':{'type':'text','ext':{'type':0,'con':{'txt':'MMMM','font':{'size':200,'color':'#FF0000'}}}},"
                + "'v':{'type':'video','file':'v.mp4','end':600000}},'store':{'v.mp4':0},'uri':['media']}").replace('\'', '"').getBytes());
        AppHost host = new AppHost(folder.getRoot());
        host.launch();
        // Waits up to 100 rounds of 100 ms until the now-playing text names item v, so the video
        // zone has started before the capture.
        for (int i = 0; i < 100 && !String.valueOf(host.activity.playerView.getNowPlaying()).contains("\"v\""); i++) {
            run(host, 100);
        }
        host.receiver.command(12, 2, 0);
        Entry reply = reply(host);
        // The reply echoes receiver.requests in arg1 and the requested scale 2 in arg2.
        assertEquals(host.receiver.requests, reply.arg1);
        assertEquals(2, reply.arg2);
        byte[] jpeg = reply.data.getByteArray("jpeg");
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // With scale 2 the shot is expected at half of 960x540 in each direction.
        assertEquals(480, shot.getWidth());
        assertEquals(270, shot.getHeight());
        int red = 0;
        // The text zone spans the left half of the 1920-wide layout, which is the left 240 columns
        // of the shot; more than 100 strongly red pixels there show the red MMMM was captured.
        for (int y = 0; y < 270; y++) {
            for (int x = 0; x < 240; x++) {
                int c = shot.getPixel(x, y);
                red += Color.red(c) > 180 && Color.green(c) < 80 && Color.blue(c) < 80 ? 1 : 0;
            }
        }
        assertTrue(red > 100);
        // Only the video item appears among the reported zones; the text item is not listed.
        assertEquals("[{\"id\":\"v\"}]", new JSONObject(reply.data.getString("j")).getJSONObject("data").getJSONArray("zones").toString());
    }

    @Test
    public void unservedRequestsGetErrorReplies() throws Exception {
        AppHost host = new AppHost(folder.getRoot());
        KvPlayerService.ServiceHandlerImpl handler = host.createService().handler;
        host.settle();
        host.receiver.command(12, 2, 0);
        // With the service alone and no activity, the reply carries serr 0.
        assertEquals(0, reply(host).data.getInt("serr", -1));
        host.launch();
        // Screen mode with the activity not visible gives serr 1 instead.
        handler.screenMode = true;
        handler.visible = false;
        host.receiver.command(12, 2, 0);
        assertEquals(1, reply(host).data.getInt("serr", -1));
        handler.visible = true;
        Bundle request = new Bundle();
        request.putString("j", "{\"size\":2}");
        // A request sent directly with arg1 9 and a 'j' body of size 2 is answered with arg1 9 and
        // an err object holding a message.
        host.receiver.send(Message.obtain(null, 12, 9, 0, request));
        Entry reply = reply(host);
        assertEquals(9, reply.arg1);
        assertTrue(new JSONObject(reply.data.getString("j")).getJSONObject("err").has("message"));
    }
}
