package app.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.ui.cursor.CursorFilter;
import app.ui.cursor.CursorItemAdapter;

/**
 * Lists the rows a content provider gives for the typed text while anchorView is shown. Each row
 * shows, and converts to, its text column in the item layout's android.R.id.text1.
 */
public class QueryAdapter extends CursorItemAdapter implements CursorFilter.FilterOwner, Filterable {
    public final View anchorView;
    public final Uri queryTarget;
    public final String textColumn;
    public CursorFilter filter;

    public QueryAdapter(Context context, int itemLayoutId, View anchorView, Uri queryTarget, String textColumn) {
        super(context, itemLayoutId);
        this.anchorView = anchorView;
        this.queryTarget = queryTarget;
        this.textColumn = textColumn;
    }

    /**
     * Runs on the filter's thread: the provider gets the typed text as its selection argument.
     */
    public Cursor runQuery(Uri target, String constraint) {
        return context.getContentResolver().query(target, null, null, new String[]{constraint}, null);
    }

    /**
     * Shows the rows of newCursor and closes the cursor shown before.
     */
    public void applyCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }

    public CharSequence convertToString(Cursor row) {
        return row == null ? "" : row.getString(row.getColumnIndexOrThrow(textColumn));
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CursorFilter(this);
        }
        return filter;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(itemLayoutId, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(convertToString(cursor));
    }
}
