/*
 * A base FrameLayout for a layer whose child views sit in the slots of a PooledView held in the
 * ViewPool singleton's list. Every slot operation locks that pool, counts negative indices from
 * the end and updates a per-slot flag. When a layer's slots change, the layers on one side of it
 * are cleared, and a layer is activated once PooledView.allActive holds for its neighbour on the
 * other side, with the pool's reverse flag choosing the direction. release takes the layer out of
 * the pool and renumbers the layers after it.
 */
package app.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.layout.ViewPool.PooledView;
import org.json.JSONArray;

public abstract class LayerView extends FrameLayout implements Layer {
	public LayoutNode element;
	public volatile int state;
	public PooledView pooledView;

	public abstract void drawContent(TaskRunner runner, Canvas canvas, JSONArray items, int sample);

	public boolean isPrepared() {
		return false;
	}

	public void onPrepare() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onReady() {
	}

	public PooledView getPooledView() {
		return this.pooledView;
	}

	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public LayoutNode getElement() {
		return this.element;
	}

	public void setPooledView(PooledView pooledView) {
		this.pooledView = pooledView;
	}

	public void setElement(LayoutNode element) {
		this.element = element;
	}

	public JSONArray getNowPlaying() {
		return null;
	}

	/**
	 * Stores view in slot index after ensureSize; an index at or past count is ignored. When the
	 * slot already holds this view and allActive holds for the layer, nothing more happens.
	 * Otherwise the slot's flag is reset and the neighbouring layers are updated.
	 */
	public final void attachView(View view, int index) {
		ViewPool hub = ViewPool.instance;
		synchronized (hub) {
			PooledView pooled = getPooledView();
			// i is this layer's position in the pool list, used to find its neighbours.
			int i = pooled.index;
			if (index < 0) {
				index += pooled.count;
			}
			view.hashCode();
			pooled.ensureSize();
			int count = pooled.count;
			if (index < count) {
				int slot = index < 0 ? count + index : index;
				View[] views = pooled.views;
				boolean changed;
				if (views[slot] == view) {
					changed = false;
				} else {
					pooled.flags[slot] = false;
					views[slot] = view;
					changed = true;
				}
				if (changed || !PooledView.allActive(pooled)) {
					if (index < 0) {
						index += pooled.count;
					}
					views = pooled.views;
					if (views[index] != view) {
						pooled.flags[index] = false;
						views[index] = view;
					}
					ArrayList l = hub.pooled;
					int j = l.size();
					// clear the layers on the far side of this one, then activate it once its neighbour is ready
					if (hub.reverse) {
						// In reverse order, the layers before this one are cleared. This one
						// activates while the pool is paused if it is last in the list or the next
						// layer is all active.
						for (int k = i - 1; k >= 0; k--) {
							PooledView.clear((PooledView) l.get(k));
						}
						if (hub.paused && (i == j - 1 || PooledView.allActive((PooledView) l.get(i + 1)))) {
							PooledView.activate(pooled);
						}
					} else {
						// In forward order, the layers after this one are cleared. While the pool
						// is paused, the first layer activates at once and the others wait for the
						// previous layer.
						for (int k = j - 1; k > i; k--) {
							PooledView.clear((PooledView) l.get(k));
						}
						if (hub.paused) {
							if (i != 0) {
								if (PooledView.allActive((PooledView) l.get(i - 1))) {
									PooledView.activate(pooled);
								}
							} else {
								PooledView.activate(pooled);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resets a slot's flag. When a view is given, this happens only if that view still occupies
	 * the slot, so a slot already reused by another view is untouched; a null view resets the slot
	 * regardless.
	 */
	public final void detachView(View view, int index) {
		ViewPool hub = ViewPool.instance;
		synchronized (hub) {
			PooledView pooled = getPooledView();
			if (pooled != null) {
				if (index < 0) {
					index += pooled.count;
				}
				if (view != null) {
					View[] views = pooled.views;
					if (views[index] != view) {
						return;
					}
				}
				pooled.flags[index] = false;
			}
		}
	}

	/**
	 * Marks a slot active. Once allActive holds for this layer, the next layer in the pool's
	 * direction (the previous one when reversed) is activated, which chains activation along the
	 * list.
	 */
	public final void activateChild(int index) {
		ViewPool hub = ViewPool.instance;
		synchronized (hub) {
			PooledView pooled = getPooledView();
			if (pooled != null) {
				int layerIndex = pooled.index;
				ArrayList l = hub.pooled;
				if (index < 0) {
					index += pooled.count;
				}
				pooled.flags[index] = true;
				if (PooledView.allActive(pooled)) {
					if (hub.reverse) {
						if (layerIndex > 0) {
							PooledView.activate((PooledView) l.get(layerIndex - 1));
						}
					} else if (layerIndex < l.size() - 1) {
						PooledView.activate((PooledView) l.get(layerIndex + 1));
					}
				}
			}
		}
	}

	/**
	 * Growing first clears this layer and every layer beyond it in the pool's direction: indices 0
	 * to its own when reversed, its own to the end otherwise.
	 */
	public void setChildViewCount(int n) {
		ViewPool hub = ViewPool.instance;
		synchronized (hub) {
			PooledView pooled = getPooledView();
			if (pooled != null) {
				int nc = pooled.count;
				if (nc != n) {
					if (nc < n) {
						int layerIndex = pooled.index;
						ArrayList list = hub.pooled;
						int layerCount = list.size();
						if (hub.reverse) {
							for (int ix = 0; ix <= layerIndex; ix++) {
								PooledView.clear((PooledView) list.get(ix));
							}
						} else {
							for (int ix = layerCount - 1; ix >= layerIndex; ix--) {
								PooledView.clear((PooledView) list.get(ix));
							}
						}
					}
					int last = pooled.count;
					// Shrinking empties the slots from the new count to the end of the array
					// and detaches their views from the parent.
					if (last > n) {
						for (int slot = n; slot < pooled.views.length; slot++) {
							View[] views = pooled.views;
							View child = views[slot];
							if (child != null) {
								LayerView wrapper = (LayerView) child.getParent();
								if (wrapper != null) {
									wrapper.removeView(child);
								}
								views[slot] = null;
							}
						}
					}
					pooled.count = n;
				}
			}
		}
	}

	/**
	 * Clears state and element. If this layer's PooledView still sits at its recorded index, it is
	 * removed at that index from both the pooled and active lists, and its slots and owner are
	 * nulled.
	 */
	public void release() {
		this.state = 0;
		this.element = null;
		ViewPool hub = ViewPool.instance;
		synchronized (hub) {
			PooledView pooled = getPooledView();
			if (pooled != null) {
				int index = pooled.index;
				ArrayList l = hub.pooled;
				int layerCount = l.size();
				if (index >= 0 && index < layerCount) {
					PooledView pooledView = (PooledView) l.get(index);
					if (pooled == pooledView) {
						// The later entries are renumbered first so each index matches its
						// position after removal, which the neighbour lookups in attachView and
						// activateChild rely on.
						for (int ix = index + 1; ix < layerCount; ix++) {
							pooledView = (PooledView) l.get(ix);
							pooledView.index = ix - 1;
						}
						l.remove(index);
						hub.active.remove(index);
						View[] views = pooled.views;
						for (int i = 0; i < views.length; i++) {
							views[i] = null;
						}
						pooled.owner = null;
					}
				}
			}
		}
		this.pooledView = null;
	}

	public abstract void setActive(boolean value);

	public LayerView(Context context) {
		super(context);
		this.state = 0;
		this.pooledView = null;
	}
}
