/*
 * Hosts an AdMediaView as a full-size child layer and drives it by queueing request objects on the
 * media view's playback thread. Three kinds of request go there: PlayRequests built from the
 * element's JSON schedule, SizeUpdates built from the element's scale, and RenderRequests that
 * capture a frame. Lifecycle methods set the inherited state field to 1 on prepare, 3 on
 * activation and 5 on pause. Detaching releases the media view and clears player, so methods that
 * use player must not run after that.
 */
package ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.layout.LayerView;
import app.layout.LayoutNode;
import app.layout.TaskRunner;

import app.render.PlayRequest;
import app.render.RenderRequest;
import app.render.SizeUpdate;
import app.render.VideoSurfaceView;
import app.render2.VideoRenderer;
import app.util.DeferredHandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import overlay.model.JsonModel;
import player.Flag;

public final class AdView extends LayerView {
  public AdMediaView player;

  public AdView (final Context ctx) {
    super(ctx);
    final AdMediaView media = player = new AdMediaView(ctx, new Flag(Flag.mode));
    // When the media view reports done, its bundle is saved into the element's state.
    media.setOnAdvertMediaDoneListener(new VideoSurfaceView.DoneListener() { public final void onDone(final Bundle data) {
      getElement().saveState(data);
    }});

    // Posted rather than run directly, so the child's layout params are set and the child is added
    // later on this view's message queue.
    post(new Runnable() { public final void run() {
      // MATCH_PARENT, so the media view fills this layer.
      final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.setMargins(0, 0, 0, 0);
      final View view = media;
      view.setLayoutParams(params);
      addView(view);
    }});
  }

  /**
   * With element state present, any "schedule" is queued as a PlayRequest and a refill is always
   * requested. Without state, a PlayRequest with start 0 and no name or schedule is queued
   * instead.
   */
  private void setSchedule (final boolean immediate) {
    final JsonModel adMgr = getElement().state;
    if (adMgr != null) {
      final JSONObject description = adMgr.json;
      if (adMgr.has("schedule")) {
        long scheduleStart = 0L;
        JSONObject schedule = null;
        String scheduleName = null;
        try {
          scheduleStart = description.optLong("start", 0L);
          schedule = description.getJSONObject("schedule");
          try {
            // The name is optional, so a missing name leaves scheduleName null and the schedule is
            // still used.
            scheduleName = description.getString("name");
          } catch (final Exception ex) {}

          // Consumed keys are removed so the same schedule is not replayed on the next activation.
          // If getJSONObject throws, the keys stay and the request is sent with a null schedule.
          adMgr.remove("schedule");
          adMgr.remove("name");
        } catch (final JSONException ex) {}

        final AdMediaView media = player;
        final Context ctx = getContext();
        final PlayRequest request = new PlayRequest(ctx, scheduleStart, scheduleName, schedule);
        final DeferredHandlerThread worker = media.playbackThread;
        // Without a playback thread, the request is dropped.
        if (worker != null) {
          worker.postOrQueue(request, null);
        }
      }

      player.scheduleRefill(immediate);

    } else {
      final AdMediaView media = player;
      final Context ctx = getContext();
      final PlayRequest request = new PlayRequest(ctx, 0L, null, null);
      final DeferredHandlerThread worker = media.playbackThread;
      if (worker != null) {
        worker.postOrQueue(request, null);
      }
    }
  }

  /**
   * The submitted task queues a capture of the given sample, waits for it, and draws the resulting
   * frame at this layer's window position.
   */
  public final void drawContent (final TaskRunner runner, final Canvas surface, final JSONArray nowPlaying, final int sample) {
    final TaskRunner.Task task = new TaskRunner.Task() { public final void execute () throws InterruptedException, JSONException {
      final CountDownLatch signalCompletion = new CountDownLatch(1);
      final int x;
      final int y;
      final ViewGroup.LayoutParams params;
      final VideoRenderer.CaptureRequest capture = new VideoRenderer.CaptureRequest(signalCompletion);
      // Position, layout params and the queued request are taken together under the player's
      // monitor.
      synchronized (player) {
        final int[] location = new int[2];
        getLocationInWindow(location);
        x = location[0];
        y = location[1];
        params = getLayoutParams();

        final AdMediaView media = player;
        final RenderRequest request = new RenderRequest(sample, capture);
        final DeferredHandlerThread worker = media.playbackThread;
        if (worker != null) {
          worker.postOrQueue(request, null);
        } else {
          // nothing will fill the capture, so don't wait for it
          signalCompletion.countDown();
        }
      }

      // Waits at most 1000 ms. On timeout, nothing is drawn and nowPlaying is left unchanged.
      if (signalCompletion.await(1000L, TimeUnit.MILLISECONDS)) {
        final Bitmap snapshot = capture.getBitmap();
        if (snapshot != null) {
          synchronized (snapshot) {
            drawScaled(surface, snapshot, params, new int[] { x, y }, sample);
            // The bitmap is recycled only when the capture marks itself as last.
            if (capture.last) {
              snapshot.recycle();
            }
          }
        }

        // Appends an entry such as {"id": sourceName} for the frame that was drawn.
        if (capture.sourceName != null) {
          final JSONObject entry = new JSONObject();
          entry.put("id", capture.sourceName);
          nowPlaying.put(entry);
        }
      }
    }};

    runner.executor.submit(task);
  }

  public final void onAttach () {

  }

  public final void onDetachedFromWindow () {
    super.onDetachedFromWindow();

    player.release();
    release();
    player = null;
  }

  public final void setActive (final boolean immediate) {
    setVisibility(View.VISIBLE);

    // reset layout & scheduling
    final ViewGroup.LayoutParams params = getLayoutParams();
    // Keeps this layer's width and height and clears the margins. Layout params must already be
    // set, or this fails.
    final ViewGroup.MarginLayoutParams adjusted = new FrameLayout.LayoutParams(params.width, params.height);
    adjusted.setMargins(0, 0, 0, 0);

    player.setLayoutParams(adjusted);
    setSchedule(immediate);
    // The active state is set only after scheduling has been queued.
    state = 3;
  }

  public void setElement (final LayoutNode elem) {
    super.setElement(elem);
    final AdMediaView media = player;
    // Forwards the element's scale to the renderer, so the element must be set while player is
    // non-null.
    final SizeUpdate update = new SizeUpdate(elem.scaleX, elem.scaleY);
    final DeferredHandlerThread worker = media.playbackThread;
    if (worker != null) {
      worker.postOrQueue(update, null);
    }
  }

  public final void onPrepare () {
    state = 1;
  }

  public final void onPause () {
    // Playback is paused before the layer is hidden.
    player.pausePlayback();
    setVisibility(View.GONE);

    state = 5;
  }

  public final void onResume () {
  }

  /**
   * Builds a one-entry array holding the current media id, or returns null if JSON building fails.
   */
  public JSONArray getNowPlaying () {
    final JSONArray nowPlaying = new JSONArray();
    try {
      final JSONObject entry = new JSONObject();
      entry.put("id", player.getNowPlayingMediaId());
      nowPlaying.put(entry);
    } catch (final JSONException ex) {
      return null;
    }

    return nowPlaying;
  }
}
