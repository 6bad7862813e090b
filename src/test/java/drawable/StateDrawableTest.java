/*
 * Checks that the drawable shows the child whose state set matches the given state, and that a
 * wild-card entry catches any state no earlier entry matches.
 */
package drawable;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.util.StateSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateDrawableTest {
    @Test
    public void showsTheChildOfTheCurrentStateAndFallsBackToTheWildCard() {
        StateDrawable drawable = new StateDrawable(null, null);
        ColorDrawable pressed = new ColorDrawable(0xFFFF0000);
        ColorDrawable other = new ColorDrawable(0xFF0000FF);
        StateDrawable.StateDrawableState state = drawable.mStateDrawableState;
        // addChild returns the new child's index, which keys the parallel state-set array; pressed
        // goes in first so it is chosen over the wild card when both match.
        state.mStateSets[state.addChild(pressed)] = new int[]{android.R.attr.state_pressed};
        state.mStateSets[state.addChild(other)] = StateSet.WILD_CARD;

        assertTrue(drawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}));
        assertSame(pressed, drawable.getCurrent());
        assertTrue(drawable.setState(new int[]{android.R.attr.state_enabled}));
        assertSame(other, drawable.getCurrent());
    }
}
