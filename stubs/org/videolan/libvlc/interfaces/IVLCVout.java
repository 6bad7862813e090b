// Stand-in for libVLC for Android (org.videolan.libvlc), which needs its native libraries and
// cannot run here. Only what video.VideoPlayer uses, shaped as it calls it.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

/** The video output of a player: the Surface it draws into and who hears about the video layout. */
public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setWindowSize(int width, int height);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();
}
