package app.overlay;

import android.view.ViewGroup;

import app.layout.LayerView;
import app.render.SegmentInfo;
import app.util.DeferredHandlerThread;
import overlay.model.JsonModel;

/**
 * Carries the schedule and layout snapshot from setSchedule to the render thread.
 */
public final class LayoutTask extends DeferredHandlerThread.ThreadTask
{

	public final SegmentInfo layoutInfo;
	public final float originX;
	public final float originY;
	public final ViewGroup.LayoutParams params;

	@Override
	public final void onExecute(DeferredHandlerThread renderThread)
	{
		float x = this.originX;
		float y = this.originY;
		ViewGroup.LayoutParams p = this.params;
		int width = p.width;
		int height = p.height;
		((OverlayController.RenderThread) renderThread).overlay().getClass();
		SegmentInfo info = this.layoutInfo;
		JsonModel model = info.request.extras;
		OverlayController.RenderThread.FrameDrawer drawer = ((OverlayController.RenderThread) renderThread).drawer;
		drawer.configure(info, x, y, width, height);
		model = info.request.extras;
		OverlayController.RenderThread owner = drawer.owner();
		owner.overlay().getClass();
		// The view may have left the window while this ran.
		LayerView parent = owner.overlay().parentView;
		if (parent != null) parent.post(new RefreshRunnable(drawer));
	}

	public LayoutTask(SegmentInfo layoutInfo, float originX, float originY, ViewGroup.LayoutParams params) {
		this.layoutInfo = layoutInfo;
		this.originX = originX;
		this.originY = originY;
		this.params = params;
	}

}
