package com.Elrifen;

/** Keeps downloaded audio in a cache and reports the status of its items. */
public interface CacheManager {

    /** Told whenever the status of a cached item changes. */
    interface StatusListener {
        /**
         * An AudioCacheMap calls this on the thread that changed the status, while it holds that
         * map's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
