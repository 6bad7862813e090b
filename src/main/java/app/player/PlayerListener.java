package app.player;

import app.layout.FrameSource;

import com.keenvision.player.PlayerEventHandler;

/**
 * Installed by the PlayerView constructor as FrameSource's static listener.
 */
public final class PlayerListener implements FrameSource.Listener {
    public final PlayerView player;

    public PlayerListener(PlayerEventHandler eventHandler) {
        this.player = eventHandler;
    }

}
