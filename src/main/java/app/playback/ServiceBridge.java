/*
 * Holds the activity's end of a Messenger link to the player service. On connect it stores the
 * service's Messenger and registers with message 2, carrying scheduleDelay, requestId and the
 * reply Messenger; on disconnect it drops the messenger and unbinds. Service messages arrive on a
 * Handler behind replyMessenger and are dispatched by msg.what, updating clock sync, player data,
 * the wake lock, key blocking, certificates and a reconnect watchdog. sendMessage delivers only
 * while bound and connected, and unbind tells the service with message 3 before unbinding.
 */
package app.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import com.keenvision.player.MainActivity;
import com.keenvision.player.MainActivity.PlayerServiceClient;
import com.keenvision.player.MainActivity.ServiceReconnectTask;

import app.player.PlayerView;
import app.util.CertificateStore;
import clock.ClockSync;
import player.Flag;
import player.TimeSnapshot;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client side of the messenger link between the activity and the player service.
 */
public abstract class ServiceBridge {

    /**
     * Held weakly, so the bridge does not keep the activity reachable; the handler drops messages
     * once it is gone.
     */
    public final WeakReference<MainActivity> activityRef;

    public final ServiceConnection connection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBridge bridge = ServiceBridge.this;
            name.getClassName();
            bridge.serviceMessenger = new Messenger(service);
            try {
                // Registers with the service: arg1 is scheduleDelay, arg2 is requestId, and replyTo
                // lets the service answer. It is sent directly, bypassing the bound check in
                // sendMessage. A failure is ignored.
                Message msg = Message.obtain(null, 2, bridge.scheduleDelay, bridge.requestId);
                msg.replyTo = bridge.replyMessenger;
                bridge.serviceMessenger.send(msg);
            } catch (RemoteException rex) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            ServiceBridge bridge = ServiceBridge.this;
            // The messenger is cleared before unbind, so unbind skips sending message 3 to a
            // service that has already gone.
            bridge.serviceMessenger = null;
            bridge.unbind(false, false);
        }
    };

    public ServiceBridge(MainActivity act, int scheduleDelay, int requestId) {
        serviceMessenger = null;
        this.requestId = -1;
        activityRef = new WeakReference<MainActivity>(act);
        this.scheduleDelay = scheduleDelay;
        this.requestId = requestId;
        // The certificate directory is set as a side effect of construction, to a "certs" folder
        // beside the files directory inside the app's data directory.
        File nextDir = new File(act.getFilesDir().getParentFile(), "certs");
        CertificateStore.instance.directory = nextDir.getAbsolutePath();
        // A Handler built with no arguments binds to the current thread's Looper, so the bridge
        // must be constructed on a looper thread such as the UI thread.
        Handler handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                MainActivity activity = activityRef.get();

                if (activity == null) {
                    return;
                }

                switch (msg.what) {
                    // Full state update: the clock is synced from "now", then video and screen
                    // modes are applied, then the player is reloaded.
                    case 0: {
                        Bundle data = (Bundle) msg.obj;
                        Bundle now = data.getBundle("now");
                        syncTimeFrom(ServiceBridge.this, now);

                        // Casting the bridge requires its concrete class to be
                        // MainActivity.PlayerServiceClient; the activity used below comes from
                        // that client.
                        PlayerServiceClient psc = (PlayerServiceClient) ServiceBridge.this;
                        boolean sightly, screenMode;
                        int videoMode;
                        long dataTime;
                        String jsonStr;
                        MainActivity act = psc.getActivity();

                        {
                            // Log the service's start time and the local time
                            long sourceDataTime = data.getLong("start");
                            ClockSync.logTime(sourceDataTime);
                            long testLocalTime = ClockSync.getLocalTime();
                            ClockSync.logTime(testLocalTime);
                        }

                        // Apply mode and state flags from the service
                        videoMode = data.getInt("vm");
                        // On a mode change the current view is unloaded first; Flag.mode is only
                        // updated when a player view exists.
                        if (videoMode != act.videoMode) {
                            act.videoMode = videoMode;
                            PlayerView pv = act.playerView;
                            if (pv != null) {
                                pv.unload();
                                Flag.mode = videoMode;
                            }
                        }
                        screenMode = data.getBoolean("sm");
                        if (screenMode != act.screenMode) {
                            act.screenMode = screenMode;
                            // Switching screen mode off takes the wake lock, while switching it on
                            // keeps any lock already held.
                            if (!screenMode) {
                                act.acquireWakeLock();
                            }
                        }

                        // Update host player data
                        jsonStr = data.getString("data");
                        PlayerView pv = act.playerView;
                        if (pv != null) {
                            dataTime = data.getLong("start");
                            sightly = data.getBoolean("sightly");
                            // Clearing the pending item before loading lets the new data replace
                            // it.
                            pv.pendingItem = null;
                            JSONObject json;
                            // Missing or malformed "data" loads the player with null JSON instead
                            // of failing.
                            if (jsonStr != null) {
                                try {
                                    json = new JSONObject(jsonStr);
                                } catch (JSONException e) {
                                    json = null;
                                }
                            } else {
                                json = null;
                            }
                            pv.data = json;
                            pv.dataTime = dataTime;
                            pv.load(json, dataTime, true, sightly);
                        }
                        break;
                    }

                    case 2: {
                        // For this message, msg.obj is the time Bundle itself rather than one
                        // nested under "now".
                        syncTimeFrom(ServiceBridge.this, (Bundle) msg.obj);
                        break;
                    }

                    case 3: {
                        // A nonzero arg1 keeps the service alive across destroy for 2000 ms and
                        // takes the wake lock. Otherwise the lock is released only when screenMode
                        // is true.
                        if (msg.arg1 != 0) {
                            // ClearFlagRunnable resets this flag 2000 ms later, so the keep-alive
                            // lasts only that long.
                            activity.keepServiceOnDestroy = true;
                            activity.handler.postDelayed(
                                    new ClearFlagRunnable(activity),
                                    2000L);
                            activity.acquireWakeLock();
                        }
                        else if (activity.screenMode) {
                            PowerManager.WakeLock wakeLock = activity.wakeLock;
                            if (wakeLock != null) {
                                try {
                                    // Failures from release are ignored, and the field is cleared
                                    // either way.
                                    wakeLock.release();
                                } catch (Exception ex) {
                                    // Ignore this error
                                }
                            }
                            activity.wakeLock = null;
                        }
                        break;
                    }

                    case 4: {
                        // Any nonzero arg1 blocks keys, and zero unblocks them.
                        activity.keysBlocked = (msg.arg1 != 0);
                        break;
                    }

                    case 5: {
                        Bundle certificates = (Bundle) msg.obj;
                        // Loading locks CertificateStore.class, so it runs one at a time with any
                        // other code that locks on that class.
                        synchronized (CertificateStore.class) {
                            CertificateStore.instance.loadFromBundle(certificates);
                        }
                        break;
                    }

                    case 12: {
                        try {
                            // The request is a JSON string under "j" with an int "scale". A parse
                            // error, a missing key or an exception from the handler all lead to
                            // the error reply.
                            JSONObject request = new JSONObject(((Bundle) msg.obj).getString("j"));
                            activityRef.get().handleScaleRequest(request.getInt("scale"), msg);
                        } catch (Exception e1) {
                            // Reply with the error instead
                            try {
                                JSONObject error = new JSONObject();
                                error.put("message", e1.getMessage());
                                JSONObject reply = new JSONObject();
                                reply.put("err", error);
                                Bundle bundle = new Bundle();
                                bundle.putString("j", reply.toString());
                                // The reply reuses what, arg1 and arg2 so the service can match
                                // it, and carries {"err":{"message":...}} under "j". With
                                // org.json, a null exception message leaves the "message" key out.
                                ServiceBridge.this.sendMessage(Message.obtain(null, msg.what, msg.arg1, msg.arg2, bundle));
                            } catch (Exception e2) {
                            }
                        }
                        break;
                    }

                    case 1: {
                        // Restart the reconnect watchdog
                        Handler uiHandler = activity.handler;
                        // Each such message pushes the reconnect task 60000 ms further out, so it
                        // runs only after a minute without one.
                        ServiceReconnectTask reconnectTask = activity.reconnectTask;
                        uiHandler.removeCallbacks(reconnectTask);
                        uiHandler.postDelayed(reconnectTask, 60000L);
                        break;
                    }

                    case 16: {
                        Bundle settings = (Bundle) msg.obj;
                        // The settings Bundle carries key blocking under "loc", certificates under
                        // "tca" and the time snapshot under "now".
                        activity.keysBlocked = settings.getBoolean("loc");
                        CertificateStore.load(settings.getBundle("tca"));
                        syncTimeFrom(ServiceBridge.this, settings.getBundle("now"));
                        break;
                    }
                }
            }
        };
        replyMessenger = new Messenger(handler);
    }

    /**
     * Wraps the Bundle in a TimeSnapshot and applies it to the shared ClockSync. The old rate is
     * read under the ClockSync lock, and the local time is sampled just before and just after
     * setSnapshot, so both can be logged to show the jump.
     */
    public static void syncTimeFrom(ServiceBridge bridge, Bundle timeData) {
        TimeSnapshot timeSnapshot = new TimeSnapshot(timeData);
        ClockSync clockSync = ClockSync.INSTANCE;

        // Rate before the update
        double oldRate;
        synchronized (clockSync) {
            oldRate = clockSync.rate;
        }

        // Local time before the update
        long localA = ClockSync.getLocalTime();

        // Sync with the snapshot time
        ClockSync.setSnapshot(timeSnapshot);

        // Local time after the update
        long localB = ClockSync.getLocalTime();

        ClockSync.logTime(localA);
        Math.round(oldRate * 1.0E7D);
        ClockSync.logTime(localB);
        Math.round(timeSnapshot.rate * 1.0E7D);
    }

    /**
     * Sent as arg1 of the registration message.
     */
    public final int scheduleDelay;

    /**
     * sendMessage and unbind act only while this is true, and unbind sets it back to false.
     */
    public boolean bound;

    public Messenger serviceMessenger;

    /**
     * Sent as arg2 of the registration message.
     */
    public int requestId;

    public final Messenger replyMessenger;

    public final void sendMessage(Message msg) throws RemoteException {
        // Messages sent while unbound or before connecting are silently dropped; each message that
        // is sent carries replyTo so the service can answer.
        if (bound && serviceMessenger != null) {
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        }
    }

    public final void unbind(boolean exitApp, boolean menuAction) {
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    // Sent while bound is still true, because sendMessage drops anything
                    // afterwards; arg1 and arg2 carry exitApp and menuAction as 1 or 0.
                    sendMessage(Message.obtain(null, 3,
                            exitApp ? 1 : 0, menuAction ? 1 : 0));
                } catch (RemoteException e) {
                }
            }
            Context activity = activityRef.get();
            if (activity != null) {
                // If the activity is gone, unbindService is skipped but the bridge state is still
                // reset.
                activity.unbindService(connection);
            }
            // Because of this reset, a second unbind call does nothing.
            bound = false;

            serviceMessenger = null;
        }
    }
}
