/*
 * Takes the activity through the shared EmptyFeature.INSTANCE, cast to
 * MainActivity.ServiceNotifierImpl, and sends a message with what 13 to its service bridge when
 * one is set. A RemoteException from the send is ignored.
 */
package video;

import android.os.Message;
import android.os.RemoteException;

import com.keenvision.player.MainActivity;

import status.EmptyFeature;

import app.playback.ServiceBridge;

public final class RemoteTask implements Runnable
{
	@Override
	public final void run()
	{
		MainActivity.ServiceNotifierImpl notifier = (MainActivity.ServiceNotifierImpl)EmptyFeature.INSTANCE;
		Message message = Message.obtain(null, 13);
		ServiceBridge service = notifier.getActivity().serviceBridge;
		
		if (service != null)
		{
			try
			{
				service.sendMessage(message);
			}
			catch (RemoteException err)
			{
			}
		}
	}
}
