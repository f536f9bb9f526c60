/*
 * Lazily builds one SimpleCache in a subfolder of the app cache directory and returns that same
 * instance afterwards; least recently used entries are evicted past 20971520 bytes (20 MiB).
 */
package unnamed;

import android.content.Context;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class CacheProvider {
    private static SimpleCache cache = null;
    public static SimpleCache getCache(Context context) {
        if (cache == null) {
            cache = new SimpleCache(new File(context.getCacheDir(), "myTubeCache"), new LeastRecentlyUsedCacheEvictor(20971520L));
        }
        return cache;
    }
}
