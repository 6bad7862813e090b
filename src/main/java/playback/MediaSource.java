package playback;

import android.content.Context;

import ads.AdRequest;
import ads.AdSettings;
import ads.PlaylistBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A playlist: AdRequests and nested MediaSources played end to end, each for its getDuration().
 * The root loops from startTime. A nested playlist with a delay takes delay ms in its parent,
 * looping its children within that slot and cutting the one that runs past its end. An endless
 * item (Integer.MAX_VALUE) ends the timeline, or its slot. Requests and playlists are shared
 * between occurrences, so a lookup keeps everything about one occurrence in the BuildState it
 * returns.
 */
public final class MediaSource {
	public static final long ENDLESS = Long.MAX_VALUE;

	/** Local ms the root's timeline starts from. */
	public long startTime = 0L;
	/** Set when startTime changes. */
	public boolean dirty = false;
	public WeakReference<MediaSource> owner = null;
	public AdSettings settings = null;
	public int offset = 0;
	public ArrayList<Object> children = new ArrayList<>();
	/** Slot length in the parent, ms; 0 means the children's own length. */
	public long delay = 0L;

	public MediaSource (Context context) {
	}

	/**
	 * The segment playing at time, or, when time falls where nothing plays, the next one to start.
	 * Boundaries are half-open: at exactly start + duration the next segment is returned. Null
	 * when the timeline holds nothing to play. The answer depends on time only, so a fresh lookup
	 * and a following one give the same result.
	 */
	public PlaylistBuilder.BuildState findSegment (long time, boolean fresh) {
		long slot = getLength();
		if (slot == 0) {
			return null;
		}
		if (slot == ENDLESS) {
			return locate(Math.max(0L, time - startTime), startTime);
		}
		long cycleStart = startTime + Math.floorDiv(time - startTime, slot) * slot;
		PlaylistBuilder.BuildState found = locate(time - cycleStart, cycleStart);
		if (found == null) {
			found = locate(0L, cycleStart + slot);
		}
		return found;
	}

	/** Length of this playlist's slot in its parent. */
	public long getLength () {
		return delay > 0 ? delay : getSpan();
	}

	/** The children end to end, or ENDLESS when one of them plays without end. */
	public long getSpan () {
		long span = 0L;
		for (Object child : children) {
			long length = lengthOf(child);
			if (length == ENDLESS) {
				return ENDLESS;
			}
			span += length;
		}
		return span;
	}

	private static long lengthOf (Object child) {
		if (child instanceof MediaSource) {
			return ((MediaSource) child).getLength();
		}
		int duration = ((AdRequest) child).getDuration();
		return duration == Integer.MAX_VALUE ? ENDLESS : Math.max(0, duration);
	}

	/**
	 * The first occurrence in this playlist's slot, which starts at local time at, that covers pos
	 * (ms into the slot) or starts after it; null when none starts before the slot ends.
	 */
	private PlaylistBuilder.BuildState locate (long pos, long at) {
		long slot = getLength();
		long span = getSpan();
		if (span == 0) {
			return null;
		}
		// Whole passes of the children before pos are skipped; only a slot longer than its
		// children has more than one.
		long p = span == ENDLESS ? 0L : pos / span * span;
		while (p < slot) {
			for (Object child : children) {
				if (p >= slot) {
					return null;
				}
				long length = lengthOf(child);
				if (length == 0 || (length != ENDLESS && pos - p >= length)) {
					p += length;
					continue;
				}
				PlaylistBuilder.BuildState found;
				if (child instanceof MediaSource) {
					found = ((MediaSource) child).locate(Math.max(0L, pos - p), at + p);
				} else {
					found = new PlaylistBuilder.BuildState();
					found.time = at + p;
					found.segment = (AdRequest) child;
					found.playlistInfo = this;
				}
				if (found != null) {
					return slot == ENDLESS ? found : cut(found, at + slot);
				}
				if (length == ENDLESS) {
					return null;
				}
				p += length;
			}
		}
		return null;
	}

	/**
	 * Null when found starts at or after end; a segment running past end is given a copy of its
	 * request that ends there, since the request itself is shared.
	 */
	private static PlaylistBuilder.BuildState cut (PlaylistBuilder.BuildState found, long end) {
		if (found.time >= end) {
			return null;
		}
		int duration = found.segment.getDuration();
		if (duration == Integer.MAX_VALUE || found.time + duration > end) {
			AdRequest copy = found.segment.clone();
			copy.duration = (int) (end - found.time);
			found.segment = copy;
		}
		return found;
	}
}
