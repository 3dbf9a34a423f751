package com.Elrifen;

/** One cached source URI: the name of its file in the cache folder, whether it is saved, its status and progress. */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as "" and not null, so AudioCacheMap checks its length without a null test.
     */
    public String fileName = "";
    public boolean saved;
    public Status status = Status.READY;
    public int progress;

    /** An item that is not saved and READY, for keys that are not in the cache. */
    public static CacheItem empty() { return new CacheItem(); }
}
