/*
 * Checks how the audio cache service downloads, reports, skips, deletes and evicts tracks. Each
 * test drives the service through Host, which runs every IntentService a start sets off. It then
 * reads the outcome from the last broadcast of an action, from the service's own queries and from
 * the files on disk. The URL path picks the loopback server's reply: .mp3 succeeds, .html is a web
 * page, and anything else is a 404.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import static com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own broadcast manager, recorder
     * and service; host must be initialised before service, which reads from it.
     */
    private final Host host = new Host();
    private final AudioCacheService service = host.cache.get();

    public AudioCacheDownloadTest() throws Exception {
    }

    private void download(String url) {
        host.start(new Intent(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA_KEY, url));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void downloadCachesTheTrackPlaysItAndSavesTheCacheFile() throws Exception {
        // Switching first gives the downloaded item a cache file to be written to; runServices
        // then runs what the switch started.
        service.switchCacheFile("current.json", false);
        host.runServices();
        String url = Host.serve() + "song.mp3";
        // What the notification shows while the download goes on.
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.pelrilia.inkachristiemp3offlinefullalbum.FileDownloader.broadcast.PROGRESS");
        // An intent filter matches only if it holds every category of the broadcast, so the
        // default category is added for progress broadcasts that carry it.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification's text at each progress broadcast; the test expects
                // exactly one, showing the file name.
                shown.add(shadowOf((NotificationManager) context.getSystemService("notification"))
                        .getNotification(R.id.audio_download_notification).extras.getString("android.text"));
            }
        }, progress);
        // The service is expected to send this broadcast once the track is cached, and the shadow
        // records it among the app's global broadcasts checked below.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA_KEY, url)
                .putExtra(AUTOPLAY_EXTRA_KEY, true).putExtra(AUTOPLAY_INTENT_EXTRA_KEY, play));

        String path = host.last(Host.CACHE + "DOWNLOADING").getStringExtra(TO_PATH_EXTRA_KEY);
        Intent downloaded = host.last(Host.CACHE + "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI_EXTRA_KEY));
        assertEquals(path, downloaded.getStringExtra(TO_PATH_EXTRA_KEY));
        // The server's body is "audio " plus the request path, so the saved file holds "audio
        // /song.mp3".
        assertEquals("audio /song.mp3", read(new File(path)));
        assertTrue(service.isCached(url));
        assertEquals(Arrays.asList("song.mp3"), shown);
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The item was written to current.json, the file switched to above, as the first element
        // of its JSON array.
        assertEquals(url, new JSONArray(read(host.app.getFileStreamPath("current.json"))).getJSONObject(0).getString("url"));

        // Another URL whose file has the same name gets a path of its own.
        download(url + "?copy");
        assertNotEquals(path, service.getFilePath(url + "?copy"));
        assertTrue(service.isCached(url + "?copy"));
        assertEquals("audio /song.mp3", read(new File(path)));
    }

    @Test
    public void unfinishedDownloadsAreReported() throws Exception {
        String page = Host.serve() + "page.html";
        download(page);
        // page.html is answered with 200 but a text/html type, and the download is expected to
        // fail on that type.
        assertTrue(host.last(Host.CACHE + "ERROR").getStringExtra(ERROR_MESSAGE_EXTRA_KEY).contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);

        // gone.ogg ends neither in .mp3 nor in .html, so the server answers 404.
        download(Host.serve() + "gone.ogg");
        assertTrue(host.last(Host.CACHE + "ERROR").getStringExtra(ERROR_MESSAGE_EXTRA_KEY).contains("404"));

        // The downloader stopped before it ends.
        String url = Host.serve() + "stopped.mp3";
        host.cache.withIntent(new Intent(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA_KEY, url)).startCommand(0, 1);
        // Only the cache service ran, so the downloader's intent is still queued; building the
        // downloader from it and destroying it before handleIntent starts the work on a stopped
        // service, which must end as CANCELLED with no file left.
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(host.app).getNextStartedService()).create().destroy().handleIntent();
        Host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatedDownloadStartsNoSecondOne() throws Exception {
        String url = Host.serve() + "again.mp3";
        Intent intent = new Intent(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA_KEY, url);
        host.cache.withIntent(intent).startCommand(0, 1);
        // Two starts for the same URL, with start IDs 1 and 2, must queue only one downloader, as
        // the empty queue after taking the first shows.
        host.cache.withIntent(intent).startCommand(0, 2);
        Intent started = shadowOf(host.app).getNextStartedService();
        assertNull(shadowOf(host.app).getNextStartedService());
        // Runs the queued downloader by hand, since only the cache service itself was started.
        host.app.startService(started);
        host.runServices();

        download(url);
        Intent already = host.last(Host.CACHE + "ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(url), already.getStringExtra(TO_PATH_EXTRA_KEY));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Counts over every broadcast recorded in this test: the repeated request produced no
        // second DOWNLOADING.
        assertEquals(1, host.received.stream().filter(i -> i.getAction().endsWith("DOWNLOADING")).count());
    }

    @Test
    public void deleteRemovesCachedTrackOnly() throws Exception {
        String url = Host.serve() + "old.mp3";
        download(url);
        String path = service.getFilePath(url);
        host.start(new Intent(DELETE_ACTION).putExtra(FROM_URI_EXTRA_KEY, url));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(path, host.last(Host.CACHE + "DELETED").getStringExtra(TO_PATH_EXTRA_KEY));

        int count = host.received.size();
        // Deleting a URL the cache doesn't know sends no broadcast at all.
        host.start(new Intent(DELETE_ACTION).putExtra(FROM_URI_EXTRA_KEY, url + "?unknown"));
        assertEquals(count, host.received.size());
    }

    @Test
    public void boundClientAnswersFromTheMapAndOldestTrackMakesRoom() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheController controller = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = Host.serve() + "bound.mp3";
        // Queued through the bound interface, the download still runs as a started service, hence
        // runServices.
        controller.queueDownload(url);
        host.runServices();
        String path = host.last(Host.CACHE + "DOWNLOADED").getStringExtra(TO_PATH_EXTRA_KEY);
        assertTrue(controller.isCached(url));
        assertEquals(path, controller.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, controller.getItem(url).status);
        assertEquals(new File(path).getParent(), controller.getCacheDirectory());

        controller.setItemStatus(url, CacheItem.CacheStatus.READY);
        Host.idle();
        // The status change reaches clients as a STATUS_CHANGE broadcast carrying the status name.
        assertEquals("READY", host.last(Host.CACHE + "STATUS_CHANGE").getStringExtra(STATUS_EXTRA_KEY));

        // Adds as many queued URLs as the default size, one item more than allowed: with a size of
        // N there are N plus 1, so the oldest, bound.mp3, is evicted, its file deleted and its
        // entry dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            controller.setItemStatus(url + i, CacheItem.CacheStatus.QUEUED);
        }
        Host.idle();
        assertEquals(url, host.last(Host.CACHE + "DELETED").getStringExtra(FROM_URI_EXTRA_KEY));
        assertFalse(new File(path).exists());
        assertFalse(controller.isLoaded(url));
    }
}
