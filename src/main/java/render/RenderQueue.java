package render;

import app.render.Decoder;

public final class RenderQueue {
    public static final class Item {
        /** Hears about a decoder's track set; installed through VideoPlayer.setTrackListener. */
        public interface TrackSetListener extends Decoder.TrackListener {
        }
    }
}
