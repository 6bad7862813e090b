/*
 * Keeps the last cursor it loaded and hands it to the started loader's listener. Every cursor it
 * replaces, gets back after a cancel or holds at reset is closed. onStartLoading first redelivers
 * the kept cursor, then reloads when the content changed or nothing is kept yet.
 */
package app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Loads a cursor for one uri on a background thread. The selection arguments go to the provider
 * with a null selection, so the provider reads them itself.
 */
public class CursorLoader extends AsyncTaskLoader<Cursor> {
    public final Uri uri;
    public final String[] selectionArgs;
    public Cursor cursor;

    public CursorLoader(Context context, Uri uri, String[] selectionArgs) {
        super(context);
        this.uri = uri;
        this.selectionArgs = selectionArgs;
    }

    public Cursor runQuery() {
        Cursor result = getContext().getContentResolver().query(uri, null, null, selectionArgs, null);
        // A null result from the provider is returned as is, and deliverResult passes null on.
        if (result != null) {
            // Fills the window here, off the main thread.
            result.getCount();
        }
        return result;
    }

    @Override
    public Cursor loadInBackground() {
        return runQuery();
    }

    @Override
    public void deliverResult(Cursor data) {
        // Once reset, no one will take the cursor, so it is closed here and nothing is kept.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // The old cursor is closed only after the new one is delivered, and not when it is the
        // same object, as when onStartLoading redelivers the kept cursor.
        Cursor old = this.cursor;
        this.cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.cursor != null) {
            deliverResult(this.cursor);
        }
        // takeContentChanged also clears the changed flag, so one change causes one reload.
        if (takeContentChanged() || this.cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Closed after the load is cancelled, so a later delivery cannot keep it.
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        this.cursor = null;
    }
}
