/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and tracking progress as a PlaylistStatus. Every
 * status change goes through setStatus, which also writes it to private SharedPreferences, so the
 * static readStatus and is...Expanding helpers can answer without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save read as their
 * input, so a load or setCurrentPlaylist must come before them. Cancel requests skip the queue in
 * onStartCommand and flag the active loader or expander.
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
 * Handles loading, saving, and expanding the radio248773 playlist in a background thread.
 */
public class Radio248773_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.";
	private static final String ACTION_LOAD = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used only when a load intent lacks the max-age extra: 86400000 ms is 24 hours.
	 * createLoadIntent passes 0, which turns the age check off.
	 */
	private static final long DEFAULT_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives each service instance; written on the worker thread after a
	 * load or expand, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a cancel request; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Utility objects
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio248773_PlaylistManager() {
		super("Radio248773_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio248773_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a saved file of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads a playlist from the given file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Returns null on cancel, failure, staleness or a missing or unreadable file, and leaves
		// the reason in status for the caller to broadcast; only a fresh load returns a playlist.
		Playlist playlist = null;
		PlaylistStatus failStatus = null;
		// Stored in the field rather than a local so a cancel from onStartCommand or onDestroy can
		// mark this load CANCELLED while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here, so status stays LOADING unless
				// an exception follows.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed
				} else {
					// Age is measured from just before loading. Example: with max age 86400000 and
					// a timestamp 90000000 ms before that, age is 90000000, which is over the
					// limit, so STALE; a timestamp later than before gives a negative age, also
					// STALE.
					long age = before - loader.timestamp;
					if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// cache the current playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Set after the try so both exception paths share one status write.
			if (failStatus != null) {
				setStatus(failStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than a field, so it works from any component with a
	 * context. Returns UNKNOWN when nothing has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context
				.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if ((sharedPrefs != null)) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				String statusName = PlaylistStatus.UNKNOWN.name();
				statusName = sharedPrefs.getString(PREF_STATUS, statusName);
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	/**
	 * Returns the common prefix of this service's action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// the disk.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			boolean broadcastNotSaved = false;
			// Replaces the field loader with one wrapping the playlist; onDestroy leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Reached only when save returns without an IOException.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					broadcastNotSaved = true;
				}
			}
			if (broadcastNotSaved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Field first, then the preference, so a broadcast built afterwards and any readStatus
		// call both see the new value.
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if ((sharedPrefs != null)) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step on
				// this thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status as the reason, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On destroying the service, cancel any running load or expansion.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed; loads and
		// expansions are.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles each queued intent on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any checks so readStatus reports LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 here; the one-day default applies only to
				// intents built without the extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_AGE_MILLISECS);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
							(loader != null &&
									loader.isCancelled()) ||
							(expander != null &&
									expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a receipt with the playlist ID.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the input for later expand and save
							// requests.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
						// without an exception.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// A null or empty filename fails before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expansion, or set
				// through setCurrentPlaylist.
				final Playlist oldPlaylist = currentPlaylist;
				boolean success = false;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Each resource ID is 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Captured once so the report after expansion matches the decision made here,
					// even if a cancel arrives during expansion.
					final boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// mid-expansion.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);

								// The expander is built from id and name only; these four lines
								// carry the rest of the old playlist's metadata over to the new
								// one.
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								newPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if (cancelledBeforeStart) {
						// already reported as CANCELLED_EXPANDING
					} else if ((expander != null) && (expander.isCancelled())) {
						// An expander cancelled during expand is reported as CANCELLED_EXPANDING
						// even if build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							success = true;
						}
						if (success) {
							setStatus(PlaylistStatus.EXPANDED);
							// clear old playlist from cache
							AudioService.onPlaylistExpanded(oldPlaylist);
							if (newPlaylist != null) {
								// Broadcast a receipt with the playlist ID.
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the old one as currentPlaylist
								// before the broadcast goes out.
								currentPlaylist = newPlaylist;
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}

							// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
							// before SAVED or the save error, and status moves on to SAVING and
							// then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Called automatically on starting the service via
	 * <code>Context.startService(Intent)</code>.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would see the cancel only
			// after the queued work finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a running loader or expander.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and queued, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
