package transition;

public final class ScrollTransition extends MoveTransition {

    public ScrollTransition() {
        super(2, 0);
    }

    @Override
    public void setValues(float[] values) {
        super.setValues(values);
        int offset = (this.values[0] != 0 ? 1 : -1);
        if (this.values[1] == 0) {
            // Replaces the to offset set by super and gives the from side the opposite sign. At
            // progress p, the lower layer shifts 2*offset*p and the upper layer -2*offset*(1-p).
            setTranslation(false, +offset, 0);
            setTranslation(true, -offset, 0);
        } else {
            setTranslation(false, 0, +offset);
            setTranslation(true, 0, -offset);
        }
    }

}
