/*
 * Counts, per ring slot, the buffers a SurfaceTexture reports as available, so the GL thread knows
 * how many to latch.
 */
package app.render2;

import android.graphics.SurfaceTexture;

public final class TextureFrameListener
	implements SurfaceTexture.OnFrameAvailableListener
{
	public final VideoRenderer.FrameRing ring;
	public final int index;

	@Override
	public final void onFrameAvailable(SurfaceTexture t)
	{
		ring.frameCounters.incrementAndGet(index);
	}

	public TextureFrameListener(VideoRenderer.FrameRing ring, int index)
	{
		this.ring = ring;
		this.index = index;
	}
}
