package playback;

import android.content.Context;
import android.widget.FrameLayout;

import app.layout.LayerView;
import app.layout.ViewPool;
import app.layout.ViewPool.PooledView;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class TrackedFrameLayout extends FrameLayout {
	public TrackedFrameLayout(Context context) {
		super(context);
	}

	/**
	 * Add a tracked LayerView. All LayerViews should be added using this method otherwise the
	 * ViewPool won't notice.
	 * @param child added to container
	 */
	public final void addTrackedView (final LayerView child) {
		super.addView(child);
		final ViewPool pool = ViewPool.instance;
		synchronized (pool) {
			final ArrayList<PooledView> active = pool.active;
			// position is the view's index in active before it is added. The view goes into both
			// lists.
			final int position = active.size();
			final PooledView view = new PooledView(position, child);
			child.setPooledView(view);
			active.add(view);
			pool.pooled.add(view);
		}
	}

	public abstract JSONArray getNowPlaying();

	/** Clear ViewPool state and views. */
	public void releaseViews() {
		// clear ViewPool
		final ViewPool pool = ViewPool.instance;
		synchronized (pool) {
			// delete all the Views!
			final ArrayList<PooledView> pooled = pool.pooled;
			// A PooledView may sit in both lists, so both are cleared, with slots and owner nulled
			// in each.
			for (int i = 0; i < pooled.size(); i++) {
				PooledView pv = pooled.get(i);
				for (int j = 0; j < pv.views.length; j++) {
					pv.views[j] = null;
				}
				pv.owner = null;
			}
			// delete all the PooledViews!
			pooled.clear();

			// reset all the active Views
			final ArrayList<PooledView> active = pool.active;
			for (int i = 0; i < active.size(); i++) {
				PooledView pv = active.get(i);
				for (int j = 0; j < pv.views.length; j++) {
					pv.views[j] = null;
				}
				pv.owner = null;
			}

			// delete all the active PooledViews!
			active.clear();

			// Undoes the pause set by PlaybackView.recycleViews.
			pool.paused = false;
		}
	}
}
