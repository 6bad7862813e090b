/*
 * On the render thread, gives the text to the drawer's current renderable if there is one, and
 * always schedules an immediate tick so a frame is drawn with it.
 */
package app.overlay;

import app.layout.DelayedHandler;
import app.banner.Renderable;
import app.util.DeferredHandlerThread;

public final class TextTask extends DeferredHandlerThread.ThreadTask
{

	public final String text;

	@Override
	public final void onExecute(DeferredHandlerThread thread)
	{
		OverlayController.RenderThread renderThread = (OverlayController.RenderThread) thread;
		Renderable renderable = renderThread.drawer.decoder;
		if(renderable != null){
			renderable.setText(this.text);
		}
		((DelayedHandler) renderThread.handler).scheduleTick(0);
	}

	public TextTask(String text) {
		this.text = text;
	}

}
