/*
 * Registers a small content provider of city names and checks that QueryAdapter's filter queries
 * it only while the anchor view's window is visible, then publishes the matching rows to the
 * adapter. The filter reports its row count through a listener. The helper therefore sleeps and
 * runs the main looper until a count arrives.
 */
package app.ui.cursor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.widget.QueryAdapter;

@RunWith(RobolectricTestRunner.class)
public class CursorFilterTest {
    /** Cities whose name starts with the typed text. */
    public static class Cities extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the rows whose name starts with args[0], each with _id one more than its
            // position. For Ber that gives Berlin 1, Bern 2 and Bergen 3.
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name"});
            String[] names = {"Berlin", "Bern", "Bergen", "Oslo"};
            for (int i = 0; i < names.length; i++) {
                if (names[i].startsWith(args[0])) {
                    rows.addRow(new Object[]{i + 1, names[i]});
                }
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static int filter(QueryAdapter adapter, String text) throws Exception {
        // Starts at -1 so the loop can tell "no result yet" from a count of 0. It gives up after
        // 500 polls of 10 ms and then returns -1.
        final AtomicInteger found = new AtomicInteger(-1);
        adapter.getFilter().filter(text, found::set);
        for (int i = 0; i < 500 && found.get() < 0; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return found.get();
    }

    @Test
    public void filterReturnsTheMatchingRowsAndPublishesThemToItsAdapter() throws Exception {
        Robolectric.setupContentProvider(Cities.class, "test.cities");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's window reports itself GONE; the anchor stands for a field in a shown window
        final int[] window = {View.GONE};
        View anchor = new View(activity) {
            @Override
            public int getWindowVisibility() {
                return window[0];
            }
        };
        activity.setContentView(anchor);
        QueryAdapter adapter = new QueryAdapter(activity, android.R.layout.simple_list_item_1, anchor,
                Uri.parse("content://test.cities/names"), "name");
        // no query while the anchor's window is not shown
        assertEquals(0, filter(adapter, "Ber"));
        assertEquals(0, adapter.getCount());

        window[0] = View.VISIBLE;
        // Three of the four names start with Ber. Item 1 is Bern with _id 2, and
        // convertResultToString turns a row into its name.
        assertEquals(3, filter(adapter, "Ber"));
        assertEquals(3, adapter.getCount());
        assertEquals(2, adapter.getItemId(1));
        assertEquals("Bern", ((TextView) adapter.getView(1, null, null)).getText().toString());
        assertEquals("Bergen", adapter.getFilter().convertResultToString(adapter.getItem(2)));
    }
}
