/*
 * Fills a reply Message with the app's details, packed as one JSON string under the Bundle key
 * "app". Name, version and version code are constants, while build time and build type are read
 * from string resources of the given resource context.
 */
package app.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.keenvision.player.KvPlayerService;
import com.keenvision.player.R;

import player.PlayerServiceClient;

import org.json.JSONObject;

/**
 * Answers with the app's name, version and build information.
 */
public final class AppInfoMessageHandler extends PlayerServiceClient {
    public AppInfoMessageHandler(ServiceHandler serviceLink,
            KvPlayerService theService, ClientHandler theClient, KvPlayerService resourceContext) {
        super(theService, theClient);
        this.serviceLink = serviceLink;
        this.resourceContext = resourceContext;
    }

    public final ServiceHandler serviceLink;
    public final Context resourceContext;

    @Override
    public final Message prepareMessage(Message msg) {
        Context context = this.resourceContext;
        JSONObject json = new JSONObject();

        try {
            json.put("app", "Player");
            json.put("version", "2.6.1");
            json.put("vcode", 43);
            // BUILD_TIME must hold a decimal long. If that parse or a resource lookup throws, the
            // catch keeps the keys already put, so the reply can lack date and build_type.
            json.put("date", Long.parseLong(context.getResources().getString(R.string.BUILD_TIME)));
            json.put("build_type",context.getResources().getString(R.string.BUILD_TYPE));
        }
        catch (Exception e) {
        }

        Bundle appInfo = new Bundle();
        appInfo.putString("app", json.toString());
        // setData replaces any Bundle already on msg, and the same Message is returned.
        msg.setData(appInfo);
        return msg;
    }
}
