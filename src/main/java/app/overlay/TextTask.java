package app.overlay;

import app.layout.DelayedHandler;
import app.banner.Renderable;
import app.util.DeferredHandlerThread;

public final class TextTask extends DeferredHandlerThread.ThreadTask
{

	public final String text;

	@Override
	public final void onExecute(DeferredHandlerThread renderThread)
	{
		OverlayController.RenderThread renderThread2 = (OverlayController.RenderThread) renderThread;
		Renderable renderable = renderThread2.drawer.decoder;
		if(renderable != null){
			renderable.setText(this.text);
		}
		((DelayedHandler) renderThread2.handler).scheduleTick(0);
	}

	public TextTask(String text) {
		this.text = text;
	}

}
