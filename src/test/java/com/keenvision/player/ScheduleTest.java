package com.keenvision.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import app.player.ScheduleController;
import app.render.GlHost;
import clock.ClockSync;
import com.keenvision.kvconnect.KvReceiverService;
import com.keenvision.kvconnect.ScheduleProvider;
import player.TimeSnapshot;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private static final long DAY = 86400000L;
    private static final long MIN = 60000L;
    private static final long TODAY = 20000 * DAY;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host(String document, long utc) throws Exception {
        // The document is written before AppHost is built, so the first provider query already
        // finds it; the zone and clock are set before any launch.
        Files.write(new File(folder.getRoot(), "schedule.json").toPath(), document.replace('\'', '"').getBytes());
        AppHost host = new AppHost(folder.getRoot());
        host.receiver.zoneId = "UTC";
        host.receiver.setClock(utc);
        return host;
    }

    private static void setLocalTime(long local) {
        // The offset is local minus the current elapsed realtime, so the snapshot reads exactly
        // local at this moment, and no running clock is needed.
        ClockSync.setSnapshot(new TimeSnapshot(SystemClock.elapsedRealtime(), local - SystemClock.elapsedRealtime(), 0.0, "UTC"));
    }

    private static ScheduleController.ScheduleResult slot(String weekly, long local) throws Exception {
        setLocalTime(local);
        ScheduleController controller = new ScheduleController(0) {
            @Override
            public void onStateChanged(boolean active) {
            }
        };
        // computeSlot is called for index 0 below, so startTimes needs an element at that index
        // first.
        controller.startTimes.add(null);
        return controller.computeSlot(0, new JSONObject(weekly.replace('\'', '"')));
    }

    @Test
    public void uiLoadsEachSlotAndScreenFollowsGap() throws Exception {
        AppHost host = host("{'id':'w','items':{'w':{'type':'weeklySh','start':0,'duration':1,'medias':["
                + "{'s':600,'d':2,'id':'a'},{'s':602,'d':2,'id':'b'},{'s':606,'d':2,'id':'a'}]},"
                + "'a':{'type':'playlist','zones':[]},'b':{'type':'playlist','zones':[]}}}", TODAY + 600 * MIN + 30000);
        host.launch();
        host.receiver.command(14, 2, 1);
        host.settle();
        MainActivity activity = host.activity;
        // The clock starts at 10:00:30, inside a's first slot, so a loads with the slot's start,
        // 10:00, as its time rather than the launch time.
        assertEquals("a", activity.playerView.data.getString("id"));
        assertEquals(TODAY + 600 * MIN, activity.playerView.dataTime);
        host.advance(2 * MIN, 1000);
        assertEquals("b", activity.playerView.data.getString("id"));
        assertEquals(TODAY + 602 * MIN, activity.playerView.dataTime);
        host.advance(2 * MIN, 1000);
        // At 10:04:30 nothing is scheduled until 10:06, so the document is dropped and no wake
        // lock exists yet.
        assertNull(activity.playerView.data);
        assertNull(activity.wakeLock);
        host.advance(MIN, 1000);
        // At 10:05:30, still a minute before a's second slot, the wake lock is already held.
        assertTrue(activity.wakeLock.isHeld());
        host.advance(MIN, 1000);
        assertEquals("a", activity.playerView.data.getString("id"));
        assertEquals(TODAY + 606 * MIN, activity.playerView.dataTime);
    }

    @Test
    public void reusedZoneGoesOnWithTheNextSlotsItems() throws Exception {
        File media = folder.newFolder("media");
        for (String name : new String[] { "clip.mp4", "photo.png", "logo.png" }) {
            Files.copy(new File("stubs/example/media/" + name).toPath(), new File(media, name).toPath());
        }
        AppHost host = host("{'id':'w','items':{'w':{'type':'weeklySh','start':0,'duration':1,'medias':["
                + "{'s':600,'d':1,'id':'shop'},{'s':601,'d':1,'id':'cafe'}]},"
                + "'shop':{'type':'playlist','zones':[{'name':'stage','ztyp':1,'transition':'wipe',"
                + "'table':[{'id':'clip'},{'id':'photo','duration':1.5}]}]},"
                + "'cafe':{'type':'playlist','zones':[{'name':'stage','ztyp':1,'transition':'wipe',"
                + "'table':[{'id':'logo','duration':4},{'id':'live','duration':2},{'id':'clip'}]}]},"
                + "'clip':{'type':'video','file':'clip.mp4','start':0,'end':3000},"
                + "'photo':{'type':'image','file':'photo.png','duration':4000},"
                + "'logo':{'type':'image','file':'logo.png','duration':3000},"
                + "'live':{'type':'stream','uri':'" + new File(media, "clip.mp4").toURI() + "','duration':3000}},"
                + "'transitions':{'wipe':{'type':'wipe','duration':0.5}},"
                + "'store':{'clip.mp4':0,'photo.png':0,'logo.png':0},'uri':['media']}", TODAY + 600 * MIN + 50000);
        host.launch();
        // The service hands 'cafe' over before 10:01 while the stage has shop's next item preloaded.
        GlHost gl = new GlHost(new PrintStream(OutputStream.nullOutputStream()));
        MainActivity activity = host.activity;
        // This is the first zone's view before the handover; assertSame below demands the same
        // instance after it, so the zone is reused rather than rebuilt.
        Object stage = activity.playerView.currentScreen.children.get(0).view;
        // 300 steps of 100 ms cover 30 s, from 10:00:50 to 10:01:20, with GlHost playing the GL
        // thread after each step.
        for (int step = 0; step < 300; step++) {
            host.advance(100);
            gl.step(activity.getWindow().getDecorView());
        }
        assertEquals("cafe", activity.playerView.data.getString("id"));
        assertSame(stage, activity.playerView.currentScreen.children.get(0).view);
        List<String> played = new ArrayList<String>();
        for (KvReceiverService.Entry entry : host.receiver.received) {
            // Only play reports of what 24 stamped at or after 10:01 count, which leaves out
            // shop's items played before the handover; the first three must be cafe's table from
            // its start.
            if (entry.what == 24 && entry.data.getLong("atm") >= TODAY + 601 * MIN) {
                played.add(entry.data.getString("aid"));
            }
        }
        assertEquals(Arrays.asList("logo", "live", "clip"), played.subList(0, Math.min(3, played.size())));
    }

    @Test
    public void nestedWeeklyScheduleIsResolved() throws Exception {
        AppHost host = host("{'id':'w','items':{'w':{'type':'weeklySh','start':0,'duration':7,'medias':[{'s':0,'d':10080,'id':'in'}]},"
                + "'in':{'type':'weeklySh','start':0,'duration':1,'medias':[{'s':720,'d':60,'id':'x'}]},"
                + "'x':{'type':'playlist','zones':[]}}}", TODAY + 750 * MIN);
        List<Bundle> reports = new ArrayList<Bundle>();
        // Registers a reply messenger with the service; replies of what 0 whose bundle has data
        // are kept in order of arrival.
        Message register = Message.obtain(null, 2, 1800, -1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 && ((Bundle) msg.obj).containsKey("data")) {
                    reports.add((Bundle) msg.obj);
                }
            }
        });
        host.createService().messenger.send(register);
        host.settle();
        Bundle report = reports.get(reports.size() - 1);
        assertEquals("x", new JSONObject(report.getString("data")).getString("id"));
        // The outer week-long entry covers all 10080 minutes, so at 12:30 the inner daily schedule
        // resolves to x with its 12:00 start.
        assertEquals(TODAY + 720 * MIN, report.getLong("start"));
        // A new document with another root replaces the levels of the old one.
        Files.write(new File(folder.getRoot(), "schedule.json").toPath(), ("{\"id\":\"v\",\"items\":{\"v\":{\"type\":\"weeklySh\","
                + "\"start\":0,\"duration\":1,\"medias\":[{\"s\":0,\"d\":1440,\"id\":\"y\"}]},\"y\":{\"type\":\"playlist\"}}}").getBytes());
        // After the receiver's command 16 and a settle, the latest report must name y from the new
        // root.
        host.receiver.command(16, 0, 0);
        host.settle();
        assertEquals("y", new JSONObject(reports.get(reports.size() - 1).getString("data")).getString("id"));
    }

    @Test
    public void computeSlotFindsEntryInItsCycle() throws Exception {
        String weekly = "{'start':100,'duration':7,'medias':[{'s':1440,'d':60,'id':'x'}]}";
        // Cycles begin on day 100 and repeat every 7 days (100, 107, 114, 121). The entry sits
        // 1440 minutes into a cycle, so at 115d + 30 min it is active with its start at exactly
        // 115d.
        ScheduleController.ScheduleResult result = slot(weekly, 115 * DAY + 30 * MIN);
        assertEquals("x", result.id);
        assertEquals(115 * DAY, result.time);
        assertNull(slot(weekly, 116 * DAY + 30 * MIN).id);
        assertEquals(122 * DAY, slot(weekly, 122 * DAY + 30 * MIN).time);
    }

    @Test
    public void entryWithoutDurationEndsAtNextStart() throws Exception {
        String weekly = "{'start':0,'duration':1,'medias':[{'s':0,'id':'x'},{'s':60,'d':30,'id':'y'}]}";
        // x has no 'd', so it runs until y's start at 60 minutes: at 59 it is x, and at 61 it is y
        // with its 60-minute start.
        assertEquals("x", slot(weekly, 5 * DAY + 59 * MIN).id);
        ScheduleController.ScheduleResult result = slot(weekly, 5 * DAY + 61 * MIN);
        assertEquals("y", result.id);
        assertEquals(5 * DAY + 60 * MIN, result.time);
        assertNull(slot("{'start':0,'duration':1,'medias':[{'s':0,'d':10,'id':'x'},{'s':60,'id':'y'}]}", 5 * DAY + 5 * MIN).id);
    }

    @Test
    public void lastEntryOverrunsIntoNextCycle() throws Exception {
        // y starts at 23:00 and lasts 120 minutes, past the 1440-minute cycle, so at 00:30 of day
        // 5 it is still y, started on day 4.
        ScheduleController.ScheduleResult result = slot(
                "{'start':0,'duration':1,'medias':[{'s':60,'d':10,'id':'x'},{'s':1380,'d':120,'id':'y'}]}", 5 * DAY + 30 * MIN);
        assertEquals("y", result.id);
        assertEquals(4 * DAY + 1380 * MIN, result.time);
    }

    @Test
    public void scheduleSyncAimsEarlyThenReloadsAtStart() throws Exception {
        AppHost host = host("{'id':'w','items':{}}", TODAY);
        KvPlayerService.ServiceHandlerImpl handler = host.createService().handler;
        host.settle();
        int queries = ScheduleProvider.queries;
        // The target is 50,000 ms ahead; each advance below uses a single step, so the clock moves
        // by exactly 49,990, then 6, then 5 ms.
        handler.scheduleSync(ClockSync.getLocalTime() + 50000);
        host.advance(49990, 49990);
        assertTrue(handler.hasMessages(256));
        host.advance(6, 6);
        // At 49,996 ms a message of what 256 is still queued and no provider query has run yet.
        assertTrue(handler.hasMessages(256));
        assertEquals(queries, ScheduleProvider.queries);
        host.advance(5, 5);
        // Only once 50,001 ms have passed does one more query happen, so the reload waits for the
        // target.
        assertEquals(queries + 1, ScheduleProvider.queries);
    }
}
