/*
 * Video surface for ad playback that adds one method returning the local clock time from
 * ClockSync.
 */
package ads;

import android.content.Context;

import app.render.VideoSurfaceView;
import clock.ClockSync;
import player.Flag;

public final class AdMediaView extends VideoSurfaceView {
  public AdMediaView (final Context ctx, final Flag options) {
    super(ctx, options);
  }

  public final long getLocalTimeMillis () {
    return ClockSync.getLocalTime();
  }
}
