// Stand-in for libVLC for Android (org.videolan.libvlc), which needs its native libraries and
// cannot run here. Only what video.VideoPlayer uses, shaped as it calls it.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/** What to play: an open file descriptor or a Uri, with per-media options ("start-time=", ...). */
public class Media {
    public final LibVLC libVLC;
    public final FileDescriptor fd;
    public final Uri uri;
    public final List<String> options = new ArrayList<String>();

    public Media(LibVLC libVLC, FileDescriptor fd) {
        this.libVLC = libVLC;
        this.fd = fd;
        this.uri = null;
    }

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.fd = null;
        this.uri = uri;
    }

    /** Nothing is decoded here. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** The player keeps its own reference, so releasing after setMedia leaves playback alone. */
    public void release() {
    }

    @Override
    public String toString() {
        return uri != null ? uri.toString() : "file descriptor " + Integer.toHexString(System.identityHashCode(fd));
    }
}
