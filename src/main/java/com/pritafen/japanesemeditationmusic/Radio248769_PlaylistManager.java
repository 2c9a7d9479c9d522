/*
 * Runs playlist work on the IntentService worker thread for four actions, all named with the
 * shared prefix: LOAD reads a playlist file, EXPAND builds a new playlist from the last one plus
 * string arrays from resources, SAVE writes the last playlist to a file, and CANCEL stops work in
 * progress. Each step goes through setStatus, which writes the status to SharedPreferences so the
 * static helpers can read it from other components. Results go out as local broadcasts. The last
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work only after a
 * successful LOAD or EXPAND in the same process. CANCEL is caught in onStartCommand on the main
 * thread, because onHandleIntent would reach it only after the current work ends.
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

public class Radio248769_PlaylistManager extends IntentService {
    /**
     * Replaced on each load and each save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance; EXPAND reads it as its input and SAVE reads it
     * as the playlist to write.
     */
    private static Playlist lastPlaylist;

    public Radio248769_PlaylistManager() {
        super("Radio248769_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio248769_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws; it sets a status in each
     * case except cancel or failure. Example: with a max age of 86,400,000 and a file timestamp
     * 90,000,000 ms before now, the age is over the limit, so STALE is set and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent loading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // In this branch no status is set, so it stays LOADING and onHandleIntent's cancel
                // check or null branch decides what is broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // they cancelled it!
                } else {
                    // no cancel so far

                    long playlistAgeMillisecs = now - loader.timestamp;
                    // A negative age (timestamp later than now) is also treated as stale.
                    if (maxAgeMillisecs > 0L
                            && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch; FileNotFoundException is a
                // subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Reads the persisted status afresh on each call, as do the two helpers below.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean isExpanding = false;

        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    /**
     * Used for the action names, the broadcast names and the preferences file name, so changing it
     * changes all three, and a stored status would no longer be found.
     */
    public static String getActionPrefix() {
        return "com.pritafen.japanesemeditationmusic.Radio248769.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        Radio248769_PlaylistManager.lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING without writing. A
     * successful write gives SAVED and PLAYLIST_SAVED. An IOException falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // While status is SAVING, onDestroy leaves this loader running rather than marking it
        // cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returns so the error steps below run only after an exception.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * Every status change is written through, so readStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);

        // Set in onCreate, which runs before any onHandleIntent call.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the write finishes; its callers run on the worker thread.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here for all the broadcast helpers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // LOAD sets LOADING before reading the extras, so callers see it at once.
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME");

            // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent lacks the max-age
            // extra.
            final long millisecsInDay = 24L * 60L * 60L * 1000L;
            long maxAgeMillisecs = intent.getLongExtra(
                    "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    millisecsInDay);

            Playlist playlist = null;
            // A null or empty filename stops here with ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // This check runs after loading, so a CANCEL during the load gives CANCELLED_LOADING
            // even if a playlist was returned. A cancelled expander left from an earlier EXPAND
            // also counts.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Null here means STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a failed
            // loader; the STATUS extra tells receivers which.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so receivers that call getLastPlaylist
                    // get this playlist.
                    Radio248769_PlaylistManager.lastPlaylist = playlist;
                    broadcastIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // EXPAND keeps the last playlist's id, name and metadata, builds tracks from four
            // parallel string arrays named by resource ids in the extras, and can then save the
            // result.
            PlaylistStatus statusOnError;
            PlaylistStatus statusOnSuccess;
            PlaylistStatus statusOnCancel;
            Resources resources = null;
            Playlist playlist = null;
            Playlist lastPlaylist;

            final String former = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.";

            // Each id is 0 when its extra is absent.
            final int filesResId = intent.getIntExtra(former + "FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(former + "TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(former + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(former + "TRACK_TYPES_RES_ID", 0);

            setStatus(PlaylistStatus.EXPANDING);

            statusOnError = PlaylistStatus.ERROR_EXPANDING;
            statusOnSuccess = PlaylistStatus.EXPANDED;
            statusOnCancel = PlaylistStatus.CANCELLED_EXPANDING;

            // A null here means no LOAD or EXPAND has succeeded in this process.
            lastPlaylist = getLastPlaylist();
            if (lastPlaylist == null) {
                // nothing loaded yet, so there is nothing to expand
                setStatus(statusOnError);
                broadcastError(null, null);
                return;
            }
            final String playlistId = lastPlaylist.id;

            String filename = intent.getStringExtra(former + "FILENAME");
            // An empty filename turns the save off. A null filename does not, but savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false
                    : intent.getBooleanExtra(former + "SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                playlist = null;
                setStatus(statusOnCancel);
                broadcastError(null, (lastPlaylist == null) ? null : lastPlaylist.id);
                return;
            } else if (lastPlaylist == null) {
                playlist = null;
            } else {
                resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // Kept in the field so onStartCommand and onDestroy can cancel it mid-expand.
                    this.expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                    if (this.expander == null) {
                        playlist = null;
                    } else {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the metadata the constructor does not take.
                        this.expander.description = lastPlaylist.description;
                        this.expander.author = lastPlaylist.author;
                        this.expander.category = lastPlaylist.category;
                        this.expander.imageUrl = lastPlaylist.imageUrl;

                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation wins over a built playlist, so nothing is stored and
            // CANCELLED_EXPANDING goes out.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(statusOnCancel);
                broadcastError(null, playlistId);

                return;
            }

            if (playlist != null) {
                setStatus(statusOnSuccess);

                // AudioService gets the playlist from before the expansion; the static field is
                // then replaced with the expanded one.
                AudioService.onPlaylistExpanded(lastPlaylist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    Radio248769_PlaylistManager.lastPlaylist = playlist;
                    broadcastIntent.putExtra(former + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Runs after EXPANDED is broadcast; savePlaylist then changes status to SAVING,
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(statusOnError);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Uses the static last playlist; if none exists, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getLastPlaylist(),
                    intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * The ERROR broadcast always carries the current status name; filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can stop work that
        // onHandleIntent is running on the worker thread.
        if (intent != null
                && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; onDestroy then also cancels any loader or expander still
            // running.
            stopSelf();
        }

        // The superclass queues the intent, CANCEL included, for onHandleIntent, which does
        // nothing for CANCEL.
        int retval = super.onStartCommand(intent, flags, startId);

        return retval;
    }
} // end class Radio248769_PlaylistManager
