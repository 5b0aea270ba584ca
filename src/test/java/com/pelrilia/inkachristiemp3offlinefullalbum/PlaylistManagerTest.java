/*
 * Checks the playlist service's expand, save, load and cancel work and the status it writes to its
 * preferences. Intents are run through Host. Outcomes come from the playlist broadcasts, from
 * readStatus and from the static current playlist. forgetPlaylist clears that playlist after each
 * test so none leaks into the next.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    // The extras' names, as a client writes them.
    private static final String EXTRA = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.";
    /**
     * Action names are the shared prefix plus "action." and the command, e.g. ACTION plus
     * "EXPAND".
     */
    private static final String ACTION = PlaylistManager.getPrefix() + "action.";
    private final Host host = new Host();

    public PlaylistManagerTest() throws Exception {
    }

    @After
    public void forgetPlaylist() {
        PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent intent(Context context, String action) {
        // Names PlaylistManager as the component, which Host.runServices needs in order to find
        // the class to run.
        return new Intent(ACTION + action, null, context, PlaylistManager.class);
    }

    private Intent intent(String action) {
        return intent(host.app, action);
    }

    private Intent expand(String fileName) {
        return expand(host.app, fileName);
    }

    /** Expands the current playlist with the shipped arrays and saves it into the file. */
    static Intent expand(Context context, String fileName) {
        // Static with a Context so StartExample can build the same request; SAVE_AFTER_EXPANDING
        // makes one run expand the playlist and then save it into fileName.
        return intent(context, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.runServices();
    }

    private PlaylistStatus status() {
        // Read from the service's shared preferences, so it still gives the last status written
        // after the service has been destroyed.
        return PlaylistManager.readStatus(host.app);
    }

    private static Playlist bare() {
        // Only the playlist's own fields are set; no tracks are given to the builder, so an expand
        // has to fill them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("album", "Album");
        builder.title = "Title";
        builder.artist = "Artist";
        builder.description = "About";
        builder.artwork = "cover.png";
        return builder.build();
    }

    @Test
    public void expandFillsTheCurrentPlaylistAndSavesIt() {
        PlaylistManager.setCurrentPlaylist(bare());
        run(expand("expanded.json"));

        assertEquals("album", host.last(Host.PLAYLIST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", host.last(Host.PLAYLIST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Expanding also hands this same object, not an equal one, to AudioService.playlist.
        assertSame(playlist, AudioService.playlist);
        assertEquals(Arrays.asList("album", "Album", "Title", "Artist", "About", "cover.png"),
                Arrays.asList(playlist.id, playlist.name, playlist.title, playlist.artist, playlist.description, playlist.artwork));
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // The track count equals the number of titles; for n titles, track n minus 1 must take
        // entry n minus 1 of each of the four arrays.
        Playlist.Track last = playlist.tracks.get(titles.length - 1);
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[titles.length - 1], last.file);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_descriptions)[titles.length - 1], last.description);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_track_types)[titles.length - 1], last.trackType);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        PlaylistManager.setCurrentPlaylist(bare());
        // Empty file name here: the save this test checks is the explicit SAVE to list.json below.
        run(expand(""));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("list.json", host.last(Host.PLAYLIST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Cleared so the playlist checked after loading can only have come from list.json.
        PlaylistManager.setCurrentPlaylist(null);

        run(PlaylistManager.createLoadIntent(host.app, "list.json"));
        Intent loaded = host.last(Host.PLAYLIST + "PLAYLIST_LOADED");
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("album", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // No maximum age was given, and the loaded file counts as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals(expanded.tracks.size(), playlist.tracks.size());
        // Compares the second track, so the shipped arrays must hold at least two entries.
        assertEquals(expanded.tracks.get(1).title, playlist.tracks.get(1).title);
        assertEquals(expanded.tracks.get(1).trackType, playlist.tracks.get(1).trackType);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(bare());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\": ".getBytes());
        }
        // Both written files are now over 10 ms old, past the MAX_AGE given below; old.json parses
        // and is STALE, none.json was never written and is NOT_FOUND, and bad.json's cut-off JSON
        // gives ERROR_LOADING.
        Thread.sleep(20);
        String[] files = {"old.json", "none.json", "bad.json"};
        PlaylistStatus[] statuses = {PlaylistStatus.STALE, PlaylistStatus.NOT_FOUND, PlaylistStatus.ERROR_LOADING};
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            run(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            assertEquals(statuses[i], status());
            // Each failed load is reported as PLAYLIST_NOT_LOADED, with the status name and the
            // file name.
            assertEquals(status().name(), host.last(Host.PLAYLIST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(fileName, host.last(Host.PLAYLIST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "FILENAME"));
        }
        // An empty file name gives an ERROR broadcast instead, and no load in this test succeeds.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", host.last(Host.PLAYLIST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(host.last(Host.PLAYLIST + "PLAYLIST_LOADED"));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFileFail() {
        // No current playlist is set in this test, so expanding fails with ERROR_EXPANDING.
        run(expand("x.json"));
        assertEquals("ERROR_EXPANDING", host.last(Host.PLAYLIST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        PlaylistManager.setCurrentPlaylist(bare());
        run(intent("SAVE"));
        assertEquals("ERROR_SAVING", host.last(Host.PLAYLIST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALoadOrExpandWithoutAPlaylist() {
        PlaylistManager.setCurrentPlaylist(bare());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "c.json"));
        Intent[] work = {PlaylistManager.createLoadIntent(host.app, "c.json"), expand("")};
        for (int i = 0; i < work.length; i++) {
            IntentServiceController<PlaylistManager> manager =
                    Robolectric.buildIntentService(PlaylistManager.class, work[i]).create();
            // CANCEL arrives through onStartCommand before handleIntent runs the queued work. So
            // the load in round 0 ends as CANCELLED_LOADING and the expand in round 1 ends as
            // CANCELLED_EXPANDING, each with one ERROR broadcast.
            manager.get().onStartCommand(intent("CANCEL"), 0, 1);
            manager.handleIntent();
            // Delivers the broadcasts posted to the main looper before they are read.
            Host.idle();
            String expected = i == 0 ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING";
            assertEquals(expected, status().name());
            assertEquals(expected, host.last(Host.PLAYLIST + "ERROR").getStringExtra(EXTRA + "STATUS"));
            // Counts all ERROR actions recorded so far, so it is 1 after the first round and 2
            // after the second.
            assertEquals(i + 1, host.received.stream().filter(intent -> intent.getAction().endsWith("ERROR")).count());
        }
        assertNull(host.last(Host.PLAYLIST + "PLAYLIST_LOADED"));
        assertNull(host.last(Host.PLAYLIST + "PLAYLIST_EXPANDED"));
    }

    @Test
    public void statusIsReadWhileAndAfterTheServiceWorks() {
        List<String> seen = new ArrayList<>();
        // Fires on every preference write and samples the status and the three predicates at that
        // moment, one entry per write.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> seen.add(
                PlaylistManager.readStatus(host.app) + " "
                + PlaylistManager.isExpanding(host.app) + " "
                + PlaylistManager.isLoadingOrExpanding(host.app) + " "
                + PlaylistManager.isSavingOrExpanding(host.app));
        String prefix = PlaylistManager.getPrefix();
        // The preferences file is named by the prefix without its last character.
        host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).registerOnSharedPreferenceChangeListener(listener);
        assertEquals(PlaylistStatus.UNKNOWN, status());

        PlaylistManager.setCurrentPlaylist(bare());
        run(expand("s.json"));
        run(PlaylistManager.createLoadIntent(host.app, "s.json"));
        // Six writes in order: the expand with its save, then the load. isExpanding is true only
        // while EXPANDING, isLoadingOrExpanding also while LOADING, and isSavingOrExpanding also
        // while SAVING.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
                "SAVED false false false", "LOADING false true false", "FRESH false false false"), seen);
    }
}
