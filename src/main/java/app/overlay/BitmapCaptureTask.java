package app.overlay;

import android.graphics.Bitmap;

import app.render2.VideoRenderer;
import app.util.DeferredHandlerThread;

public final class BitmapCaptureTask extends DeferredHandlerThread.ThreadTask
{

	public final int frameIndex;
	public final VideoRenderer.CaptureRequest result;

	@Override
	public final void onExecute(DeferredHandlerThread renderThread)
	{
		Bitmap bitmap = ((OverlayController.RenderThread) renderThread).drawer.snapshot(this.frameIndex);
		VideoRenderer.CaptureRequest request = this.result;
		request.bitmap = bitmap;
		request.sourceName = null;
		request.last = true;
		request.latch.countDown();
	}

	public BitmapCaptureTask(int frameIndex, VideoRenderer.CaptureRequest result)
	{
		this.frameIndex = frameIndex;
		this.result = result;
	}

}
