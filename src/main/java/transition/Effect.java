/*
 * Contract for drawing one layer with a look that depends on progress.
 */
package transition;

import app.render2.VideoRenderer;

public interface Effect {

    void apply(VideoRenderer renderer, int layerIndex, float progress);

}
