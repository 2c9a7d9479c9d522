/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in the status field and, through setStatus, in a private
 * SharedPreferences file. Other components can therefore poll it with readStatus and the
 * isLoading, isSaving and isExpanding helpers without binding to the service. Outcomes are
 * announced as LocalBroadcastManager broadcasts. The last loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE read as their input, so a LOAD or
 * setCurrentPlaylist must come before them.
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
 * An {@link IntentService} subclass for handling asynchronous playlist management tasks
 * in a service on a separate handler thread.
 */
public class Radio248768_PlaylistManager extends IntentService {
    /**
     * The four action strings all start with getActionPrefix(), that is PREF_FILENAME followed by
     * a dot; onHandleIntent and onStartCommand match them with equals.
     */
    private static final String ACTION_LOAD = "com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.action.CANCEL";

    private static final String PREF_FILENAME = "com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extra keys use their own prefix, which lacks the Radio248768 segment, so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Broadcast actions are sent locally with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED
     * carry the status name under EXTRA_STATUS.
     */
    private static final String BROAD_PREFIX = "com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.";
    private static final String BROAD_PLAYLIST_SAVED = BROAD_PREFIX + "PLAYLIST_SAVED";
    private static final String BROAD_PLAYLIST_LOADED = BROAD_PREFIX + "PLAYLIST_LOADED";
    private static final String BROAD_PLAYLIST_NOT_LOADED = BROAD_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROAD_PLAYLIST_EXPANDED = BROAD_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROAD_ERROR = BROAD_PREFIX + "ERROR";

    /**
     * PREF_FILENAME plus a dot is the common prefix of every ACTION_ and BROAD_ string here, so a
     * receiver can filter on it.
     */
    public static String getActionPrefix() {
        return PREF_FILENAME + ".";
    }

    /**
     * Builds a LOAD intent for the caller to start; because the max age is 0, loadPlaylist skips
     * the age check and a loaded file is never reported STALE.
     */
    static Intent createLoadIntent (Context caller, String fileName) {
        Intent serviceIntent = new Intent(caller, Radio248768_PlaylistManager.class);

        serviceIntent.setAction(ACTION_LOAD);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        // Accept the saved playlist whatever its age
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end in a
     * save; all three helpers read the persisted status, not the field.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Variables and methods to track playlist status,
    // Save status in a SharedPreferences file, so activities can
    // read it directly (or respond to broadcasts)

    private static Playlist currentPlaylist;

    /**
     * Mirrors the value persisted under PREF_STATUS; it is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned on the worker thread by loadPlaylist and savePlaylist, and cancelled from
     * onStartCommand or onDestroy on the main thread, hence volatile; each field keeps its last
     * instance after a request ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Helper method to read the status from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preference file has no STATUS entry yet, for example before
        // any request has run.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE, and persistStatus writes to this same file name.
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILENAME, 0);
        if (    (pref != null)
                && (pref.contains(PREF_STATUS))
                ) {
            // The stored string is an enum name written by persistStatus; the getString default is
            // only a fallback, since contains was checked first.
            result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, result.name()));
        }

        return result;
    }

    /**
     * Standard IntentService constructor.
     */
    public Radio248768_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Radio248768_PlaylistManager.class.getSimpleName());
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set whenever a
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save loader is left to finish so a partly written file is not abandoned; a load loader
        // is stopped only while running or pending, by setting its state directly.
        if (    (this.status != PlaylistStatus.SAVING)  // Don't interrupt save operations
                &&
                (loader != null) && ((loader.isRunning()) || (loader.isPending()))
                ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING first; loadPlaylist then replaces it with FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L
                );
                // A null or empty name fails at once; when the name is null, the ERROR broadcast
                // carries no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over any result. A CANCEL, a cancelled loader, or an expander
                // left cancelled by an earlier EXPAND each report CANCELLED_LOADING and leave
                // currentPlaylist unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        // Inform any interested party that the playlist was successfully loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROAD_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the playlist whose id they receive.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING; if the loader reports
                    // failure without throwing, no new status is set and EXTRA_STATUS carries
                    // LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROAD_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once, so a concurrent setCurrentPlaylist cannot
                // change it midway; with no playlist, the request ends in ERROR_EXPANDING with no
                // ids.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    // Resource ids default to 0 when the extras are missing; the four arrays are
                    // read as files, titles, descriptions and types and passed to expand in that
                    // order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing flag means no save; a null file name passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            (! "".equals(fileName)) // No need to save if no file
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false
                        )
                    );
                    Playlist newPlaylist = null;
                    // This check comes before any resources are read, so an earlier CANCEL stops
                    // the expansion without touching the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the playlist's id, name, description, author,
                            // image and category. The track data comes from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );
                            if (expander != null) {
                                String[] fileUrls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                newPlaylist = expander.expand(fileUrls, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // expand may return after being cancelled from the main thread; the expander's
                    // cancelled flag then overrides whatever newPlaylist holds.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion;
                        // currentPlaylist switches to newPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            // Inform any interested party that the playlist was successfully expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROAD_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after EXPANDED is set and the broadcast is sent, so the
                        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or an empty name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            }  else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running loader or expander without waiting for the worker; super still queues the
        // intent, and onHandleIntent then ignores it.
        if (     (intent != null)
                && ACTION_CANCEL.equals(intent.getAction())
                ) {
            // Cancel any expanding or loading
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service makes onDestroy run its own cancellation checks as well.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the write, so broadcasts sent right after carry the new
        // name.
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREF_FILENAME, 0);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new status.
                ed.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROAD_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each extra is added only when non-null, so receivers must treat a missing file name or
     * playlist id as absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROAD_ERROR);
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

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // Check playlist age
                    final long ageMillis = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000, a file saved 90000000 ms ago is STALE.
                    // A negative age, meaning timestamp is later than now, is also STALE.
                    if (    (maxAgeMillis <= 0)
                            || (
                            (ageMillis >= 0)
                                    && (ageMillis <= maxAgeMillis)
                    )
                            ) {
                        // Only a fresh playlist is built and handed to AudioService; for STALE the
                        // return value stays null.
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is an IOException subclass, so it has to be caught first
                // or the broader catch would take it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * The only success path returns early after SAVED and a PLAYLIST_SAVED broadcast; a null
     * playlist, a null or empty name, and an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        try {
            if (    (playlist != null)
                    &&
                    (fileName != null) && (! "".equals(fileName))
                    ) {
                setStatus(PlaylistStatus.SAVING);
                // The save loader replaces the loader field, so onDestroy sees it, and onDestroy's
                // SAVING check keeps it from being cancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fall back on error...
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

}
