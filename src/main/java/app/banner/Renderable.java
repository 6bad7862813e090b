/*
 * Contract that the banner renderers in this package implement: init loads settings from a
 * request, resize adapts to the view size, render produces a bitmap for given bounds, and release
 * frees resources. TextRenderer supplies matching defaults for most methods.
 */
package app.banner;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import app.layout.LayerView;
import ads.AdRequest;

public interface Renderable {
    void init(AdRequest adRequest, boolean shrinkToFit, int layoutMode);

    void resize(AdRequest adRequest, int viewWidth, int viewHeight, float scaleX, float scaleY);

    Bitmap render(float boundsWidth, float boundsHeight);

    boolean canRender(boolean wasEnabled);

    void setDirty(boolean dirty);

    void setViewport(LayerView layerView, int width, int height);

    void measure(int[] outDimensions, int[] outPosition);

    ViewGroup getContainer();

    boolean allowsScale(boolean wasEnabled);

    boolean isReady();

    void release();

    void setText(String text);
}
