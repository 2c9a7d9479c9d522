package com.pritafen.japanesemeditationmusic;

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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a job that is already running. The
 * current status is also written to SharedPreferences, so other components can read it through
 * readStatus.
 */
public class Radio248774_PlaylistManager extends IntentService {

    /**
     * The status is kept under the STATUS key in this preferences file, and readStatus reads the
     * same file.
     */
    private static final String PREFS_NAME = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String LOAD = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist replace it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    public Radio248774_PlaylistManager() {
        super("Radio248774_PlaylistManager");
    }

    /**
     * Persists a <code>PlaylistStatus</code> under the provided <code>key</code> to this object's <code>SharedPreferences</code>.
     *
     * @param key The key to use when persisting the status.
     * @param status The <code>PlaylistStatus</code> to be persisted.
     */
    private void persistStatus(String key, PlaylistStatus status) {

        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless a playlist is being saved.

        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // A save is left out so that a write in progress is not switched to CANCELLED.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Stop the playlist builder if it is still in use.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    // loadPlaylist leaves loadedPlaylist alone. broadcastPlaylistLoaded sets it,
                    // and only for a non-null result that was not cancelled.
                    Playlist p = loadPlaylist(playlistFileName, maxAgeSecs);

                    // Report the result unless loading was cancelled.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistBuilder == null || !playlistBuilder.isCancelled())) {

                        if (p != null) {
                            broadcastPlaylistLoaded(playlistFileName, p);
                        } else {
                            // EXTRA_STATUS carries the reason loadPlaylist left in status, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the
                // playlist partway through.
                final Playlist playlist = loadedPlaylist;
                String playlistId = null, fileName = null;
                Playlist expandedPlaylist = null;
                boolean saveExpandedPlaylist = false;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four IDs must be supplied. 0 is never a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int iconsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    saveExpandedPlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check whether expanding has been cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before build() so that CANCEL or onDestroy can
                            // cancel it while it runs.
                            playlistBuilder = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(iconsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(tracksTypesResId);

                                // Everything except the track arrays is carried over from the
                                // loaded playlist.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.imageUrl = playlist.imageUrl;

                                expandedPlaylist = playlistBuilder
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Notify subscribers if expanding was cancelled.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // This also replaces loadedPlaylist with the expanded playlist.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Save the expanded playlist if needed.
                        if (saveExpandedPlaylist) {
                            // Runs on the same worker thread after the EXPANDED broadcast, so the
                            // status then moves on to SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds at this moment. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Saves the provided <code>Playlist</code> instance to the file named <code>fileName</code>.
     * @param playlist The <code>Playlist</code> to be saved.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty name, is reported as ERROR_SAVING and no write is
        // attempted.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that CANCEL can reach it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                // SAVED is set only if write returns without throwing. Only IOException is caught.
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Loads the <code>Playlist</code> identified by <code>playlistFileName</code>. Nothing is read
     * if the loader was cancelled or failed, or if the file is older than <code>maxAgeSecs</code>.
     * <br /><br />
     * This method does not update the value of <code>loadedPlaylist</code>. After invoking it, the new value
     * of <code>loadedPlaylist</code> should be set explicitly and a broadcast notification sent if
     * needed.
     *
     * @param playlistFileName The file name of the playlist to be loaded.
     * @return A reference to the playlist instance if it was loaded successfully, <code>null</code> if not.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeSecs) {
        Playlist playlist = null;
        // Kept in the field so that CANCEL can set its state.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before load(), so the age is measured from the start of this request.
                long startTime = System.currentTimeMillis();

                playlistLoader.load(this, playlistFileName);

                // Skip reading if loading was cancelled or failed.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadedAt = playlistLoader.timestamp;
                    // Example: with maxAgeSecs at 86400000 and timestamp 25 hours before
                    // startTime, elapsedTime is 90000000 and the result is STALE.
                    long elapsedTime = startTime - loadedAt;

                    // If maxAgeSecs > 0, only read the file if it isn't too old.
                    if (maxAgeSecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else{
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is updated only on a fresh read.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets the value of <code>status</code> and persists it to <code>SharedPreferences</code>.
     * @param status The status to be set.
     */
    private void setStatus(final PlaylistStatus status) {
        // Broadcasts put the in-memory value in EXTRA_STATUS. readStatus uses the persisted copy.
        this.status = status;
        persistStatus(STATUS, status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel any running load, save or expansion.

        if (intent != null && CANCEL.equals(intent.getAction())) {
            // This runs before the intent is queued, so it reaches work already in progress on the
            // worker thread.
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stopping the service also runs onDestroy, which repeats these cancellations.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a broadcast notifying subscribed receivers that the playlist identified by
     * <code>playlistFileName</code> has been loaded.
     *
     * @param playlistFileName The name of the playlist that has been loaded.
     * @param playlist The <code>Playlist</code> instance that has been loaded.
     */
    private void broadcastPlaylistLoaded(final String playlistFileName, final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so a receiver calling getLoadedPlaylist already sees this playlist.
        // The playlist must be non-null.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast event notifying subscribers that the playlist specified by
     * {@code playlistFileName} wasn't loaded for the reason described by {@code status}.
     */
    private void broadcastPlaylistNotLoaded(final String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast notifying subscribed receivers that the playlist represented by <code>playlist</code>
     * has been expanded.
     *
     * @param playlist The <code>Playlist</code> instance that has been expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast notifying subscribed receivers that the playlist represented by <code>playlist</code>
     * has been saved.
     *
     * @param fileName The fileName of the playlist that has been saved.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast notifying subscribed receivers that an error occurred while either:
     * <ul>
     *     <li>Attempting to load a playlist from a given filename,</li>
     *     <li>Attempting to expand the loaded playlist, and/or</li>
     *     <li>Attempting to save a given playlist.</li>
     * </ul>
     *
     * @param filename The fileName of the playlist that caused the error to occur (if any).
     * @param playlistId The ID of the playlist that caused the error to occur (if any).
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // status is whatever the caller set just before, which tells receivers which operation
        // failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Creates and returns an <code>Intent</code> to load the playlist represented by
     * <code>playlistFileName</code>.
     *
     * @param packageContext A <code>Context</code> instance to be used for the intent.
     * @param playlistFileName The fileName of the playlist to be loaded.
     * @return An <code>Intent</code> to load the playlist represented by <code>playlistFileName</code>.
     */
    static Intent createLoadIntent(final Context packageContext, final String playlistFileName) {
        Intent loadIntent = new Intent(LOAD, null,
                packageContext, Radio248774_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // 0 turns off the age check in loadPlaylist, so a file of any age is read.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Sets the new value of <code>loadedPlaylist</code>.
     *
     * @param playlist A reference to the <code>Playlist</code> instance that will be set as the value of loadedPlaylist.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the <code>Playlist</code> instance that is currently loaded.
     *
     * @return A reference to the <code>Playlist</code> instance that is currently loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A convenience method to synchronously read the state of <code>PlaylistManager</code> from
     * persisted storage.
     *
     * @param context A <code>ContextWrapper</code> instance.
     * @return The <code>PlaylistStatus</code> instance read from persisted storage.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String name = PlaylistStatus.UNKNOWN.name();

        if (prefs != null && prefs.contains(STATUS)) {
            name = prefs.getString(STATUS, name);
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * A convenience method to build a string containing the prefix of the <code>PlaylistManager</code>'s
     * "intent". This String can be used when one needs to reference a <code>PlaylistManager</code>
     * action without using the classes constants (e.g. <code>LOAD</code>).
     *
     * @return The prefix of the <code>PlaylistManager</code>'s "intent".
     */
    public static String getActionPrefix() {
        // Must match the start of the action and broadcast constants. The EXTRA_ keys use a
        // different prefix, without Radio248774.
        return "com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.";
    }

    /**
     * Determines whether a playlist is currently being loaded or expanded.
     *
     * @param context A <code>ContextWrapper</code> instance.
     * @return <code>true</code> if a playlist is currently being loaded or expanded, <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted value, so a process that ended mid-load still reports LOADING here.
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a playlist is currently being saved or expanded.
     *
     * @param context A <code>ContextWrapper</code> instance.
     * @return <code>true</code> if a playlist is currently being saved or expanded, <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether a playlist is currently being expanded.
     *
     * @param context A <code>ContextWrapper</code> instance.
     * @return <code>true</code> if a playlist is currently being expanded, <code>false</code>
     *         otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
