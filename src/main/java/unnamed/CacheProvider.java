package unnamed;

import android.content.Context;

import java.io.File;

public class CacheProvider {
    private static DiskCache cache = null;
    public static DiskCache getCache(Context context) {
        // Created on first use with a 20 MiB (20 × 1024 × 1024 byte) limit and shared after that.
        if (cache == null) {
            cache = new DiskCache(new File(context.getCacheDir(), "myTubeCache"), new DiskCacheSizeLimit(20971520L));
        }
        return cache;
    }
}
