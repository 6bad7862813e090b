/*
 * Stand-in for the receiver app's content provider (authority com.keenvision.content, another app, not available
 * here). It serves the schedule documents of a folder: one row per *.json file, in name order, with the columns
 * of ContentContract.Schedules. Relative entries of a document's "uri" list (its asset folders) are resolved
 * against the served folder, as the receiver names the folders it downloaded to.
 */
package com.keenvision.kvconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import provider.ContentContract;

public class ScheduleProvider extends ContentProvider {
    public static final String AUTHORITY = "com.keenvision.content";

    /** The folder served. */
    public static File folder = new File("stubs/example");
    /** The number of queries. */
    public static int queries = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!ContentContract.Schedules.CONTENT_URI.equals(uri)) {
            return null;
        }
        queries++;
        MatrixCursor cursor = new MatrixCursor(new String[] {ContentContract.Schedules._ID, ContentContract.Schedules.JSON});
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files);
        long id = 1;
        for (File file : files) {
            try {
                JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONArray folders = document.optJSONArray("uri");
                for (int i = 0; folders != null && i < folders.length(); i++) {
                    String entry = folders.getString(i);
                    if (Uri.parse(entry).getScheme() == null && !new File(entry).isAbsolute()) {
                        folders.put(i, new File(folder, entry).getAbsolutePath());
                    }
                }
                cursor.addRow(new Object[] {id++, document.toString()});
            } catch (Exception ex) {
                // A file that is not a JSON document is not served.
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
