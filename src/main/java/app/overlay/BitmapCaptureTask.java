/*
 * Runs on the render thread to snapshot the drawer's current frame at the given shrink and hands
 * it back through a CaptureRequest.
 */
package app.overlay;

import android.graphics.Bitmap;

import app.render2.VideoRenderer;
import app.util.DeferredHandlerThread;

public final class BitmapCaptureTask extends DeferredHandlerThread.ThreadTask
{

	public final int shrink;
	public final VideoRenderer.CaptureRequest result;

	@Override
	public final void onExecute(DeferredHandlerThread renderThread)
	{
		Bitmap bitmap = ((OverlayController.RenderThread) renderThread).drawer.snapshot(this.shrink);
		VideoRenderer.CaptureRequest request = this.result;
		request.bitmap = bitmap;
		request.sourceName = null;
		// Set before the countdown, so the waiter sees last as true once released and recycles the
		// bitmap after drawing it.
		request.last = true;
		request.latch.countDown();
	}

	public BitmapCaptureTask(int shrink, VideoRenderer.CaptureRequest result)
	{
		this.shrink = shrink;
		this.result = result;
	}

}
