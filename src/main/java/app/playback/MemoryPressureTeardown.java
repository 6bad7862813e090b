/*
 * Tears down the player when run. It drops the player view and empties the shared view pool,
 * clears the main layout, and moves the app status to state 100. It then shows an "Out of memory!"
 * toast from a new looper thread and sends message 13 to the player service through the activity's
 * bridge. Views are released first, before any status change or message.
 */
package app.playback;

import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.layout.FrameSource;
import app.layout.ViewPool;
import app.layout.ViewPool.PooledView;
import app.player.PlayerView;

import com.keenvision.player.MainActivity;
import com.keenvision.player.MainActivity.AppStatusImpl;
import com.keenvision.player.MainActivity.ServiceNotifierImpl;
import com.keenvision.player.NoOpRunnable;
import com.keenvision.player.PlayerEventHandler;
import com.keenvision.player.R;

import status.AppStatus;
import status.EmptyFeature;

import java.util.ArrayList;

public final class MemoryPressureTeardown implements Runnable {

    public MemoryPressureTeardown(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void run() {
        release();
        AppStatus status = AppStatus.INSTANCE;
        // Only the first switch to state 100 posts the runnable to the UI thread; later runs skip
        // it.
        if (status.state != 100) {
            status.state = 100;
            AppStatusImpl statusImpl = (AppStatusImpl) status;
            statusImpl.getActivity().runOnUiThread(new NoOpRunnable());
        }
        (new Thread() {
            @Override
            public final void run() {
                // Toast needs a Looper on the thread that creates it, so this thread prepares one,
                // and loop() then blocks it while the looper runs.
                Looper.prepare();
                Toast.makeText(activity, "Out of memory!",
                        Toast.LENGTH_LONG).show();
                Looper.loop();
                return;
            }
        }).start();
        // The message goes through sendMessage, which drops it while the bridge is unbound; a null
        // bridge or a RemoteException also leaves it unsent.
        ServiceNotifierImpl notifier = (ServiceNotifierImpl) EmptyFeature.INSTANCE;
        Message message = Message.obtain(null, 13);
        ServiceBridge bridge = notifier.getActivity().serviceBridge;
        if (bridge != null) {
            try {
                bridge.sendMessage(message);
            } catch (RemoteException e) {
            }
        }
    }

    private void release() {
        PlayerView pv = activity.playerView;
        // With no player view, the pool is left alone and only the layout and the field are
        // cleared.
        if (null != pv) {
            pv.unload();
            ((PlayerEventHandler) pv).listener = null;
            pv.data = null;
            ((PlayerEventHandler) pv).owner = null;
            FrameSource.current = null;
            ViewPool pool = ViewPool.instance;
            // Both lists are emptied under the pool's lock, so other code that locks on the pool
            // never sees a half-cleared pool.
            synchronized (pool) {
                ArrayList<PooledView> pooled = pool.pooled;
                // Each entry's view slots and owner are nulled before the list is cleared, so an
                // entry still referenced elsewhere holds no views.
                for (int i = 0; i < pooled.size(); i++) {
                    PooledView entry = pooled.get(i);
                    View[] views = entry.views;
                    for (int j = 0; j < views.length; j++) {
                        views[j] = null;
                    }
                    entry.owner = null;
                }
                pooled.clear();
                ArrayList<PooledView> active = pool.active;
                for (int i = 0; i < active.size(); i++) {
                    PooledView entry = active.get(i);
                    View[] views = entry.views;
                    for (int j = 0; j < views.length; j++) {
                        views[j] = null;
                    }
                    entry.owner = null;
                }
                active.clear();
                // The pool is left unpaused for whatever uses it next.
                pool.paused = false;
            }
        }
        ((FrameLayout) activity.findViewById(R.id.mainlayout))
                .removeAllViews();
        // The layout is emptied even when there was no player view, and the field is then nulled
        // so later checks see no player.
        activity.playerView = null;
    }
}
