package app.render;

import android.content.Context;

import app.util.DeferredHandlerThread;

import org.json.JSONException;
import org.json.JSONObject;

/** Loads a zone's playlist into the worker's PlaylistBuilder; no schedule means nothing to play. */
public final class PlayRequest extends DeferredHandlerThread.ThreadTask {
    public final Context context;
    public final long start;
    public final String name;
    public final JSONObject schedule;

    public PlayRequest(Context context, long start, String name, JSONObject schedule) {
        this.context = context;
        this.start = start;
        this.name = name;
        this.schedule = schedule;
    }

    @Override
    public final void onExecute(DeferredHandlerThread thread) {
        VideoSurfaceView.PlaybackThread playbackThread = (VideoSurfaceView.PlaybackThread) thread;
        if (schedule == null) {
            playbackThread.playlistBuilder.playlist = null;
            playbackThread.playlistBuilder.loaded = true;
            return;
        }
        try {
            playbackThread.playlistBuilder.loadPlaylist(context, start, name, schedule);
        } catch (JSONException | RuntimeException e) {
            // A document the builder cannot read leaves the previous playlist playing.
        }
    }
}
