package com.belrenex.listen;

import android.content.Context;

import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/** The one audio cache of the process, kept in SimpleCache's own index, with no database. */
final class MediaCache {
    private static final long MAX_BYTES = 512L * 1024 * 1024;
    private static SimpleCache cache;

    private MediaCache() {}

    @SuppressWarnings("deprecation")
    static synchronized SimpleCache get(Context context) {
        if (cache == null) cache = new SimpleCache(new File(context.getCacheDir(), "audio"),
                new LeastRecentlyUsedCacheEvictor(MAX_BYTES));
        return cache;
    }
}
