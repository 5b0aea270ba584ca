/*
 * Reads the cache file named by the FILENAME extra into a fresh map on the IntentService worker
 * thread and registers it unless the service was destroyed meanwhile. It then sends a local
 * broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, carrying the file
 * name and the request's MERGE_AND_DELETE flag (false when absent).
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file into a new map and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA_KEY);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Stays CANCELLED only when the read succeeded but the service was stopped; the map is
        // then dropped without being registered.
        String result = "CANCELLED";
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            // Checked after the read, so a destroy that happens during a long read still discards
            // the whole map.
            if (!this.stopped) {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.FILENAME_EXTRA_KEY, fileName)
                        .putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA_KEY,
                                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA_KEY, false)));
    }
}
