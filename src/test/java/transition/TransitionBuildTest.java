/*
 * Builds each transition type from JSON specs through one TransitionCache and checks the parsed
 * values, the chosen mode and the matrix effect for each direction. Durations and pauses are given
 * in seconds and come out in milliseconds. The pause-variant flag passed to TransitionSpec.parse
 * decides whether a paused scroll or scale turns round.
 */
package transition;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransitionBuildTest {
    /**
     * One cache serves the whole test, so the scale built earlier is the instance handed back
     * later.
     */
    private final TransitionCache cache = new TransitionCache();

    /**
     * Always asks for the cached instance.
     */
    private Transition build(String json, boolean pauseVariant) throws Exception {
        return cache.createTransition(true, TransitionSpec.parse(new JSONObject(json), pauseVariant));
    }

    @Test
    public void eachTypeIsBuiltWithItsValuesAndMode() throws Exception {
        // org.json accepts unquoted keys and values; 0.5 s and 2 s become 500 and 2000 ms.
        TransitionSpec dissolveSpec = TransitionSpec.parse(new JSONObject("{type:dissolve,duration:0.5,pause:2}"), false);
        assertEquals(2000, dissolveSpec.pause);
        Transition dissolve = cache.createTransition(true, dissolveSpec);
        assertTrue(dissolve instanceof DissolveTransition);
        assertEquals(500, dissolve.getDuration());

        // vertical 1 puts the movement on Y only: translateY 1, translateX 0.
        MoveTransition move = (MoveTransition) build("{type:move,duration:1,reverse:1,vertical:1}", false);
        MatrixEffect moving = move.getMatrixEffect(false);
        assertTrue(move.fromEffect instanceof effect.FadeEffect);
        assertTrue(moving.hasTranslate);
        assertEquals(0f, moving.translateX, 0f);
        assertEquals(1f, moving.translateY, 0f);

        // reverse 1 shows up as direction 1, smooth as softEdge and lineslope as slope.
        WipeTransition wipe = (WipeTransition) build("{type:wipe,duration:0.75,reverse:1,smooth:0.3,lineslope:2}", false);
        assertEquals(750, wipe.getDuration());
        assertEquals(1f, wipe.direction, 0f);
        assertEquals(0.3f, wipe.softEdge, 0.0001f);
        assertEquals(2f, wipe.slope, 0f);
        assertNotNull(wipe.gradientMesh);

        // With a pause, scroll and scale turn round and swap interpolators 1 and 3, unless built
        // as the pause variant.
        String scrollJson = "{type:scroll,duration:1,reverse:0,vertical:0,interpolator:1,pause:3}";
        ScrollTransition scroll = (ScrollTransition) build(scrollJson, false);
        // interpolator 1 was swapped to mode 3, and the reverse effect mirrors the forward one:
        // translateX 1 forward, -1 reverse.
        assertEquals(3, scroll.getMode());
        assertEquals(1f, scroll.getMatrixEffect(false).translateX, 0f);
        assertEquals(-1f, scroll.getMatrixEffect(true).translateX, 0f);
        TransitionSpec variant = TransitionSpec.parse(new JSONObject(scrollJson), true);
        // The variant keeps the 3000 ms pause but does not turn round: mode stays 1 and the
        // forward effect moves by -1.
        assertEquals(3000, variant.pause);
        scroll = (ScrollTransition) cache.createTransition(true, variant);
        assertEquals(1, scroll.getMode());
        assertEquals(-1f, scroll.getMatrixEffect(false).translateX, 0f);

        ScaleTransition scale = (ScaleTransition) build("{type:scale,duration:2,reverse:1,rotateA:360,tdim:1,interpolator:2}", false);
        // interpolator 2 is outside the swap of 1 and 3, so the mode stays 2; reverse 1 makes
        // forwardFirst false, and only the reverse effect carries the rotation and scale.
        assertEquals(2, scale.getMode());
        assertFalse(scale.forwardFirst);
        MatrixEffect spinning = scale.getMatrixEffect(true);
        assertEquals(360f, spinning.rotateAngle, 0f);
        assertEquals(0.5f, spinning.rotateZ, 0f);
        assertTrue(spinning.hasScale);
        assertFalse(scale.getMatrixEffect(false).hasScale);

        // The cache hands out one shared instance per type; uncached calls build a fresh one.
        assertSame(scale, build("{type:scale,duration:1}", false));
        // Passing false builds a new object even though the cache already holds one.
        assertNotSame(scale, cache.createTransition(false, new TransitionSpec(5, 1000)));
        // A spec with type number 9 gives no transition at all.
        assertNull(cache.createTransition(true, new TransitionSpec(9, 1000)));
    }
}
