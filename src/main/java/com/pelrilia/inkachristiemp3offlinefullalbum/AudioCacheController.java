/*
 * Declares what a client of the audio cache may call: setters keyed by track for progress, status
 * and the cached flag, requests that start, queue or delete downloads, and lookups of items and
 * their file paths. AudioCacheMap holds the same per-URL data, and its setStatus is what drives
 * StatusListener.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: the state of each cached track, and starting
 * or deleting downloads.
 */
public interface AudioCacheController {

    /**
     * Called from AudioCacheMap.setStatus while that map's lock is held, and only when an item's
     * status really changes.
     */
    interface StatusListener {
        void onStatusChanged(String originalUrl, CacheItem.CacheStatus status);
    }

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    boolean startDownload(String originalUrl, boolean overwrite, boolean autoplay, PendingIntent playPendingIntent);

    boolean queueDownload(String originalUrl);

    boolean deleteItem(String originalUrl);

    CacheItem getItem(String originalUrl);

    boolean isLoaded(String originalUrl);

    boolean isCached(String originalUrl);

    String getCacheDirectory();

    String getFilePath(String originalUrl);

    String getTempPath(String originalUrl);
}
