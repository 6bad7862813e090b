package com.keenvision.player;

import android.graphics.Rect;
import android.view.KeyEvent;

import app.layout.FocusController;
import app.layout.PropertyValue;
import app.player.PlayerView;
import app.util.CertificateStore;
import clock.ClockSync;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/**
 * Starts the app under Robolectric as Android would and prints what happens, second by second:
 * {@code mvn -B -q test-compile exec:java [-Dkv.option=value ...]}. Options (system properties):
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
            host.receiver.listener = line -> System.out.println(line);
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
            host.launch();
            watch.check(host);
            for (int s = 0; s <= seconds; s++) {
                for (Hook hook : hooks) {
                    hook.second(s, host);
                }
                for (int tenth = 0; tenth < 10; tenth++) {
                    host.advance(100);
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

        private static void pressKeys(AppHost host, String keys) {
            for (String key : keys.split(",")) {
                key = key.trim();
                int code = key.matches("\\d+") && key.length() > 1 ? Integer.parseInt(key)
                        : KeyEvent.keyCodeFromString("KEYCODE_" + key);
                UiWatch.print("key " + key + " (" + code + ")"
                        + (host.activity.keysBlocked ? " while keys are locked" : ""));
                host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                host.settle();
            }
        }
    }

    /** Prints what the UI shows whenever it changes. */
    static final class UiWatch {
        private JSONObject document;
        private Boolean screenOn;
        private Boolean keysLocked;
        private X509TrustManager trust;
        private String pemFiles;
        private String typed = "";
        private int historySize;
        private Object lastTarget;
        private Rect focusRect;

        void check(AppHost host) {
            MainActivity activity = host.activity;
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            if (activity.playerView != null && activity.playerView.data != document) {
                document = activity.playerView.data;
                print(document == null ? "no document"
                        : "loads '" + document.optString("id") + "' from " + ClockSync.formatLocal(toUtc(activity.playerView.dataTime), "HH:mm:ss"));
            }
            PlayerView pv = activity.playerView;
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

        /** Local wall-clock ms back to a UTC instant in the clock's zone, for formatting. */
        private static long toUtc(long local) {
            return local - ClockSync.INSTANCE.timeZone.getOffset(local);
        }

        static void print(String line) {
            System.out.println("[ui       " + ClockSync.formatLocal(ClockSync.getUtcTime(), "HH:mm:ss") + "] " + line);
        }
    }
}
