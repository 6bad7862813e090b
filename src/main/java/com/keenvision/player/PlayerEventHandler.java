package com.keenvision.player;

import android.os.Bundle;
import android.os.Message;

import app.layout.FrameSource;
import app.player.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity's player: it ends the activity on a finish target and sends proof-of-play and
 * screenshots to the service.
 */
public class PlayerEventHandler extends PlayerView {
    public MainActivity owner;
    public FrameSource.Listener listener;

    public PlayerEventHandler(MainActivity activity) {
        super(activity);
        this.owner = activity;
        // The listener PlayerView just installed for this player.
        this.listener = FrameSource.listener;
    }

    @Override
    public void onFinished() {
        MainActivity activity = this.owner;
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Played-item bundles ({"aid", "atm"}) go to the service as 14, which the receiver gets as 24.
     */
    @Override
    public void onStateRestored(Bundle bundle) {
        send(Message.obtain(null, 14, bundle));
    }

    /**
     * Answers a scale request with 12 and its arg1/arg2: "j" holds {"data": {"zones": [...]}} and
     * "jpeg" the picture.
     */
    @Override
    public void onDataReady(byte[] jpeg, JSONArray zones, Object request) {
        Message msg = (Message) request;
        Bundle bundle = new Bundle();
        try {
            JSONObject data = new JSONObject();
            data.put("zones", zones);
            JSONObject reply = new JSONObject();
            reply.put("data", data);
            bundle.putString("j", reply.toString());
        } catch (Exception ex) {
        }
        bundle.putByteArray("jpeg", jpeg);
        send(Message.obtain(null, 12, msg.arg1, msg.arg2, bundle));
    }

    private void send(Message message) {
        MainActivity activity = this.owner;
        if (activity != null && activity.serviceBridge != null) {
            try {
                activity.serviceBridge.sendMessage(message);
            } catch (Exception ex) {
            }
        }
    }
}
