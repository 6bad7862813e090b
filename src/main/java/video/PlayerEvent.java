package video;

import android.util.Log;

/** Posted to the owner's thread when the player opened its media (20001) or reopened it (20002). */
public final class PlayerEvent implements Runnable {
    public final VideoPlayer.PlayerThread thread;
    public final int code;

    public PlayerEvent(VideoPlayer.PlayerThread thread, int code) {
        this.thread = thread;
        this.code = code;
    }

    @Override
    public void run() {
        Log.d("VideoPlayer", (code == 20002 ? "reopened " : "opened ") + (thread.uri != null ? thread.uri : thread.url));
    }
}
