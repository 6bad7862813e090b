package app.render;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.Surface;

import transition.TransitionSpec;

/**
 * What every decoder keeps: the loaded segment (source), its ring slot (sourceIndex), its
 * playable end (position), the frame counter it was queued with, and its transitions. A decoder
 * is free again once active is cleared.
 */
public abstract class BaseRenderer extends Decoder {
    public SegmentInfo source;
    public int sourceIndex = -1;
    public int position;
    public boolean active;
    /** Set by setActive until the next segment is loaded, so a decoder is released once. */
    public boolean released;
    public int mediaOffset;
    public int sequence;
    public int viewWidth, viewHeight;
    public TransitionSpec startTransition, endTransition;
    public SizeCallback sizeCallback;

    public void onMediaChanged(SegmentInfo info) {
        source = info;
        position = info.offset;
        mediaOffset = info.mediaOffset;
        sequence = 0;
        sizeCallback = null;
        released = false;
        active = true;
    }

    /** Fills the surface with one colour (0 clears it). */
    public static void clearSurface(int argb, Surface surface) {
        try {
            Canvas c = surface.lockCanvas(null);
            try {
                c.drawColor(argb, PorterDuff.Mode.SRC);
            } finally {
                surface.unlockCanvasAndPost(c);
            }
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public boolean canAccept(int type) {
        return isOfType(type) && !active;
    }

    @Override
    public String getSourceName() {
        SegmentInfo s = source;
        return s != null ? s.request.id : null;
    }

    @Override
    public String getMediaId() {
        return getSourceName();
    }

    @Override
    public int getDuration() {
        SegmentInfo s = source;
        return s != null ? s.duration : 0;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getSlot() {
        return sourceIndex;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    @Override
    public void setFrame(int frame) {
        sequence = frame;
    }

    @Override
    public boolean isReady() {
        return active && !released;
    }

    @Override
    public TransitionSpec getStartTransition() {
        return startTransition;
    }

    @Override
    public TransitionSpec getEndTransition() {
        return endTransition;
    }

    @Override
    public void setTransform(TransitionSpec in, TransitionSpec out) {
        startTransition = in;
        endTransition = out;
    }

    @Override
    public void setCallback(SizeCallback callback) {
        sizeCallback = callback;
    }

    @Override
    public void setBounds(SegmentInfo info, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        onMediaChanged(info);
    }
}
