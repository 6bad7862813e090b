package app.render;

import android.view.Surface;

import app.layout.FrameSource;
import transition.TransitionSpec;

/**
 * Something the worker shows a segment with: it gets a ring slot and its Surface, loads the
 * segment (setBounds), starts at the segment's time, and is released once its frame has left
 * the screen (setActive). canAccept tells whether it is free for a new segment of a type.
 */
public abstract class Decoder {
    public interface DecoderCallback {
    }

    public interface TrackListener {
    }

    public interface SizeCallback {
        void onVideoSize(int width, int height);
    }

    public abstract boolean isOfType(int type);

    public abstract boolean canAccept(int type);

    public abstract boolean canReuse(SegmentInfo info);

    public abstract String getSourceName();

    public abstract int getDuration();

    public abstract int getPosition();

    public abstract int getSlot();

    public abstract int getSequence();

    public abstract void stop();

    public abstract void start();

    /** Releases what was loaded: true once its frame was retired, false when dropped or trimmed. */
    public abstract void setActive(boolean retired);

    public abstract boolean isSecondary();

    public abstract boolean isReady();

    public abstract void destroy();

    public abstract void requestFrame(FrameSource.FrameRequest request);

    public abstract TransitionSpec getStartTransition();

    public abstract TransitionSpec getEndTransition();

    public abstract int[] getSize();

    public abstract void setCallback(SizeCallback callback);

    public abstract void setFrame(int frame);

    public abstract String getMediaId();

    public abstract void setSurface(int slot, Surface surface);

    public abstract void setBounds(SegmentInfo info, int width, int height);

    public abstract void setTransform(TransitionSpec in, TransitionSpec out);
}
