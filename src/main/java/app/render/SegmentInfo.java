package app.render;

import ads.AdRequest;
import model.TrackTimeline;
import playback.MediaSource;

/** One occurrence of a playlist item, as the worker hands it to a decoder. */
public final class SegmentInfo {
    public AdRequest request;
    /** Local time the lookup was made for. */
    public long requestTime;
    public MediaSource playlistInfo;
    public int duration;
    /** Playable end in ms from the start, -1 for none. */
    public int offset;
    public boolean preload;
    /** Local time of the item's position 0; it shows from startTime + mediaOffset. */
    public long startTime;
    /** How many ms into the item playback starts. */
    public int mediaOffset;
    public final TrackTimeline.TrackPool trackPool = new TrackTimeline.TrackPool();
}
