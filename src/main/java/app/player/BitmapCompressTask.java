/*
 * Compresses a bitmap in memory to JPEG at quality 80 when the task runner executes it. It then
 * passes the bytes, the zones array and the message on to the view's onDataReady, which does
 * nothing unless a subclass overrides it.
 */
package app.player;

import android.graphics.Bitmap;
import android.os.Message;

import app.layout.TaskRunner;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;

public final class BitmapCompressTask extends TaskRunner.Task {
    public final PlayerView view;
    public final Bitmap bitmap;
    public final JSONArray zones;
    public final Object message;

    @Override
    public final void execute() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole encoded image stays in memory in the byte array. Nothing is written to
        // storage.
        this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] data = baos.toByteArray();
        this.view.onDataReady(data, this.zones, this.message);
    }

    public BitmapCompressTask(PlayerView view, Bitmap bitmap, JSONArray zones, Message message) {
       super();
       this.view = view;
       this.bitmap = bitmap;
       this.zones = zones;
       this.message = message;
    }
}
