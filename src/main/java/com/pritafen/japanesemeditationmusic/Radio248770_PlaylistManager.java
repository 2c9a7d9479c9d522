/*
 * Background IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, or saves it, handling one intent at a time on its worker thread. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers can report progress to other components without binding to the service. Results
 * and failures go out as local broadcasts. A loaded or expanded playlist is kept in a static field
 * shared through getCurrentPlaylist and setCurrentPlaylist, and EXPAND and SAVE act on whatever
 * that field holds, so a load or setCurrentPlaylist must come first.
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

/**
 * Uses an {@link android.app.IntentService} to run operations to load a
 * specified playlist or to expand the current one, emitting a
 * local broadcast when the operation is done, whether or not it was successful.
 */
public class Radio248770_PlaylistManager extends IntentService
{
    /**
     * Actions of the local broadcasts sent through LocalBroadcastManager; receivers must register
     * for these exact strings.
     */
    private static final String PLAYLIST_ERROR_ACTION = "com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel a running operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist outlives the service instance, which the IntentService stops once its
     * queue is empty; expansion reads it from here.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    /**
     * Keys of the intent extras read in onHandleIntent and written into the broadcasts.
     */
    private static final String FILENAME = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPAND = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS";
    // Key under which the status is kept in the shared preferences
    private static final String STATUS_KEY = "STATUS";
    /**
     * The action prefix without its trailing dot, so "...Radio248770.PlaylistManager." becomes
     * "...Radio248770.PlaylistManager" as the preferences file name.
     */
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String MAX_AGE_MILLISECS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private LocalBroadcastManager broadcaster;
    // Playlist status codes
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND this
     * instance handles afterwards takes the cancelled path.
     */
    private volatile boolean cancelled;

    public Radio248770_PlaylistManager()
    {
        super("Radio248770_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which loadPlaylist treats as no age limit, overriding the 24-hour
     * default onHandleIntent applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Radio248770_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On a
     * cancelled or failed loader no status is written here, so the LOADING set by onHandleIntent
     * stays stored.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        PlaylistStatus status;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Read before load() so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // Example: with the 24-hour limit of 86,400,000 ms and a timestamp 90,000,000
                    // ms before now, the age exceeds the limit and the result is STALE. A negative
                    // age, meaning a timestamp later than now, is stale as well.
                    long age = now - loader.timestamp;

                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before returning; the caller stores the playlist in
                    // currentPlaylist only after its own cancellation check passes.
                    AudioService.onPlaylistLoaded(result);
                }
                return result;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(status);
        }
        return result;
    }

    /**
     * Reads the stored status, so it works from any component whether or not the service is
     * running, and gives UNKNOWN when nothing was stored yet. Only names of PlaylistStatus
     * constants are written, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast carrying that filename, which may be null. An IOException from save ends the same
     * way.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saving loader; onDestroy leaves it alone while the
            // status is SAVING, so a write in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step; commit writes synchronously, so readStatus
     * calls on other threads see the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        // broadcaster is assigned in onCreate, which runs before any intent reaches
        // onHandleIntent.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Attaches the current status name so receivers can tell which failure happened; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers report the last stored status, not whether an operation is really running
     * right now.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a pending or running load or expansion when the service stops, but never a save;
        // the loader is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (LOAD_ACTION.equals(action))
            {
                Playlist playlist;

                // LOADING is stored before the filename is checked, so observers see a load in
                // progress even when it fails at once.
                updateStatus(PlaylistStatus.LOADING);

                // GET THE PLAYLIST FILENAME FROM THE INTENT
                String filename = intent.getStringExtra(FILENAME);
                // Without the extra the limit is 24 hours, which is 86,400,000 ms;
                // createLoadIntent passes 0 to turn the limit off.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
                        86400000L); // 24 hrs

                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // LOAD THE PLAYLIST
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // BROADCAST THE RESULT
                    if (!cancelled && (
                            loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        // Reached only when neither the service flag nor the loader or expander
                        // reports cancellation; a cancelled load instead ends with
                        // CANCELLED_LOADING and an error broadcast.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist already get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Broadcast the not found or error message
                            Intent broadcastIntent = new Intent();
                            // The STATUS extra holds STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported failure.
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                Playlist playlist = null;

                updateStatus(PlaylistStatus.EXPANDING);
                // Local copy of the static field, so a setCurrentPlaylist call from another thread
                // cannot switch the playlist partway through the expansion.
                Playlist currentPlaylist = Radio248770_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // Missing extras default to 0. That is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException, and callers must
                    // supply all four ids.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // With no FILENAME extra, "".equals(null) is false, so the flag follows
                    // SAVE_AFTER_EXPAND alone, and savePlaylist then reports ERROR_SAVING for the
                    // null name.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPAND, false);

                    // EXPAND THE CURRENT PLAYLIST
                    if (cancelled)
                    {
                        // A cancel that arrived before expansion starts stops the work at once,
                        // without touching resources.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            Resources resources = getResources();

                            if (resources != null)
                            {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs; the id and name come from the current
                                // playlist.
                                expander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id, currentPlaylist.name);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);

                                    // Copies the remaining metadata, so the expanded playlist
                                    // keeps the description, category, author and image of the one
                                    // it replaces.
                                    expander.description = currentPlaylist.description;
                                    expander.category = currentPlaylist.category;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    playlist = expander.expand(files,
                                            titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // BROADCAST THE RESULT
                    if (expander != null && expander.isCancelled())
                    {
                        // Checked after expand returns, so a cancel during expansion discards even
                        // a playlist that was completed.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // AudioService gets the playlist as it was before expansion, and the
                            // static field is then replaced by the expanded one. When saving
                            // follows, savePlaylist overwrites EXPANDED with SAVING and then SAVED
                            // or ERROR_SAVING.
                            updateStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio248770_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // SAVE TO FLASH IF NECESSARY
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // Nothing to expand without a current playlist, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // Saves whatever the static current playlist holds; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a worker
        // operation already in progress. The CANCEL intent is still queued by the super call, and
        // onHandleIntent ignores it.
        if (intent != null)
        {
            String action = intent.getAction();

            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
