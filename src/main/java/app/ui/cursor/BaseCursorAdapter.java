/*
 * Adapts a Cursor to a list by moving the one shared cursor to each asked position before use.
 * getItem therefore returns the cursor itself, sitting on that row, and getView binds whichever
 * row it was just moved to. Subclasses assign cursor directly, and a null cursor reads as an empty
 * list.
 */
package app.ui.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter over the rows of cursor: one view per row, made by newView and filled by
 * bindView. Row ids come from the "_id" column when there is one.
 */
public abstract class BaseCursorAdapter extends BaseAdapter {
    public final Context context;
    public Cursor cursor;

    public BaseCursorAdapter(Context context) {
        this.context = context;
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    @Override
    public int getCount() {
        // A null cursor counts as zero rows, so the list shows empty until a cursor is set.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            int column = cursor.getColumnIndex("_id");
            // Without an _id column the position serves as the id, so row 3 gets id 3; a failed
            // move gives 0 instead.
            return column >= 0 ? cursor.getLong(column) : position;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("no row " + position);
        }
        // A recycled convertView is rebound rather than recreated, so bindView must reset every
        // field it sets.
        View view = convertView != null ? convertView : newView(context, cursor, parent);
        bindView(view, context, cursor);
        return view;
    }
}
