/*
 * When run, clears the typed custom key, which also hides the entry window.
 * PlayerView.setCustomKey posts it 3 s after each typed digit.
 */
package app.player;

import com.keenvision.player.PlayerEventHandler;

public final class KeyHideRunnable implements Runnable {
    public final PlayerView player; // outer

    @Override
    public final void run() {
        this.player.clearCustomKey();
    }

    public KeyHideRunnable(PlayerEventHandler eventHandler) {
        this.player = eventHandler;
    }
}
