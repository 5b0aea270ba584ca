/*
 * Keeps in one volatile static field the playlist last handed over by PlaylistManager after a load
 * or an expand, each hook simply replacing it.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

/**
 * The player's side of the playlist service. The player itself is not in this code: these hooks
 * keep the playlist handed to them as the one the player plays.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
