// Stand-in for libVLC for Android (org.videolan.libvlc), which needs its native libraries and
// cannot run here. Only what video.VideoPlayer uses, shaped as it calls it.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** A libVLC instance: the application context and the options it was created with. */
public class LibVLC {
    public final Context context;
    public final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options != null ? new ArrayList<String>(options) : new ArrayList<String>();
    }

    public boolean hasOption(String option) {
        return options.contains(option);
    }

    /** Holds nothing native. */
    public void release() {
    }
}
