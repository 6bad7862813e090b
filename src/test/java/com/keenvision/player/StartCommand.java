package com.keenvision.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import ads.AdRequest;
import ads.AdView;
import app.banner.BannerLog;
import app.layout.FocusController;
import app.layout.FrameRenderer;
import app.layout.LayoutNode;
import app.layout.PropertyValue;
import app.overlay.ScheduledOverlayView;
import app.player.PlayerView;
import app.render.BaseRenderer;
import app.render.Decoder;
import app.render.GlHost;
import app.render.SegmentInfo;
import app.util.CertificateStore;
import clock.ClockSync;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import overlay.model.ElementNode;

/**
 * Starts the app under Robolectric as Android would and prints what happens, second by second:
 * {@code mvn -B -q test-compile exec:java [-Dkv.option=value ...]}. It plays Android's part where Robolectric does
 * not: the GL thread's calls to each video zone's renderer (GlHost), the creation of each SurfaceView's surface and
 * the destruction of an activity that finished.
 * Options (system properties):
 * <ul>
 * <li>kv.seconds: how long to run (default 330)</li>
 * <li>kv.start: the receiver's local clock at launch, HH:mm:ss or yyyy-MM-ddTHH:mm:ss (default 09:59:50 today)</li>
 * <li>kv.tz: the receiver's time zone (default UTC)</li>
 * <li>kv.schedules: folder of schedule documents served by the provider stand-in (default stubs/example)</li>
 * <li>kv.certs: folder of certificates the receiver sends as "tca" (default the schedules folder's certs)</li>
 * <li>kv.out: folder for screenshots (default target/start)</li>
 * <li>kv.send: receiver commands, "SEC:WHAT[,ARG1[,ARG2]]" separated by ';' (2 time, 10 JSON request, 12 screenshot
 * at scale ARG1, 14 video mode ARG1 / screen mode ARG2, 15 key lock ARG1, 16 settings, 19 resume, 20 postpone
 * rebind, 21 uri enabled ARG1, 22 certificates)</li>
 * <li>kv.request: the body that a JSON request (10) sends (default {})</li>
 * <li>kv.keys: key presses, "SEC:KEY[,KEY...]" separated by ';', KEY a key code of two or more digits (22) or a
 * key name (DPAD_RIGHT, BACK, 1)</li>
 * <li>kv.shots: screenshot requests, "SEC:SCALE" separated by ';'</li>
 * <li>kv.realMs: real milliseconds given to the app's threads per 100 ms of the run (default 20)</li>
 * </ul>
 */
public final class StartCommand {

    /** Called once per second of the run, before the clock moves on. */
    public interface Hook {
        void second(int second, AppHost host);
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w960dp-h540dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Run {
        private final List<Hook> hooks = new ArrayList<Hook>();
        private final UiWatch watch = new UiWatch();

        @Test
        public void run() throws InterruptedException {
            String tz = System.getProperty("kv.tz", "UTC");
            File schedules = new File(System.getProperty("kv.schedules", "stubs/example"));
            AppHost host = new AppHost(schedules);
            host.receiver.zoneId = tz;
            host.receiver.setClock(startTime(System.getProperty("kv.start", "09:59:50"), ZoneId.of(tz)));
            host.receiver.certificates = new File(System.getProperty("kv.certs", new File(schedules, "certs").getPath()));
            host.receiver.screenshots = new File(System.getProperty("kv.out", "target/start"));
            host.receiver.listener = line -> System.out.println(UiWatch.withTimes(line));
            host.receiver.jsonRequest = System.getProperty("kv.request", "{}");
            for (String[] at : entries("kv.send")) {
                int[] v = Arrays.stream((at[1] + ",0,0").split(",")).limit(3).mapToInt(Integer::parseInt).toArray();
                add(at[0], (s, h) -> h.receiver.command(v[0], v[1], v[2]));
            }
            for (String[] at : entries("kv.shots")) {
                add(at[0], (s, h) -> h.receiver.command(12, Integer.parseInt(at[1]), 0));
            }
            for (String[] at : entries("kv.keys")) {
                add(at[0], (s, h) -> pressKeys(h, at[1]));
            }
            int seconds = Integer.parseInt(System.getProperty("kv.seconds", "330"));
            long realMs = Long.parseLong(System.getProperty("kv.realMs", "20"));
            GlHost gl = new GlHost(System.out);
            host.launch();
            watch.check(host);
            for (int s = 0; s <= seconds; s++) {
                for (Hook hook : hooks) {
                    hook.second(s, host);
                }
                for (int tenth = 0; tenth < 10; tenth++) {
                    host.advance(100);
                    if (host.activity != null && !host.activity.isDestroyed()) {
                        gl.step(host.activity.getWindow().getDecorView());
                    }
                    watch.check(host);
                    // Real time for the app's own threads (renderers, captures) to keep up.
                    Thread.sleep(realMs);
                }
            }
        }

        private void add(String second, Hook hook) {
            int at = Integer.parseInt(second.trim());
            hooks.add((s, h) -> {
                if (s == at) {
                    hook.second(s, h);
                }
            });
        }

        private static List<String[]> entries(String option) {
            List<String[]> list = new ArrayList<String[]>();
            for (String entry : System.getProperty(option, "").split(";")) {
                if (entry.contains(":")) {
                    list.add(entry.trim().split(":", 2));
                }
            }
            return list;
        }

        private static long startTime(String text, ZoneId zone) {
            LocalDateTime local = text.contains("T") ? LocalDateTime.parse(text)
                    : LocalDateTime.of(LocalDate.now(zone), LocalTime.parse(text));
            return local.atZone(zone).toInstant().toEpochMilli();
        }

        private void pressKeys(AppHost host, String keys) {
            for (String key : keys.split(",")) {
                key = key.trim();
                int code = key.matches("\\d+") && key.length() > 1 ? Integer.parseInt(key)
                        : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                UiWatch.print("key " + key + " (" + code + ")"
                        + (host.activity.keysBlocked ? " while keys are locked" : ""));
                host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                host.settle();
                watch.check(host);
            }
        }
    }

    /** Prints what the UI shows whenever it changes, and destroys an activity that finished as Android would. */
    static final class UiWatch {
        private MainActivity activity;
        private JSONObject document;
        private Boolean screenOn;
        private Boolean keysLocked;
        private X509TrustManager trust;
        private String pemFiles;
        private String typed = "";
        private int historySize;
        private Object lastTarget;
        private Rect focusRect;
        private ElementNode shownScreen;
        /** What each zone view was last seen showing: an AdView's segment, an overlay's renderer. */
        private final Map<View, Object> shown = new WeakHashMap<View, Object>();
        private final Set<SurfaceHolder> surfaces = Collections.newSetFromMap(new WeakHashMap<SurfaceHolder, Boolean>());

        void check(AppHost host) {
            MainActivity activity = host.activity;
            if (activity != null && activity.isFinishing() && !activity.isDestroyed()) {
                print("activity finished: destroyed");
                host.finishActivity();
            }
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            if (activity != this.activity && this.activity != null) {
                print("activity started again by the service's start request");
            }
            this.activity = activity;
            if (activity.playerView != null && activity.playerView.data != document) {
                document = activity.playerView.data;
                print(document == null ? "no document"
                        : "loads '" + document.optString("id") + "' from " + ClockSync.formatLocal(toUtc(activity.playerView.dataTime), "HH:mm:ss"));
                // A reload of the same kind of screen finishes on a later pass of the main looper.
                host.settle();
            }
            PlayerView pv = activity.playerView;
            LayoutNode screen = pv != null ? pv.currentScreen : null;
            if (screen != null && screen.state != shownScreen && screen.children != null) {
                shownScreen = screen.state;
                print("screen " + screen.state.label);
                for (LayoutNode z : screen.children) {
                    print("  zone " + ElementNode.nameOf(z.state.type) + " '" + z.state.label + "' at "
                            + z.marginLeft + "," + z.marginTop + " " + z.width + "x" + z.height);
                }
            }
            watchViews(activity.getWindow().getDecorView());
            if (pv != null && !pv.customKey.equals(typed)) {
                typed = pv.customKey;
                print(typed.isEmpty() ? "key entry hidden" : "typed '" + typed + "'");
            }
            Object target = pv != null && !pv.history.isEmpty() ? pv.history.get(pv.history.size() - 1) : null;
            if (pv != null && (pv.history.size() != historySize || target != lastTarget)) {
                historySize = pv.history.size();
                lastTarget = target;
                PropertyValue next = (PropertyValue) target;
                print(next == null ? "navigation history cleared"
                        : "navigates: kind " + next.kind + " to " + next.url + (next.path != null ? " in " + next.path : "")
                        + " (history " + historySize + ")");
            }
            Rect focus = FocusController.instance.lastRect;
            if (focus != null && !focus.equals(focusRect)) {
                print("focus outline " + focus.toShortString());
            }
            focusRect = focus;
            boolean on = activity.wakeLock != null && activity.wakeLock.isHeld();
            if (screenOn == null || on != screenOn) {
                screenOn = on;
                print(on ? "screen on (wake lock held)" : "screen off (wake lock released)");
            }
            if (keysLocked == null || activity.keysBlocked != keysLocked) {
                keysLocked = activity.keysBlocked;
                print(keysLocked ? "keys locked" : "keys unlocked");
            }
            if (CertificateStore.instance.trustManager != trust) {
                trust = CertificateStore.instance.trustManager;
                File dir = new File(CertificateStore.instance.directory);
                String[] pems = dir.list() != null ? dir.list() : new String[0];
                Arrays.sort(pems);
                StringBuilder files = new StringBuilder();
                for (String pem : pems) {
                    files.append(pem).append(new File(dir, pem).lastModified());
                }
                print("certificates loaded: " + trust.getAcceptedIssuers().length + " trusted, "
                        + (files.toString().equals(pemFiles) ? ".pem files unchanged"
                        : "files " + Arrays.toString(pems) + " written in " + dir));
                pemFiles = files.toString();
            }
        }

        /**
         * Creates each new surface as Android does (Robolectric never does; GLSurfaceViews are GlHost's), and prints
         * each item a playlist zone starts and each banner an overlay zone builds.
         */
        private void watchViews(View v) {
            if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && v.isAttachedToWindow() && v.getWidth() > 0) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
                if (surfaces.add(holder)) {
                    for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                    holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, v.getWidth(), v.getHeight());
                }
            } else if (v instanceof AdView) {
                AdView zone = (AdView) v;
                Decoder d = zone.player != null && zone.player.playbackThread != null ? zone.player.playbackThread.lastDecoder : null;
                SegmentInfo s = d instanceof BaseRenderer ? ((BaseRenderer) d).source : null;
                if (s != null && shown.put(zone, s) != s) {
                    AdRequest r = s.request;
                    print("zone '" + zone.getElement().state.label + "' starts " + r.id + " (type " + r.type + ") "
                            + (r.type == 1 ? r.url : r.getUri()) + " at " + ClockSync.formatLocal(toUtc(s.startTime + s.mediaOffset), "HH:mm:ss.SSS"));
                }
            } else if (v instanceof ScheduledOverlayView) {
                ScheduledOverlayView zone = (ScheduledOverlayView) v;
                FrameRenderer drawer = zone.controller.thread != null ? zone.controller.thread.drawer : null;
                Object decoder = drawer != null ? drawer.decoder : null;
                if (decoder != null && shown.put(zone, decoder) != decoder) {
                    print(BannerLog.describe(zone.getElement().state.label, drawer));
                }
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    watchViews(((ViewGroup) v).getChildAt(i));
                }
            }
        }

        /** The receiver's line with each proof of play's local time (atm) also shown as a time of day. */
        static String withTimes(String line) {
            Matcher m = Pattern.compile("atm=(\\d{12,})").matcher(line);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(out, m.group() + " (" + ClockSync.formatLocal(toUtc(Long.parseLong(m.group(1))), "HH:mm:ss.SSS") + ")");
            }
            return m.appendTail(out).toString();
        }

        /** Local wall-clock ms back to a UTC instant in the clock's zone, for formatting. */
        private static long toUtc(long local) {
            return local - ClockSync.INSTANCE.timeZone.getOffset(local);
        }

        static void print(String line) {
            System.out.println("[ui       " + ClockSync.formatLocal(ClockSync.getUtcTime(), "HH:mm:ss") + "] " + line);
        }
    }
}
