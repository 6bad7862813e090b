/*
 * Ties one overlay's render thread to the main thread and, when used, a SurfaceView. Surface
 * callbacks set surfaceHolder and surfaceReady under lock, and the render thread's tick reads them
 * under the same lock, locks the canvas and has the drawer paint a frame. requestFrame queues such
 * a tick and updates the surface source. The source's obtainFrame posts a ScheduleTask and waits
 * up to one second for it. Teardown detaches the drawer and releases its decoder, while
 * releaseSurface removes the view and releases its Surface.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.banner.Renderable;
import app.layout.DelayedHandler;
import app.layout.FrameRenderer;
import app.layout.LayerView;
import app.overlay.SurfaceSource;
import app.util.DeferredHandlerThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class OverlayController implements SurfaceHolder.Callback
{

	/**
	 * Set by requestFrame so later calls skip queuing another tick; the tick does not clear it,
	 * only setSchedule and the surface view's detach do.
	 */
	public boolean frameScheduled = false;
	/**
	 * True while a tick is inside its drawing block; ScheduledOverlayView.onDetachedFromWindow
	 * waits for it to drop before quitting the thread.
	 */
	public volatile boolean drawing = false;
	public LayerView parentView = null;
	public OverlaySurfaceView surfaceView = null;
	public ViewGroup.LayoutParams pendingLayoutParams = null;
	public volatile SurfaceHolder surfaceHolder = null;
	public volatile boolean surfaceReady;
	/**
	 * Guards surfaceHolder, surfaceReady and the drawer's detachment together, so a tick sees them
	 * in one consistent state.
	 */
	public volatile Object lock = new Object();
	public boolean useSurface = true;
	public Context context;
	public RenderThread thread;
	public SurfaceSource surfaceSource;
	/**
	 * Visibility recorded while no surface view exists; drawContent reads it in place of the
	 * view's own visibility.
	 */
	public int pendingVisibility;

	public final class RenderThread extends DeferredHandlerThread
	{

		public FrameDrawer drawer = null;

		@Override
		public final boolean handleMessage(Message msg)
		{
			// Message what 1 is a detach request; any other message is passed on to the
			// DelayedHandler.
			if(msg.what != 1){
				((DelayedHandler) handler).handleMessage(msg);
				return true;
			}

			// what == 1: detach the renderer and signal the waiting semaphore
			this.detachDrawer();
			// The sender may block on this semaphore until the drawer is gone; a null obj means
			// nobody is waiting.
			Semaphore semaphore = (Semaphore) msg.obj;
			if(semaphore != null){
				semaphore.release();
			}

			return true;
		}

		@Override
		public final void onWork()
		{
			this.detachDrawer();
		}

		public final void detachDrawer()
		{
			// Holding the lock means a tick that is drawing finishes first, and every later tick
			// finds surfaceReady false and skips the draw.
			synchronized(lock) {
				surfaceReady = false;
				FrameRenderer renderer = drawer;
				if(renderer != null) {
					// The field is cleared first, so a repeated detach finds no drawer and does
					// not release the decoder twice.
					drawer = null;
					renderer.paint = null;
					Renderable renderable = renderer.decoder;
					if(renderable != null) {
						renderable.release();
						renderer.decoder = null;
					}
				}

				surfaceHolder = null;
			}
		}

		@Override
		public final void onLooperPrepared()
		{
			super.onLooperPrepared();
			// Built after super.onLooperPrepared() and given this thread's handler as a
			// DelayedHandler.
			drawer = new FrameDrawer(context, (DelayedHandler) this.handler, parentView, true);
		}

		@Override
		public final Handler createHandler()
		{
			return new DelayedHandler(getLooper(), this) {
				@Override
				public final void onTick()
				{
					SurfaceHolder holder = OverlayController.this.surfaceHolder;
					try {
						synchronized(lock) {
							// Read again under the lock; the earlier read is discarded because
							// surfaceCreated or detachDrawer may have changed the holder since.
							holder = OverlayController.this.surfaceHolder;
							if(holder != null && surfaceReady) {
								Canvas canvas;
								drawing = true;
								// lockCanvas returns null when the surface is not valid, and then
								// nothing is drawn.
								canvas = holder.lockCanvas();
								if(canvas != null){
									// A failed draw still posts, so the canvas is never left locked.
									try {
										RenderThread.this.drawer.drawFrame(canvas);
									} finally {
										try {
											holder.unlockCanvasAndPost(canvas);
										} catch(Exception ignored) {
										}
									}
								}
							}
						}
					} catch(Exception e) {
					} finally {
						// Cleared even when an exception escapes, so the detach wait loop always
						// ends after the tick.
						drawing = false;
					}
				}
			};
		}

		public RenderThread(String name)
		{
			super(name);
		}

		final OverlayController overlay()
		{
			return OverlayController.this;
		}

		public final class FrameDrawer extends FrameRenderer
		{

			FrameDrawer(Context context, DelayedHandler handler, LayerView parentView, boolean sharedSurface)
			{
				super(context, handler, parentView, sharedSurface);
			}

			final RenderThread owner()
			{
				return RenderThread.this;
			}

		}

	}

	public final void requestFrame()
	{
        // Nothing happens until the render thread and its handler exist. A tick is queued only
        // when a surface view exists and none is already flagged, while surfaceSource.update()
        // runs on every call that has a handler, even without a surface view.
        RenderThread renderThread = this.thread;
        DelayedHandler handler;
        if (renderThread == null)
        {
        	handler = null;
        }
        else
        {
            handler = (DelayedHandler) renderThread.handler;
        }
        if (handler != null) {
	        if(surfaceView != null && !frameScheduled) {
		        frameScheduled = true;
		        handler.scheduleTick(0);
	        }
			surfaceSource.update();
        }
	}

	public final void releaseSurface()
	{
		OverlaySurfaceView surfaceView = this.surfaceView;
		// The field and ready flag are cleared before the view is removed, so other code already
		// sees no surface during removal.
		this.surfaceView = null;
		surfaceReady = false;
		if(surfaceView != null){
			// The callback is removed first, so removing the view no longer reaches this
			// controller's surfaceDestroyed.
			surfaceView.getHolder().removeCallback(this);
			ViewGroup viewGroup = (ViewGroup) surfaceView.getParent();
			if (viewGroup != null)
			{
				viewGroup.removeView(surfaceView);
			}
			// Retries every 40 ms until reading and releasing the Surface completes without
			// throwing; an interrupt during the sleep is swallowed and the loop goes on.
			while (true)
			{
				try {
					// A holder without a surface has nothing to release.
					android.view.Surface surface = surfaceView.getHolder().getSurface();
					if (surface != null) surface.release();
					return;
				} catch(Exception e) {
					try {
						Thread.sleep(40);
					} catch(InterruptedException ignored) {}
				}
			}
		}
	}

	public final void setSurfaceVisibility(int visibility)
	{
		// A surface view is shown or hidden directly. Without one, the value is kept in
		// pendingVisibility and applied to the decoder's container, which is where content goes
		// when no surface is used.
		SurfaceView view = this.surfaceView;
		if(view != null){
			view.setVisibility(visibility);
		} else {
			this.pendingVisibility = visibility;
			FrameRenderer renderer = this.thread.drawer;
			if(renderer != null){
				Renderable renderable = renderer.decoder;
				View container = null;
				if (renderable != null)
				{
					container = renderable.getContainer();
				}
				if(container != null){
					container.setVisibility(visibility);
				}
			}
		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// Holder and ready flag change together under the lock, so a tick never sees one set
		// without the other.
		synchronized(lock) {
			surfaceReady = true;
			surfaceHolder = holder;
		}
		RenderThread renderThread = thread;
		// A non-null thread means the overlay has not been torn down yet, so a first frame is
		// requested at once.
		if(renderThread != null) requestFrame();
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		LayerView layerView = this.parentView;
		if(layerView != null) {
			// Child 0 is the slot setSchedule attaches the surface view to.
			layerView.detachView(null, 0);
		}
		synchronized(lock) {
			// After this the next tick finds no holder and skips drawing.
			surfaceReady = false;
			surfaceHolder = null;
		}
	}

	public OverlayController(Context context, LayerView parentView)
	{
		this.context = context;
		this.parentView = parentView;
		// getContainer returns the parent LayerView. obtainFrame posts a ScheduleTask and waits up
		// to 1000 ms on the request's latch, returning null when there is no thread, on timeout or
		// on interrupt.
		this.surfaceSource = new SurfaceSource() {
			@Override
			public final FrameLayout getContainer() {
				return OverlayController.this.parentView;
			}
			@Override
			public final FrameRequest obtainFrame(boolean full) {
				boolean success = false;
				FrameRequest request = null;
				try {
					CountDownLatch latch = new CountDownLatch(1);

					if(full) {
						request = new FrameRequest(latch, 1, 1);
					} else {
						request = new FrameRequest(latch);
					}

					ScheduleTask task = new ScheduleTask(request);
					DeferredHandlerThread handlerThread = OverlayController.this.thread;
					if(handlerThread != null) {
						handlerThread.postOrQueue(task, null);
						success = true;
					}
					// Example: with no thread, success stays false, the await is short-circuited
					// and null returns at once.
					if(!success || !latch.await(1000, TimeUnit.MILLISECONDS)) {
						return null;
					}
				} catch(InterruptedException ignored) {
					return null;
				}
				return request;
			}
		};
		// The thread is named after ScheduledOverlayView and started here, so tasks can be posted
		// right after construction.
		this.thread = new RenderThread(ScheduledOverlayView.class.getSimpleName());
		this.thread.start();
	}

}
