/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts inside this process. onHandleIntent dispatches
 * by action. Load reads a file through a PlaylistLoader and checks its age. Expand builds a new
 * playlist from four string-array resources plus the current playlist's metadata. Save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static query methods can read progress from any Context, while cancel
 * requests skip the queue and are handled in onStartCommand.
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

public class Radio248767_PlaylistManager extends IntentService
{
    /**
     * Shared by every action and broadcast name, and also the source of SHARED_PREFS_NAME, so
     * changing it moves the persisted status to a different preferences file.
     */
    static final String ACTION_PREFIX = "com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.";
    
    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Intent extras
    private static final String EXTRA_FILENAME = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * This is the prefix without its trailing dot, e.g.
     * "com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager".
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    
    private static final String KEY_STATUS = "STATUS";
    /**
     * Applies only when a load intent has no max-age extra; createLoadIntent always supplies 0
     * instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day
    
    // Status of the current operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a cancel request on the main thread and read on the worker thread, hence volatile;
     * nothing shown sets it back to false, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the most recent loader, whether it was made for loading or for saving; onStartCommand
     * and onDestroy reach into it from the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; expand reads it as its source, and a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, and every broadcast below relies on it, so no handler can broadcast before
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    public Radio248767_PlaylistManager()
    {
        // The name given to the IntentService worker thread.
        super("Radio248767_PlaylistManager");
    }
    
    /**
     * Creates an intent for action Load with the given file name and no
     * maximum age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio248767_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file that reads
        // successfully is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist localPlaylist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the request started, not
                // from when reading finished.
                final long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled or failed load changes no status here, so status stays LOADING, and
                // the method returns null; onHandleIntent then chooses between CANCELLED_LOADING
                // and PLAYLIST_NOT_LOADED.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAge 86,400,000 (one day) and a stored timestamp two days
                    // back, ageMillis is 172,800,000, which is greater than maxAge, so the status
                    // becomes STALE and null is returned; a timestamp in the future gives a
                    // negative age and is treated as stale too.
                    final long ageMillis = currentMillis - loader.timestamp;
                    
                    // If there's a maxAge specified and the playlist is older
                    // than that, only mark it as stale.
                    if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only this branch yields a playlist; AudioService is told about it before
                        // onHandleIntent sends the loaded broadcast.
                        localPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(localPlaylist);
                    }
                }
            }
            catch (final FileNotFoundException f)
            {
                // A missing file is reported as NOT_FOUND instead of ERROR_LOADING; the caller
                // then sends PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return localPlaylist;
    }
    
    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // ERROR_SAVING is set before broadcasting because broadcastError copies the current status
        // into the intent.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        // Wraps the playlist in a loader for writing and replaces the loader field, so a cancel
        // that arrives during the save reaches this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED is recorded before the saved broadcast, so a receiver that queries the
                // status sees it.
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Handle action Expand in the provided background thread with the provided
     * parameters.
     */
    private void expandPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final String filename, final boolean saveAfterExpanding)
    {               
        String playlistId = null;
        
        // Expand the currently loaded playlist.
        final Playlist localCurrentPlaylist = currentPlaylist;
        // The static field is read once into a local, so the whole expansion works from a single
        // snapshot even if setCurrentPlaylist is called meanwhile.
        if (localCurrentPlaylist == null)
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        playlistId = localCurrentPlaylist.id;
        Playlist playlist = null;
        
        // A cancel request that came in before this intent was handled stops expansion before any
        // resources are read.
        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrentPlaylist.id);
            return;
        }
        else if (localCurrentPlaylist != null)
        {
            final Resources resources = getResources();
            if (resources != null)
            {
                // The expander starts from the current playlist's id and name, and the metadata
                // copied below carries over the rest, so the expanded playlist keeps the same id.
                expander = new Playlist.PlaylistExpander(localCurrentPlaylist.id, localCurrentPlaylist.name);
                if (expander != null)
                {
                    // The resource ids come from intent extras that default to 0; the four arrays
                    // are passed to expand together, in this order.
                    final String[] mediaFiles = resources.getStringArray(filesResId);
                    final String[] names = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                    
                    expander.description = localCurrentPlaylist.description;
                    expander.author = localCurrentPlaylist.author;
                    expander.category = localCurrentPlaylist.category;
                    expander.imageUrl = localCurrentPlaylist.imageUrl;
                    
                    playlist = expander.expand(mediaFiles, names, descriptions, trackTypeStrings).build();
                }
            }
        }
        
        // Was the expansion cancelled?
        if ((expander != null) && expander.isCancelled())
        {
            // Cancellation is checked before the result, so an expansion cancelled midway is
            // reported as CANCELLED_EXPANDING even if a playlist was built.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        }
        else if (playlist != null)
        {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; the expanded one is
            // stored in currentPlaylist just below.
            AudioService.onPlaylistExpanded(localCurrentPlaylist);
            
            if (playlist != null)
            {
                // currentPlaylist is replaced before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist gets the expanded playlist.
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Store the expanded playlist in the service
                currentPlaylist = playlist;
                
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(expandedIntent);
            }
            
            // Save the playlist if requested
            if (saveAfterExpanding)
            {
                // The save runs at once on the same worker thread and moves the status on to
                // SAVING, then to SAVED or ERROR_SAVING, each with its own broadcast.
                savePlaylist(playlist, filename);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }
    
    /**
     * Sends an ERROR broadcast that carries the name of the current status, so every caller sets
     * the failing status first; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * Reads the status last persisted by setStatus, so it works from any Context without a
     * reference to the running service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        
        PlaylistStatus aStatus = defaultStatus;
        
        final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(KEY_STATUS))
            {
                aStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, defaultStatus.name()));
            }
        }
        return aStatus;
    }
    
    /**
     * Updates the in-memory field, which the broadcasts read, and the persisted copy, which the
     * static queries read.
     */
    private void setStatus(final PlaylistStatus aStatus)
    {
        final PlaylistStatus bStatus = status = aStatus;
        
        putStatus(KEY_STATUS, bStatus);
    }
    
    private void putStatus(final String key, final PlaylistStatus aStatus)
    {
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, aStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows it is sent.
                editor.commit();
            }
        }
    }
    
    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Save the reference to the current playlist.
     * 
     * @param playlist
     *            the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left alone, because the loader field then
        // holds the save loader and marking it cancelled would interrupt the write.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        // Unlike the loader, a running or pending expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Each branch sets its starting status first, so the static queries report the
            // operation as in progress while it runs.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Was loading cancelled?
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        // Any of the three cancel signals counts here, including an expander left
                        // cancelled by an earlier request.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Store the playlist in the service
                            currentPlaylist = playlist;
                            
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // Reached when the file was missing, stale or unreadable; EXTRA_STATUS
                        // tells receivers which: NOT_FOUND, STALE, ERROR_LOADING, or LOADING when
                        // the loader failed without throwing.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion; a null one does not, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever the static field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent; the cancel intent itself reaches
        // onHandleIntent later and does nothing there, and stopSelf leads on to onDestroy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }        
        return super.onStartCommand(intent, flags, startId);
    }
}
