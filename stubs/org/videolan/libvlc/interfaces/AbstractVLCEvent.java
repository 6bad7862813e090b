// Stand-in for libVLC for Android (org.videolan.libvlc), which needs its native libraries and
// cannot run here. Only what video.VideoPlayer uses, shaped as it calls it.
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    protected AbstractVLCEvent(int type) {
        this.type = type;
    }
}
