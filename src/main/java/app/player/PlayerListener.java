package app.player;

import app.layout.FrameRenderer2;

import com.keenvision.player.PlayerEventHandler;

/**
 * Installed by the PlayerView constructor as FrameRenderer2's static listener.
 */
public final class PlayerListener implements FrameRenderer2.Listener {
    public final PlayerView player;

    public PlayerListener(PlayerEventHandler eventHandler) {
        this.player = eventHandler;
    }

}
