/*
 * A Handler subclass that turns delayed messages with one fixed what code into onTick calls on the
 * looper's thread.
 */
package app.layout;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class DelayedHandler extends Handler {
	public abstract void onTick();

	public DelayedHandler(Looper looper) {
		super(looper);
	}

	public DelayedHandler(Looper looper, Handler.Callback callback) {
		super(looper, callback);
	}

	public final void scheduleTick(long delay) {
		// Removing the pending tick first means repeated calls keep only the latest delay.
		removeMessages(2020);
		sendMessageDelayed(obtainMessage(2020), delay);
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 2020) {
			onTick();
		}
	}
}
