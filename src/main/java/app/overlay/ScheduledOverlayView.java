/*
 * A LayerView that shows one scheduled overlay item through an OverlayController. setActive builds
 * margin-free params from the view's size and calls setSchedule. setSchedule turns the element's
 * JSON state into a SegmentInfo and AdRequest, chooses between drawing on a SurfaceView and using
 * the renderable's own container, sets the child count and layout params, then posts a LayoutTask
 * to the render thread. drawContent captures the current frame off the main thread with a
 * BitmapCaptureTask and draws it into a shared canvas. Detaching from the window stops drawing,
 * quits the render thread and drops the controller.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.AdRequest;
import app.banner.Renderable;
import app.layout.Alignment;
import app.layout.FrameRenderer;
import app.layout.LayerView;
import app.layout.LayoutNode;
import app.layout.PropertyMap;
import app.layout.TaskRunner;
import app.render.SegmentInfo;
import app.render2.VideoRenderer;
import app.util.DeferredHandlerThread;
import overlay.model.JsonModel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScheduledOverlayView extends LayerView
{

	/**
	 * True only when data.ztyp equals 2; it makes setActive hide the view and is what isPrepared
	 * reports.
	 */
	public boolean hidden = false;
	public OverlayController controller;
	

	/**
	 * The state's "schedule", "data" and "itr" keys are removed after reading, so a later call
	 * finds no schedule and leaves info.request null. A JSONException also leaves it null,
	 * possibly after those keys were already removed.
	 */
	private void setSchedule(ViewGroup.LayoutParams layoutParams)
	{
		SegmentInfo info = new SegmentInfo();
		JsonModel jsonModel = this.element.state;
		boolean useSurface = true;
		if (jsonModel != null && jsonModel.has("schedule"))
		{
			try
			{
				// Start time from "start", or 0 when the key is absent.
				info.startTime = jsonModel.json.optLong("start", 0);
				JSONObject schedule = jsonModel.json.getJSONObject("schedule");
				JSONObject data = jsonModel.json.getJSONObject("data");
				hidden = !data.has("ztyp") ? false : data.optInt("ztyp", 0) == 2;
				jsonModel.remove("schedule");
				jsonModel.remove("data");

				// The first entry of data.table gives the id that selects the item under
				// schedule.items.
				String id = data.getJSONArray("table").getJSONObject(0).getString("id");
				JSONObject item = schedule.getJSONObject("items").getJSONObject(id);

				AdRequest request;
				if(item.has("file")){
					String file = item.getString("file");
					// Example: file "a" with store {"a": 2} takes uri[2]; a file not listed in
					// store takes uri[0].
					int index = schedule.getJSONObject("store").has(file) ? schedule.getJSONObject("store").getInt(file) : 0;
					String url = schedule.getJSONArray("uri").getString(index);
					request = new AdRequest(2, url, file, Integer.MAX_VALUE, null, null);
				} else {
					request = new AdRequest(2, null, Integer.MAX_VALUE, null, null);
				}

				// Alpha defaults to 255 when "alp" is absent; adv is true only when "adv" equals
				// 1.
				request.alpha = item.optInt("alp", 255);
				request.adv = item.optInt("adv", 0) == 1;
				Alignment itemAlignment = Alignment.parse(null, item);
				Alignment dataAlignment = Alignment.parse(null, data);
				// The item's own alignment wins, and the data's alignment is the fallback.
				request.alignment = itemAlignment == null ? dataAlignment : itemAlignment;

				PropertyMap map = PropertyMap.parse(jsonModel.json, true);
				jsonModel.remove("itr");

				// Hidden items get no properties; otherwise the state's map is merged with the
				// data's, and that result with the item's.
				if(hidden){
					request.properties = null;
				} else {
					request.properties = PropertyMap.mergeMaps(
							PropertyMap.mergeMaps(map, PropertyMap.parse(data, true), false),
							PropertyMap.parse(item, false), true
					);
				}

				if(item.has("ext")){
					request.extras = new JsonModel(item.getJSONObject("ext"));
				}
				info.request = request;
			} catch(JSONException ignored) {}
		}
		OverlayController c = this.controller;
		float scaleX = this.element.scaleX;
		float scaleY = this.element.scaleY;
		if (c.thread != null)
		{
			// Reset so the next requestFrame queues a fresh tick for the new layout.
			c.frameScheduled = false;
			// Captured before the surface may be created below, so on a call that first creates
			// the surface view, the LayoutTask takes the LayerView's params instead.
			OverlaySurfaceView surfaceView = c.surfaceView;
			AdRequest request = info.request;
			LayerView layerView = c.parentView;
			if (request == null || request.isEmpty())
			{
				layerView.setChildViewCount(1);
			}
			else
			{
				try
				{
					// Web content (types 3 and 4) without a border extra goes to the renderable's
					// container, so the surface is released and useSurface becomes false; with a
					// border the container is a second child over the surface. Everything else is
					// drawn on the surface alone. Any exception here, including null extras, falls
					// back to one child while keeping the surface.
					boolean web = request.extras.optInt(-1, "type") >= 3;
					if (web && !request.extras.has("border"))
					{
						c.releaseSurface();
						layerView.setChildViewCount(1);
						useSurface = false;
					}
					else
					{
						layerView.setChildViewCount(web ? 2 : 1);
					}
				}
				catch (Exception unused)
				{
					c.parentView.setChildViewCount(1);
				}
			}

			c.useSurface = useSurface;
			if (useSurface)
			{
				// A new surface view starts not ready; surfaceCreated sets the flag once its
				// holder exists.
				if (c.surfaceView == null)
				{
					c.surfaceView = new OverlaySurfaceView(c, c.context);
					c.surfaceReady = false;
				}
				surfaceView = c.surfaceView;
				SurfaceHolder holder = surfaceView.getHolder();
				// Translucent, so pixels the drawer leaves clear show what lies beneath.
				holder.setFormat(PixelFormat.TRANSLUCENT);
				holder.addCallback(c);
				ViewGroup.LayoutParams pendingParams = c.pendingLayoutParams;
				if (pendingParams != null)
				{
					surfaceView.setLayoutParams(pendingParams);
				}
				else
				{
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 0, 0, 0);
				}
				// Attached as child 0, the index the detach calls in surfaceDestroyed and
				// OverlaySurfaceView use.
				c.parentView.attachView(surfaceView, 0);
			}
			else
			{
				c.releaseSurface();
			}
			// With a surface, the new params go on the surface view, or wait in
			// pendingLayoutParams if there is none; without a surface, they go on the decoder's
			// container, if any.
			View view = c.surfaceView;
			if (c.useSurface)
			{
				if (view != null)
				{
					view.setLayoutParams(layoutParams);
				}
				else
				{
					c.pendingLayoutParams = layoutParams;
				}
			}
			else
			{
				FrameRenderer drawer = c.thread.drawer;
				if (drawer != null)
				{
					Renderable renderable = drawer.decoder;
					View container = null;
					if (renderable != null)
					{
						container = renderable.getContainer();
					}
					if (container != null)
					{
						container.setLayoutParams(layoutParams);
					}
				}
			}
			ViewGroup.LayoutParams taskParams;
			if (surfaceView != null)
			{
				taskParams = surfaceView.getLayoutParams();
			}
			else
			{
				taskParams = layerView.getLayoutParams();
			}
			int width = taskParams.width;
			// Runs on the render thread, where the drawer is configured and a refresh is then
			// posted back to this view.
			LayoutTask task = new LayoutTask(info, scaleX, scaleY, taskParams);
			DeferredHandlerThread renderThread = c.thread;
			if (renderThread != null)
			{
				renderThread.postOrQueue(task, null);
			}
		}
	}

	@Override
	public final void drawContent(final TaskRunner taskRunner, final Canvas canvas, final JSONArray items, final int shrink)
	{
		// Nothing is captured unless the surface view is VISIBLE, or the pending visibility when
		// there is no surface view.
		if((this.controller.surfaceView == null ? this.controller.pendingVisibility : this.controller.surfaceView.getVisibility()) != View.VISIBLE){
			return;
		}
		// Submitted to the task runner's executor because it blocks for up to one second on the
		// capture latch.
		TaskRunner.Task captureTask = new TaskRunner.Task() {
			@Override public final void execute() throws InterruptedException, JSONException {
				CountDownLatch latch = new CountDownLatch(1);
				final VideoRenderer.CaptureRequest request = new VideoRenderer.CaptureRequest(latch);

				final int[] currentLocation = new int[2];
				final ViewGroup.LayoutParams currentLayoutParams;
				// Location and params are taken together with posting the task, so the bitmap is
				// placed where the view was when the capture was requested.
				synchronized(ScheduledOverlayView.this.controller) {
					ScheduledOverlayView.this.getLocationInWindow(currentLocation);
					currentLayoutParams = ScheduledOverlayView.this.getLayoutParams();

					OverlayController controller = ScheduledOverlayView.this.controller;
					BitmapCaptureTask task = new BitmapCaptureTask(shrink, request);
					DeferredHandlerThread renderThread = controller.thread;
					if(renderThread != null) renderThread.postOrQueue(task, null);
				}

				// On timeout nothing is drawn and no id is added for this view.
				if(latch.await(1000, TimeUnit.MILLISECONDS)){
					Bitmap bitmap = request.getBitmap();
					synchronized(bitmap) {
						TaskRunner.Task.drawScaled(canvas, bitmap, currentLayoutParams, currentLocation, shrink);
						// BitmapCaptureTask always sets last, so each captured bitmap is recycled
						// right after it is drawn.
						if(request.last) {
							bitmap.recycle();
						}
					}
					// BitmapCaptureTask sets sourceName to null, so its captures add no entry to
					// items.
					if(request.sourceName != null){
						JSONObject a = new JSONObject();
						a.put("id", request.sourceName);
						items.put(a);
					}
				}
			}
		};
		taskRunner.executor.submit(captureTask);
	}

	@Override
	public final void onReady() {}

	@Override
	public final boolean isPrepared()
	{
		// Reports true only for hidden items.
		return this.hidden;
	}

	@Override
	public final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		OverlayController controller = this.controller;
		// Under lock, so a tick either has finished drawing or sees the surface as not ready.
		synchronized(controller.lock) {
			controller.surfaceReady = false;
		}
		controller.surfaceSource.stop();
		controller.surfaceSource = null;
		// Waits in 10 ms steps until any running tick clears drawing; interrupts are swallowed and
		// the wait goes on.
		while(controller.drawing) {
			try {
				Thread.sleep(10);
			} catch(InterruptedException ignored) {}
		}

		HandlerThread thread = controller.thread;
		if(thread != null) {
			controller.thread = null;
			// Quit only after the wait, so the looper is not stopped in the middle of a draw.
			thread.quit();
		}
		controller.releaseSurface();
		controller.context = null;
		controller.parentView = null;
		this.removeAllViews();
		// From here the view has no controller, so it must not be activated, shown or given text
		// again.
		this.controller = null;

		super.release();
	}

	@Override
	public final void setActive(boolean active) {
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		// Same width and height as this view, but zero margins.
		ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
		params.setMargins(0, 0, 0, 0);
		int i = View.VISIBLE;

		OverlayController controller = this.controller;
		// Must run before hidden is read below, because setSchedule is what sets it.
		setSchedule(params);

		if(this.hidden) {
			i = View.GONE;
		}
		// super is called directly because the surface is updated on the next line.
		super.setVisibility(i);
		controller.setSurfaceVisibility(i);

		state = 3;
	}

	@Override
	public void setElement(LayoutNode n) {
		super.setElement(n);
	}

	@Override
	public final void onPrepare() {
		state = 1;
	}

	@Override
	public final void onPause() {
		// Both this view and the surface are hidden on pause.
		super.setVisibility(View.GONE);
		OverlayController controller = this.controller;
		controller.setSurfaceVisibility(View.GONE);
		state = 5;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Every visibility change is mirrored to the surface view, or to pendingVisibility and the
		// decoder's container when there is no surface view.
		controller.setSurfaceVisibility(visibility);
	}

	public void setText(String text)
	{
		OverlayController controller = this.controller;
		TextTask textTask = new TextTask(text);
		DeferredHandlerThread renderThread = controller.thread;
		if (renderThread != null)
		{
			// Text sent after the render thread has been quit is dropped.
			renderThread.postOrQueue(textTask, null);
		}
	}

	public static int instanceCount = 0;

	public ScheduledOverlayView(final Context context)
	{
		super(context);
		// Counts constructions; nothing in this file decrements it.
		ScheduledOverlayView.instanceCount++;
		// Creating the controller also starts its render thread.
		this.controller = new OverlayController(context, this);
	}


}
