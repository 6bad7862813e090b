/*
 * Runs a query for an adapter as the user types and swaps in the new cursor. performFiltering
 * casts the owner to QueryAdapter, runs runQuery against its queryTarget with the constraint text,
 * and packs the cursor and its row count into FilterResults. publishResults then calls applyCursor
 * only when the cursor differs from the owner's current BaseCursorAdapter cursor. The owner must
 * be both a QueryAdapter and a BaseCursorAdapter, or the casts throw.
 */
package app.ui.cursor;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import app.ui.widget.QueryAdapter;

public final class CursorFilter extends Filter {
    public final FilterOwner owner;

    public interface FilterOwner {
    }

    public CursorFilter(FilterOwner owner) {
        this.owner = owner;
    }

    @Override
    public final CharSequence convertResultToString(Object resultValue) {
        return ((QueryAdapter) this.owner).convertToString((Cursor) resultValue);
    }

    @Override
    public final FilterResults performFiltering(CharSequence constraint) {
        QueryAdapter adapter = (QueryAdapter) this.owner;
        // A null constraint is queried as an empty string.
        String str = constraint == null ? "" : constraint.toString();
        View anchor = adapter.anchorView;
        Cursor cursor = null;
        // Only query while the anchor view is shown on screen.
        if (anchor.getVisibility() == View.VISIBLE && anchor.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = adapter.runQuery(adapter.queryTarget, str);
                if (cursor != null) {
                    // Calling getCount inside the try means a RuntimeException it raises closes
                    // the cursor and yields empty results instead of escaping.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;
            }
        }
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public final void publishResults(CharSequence constraint, FilterResults results) {
        Cursor current = ((BaseCursorAdapter) this.owner).cursor;
        Object values = results.values;
        // A null result or the cursor already in use leaves the adapter unchanged.
        if (values != null && values != current) {
            ((QueryAdapter) this.owner).applyCursor((Cursor) values);
        }
    }
}
