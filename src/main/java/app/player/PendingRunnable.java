/*
 * Navigates to the player's pending idle target.
 */
package app.player;

import app.layout.PropertyValue;

import com.keenvision.player.PlayerEventHandler;

public final class PendingRunnable implements Runnable {
    public final PlayerView player; // outer

    @Override
    public final void run() {
        PlayerView view = this.player;
        // The field is cleared before navigate runs. The load that follows therefore sees no
        // pending item and does not post this runnable again for the same target.
        PropertyValue pendingItem = view.pendingItem;
        view.pendingItem = null;
        PlayerView.navigate(view, pendingItem);
    }

    public PendingRunnable(PlayerEventHandler eventHandler) {
        this.player = eventHandler;
    }
}
