/*
 * Runs the audio cache and playlist services once on Robolectric and prints what came out. Host
 * records every broadcast. print(Host) empties that record after printing, so the second batch
 * shows only the playlist service's broadcasts.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import static com.pelrilia.inkachristiemp3offlinefullalbum.AudioCacheService.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start, with Robolectric as the host (not run by the plain test command):
 * mvn -B test -Dtest=StartExample -Dtracks=URL[,URL...] -Dplaylist=FILE
 * A client binds the audio cache, switches it to a cache file and downloads each track; then
 * the playlist service loads the playlist file or, when it isn't loaded, expands a bare playlist
 * from the shipped arrays and saves it there. It prints each broadcast and the files that result.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static void print(Host host) {
        for (Intent intent : host.received) {
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
        }
        host.received.clear();
    }

    private static void print(File file) throws Exception {
        // JSON files are printed in full; track files only by name and size.
        System.out.println("file " + file + " (" + file.length() + " bytes)"
                + (file.getName().endsWith(".json") ? ":\n" + AudioCacheDownloadTest.read(file) : ""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host host = new Host();
        // Taken through onBind, as a bound client would get it.
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) host.cache.get().onBind(new Intent())).getService();
        cache.switchCacheFile("audio_cache.json", false);
        host.runServices();
        // With no tracks property, split gives one empty string; that entry and empty ones such as
        // the middle of "a,,b" are skipped.
        for (String url : System.getProperty("tracks", "").split(",")) {
            if (!url.isEmpty()) {
                host.start(new Intent(DOWNLOAD_ACTION).putExtra(FROM_URI_EXTRA_KEY, url));
            }
        }
        print(host);
        print(host.app.getFileStreamPath("audio_cache.json"));
        // listFiles returns null when the directory doesn't exist, which the loop below treats as
        // no files.
        File[] tracks = new File(cache.getCacheDirectory()).listFiles();
        for (File track : tracks != null ? tracks : new File[0]) {
            print(track);
        }

        String playlistFile = System.getProperty("playlist", "playlist.json");
        host.app.startService(PlaylistManager.createLoadIntent(host.app, playlistFile));
        host.runServices();
        // No current playlist after the load means the load didn't set one; a bare playlist is
        // then expanded and saved under the same file name.
        if (PlaylistManager.getCurrentPlaylist() == null) {
            PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("album", "Album").build());
            host.app.startService(PlaylistManagerTest.expand(host.app, playlistFile));
            host.runServices();
        }
        print(host);
        print(host.app.getFileStreamPath(playlistFile));
    }
}
