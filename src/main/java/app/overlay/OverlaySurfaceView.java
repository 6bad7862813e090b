/*
 * A SurfaceView bound to an OverlayController. Attaching it to a window activates the parent's
 * first child, and detaching clears the controller's frameScheduled flag and detaches that child
 * from the parent LayerView.
 */
package app.overlay;

import android.content.Context;
import android.view.SurfaceView;

import app.layout.LayerView;

public final class OverlaySurfaceView extends SurfaceView
{

	public final OverlayController owner;

	@Override
	public final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		OverlayController overlay = this.owner;
		LayerView layerView = overlay.parentView;
		layerView.activateChild(0);
	}

	@Override
	public final void onDetachedFromWindow()
	{
		OverlayController controller = this.owner;
		super.onDetachedFromWindow();
		// Cleared so that after a reattach the next requestFrame queues a new tick.
		controller.frameScheduled = false;
		LayerView layerView = controller.parentView;
		if(layerView != null) {
			layerView.detachView(null, 0);
		}
	}

	public OverlaySurfaceView(OverlayController controller, Context context)
	{
		super(context);
		this.owner = controller;
	}


}
