/*
 * Animates two layers with one Effect each: the upper layer gets the from effect with 1 - progress
 * and the lower layer gets the to effect with progress. The constructor style decides which side
 * is a MatrixEffect and which fades. The setters below reach only MatrixEffect sides and do
 * nothing for a fade side. forwardFirst picks which layer is drawn first.
 */
package transition;

import effect.FadeEffect;
import app.render2.VideoRenderer;

public class MoveTransition extends BaseTransition {

    public Effect fromEffect;
    public Effect toEffect;

    public volatile boolean forwardFirst = true;


    public MoveTransition() {
        this(0, 1);
    }


    public MoveTransition(int style, int mode) {
        this.values = new float[3];
        this.mode = mode;
        // Style 2 moves both sides, style 1 moves from and fades to, and any other value fades
        // from and moves to; the no-argument constructor uses style 0 and mode 1.
        switch (style) {
            case 2:
                this.fromEffect = new MatrixEffect();
                this.toEffect = new MatrixEffect();
                break;
            case 1:
                this.fromEffect = new MatrixEffect();
                this.toEffect = new FadeEffect();
                break;
            default:
                this.fromEffect = new FadeEffect();
                this.toEffect = new MatrixEffect();
        }
    }


    @Override
    public final void draw(VideoRenderer renderer, int upperLayerIndex, int lowerLayerIndex, float progress) {
        if (forwardFirst) {
            this.fromEffect.apply(renderer, upperLayerIndex, 1 - progress);
            this.toEffect.apply(renderer, lowerLayerIndex, progress);
        } else {
            this.toEffect.apply(renderer, lowerLayerIndex, progress);
            this.fromEffect.apply(renderer, upperLayerIndex, 1 - progress);
        }
    }


    @Override
    public void setValues(float[] values) {
        super.setValues(values);
        // values[0] non-zero gives +1, else -1; values[1] zero slides along x, otherwise along y.
        // Only the to side is moved, so {0, 1} shifts the lower layer by -2 * progress along y.
        int offset = (this.values[0] != 0 ? 1 : -1);
        if (this.values[1] == 0) {
            setTranslation(false, offset, 0);
        } else {
            setTranslation(false, 0, offset);
        }
    }


    @Override
    public final void setRange(boolean from, float[] range) {
        MatrixEffect effect = getMatrixEffect(from);
        if(effect != null)
            effect.scaleFactors = range;
    }


    public final void setTranslation(boolean from, float x, float y) {
        MatrixEffect effect = getMatrixEffect(from);
        if(effect != null) {
            effect.translateX = x;
            effect.translateY = y;
            effect.translateZ = 0;
            effect.hasTranslate = x != 0 || y != 0;
        }
    }


    public final void setBounds(boolean from, int[] range) {
        MatrixEffect effect = getMatrixEffect(from);
        if(effect != null) {
            effect.scaleRanges = range;
            // Scaling turns on only for six entries that differ from {0, 1, 0, 1, 0, 1}, since
            // that pattern would scale by 1 at every progress.
            effect.hasScale =
                    range != null
                    && range.length == 6
                    && (range[0] != 0 || range[1] != 1 || range[2] != 0 || range[3] != 1 || range[4] != 0 || range[5] != 1);
        }
    }


    public final MatrixEffect getMatrixEffect(boolean first) {
        Effect effect = first ? fromEffect : toEffect;
        if (effect instanceof MatrixEffect) {
            return (MatrixEffect) effect;
        }
        return null;
    }

}
