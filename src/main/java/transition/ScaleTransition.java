/*
 * Makes the two-MatrixEffect move a spin-and-scale. setValues clears the base's translation on
 * both sides and animates the side chosen by values[0], with angle values[1] about an axis picked
 * by values[2]. It resets the other side's rotation, translation and bounds.
 */
package transition;

public final class ScaleTransition extends MoveTransition {

    public ScaleTransition() {
        super(2, 0);
    }


    @Override
    public void setValues(float[] values) {
        super.setValues(values);

        float axisX = 0;
        float axisY = 0;
        float axisZ = 1;
        if (this.values[2] == 0) { // rotation axis
            axisZ = 100;
        } else {
            axisX = 1;
            axisY = 1;
            axisZ = 0.5f;
        }

        boolean forward = this.values[0] != 0;
        // With forward true, the upper layer is fed 1 - progress, so it scales up as progress
        // while its spin winds down; otherwise the lower layer shrinks by 1 - progress. Either way
        // the animated side is drawn second.
        forwardFirst = !forward;

        // set rotation from
        int[] ranges =
                new int[]{
                    -1,
                    +1,
                    -1,
                    +1,
                    0,
                    +1,
                };
        setBounds(forward, ranges);
        MatrixEffect first = getMatrixEffect(forward);
        if (first != null) {
            first.rotateAngle = this.values[1];
            first.rotateX = axisX;
            first.rotateY = axisY;
            first.rotateZ = axisZ;
        }
        setTranslation(forward, 0, 0);

        // set rotation to
        setBounds(!forward, null);
        MatrixEffect second = getMatrixEffect(!forward);
        if (second != null) {
            second.rotateAngle = 0;
            second.rotateX = 0;
            second.rotateY = 0;
            second.rotateZ = 0;
        }
        setTranslation(!forward, 0, 0);
    }

}
