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
        public String className;
        /** Vertex shader raw id. */
        public int vertexRawId;
        /** Fragment shader raw id. */
        public int fragmentRawId;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CacheKey))
                return false;
            CacheKey k = (CacheKey) o;
            return vertexRawId == k.vertexRawId && fragmentRawId == k.fragmentRawId && Objects.equals(className, k.className);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className, vertexRawId, fragmentRawId);
        }
    }

    public TextureCache(Context context) {
        super(15);
        this.context = context;
    }

    @Override
    protected CachedTexture create(CacheKey key) {
        try {
            return (CachedTexture) Class.forName(key.className).getConstructor(Context.class, int.class, int.class)
                    .newInstance(context, key.vertexRawId, key.fragmentRawId);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
