/*
 * Keeps one shared, thread-safe map of cache entries, each holding a bitmap and a timestamp, and
 * can free all of their bitmaps at once.
 */
package app.layout;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BitmapCache {
	public static final BitmapCache INSTANCE = new BitmapCache();
	public final ConcurrentHashMap cache = new ConcurrentHashMap();

	public final class CacheEntry {
		public Bitmap bitmap;
		public long timestamp;
	}

	/**
	 * Each entry's bitmap is recycled and its reference nulled before the map is cleared, so an
	 * entry object still referenced elsewhere does not keep a recycled bitmap.
	 */
	public final void recycleAll() {
		Set entries = this.cache.entrySet();
		Iterator i = entries.iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			CacheEntry e = (CacheEntry) entry.getValue();
			Bitmap bb = e.bitmap;
			if (bb != null) {
				bb.recycle();
				e.bitmap = null;
			}
		}
		this.cache.clear();
	}
}
