package app.layout;

import android.graphics.Rect;
import android.view.View;

/**
 * A zone the focus can go to: its bounds in the screen's coordinates and the view that takes
 * the focus.
 */
public class Focusable {
    public Rect bounds;
    public View view;
    public boolean focusing;
}
