/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, while
 * onStartCommand acts on CANCEL at once on the main thread. Load reads a file through
 * Playlist.PlaylistStore and checks its age; expand rebuilds the current playlist with tracks from
 * four string-array resources through Playlist.PlaylistBuilder; save writes the current playlist.
 * Every step stores a status both in a field and in SharedPreferences, which the static queries
 * read, and results go out as local broadcasts whose extras name the file, playlist id or status.
 * The static currentPlaylist links the actions: a load or expand sets it, and expand and save read
 * it.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load or save a playlist, and (if necessary) expand it with descriptive metadata.
 */
public class PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences in which this service stores its status.
     */
    private static final String PREFS_NAME = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager";

    //region The actions supported by this intent-service.
    /**
     * Action to load a playlist.
     */
    private static final String ACTION_LOAD = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.action.LOAD";
    /**
     * Action to expand a playlist (without metadata) to have descriptive metadata.
     */
    private static final String ACTION_EXPAND = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.action.EXPAND";
    /**
     * Action to save a playlist to file.
     */
    private static final String ACTION_SAVE = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.action.SAVE";
    /**
     * Action to cancel any playlist activity that is currently in progress.
     */
    private static final String ACTION_CANCEL = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.action.CANCEL";
    //endregion

    //region The "extra data" fields this service uses.
    /**
     * Name of the extra field which holds the filename of a playlist to be loaded or saved.
     */
    private static final String EXTRA_FILENAME = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.FILENAME";
    /**
     * Name of the extra field which holds the resource-ID of a string-array of filenames, for a
     * playlist to be reconstituted (expanded).
     */
    private static final String EXTRA_FILES_RES_ID = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Name of the extra field which holds the resource-ID of a string-array of titles, for use in
     * a playlist being reconstituted (expanded).
     */
    private static final String EXTRA_TITLES_RES_ID = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Name of the extra field which holds the resource-ID of a string-array of descriptive text,
     * for use in a playlist being reconstituted (expanded).
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Name of the extra field which holds the resource-ID of a string-array of track-types, for
     * use in a playlist being reconstituted (expanded).
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the extra field which holds the ID of a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the extra field which tells the playlist expander whether to save the expanded
     * playlist afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the extra field which holds the maximum age of a playlist file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the extra field which holds the status of a return action.
     */
    private static final String EXTRA_STATUS = "com.pelrilia.inkachristiemp3offlinefullalbum.PlaylistManager.extra.STATUS";
    //endregion

    //region The broadcast-receiver events which this service sends.
    /**
     * Event sent when a playlist has been successfully loaded.
     */
    private static final String PLAYLIST_LOADED = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Event sent when a playlist that the caller wanted to load was not loaded.
     */
    private static final String PLAYLIST_NOT_LOADED = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Event sent when a playlist has been successfully expanded to have descriptive metadata.
     */
    private static final String PLAYLIST_EXPANDED = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Event sent when a playlist has been successfully saved to file.
     */
    private static final String PLAYLIST_SAVED = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Event sent when an error occurs during the loading, expanding, or saving of a playlist.
     */
    private static final String BROADCAST_ERROR = "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.broadcast.ERROR";
    //endregion

    /**
     * The holder of the current playlist.
     */
    private static Playlist currentPlaylist;

    // Field to hold the current state of this service. Updated when this instance starts or finishes
    // any action, and also stored in the SharedPreferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // "true" only if this instance has been asked to cancel the current operation.
    private volatile boolean cancelled;
    // Reference to the storage-handler, if any, for this instance. This object will do whatever
    // needs to be done to load or save a Playlist.
    private volatile Playlist.PlaylistStore playlistStore;
    // Reference to the Playlist-builder, if any, for this instance. This object will do whatever
    // needs to be done to expand a Playlist.
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    // The sender which will send broadcasts to clients, such as BroadcastReceivers.
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService leaves intent redelivery off by default, so a request lost when the process
     * dies is not retried and its stored status is not updated.
     */
    public PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    /**
     * Creates an Intent which asks this service to load the specified playlist file, with no
     * limit on its age.
     *
     * @param context
     *            - A context such as an Activity or Service.
     * @param playlistFilename
     *            - The filename of the playlist to be loaded.
     *
     * @return - The Intent to start this service with.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Naming both the action and this class makes the intent explicit and gives onHandleIntent
        // the LOAD action it switches on; no data URI is set.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        // A null or empty filename is not rejected here; onHandleIntent reports it as
        // ERROR_LOADING.
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 disables the age check in loadPlaylist; leaving the extra out would apply the one-day
        // default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // Building the intent starts nothing; the caller must pass it to startService.
        return intent;
    }

    /**
     * Detects whether there is an in-progress expand operation.
     *
     * @param context
     *            - A context such as an Activity or Service.
     *
     * @return "true" only if this service is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING is stored when an expand starts and replaced at its end by EXPANDED,
        // CANCELLED_EXPANDING or ERROR_EXPANDING, or later by SAVED or ERROR_SAVING when the
        // expand also saves.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Detects whether there is an in-progress load or expand operation.
     *
     * @param context
     *            - A context such as an Activity or Service.
     *
     * @return "true" only if this service is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // LOADING lasts from the start of a load until loadPlaylist stores FRESH, STALE, NOT_FOUND
        // or ERROR_LOADING, or onHandleIntent stores CANCELLED_LOADING.
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Detects whether there is an in-progress save or expand operation.
     *
     * @param context
     *            - A context such as an Activity or Service.
     *
     * @return "true" only if this service is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // SAVING is stored by onHandleIntent for a save and again by savePlaylist, so it also
        // covers the save that can follow an expand.
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist that is currently loaded into memory.
     *
     * @return - The current playlist, or "null" if no playlist has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        // This returns whatever was last set or loaded; a successful expand replaces it with the
        // expanded playlist.
        return currentPlaylist;
    }

    /**
     * Returns the status which is stored in this service's SharedPreferences.
     *
     * @param context
     *            - A context-object such as an Activity or Service.
     *
     * @return - The stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned unless a stored value is found below.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is static so callers can query the status without starting the service.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            // With no stored status, UNKNOWN is used. The stored value lasts until the next
            // setStatus, so it can still read LOADING or EXPANDING after the service has gone
            // away.
            String statusName =
                    sharedPreferences.contains("STATUS")
                        ? sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                        : PlaylistStatus.UNKNOWN.name();
            // valueOf throws IllegalArgumentException for a stored name that is no PlaylistStatus
            // constant, and nothing here catches it.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns the prefix which starts all Intent actions and broadcasts known to this service.
     *
     * @return - A string with the constant value from the intent actions.
     */
    public static String getPrefix() {
        // This covers the action and broadcast names only. The EXTRA_ names use a shorter prefix
        // that lacks the Audioplayer_1612667389_d0738de902 segment.
        return "com.pelrilia.inkachristiemp3offlinefullalbum.Audioplayer_1612667389_d0738de902.PlaylistManager.";
    }

    /**
     * Sets the specified playlist as the one to operate on.
     *
     * @param playlist
     *            - The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by every instance and stays set after the
        // service is destroyed, for as long as the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the specified file.
     *
     * @param playlist
     *            - The playlist to save.
     * @param playlistFilenameToSave
     *            - The filename in which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String playlistFilenameToSave) {

        // A null playlist or a null or empty filename fails at once without touching storage; a
        // save action with no current playlist ends here.
        if (playlist == null || playlistFilenameToSave == null || "".equals(playlistFilenameToSave))
            {
            // The status is set before sendErrorBroadcast because that method copies the status
            // field into its extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFilenameToSave, null);
            }
        else    {
            // Stored before the store is made, so readers see SAVING for the whole save.
            setStatus(PlaylistStatus.SAVING);

            // This stays in the field during the save; onDestroy does not cancel it while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                    // save reports its own failures, JSON ones included, only as IOException,
                    // after marking the store FAILED.
                    playlistStore.save(this, playlistFilenameToSave);

                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(playlistFilenameToSave);
                    }
            catch (IOException e) {
                    // Only IOException is caught; other exceptions leave the status at SAVING.
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(playlistFilenameToSave, null);
                    }
            }
    }

    /**
     * Defines or redefines the status of this service, both in memory and in the
     * SharedPreferences.
     *
     * @param status
     *            - The value to store.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first, so this instance's broadcasts carry the new status even when
        // nothing could be stored.
        this.status = status;
        // Both copies are needed. The field feeds this instance's broadcasts, and the preference
        // serves the static readers, which work without a service instance.
        saveStatus("STATUS", status);
    }

    /**
     * Unconditionally sends a broadcast announcing that the file was successfully saved.
     *
     * @param fileName - The name of the file that was saved.
     */
    private void sendSavedBroadcast(String fileName) {
        // Prepare an Intent to broadcast.
        Intent intent = new Intent();
        // Only the filename goes with it; no playlist id is added.
        intent.setAction(PLAYLIST_SAVED);
        // NB status-info is stored in the SharedPreferences, so isn't needed for this broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Include the filename as an "extra", so the UI can act on what it actually did.
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Send this intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Defines or redefines a value for a preference of this service's SharedPreferences.
     *
     * @param key
     *            - The key of the value to store in the shared-preferences.
     * @param value
     *            - The value to store in the shared-preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // setStatus passes "STATUS", the same key readStatus looks up.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by constant name and turned back with valueOf, so renaming a
                // PlaylistStatus constant leaves older stored values unreadable.
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before the next step,
                // such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Unconditionally sends a broadcast announcing that an error has occurred.
     *
     * @param fileName
     *            - The name of the file that was loaded or saved.
     * @param playlistId
     *            - The ID of the playlist returned.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        // Prepare an Intent to broadcast.
        Intent intent = new Intent();
        // One action covers every failure; receivers tell load, save and expand errors apart by
        // the STATUS extra, such as ERROR_SAVING or CANCELLED_EXPANDING.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is taken from the status field, so callers must set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or ID leaves the extra out rather than adding a null value.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send this intent.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads a playlist from the specified file, and returns an object holding it.
     *
     * @param playlistFilename
     *            - The filename of the playlist to be loaded.
     * @param maxAgeMillisecs
     *            - The maximum acceptable age for a playlist (in milliseconds), or 0 for no limit.
     *
     * @return - A playlist if the loading is successful and (if appropriate) the playlist is
     *         fresh enough, or "null" if not.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

        // Prepare to read the playlist file.
        Playlist result = null;
        // This is kept in the field, not a local, so onStartCommand and onDestroy can mark it
        // CANCELLED while it loads.
        playlistStore = new Playlist.PlaylistStore();
        // A malformed file reaches the IOException catch, because the store wraps JSONException,
        // and so ends ERROR_LOADING.
        try {
            // Record the current time now, so as to measure the age of the playlist.
            long startTimeMillisecs = System.currentTimeMillis();

            // Load this file.
            playlistStore.load(this, playlistFilename);
            // A cancelled or FAILED store yields null without changing the status, so the
            // status stays LOADING.
            if (playlistStore.isCancelled()
                // If the store has been cancelled or errored-out,
                // don't build the playlist.
                || playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED)
                { }

            else {
                // Check the age of the playlist, if a limit has been specified.
                long incomingAge = startTimeMillisecs - playlistStore.timestampMillis;
                // A limit of 0 or less means no age check. Age is measured from just before
                // loading. For example, a start of 10,000 with a file timestamp of 4,000 gives
                // an age of 6,000, which is STALE for a limit of 5,000 and FRESH for 6,000. A
                // timestamp later than the start gives a negative age, which is also STALE.
                if (maxAgeMillisecs > 0) {
                    // If it is too old, return no playlist.
                    if (incomingAge < 0 || incomingAge > maxAgeMillisecs) {
                        // No playlist is made, so the loaded data is dropped and onHandleIntent
                        // sends PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only returned here; onHandleIntent decides whether
                        // it becomes currentPlaylist.
                        result = new Playlist(playlistStore, this);
                        // FRESH is stored before the player hook runs; onHandleIntent can still
                        // replace it with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                        // Hands the playlist to AudioService, which keeps it as its current one.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    // This branch is the one createLoadIntent's 0 leads to.
                    result = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this narrower catch has to come
            // first to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();

            // Only IOException is caught; any other exception from load reaches the caller.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // null for stale, missing, failed and cancelled loads; onHandleIntent tells them apart by
        // the status field and the store's state.
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is created before any intent is handled, and every broadcast method relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent works through
     * earlier intents one at a time on the worker thread. A cancel is handled here because, queued
     * behind a running load or expand, it would reach onHandleIntent only after that work had
     * finished. The fields it touches are volatile so the worker thread sees the change.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent goes straight to IntentService, which still queues it, and onHandleIntent
        // then does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this instance's life, so any later load or expand it
                // handles is reported as cancelled; save does not check it.
                cancelled = true;

                // Mark the store as cancelled, if there is one.
                if (playlistStore != null) {
                    // Reaches the store the worker may be using now; load checks the state only on
                    // entry and when finishing, so a load already reading completes its read but
                    // does not become FINISHED. Unlike onDestroy, this also marks a saving store,
                    // though save still writes its file.
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                    }
                // Cancel the builder, if there is one.
                if (playlistBuilder != null) {
                    // The builder's checks at the start and end of build turn this into a null
                    // result.
                    playlistBuilder.cancel();
                    }
                // Stopping leads to onDestroy, which also cancels a store or builder that is still
                // pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A store that is saving is left unmarked. Only a store that is loading is set to
        // CANCELLED when the service is destroyed.
        if  (status != PlaylistStatus.SAVING) {
            // Cancel the store if it is still active.
            if (playlistStore != null
                && (playlistStore.state ==  Playlist.PlaylistStore.StoreState.PENDING
                    || playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING))
                {
                // A load that then finishes keeps CANCELLED, and onHandleIntent's check on the
                // store reports CANCELLED_LOADING.
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // Only an unfinished builder is marked, so an expand whose build already returned is not
        // reported as cancelled afterwards.
        if (playlistBuilder != null
            // Cancel the builder if it is still active.
            && (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING
                || playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING))
            {
            playlistBuilder.cancel();
        }

        // IntentService's onDestroy stops the worker's looper after the fields above are marked,
        // so intents still queued are not handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Determine which action this intent has asked us to do.
        if (intent != null) {
            // An unknown action falls through every branch and does nothing, not even a broadcast.
            final String action = intent.getAction();

            // Load a saved playlist.
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so even an invalid request shows LOADING
                // for a moment.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent always sets 0 instead, which means no limit.
                final long playlistMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // No store is made in this case, and the error broadcast reports ERROR_LOADING.
                if (playlistFilenameToLoad == null || "".equals(playlistFilenameToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilenameToLoad, null);
                }
                else {
                        // Load the playlist.
                        Playlist loadedPlaylist = loadPlaylist(playlistFilenameToLoad, playlistMaxAgeMillisecs);

                        // Don't deliver the playlist if the operation was cancelled.
                        if (cancelled
                            || (playlistStore != null
                                && playlistStore.isCancelled())
                            || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
                            {
                            // A cancel takes precedence over a playlist that did load. The
                            // playlist is neither kept as currentPlaylist nor announced as loaded.
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            sendErrorBroadcast(playlistFilenameToLoad, null);
                            }

                        else if (loadedPlaylist != null) {
                            // Prepare an Intent to broadcast.
                            Intent broadcastIntent = new Intent();
                            // Success has its own action, apart from the shared error action.
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the new playlist, and include its ID as an "extra".
                            currentPlaylist = loadedPlaylist;
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // that calls getCurrentPlaylist gets the new playlist.
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilenameToLoad);
                            // The id is null when the file had none.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            // Send this intent.
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Prepare an Intent to broadcast.
                            Intent broadcastIntent = new Intent();
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist. If the store ended FAILED without throwing, it is
                            // still LOADING.
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Include the error-status as an "extra".
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            // The filename goes back so a receiver can tell which load failed.
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilenameToLoad);

                            // Send this intent.
                            broadcastManager.sendBroadcast(broadcastIntent);
                            }
                    }
            }

            // Expand a playlist to have descriptive metadata.
            else if (ACTION_EXPAND.equals(action)) {
                // Stored before anything is checked, so isExpanding is true even for a request
                // that fails at once.
                setStatus(PlaylistStatus.EXPANDING);

                // Build the new playlist.
                Playlist expandedPlaylist = null;
                // Expansion works on whatever playlist is current, set by an earlier load or by
                // setCurrentPlaylist. With none, ERROR_EXPANDING is sent without an ID.
                Playlist playlistToExpand = currentPlaylist;

                // Without a current playlist no builder is made and none of the resource extras
                // are read.
                if (playlistToExpand != null) {
                    // The ID is captured now so the error broadcasts below can name the playlist.
                    String playlistId = playlistToExpand.id;

                    // Copy all of the parameters which have been supplied
                    // to this service instance.
                    final int playlistFilesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // This filename serves only the save after expanding; the playlist to expand
                    // comes from currentPlaylist, not from a file.
                    final String playlistFilenameToSave =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever SAVE_AFTER_EXPANDING says. A
                    // missing (null) filename does not, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean playlistSaveNeeded =
                            !"".equals(playlistFilenameToSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before the build starts skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        }

                    else {
                        // Each of the four array IDs defaults to 0 when its extra is absent, and 0
                        // is never a valid resource ID. Callers must therefore supply all four for
                        // getStringArray to succeed.
                        Resources resources = getResources();
                        // If this were null no build would run, and unless cancelled the outcome
                        // is ERROR_EXPANDING.
                        if (resources != null) {
                            // This is stored in the field so a cancel can reach the builder while
                            // it builds.
                            this.playlistBuilder =
                                    new Playlist.PlaylistBuilder(
                                        playlistToExpand.id,
                                        playlistToExpand.name);
                            // Retrieve the arrays of filenames, titles,
                            // descriptions, and track-types.
                            String[] playlistFiles =
                                resources.getStringArray(playlistFilesResId);
                            // An ID with no string-array resource makes getStringArray throw
                            // Resources.NotFoundException, which nothing here catches, leaving
                            // EXPANDING as the stored status.
                            String[] playlistTitles =
                                resources.getStringArray(playlistTitlesResId);
                            String[] playlistDescriptions =
                                resources.getStringArray(playlistDescriptionsResId);
                            // The other arrays are matched by index to the files array; one
                            // shorter than it makes setTracks throw
                            // ArrayIndexOutOfBoundsException, e.g. 10 files and 9 titles fail at
                            // index 9.
                            String[] playlistTrackTypes =
                                resources.getStringArray(playlistTrackTypesResId);

                            // Copy any metadata that exists in the playlist being filled out.
                            this.playlistBuilder.title
                                    = playlistToExpand.title;
                            // Metadata comes from the current playlist while the tracks come only
                            // from the resources, so the old track list is not carried over.
                            this.playlistBuilder.artist
                                    = playlistToExpand.artist;
                            this.playlistBuilder.description
                                    = playlistToExpand.description;
                            this.playlistBuilder.artwork
                                    = playlistToExpand.artwork;

                            // Fill playlistBuilder with files and metadata.
                            expandedPlaylist =
                                    this
                                        .playlistBuilder
                                        .setTracks(
                                            playlistFiles,
                                            playlistTitles,
                                            playlistDescriptions,
                                            playlistTrackTypes)
                                        .build();
                       }
                    }

                    // If the builder has been cancelled, don't deliver its output.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // A builder cancelled during the build takes precedence over any playlist
                        // it produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        }

                    // Replace the current playlist by the expanded one.
                    else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast and before any save, so after a
                        // save the status ends as SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The player gets the expanded playlist before the broadcast and before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Prepare an Intent to broadcast.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Keep the new playlist, and include its ID as an "extra".
                        currentPlaylist = expandedPlaylist;
                        // Only the id is sent; the playlist itself is reachable through
                        // getCurrentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        // Send this intent.
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Save the expanded playlist, if that was asked for.
                        if (playlistSaveNeeded) {
                            // The save runs on the worker thread after the expanded broadcast has
                            // gone out.
                            savePlaylist(expandedPlaylist, playlistFilenameToSave);
                            }
                    }
                    else if (!cancelled) {
                        // The !cancelled guard keeps a second broadcast from following the
                        // CANCELLED_EXPANDING already sent when a cancel came before the build.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }

            // Save a playlist.
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist or no filename, it ends
                // as ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilenameToSave = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current when this intent is handled, which may be one
                // that a load or expand queued just before has set.
                savePlaylist(currentPlaylist, playlistFilenameToSave);
            }

            // Cancelling is handled in onStartCommand.
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
