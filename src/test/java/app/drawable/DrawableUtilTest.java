/*
 * Checks under Robolectric that DrawableUtil.getDrawable resolves a framework color resource to a
 * ColorDrawable carrying the same color that the Context reports for that id.
 */
package app.drawable;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableUtilTest {
    @Test
    public void returnsTheDrawableOfAResourceId() {
        ColorDrawable d = (ColorDrawable) DrawableUtil.getDrawable(RuntimeEnvironment.getApplication(), android.R.color.holo_red_dark);
        assertEquals(RuntimeEnvironment.getApplication().getColor(android.R.color.holo_red_dark), d.getColor());
    }
}
