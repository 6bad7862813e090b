package com.keenvision.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;

import com.keenvision.kvconnect.KvReceiverService.Entry;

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

    /** Waits (in real time, for the capture thread) for the receiver's next 12. */
    private static Entry reply(AppHost host) throws Exception {
        int seen = host.receiver.received.size();
        for (int i = 0; i < 100; i++) {
            host.advance(10);
            for (int j = seen; j < host.receiver.received.size(); j++) {
                if (host.receiver.received.get(j).what == 12) {
                    return host.receiver.received.get(j);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply 12");
    }

    @Test
    public void scaleRequestIsAnsweredWithReducedJpeg() throws Exception {
        AppHost host = new AppHost(folder.getRoot());
        host.launch();
        host.receiver.command(12, 2, 0);
        Entry reply = reply(host);
        assertEquals(host.receiver.requests, reply.arg1);
        assertEquals(2, reply.arg2);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] jpeg = reply.data.getByteArray("jpeg");
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(480, bounds.outWidth);
        assertEquals(270, bounds.outHeight);
        assertEquals(0, new JSONObject(reply.data.getString("j")).getJSONObject("data").getJSONArray("zones").length());
    }

    @Test
    public void unservedRequestsGetErrorReplies() throws Exception {
        AppHost host = new AppHost(folder.getRoot());
        KvPlayerService.ServiceHandlerImpl handler = host.createService().handler;
        host.settle();
        host.receiver.command(12, 2, 0);
        assertEquals(0, reply(host).data.getInt("serr", -1));
        host.launch();
        handler.screenMode = true;
        handler.visible = false;
        host.receiver.command(12, 2, 0);
        assertEquals(1, reply(host).data.getInt("serr", -1));
        handler.visible = true;
        Bundle request = new Bundle();
        request.putString("j", "{\"size\":2}");
        host.receiver.send(Message.obtain(null, 12, 9, 0, request));
        Entry reply = reply(host);
        assertEquals(9, reply.arg1);
        assertTrue(new JSONObject(reply.data.getString("j")).getJSONObject("err").has("message"));
    }
}
