/*
 * Fits a LayoutNode's children to the node's real size by scaling from a reference layout size,
 * then attaches their views, recycles one unused pooled view and reports what the first child is
 * playing. applyScale stores the node in item, which recycleViews, getNowPlaying and releaseViews
 * then dereference, so applyScale must run first. releaseViews releases the children, nulls item
 * and clears the shared ViewPool.
 */
package playback;

import android.content.Context;

import app.layout.LayerView;
import app.layout.LayoutNode;
import app.layout.ViewPool;
import app.layout.ViewPool.PooledView;

import overlay.model.JsonModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackView extends TrackedFrameLayout {
	/**
	 * Create a new PlaybackView.
	 * @param context context of container
	 */
	public PlaybackView (Context context) {
		super(context);
	}

	/** Layout to play. */
	public LayoutNode item;

	@Override
	public final void releaseViews() {
		final ArrayList<LayoutNode> children = item.children;
		for (final LayoutNode child : children) {
			child.release();
		}
		children.clear();
		item = null;
		super.releaseViews();
	}

	/**
	 * Apply scaling for specific output size.
	 * @param item LayoutNode to set to use
	 */
	public final void applyScale(final LayoutNode item) {
		this.item = item;

		item.commitState();

		final JSONObject stateJson = item.state.json;
		float layoutWidth = 1920.0F;
		try {
			// A missing or unreadable width keeps the 1920 default; for example, item.width 960
			// over 1920 gives scaleX 0.5, so a child at left 100 gets marginLeft 50.
			layoutWidth = (float) stateJson.getDouble("width");
		} catch (Exception e) {
			// keep the default width
		}
		final float scaleX = item.width / layoutWidth;
		float layoutHeight = 1080.0F;
		try {
			layoutHeight = (float) stateJson.getDouble("height");
		} catch (Exception e) {
			// keep the default height
		}
		final float scaleY = item.height / layoutHeight;

		for (final LayoutNode child : item.children) {
			final JsonModel childState = child.state;
			child.marginLeft = Math.round(childState.getInt(0, "left") * scaleX);
			child.marginTop = Math.round(childState.getInt(0, "top") * scaleY);

			// Children without a width or height default to 1920 by 1080 before scaling.
			int width = childState.getInt(1920, "width");
			int height = childState.getInt(1080, "height");
			child.width = Math.round(width * scaleX);
			child.height = Math.round(height * scaleY);

			child.scaleX = scaleX;
			child.scaleY = scaleY;
		}
	}

	/** Prepare ViewPool to use views. */
	public final void recycleViews() {
		for (final LayoutNode child : item.children) {
			child.attachView();
		}

		final ViewPool pool = ViewPool.instance;
		synchronized (pool) {
			// Pausing and scanning happen under the pool lock, and paused stays true until
			// releaseViews resets it.
			pool.paused = true;

			final ArrayList<PooledView> active = pool.active;
			final boolean reverse = pool.reverse;
			int i = -1;
			int size = active.size();
			// pool.reverse picks the scan direction; either way only the first view not in use is
			// recycled, and nothing is recycled if all are in use.
			if (reverse) {
				while (--size >= 0) {
					PooledView view = active.get(size);
					if (!PooledView.isInUse(view)) {
						PooledView.recycle(view);
						break;
					}
				}
			} else {
				while (++i < size) {
					PooledView view = active.get(i);
					if (!PooledView.isInUse(view)) {
						PooledView.recycle(view);
						break;
					}
				}
			}
		}
	}

	@Override
	public final JSONArray getNowPlaying() {
		final Iterator<LayoutNode> iterator = item.children.iterator();
		// only the first child is asked
		if (iterator.hasNext()) {
			final LayoutNode child = iterator.next();
			LayerView layerView = child.view;
			// The child's own view is preferred, then its container; an empty child list, or a
			// first child with neither, gives null.
			return layerView != null ? layerView.getNowPlaying()
					: child.container != null
							? child.container.getNowPlaying()
							: null;
		}
		return null;
	}
}
