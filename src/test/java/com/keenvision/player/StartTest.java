/*
 * Robolectric tests that run the player's activity and service against a receiver whose log of
 * incoming messages they inspect. Each test gets a fresh AppHost on its own temporary folder. It
 * then either launches the UI or only creates the service, and drives it with receiver commands,
 * direct writes to handler fields or key events. It calls settle so queued messages are handled
 * before it asserts. Messages are told apart by their what code. Schedule reloads are counted
 * through the static ScheduleProvider.queries, which tests first read as a baseline because it
 * keeps counting across tests.
 */
package com.keenvision.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import app.layout.PropertyValue;
import clock.ClockSync;
import com.keenvision.kvconnect.KvReceiverService.Entry;
import com.keenvision.kvconnect.ScheduleProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() {
        // The rule gives each test a new, empty folder, so the s.json written in
        // keysReachPlayerUnlessLocked never reaches another test.
        host = new AppHost(folder.getRoot());
    }

    /**
     * Keeps arrival order, so get(0) is the earliest such message; if none arrived the list is
     * empty and get(0) throws, failing the test.
     */
    private List<Entry> received(int what) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry entry : host.receiver.received) {
            if (entry.what == what) {
                list.add(entry);
            }
        }
        return list;
    }

    private Entry last(int what) {
        List<Entry> list = received(what);
        // Null when no message of that kind arrived, so a missing state message fails as a
        // NullPointerException at the caller's .arg1.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** A stand-in UI registered with the service; it keeps what the service sends it. */
    private List<Message> registerClient() throws Exception {
        List<Message> got = new ArrayList<Message>();
        Handler client = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns, which would
                // clear the fields of a stored reference.
                got.add(Message.obtain(msg));
            }
        };
        Message register = Message.obtain(null, 2, 1800, -1);
        register.replyTo = new Messenger(client);
        host.createService().messenger.send(register);
        // Lets the service handle the registration before the list is returned, so callers already
        // see its replies.
        host.settle();
        return got;
    }

    @Test
    public void launchRegistersWithReceiverAndReportsState() throws Exception {
        host.launch();
        Entry register = received(2).get(0);
        assertEquals(2, register.arg1);
        JSONObject app = new JSONObject(register.data.getString("app"));
        assertEquals("Player", app.getString("app"));
        assertEquals("2.6.1", app.getString("version"));
        assertEquals(43, app.getInt("vcode"));
        // The app JSON must echo the build resources, so these two checks compare against R.string
        // values rather than fixed text.
        assertEquals(Long.parseLong(host.app.getString(R.string.BUILD_TIME)), app.getLong("date"));
        assertEquals(host.app.getString(R.string.BUILD_TYPE), app.getString("build_type"));
        // Right after launch the player reports its modes (13) and a state (17) of 0, the same
        // value sendStateReportsFirstMatchingStatus gets with everything enabled and a client
        // attached.
        Entry modes = received(13).get(0);
        assertEquals(2, modes.arg1);
        assertEquals(0, modes.arg2);
        assertEquals(0, last(17).arg1);
        assertTrue(host.activity.serviceBridge.bound);
    }

    @Test
    public void sendStateReportsFirstMatchingStatus() {
        // Only the service is created here, so the test sets the client messenger itself and flips
        // handler fields directly instead of sending messages.
        KvPlayerService.ServiceHandlerImpl handler = host.createService().handler;
        host.settle();
        handler.clientMessenger = new Messenger(new Handler(Looper.getMainLooper()));
        // counter is passed through unchanged as arg2 of the state message.
        handler.counter = 7;
        handler.sendState();
        host.settle();
        assertEquals(0, last(17).arg1);
        assertEquals(7, last(17).arg2);
        // Trace: defaults with a client give 0; screenMode with the view hidden gives 1; disabling
        // while those stay set gives 2, so the disabled check wins; once both are cleared, only
        // the missing client is left and gives 3.
        handler.screenMode = true;
        handler.visible = false;
        handler.sendState();
        host.settle();
        assertEquals(1, last(17).arg1);
        handler.enabled = false;
        handler.sendState();
        host.settle();
        assertEquals(2, last(17).arg1);
        handler.enabled = true;
        handler.screenMode = false;
        handler.clientMessenger = null;
        handler.sendState();
        host.settle();
        assertEquals(3, last(17).arg1);
    }

    @Test
    public void largeDriftReloadsSmallDriftIsRelayed() throws Exception {
        List<Message> client = registerClient();
        // Baseline of the static counter; only the change during this test is checked.
        int queries = ScheduleProvider.queries;
        // wallTime is in milliseconds: a 20 ms shift is relayed to the registered client as
        // message 2 with no schedule query, while a further 200 ms shift causes exactly one query.
        host.receiver.wallTime += 20;
        host.receiver.command(2, 0, 0);
        host.settle();
        assertEquals(queries, ScheduleProvider.queries);
        assertEquals(2, client.get(client.size() - 1).what);
        host.receiver.wallTime += 200;
        host.receiver.command(2, 0, 0);
        host.settle();
        assertEquals(queries + 1, ScheduleProvider.queries);
    }

    @Test
    public void destroyedServiceRunsNoLeftTask() throws Exception {
        List<Message> client = registerClient();
        host.serviceController.destroy();
        int heard = client.size();
        // Nothing may reach the client while host.advance moves time on after destroy, so a task
        // the service left scheduled would show up as an extra message.
        host.advance(61000, 1000);
        assertEquals(heard, client.size());
    }

    @Test
    public void settingsPersistAndReloadAndUriToggles() {
        host.createService();
        host.settle();
        int queries = ScheduleProvider.queries;
        // Command 14 carries the video mode in arg1 and the screen mode in arg2; both are saved to
        // the default shared preferences and cause one schedule query.
        host.receiver.command(14, 3, 1);
        host.settle();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("videoMode", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("screenMode", false));
        assertEquals(queries + 1, ScheduleProvider.queries);
        // The three uri commands add one schedule query between them, and a repeated 21 with arg1
        // 1 leaves uriEnabled true.
        host.receiver.command(21, 0, 0);
        host.settle();
        assertFalse(host.service.handler.uriEnabled);
        host.receiver.command(21, 1, 0);
        host.receiver.command(21, 1, 0);
        host.settle();
        assertTrue(host.service.handler.uriEnabled);
        assertEquals(queries + 2, ScheduleProvider.queries);
    }

    @Test
    public void jsonRequestIsAnsweredWithDataOrParseError() throws Exception {
        host.createService();
        host.settle();
        Bundle request = new Bundle();
        request.putString("j", "{\"q\": 1}");
        // arg1 and arg2 come back unchanged in the answer, which pairs it with its request; a body
        // that parses is answered under data, a malformed one under err with a message.
        host.receiver.send(Message.obtain(null, 10, 5, 6, request));
        host.settle();
        assertEquals(5, last(10).arg1);
        assertEquals(6, last(10).arg2);
        assertEquals("{}", new JSONObject(last(10).data.getString("j")).getJSONObject("data").toString());
        request.putString("j", "{oops");
        host.receiver.send(Message.obtain(null, 10, 7, 8, request));
        host.settle();
        assertEquals(7, last(10).arg1);
        assertEquals(8, last(10).arg2);
        assertTrue(new JSONObject(last(10).data.getString("j")).getJSONObject("err").has("message"));
    }

    @Test
    public void keysReachPlayerUnlessLocked() throws Exception {
        // Single quotes keep the JSON readable in Java and are turned into double quotes before
        // writing; through itr, playlist a maps key code 66, KeyEvent.KEYCODE_ENTER, to playlist
        // b.
        Files.write(new File(folder.getRoot(), "s.json").toPath(), ("{'id':'w','items':{'w':{'type':'weeklySh','start':0,"
                + "'duration':1,'medias':[{'s':0,'d':1440,'id':'a'}]},'a':{'type':'playlist','zones':[],"
                + "'itr':{'66':{'a':0,'i':'b'}}},'b':{'type':'playlist','zones':[]}}}").replace('\'', '"').getBytes());
        host.launch();
        // Command 15 with arg1 1 locks keys, so the Enter press below must leave the player's
        // history empty.
        host.receiver.command(15, 1, 0);
        host.settle();
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 66));
        host.settle();
        assertEquals(0, host.activity.playerView.history.size());
        host.receiver.command(15, 0, 0);
        host.settle();
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 66));
        host.settle();
        assertEquals("b", ((PropertyValue) host.activity.playerView.history.get(0)).url);
    }

    @Test
    public void resumeRelaunchesUiAfterItLeft() {
        host.launch();
        MainActivity first = host.activity;
        // Once the activity has finished, the service reports state 2; command 19 then starts a
        // new activity with EXTRA_ID 0, and the state returns to 0.
        host.activity.finish();
        host.finishActivity();
        assertEquals(2, last(17).arg1);
        host.receiver.command(19, 0, 0);
        host.settle();
        assertTrue(host.activity != first);
        assertEquals(0, host.activity.getIntent().getIntExtra(MainActivity.EXTRA_ID, -1));
        assertEquals(0, last(17).arg1);
    }

    @Test
    public void uiClockFollowsSnapshotOfMessage16() throws Exception {
        host.launch();
        // Snapshot maths: o = utc - elapsed and k = 0, so the clock reads elapsed + o = utc; the
        // exact equality below holds only while elapsed time does not move between building the
        // bundle and the assert.
        long utc = 1_700_000_000_000L;
        Bundle now = new Bundle();
        now.putLong("o", utc - SystemClock.elapsedRealtime());
        now.putLong("b", SystemClock.elapsedRealtime());
        now.putDouble("k", 0.0);
        now.putString("t", "UTC");
        Bundle data = new Bundle();
        data.putBundle("now", now);
        data.putBoolean("loc", true);
        // Sent straight to the activity's reply messenger; loc true must block keys, and the
        // player view must still be built.
        host.activity.serviceBridge.replyMessenger.send(Message.obtain(null, 16, data));
        host.settle();
        assertEquals(utc, ClockSync.getUtcTime());
        assertTrue(host.activity.keysBlocked);
        assertNotNull(host.activity.playerView);
    }
}
