/*
 * Forwards the bundle passed to a finished VideoSurfaceView callback to the player's
 * onStateRestored. PlayerView.load installs it as each newly built screen's listener.
 */
package app.player;

import android.os.Bundle;

import app.render.VideoSurfaceView;

import com.keenvision.player.PlayerEventHandler;

public final class BundleListener implements VideoSurfaceView.DoneListener {
    public final PlayerView player; // outer

    @Override
    public final void onDone(Bundle bundle) {
        this.player.onStateRestored(bundle);
    }

    public BundleListener(PlayerEventHandler eventHandler) {
        this.player = eventHandler;
    }
}
