/*
 * Runs the player's single activity. onCreate installs the global status and notifier objects,
 * adds the player view, checks the device model and takes a wake lock. It then starts the service
 * and binds to it through a bridge carrying the schedule delay and launch id. A watchdog on the
 * main handler rebinds after 60 s unless pushed back. Keys go to the player with the focused
 * frame's properties merged in, and screenshot requests are drawn and compressed on a worker.
 * onDestroy undoes the binding, player, wake lock and instance count in that order.
 */
package com.keenvision.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.layout.FrameSource;
import app.layout.LayoutNode;
import app.layout.PropertyMap;
import app.layout.TaskRunner;
import app.playback.ApiCompat;
import app.playback.ServiceBridge;
import app.player.BitmapCompressTask;
import app.player.PlayerView;
import app.util.ModelChecker;
import player.Flag;
import status.AppStatus;
import status.EmptyFeature;

import org.json.JSONArray;

/**
 * The player's only screen. It starts and binds KvPlayerService, hosts the player view in
 * @id/mainlayout and passes remote-control keys to it.
 */
public class MainActivity extends Activity implements ModelChecker.ModelCheckCallback {
    /**
     * Extra of the launch intent holding the id the service asked for; it goes back as arg2 of
     * the registration.
     */
    public static final String EXTRA_ID = "id";

    /**
     * Incremented in onCreate and decremented in onDestroy, so it counts activities created but
     * not yet destroyed.
     */
    public static int instanceCount = 0;

    public int videoMode = Flag.mode;
    public boolean screenMode = false;
    public boolean keepServiceOnDestroy = false;
    /**
     * While true, onKeyDown skips the player and passes every key to the default handling.
     */
    public boolean keysBlocked = false;
    public Handler handler;
    public PowerManager.WakeLock wakeLock = null;
    public PlayerView playerView;
    public ServiceBridge serviceBridge;
    public ServiceReconnectTask reconnectTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceCount++;
        this.handler = new Handler(Looper.getMainLooper());
        // These statics are replaced on each onCreate, so they refer to the most recently created
        // activity.
        AppStatus.INSTANCE = new AppStatusImpl(this);
        EmptyFeature.INSTANCE = new ServiceNotifierImpl(this);
        setContentView(R.layout.activity_main);
        this.playerView = new PlayerEventHandler(this);
        ((FrameLayout) findViewById(R.id.mainlayout)).addView(this.playerView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ModelChecker.instance = new ModelChecker();
        ModelChecker.instance.isUnsupportedModel(this);
        acquireWakeLock();
        Intent service = new Intent(this, KvPlayerService.class);
        // API 26 and later go through the compat helper, which pairs with the startForeground call
        // in the service's onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.startForegroundServiceFromActivity(this, service);
        } else {
            startService(service);
        }
        this.serviceBridge = new PlayerServiceClient(this, this.playerView.getSetScheduleDelay(),
                getIntent().getIntExtra(EXTRA_ID, -1));
        this.reconnectTask = new ServiceReconnectTask(this);
        bindPlayerService();
    }

    /**
     * Binds the bridge to the service and arms the reconnect watchdog, which each heartbeat pushes
     * back.
     */
    public final void bindPlayerService() {
        ServiceBridge bridge = this.serviceBridge;
        // bound records whether bindService accepted the request.
        bridge.bound = bindService(new Intent(this, KvPlayerService.class), bridge.connection, Context.BIND_AUTO_CREATE);
        // Removing before posting keeps at most one pending watchdog, and each call restarts its
        // 60 s countdown.
        this.handler.removeCallbacks(this.reconnectTask);
        this.handler.postDelayed(this.reconnectTask, 60000L);
    }

    /**
     * Keeps the screen on and bright; a lock already held stays.
     */
    public void acquireWakeLock() {
        if (this.wakeLock == null) {
            PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and
            // ACQUIRE_CAUSES_WAKEUP turns it on when the lock is taken.
            this.wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    getPackageName() + ".UI");
        }
        if (!this.wakeLock.isHeld()) {
            // Acquired without a timeout, so it is held until onDestroy releases it.
            this.wakeLock.acquire();
        }
    }

    /**
     * Draws every zone of the current screen into one bitmap reduced by 2^(scale-1); the
     * compressed picture goes back through PlayerView.onDataReady.
     */
    public void handleScaleRequest(int scale, Message msg) throws Exception {
        PlayerView pv = this.playerView;
        View root = getWindow().getDecorView();
        // Each side is shifted right by scale-1. For a 1920x1080 window, scale 1 keeps 1920x1080,
        // scale 2 gives 960x540 and scale 3 gives 480x270.
        int shift = scale - 1;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() >> shift, root.getHeight() >> shift, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        JSONArray zones = new JSONArray();
        TaskRunner runner = new TaskRunner();
        LayoutNode screen = pv.currentScreen;
        if (screen != null) {
            screen.draw(runner, canvas, zones, scale);
        }
        // One worker runs the tasks in order, so the picture is compressed after every zone drew.
        runner.executor.submit(new BitmapCompressTask(pv, bitmap, zones, Message.obtain(msg)));
        // shutdown lets the queued tasks finish, then ends the worker thread.
        runner.executor.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PlayerView pv = this.playerView;
        if (!this.keysBlocked && pv != null) {
            PropertyMap keys = pv.mediaMap;
            FrameSource focused = FrameSource.current;
            // Without a focused source, or when it yields no frame, the player's media map is used
            // alone.
            FrameSource.FrameRequest frame = focused != null ? focused.obtainFrame(false) : null;
            if (frame != null) {
                keys = PropertyMap.mergeMaps(frame.properties, keys, false);
            }
            // getUnicodeChar gives 0 for keys without a character. Keys the player does not handle
            // fall through to the default handling.
            if (keys != null && pv.handleKey(keyCode, (char) event.getUnicodeChar(), keys)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Removing the watchdog first keeps it from rebinding for a destroyed activity.
        this.handler.removeCallbacks(this.reconnectTask);
        if (this.serviceBridge != null) {
            this.serviceBridge.unbind(this.keepServiceOnDestroy, false);
        }
        if (this.playerView != null) {
            this.playerView.unload();
        }
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.wakeLock = null;
        instanceCount--;
        super.onDestroy();
    }

    /**
     * The bridge this activity binds with: arg1 of its registration is the schedule delay, arg2
     * the id of the launch request or -1.
     */
    public static final class PlayerServiceClient extends ServiceBridge {
        public PlayerServiceClient(MainActivity act, int scheduleDelay, int requestId) {
            super(act, scheduleDelay, requestId);
        }

        public final MainActivity getActivity() {
            return this.activityRef.get();
        }
    }

    /**
     * Runs when no heartbeat came for 60 s: drops the link and binds again.
     */
    public static final class ServiceReconnectTask implements Runnable {
        public final MainActivity activity;

        public ServiceReconnectTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Unbinding first avoids holding two bindings. bindPlayerService then posts this task
            // again for another 60 s, so it repeats while no heartbeat pushes it back.
            this.activity.serviceBridge.unbind(true, false);
            this.activity.bindPlayerService();
        }
    }

    public static final class AppStatusImpl extends AppStatus {
        public final MainActivity activity;

        public AppStatusImpl(MainActivity activity) {
            this.activity = activity;
        }

        public final MainActivity getActivity() {
            return this.activity;
        }
    }

    public static final class ServiceNotifierImpl extends EmptyFeature {
        public final MainActivity activity;

        public ServiceNotifierImpl(MainActivity activity) {
            this.activity = activity;
        }

        public final MainActivity getActivity() {
            return this.activity;
        }
    }
}
