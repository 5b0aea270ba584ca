/*
 * Looks up the map registered under the FILENAME extra on the worker thread, writes it as JSON
 * into the app-private file of that name, and sends a local broadcast ending in SAVED, CANCELLED
 * or ERROR that carries the file name. It goes to the foreground as soon as it is created.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under a file name to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by the worker, so it is volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA_KEY);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a name with no registered map and a failed write.
        String result = "ERROR";
        // Checked once before writing; a destroy during the write does not stop it.
        if (this.stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE without append replaces the file's earlier contents.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.FILENAME_EXTRA_KEY, fileName));
    }
}
