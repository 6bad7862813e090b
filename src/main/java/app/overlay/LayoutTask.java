/*
 * Applies a segment's layout on the render thread. The drawer is configured with the segment info,
 * the scales and the width and height from the layout params. A RefreshRunnable is then posted to
 * the parent view's queue, so the frame request itself is made from the UI thread.
 */
package app.overlay;

import android.view.ViewGroup;

import app.layout.LayerView;
import app.render.SegmentInfo;
import app.util.DeferredHandlerThread;
import overlay.model.JsonModel;

public final class LayoutTask extends DeferredHandlerThread.ThreadTask
{

	public final SegmentInfo layoutInfo;
	public final float scaleX;
	public final float scaleY;
	public final ViewGroup.LayoutParams params;

	@Override
	public final void onExecute(DeferredHandlerThread renderThread)
	{
		ViewGroup.LayoutParams p = this.params;
		// These come straight from the params, so they can be the negative MATCH_PARENT or
		// WRAP_CONTENT constants rather than pixel sizes.
		int width = p.width;
		int height = p.height;
		SegmentInfo info = this.layoutInfo;
		JsonModel model = info.request.extras;
		OverlayController.RenderThread.FrameDrawer drawer = ((OverlayController.RenderThread) renderThread).drawer;
		drawer.configure(info, this.scaleX, this.scaleY, width, height);
		OverlayController.RenderThread owner = drawer.owner();
		// The view may have left the window while this ran.
		LayerView parent = owner.overlay().parentView;
		if (parent != null) parent.post(new RefreshRunnable(drawer));
	}

	public LayoutTask(SegmentInfo layoutInfo, float scaleX, float scaleY, ViewGroup.LayoutParams params) {
		this.layoutInfo = layoutInfo;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.params = params;
	}

}
