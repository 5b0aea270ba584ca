/*
 * Keeps a cache of audio items for the current cache file, reached through an AudioCacheMap keyed
 * by URL. It hands the actual work to helper services by intent and listens to their local
 * broadcasts: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for the cache
 * file, and AudioCacheUpdater for downloads that finish while a different cache file is current.
 * Each download raises activeDownloads and adds its URL to pendingUrls. Each outcome lowers the
 * count, and once it reaches zero the service saves if lastChangeTime is newer than lastSaveTime
 * and leaves the foreground. Status changes in the map come back through statusCallback, which
 * marks the time of the change and rebroadcasts it; cache maps are shared with other code through
 * the static cacheMaps registry, keyed by file name.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Set by statusCallback on every item status change and by the loader receiver after a load or
     * merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file currently being saved, so a
     * cancelled or failed save leaves the changes counted as unsaved.
     */
    private long lastSaveTime;

    /**
     * Assigned in onCreate; every receiver registration and every broadcast in this class goes
     * through it, so all of this traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads still holding the service in the foreground; never left below zero,
     * because each decrement is followed by a clamp.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the content text and progress set by one PROGRESS broadcast stay
     * on the builder until the next update changes them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Either null or non-empty: every removal sets it back to null once it is empty, so a null
     * check alone is enough to mean that nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Used as the first constructor argument for every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void showForegroundNotification(Notification notification) {
        // Raised once for each download that startDownload hands to the downloader. The
        // DOWNLOADED, CANCELLED and ERROR handlers lower it, clamp it at zero, and leave the
        // foreground state once it reaches zero.
        this.activeDownloads++;
        // Uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this foreground notification instead of adding a second one.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created on first use with channel id "audio_cache", the channel that onCreate registers on
     * Android O and later; setOnlyAlertOnce keeps repeated progress rebuilds from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return this.notificationBuilder;
    }

    /**
     * The set is created lazily, and ArraySet ignores duplicates, so a URL added both by
     * startDownload and by the DOWNLOADING broadcast is stored only once.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * Returns false when nothing is pending or the URL is null, without touching the set.
     */
    boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Handles FileDownloader results. An intent has a single action, so at most one of the
     * independent if blocks runs. Each block acts on the cache map only when the broadcast names
     * the current cache file or the URL is already loaded in the current map. This keeps downloads
     * started under another cache file from changing this one, unless it holds the same URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA_KEY);
            // The file name comes from the extra that startDownload attached, which is the name
            // that was current when the download began. If switchCacheFile has run since then,
            // this is false even though the download came from this service.
            boolean isCurrentCacheFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(FROM_URI_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    // Marks the item as DOWNLOADING, adds its URL to pendingUrls so later outcome
                    // broadcasts count it, then sends the app-wide DOWNLOADING broadcast with the
                    // target path.
                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.isLoaded(url)) {
                        String outputPath = intent.getStringExtra(TO_PATH_EXTRA_KEY);

                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        AudioCacheService.this.addPendingUrl(url);

                        AudioCacheService.this.broadcastDownloading(url, outputPath);
                    }
                }
            }
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(FROM_URI_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.isLoaded(url)) {
                        // Decides whether this completion lowers activeDownloads; it starts out
                        // true and is cleared only for a download that belongs to another cache
                        // file and is not pending here.
                        boolean isFinal = true;
                        String outputPath = intent.getStringExtra(TO_PATH_EXTRA_KEY);

                        // The flag is set before the status so that anything reacting to the
                        // DOWNLOADED status change through statusCallback already sees the item
                        // flagged.
                        AudioCacheService.this.cacheMap.setFlag(url, true);
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // The play PendingIntent is fired before the pending bookkeeping and the
                        // DOWNLOADED broadcast, so playback can start as soon as the file is in
                        // place.
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA_KEY, false);
                        if (autoplay) {
                            PendingIntent playPendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA_KEY);
                            try {
                                if (playPendingIntent != null) {
                                    playPendingIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                                // oh well, no autoplay then
                            }
                        }

                        // Example: a download starts while file A is current, so activeDownloads
                        // is 1 and the URL is pending. After a switch to file B that also has the
                        // URL loaded, DOWNLOADED arrives naming A. Since the URL is still pending,
                        // isFinal stays true and the count drops to 0. If the URL had not been
                        // pending, the count would be left as it is.
                        if (!isCurrentCacheFile && !AudioCacheService.this.isPending(url)) {
                            isFinal = false;
                        }

                        // Keeps the rule that pendingUrls is either null or non-empty.
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(url, outputPath);

                        // Example: two downloads started, count 2. The first DOWNLOADED lowers it
                        // to 1 and the notification stays. The second lowers it to 0, which saves
                        // pending changes through saveIfChanged and then removes the notification
                        // with stopForeground(true).
                        if (isFinal) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above was skipped because the URL is not loaded in
                    // the current map. The updater's reply comes back to AudioCacheUpdaterReceiver
                    // with SAVED, CANCELLED or ERROR.
                    if (!isCurrentCacheFile) {
                        // Downloaded for another cache file: let the updater record it there
                        String outputPath = intent.getStringExtra(TO_PATH_EXTRA_KEY);
                        if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && outputPath != null && !outputPath.isEmpty()) {
                            Intent requestIntent = new Intent("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, then the file name,
                            // key and path are set explicitly under the keys the updater request
                            // uses.
                            requestIntent.putExtras(intent.getExtras());
                            requestIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA_KEY, cacheFileName);
                            requestIntent.putExtra(KEY_EXTRA_KEY, url);
                            requestIntent.putExtra(PATH_EXTRA_KEY, outputPath);

                            // The updater is started as a foreground service, as the saver is,
                            // while the loader and downloader are started with plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, requestIntent);
                        }
                    }
                }
            }
            // Updates only the notification; the item's status and the pending and active counts
            // are left unchanged.
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(FROM_URI_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.isLoaded(url)) {
                        long progress = intent.getLongExtra(PROGRESS_BYTES_EXTRA_KEY, 0);
                        long total = intent.getLongExtra(TOTAL_BYTES_EXTRA_KEY, 0);
                        String outputPath = intent.getStringExtra(TO_PATH_EXTRA_KEY);

                        // Shows only the file name. Example: "/data/cache/song.mp3" becomes
                        // "song.mp3". A path with no '/' falls back to '\\', so "C:\\a\\b.mp3"
                        // becomes "b.mp3". A path with neither separator is shown whole, and a
                        // null path shows as "".
                        String outputFile = "";
                        if (outputPath != null) {
                            int lastSlash = outputPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = outputPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                outputFile = outputPath.substring(lastSlash + 1);
                            } else {
                                outputFile = outputPath;
                            }
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(outputFile)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status is always set to CANCELLED for a matching item, but the pending set and
            // activeDownloads change only for the current file or a pending URL, the same rule
            // DOWNLOADED applies through isFinal.
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(FROM_URI_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.isLoaded(url)) {
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentCacheFile || AudioCacheService.this.isPending(url)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Sends an ERROR broadcast carrying the downloader's message and the URL, the same
            // intent broadcastErrorMessage would build. When no message is supplied, it sends the
            // generic error broadcast, whose file extra is empty.
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(FROM_URI_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.isLoaded(url)) {
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                        String errorString = intent.getStringExtra(ERROR_MESSAGE_EXTRA_KEY);
                        if (errorString != null && errorString.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR_BROADCAST_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(ERROR_MESSAGE_EXTRA_KEY, errorString);
                            errorIntent.putExtra(FILE_EXTRA_KEY, url);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Counting follows the CANCELLED case: only the current file or a pending
                        // URL lowers activeDownloads, and reaching zero triggers the save and ends
                        // the foreground state.
                        if (isCurrentCacheFile || AudioCacheService.this.isPending(url)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests sent by FileDownloaderReceiver. There is no
     * file-name check here, so whether a reply affects the counters depends only on whether its
     * URL is in pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra(KEY_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    String outputPath = intent.getStringExtra(PATH_EXTRA_KEY);

                    // Fires the play PendingIntent carried by the updater's broadcast, as the
                    // DOWNLOADED handler does for the downloader's broadcast.
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA_KEY, false);
                    if (autoplay) {
                        PendingIntent playPendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA_KEY);
                        try {
                            if (playPendingIntent != null) {
                                playPendingIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            // oh well, no autoplay then
                        }
                    }

                    // A pending URL is removed and lowers activeDownloads; in both branches the
                    // DOWNLOADED broadcast goes out with the saved path.
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(url, outputPath);

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(url, outputPath);
                    }
                }
            }
            // A cancelled update only releases a pending URL and its slot in activeDownloads; no
            // broadcast is sent.
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(KEY_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            // Handled like CANCELLED: no error broadcast is sent, only the pending bookkeeping and
            // the possible save and stopForeground.
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(KEY_EXTRA_KEY);
                if (url != null && url.length() > 0) {
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters here: the broadcast and notification managers must exist before anything
        // is broadcast or notified, and on Android O and later the channel must exist before the
        // first notification is built.
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.emptyMap sentinel with a new empty
        // map, so the service never writes into the sentinel.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.emptyMap) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
        }
        // Needed because the cacheMap field initializer runs before statusCallback is assigned,
        // fields being initialized in the order they are declared, so the initial map starts
        // without a status callback.
        this.cacheMap.statusCallback = this.statusCallback;

        if (downloaderReceiver == null) {
            // The action strings must match exactly the ones FileDownloaderReceiver compares, or
            // the matching broadcasts are never delivered.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
            // Clears the save guard so that the first startSaver call is not rejected as a
            // duplicate.
            this.savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
            // Clears the load guard so that the first loadCache call is not rejected as a
            // duplicate.
            this.loadingFileName = "";
        }

        // The actions must match those checked in AudioCacheUpdaterReceiver, which answers the
        // SET_DOWNLOADED requests.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if it was registered, and its field is then nulled,
        // so a second onCreate registers it again.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run before cacheMap is nulled below, because startSaver passes this.cacheMap to the
        // saver and skips a null map.
        this.saveIfChanged();

        // The map may still be held in the static registry after the service is gone, so its
        // callbacks are detached and no longer reach this instance.
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action; the action is compared with each action constant in
        // turn, and an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals(START_ACTION)) {
            // starting the service is all this action does
        } else if (action.equals(SAVE_CACHE_ACTION)) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
            // When no file name is given, falls back to the current cache file name, if there is
            // one.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only if lastChangeTime is newer than
            // lastSaveTime; without it the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA_KEY, false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            this.loadCache(fileName);
        } else if (action.equals(SET_ITEM_ACTION)) {
            // this action is ignored
        } else if (action.equals(DOWNLOAD_ACTION)) {
            String url = intent.getStringExtra(FROM_URI_EXTRA_KEY);
            boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA_KEY, false);
            boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA_KEY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA_KEY);
            // The result of startDownload is not used here; the outcome reaches callers through
            // the broadcasts.
            this.startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(DELETE_ACTION)) {
            String url = intent.getStringExtra(FROM_URI_EXTRA_KEY);
            this.deleteItem(url);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it, so pending
        // work has to be requested again.
        return START_NOT_STICKY;
    }

    //region Cache Saver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or "" when no save is running; it rejects a second save of the
     * same name and filters the saver's broadcasts.
     */
    private String savingFileName;

    public static final String SAVE_CACHE_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.action.SAVE_CACHE";
    public static final String SAVED_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.SAVED";

    /**
     * Skips an empty name, a null map, and a file that is already being saved. The intent carries
     * only the file name; the map is made reachable through the static registry under that name
     * before the saver starts. A save of a different file while one is running replaces
     * savingFileName, and broadcasts for the first file are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap items) {
        if (fileName != null && fileName.length() > 0 && items != null && !fileName.equals(this.savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, items);
            saverIntent.putExtra(FILENAME_EXTRA_KEY, fileName);

            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    void saveCache(String fileName) {
        // Saves the current map under the given name, which may differ from currentFileName.
        this.startSaver(fileName, this.cacheMap);
    }

    /**
     * Each of the three outcomes for the file being saved clears savingFileName and then starts
     * the queued load, if one is waiting. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                // A broadcast for a file other than savingFileName is ignored, including one from
                // an earlier save that a newer save replaced.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    broadcastCacheSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }
    //endregion

    //region Cache Loader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or "" when no load is running; it works like savingFileName
     * for the loader.
     */
    private String loadingFileName;

    public static final String LOAD_CACHE_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.action.LOAD_CACHE";
    public static final String LOADED_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.LOADED";

    /**
     * A load request waiting for a save to finish; "" means none. Every completed save, whatever
     * its outcome, starts this load and clears it.
     */
    private String queuedFileName = "";

    void loadCache(String fileName) {
        // Ignores an empty name and a name that is already loading, so repeated requests start
        // AudioCacheLoader only once per file until the loader reports back.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(FILENAME_EXTRA_KEY, fileName);

            this.loadingFileName = fileName;
            this.startService(loaderIntent);
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load of the current file switches to the loaded map. A
     * MERGE_AND_DELETE load of another file absorbs that file into the current cache and deletes
     * it. LOADED for any other file without the merge flag is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA_KEY, false)) {
                        // take over the loaded map, merge the current one into it and delete its file
                        boolean fileNotFound = true;
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap otherMap = getCacheMap(fileName);
                            if (otherMap != null) {
                                fileNotFound = false;
                                otherMap.deleteCallback = AudioCacheService.this.deleteCallback;
                                otherMap.statusCallback = AudioCacheService.this.statusCallback;
                                // Skips merging a map into itself and merging from a null current
                                // map.
                                if (otherMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    otherMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = otherMap;
                                // After this call the current file name maps to the merged map,
                                // while the other file's entry is removed further down. An empty
                                // currentFileName is ignored by registerCacheMap.
                                registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // result is ignored.
                                final File otherFile = getFileStreamPath(fileName);
                                final String filePath = otherFile.getAbsolutePath();
                                if (otherFile.exists()) {
                                    FileDeleteTask otherDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    otherDeleteTask.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);

                                // The registry is known to be non-null here, because getCacheMap
                                // just returned a map from it.
                                cacheMaps.remove(fileName);
                            }
                        }
                        if (!fileNotFound) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // out under the current file name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // Passing true merges the previous map into the loaded one. If the
                        // registry holds no map for the name, switchCacheFile installs an empty
                        // map instead, and its loadCache call returns early because
                        // loadingFileName still equals the name until the reset below.
                        AudioCacheService.this.switchCacheFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            // Only the load currently in progress is reported as cancelled; loadingFileName is
            // cleared so the same file can be requested again.
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                // For a merge request, a missing file is only recorded in preferences; otherwise
                // the matching load is reported as a generic error.
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA_KEY, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            if ("com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                // Errors on merge requests are dropped without a broadcast, and the load guard is
                // left as it is.
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA_KEY, false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }
    //endregion

    //region get, set, start download, delete
    private void saveIfChanged() {
        // Saves under currentFileName; when that name is still "", startSaver does nothing.
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFileName, this.cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 give true. Equal times give false,
        // which is also the result before the first status change, when both are 0.
        return this.lastChangeTime > this.lastSaveTime;
    }

    @Override
    public void setItemProgress(String key, int progress) {
        // All the item setters do nothing once onDestroy has cleared cacheMap.
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (this.cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public boolean startDownload(String originalUrl, boolean overwrite, boolean autoplay, PendingIntent playPendingIntent) {
        // A URL that is already pending reports success without starting anything or changing
        // activeDownloads.
        if (isPending(originalUrl)) {
            return true; // download already in progress
        }

        // Returns false for a null or empty URL, a missing map, or no network; returns true when
        // the file is already cached or a download was started.
        if (this.cacheMap != null && originalUrl != null && originalUrl.length() > 0) {
            // A cached item whose file no longer exists on disk falls through to a new download;
            // overwrite skips this check entirely.
            if (!overwrite && this.cacheMap.isCached(originalUrl)) {
                String path = this.cacheMap.getFilePath(originalUrl);
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    // Sets the status to READY for a file that is already present, then sends
                    // ALREADY_IN_CACHE instead of downloading it again.
                    this.cacheMap.setStatus(originalUrl, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(originalUrl, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                Notification loadingNotification = getNotificationBuilder().setContentText("").build();
                // Enters the foreground and raises activeDownloads before the downloader starts,
                // so every later outcome broadcast has a slot to release.
                showForegroundNotification(loadingNotification);
                this.cacheMap.setStatus(originalUrl, CacheItem.CacheStatus.QUEUED);

                File directory = new File(this.cacheMap.getDirectory());
                directory.mkdirs();
                // The item's path is set to a temporary path, so the getFilePath call below
                // returns that path and it becomes the downloader's target.
                String tempFilePath = this.cacheMap.createTempPath(originalUrl);
                this.cacheMap.setPath(originalUrl, tempFilePath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(FROM_URI_EXTRA_KEY, originalUrl);
                downloaderIntent.putExtra(TO_PATH_EXTRA_KEY, this.cacheMap.getFilePath(originalUrl));
                downloaderIntent.putExtra(ACCEPT_HEADER_EXTRA_KEY, "audio/*");
                downloaderIntent.putExtra(AUTOPLAY_EXTRA_KEY, autoplay);
                // Records which cache file the download belongs to; FileDownloaderReceiver
                // compares this with currentFileName when the download finishes.
                downloaderIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA_KEY, this.currentFileName);
                downloaderIntent.putExtra(TIMESTAMP_EXTRA_KEY, System.currentTimeMillis());
                if (playPendingIntent != null) {
                    downloaderIntent.putExtra(AUTOPLAY_INTENT_EXTRA_KEY, playPendingIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file check above is skipped.
                downloaderIntent.putExtra(OVERWRITE_EXTRA_KEY, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA_KEY, unacceptableMimeTypes);

                this.startService(downloaderIntent);
                // Local broadcasts are delivered through the main looper, so this method returns
                // before the receiver can see any broadcast for this URL.
                this.addPendingUrl(originalUrl);

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean queueDownload(String originalUrl) {
        // A plain download: no overwrite and no autoplay.
        return this.startDownload(originalUrl, false, false, null);
    }

    @Override
    public boolean deleteItem(final String originalUrl) {
        // Needs a map, a non-empty URL and an available network, and returns true whenever the
        // item is cached, even if its path is empty and nothing is deleted. An existing file is
        // deleted in the background and the result is reported by broadcast. A file that is
        // already missing is marked as not flagged and READY at once, without a DELETED broadcast.
        if (this.cacheMap != null && originalUrl != null && originalUrl.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isCached(originalUrl)) {
                    final String filePath = cacheMap.getFilePath(originalUrl);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean success) {
                                    // On success the flag is cleared before the status goes back
                                    // to READY, then DELETED is broadcast with the URL and path;
                                    // on failure an error message naming the path is broadcast
                                    // instead.
                                    if (success) {
                                        AudioCacheService.this.cacheMap.setFlag(originalUrl, false);
                                        AudioCacheService.this.cacheMap.setStatus(originalUrl, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(originalUrl, filePath);
                                    } else {
                                        String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                        broadcastErrorMessage(originalUrl, errorMessage);
                                    }
                                }
                            });
                            task.execute(filePath);
                        } else {
                            cacheMap.setFlag(originalUrl, false);
                            cacheMap.setStatus(originalUrl, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String originalUrl) {
        // Returns CacheItem.empty() when the map has been cleared, never null from this branch.
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(originalUrl);
        }
        return CacheItem.empty();
    }
    //endregion

    //region Constants & Fields
    public static final String START_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.action.START";
    public static final String ALREADY_IN_CACHE_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DOWNLOAD_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.action.DOWNLOAD";
    public static final String DOWNLOADING_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.DOWNLOADED";
    public static final String DELETED_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.DELETED";
    public static final String CANCELLED_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.CANCELLED";
    public static final String STATUS_CHANGE_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ERROR_BROADCAST_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.broadcast.ERROR";
    public static final String SET_ITEM_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.action.SET_ITEM";
    public static final String DELETE_ACTION = "com.pelrilia.inkachristiemp3offlinefullalbum.AudioCache.action.DELETE";

    /**
     * Static, so it is shared by every instance of this service in the process and outlives
     * onDestroy; keys are cache file names, and the map is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Empty or null names are ignored; a null map removes the entry for that name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name, an unregistered name, or when nothing has been
        // registered yet.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Records a true flag under "notfound_" plus the file name in the private
            // "AudioCacheService" preferences; apply writes it to disk asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Declared before cacheMap so that it is already initialized when the cacheMap initializer
     * passes it to the constructor.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMessage);
            }
        }
    };

    /**
     * The initial map has no status callback until onCreate assigns one; onCreate also replaces it
     * if it is null or the shared empty sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);

    /**
     * Every status change marks the cache as changed for hasUnsavedChanges, sends STATUS_CHANGE,
     * and is forwarded to statusListener when one is set.
     */
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String originalUrl, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(originalUrl, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(originalUrl, status);
            }
        }
    };

    /**
     * "" until switchCacheFile runs. It is sent with every download and used as the default for
     * the save and load actions.
     */
    String currentFileName = "";

    private AudioCacheController.StatusListener statusListener;

    /**
     * Reuses the registry's map for the name if there is one: it takes over the callbacks and,
     * when overwrite is true, merges the current map into it. Otherwise it creates an empty map,
     * registers it under the name and starts a load. Either way currentFileName is updated last.
     */
    void switchCacheFile(String fileName, boolean overwrite) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            this.cacheMap.statusCallback = this.statusCallback;
            registerCacheMap(fileName, this.cacheMap);
            this.loadCache(fileName);
        } else {
            newMap.deleteCallback = this.deleteCallback;
            newMap.statusCallback = this.statusCallback;
            if (overwrite && this.cacheMap != null && newMap != this.cacheMap) {
                newMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newMap;
        }
        this.currentFileName = fileName;
    }

    @Override
    public boolean isLoaded(String originalUrl) {
        // The getters below return false or "" once cacheMap has been cleared.
        if (this.cacheMap != null) {
            return this.cacheMap.isLoaded(originalUrl);
        }
        return false;
    }

    @Override
    public boolean isCached(String originalUrl) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(originalUrl);
        }
        return false;
    }

    @Override
    public String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public String getFilePath(String originalUrl) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(originalUrl);
        }
        return "";
    }

    @Override
    public String getTempPath(String originalUrl) {
        if (this.cacheMap != null) {
            return this.cacheMap.getTempPath(originalUrl);
        }
        return "";
    }
    //endregion

    //region Broadcasts
    void broadcastDeleted(String fromUri, String toPath) {
        // Sent by the deleteItem task and by deleteCallback, with the original URL and the path of
        // the removed file.
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA_KEY, fromUri);
        intent.putExtra(TO_PATH_EXTRA_KEY, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        // Sent after a normal load of the current file and after a merge load, with the loaded
        // file's name.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(LOADED_BROADCAST_ACTION);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(FILENAME_EXTRA_KEY, fileName);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        // Sent by the downloader's DOWNLOADED handler and by the updater's SAVED handler, whether
        // or not the URL was pending.
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA_KEY, fromUri);
        intent.putExtra(TO_PATH_EXTRA_KEY, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Tells listeners that no download was started because the file already exists at the
        // given path.
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA_KEY, fromUri);
        intent.putExtra(TO_PATH_EXTRA_KEY, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String message) {
        // Carries the message together with the URL or key it concerns, under FILE_EXTRA_KEY.
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA_KEY, message);
        intent.putExtra(FILE_EXTRA_KEY, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        // Generic error: FILE_EXTRA_KEY is set to "" and no message extra is added.
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA_KEY, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCacheSaved(String fileName) {
        // Sent only when the saver reports SAVED for the file in savingFileName.
        Intent savedIntent = new Intent();
        savedIntent.setAction(SAVED_BROADCAST_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA_KEY, fileName);
        this.localBroadcastManager.sendBroadcast(savedIntent);
    }

    void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        // The status is sent as its enum name, so listeners can turn it back with
        // CacheStatus.valueOf; a null status cannot be sent this way.
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA_KEY, status.name());
        intent.putExtra(FILE_EXTRA_KEY, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        // Relays the downloader's DOWNLOADING event under this service's own action, with the
        // source URL and the target path.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADING_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA_KEY, fromUri);
        intent.putExtra(TO_PATH_EXTRA_KEY, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        // Used for both cancelled saves and cancelled loads; the file name is the only thing that
        // tells them apart.
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA_KEY, fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region Extra Keys
    public static final String FILENAME_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.FILENAME";
    public static final String ONLY_IF_CHANGED_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.ONLY_IF_CHANGED";
    public static final String OVERWRITE_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.OVERWRITE";
    public static final String FROM_URI_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.FROM_URI";
    public static final String TO_PATH_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.TO_PATH";
    public static final String ERROR_MESSAGE_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.ERROR_MESSAGE";
    /**
     * Set by the loader on its broadcasts; it chooses the merge-and-delete handling in
     * AudioCacheLoaderReceiver.
     */
    public static final String MERGE_AND_DELETE_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.MERGE_AND_DELETE";
    public static final String FILE_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.FILE";
    public static final String STATUS_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.STATUS";
    /**
     * Carries the cache file name that was current when a download started, from startDownload
     * through the downloader's broadcasts and into the updater request.
     */
    public static final String AUDIO_CACHE_FILENAME_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME";
    /**
     * KEY and PATH name the URL and the saved file path in the updater request and in the
     * updater's replies.
     */
    public static final String KEY_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.KEY";
    public static final String PATH_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.PATH";
    public static final String AUTOPLAY_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.AUTOPLAY_INTENT";
    public static final String ACCEPT_HEADER_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.ACCEPT_HEADER";
    public static final String TIMESTAMP_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.TIMESTAMP";
    public static final String UNACCEPTABLE_MIME_TYPES_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Read as long values from PROGRESS broadcasts, defaulting to 0, and narrowed to int for the
     * notification progress bar.
     */
    public static final String PROGRESS_BYTES_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES_EXTRA_KEY = "com.pelrilia.inkachristiemp3offlinefullalbum.extra.TOTAL_BYTES";
    //endregion

}
