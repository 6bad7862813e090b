package transition;

public final class ScrollTransition extends MoveTransition {

    public ScrollTransition() {
        super(2, 0);
    }

    @Override
    public void setValues(float[] values) {
        super.setValues(values);
        int range = (this.values[0] != 0 ? 1 : -1);
        if (this.values[1] == 0) {
            // Replaces the to offset set by super and gives the from side the opposite sign. At
            // progress p, the lower layer shifts 2*range*p and the upper layer -2*range*(1-p).
            setTranslation(false, +range, 0);
            setTranslation(true, -range, 0);
        } else {
            setTranslation(false, 0, +range);
            setTranslation(true, 0, -range);
        }
    }

}
