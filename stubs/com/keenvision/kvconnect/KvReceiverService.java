/*
 * Stand-in for the receiver app's bound service com.keenvision.receiver/com.keenvision.kvconnect.KvReceiverService
 * (another app, not available here). It speaks the receiver's side of the Messenger protocol with the player's
 * KvPlayerService: it answers a registration (2) with its settings and clock (16), logs every message it gets, saves
 * screenshots, and sends the receiver commands when told to.
 */
package com.keenvision.kvconnect;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class KvReceiverService extends Service {
    public static final ComponentName COMPONENT =
            new ComponentName("com.keenvision.receiver", "com.keenvision.kvconnect.KvReceiverService");

    /** One message as it arrived. */
    public static final class Entry {
        public final int what;
        public final int arg1;
        public final int arg2;
        public final Bundle data;

        Entry(int what, int arg1, int arg2, Bundle data) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.data = data;
        }
    }

    public interface LogListener {
        void onLog(String line);
    }

    // Settings sent with 16 and the commands.
    public boolean keyLock = false;
    public boolean uriEnabled = true;
    public File certificates;
    public File screenshots;
    /** The receiver's clock shows wallTime at elapsed time clockRef and then runs with elapsed time. */
    public long wallTime = System.currentTimeMillis();
    public long clockRef = SystemClock.elapsedRealtime();
    public double rate = 0.0;
    public String zoneId = TimeZone.getDefault().getID();
    /** Body of a JSON request (10). */
    public String jsonRequest = "{}";

    public final List<Entry> received = new ArrayList<Entry>();
    public LogListener listener;
    /** The player's messenger, from its registration. */
    public Messenger player;
    public int requests = 0;
    public int screenshotCount = 0;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };
    public final Messenger messenger = new Messenger(handler);

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Sets the receiver's clock to utcTime now. */
    public void setClock(long utcTime) {
        this.wallTime = utcTime;
        this.clockRef = SystemClock.elapsedRealtime();
    }

    public long utcTime() {
        return wallTime + (SystemClock.elapsedRealtime() - clockRef);
    }

    /** Time snapshot of this clock: corrected UTC = elapsed + round(k * (elapsed - b)) + o. */
    public Bundle timeSnapshot() {
        long elapsed = SystemClock.elapsedRealtime();
        Bundle now = new Bundle();
        now.putLong("o", utcTime() - elapsed);
        now.putLong("b", elapsed);
        now.putDouble("k", rate);
        now.putString("t", zoneId);
        return now;
    }

    /** Certificates of the folder as alias (file name) to DER bytes; PEM files are decoded. */
    public Bundle certificateBundle() {
        Bundle tca = new Bundle();
        File[] files = certificates != null ? certificates.listFiles() : null;
        if (files == null) {
            return tca;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String text = new String(bytes, StandardCharsets.US_ASCII);
                int begin = text.indexOf("-----BEGIN CERTIFICATE-----");
                if (begin >= 0) {
                    int from = begin + "-----BEGIN CERTIFICATE-----".length();
                    bytes = Base64.getMimeDecoder().decode(text.substring(from, text.indexOf("-----END", from)));
                }
                tca.putByteArray(file.getName(), bytes);
            } catch (Exception ex) {
                write("cannot read certificate " + file + ": " + ex);
            }
        }
        return tca;
    }

    public Bundle settings() {
        Bundle data = timeSnapshot();
        data.putBoolean("loc", keyLock);
        data.putBoolean("uri", uriEnabled);
        data.putBundle("tca", certificateBundle());
        return data;
    }

    /**
     * Sends a receiver command built from the settings and the arguments: 2 time, 10 JSON request, 12 screenshot
     * at scale arg1, 14 modes (arg1 video mode, arg2 screen mode), 15 key lock arg1, 16 settings, 19 resume,
     * 20 postpone rebind, 21 uri enabled arg1, 22 certificates.
     */
    public void command(int what, int arg1, int arg2) {
        Bundle data = null;
        switch (what) {
            case 2:
                data = timeSnapshot();
                break;
            case 10:
            case 12:
                arg1 = what == 12 ? arg1 : 0;
                data = new Bundle();
                try {
                    data.putString("j", what == 12 ? new JSONObject().put("scale", arg1).toString() : jsonRequest);
                } catch (Exception ex) {
                }
                send(Message.obtain(null, what, ++requests, arg1, data));
                return;
            case 15:
                keyLock = arg1 != 0;
                break;
            case 16:
                data = settings();
                break;
            case 21:
                uriEnabled = arg1 != 0;
                break;
            case 22:
                data = certificateBundle();
                break;
        }
        send(Message.obtain(null, what, arg1, arg2, data));
    }

    public void send(Message message) {
        write("-> " + describe(message.what, message.arg1, message.arg2, (Bundle) message.obj));
        if (player == null) {
            write("   (no player registered)");
            return;
        }
        try {
            player.send(message);
        } catch (Exception ex) {
            write("   send failed: " + ex);
        }
    }

    public void onMessage(Message msg) {
        Bundle data = msg.obj instanceof Bundle ? (Bundle) msg.obj : msg.peekData();
        received.add(new Entry(msg.what, msg.arg1, msg.arg2, data));
        write("<- " + describe(msg.what, msg.arg1, msg.arg2, data));
        switch (msg.what) {
            case 2:
                player = msg.replyTo;
                command(16, 0, 0);
                break;
            case 12:
                if (data != null && data.getByteArray("jpeg") != null) {
                    saveScreenshot(data.getByteArray("jpeg"));
                }
                break;
        }
    }

    private void saveScreenshot(byte[] jpeg) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        String size = bounds.outWidth + "x" + bounds.outHeight;
        if (screenshots == null) {
            write("   screenshot " + size);
            return;
        }
        File file = new File(screenshots, "screenshot-" + (++screenshotCount) + ".jpg");
        try {
            screenshots.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            write("   screenshot " + size + " saved to " + file);
        } catch (Exception ex) {
            write("   screenshot " + size + " not saved: " + ex);
        }
    }

    public static String describe(int what, int arg1, int arg2, Bundle data) {
        StringBuilder text = new StringBuilder();
        text.append(what).append(" (").append(arg1).append(", ").append(arg2).append(")");
        if (data != null && !data.isEmpty()) {
            text.append(" ").append(describe(data));
        }
        return text.toString();
    }

    public static String describe(Bundle data) {
        StringBuilder text = new StringBuilder("{");
        ArrayList<String> keys = new ArrayList<String>(data.keySet());
        java.util.Collections.sort(keys);
        for (String key : keys) {
            Object value = data.get(key);
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append("=");
            if (value instanceof byte[]) {
                text.append(((byte[]) value).length).append(" bytes");
            } else if (value instanceof Bundle) {
                text.append(describe((Bundle) value));
            } else {
                text.append(value);
            }
        }
        return text.append("}").toString();
    }

    private void write(String line) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(zoneId));
        String stamped = "[receiver " + format.format(new Date(utcTime())) + "] " + line;
        if (listener != null) {
            listener.onLog(stamped);
        }
    }
}
