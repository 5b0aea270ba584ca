/*
 * Lists the in-progress stages of loading, expanding and saving a playlist, each beside the
 * outcomes that can end it.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

/**
 * The state of the playlist service, as it stores it in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
