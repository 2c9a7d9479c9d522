/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus to private
 * SharedPreferences, so the static helpers can check progress without a service instance. The
 * loaded or expanded Playlist is kept in a static field that later expand and save requests read,
 * so a load must succeed before an expand, and a load or expand before a save. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
 */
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

public class Radio248765_PlaylistManager extends IntentService {

    private static final String PLAYLIST_MANAGER = "com.pritafen.japanesemeditationmusic.Radio248765.PlaylistManager";
    private static final String ACTION_PREFIX = "com.pritafen.japanesemeditationmusic.Radio248765.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pritafen.japanesemeditationmusic.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Shared by every request and by the static getter and setter; onHandleIntent sets it only
     * after a successful load or expand, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS_KEY = "STATUS";
    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_EXTRA_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    private LocalBroadcastManager broadcaster;
    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio248765_PlaylistManager() {

        super("Radio248765_PlaylistManager");

    }

    static Intent createLoadIntent(Context c, String filename) {

        Intent intent = new Intent(
                ACTION_LOAD, null, c, Radio248765_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    static PlaylistStatus readStatus(ContextWrapper c) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                PLAYLIST_MANAGER, MODE_PRIVATE);
        // Falls back to UNKNOWN when no status has been written yet; otherwise it parses the
        // stored enum name.
        if (prefs != null && prefs.contains(EXTRA_STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(
                    EXTRA_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;

    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;

    }

    static void setCurrentPlaylist(Playlist playlist) {

        Radio248765_PlaylistManager.currentPlaylist = playlist;

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    static boolean isExpanding(ContextWrapper c) {

        return readStatus(c) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {

        PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper c) {

        PlaylistStatus playlistStatus = readStatus(c);
        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;

    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
     * failed; the status is set for the stale, missing and unreadable cases, while a cancelled or
     * failed loader leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // request began rather than from when reading finished.
                long load_start_millis = System.currentTimeMillis(), age_millisecs;
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age_millisecs = load_start_millis - loader.timestamp;
                    // Example: a start of 100,000,000 and a loader timestamp of 10,000,000 give an
                    // age of 90,000,000, which exceeds the 86,400,000 default, so the result is
                    // STALE. A negative age, meaning a timestamp later than the start, is also
                    // treated as stale. A max age of 0 or less skips this check.
                    if (maxAgeMillisecs > 0 &&
                       (age_millisecs < 0 || age_millisecs > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the playlist before onHandleIntent
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Rejected input is reported as an error broadcast without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The new loader wrapping the playlist is stored in the shared field, so onStartCommand
        // and onDestroy can see it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Every status change is written through to preferences with commit, which writes
     * synchronously, so the static readers see the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;
        saveStatus(EXTRA_STATUS_KEY, status);

    }

    private void broadcastSaved(String filename) {

        Intent msg = new Intent();
        msg.setAction(PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msg);

    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {

        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlist_id) {

        Intent msg = new Intent();
        // Receivers tell the kind of failure apart by the status extra, and by the filename or
        // playlist id when these are given.
        msg.setAction(ACTION_PREFIX + "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(msg);

    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader is not marked cancelled while the status is SAVING; otherwise a running or
        // pending loader is cancelled, and so is any running or pending expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        Intent msg;
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent carry 0 here; load intents without the extra get the
            // one-day default.
            long max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXTRA_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, max_age_ms);
            // Cancellation is checked after loading because a cancel that arrives mid-load sets
            // these flags from the main thread; a cancelled load is reported as an error even if a
            // playlist was read.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result without cancellation means the playlist was stale, missing or failed
            // to load; the status extra carries the PlaylistStatus last set, such as STALE or
            // NOT_FOUND.
            if (playlist == null) {
                msg = new Intent();
                msg.setAction(PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(msg);
                return;
            }
            msg = new Intent();
            msg.setAction(PLAYLIST_LOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only on success, so a failed load keeps the previous
            // one for later expand or save requests.
            currentPlaylist = playlist;
            msg.putExtra(EXTRA_FILENAME, filename);
            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(msg);
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist the last load or expand left in the static
            // field.
            Playlist playlist = currentPlaylist, expanded_playlist = null;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlist_id = playlist.id;
            boolean save_after_expanding = false;
            // The four ids name string arrays of files, titles, descriptions and track types that
            // are passed to the expander; the caller must supply all of them, since 0 is only the
            // default for a missing extra.
            int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test; if the save flag is then set, savePlaylist
            // reports ERROR_SAVING.
            if (!"".equals(filename)) {
                save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancelled request is reported here and goes no further.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before expanding, so a cancel from
                    // onStartCommand can reach it mid-expansion.
                    expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files_res = res.getStringArray(files_res_id),
                                 titles_res = res.getStringArray(titles_res_id),
                                 descriptions_res = res.getStringArray(descriptions_res_id),
                                 track_types_res = res.getStringArray(track_types_res_id);
                        // Metadata is copied from the source playlist onto the expander, so the
                        // built playlist keeps it.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.category = playlist.category;
                        expanded_playlist = expander.expand(
                                files_res, titles_res, descriptions_res, track_types_res).build();
                    }
                }
            }
            // A cancelled expander takes precedence over a built result, so a cancelled expansion
            // is never stored or saved.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
            } else if (expanded_playlist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expanded_playlist != null) {
                    msg = new Intent();
                    msg.setAction(PLAYLIST_EXPANDED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save request
                    // writes the expanded version.
                    currentPlaylist = expanded_playlist;
                    msg.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    broadcaster.sendBroadcast(msg);
                }
                // Saving runs within the same worker call, so the status moves from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (save_after_expanding) {
                    savePlaylist(expanded_playlist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The save uses whatever playlist the last load or expand stored; when there is none,
            // savePlaylist reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches a load
                // or expansion already in progress; stopSelf then ends the service, and onDestroy
                // checks the loader and expander again.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, cancel intents included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);

    }

}
