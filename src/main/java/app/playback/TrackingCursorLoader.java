/*
 * Runs the inherited query on the loader's background thread. Any Throwable is kept in loadError
 * instead of being thrown, and a null cursor is returned.
 */
package app.playback;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.loader.CursorLoader;

public final class TrackingCursorLoader extends CursorLoader {
    public Throwable loadError = null;

    public TrackingCursorLoader(Context context, Uri uri, String[] projection) {
        super(context, uri, projection);
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor result = null;
        try {
            // The error is cleared at the start of each load, so a successful reload does not
            // report a stale failure.
            loadError = null;
            result = super.runQuery();
        } catch (Throwable t) {
            loadError = t;
        }
        return result;
    }
}
