package graphics;

import android.content.Context;
import android.util.LruCache;

import java.util.Objects;

/**
 * Shader programs by (program class, vertex raw id, fragment raw id), built on first use on the
 * GL thread, the way TransitionCache builds transitions. Evicted when the GL context is new.
 */
public final class TextureCache extends LruCache<TextureCache.CacheKey, CachedTexture> {
    public final Context context;

    public static final class CacheKey {
        /** Program class name. */
        public String sourceName;
        /** Vertex shader raw id. */
        public int second;
        /** Fragment shader raw id. */
        public int size;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CacheKey))
                return false;
            CacheKey k = (CacheKey) o;
            return second == k.second && size == k.size && Objects.equals(sourceName, k.sourceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceName, second, size);
        }
    }

    public TextureCache(Context context) {
        super(15);
        this.context = context;
    }

    @Override
    protected CachedTexture create(CacheKey key) {
        try {
            return (CachedTexture) Class.forName(key.sourceName).getConstructor(Context.class, int.class, int.class)
                    .newInstance(context, key.second, key.size);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
