/*
 * Posted to the parent view by LayoutTask; on the UI thread it requests a frame if the surface is
 * ready or no surface is used.
 */
package app.overlay;

public final class RefreshRunnable implements Runnable
{

	public final OverlayController.RenderThread.FrameDrawer drawer;

	@Override
	public final void run()
	{
		OverlayController overlay = this.drawer.owner().overlay();
		if (overlay.surfaceReady || !overlay.useSurface)
		{
			overlay.requestFrame();
		}
	}

	public RefreshRunnable(OverlayController.RenderThread.FrameDrawer drawer)
	{
		this.drawer = drawer;
	}

}
