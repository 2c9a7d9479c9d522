package com.pritafen.japanesemeditationmusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows and plays the radio playlist.
 */
public class Radio248773 extends AndromoActivity
								implements View.OnClickListener,
										   PlaylistAdapter.ItemClickListener,
										   PlaylistAdapter.ItemContextMenuListener
{
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	private static boolean sFirstLaunch = true;

	/**
	 * Keeps track of the last Toolbar Swatch color.
	 */
	private int toolbarSwatchColor;

	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	private Playlist playlist;
	private Toast toast = null;
	private String statusText;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private boolean retainingInstance;
	private Radio248773.CacheSyncTask cacheSyncTask;

	// Pending permission request items
	private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	int stationIndex = -1;
    AudioInfoTask trackInfoTask;
    volatile String lastBadHtml;

	/**
	 * The player type read from the preferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Service object for the Audio Service. We need this to communicate with the service.
	 */
	private AudioService audioService;

	/**
	 * A reference to our local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receiver object for messages from the audio service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receiver object for messages from the Set Ringtone service.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receiver for messages from our Playlist Manager service
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AdController progressTracker;

	// Service connection for AudioService
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceBound is set before updatePlaybackUi so that the UI sees a usable service.
			// The steps after that depend on audioService already being assigned.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update buttons to reflect the current playback state (if we happen to
			// be switching to this activity while the player is playing)
			updatePlaybackUi();

			// If we're playing this playlist and it is paused, blink the current time
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// See if the service is playing a playlist
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so this activity's playlist replaces
				// it.
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					// It is. Is it the same playlist as the one we're showing?
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Yes, use the service's playlist
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// The service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A track asked for through the intent wins over plain autoplay. Both flags are
				// cleared so that a later reconnect does not restart playback.
				final boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist));
				if (autoPlayTrack >= 0) {
					// We have to start playing the selected track
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else {
					if (autoPlayOnStart) {
						// Start playing first track in playlist
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes. onStart checks it together with bindRequested to decide
			// whether to bind again.
			serviceBound = false;
		}
	};

	// Service connection for AudioCacheService
    private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// The current cache file is set before the merge so that entries from the per-activity
			// file end up in the shared file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio248773_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			progressTracker = null;
		}
	};

	// Implementation of the Runnable to blink the current time
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run shows or hides the time and flips the flag, so the text alternates at
			// whatever rate BlinkController calls it.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Implementation of the Runnable to track the current track's progress
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the player has none, and the time is shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// The runnable reposts itself every 1000 ms only while playing, so it stops by
					// itself after a pause or a stop.
					if (audioService.isPlaying()) {
						// Still playing, repost delayed Runnable
						seekBar.postDelayed(this, 1000);
					}
				} else {
					// There is no seekbar
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Still playing, repost delayed Runnable
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Cache sync task
    final class CacheSyncTask extends AsyncTask
    {
		Radio248773 activity;

	    /**
         * Verifies that the cache status of every playlist item matches its file and the player.
         * @param params Not used (can be null)
         * @return TRUE if anything changed in the cache, FALSE otherwise
         */
        @Override
        protected final Object doInBackground(Object[] params) {
	        // The result is true when any cache entry was rewritten, which tells onPostExecute to
	        // redraw the list. Every service call reads the enclosing activity's fields, so
	        // activity must be set before execute(); nothing here checks it for null.
	        boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both network flags are read once, so every item in one pass is judged against
				// the same network state even if it changes mid-loop.
				final boolean downloadAllowed = NetworkState.isCacheEnabled();
				final boolean queueAllowed = NetworkState.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isCurrentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Get the currently-playing item
					final AudioItem playerItem = isCurrentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Are we canceling the task?
						if (isCancelled()) {
							break;
						}

						// Is the playlist item valid?
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							// No, it is not valid
							continue;
						}

						// Does the cache contain this item?
						final String fromUri = item.uri;
						final boolean currentlyPlaying = item.isSameAs(playerItem);
						if (activity.audioCacheService.containsItem(fromUri)) {
							// Get the item from the cache
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded) {
								// Does the downloaded file still exist?
								if (!(downloadAllowed && activity.cachedFileExists(cacheItem.fileName))) {
									// No, the file doesn't exist
									activity.audioCacheService.setItemDownloaded(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (downloadAllowed && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Be sure that playing/streaming is OK
							final CacheItem.CacheState itemState = cacheItem.state;
							// Queued entries are pushed to the download queue again only while
							// queueing is allowed. Live streams and items that cannot be
							// downloaded stay queued and are never pushed.
							if (queueAllowed && (itemState == CacheItem.CacheState.QUEUED)) {
								// Push downloadable items that are not live streams onto the download queue
								if (item.isDownloadable() && !item.source.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) &&
									   (!isCurrentlyPlaying || !currentlyPlaying)) {
								// The item isn't currently playing or streaming.
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Is this item playing?
						if (isCurrentlyPlaying && currentlyPlaying) {

							// Yes. What's the player's state?
							final CacheItem.CacheState newState;
							// Streaming is checked inside isPlaying, so a paused stream is
							// reported as PAUSED and never as STREAMING.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								// Player is paused
								newState = CacheItem.CacheState.PAUSED;
							} else {
								// We don't handle any other states
								continue;
							}

							activity.audioCacheService.setItemStatus(fromUri, newState);
							changed = true;
						}
					}
				} else {
					// Without a bound player, only the downloaded flag and file existence are
					// reconciled. Play states are left as they are, because no current item can be
					// known.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String fromUri = item.uri;
						if (activity.audioCacheService.containsItem(fromUri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded) {
								if (downloadAllowed && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemDownloaded(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (downloadAllowed && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemDownloaded(fromUri, true);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}
			return changed;
        }

	    @Override
	    protected final void onCancelled() {
	    }

	    @Override
	    protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
		    // The Boolean always comes from doInBackground, which never returns null. A cancelled
		    // task or a torn-down list view skips the redraw.
		    if (!isCancelled() && changed && (activity.recyclerView != null)) {

				// Refresh the adapter to show the changed status
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	    }
    }

	/**
	 * Receives messages from our Audio Service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Are we playing this song list?
			if (!isPlayingThisPlaylist()) {
				// No action to take
				return;
			}

			// Yes, we are playing this playlist. Figure out what to do.
			if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {
				// Player state has changed
				final String sState = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlayerState constant. A missing or
				// unknown value throws from Enum.valueOf.
				switch (AudioService.PlayerState.valueOf(sState)) {
					case Preparing:
						// Player is preparing to play
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// Set time to 0:00
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						// Clear the status text unless it already says there is no track
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Player is playing
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						// Player is paused
                        updatePlayButtons(false);
						startBlinking();
						break;

					default:
						// We ignore all other states
						break;
				}
				// Tell the playlist view adapter to update its display
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {
				// Player's seek position has changed
				if (seekBar != null) {
					final int newPosition = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setTimeText(TimeFormatter.format(newPosition));
				} else {
					final int newPosition = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(newPosition));
				}

			} else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text has changed (happens when track or station name changes)
				String metadata = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. While the player is stopped, new text
				// is dropped unless the title is null or already shows no_track.
				if ((metadata != null) && (metadata.length() != 0)) {
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								metadata = "";
							}
						}
					}
				} else {
					metadata = getString(R.string.no_track);
				}
				setTrackTitle(metadata);

			} else if ("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action)) {
				// This event is not needed in this activity
			} else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {
				// Something went wrong. If supplied, update status text
				final String error = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Receives messages from our Set Ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// The ringtone, notification, or alarm was set
			} else if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action)) {
				// Something went wrong
			}
		}
	}

	/**
	 * Receives messages from the Audio Cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
			// No action is taken
		}
	}

	/**
	 * Receives messages from our Playlist Manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean updateService = true;
            // The service receives the loaded list only if it is bound and either holds no
            // playlist or holds a matching one. When audioService is null, updateService is false,
            // which guards the calls below.
            if ("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Only hand the playlist to the service if it has none or is playing this one
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				// Get the repeat and shuffle modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the service
				final Playlist newPlaylist = Radio248773_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// Only a loaded list is saved from here. Expansion asks the manager to save by
					// itself through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Make sure buttons are up to date
					updatePlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// There is no saved playlist, expand it
				expandPlaylist();

			} else if ("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				// Get the repeat and shuffle modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the service
				final Playlist newPlaylist = Radio248773_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide the refresh operation
				hideRefreshOption();

			} else if ("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// The playlist was saved. Nothing to do for now.
            } else if ("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.ERROR".equals(action)) {

				final String sStatus = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant; any other value
					// throws.
					final PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
						case ERROR_EXPANDING:
							// Refresh failed
							hideRefreshOption();
							break;

						default:
							// No action to take
							break;
					}
				}
			}
		}
	}

	// Make the service use the given playlist, keeping its current track selected if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Passes newPlaylist to the service while keeping the player's current track selected in
		// it. Does nothing if the service is unbound or newPlaylist is null.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				// If the service holds a playlist that neither passes isEqualTo against this
				// activity's playlist nor isSamePlaylist with the new one, another playlist is in use there
				// and the service is left untouched.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// Does the new playlist match the service's playlist?
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the current item in the playlist, if possible
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the player
					// is on. Otherwise the item is searched for, first as an object and then by
					// URI. For example, if the player is on track X at index 3 and X sits at index
					// 5 in the new list, index 5 is selected.
					if ((currentIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// We can't find the current item by its index. Try to find it in the new playlist
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);

							// If we couldn't find the item, try its URI
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							// With nothing playing there is nothing to keep, so no index is forced
							// onto the new playlist.
							currentIndex = -1;
						}
					}

					// If we found it, make sure it is selected
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player's state is copied so that the new list shows the track as playing or
				// paused, the same as the list it replaces.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// This is also reached when the service has no playlist yet; in that case the new one
			// is simply handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Start the background activity to load the saved playlist
	private void startPlaylistLoad(long maxExpirationMillis) {
		final Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.action.LOAD",
				null, this, Radio248773_PlaylistManager.class);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248773_playlist.json");
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpirationMillis);
		startService(intent);
	}

	// Set a sound once the storage permission is available
	private void setSoundWithPermission(int requestCode, int trackIndex) {

		// Remember this request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Do we have the permission required to set a sound?
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No, we do not have the required permission. Do we need to tell the user why?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Yes, show a dialog explaining why we need the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// OK button: show the system permission request dialog
								ActivityCompat.requestPermissions(Radio248773.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel button or other
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Show the system permission request dialog
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Yes, we already have permission. Process the request.
			switch (requestCode) {
				// Request codes 1, 2 and 3 map to sound types 1, 2 and 4. getSoundTypeName names
				// these ringtone, notification and alarm.
				case 1:
					setSoundFromItem(trackIndex, 1);
					break;

				case 2:
					setSoundFromItem(trackIndex, 2);
					break;

				case 3:
					setSoundFromItem(trackIndex, 4);
					break;

				default:
					break;
			}

			// Remove pending request
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Set a system sound from an audio item
	private void setSoundFromItem(int trackIndex, int ringtoneType) {

		// Do we have external storage?
		if (!isExternalStorageMounted()) {
			// No, we do not have external storage.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			// Yes, we have external storage. Do we have a playlist?
			if (playlist == null) {
				// No, we do not have a playlist.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				// Let's get the item for this index. Is the index valid?
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem == null) {
					// We couldn't find the audio item for the selected track.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					// Make sure it isn't a live stream (since those can't be set as ringtones)
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this,
											 getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
										       Toast.LENGTH_LONG).show();
					} else {
						// Make sure we have a telephone if someone wants to set a ringtone on it
						if (!hasTelephony() && (ringtoneType == 1)) {
							// Not a telephone. Display an error.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
			}
		}
	}

	// Get a ringtone's type name
	private String getSoundTypeName(int ringtoneType) {
		String typeName = "";
		// Only types 1, 2 and 4 are accepted; any other value throws, including on the error paths
		// that build toast text.
		switch (ringtoneType) {
			case 1:
				typeName = getString(R.string.ringtone);
				break;

			case 2:
				typeName = getString(R.string.notification_sound);
				break;

			case 4:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return typeName;
	}

	// Get the name of this event for analytics
	private static String getEventName() {
		// This gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248773_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			// No item selected
			return;
		}
		playTrack(position);
		final String eventName = getEventName();
		final String activityName = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Items are added under group IDs 6, 1, 2, 3 and 4, with the track position as the item
		// ID. onContextItemSelected switches on these groups.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone option also needs a phone, because setSoundFromItem rejects type 1 on
			// devices without telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 means no swatch, and the current background is kept. As a side effect, opaque white
		// (0xFFFFFFFF) cannot be applied through this path.
		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;

			// Set the music controls' background to the toolbar color
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(secondaryColor);
	}

	private void applyToolbarColors(int color) {
		// With no color given, the theme's foreground color is used. Without a toolbar theme, the
		// previous primaryColor is kept.
		if (color == -1) {
			final int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.primaryColor = color;
		}
		// The secondary color falls back to the primary color unless the toolbar theme supplies
		// one.
		this.secondaryColor = this.primaryColor;

		// If we have a toolbar theme, get the secondary color from it
		final int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarThemeId), this.primaryColor);
		}

		// Color the play/pause views
		final ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			// SRC_IN keeps each icon's shape and replaces its color with the tint.
			playIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the "now playing" text color
		final TextView currentTitle = (TextView) findViewById(R.id.track_title);
		if (currentTitle != null) {
			currentTitle.setTextColor(this.primaryColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.primaryColor);
		}
		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
            case 1:
			// If request is cancelled, the result arrays will be empty
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission was granted. Do whatever was set as pending
				setSoundFromItem(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSoundFromItem(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSoundFromItem(pendingTrackIndex, 4);
			}
			break;

        default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Remove pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The settings screen's
        // resultCode is not used; the permission itself is checked again.
        if (requestCode == 50) {
			if (canWriteSettings()) {
				// Yes. Process the pending request
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					// With write-settings granted, the request moves on to the storage permission
					// step.
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// No. Remove pending request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Click handler for buttons
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play (or resume playing) the current track
				if (audioService != null) {
					// The service is given this playlist before the play intent, so that
					// TRACK_INDEX refers to it. Without a playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent =
								new Intent(audioService.getPlayAction(), null, this,
										   audioService.getClass());

					// Send the current track number
					intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);

					// Specify the player type to use
					intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
					startService(intent);

					// Get the name of this event and its activity's title for Analytics
					final String eventName = getEventName();
					final String activityName = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.stop) {
				// Stop button
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// If we are playing this playlist, let the service go to the previous track
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Is there a playlist?
					if (playlist == null) {
						// No, there is no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						// Set the playlist's current track index to the previous track
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

			} else if (viewId == R.id.next) {
				// If we are playing this playlist, let the service go to the next track
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Is there a playlist?
					if (playlist == null) {
						// No, there is no playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						// Set the playlist's current track index to the next track
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Update the shuffle mode's setting
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Update the repeat mode's setting
				final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The next repeat mode follows the playlist's current one.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
					   break;
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDestroy() {
		// The task is cancelled so that its result cannot post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		// This is reset here and set again only by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A saved pending item tells onCreate that a track info lookup was in progress.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Each key written here must match the key read back in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing and its view exists.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Radio248773_activity_title);

		// Hook up to the play buttons
		final ViewStub buttonsView = (ViewStub) findViewById(R.id.music_controls);
		if (buttonsView != null) {
			buttonsView.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the IDs from their own layout. The
			// buttons below are looked up only after the stub has been inflated.
			buttonsView.setInflatedId(-1);
			final View inflated = buttonsView.inflate();
			if (inflated == null) {
				buttonsView.setVisibility(View.GONE);
			}
		}

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize the recycler view. Each item does NOT change the size of the
		// recycler's contents.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView must exist in audio_main; a missing view throws here.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = AppUtils.getDefaultColor(this);
		}

		// Is this the first time we were launched?
		boolean gettingTrackInfo;
		// A pending lookup counts as getting track info even if the dialog was not showing yet.
		if (savedInstanceState != null) {
			// No, restore the showing track info indicator and various text views
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the current track name
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Get the track we are to start playing (if any)
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Start playing after initialization unless the activity is being recreated
		// or was opened from a notification.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// See if the playlist manager is loading or expanding the playlist
		if (!Radio248773_PlaylistManager.isLoadingOrExpanding(this)) {

			// Tell the system whether we can expand the playlist
			playlistExpandable = Playlist.isExpandable(this,
							   R.array.Radio248773_track_types,
							   R.array.Radio248773_track_files);

			if (playlistExpandable) {

				// We need to display the refresh option
				needRefreshAction = true;

				// Load the saved playlist if it is at most 24 hours old, or force a reload
				// when track info is being shown
				long maxAgeMilliseconds = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMilliseconds = 0L;
				}
				// If the load fails, the manager broadcasts PLAYLIST_NOT_LOADED, and the receiver
				// then expands the playlist.
				startPlaylistLoad(maxAgeMilliseconds);
			} else {

				// Create a new playlist from the static resources
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio248773/radio_playlist_10";
				final Playlist.PlaylistExpander tracks = expander.fromResources(this,
											R.array.Radio248773_track_files,
											R.array.Radio248773_track_titles,
											R.array.Radio248773_track_descriptions,
											R.array.Radio248773_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = this.getClass().getName();
				// A playlist that cannot be expanded is built right away from the resource arrays,
				// with no service involved.
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {

			if (savedInstanceState == null) {
				// After recreation, playlistExpandable and needRefreshAction come from the saved
				// bundle, so they are recomputed only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio248773_track_types, R.array.Radio248773_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Is the playlist being expanded?
			if (Radio248773_PlaylistManager.isExpanding(this)) {

				// Yes, show progress on the refresh menu option
				showRefreshOption();
			}
		}

		// Set the soft key volume behavior (i.e., which stream the volume control(s) affect)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display the ad
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize the orientation
		final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set colors to defaults until we know otherwise
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist can be expanded, check whether it needs to be expanded or loaded
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			// An already expanded playlist is expanded again. A saved one is reloaded only if it
			// is older than 86400000 ms, which is one day.
			PlaylistStatus status = Radio248773_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Yes, expand the playlist again
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// Reload the saved playlist if it has expired
					long expireMilliseconds = 86400000L;
					startPlaylistLoad(expireMilliseconds);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the service if it's not already running
		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bind between the bind call and onServiceConnected.
			bindRequested = true;
			final Intent intent =
							new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null,
										this, AudioService.class);

			// Specify the player type to use
			intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register a receiver for messages from our Audio Service
		if (audioServiceReceiver == null) {

			final IntentFilter intentFilter =
								new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create and register a receiver for messages from SetRingtoneService
		if (setRingtoneReceiver == null) {

			final IntentFilter intentFilter =
								new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Create and register a receiver for messages from our Playlist Manager service
		if (playlistManagerReceiver == null) {

			final IntentFilter intentFilter =
								new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the buttons and other elements of the UI based on the state of the player
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it is expandable and the playlist manager isn't busy with it
		if (playlistExpandable && !Radio248773_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Both flags are reset so that the next onStart binds again.
			bindRequested = false;
		}

		// Clean up listeners
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Make sure we don't have any Views hanging around
		trackTitleView = null;
		seekBar = null;
		hideRefreshOption();
	}

    private void expandPlaylist() {

        final Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio248773_PlaylistManager.class);
        // The manager receives an empty shell playlist with the modes applied. The service fills
        // it from the resource arrays named in the extras.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio248773/radio_playlist_10";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
        Radio248773_PlaylistManager.setCurrentPlaylist(expander.build());

        // Fill in PlaylistManager extras
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248773_track_files);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248773_track_titles);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248773_track_descriptions);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248773_track_types);

		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248773_playlist.json");
        // The manager saves the result by itself, so PLAYLIST_EXPANDED does not call savePlaylist.
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		// Show the progress indicator on the refresh menu item
		showRefreshOption();
	}

	private boolean differsFromLastHtml(String currentHtml) {
        // A null URI never counts as different.
        return (currentHtml != null) && !currentHtml.equals(lastBadHtml);
    }

	private boolean cachedFileExists(String fileName) {
		// A null or empty name, or no bound cache service, counts as a missing file.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	// Called when the track info has been retrieved; shows it in the track info dialog
	void onTrackInfoReceived(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The listener may be called from a task callback, so dialog work is posted to the
			// handler. The handler was created with the activity and runs on its thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown.
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the views only when it is set.
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	// Fill the track info fields from the item and the station's metadata
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		// The shared empty instance counts as no metadata, the same as null.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {

			// Get the string to separate paragraphs
			final String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				// A known song title is placed under the item title with a blank line between
				// them. For example, "Station" and "Song" give "Station\n\nSong" on a system whose
				// line separator is "\n".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero online value is shown as online; anything else is shown as offline.
			shoutcast = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
						getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
						getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
						getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
						getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections for
		// every track.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
				// reach it. It is inflated again whenever the dialog is recreated.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
								   .setView(trackInfoView)
								   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Both dismissal paths clear the flag, so that a
											// recreated activity does not reopen the dialog.
											showingTrackInfo = false;
										}
									})
								   .setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									})
								   .create();
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				// Display while getting metadata for current track
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancel the track info task (if there is one)
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;

							// Make sure the dialog is removed
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;

			default:
				// Do superclass processing
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// If necessary, prepare the track info dialog
		if (id == TRACK_INFO_DIALOG_ID) {
			// Make sure there is a view and we are showing track info
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView clickTextTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (clickTextTitle != null) {
					String title = (trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ?
							getString(R.string.track_has_no_title) : trackInfoTitle;
        			clickTextTitle.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position of the dialog
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out; otherwise the offset could exceed the content height. It
							// is restored only when a description is present.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// Is there a pending item?
			final AudioItem item = pendingItem;
			// The fetch starts here, so every show of the progress dialog, including one restored
			// after recreation, starts a new lookup for pendingItem.
			if (item != null) {
				// Yes. Get the track information from the station (remote or local media)

				// Is this is live stream?
				if (item.source.isLiveStream()) {
					// Does this station differ from the last station we processed?
					if (differsFromLastHtml(item.uri)) {
						// Yes, get remote metadata
						pendingItem = item;
						final ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(new Radio248773StreamInfoListener(this, item));
						trackInfoTask = remoteTask;
						String[] param = new String[1];
						param[0] = item.uri;
						remoteTask.execute(param);
					} else {
						// No, show the item without metadata
						onTrackInfoReceived(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;

					// Does the track exist as an asset?
					if (item.isAsset()) {

						// Yes, read the asset's info in an AsyncTask
						final AssetInfoTask assetTask = new AssetInfoTask(new Radio248773TrackInfoCallback(this, item));
						trackInfoTask = assetTask;
						try {

							// Get a file descriptor for the asset and pass it to the task
							String fileName = item.uri;

							// If playlist has a folder, find the file in that folder
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								// A playlist folder is prefixed to the asset path; for example,
								// folder "music" and URI "a.mp3" give "music/a.mp3".
								fileName = folder + "/" + fileName;
							}
							final AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();

							// Remove the progress dialog
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio248773ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// No, it is not an asset
						final RemoteInfoLoader streamTask = new RemoteInfoLoader(new Radio248773TrackInfoCallback(this, item));
						trackInfoTask = streamTask;
						String[] param = new String[1];
						param[0] = item.uri;
						streamTask.execute(param);
					}
				}
			} else {
				// We don't have a pending item to get info for.
				if (handler != null) {
					handler.post(new Radio248773TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Did the user select a track in the list view?
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			// Yes. The way we handle the action depends on the group ID.
			Intent intent = null;
			switch (item.getGroupId()) {
				case 6:
					// Track info
					if (playlist != null) {
						final AudioItem responseItem = playlist.getItem(trackIndex);
						if (responseItem != null) {
							// Select the item and display the "getting track info" dialog
							pendingItem = responseItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;

				case 1:
					// Set as ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					// Set as notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					// Set as alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					// Share
					if (shareAllowed) {
						String shareMessage = null;
						if (playlist == null) {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} else {
							final AudioItem responseItem = playlist.getItem(trackIndex);
							if (responseItem == null) {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} else {
								shareMessage = buildNowPlayingText(responseItem);

								// Did we build a playing string?
								if (shareMessage.length() == 0) {
									// No, set a generic message
									shareMessage = getString(R.string.listening_to, AppUtils.getStationName(this, stationIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							}
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 11: {
					// Download the item and play it when the download is done
					if (playlist != null) {
						final AudioItem responseItem = playlist.getItem(trackIndex);
						if ((responseItem != null) && responseItem.isDownloadable() && !responseItem.source.isLiveStream()) {
							// The play intent and the load intent get separate request codes.
							// PendingIntent matching ignores extras, so a shared code could make
							// one replace the other.
							final int requestCode = RequestCodes.next();
							final Playlist playlist2 = playlist;
							final String title = responseItem.title;

							final Intent playIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
							if (playlist2 != null) {
								playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID", playlist2.id);
							}
							playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX", Radio248773_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", title);
							}

							// Let the service load the playlist if necessary
							final Intent loadIntent = Radio248773_PlaylistManager.createLoadIntent(this, "Radio248773_playlist.json");
							playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingPlayIntent != null) {
								// Download the file using the cache manager
								if (audioCacheService != null) {
									audioCacheService.startDownload(responseItem.uri, false, true, pendingPlayIntent);
								} else {
									intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", responseItem.uri);
									intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
									intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(intent);
								}

								// Get the name of this event and its activity's title for Analytics
								final String eventName = getEventName();
								final String activityName = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					// Download the item
					if (playlist != null) {
						final AudioItem responseItem = playlist.getItem(trackIndex);
						if ((responseItem != null) && responseItem.isDownloadable() && !responseItem.source.isLiveStream()) {
							final String fromUri = responseItem.uri;
							if (audioCacheService == null) {
								intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", fromUri);
								intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(fromUri);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancel the download
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem responseItem = playlist.getItem(trackIndex);
						if (responseItem != null) {
							audioCacheService.cancelDownload(responseItem.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					// Play the item
					playTrack(trackIndex);
					final String eventName = getEventName();
					final String activityName = getActivityTitleForAnalytics();
				}
				break;

				case 16: {
					// Pause
					if ((audioService != null) && (playlist != null)) {
						// Skip if we're not playing this playlist
						boolean skip = !playlist.isSamePlaylist(audioService.getPlaylist());
						if (!skip) {
							// Skip if the item is not the current track
							if (!playlist.isCurrentIndex(trackIndex)) {
								skip = true;
							}
						}
						if (!skip) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17: {
					// Stop
					if ((audioService != null) && (playlist != null)) {
						// Skip if we're not playing this playlist
						boolean skip = !playlist.isSamePlaylist(audioService.getPlaylist());
						if (!skip) {
							// Skip if the item is not the current track
							if (!playlist.isCurrentIndex(trackIndex)) {
								skip = true;
							}
						}
						if (!skip) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18: {
					// Reset the playback position
					boolean needsRefresh = false;
					if ((audioService != null) && (playlist != null)) {
						// Skip if we're not playing this playlist
						boolean skip = !playlist.isSamePlaylist(audioService.getPlaylist());
						if (!skip) {
							// Skip if the item is not the current track
							if (!playlist.isCurrentIndex(trackIndex)) {
								skip = true;
							}
						}
						if (!skip) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							// Reset the position in the cache, as well
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							needsRefresh = true;
						} else if (audioCacheService != null) {
							// Just reset the position in the cache
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							needsRefresh = true;
						}
					}
					if (needsRefresh) {
						// Force the item to redisplay
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: {
					// Delete the cached file
					if (playlist != null) {
						final AudioItem responseItem = playlist.getItem(trackIndex);
						if (responseItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", responseItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(responseItem.uri);
							}
						}
					}
					break;
				}

				default:
					// Perform parent classes' processing
					return super.onContextItemSelected(item);
			}
			// If we get here, we've processed the menu
			return true;
		}
		// Let our parent try to handle the event
		return super.onContextItemSelected(item);
	}

	private String buildNowPlayingText(AudioItem item) {

		// For example, title "T" with artist "A" and year "Y" gives "T (A, Y)". File items get
		// their URI appended, and an empty title falls back to the URI.
		String nowPlaying = "";
		if (item != null) {
			final String currentTrack = item.title;
			if ((currentTrack != null) && (currentTrack.length() > 0)) {

				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);

				String trackText = currentTrack;
				if (hasArtist || hasAlbum || hasYear) {
					trackText = currentTrack + " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += ", " + album;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					// Close the parentheses expression
					trackText += ")";
				}

				// Is this a remote item? Append its URI
				if (item.isRemote()) {
					nowPlaying = ((trackText.length() > 0) ? trackText + " " : trackText) + item.uri;
				} else {
					nowPlaying = trackText;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				nowPlaying = item.uri;
			}
		}
		// The result is wrapped in listening_to unless nothing was found.
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	private void showRefreshOption() {
		// Before the menu exists, startProgressWhenReady asks onCreateOptionsMenu to show the
		// progress once refreshItem is set.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshOption() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// If the audio service exists, then we have bound to it
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {

				// Set the status text if necessary
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Set the current time and keep it updated while playing
				final int pos = audioService.getPosition();
				setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// The first progress update runs 1000 ms later; the runnable then reposts
						// itself while playing.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it can be saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
                            currentTimeView.setText(time);
		}
	}

	// Stop blinking the current time and make sure it is visible
	private void stopBlinking() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			// The time is forced visible because blinking may stop during its hidden phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void playTrack(int index) {
		// Start the track
		if (playlist != null) {
			// The selection is set before the adapter item is read, so the list shows the chosen
			// track even when the service is not bound.
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			// Start playing the selected track
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				final Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Send the track to play to the service
				intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", index);
				startService(intent);

				// Clear the track title view so updatePlaybackUi() will update it.
				trackTitleView = null;

				// Bind to the service if we are not bound; otherwise update the playback UI
				if (!serviceBound) {
					// When the service is not bound, it is bound with the play intent, and
					// onServiceConnected refreshes the UI instead.
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Update the UI to reflect track change
					updatePlaybackUi();
				}
			}
		}
	}

	private void showToast(String message) {
	    if ((message != null) && (message.length() > 0)) {
			// A single Toast is reused, so rapid messages replace each other instead of queueing.
			if (this.toast == null) {
            	this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
        }
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime check for writing settings, so it is always
		// allowed.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this)) {
			return false;
		}
		return true;
	}

	private boolean hasTelephony() {

		// Get the telephone manager. If we can't get one, assume telephony is available
		final TelephonyManager telephonyManager =
										(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// If no telephony manager is available, the device is treated as a phone.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap the playlist it shows.
		if (recyclerView.getAdapter() == null) {
			// Create an adapter and hook it up to the list view
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248773));
		} else {
			// The list view's adapter already exists
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Autoplay runs only with a bound service. Otherwise the flags stay set, and
		// onServiceConnected handles them.
		if ((playlist != null) && (audioService != null)) {
			// Do we have to start playing a selected track?
			if (autoPlayTrack >= 0) {
				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The requested track plays only when the player is stopped, or paused on another
				// playlist. The request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}

				// Is the player stopped OR paused on another playlist?
				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					// Yes, start playing the first track
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	private void savePlaylist() {
		final Intent intent =
					new Intent("com.pritafen.japanesemeditationmusic.Radio248773.PlaylistManager.action.SAVE",
									null, this, Radio248773_PlaylistManager.class);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248773_playlist.json");
		// The manager receives the playlist through its static setter before the save intent is
		// sent.
		Radio248773_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; 0 is stored instead.
			if (scrollPosition == -1) {
				scrollPosition = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",  scrollPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so the values are on disk before the activity
					// pauses.
					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode returnValue = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (returnValue == null) {
			if (playlist != null) {
				returnValue = playlist.shuffleMode;
			} else if (audioService != null) {
				returnValue = audioService.getShuffleMode();
			} else {
				returnValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return returnValue;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Update our playlist and the service's playlist
		if (playlist != null) {
			// Both playlists are updated; they may be the same instance after onServiceConnected.
			playlist.shuffleMode = shuffleMode;
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save the shuffle mode
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Tell the user about the new shuffle mode
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Always OFF; callers use it as the starting repeat mode for loaded, expanded and newly
		// built playlists.
		return Playlist.RepeatMode.OFF;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// Tell the player about the new repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the repeat mode
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Tell the user about the new repeat mode
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// A null playlist on either side means the service is not playing this playlist.
		return (audioService != null) &&
			   (playlist != null) &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {

		// Remember this request
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Show a dialog explaining why we need the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK button
						final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(
								Uri.parse("package:com.pritafen.japanesemeditationmusic"));
                        // Request code 50 must match the check in onActivityResult.
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel button or other
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
            }
		});
	}

	private void updatePlayButtons(boolean isPlaying) {

		// Make sure the buttons are in the correct state
		boolean activeTrack = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activeTrack) {
				playButton.setVisibility(View.GONE);

			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activeTrack) {
				pauseButton.setVisibility(View.VISIBLE);

			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Should we place the "Share" option in the action bar?
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Add the refresh option if necessary
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is applied now that refreshItem is
			// known.
			if (startProgressWhenReady) {
				showRefreshOption();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Get the item ID
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.refresh:
				handled = true;

				// Expand the playlist again
				saveScrollPosition();
				expandPlaylist();

				// Get the name of this event and its activity's title for Analytics
				final String eventName = getEventName();
				final String activityName = getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;

			// handled stays false for the shuffle items, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				final Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode2, null);
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				handled = true;

				// Construct the string to send (may be blank)
				String shareMessage = "";

				// Try to get the name of the currently playing item
				if ((audioService != null) && audioService.hasTrack()) {
					final String trackTile = audioService.getNowPlayingText();
					if ((trackTile != null) &&
								(trackTile.length() > 0) &&
								!trackTile.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, trackTile);
					}

					// If this is a remote item, append its URI
					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Try to get the current track title
					shareMessage = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Did we build a playing string?
				if (shareMessage.length() == 0) {
					// No, set a generic message
					shareMessage = getString(R.string.listening_to, AppUtils.getStationName(this, stationIndex));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				break;

			default:
				break;
		}

		// Let our parent try if we didn't handle it
		return handled || super.onOptionsItemSelected(item);
	}

}
