package com.keenvision.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.keenvision.kvconnect.KvReceiverService;
import com.keenvision.kvconnect.ScheduleProvider;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the app under Robolectric: the receiver stand-in bound under its component, the
 * provider stand-in under its authority, KvPlayerService created for the activity's bind and started by its
 * start request, and activities launched by the service's start requests.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final KvReceiverService receiver;
    public final Intent serviceIntent;
    public ServiceController<KvPlayerService> serviceController;
    public KvPlayerService service;
    public ActivityController<MainActivity> activityController;
    public MainActivity activity;

    public AppHost(File schedules) {
        // Loaders query on the calling thread, so a load completes within the step that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScheduleProvider.folder = schedules;
        Robolectric.setupContentProvider(ScheduleProvider.class, ScheduleProvider.AUTHORITY);
        // As on a device, unbinding does not report the service as disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        receiver = Robolectric.buildService(KvReceiverService.class).create().get();
        ComponentName cn = KvReceiverService.COMPONENT;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn,
                receiver.onBind(null));
        serviceIntent = new Intent(app, KvPlayerService.class);
    }

    /** Creates the player service (as its first bind would) without an activity. */
    public KvPlayerService createService() {
        if (service == null) {
            serviceController = Robolectric.buildService(KvPlayerService.class, serviceIntent).create();
            service = serviceController.get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                    new ComponentName(app, KvPlayerService.class), service.onBind(serviceIntent));
        }
        return service;
    }

    /** Launches MainActivity as the launcher would, then lets the queued work run. */
    public MainActivity launch() {
        launch(new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        return activity;
    }

    private void launch(Intent intent) {
        createService();
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = activityController.get();
        settle();
    }

    /** Runs what is due now, and delivers the start requests made meanwhile. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!deliverStarts()) {
                return;
            }
        }
    }

    /** Advances the clock by ms in steps of at most stepMs, running what falls due. */
    public void advance(long ms, long stepMs) {
        while (ms > 0) {
            long step = Math.min(ms, stepMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
            ms -= step;
        }
    }

    public void advance(long ms) {
        advance(ms, 100);
    }

    private boolean deliverStarts() {
        boolean any = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            if (started.getComponent() != null
                    && KvPlayerService.class.getName().equals(started.getComponent().getClassName())) {
                createService();
                serviceController.startCommand(0, 1);
            }
        }
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            if (started.getComponent() != null
                    && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                if (activity == null || activity.isDestroyed()) {
                    activityController = Robolectric.buildActivity(MainActivity.class, started).setup();
                    activity = activityController.get();
                } else {
                    activityController.newIntent(started);
                }
            }
        }
        return any;
    }

    /** Destroys the activity as the system would after finish(). */
    public void finishActivity() {
        activityController.pause().stop().destroy();
        settle();
    }
}
