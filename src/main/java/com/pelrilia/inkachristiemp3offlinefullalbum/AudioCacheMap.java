/*
 * Keeps cache items keyed by URL in an access-ordered LinkedHashMap capped at the constructor's
 * size: every get or put moves an entry to the newest end, and past the cap the least recently
 * touched entry is evicted, its file deleted and deleteCallback told whether it is gone. Setters
 * create a READY item on demand, and only setStatus notifies statusCallback. A separate table
 * reserves unused file paths for downloads. write and read turn the items into and out of a JSON
 * array of objects with url, path, cached, status and progress; most members lock on the map
 * itself.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The audio cache's items by URL. It holds at most size items: one more drops the least recently
 * used one and deletes its file. The cache files hold it as a JSON array of its items.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With a cap of 0, any put is evicted at once, so this map holds no item after a put returns.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Public and set after construction; setStatus calls it while holding this map's lock.
     */
    public AudioCacheController.StatusListener statusCallback;
    public DeleteCallback deleteCallback;

    /**
     * The third constructor argument, true, selects access order, so reads through get count as
     * uses and delay eviction.
     */
    private final Map<String, CacheItem> items;
    /**
     * Only createTempPath adds to this table and nothing here removes from it, so a reserved path
     * is not handed out again by this map.
     */
    private final Map<String, String> tempPaths = new HashMap<>();

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; with size 3, putting a fourth distinct URL makes size() 4,
                // which is over 3, so the eldest goes.
                if (size() <= size) {
                    return false;
                }
                String path = eldest.getValue().path;
                // An item with no path, such as one made by obtainItem with "", is dropped without
                // touching storage or the callback.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A delete that fails still counts as success when the file no longer exists.
                    boolean success = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), path, success);
                    }
                }
                // The entry is removed even when its file could not be deleted.
                return true;
            }
        };
    }

    public synchronized boolean isLoaded(String url) {
        return this.items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = this.items.get(url);
        // Unlike containsKey in isLoaded, this get moves the entry to the newest end of the
        // eviction order.
        return item != null && item.cached;
    }

    /**
     * Callers hold the lock; a new item starts READY, with an empty path, not cached and 0
     * progress, and putting it can evict another item.
     */
    private CacheItem obtainItem(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem(url, "", false, CacheItem.CacheStatus.READY, 0);
            this.items.put(url, item);
        }
        return item;
    }

    public synchronized void setStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = obtainItem(url);
        // Setting the same status again fires no callback.
        if (item.status != status) {
            item.status = status;
            if (this.statusCallback != null) {
                this.statusCallback.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setProgress(String url, int progress) {
        obtainItem(url).progress = progress;
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheStatus status) {
        // Progress is stored first, so a listener reacting to the status change already sees the
        // new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setFlag(String url, boolean flag) {
        obtainItem(url).cached = flag;
    }

    public synchronized void setPath(String url, String path) {
        obtainItem(url).path = path;
    }

    /**
     * Returns the stored object itself, so changing it changes the map; a missing URL gets a new
     * empty item that is not stored.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String url) {
        return getItem(url).path;
    }

    /**
     * The folder for downloaded tracks: the app's music folder on external storage.
     */
    public String getDirectory() {
        // Reads no map state, so it needs no lock.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pelrilia.inkachristiemp3offlinefullalbum/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A new path in the cache folder for the URL's download, named after the URL's last segment
     * and used by no file or other download yet.
     */
    public synchronized String createTempPath(String url) {
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in "/" leaves an empty segment, hence the fallback name.
        if (name.isEmpty()) {
            name = "track";
        }
        File file = new File(getDirectory(), name);
        // Tries name, then 1-name, 2-name and so on, until the path is neither an existing file
        // nor reserved for another download.
        for (int i = 1; file.exists() || this.tempPaths.containsValue(file.getPath()); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        // A second call for the same URL replaces its earlier reservation, which frees that old
        // path for others.
        this.tempPaths.put(url, file.getPath());
        return file.getPath();
    }

    public synchronized String getTempPath(String url) {
        String path = this.tempPaths.get(url);
        // An empty string means nothing is reserved for the URL.
        return path != null ? path : "";
    }

    /**
     * The other map's items go in, replacing those of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> otherItems;
        // The other map is copied under its own lock and released before this lock is taken, so
        // two maps merging into each other at once cannot deadlock.
        synchronized (other) {
            otherItems = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : otherItems) {
                // The item objects themselves are put, so both maps share them afterwards, and
                // puts beyond the cap evict through removeEldestEntry.
                this.items.put(item.url, item);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterates from least to most recently used, and read puts the array back in that
            // order, so the eviction order survives a round trip.
            for (CacheItem item : this.items.values()) {
                array.put(new JSONObject()
                        .put("url", item.url)
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The whole array goes out as one compact JSON text in UTF-8.
        out.write(array.toString().getBytes("UTF-8"));
    }

    public synchronized void read(InputStream in) throws IOException {
        // The "\\A" delimiter makes next() return the whole stream as one token; input that is not
        // a JSON array fails as an IOException.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String url = item.getString("url");
                // An entry for a URL already in the map replaces it; a missing key stops the read
                // with entries before it already put.
                this.items.put(url, new CacheItem(url, item.getString("path"), item.getBoolean("cached"),
                        CacheItem.CacheStatus.valueOf(item.getString("status")), item.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown status name, so both kinds of
            // bad input become IOException.
            throw new IOException(e);
        }
    }
}
