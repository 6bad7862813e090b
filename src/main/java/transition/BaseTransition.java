/*
 * Keeps the duration in milliseconds (500 until set), a mode code and a parameter array that each
 * subclass sizes in its constructor, for the transitions built on it.
 */
package transition;

import java.util.Arrays;
import app.render2.VideoRenderer;

public abstract class BaseTransition implements Transition {

    public int duration = 500;
    public int mode = 0;
    public float[] values;


    @Override
    public final void setMode(int mode) {
        this.mode = mode;
    }


    @Override
    public final int getMode() {
        return mode;
    }


    @Override
    public final void setDuration(int time) {
        this.duration = time;
    }


    @Override
    public final int getDuration() {
        return duration;
    }


    @Override
    public void setValues(float[] values) {
        // Zeroes first, then copies the shorter length: {1, 2} into a 4-slot array gives {1, 2, 0,
        // 0}, and extra input entries are dropped.
        Arrays.fill(this.values, 0f);
        System.arraycopy(values, 0, this.values, 0, (values.length < this.values.length) ? values.length : this.values.length);
    }


    @Override
    public void prepare(VideoRenderer renderer) {

    }


    @Override
    public final void reset() {

    }

}
