/*
 * Runs on the owner's thread, so the size fields and the callback are only touched there.
 */
package video;

import app.render.Decoder;

/** Hands the video size the player learned to its VideoPlayer, on the owner's thread. */
public final class VideoSizeEvent implements Runnable {
    public final VideoPlayer.PlayerThread thread;
    public final int width, height;

    public VideoSizeEvent(VideoPlayer.PlayerThread thread, int width, int height) {
        this.thread = thread;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // The player is held weakly; once it has been collected, the event does nothing.
        VideoPlayer player = thread.playerRef.get();
        if (player == null)
            return;
        // Both sizes are stored before the callback runs, so the callback already sees them on the
        // player.
        player.videoWidth = width;
        player.videoHeight = height;
        Decoder.SizeCallback callback = player.sizeCallback;
        if (callback != null)
            callback.onVideoSize(width, height);
    }
}
