/*
 * Hosts the player's background service. onCreate builds a handler on the main looper and wraps it
 * in a Messenger, and onBind hands out that Messenger's binder, so messages from bound clients are
 * handled on the main thread. onStartCommand promotes the service to the foreground from API 26,
 * and onDestroy releases the handler. The nested handler launches the activity on request. When a
 * schedule load finishes, it seeds the heartbeat monitor with the schedule's root and posts a
 * starter, and it forwards schedule changes from the monitor as reports.
 */
package com.keenvision.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import app.playback.ConnectionMonitor;
import app.playback.ServiceHandler;
import app.player.ScheduleStarter;
import provider.ContentContract;

import org.json.JSONObject;

/**
 * Background service between the receiver app and the activity. It runs in the foreground once
 * started so and answers the activity through a Messenger.
 */
public class KvPlayerService extends Service {
    private static final String CHANNEL = "player";

    public ServiceHandlerImpl handler;
    public Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new ServiceHandlerImpl(Looper.getMainLooper(), this);
        this.messenger = new Messenger(this.handler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 a service started through startForegroundService must call startForeground,
        // so the channel is created first; creating an existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            startForeground(1, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        this.handler.release();
        super.onDestroy();
    }

    public static final class ServiceHandlerImpl extends ServiceHandler implements ConnectionMonitor.ScheduleListener {
        public ServiceHandlerImpl(Looper looper, KvPlayerService service) {
            super(looper, service);
            // Registers this handler with the monitor built by the base constructor, so schedule
            // changes arrive in onScheduleChanged.
            this.heartbeatLoop.scheduleListener = this;
        }

        /**
         * Starts the activity, carrying the id it registers with.
         */
        @Override
        public void requestSync(Integer dataId) {
            Intent intent = new Intent(this.context, MainActivity.class);
            // Required because the start comes from a service context, which has no task of its
            // own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (dataId != null) {
                intent.putExtra(MainActivity.EXTRA_ID, dataId.intValue());
            }
            this.context.startActivity(intent);
        }

        /**
         * Takes the schedule document of the first row and evaluates it from its root item.
         */
        @Override
        public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
            // Cleared before any early return, so an empty or missing cursor still clears it.
            this.running = false;
            ConnectionMonitor monitor = this.heartbeatLoop;
            if (monitor == null || cursor == null || !cursor.moveToFirst()) {
                return;
            }
            try {
                JSONObject schedule = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(ContentContract.Schedules.JSON)));
                // The monitor is reset before seeding, so itemIds and startTimes hold only the
                // root, paired with a null start time.
                monitor.reset();
                monitor.scheduleJson = schedule;
                monitor.itemIds.add(schedule.getString("id"));
                monitor.startTimes.add(null);
                this.state = 0;
                post(new ScheduleStarter(monitor));
            } catch (Exception ex) {
            }
        }

        @Override
        public void onScheduleChanged(String json, long start, boolean sightly) {
            sendReport(json, start, sightly);
        }
    }
}
