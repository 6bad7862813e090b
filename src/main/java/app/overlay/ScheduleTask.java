/*
 * Runs on the render thread to have the drawer fill a FrameRequest; obtainFrame posts it and waits
 * on that request's latch.
 */
package app.overlay;

import app.overlay.SurfaceSource;
import app.util.DeferredHandlerThread;

public final class ScheduleTask extends DeferredHandlerThread.ThreadTask {

	public final SurfaceSource.FrameRequest request;

	@Override
	public final void onExecute(DeferredHandlerThread renderThread)
	{
		((OverlayController.RenderThread) renderThread).drawer.fetchFrame(request);
	}

	public ScheduleTask(SurfaceSource.FrameRequest request) {
		this.request = request;
	}


}
