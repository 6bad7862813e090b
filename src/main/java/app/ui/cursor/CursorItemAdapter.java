/*
 * Base for cursor adapters whose rows come from a layout resource; the deprecated constructor uses
 * one layout id for both layouts and gets the LayoutInflater from the context.
 */
package app.ui.cursor;

import android.content.Context;
import android.view.LayoutInflater;

public abstract class CursorItemAdapter extends BaseCursorAdapter {
    public final int itemLayoutId;
    public final int secondaryLayoutId;
    public final LayoutInflater inflater;

    @Deprecated
    public CursorItemAdapter(Context context, int itemLayoutId) {
        super(context);
        this.itemLayoutId = itemLayoutId;
        this.secondaryLayoutId = itemLayoutId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
