/*
 * When run, clears the activity's keepServiceOnDestroy flag; ServiceBridge posts it 2000 ms after
 * setting that flag.
 */
package app.playback;

import com.keenvision.player.MainActivity;

public final class ClearFlagRunnable implements Runnable {

    public ClearFlagRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    @Override
    public final void run() {
        activity.keepServiceOnDestroy = false;
    }
}
