/*
 * Runs playlist work in an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on its worker thread, while CANCEL is caught in onStartCommand on the calling thread so it can
 * reach work already in progress. Loading fills the static current playlist, expanding rebuilds
 * that playlist from four string-array resources and can chain into a save, and saving writes the
 * current playlist to a file. Each step writes its status both to a volatile field and to
 * SharedPreferences, which is how the static readStatus helpers answer callers without a service
 * instance. Outcomes go out as local broadcasts whose actions share getActionPrefix.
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

public class Radio248772_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate and used by every broadcast helper, so those helpers depend on onCreate
	 * having run.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread; savePlaylist reuses the loader slot, so it
     * can hold a save rather than a load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so it affects every later LOAD
     * and EXPAND handled by the same instance.
     */
    volatile private boolean cancelled;
    /**
     * In-memory copy of the last persisted status; broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    
    public Radio248772_PlaylistManager() {
		super("Radio248772_PlaylistManager");
	}
	
	/**
	 * Every action and broadcast string is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so senders and receivers must build them the same way.
	 */
	public static String getActionPrefix() {
		return "com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager.";
	}
	
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio248772_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);		// 0 disables the staleness check
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// stop unfinished work unless a save is in progress
    	if (status != PlaylistStatus.SAVING && playlistLoader != null 
    			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}
	
    /**
     * Returns the playlist only when the load finished without cancellation or failure and passed
     * the age check; every other path returns null and leaves status as NOT_FOUND, ERROR_LOADING,
     * STALE or, for a cancelled or failed load that threw nothing, still LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
            	// Taken before load, so the time spent reading the file does not add to the
            	// computed age.
            	long baseTime = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	            	long age = baseTime - playlistLoader.timestamp;
	            	// With maxAge 86400000 and a saved timestamp 90000000 ms before baseTime, age
	            	// is 90000000 and the file is STALE; a timestamp later than baseTime gives a
	            	// negative age, which also counts as stale.
	            	if (maxAge > 0l && (age < 0l || age > maxAge)) {
	            		updateStatus(PlaylistStatus.STALE);
	            	}
	            	else {
	            		newPlaylist = playlistLoader.getPlaylist(this);
	            		updateStatus(PlaylistStatus.FRESH);
	                    // AudioService hears of the playlist here, before onHandleIntent makes it
	                    // current and broadcasts it.
	                    AudioService.onPlaylistLoaded(newPlaylist);
	            	}
            	}
            } catch (FileNotFoundException e) {
            	updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	updateStatus(PlaylistStatus.ERROR_LOADING);
            	e.printStackTrace();
            }
        }
        return newPlaylist;
    }

	/**
	 * Reads what persistStatus stored, so any component with a Context can query the status; with
	 * nothing stored the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPreferences = context.getSharedPreferences("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            if (playlistPreferences.contains("STATUS")) {
            	newStatus = PlaylistStatus.valueOf(playlistPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
		return newStatus;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * ERROR broadcast carrying the filename; success returns early after SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && ! "".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Holding the wrapping loader in playlistLoader while status is SAVING is what lets
            // onDestroy leave this write alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
					playlistLoader.save(this, filename);
	            	updateStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	                return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
    	updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status becomes LOADING before the filename is checked, so an empty name moves
			// LOADING straight to ERROR_LOADING.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME");
            	// Falls back to 86400000 ms when the extra is absent; intents from
            	// createLoadIntent carry 0 and skip the age check.
            	long maxAge = intent.getLongExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if (filename != null && ! "".equals(filename)) {
            		Playlist newPlaylist = loadPlaylist(filename, maxAge);
            		// Any of the three cancellation signals discards the result, even a fully
            		// loaded playlist, and reports CANCELLED_LOADING.
            		if ((! cancelled
            		&&	(playlistLoader == null || ! playlistLoader.isCancelled())	// e.g a cancel intent will have cancelled the load
            		&&	(playlistExpander == null || ! playlistExpander.isCancelled())))	{
                		if (newPlaylist != null) {
                			if (newPlaylist != null) {
		            			Intent newIntent = new Intent();
		            			newIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
		            			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			// The current playlist is replaced only on success, so a stale or
		            			// failed load keeps the previous one.
		            			setCurrentPlaylist(newPlaylist);
		            	    	newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
		            			newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		                		broadcastManager.sendBroadcast(newIntent);
                			}
                		}
                		else {
	            			Intent newIntent = new Intent();
	            			newIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
	            			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Receivers tell STALE, NOT_FOUND and the other outcomes apart by this
	                		// STATUS extra.
	                		newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS", status.name());
	                		newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
	                		broadcastManager.sendBroadcast(newIntent);
                		}
            		}
            		else {
                		updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
            		}
                }
                else {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	}
            }
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				Playlist newPlaylist = null;
            	// EXPAND works only on the playlist already current, so a successful LOAD or a
            	// setCurrentPlaylist call must come first; otherwise it ends in ERROR_EXPANDING
            	// with neither filename nor id.
            	Playlist cachedPlaylist = getCurrentPlaylist();
            	if (cachedPlaylist != null) {
            		String saveFilename;
            		boolean save = false;
            		String playlistId = cachedPlaylist.id;
            		// Each ID defaults to 0 when missing and all four go to getStringArray, so
            		// callers must supply every one.
            		filesResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", 0);
            		titlesResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
            		descriptionsResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		trackTypesResId = intent.getIntExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		saveFilename = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME");
            		// A null filename passes this test, since "".equals(null) is false;
            		// savePlaylist then rejects it with ERROR_SAVING.
            		if (! "".equals(saveFilename)) {
                		save = intent.getBooleanExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	}
                	// A CANCEL that arrived before this point stops the expand before any
                	// resources are read.
                	if (cancelled) {
                		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cachedPlaylist.id);
                        return;
                	}
                	else if (cachedPlaylist != null) {
                		Resources resources = getResources();
	                	if (resources != null) {
	                		String[] files, titles, descriptions, trackTypes;
		                	// The expander is seeded with the cached playlist's id, name, author,
		                	// image URL, category and description before the four arrays are
		                	// expanded and built.
		                	playlistExpander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.name);
		                	if (playlistExpander != null) {
		                		files = resources.getStringArray(filesResId);
		                		titles = resources.getStringArray(titlesResId);
		                		descriptions = resources.getStringArray(descriptionsResId);
		                		trackTypes = resources.getStringArray(trackTypesResId);
		                		playlistExpander.author = cachedPlaylist.author;
		                		playlistExpander.imageUrl = cachedPlaylist.imageUrl;
		                		playlistExpander.category = cachedPlaylist.category;
		                		playlistExpander.description = cachedPlaylist.description;
		                		newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		                	}
	                	}
                	}
                	// Cancellation is checked before the result, so a cancel during expand reports
                	// CANCELLED_EXPANDING even if a playlist was built; playlistId was captured
                	// earlier so the error still names it.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                	else if (newPlaylist != null) {
                		updateStatus(PlaylistStatus.EXPANDED);
                		
		                // AudioService is given the playlist from before expansion; the expanded
		                // one becomes current only below.
		                AudioService.onPlaylistExpanded(cachedPlaylist);
                		
            			if (newPlaylist != null) {
                			Intent newIntent = new Intent();
                			newIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"));
                			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			setCurrentPlaylist(newPlaylist);
                			newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    		broadcastManager.sendBroadcast(newIntent);
            			}

		                // The optional save runs after the EXPANDED broadcast and moves status on
		                // to SAVED or ERROR_SAVING, each with its own broadcast.
		                if (save) {
	                    	savePlaylist(newPlaylist, saveFilename);
		                }
                	}
                	else {
	            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
                	}
            	}
            	else {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
			}			
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current when this intent is handled; with none,
				// savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist cachedPlaylist = getCurrentPlaylist();
            	String filename = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME");
				savePlaylist(cachedPlaylist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is acted on here because onStartCommand runs at once on the main thread,
			// while onHandleIntent would see it only after the running intent finished; the intent
			// is still passed to super and queued, but onHandleIntent has no CANCEL branch, so it
			// does nothing there.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which applies the same cancellation to the loader
				// and expander again.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each change is written through with commit, which is synchronous, so readStatus elsewhere
	 * sees it once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
        persistStatus("STATUS", newStatus);
	}

    private void persistStatus(String key, PlaylistStatus value) {
    	SharedPreferences settingsPreferences = getSharedPreferences("com.pritafen.japanesemeditationmusic.Radio248772.PlaylistManager", Context.MODE_PRIVATE);
        if (settingsPreferences != null) {
            SharedPreferences.Editor settingsEditor = settingsPreferences.edit();
            if (settingsEditor != null) {
            	settingsEditor.putString(key, value.name());
            	settingsEditor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra carries whatever status was set just before, so callers call updateStatus
     * first; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
		Intent newIntent = new Intent();
		newIntent.setAction((getActionPrefix() + "broadcast.ERROR"));
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(newIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction((getActionPrefix() + "broadcast.PLAYLIST_SAVED"));
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(newIntent);
    }
}
