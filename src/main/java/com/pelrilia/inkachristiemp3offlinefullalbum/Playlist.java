/*
 * Holds a playlist's descriptive fields and its ordered tracks, plus two helpers that produce new
 * instances. PlaylistStore reads a JSON object from an app-private file into a fresh Playlist, or
 * writes one with the time of saving, and keeps a volatile state that another thread may set to
 * CANCELLED; the constructor taking a store then copies what a load produced. PlaylistBuilder
 * takes an id and name, copied metadata and four parallel arrays, and builds a Playlist with its
 * own copy of the tracks, or returns null once cancelled. PlaylistManager drives both on its
 * worker thread and cancels them from the main thread.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: what it is, and its tracks. PlaylistStore loads and saves one in the app's private
 * files; PlaylistBuilder fills one out with the tracks' files and metadata.
 */
public class Playlist {

    /**
     * Fixed once made; any field may be null, since load reads each with a null default.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String title;
    public String artist;
    public String description;
    public String artwork;
    public List<Track> tracks = new ArrayList<>();

    /**
     * Private, so instances come only from the store, the builder and the copy constructor.
     */
    private Playlist() {
    }

    /**
     * The playlist that the store loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The store must hold a playlist, from a finished load or from its constructor; otherwise
        // this read throws NullPointerException.
        Playlist loaded = store.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.title = loaded.title;
        this.artist = loaded.artist;
        this.description = loaded.description;
        this.artwork = loaded.artwork;
        // The track list is shared with the store's playlist, not copied.
        this.tracks = loaded.tracks;
    }

    /**
     * Loads and saves a playlist as JSON in a private file, with the time it was saved.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * volatile because PlaylistManager sets CANCELLED from the main thread while load or save
         * run on its worker thread.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * Set from the file by a successful load, and to the current time by save.
         */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == StoreState.CANCELLED;
        }

        /**
         * Marks the store FAILED and wraps anything that is not an IOException, so callers deal
         * with one exception type.
         */
        private IOException fail(Exception e) {
            this.state = StoreState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        /**
         * A cancel that arrived during the work keeps CANCELLED instead of being overwritten with
         * FINISHED.
         */
        private void finish() {
            if (!isCancelled()) {
                this.state = StoreState.FINISHED;
            }
        }

        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before loading returns without throwing, keeping CANCELLED and no
            // playlist.
            if (isCancelled()) {
                return;
            }
            this.state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // The whole file is read as one string; anything that is not a JSON object ends
                // FAILED with an IOException.
                JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.artist = json.optString("artist", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                // "tracks" and "timestamp" are required and throw JSONException when missing,
                // while every other field falls back to null.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // Read after the tracks, so a file without it fails even though all tracks parsed,
                // and no playlist is kept.
                this.timestampMillis = json.getLong("timestamp");
                // Stored before finish, so even a store cancelled mid-load holds the loaded
                // playlist.
                this.playlist = loaded;
                finish();
            } catch (JSONException | IOException e) {
                throw fail(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            // save does not check for a cancel first, and setting RUNNING replaces any earlier
            // CANCELLED.
            this.state = StoreState.RUNNING;
            this.timestampMillis = System.currentTimeMillis();
            // MODE_PRIVATE replaces the file's earlier contents.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : this.playlist.tracks) {
                    // JSONObject.put with a null value leaves the key out, so null fields are not
                    // written and load reads them back as null.
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // The same rule applies to the playlist's own fields; only "tracks" and
                // "timestamp" are always present.
                JSONObject json = new JSONObject()
                        .put("id", this.playlist.id)
                        .put("name", this.playlist.name)
                        .put("title", this.playlist.title)
                        .put("artist", this.playlist.artist)
                        .put("description", this.playlist.description)
                        .put("artwork", this.playlist.artwork)
                        .put("tracks", tracks)
                        .put("timestamp", this.timestampMillis);
                out.write(json.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException | IOException e) {
                throw fail(e);
            }
        }
    }

    /**
     * Builds a playlist from its id, name, metadata and the arrays of its tracks.
     */
    public static class PlaylistBuilder {

        public enum BuilderState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        /**
         * volatile for the same cross-thread cancel as the store's state.
         */
        public volatile BuilderState state = BuilderState.PENDING;
        public String title;
        public String artist;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track for each file, with the title, description and type at the same index.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Clears first, so a second call replaces the tracks. Each array is read at every
            // index of files; one that is shorter throws ArrayIndexOutOfBoundsException, e.g. 3
            // files with 2 titles fails at index 2, and extra entries are ignored.
            this.tracks.clear();
            for (int i = 0; i < files.length; i++) {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            // A builder cancelled before building returns null and stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            this.state = BuilderState.RUNNING;
            Playlist built = new Playlist();
            built.id = this.id;
            built.name = this.name;
            built.title = this.title;
            built.artist = this.artist;
            built.description = this.description;
            built.artwork = this.artwork;
            // Copied, so a later setTracks does not change a playlist already built.
            built.tracks = new ArrayList<>(this.tracks);
            // This second check catches a cancel that arrived while the playlist was being
            // assembled.
            if (isCancelled()) {
                return null;
            }
            this.state = BuilderState.FINISHED;
            return built;
        }

        /**
         * Callable from any thread; it does not take back a playlist that build already returned.
         */
        public void cancel() {
            this.state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == BuilderState.CANCELLED;
        }
    }
}
