/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Every
 * status change goes through setStatus, which keeps it in the volatile field and also writes it to
 * private SharedPreferences, so the static readStatus helpers can check progress from other
 * components. The static currentPlaylist holds the playlist last loaded or expanded. Expand and
 * save both read it, so a load or setCurrentPlaylist must come first. A cancel intent is handled
 * in onStartCommand on the main thread, which sets the flags that the worker checks after each
 * step.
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

public class Audio458025_PlaylistManager extends IntentService {
	// status values
	private volatile PlaylistStatus status;
	// status broadcast actions:
	private static final String ACTION_PREFIX = "com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.";
	/**
	 * Name of the preferences file where setStatus stores the status under the key STATUS.
	 * readStatus reads that same key by its literal "STATUS".
	 */
	private static final String PREFS = "com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager";
	private static final String STATUS = "STATUS";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	// the last playlist that was loaded or expanded:
	private static Playlist currentPlaylist;
	/* internal use */
	private LocalBroadcastManager broadcastManager; // broadcasts
																	// status
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	
	/**
	 * Returns UNKNOWN when no status has been stored yet. saveStatus stores enum names, so valueOf
	 * maps them back; a stored name that matches no constant would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs;		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Intents built without this extra
	 * fall back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		
		intent = new Intent(ACTION_LOAD, null, context, Audio458025_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status;

		status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching storage.
	 * Otherwise the playlist is wrapped in a loader that writes it, and an IOException also ends
	 * in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) { // onHandleIntent
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);					
				}
			}
		}
	}
	
	/**
	 * Returns null unless the load completes without cancellation or failure and the stored
	 * timestamp passes the age check. A cancelled or failed load leaves the status as the caller
	 * set it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result;
		long curTimeMillis, ageMillis;
		
		result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load, so time spent loading does not count toward the
				// age.
				curTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					ageMillis = curTimeMillis - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a file saved 90000000 ms ago,
					// ageMillis exceeds the limit and the result is STALE and null. A timestamp in
					// the future gives a negative age and is also rejected, unless maxAgeMillis is
					// 0 or less.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the caller sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
	           } 
		}
		return result;
	}
	
	/**
	 * Sets the field first, so a broadcast sent right after sees the new value, then persists it
	 * for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status); 
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Static, so the value is shared by every instance of the service and by all callers in the
	 * process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
			
	/**
	 * The string names the worker thread. Starting at UNKNOWN means status.name() never sees null.
	 */
	public Audio458025_PlaylistManager() {
		super("Audio458025_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// While a save is in progress the loader is left alone, because it is doing the writing.
		// Otherwise a pending or running load is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename, playlistId;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		Playlist result, currentPlaylist, playlist;
		boolean saveAfterExpanding;
		Resources resources;
		String[] files, titles, descriptions, trackTypes;
		long maxAgeMillis;
		// One day: 24 × 60 × 60 × 1000 = 86400000 ms.
		final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
		
		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					result = loadPlaylist(filename, maxAgeMillis);
					// The checks cover the global cancelled flag, the loader, and any expander
					// left from an earlier request. If any of them was cancelled, the result is
					// discarded even when one was loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							broadcastPlaylistLoaded(result, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				

				
			} else if (ACTION_EXPAND.equals(action)) {		
				setStatus(PlaylistStatus.EXPANDING);
				result = null;
				// This local shadows the static field, so the field is read through the class
				// name.
				currentPlaylist = Audio458025_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// All four array ids must be supplied. The default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if ((resources = getResources()) != null) {					
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);		
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.category = currentPlaylist.category;
							result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Reads the field that setStatus wrote, so a cancel already broadcast at the
					// start is not reported a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancel was already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastPlaylistExpanded then replaces the static currentPlaylist with
						// result, so a following save writes the expanded playlist.
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastPlaylistExpanded(result);
						if (saveAfterExpanding) {
							// Runs on the same worker thread right away, so the status moves from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = Audio458025_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
				// been loaded or expanded yet.
				savePlaylist(playlist, filename);
			
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Also makes the loaded playlist current, so later expand and save requests use it.
	 * broadcastManager is set in onCreate, which runs before any intent is handled.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
	 * loader failed without throwing.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Extras are added only when non-null, so receivers find a missing extra rather than a null
	 * value.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent;

		intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously before it returns, so readStatus called afterwards sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
		
	}

	
	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, which is why
	 * the flags it sets are volatile. The cancel intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
