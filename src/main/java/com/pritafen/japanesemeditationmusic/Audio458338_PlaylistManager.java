/*
 * Runs three kinds of playlist work on an IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist into full track data from string-array resources, and
 * saving a playlist to a file. Load, expand and save record their progress through setStatus,
 * which keeps a volatile field and commits the same value to shared preferences, so the static
 * helpers readStatus, isLoading, isSaving and isExpanding can query it from other components.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A static
 * playlist field is read by expand and save and replaced by the load and expand broadcasts. A
 * cancel intent is caught in onStartCommand on the main thread, where it flags the running loader
 * or expander.
 */
package com.pritafen.japanesemeditationmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.pritafen.japanesemeditationmusic.PlaylistStatus.*;

public class Audio458338_PlaylistManager extends IntentService {
    /**
     * Replaced by a new loader on each load or save; volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance while the process lives; expand and save both
     * start from whatever playlist is held here.
     */
    private static Playlist currentPlaylist;  // currently loaded playlist

    /**
     * Mirrors the persisted preference; broadcastError and the not-loaded broadcast report this
     * field, so it must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand; the load and expand branches check it to
     * report a cancelled outcome.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    private static final String PACKAGE_PREFIX =
            "com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.";

    public static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    /*
     * Shared preference names
     */
    private static final String PREFS_NAME =
            "com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /*
     * Intent action strings
     */
    // Intent to start task that reads a playlist from a file
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    // Intent to start task that expands a playlist into one with full track data
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    // Intent to start task that writes a playlist to a file
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    // Playlist broadcast action strings
    public static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Defines the key for the status "extra" in an Intent
    public static final String EXTENDED_KEY_STATUS =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS";
    // Defines the key for a playlist ID "extra" in an Intent
    public static final String EXTENDED_KEY_PLAYLIST_ID =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID";
    // Defines the key for a filename "extra" in an Intent
    public static final String EXTENDED_KEY_FILENAME =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME";

    // Defines the key for a "files" resource id in an Intent
    public static final String EXTENDED_KEY_FILES_RES_ID =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID";
    // Defines the key for a "titles" resource id in an Intent
    public static final String EXTENDED_KEY_TITLES_RES_ID =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID";
    // Defines the key for a "descriptions" resource id in an Intent
    public static final String EXTENDED_KEY_DESC_RES_ID =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Defines the key for a "track types" resource id in an Intent
    public static final String EXTENDED_KEY_TRACK_TYPES_RES_ID =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Defines the key for the maximum age of a file to use it
    private static final String EXTENDED_KEY_MAX_AGE_MILLISECS =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Defines the key for the flag that indicates whether to save a playlist after expanding it.
    public static final String EXTENDED_KEY_SAVE_AFTER_EXPANDING =
            "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio458338_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio458338_PlaylistManager.class.getSimpleName());
    }

    /*
     * Creates an intent that can be used to launch this service to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent with no data URI, so it always starts this service.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio458338_PlaylistManager.class);
        i.putExtra(EXTENDED_KEY_FILENAME, filename);

        // long: 86400000L  = 1 day
        // set max to 0 to ignore age
        i.putExtra(EXTENDED_KEY_MAX_AGE_MILLISECS, (long)0);
        // Because this always sends 0, loads started through this helper skip the age check; the
        // one-day default in onHandleIntent applies only to load intents without this extra.
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error;
     * only stale, not found and I/O errors change the status here, so a failed or cancelled load
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            long now;

            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // file's age.
                now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // skip if cancelled or the file could not be opened
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // For example, now 1,000,000 and timestamp 900,000 give an age of 100,000 ms;
                    // with a maximum of 50,000 the file is STALE and null is returned, and a
                    // negative age from a future timestamp is also STALE.
                    long file_age_millisecs = now - fileStore.timestamp;
                    if (max_age_millisecs > 0) {
                        // Ignore file if it is outside the acceptable age range.
                        // Consider future-dated files to be stale.
                        if (file_age_millisecs < 0 || file_age_millisecs > max_age_millisecs) {
                            setStatus(STALE);
                            return null;
                        }
                    }
                    playlist = fileStore.getPlaylist(this);
                    setStatus(FRESH);
                    // The media service is updated before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);  // update media service
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;

    }


    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            // The stored string must be a PlaylistStatus constant name; saveStatusPref writes
            // status.name(), so values written by this class convert back.
            status = PlaylistStatus.valueOf(
                    sp.getString(
                            PREF_KEY_STATUS,
                            UNKNOWN.name()
                    )
            );
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Checks its inputs, then writes through a fresh loader that wraps the playlist; each outcome
     * ends with a matching status and broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // setStatus must come first because broadcastError reports the status field, so the
            // broadcast carries ERROR_SAVING.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);
        // Assigned to fileStore so onDestroy sees a loader while the status is SAVING and leaves
        // it running.
        fileStore = new Playlist.PlaylistLoader(playlist);
        if (fileStore != null) {
            try {
                fileStore.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting every change lets other components read the latest state through readStatus,
        // even while this service is running or after it has stopped.
        saveStatusPref(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_KEY_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call on another thread right after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTENDED_KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTENDED_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTENDED_KEY_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus st = readStatus(c);
        return st == LOADING || st == EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus st = readStatus(c);
        return st == SAVING || st == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel if still working
        if (status != SAVING && fileStore != null) {
            if (fileStore.isRunning() || fileStore.isPending()) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander still running or pending is told to stop when the service is destroyed.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
             expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so an empty filename
                // moves it straight to ERROR_LOADING.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTENDED_KEY_FILENAME);
                final long max_age_millisecs =
                        intent.getLongExtra(EXTENDED_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation wins over any result: the service flag, the loader flag and an
                // expander from an earlier expansion are all checked.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // no playlist loaded
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTENDED_KEY_STATUS, status.name());
                    i.putExtra(EXTENDED_KEY_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Resources res = null;
                Playlist playlist = null;

                setStatus(EXPANDING);

                // A local snapshot, so the static field being replaced during the expansion does
                // not change the playlist being expanded.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String current_playlist_id = current.id;

                // Each resource id defaults to 0 when its extra is missing.
                final int files_res_id = intent.getIntExtra(EXTENDED_KEY_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTENDED_KEY_TITLES_RES_ID, 0);
                final int desc_res_id = intent.getIntExtra(EXTENDED_KEY_DESC_RES_ID, 0);
                final int track_types_res_id =
                        intent.getIntExtra(EXTENDED_KEY_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTENDED_KEY_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // runs and reports ERROR_SAVING.
                final boolean save =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTENDED_KEY_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current_playlist_id);
                    return;
                } else {
                    res = getResources();
                    if (res != null) {
                        // setup expander, copy current playlist info to expander
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            // The four arrays are passed together to expand, which works on them
                            // as parallel lists of file, title, description and type.
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] desc = res.getStringArray(desc_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);

                            expander.category = current.category;
                            expander.imageUrl = current.imageUrl;
                            expander.description = current.description;
                            expander.author = current.author;

                            playlist = expander.expand(
                                files, titles, desc, track_types
                            ).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel sent from onStartCommand during
                // expansion discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null,
                            current != null ? current.id : null);
                } else if (playlist != null) {
                    setStatus(EXPANDED);
                    // The media service receives the snapshot taken before expansion;
                    // broadcastPlaylistExpanded then replaces currentPlaylist with the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(current);  // update media service
                    broadcastPlaylistExpanded(playlist);
                    if (save) {
                        // Saving happens after the expanded broadcast, so listeners see EXPANDED
                        // before the saved or error broadcast, and the status moves on to SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, current_playlist_id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus(SAVING);

                final Playlist current = currentPlaylist;
                final String filename = intent.getStringExtra(EXTENDED_KEY_FILENAME);
                savePlaylist(current, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handle in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel can reach work that the worker
     * thread is still doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                // stop any processing currently running
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service is asked to stop; onHandleIntent still returns normally, and the
                // branches above report the cancellation.
                stopSelf();
            }
        }

        // The superclass queues the intent for the worker thread, cancel intents included, and its
        // return value is passed on unchanged.
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver that calls getCurrentPlaylist gets the playlist
            // named in the broadcast.
            currentPlaylist = playlist;
            i.putExtra(EXTENDED_KEY_FILENAME, filename);
            i.putExtra(EXTENDED_KEY_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the static playlist with the expanded one before receivers are notified, so
            // later saves and expansions work from it.
            currentPlaylist = playlist;
            i.putExtra(EXTENDED_KEY_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }
}
