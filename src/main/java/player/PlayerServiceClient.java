/*
 * Binds to an external receiver service and exchanges Message objects with it through Messengers.
 * bind starts the service (as a foreground service from Android O on) and binds;
 * onServiceConnected then registers, cancels the owner's reconnect task and sends the current
 * modes, while a disconnect unbinds and reschedules that task. send checks the shared bound flag
 * and service Messenger, so messages outside a live connection are dropped silently.
 */
package player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.keenvision.player.KvPlayerService;

import app.playback.ApiCompat;
import app.playback.AppInfoMessageHandler;
import app.playback.ClientHandler;
import app.playback.ServiceHandler;

import org.json.JSONObject;

/**
 * Abstract base client that binds to the receiver service.
 */
public abstract class PlayerServiceClient {

    public final Context context;
    public final ServiceConnection connection;
    public boolean bound;
    public Messenger service = null;
    public final Messenger replyMessenger;
    public int clientMode = 0x00;

    public abstract Message prepareMessage(Message message);

    /**
     * clientMode becomes 2, replacing the field's initial 0; replies from the service reach
     * replyHandler through replyMessenger.
     */
    public PlayerServiceClient(KvPlayerService serviceWrapper, ClientHandler replyHandler) {
        this.connection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                PlayerServiceClient client = PlayerServiceClient.this;
                client.service = new Messenger(binder);
                AppInfoMessageHandler appInfoMessageHandler;
                ServiceHandler serviceLink;
                try {
                    // Registration message with code 2 carrying clientMode as arg1; prepareMessage
                    // lets the subclass add its data before it goes out.
                    Message message = Message.obtain(null, 2, client.clientMode, 0);
                    message.replyTo = client.replyMessenger;
                    Messenger target = client.service;
                    client.prepareMessage(message);
                    target.send(message);
                    // The cast requires the concrete client to be an AppInfoMessageHandler; once
                    // registration is sent, its pending reconnect task is cancelled.
                    appInfoMessageHandler = (AppInfoMessageHandler) client;
                    serviceLink = appInfoMessageHandler.serviceLink;
                    serviceLink.removeCallbacks(serviceLink.retryTask);
                } catch (RemoteException e) {
                    // If registration fails, the retry stays scheduled and the mode message below
                    // is not sent.
                    return;
                }
                try {
                    // Message code 13 sends videoMode as arg1 and screenMode as 1 or 0 in arg2;
                    // failures are ignored.
                    appInfoMessageHandler.send(Message.obtain(null, 13, serviceLink.videoMode, serviceLink.screenMode ? 1 : 0));
                } catch (Exception e) {
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                PlayerServiceClient.this.service = null;
                // service is cleared first so unbind skips the code 3 message to a service that is
                // gone.
                PlayerServiceClient.this.unbind();
                AppInfoMessageHandler appInfoMessageHandler = (AppInfoMessageHandler) PlayerServiceClient.this;
                // Schedules reconnection after 5000 ms via the owner's retry task.
                appInfoMessageHandler.serviceLink.postDelayed(appInfoMessageHandler.serviceLink.retryTask, 5000);
            }
        };
        this.context = serviceWrapper;
        this.clientMode = 2;
        this.replyMessenger = new Messenger(replyHandler);
    }

    /**
     * Starts the service and binds to it.
     */
    public final void bind() {
        if (!this.bound) {
            Intent intent;
            int sdkInt;
            try {
                intent = new Intent();
                intent.setComponent(new ComponentName("com.keenvision.receiver", "com.keenvision.kvconnect.KvReceiverService"));
                sdkInt = Build.VERSION.SDK_INT;
            } catch (Exception e) {
                return;
            }
            try {
                if (sdkInt >= Build.VERSION_CODES.O) {
                    ApiCompat.startForegroundService(this.context, intent);
                } else {
                    this.context.startService(intent);
                }
                // bound holds bindService's result; any exception, including one from starting the
                // service, leaves it unchanged and skips binding.
                this.bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Notifies the service and unbinds from it.
     */
    public final void unbind() {
        if (this.bound) {
            if (this.service != null) {
                try {
                    send(Message.obtain(null, 3));
                } catch (RemoteException e) {
                }
            }
            this.context.unbindService(this.connection);
            this.bound = false;
            this.service = null;
        }
    }

    public final void send(Message message) throws RemoteException {
        // Drops the message when not connected; replyTo is always overwritten so replies reach
        // replyHandler.
        if (this.bound && this.service != null) {
            message.replyTo = this.replyMessenger;
            service.send(message);
        }
    }

    public final void sendJson(Message message, JSONObject json) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("j", json.toString());
            // A new message copies what, arg1 and arg2 and carries the JSON text under key "j";
            // the passed message is not sent itself.
            send(Message.obtain(null, message.what, message.arg1, message.arg2, bundle));
        } catch (Exception e) {
        }
    }
}
