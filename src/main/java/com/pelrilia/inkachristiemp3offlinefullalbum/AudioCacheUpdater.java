/*
 * Handles only SET_DOWNLOADED requests on the worker thread. For the file named by
 * AUDIO_CACHE_FILENAME it takes the registered map, or else one read from that file, or else an
 * empty map when no file exists, then marks the KEY URL cached and DOWNLOADED at PATH and writes
 * the whole map back. A local broadcast ending in SAVED, CANCELLED or ERROR carries all the
 * request's extras.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in an audio cache file other than the current one: in the map
 * registered under its name, else in the map read from it, else in a new map, and writes the file.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by the worker, so it is volatile.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action returns without a broadcast.
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA_KEY);
        String url = intent.getStringExtra(AudioCacheService.KEY_EXTRA_KEY);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "CANCELLED";
        try {
            if (map == null) {
                // A map built here is not registered; it serves only this one update and is then
                // dropped.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Read failures other than a missing file reach the outer catch and report ERROR
                // before anything is written.
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map is written
                }
            }
            // A stop before this point leaves the file as it was and reports CANCELLED.
            if (!this.stopped) {
                // setFlag creates the item for a new URL; for a registered map, setStatus may
                // notify its statusCallback, while a map made here has none.
                map.setFlag(url, true);
                map.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                // A missing PATH extra stores a null path.
                map.setPath(url, intent.getStringExtra(AudioCacheService.PATH_EXTRA_KEY));
                // The whole map is written, replacing the file's contents.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request's extras go back: KEY, PATH and the autoplay extras among them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
