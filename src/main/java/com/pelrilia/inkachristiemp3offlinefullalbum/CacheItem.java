/*
 * A mutable record of one cached track: source URL, local file path, cached flag, download status
 * and progress. Its fields are public and the map hands out the stored objects, so callers change
 * them in place.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

/**
 * One track in the audio cache: where it comes from, where its file is, and how far it got.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String url;
    public String path;
    public boolean cached;
    public CacheStatus status;
    public int progress;

    public CacheItem(String url, String path, boolean cached, CacheStatus status, int progress) {
        this.url = url;
        this.path = path;
        this.cached = cached;
        this.status = status;
        this.progress = progress;
    }

    /**
     * The item given for a URL the cache doesn't hold.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing it affects nothing stored.
        return new CacheItem("", "", false, CacheStatus.READY, 0);
    }
}
