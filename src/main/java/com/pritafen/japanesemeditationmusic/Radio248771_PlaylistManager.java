/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the volatile status field and in shared preferences under "STATUS", so the static readStatus,
 * isLoading, isExpanding and isSaving helpers work without a service instance. A loaded or
 * expanded playlist is kept in the static loadedPlaylist. EXPAND reads it as its master and SAVE
 * writes it out, so both need an earlier LOAD or setLoadedPlaylist. A CANCEL intent is handled in
 * onStartCommand on the main thread: it sets flags that the worker checks, then stops the service.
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

public class Radio248771_PlaylistManager extends IntentService {
    /**
     * Holds the same string that onStartCommand compares literally; its branch in onHandleIntent
     * does nothing.
     */
    private static final String ACTION_CANCEL = "com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.CANCEL";

    /**
     * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last: loadPlaylist and savePlaylist both replace it, so during a
     * save it holds the saver.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL intent; it is checked before a load result is broadcast and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance and is shared with callers of
     * setLoadedPlaylist and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio248771_PlaylistManager() {
        super("Radio248771_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age. An intent without the extra
     * is read in onHandleIntent as 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent localIntent = new Intent("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.LOAD");
        localIntent.setClass(context, Radio248771_PlaylistManager.class);
        localIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
        localIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. These helpers read the persisted
     * status, so they report the last value written even when no service is running.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. A stored string that is not the
     * name of an enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager", 0);
        if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
            return PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The action and broadcast strings in this class begin with this prefix, for example the
     * prefix plus "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.";
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before the first
        // onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // During SAVING, playlistFile is the saver, so it is left alone and the write is not
        // marked cancelled. A running expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && ((playlistFile.isPending()) || (playlistFile.isRunning()))) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((playlistBuilder != null) && ((playlistBuilder.isPending()) || (playlistBuilder.isRunning()))) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Supplies the master that a later EXPAND or SAVE reads.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than 86400000 ms are reported as STALE.
                long maxAgeMillisecs = intent.getLongExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                // A null or empty filename ends with ERROR_LOADING. For null, the error broadcast
                // has no FILENAME extra.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel from the flag, the loader or the expander wins over a successful load.
                // The status loadPlaylist set, for example FRESH, is then overwritten with
                // CANCELLED_LOADING, and loadedPlaylist keeps its old value.
                if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.playlistBuilder == null) || (!this.playlistBuilder.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent2 = new Intent();
                            localIntent2.setAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent2.addCategory("android.intent.category.DEFAULT");
                            // loadedPlaylist is replaced only when a PLAYLIST_LOADED broadcast is
                            // sent.
                            loadedPlaylist = playlist;
                            localIntent2.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
                            localIntent2.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(localIntent2);
                        }
                    } else {
                        // The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reported failure without throwing, it is
                        // still LOADING.
                        Intent localIntent3 = new Intent();
                        localIntent3.setAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent3.addCategory("android.intent.category.DEFAULT");
                        localIntent3.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent3.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(localIntent3);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist master = loadedPlaylist;
                if (master != null) {
                    String playlistId = master.id;
                    // Each resource id defaults to 0 when its extra is missing, and that id is
                    // still passed to getStringArray below.
                    int filesResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING after the expansion has already been
                    // broadcast.
                    boolean saveAfterExpand = ("".equals(filename)) ? false : intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist builtPlaylist = null;
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, master.id);
                        return;
                    }
                    else if (master != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistBuilder = new Playlist.PlaylistExpander(master.id, master.name);
                            if (this.playlistBuilder != null) {
                                String[] mediaFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander constructor takes only id and name, so the other
                                // metadata is copied over from the master.
                                this.playlistBuilder.description = master.description;
                                this.playlistBuilder.author = master.author;
                                this.playlistBuilder.imageUrl = master.imageUrl;
                                this.playlistBuilder.category = master.category;

                                // The expansion runs on this worker thread. A cancel() call from
                                // onStartCommand or onDestroy reaches it through playlistBuilder.
                                builtPlaylist = this.playlistBuilder.expand(mediaFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes first, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (builtPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the master playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(master);

                        if (builtPlaylist != null) {
                            Intent localIntent2 = new Intent();
                            localIntent2.setAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent2.addCategory("android.intent.category.DEFAULT");
                            // From here on, a SAVE intent writes the expanded playlist, not the
                            // master.
                            loadedPlaylist = builtPlaylist;
                            localIntent2.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
                            this.broadcastManager.sendBroadcast(localIntent2);
                        }

                        if (saveAfterExpand) {
                            // The status then moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, and a second broadcast follows PLAYLIST_EXPANDED.
                            savePlaylist(builtPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no master, the error broadcast carries only the STATUS extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports ERROR_SAVING when no playlist has been loaded or the
                // filename is null or empty.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME"));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect without
     * waiting behind the request being handled. The intent still goes to super, which queues it
     * for the no-op branch, and stopSelf leads to onDestroy.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING on those outcomes. If the loader
     * reports cancel or failure without throwing, it returns null and leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMS) {
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // The age is measured from a time taken before the load, so a slow load does not
                // add to it.
                long instant = System.currentTimeMillis();
                this.playlistFile.load(this, filename);

                if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed())) {
                    // Example: with a maximum age of 86400000 and a file timestamp 90000000 ms
                    // before instant, the age 90000000 exceeds the maximum, giving STALE. A
                    // timestamp later than instant gives a negative age, which is also STALE.
                    long ageInMS = instant - this.playlistFile.timestamp;
                    // A maximum age of zero or less accepts a file of any age.
                    if ((maxAgeInMS > 0L) && ((ageInMS < 0L) || (ageInMS > maxAgeInMS))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader, which replaces playlistFile. That is why
     * onDestroy skips playlistFile while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist playlistToSave = playlist;
        String savePath = filename;
        if ((playlistToSave != null) && (savePath != null) && (!"".equals(savePath))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlistToSave);

            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, savePath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(savePath);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on missing input or on an IOException. The error broadcast includes FILENAME
        // only when savePath is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savePath, null);
    }

    /**
     * Updates the field first and then the stored copy, so broadcasts and readStatus both see the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so each caller sets the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.pritafen.japanesemeditationmusic.Radio248771.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        localIntent2.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent2);
    }
}
