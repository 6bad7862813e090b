/*
 * Contract for transitions: prepare readies rendering resources, draw renders an upper and a lower
 * layer at a progress value, and the rest carry settings.
 */
package transition;

import app.render2.VideoRenderer;

public interface Transition {

    void draw(VideoRenderer renderer, int upperLayerIndex, int lowerLayerIndex, float progress);

    int getDuration();

    void setDuration(int time);

    int getMode();

    void setMode(int mode);

    void setRange(boolean from, float[] range);

    void setValues(float[] values);

    void prepare(VideoRenderer renderer);

    void reset();

}
