package video;

import android.os.Message;
import android.os.RemoteException;

import com.keenvision.player.MainActivity;

import model.EmptyFeature;

import app.playback.ServiceBridge;

/**
 * Runs on the main thread only when native player release takes over 5000 ms. Without a bound
 * service it does nothing.
 */
public final class RemoteTask implements Runnable
{
	@Override
	public final void run()
	{
		MainActivity.ServiceNotifier notifier = (MainActivity.ServiceNotifier)EmptyFeature.instance;
		Message message = Message.obtain(null, 13);
		ServiceBridge service = notifier.activity.service;
		
		if (service != null)
		{
			try
			{
				service.send(message);
			}
			catch (RemoteException err)
			{
			}
		}
	}
}
