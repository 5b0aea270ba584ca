/*
 * Checks how the cache service saves its map to a file, switches to or reloads another, merges an
 * old file into the current map, and records a download that ends after a switch. The files live
 * in the app's private files directory and are read back through getFileStreamPath. Results come
 * from Host's recorded broadcasts and the service's queries.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import static com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheService.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private final Host host = new Host();
    /**
     * Not final: the switching test replaces it with a second service built after the first is
     * destroyed.
     */
    private AudioCacheService service = host.cache.get();

    public AudioCacheFilesTest() throws Exception {
    }

    private void save(String fileName, boolean onlyIfChanged) {
        host.start(new Intent(SAVE_CACHE_ACTION).putExtra(FILENAME_EXTRA_KEY, fileName)
                .putExtra(ONLY_IF_CHANGED_EXTRA_KEY, onlyIfChanged));
    }

    /**
     * Marks an item as cached without downloading it, by the flag and the status that the saved
     * JSON stores as "cached" and "status".
     */
    private void setCached(String url) {
        service.setItemFlag(url, true);
        service.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
    }

    @Test
    public void saveWritesTheMapUnlessNothingChanged() throws Exception {
        setCached("http://tracks/one.mp3");
        save("saved.json", false);
        File file = host.app.getFileStreamPath("saved.json");
        assertTrue(AudioCacheDownloadTest.read(file).contains("one.mp3"));
        assertEquals("saved.json", host.last(Host.CACHE + "SAVED").getStringExtra(FILENAME_EXTRA_KEY));

        file.delete();
        // Nothing changed since the last save, so the only-if-changed save writes nothing and the
        // deleted file stays gone.
        save("saved.json", true);
        assertFalse(file.exists());
    }

    @Test
    public void switchingLoadsTheFileAndReloadsIt() throws Exception {
        String url = Host.serve() + "kept.mp3";
        host.start(new Intent(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA_KEY, url));
        String path = service.getFilePath(url);
        save("switch.json", false);
        host.cache.destroy();
        registerCacheMap("switch.json", null);

        // This service is not Host's controller, so it is started below through onStartCommand
        // directly rather than through Host.start.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("not a cache".getBytes());
        }
        for (String bad : new String[] {"missing.json", "broken.json"}) {
            // Cleared each round so that last sees only this file's broadcasts: a missing file and
            // an unparseable file must each give ERROR and no LOADED.
            host.received.clear();
            service.switchCacheFile(bad, false);
            host.runServices();
            assertNotNull(host.last(Host.CACHE + "ERROR"));
            assertNull(host.last(Host.CACHE + "LOADED"));
        }
        assertFalse(service.isCached(url));

        service.switchCacheFile("switch.json", false);
        host.runServices();
        assertEquals("switch.json", host.last(Host.CACHE + "LOADED").getStringExtra(FILENAME_EXTRA_KEY));
        assertTrue(service.isCached(url));
        // The reloaded map gives the same path as before the restart.
        assertEquals(path, service.getFilePath(url));

        host.received.clear();
        // A load with no file name is expected to reload the current file, switch.json.
        service.onStartCommand(new Intent(LOAD_CACHE_ACTION), 0, 1);
        host.runServices();
        assertEquals("switch.json", host.last(Host.CACHE + "LOADED").getStringExtra(FILENAME_EXTRA_KEY));
    }

    @Test
    public void mergeTakesTheOldFilesItemsAndDeletesIt() throws Exception {
        setCached("http://tracks/old.mp3");
        save("old.json", false);
        service.switchCacheFile("new.json", false);
        host.runServices();
        setCached("http://tracks/new.mp3");

        for (String old : new String[] {"old.json", "gone.json"}) {
            // Starts the loader directly, once for a saved file and once for one that doesn't
            // exist, asking it to merge each into the current map and delete it.
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(FILENAME_EXTRA_KEY, old).putExtra(MERGE_AND_DELETE_EXTRA_KEY, true));
            host.runServices();
        }
        // gone.json sends no LOADED, so the last one recorded is old.json's.
        assertEquals("old.json", host.last(Host.CACHE + "LOADED").getStringExtra(FILENAME_EXTRA_KEY));
        assertTrue(service.isCached("http://tracks/old.mp3"));
        assertTrue(service.isCached("http://tracks/new.mp3"));
        assertFalse(host.app.getFileStreamPath("old.json").exists());
        // The missing file is remembered in the service's preferences under a notfound_ key with
        // the file name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.json", false));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchCacheFile("first.json", false);
        host.runServices();
        String url = Host.serve() + "late.mp3";
        // Starts the download without running it, so the switch comes first; runServices then runs
        // the downloader and the loader in the order they were started.
        host.cache.withIntent(new Intent(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA_KEY, url)).startCommand(0, 1);
        service.switchCacheFile("second.json", false);
        host.runServices();

        String path = host.last(Host.CACHE + "DOWNLOADED").getStringExtra(TO_PATH_EXTRA_KEY);
        assertEquals(url, host.last(Host.CACHE + "DOWNLOADED").getStringExtra(FROM_URI_EXTRA_KEY));
        // The finished item goes to first.json, the file that was current when it began, and not
        // into second.json's map.
        JSONObject item = new JSONArray(AudioCacheDownloadTest.read(host.app.getFileStreamPath("first.json"))).getJSONObject(0);
        assertEquals(url, item.getString("url"));
        assertEquals(path, item.getString("path"));
        assertTrue(item.getBoolean("cached"));
        assertEquals("DOWNLOADED", item.getString("status"));
        assertFalse(service.isLoaded(url));
    }
}
