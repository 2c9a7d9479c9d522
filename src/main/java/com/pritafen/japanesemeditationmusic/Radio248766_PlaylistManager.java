/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static getStatus helpers. A load reads a file through PlaylistLoader and publishes the result as
 * the static current playlist. An expand rebuilds that current playlist from string-array
 * resources through PlaylistExpander and may then save it, and a save writes the current playlist
 * to a file. Cancel requests skip the queue in onStartCommand and flag the loader and expander
 * that the worker thread is using.
 */
package com.pritafen.japanesemeditationmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pritafen.japanesemeditationmusic.Playlist.PlaylistExpander;
import com.pritafen.japanesemeditationmusic.Playlist.PlaylistLoader;
import com.pritafen.japanesemeditationmusic.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background.
 */
public class Radio248766_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; these and the broadcast actions below all begin
     * with ACTION_PREFIX.
     */
    private static final String ACTION_LOAD = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys, unlike the actions, lack the Radio248766 segment and so do not start with
     * ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.";
    private static final String STATUS_PREFS_NAME = "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager";
    /**
     * Static so that it outlives the service instance, which IntentService stops once its queue is
     * empty; the load and expand paths replace it, and the save path reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand, and checked by the load and expand paths.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio248766_PlaylistManager() {
        super("Radio248766_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as accepting any file
     * age; without that extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio248766_PlaylistManager.class);
        intent.putExtra(Radio248766_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file. Returns the playlist instance, or null
     * if not found, too old, or otherwise failed.
     *
     * @param fileName Name of the file to load.
     * @param maxAge   Longest acceptable number of milliseconds since the file was created;
     *                 zero or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not add to the
                // file's age. Example: maxAge 86400000 and a timestamp 90000000 ms before now give
                // an age of 90000000, which exceeds maxAge, so the status becomes STALE and null
                // is returned.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A loader that was cancelled or failed without throwing yields null and leaves
                // the status as the caller set it, which is LOADING in onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future also counts as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by setStatus from any context and returns UNKNOWN when nothing is
     * stored yet; a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist nextPlaylist) {
        currentPlaylist = nextPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = Radio248766_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once here because every broadcast in the service goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is left running, so a save is not cut short
        // when the service is destroyed; otherwise pending or running loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that pollers see LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day; createLoadIntent always sends 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                // A null or empty file name ends the request with ERROR_LOADING and an error
                // broadcast, which omits the file name when it is null.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Checked after loading because a cancel from onStartCommand can arrive while
                // loadPlaylist runs; the expander check also covers an expander left from an
                // earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on the current playlist, so a load must have succeeded earlier
                // in this process; without one the request ends in ERROR_EXPANDING with neither
                // file name nor id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String playlistId = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing;
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    int filenamesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than the empty string; a null
                    // name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source's id and name. The next
                            // lines copy the remaining metadata.
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filenamesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(typesResourceId);
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                // The four arrays go to expand in the order files, titles,
                                // descriptions, types, and build turns the result into the new
                                // playlist.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand during expand marks the expander, so the flag
                    // is read here after expand returns.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before the broadcast, so receivers
                            // read the expanded playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the status ends as SAVED or
                            // ERROR_SAVING rather than EXPANDED.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; if that is null, savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent waits behind the queued requests; the flags reach the worker thread
            // through the volatile fields.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // super.onStartCommand passes every intent, cancel included, to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING
     * with an error broadcast; an IOException during the write does the same after its stack trace
     * is printed.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for the SAVING
            // status before cancelling it.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the status is on disk before the
                // next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Updates the field and the stored copy together, so the status field and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Saved into shared preferences so that it can be read from
        // other contexts through getStatus().
        putStatus(KEY_STATUS, status);
    }

    /**
     * The STATUS extra is copied from the status field, so callers must set the failure status
     * first; the file name and id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets receivers match the actions and broadcasts, which all begin with this string; the extra
     * keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
