/*
 * Shows a list-based audio player screen. It lists a playlist in a RecyclerView, drives playback
 * through a bound AudioService and handles row actions that start downloads through
 * AudioCacheService. On a fresh start, onCreate either asks Radio248768_PlaylistManager to load or
 * expand the playlist, with results arriving later as PlaylistManagerReceiver broadcasts, or
 * builds the playlist at once from resource arrays. onStart binds the service and registers the
 * local receivers, and onStop undoes both, so the service reference and receivers are live only
 * between those calls. The playlist field is shared with the service: whichever side's instance is
 * chosen on connect or reload is handed to the other, and AudioServiceReceiver mirrors the
 * service's player state into the title, time view, seek bar, buttons and blinker.
 */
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
import android.media.RingtoneManager;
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

public class Radio248768 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
												PlaylistAdapter.ItemContextMenuListener
{
	private static boolean isFirstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; only isParentReachable
	 * consults it, with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 means no color yet; onCreate replaces it with AppUtils.getDefaultColor, and it is passed
	 * to AppUtils.getStationName when the share text falls back to the station name.
	 */
	int themeColor = -1;
	/**
	 * Set only by onToolbarSwatchReady when it receives a primary color other than -1, and then
	 * used as the background of the music controls layout.
	 */
	private int toolbarColor;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * The group id of a context menu item selects the action and the item id carries the list
	 * position. onCreateItemContextMenu adds items from groups 1 to 4 and 6, while
	 * onContextItemSelected also dispatches the cache, playback and delete groups.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE = 12;
	private static final int CONTEXT_MENU_REMOVE = 13;
	private static final int CONTEXT_MENU_START_THIS_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_THIS_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Request codes for onRequestPermissionsResult
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These codes are stored in pendingRequestCode and passed to
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult gets them back and maps
	 * each one to a RingtoneManager type.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Used only for the system write-settings screen started with startActivityForResult; it is
	 * distinct from 1 to 3, so onActivityResult can tell this result apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 in both means nothing is pending. pendingRequestCode holds one of the REQUEST_ codes, and
	 * pendingRequestType holds the list position of the chosen track, which is later passed to
	 * startSetRingtone as its track index.
	 */
	private int pendingRequestCode = -1, pendingRequestType = -1;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * DIALOG_GETTING_TRACK_INFO is a progress dialog whose preparation starts the metadata fetch.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The same file name is sent with every load, save and expand request to the playlist manager
	 * and with the load intent attached to cache-and-play downloads.
	 */
	private static final String PLAYLIST_FILENAME = "Radio248768_playlist.json";

	// Content
	private PlayerType playerType = PlayerType.STREAM;

	// Show text toast
	private Toast toast = null;

	// Actions
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A non-null receiver means it is registered: onStart creates and registers each one only
	 * while it is null, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	 * into the views, and they are saved and restored with the instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
	 * fills the views only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose metadata is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
	 * shown and cleared when a result arrives, when the fetch is cancelled and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it
	 * and drop the reference.
	 */
	AudioInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in hasNewBadHtml. When they are equal, no stream fetch is
	 * started and the dialog shows empty metadata. Volatile, so a write from another thread is
	 * seen by the UI thread.
	 */
	volatile String lastBadHtml;

	// Theme colors from theme attributes
	private int primaryColor = -536870913;
	/**
	 * applyThemeColors overwrites both values; the initial value stays only when no toolbar color
	 * is passed and the toolbar theme attribute does not resolve.
	 */
	private int secondaryColor = -536870913;

	// Menu
	private MenuItem refreshMenuItem;

	// Which actions are allowed
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	/**
	 * Read only by onCreateOptionsMenu, which either pins the share item to the toolbar with an
	 * icon or removes it from the menu.
	 */
	private boolean showShareIcon = true;

	// Recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Playlist info
	private Playlist playlist;
	/**
	 * The last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	// Playback
	private AudioService audioService;
	/**
	 * Set by audioCacheConnection. Context actions call it directly when it is non-null and
	 * otherwise start AudioCacheService with an intent action and extras.
	 */
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * bindRequested stops a second bindService call while a bind is still waiting for
	 * onServiceConnected; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false, bindRequested = false;
	private boolean audioCacheBound;

	private AdController cacheLoader;

	// Text view for the current song/station title
	private TextView trackTitleView;

	// Text view for the current time
	private TextView currentTimeView;

	// Controls access
	private SeekBar seekBar;
	/**
	 * Looked up lazily and cached; updatePlayButtons keeps exactly one of play and pause visible,
	 * while stop stays visible.
	 */
	private ImageButton playButton, pauseButton, stopButton;

	// Blinker
	private boolean blinkState = false;
	/**
	 * Created with the activity on the UI thread, so dialog work posted from fetch callbacks runs
	 * on that thread.
	 */
	private final Handler handler = new Handler();

	// Automatically play the specified track when the
	// playlist is refreshed
	private int autoPlayTrack = -1;

	// Automatically play the first track when the player
	// is instantiated
	private boolean autoPlayOnStart;

	// Progress
	private boolean refreshing;

	// Whether a new refresh action is needed
	private boolean needRefresh;

	// Set to true if the playlist is delivered via a service.
	// Set to false if the playlist was loaded from a resource.
	private boolean playlistExpandable;

	/**
	 * Holds the display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * On connect, it takes the service from the binder's reference, refreshes the UI, and then
	 * reconciles playlists and autoplay. Everything after the first UI update depends on both
	 * playlist and audioService being non-null.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;

			// Update the UI when the service first connects
			updatePlaybackUi();

			// Update the UI for a paused but still bound player
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				// A paused player that belongs to this playlist gets the blinking time display at
				// once, since no STATE_CHANGED broadcast will arrive to start it.
				if (blinker != null)
					blinker.start();
			}

			// Either set the playlist or update it
			if (playlist != null && audioService != null) {
				// A service holding a non-empty playlist keeps it, and this activity adopts that
				// instance only when it is the same playlist. A null or empty service playlist is
				// replaced by this activity's playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's instance of the same playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sharing the service's instance means the current index and player state
						// seen by the adapter are the ones the service changes while it plays.
						playlist = servicePlaylist;
						// The player type 3 is set together with every setPlaylist call in this
						// activity, and setAutoStart(false) keeps the service from starting
						// playback on its own.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// Update the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Set the playlist if the service has none
				else {
					// Reached when the service playlist is null or empty, so the service now plays
					// this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// If a specific track was specified, it overrides a previously saved track
				if (autoPlayTrack >= 0) {
					// An explicit AutoPlayTrack extra is played unconditionally here, and both
					// autoplay flags are then cleared. The early return skips the first-track rule
					// below, which would otherwise restart at track 0.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				// Autoplay the first track for fresh player instances
				if (autoPlayOnStart) {
					// This runs after the reconciliation above, so playlistChanged is true only
					// when the service kept a different playlist. Track 0 is played when the
					// service is stopped, or when it is paused on another playlist; a paused
					// player on this playlist is left alone.
					boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && playlistChanged))
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			audioCacheBound = true;
			// The current file name is set before mergeAndDelete is called with this activity's
			// cache file name, so the merge runs with that current file already chosen.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio248768_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the current time view to make it blink
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				// Each run flips the time view and then inverts blinkState, so successive runs
				// alternate between hiding and showing it. stopBlinking stops the blinker and
				// forces the view visible, so it never stays hidden.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Updates the time display and seek bar from the service and reposts itself 1000 ms later only
	 * while the service reports playing. Once playback stops, the chain ends by itself, and
	 * updatePlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null) {
				// Update progress
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no usable position, and the time then
					// reads "0:00" instead of a formatted value.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts on the seek bar when there is one and on the time view
					// otherwise, which is the same view updatePlaybackUi removes callbacks from
					// when the seek bar is absent.
					if (audioService.isPlaying()) {
						// update every second
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// update every second
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets up views, restores the saved state and decides how the playlist is obtained: it waits
	 * for a running manager, asks the manager to load an expandable playlist, or builds a resource
	 * playlist at once. It also sets autoplay flags that onServiceConnected or refreshList act on
	 * later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio248768_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated into the music_controls stub; when no stub is found, the
		// button lookups below simply find nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			// If inflation failed, hide the stub
			if (layout == null)
				stub.setVisibility(View.GONE);
		}

		// Set the image button click listeners
		// Play button
		if (playButton == null) {
			// Each button is looked up only if not already cached, and the activity itself
			// receives the clicks in onClick.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Stop button
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
		// change; the adapter is attached later by refreshList.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Theme color
		if (themeColor == -1) {
			themeColor = AppUtils.getDefaultColor(this);
		}

		// Initialize variables
		boolean migrating = false;
		// A restored state takes precedence over the defaults. Every key read here is written
		// under the same name in onSaveInstanceState.
		if (savedInstanceState != null) {

			// region STATE_RESTORE

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// migrating is true when the track info dialog was open or a fetch was still pending
			// at save time; it stops the playlist load below from using the one-day maximum age.
			migrating = showingTrackInfo;
			// The key spelling must stay identical to the one used in onSaveInstanceState, or the
			// value is lost across recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Parcelable restore of the item whose metadata was being fetched, so the progress
			// dialog state can be picked up again after recreation.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				migrating = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text view
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Start progress spinner
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Add the refresh button only if an expansion recipe is specified
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			// Cache whether the playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// endregion
		}

		boolean fromNotification = false;
		// AutoPlayTrack defaults to -1, meaning no requested track; fromNotification suppresses
		// first-track autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay unless this player was started from a notification
		// or the activity state is restored
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the playlist manager is running, wait for the results
		if (Radio248768_PlaylistManager.isLoading(this)) {
			// The manager is already working and will announce its result by broadcast, so no new
			// load is started. The expandable flag is computed only on a fresh start, because a
			// restored state already carried it.
			if (savedInstanceState == null) {
				// Check whether the playlist is expandable
				playlistExpandable = needRefresh = Playlist.isExpandable(this,
						R.array.Radio248768_track_types, R.array.Radio248768_track_files);
			}
			// An expansion in progress shows the refresh spinner, or marks it to be shown once the
			// menu item exists.
			if (Radio248768_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// Check whether the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio248768_track_types, R.array.Radio248768_track_files);
			// If the playlist can be expanded, do so
			if (playlistExpandable) {
				// 86400000 ms is 24 hours, so a saved playlist older than a day is refreshed when
				// loaded. While track info is being restored, 0 is passed instead.
				needRefresh = true;
				// Load the playlist with refresh if it's over a day old, unless track info
				// is being restored
				loadPlaylist((!showingTrackInfo && !migrating) ? 86400000L : 0L);
			}
			// Load a resource-based playlist
			else {
				// Built synchronously from the four resource arrays, so the list can be shown at
				// once through refreshList without waiting for the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio248768/radio_playlist_5";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Radio248768_track_files, R.array.Radio248768_track_titles,
						R.array.Radio248768_track_descriptions, R.array.Radio248768_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				// The saved shuffle preference wins over any default; repeat always starts OFF.
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is used as the playlist id, and expandPlaylist sets the same id
				// on the playlist it builds.
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Stream type for the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Handle ads
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the initial screen orientation information
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, and lastRotation then stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the primary color from the toolbar theme instead of
		// from a given color.
		applyThemeColors(-1);
	}

	/**
	 * Builds a share line for one track. With title "T", artist "A" and year "Y" it forms "T (A,
	 * Y)"; with only album "B" it forms "T (B)". A remote track gets a space and its uri appended,
	 * and a track without a title uses its uri alone.
	 */
	private String describeTrack(AudioItem track)
	{
		String trackTitle = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				// Get the item attributes
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// [title (artist, album, year)]
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					else {
						details += year;
					}
					title = details + ")";
				}
				// Append the uri of remote tracks
				if (track.isRemote()) {
					// The ternary only inserts the separating space when the title is non-empty,
					// though this branch is reached only with a non-empty title.
					trackTitle = (title.length() > 0 ? title + " " : title) + track.uri;
				}
				else {
					trackTitle = title;
				}
			}
			else {
				String path = track.uri;
				if (path != null && path.length() > 0)
					trackTitle = track.uri;
			}
		}
		// The result is wrapped in listening_to unless both title and path are empty.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the static checker whether the parent activity can be reached, using the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248768_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getAppPrefs()
	{
		// A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position is
		// stored separately through getPreferences, which is private to this activity.
		return getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean canWriteSettings()
	{
		// Below Android 6.0 there is no separate write-settings grant, so the check always passes
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// Whether the device has a phone radio (a ringtone can be set)
	private boolean hasPhoneRadio()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a radio; only an explicit
		// PHONE_TYPE_NONE blocks the ringtone action.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		// startSetRingtone refuses to run unless external storage reports MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Request WRITE_SETTINGS
	private void requestWriteSettingsPermission(int requestCode, int requestType)
	{
		// The pending code and track position are stored first, because the answer arrives later
		// in onActivityResult after the user returns from the settings screen.
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		// Ask the user to decide
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings page for this application directly,
					// and the result comes back with REQUEST_WRITE_SETTINGS.
					startIntent.setData(Uri.parse("package:com.pritafen.japanesemeditationmusic"));
					startActivityForResult(startIntent, REQUEST_WRITE_SETTINGS);
					return;
				}

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Declining or cancelling clears both pending values, so a later settings
					// result does not resume a stale request.
					pendingRequestCode = -1;
					pendingRequestType = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	// Request WRITE_EXTERNAL_STORAGE
	private void requestSetAsPermission(int requestCode, int requestType)
	{
		boolean granted;
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		// Three outcomes: an existing grant proceeds at once; otherwise either an explanation
		// dialog or the system prompt is shown, and the work resumes in
		// onRequestPermissionsResult. On both asynchronous paths the pending values must stay set,
		// which is why those branches return before the reset at the end.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			granted = true;
		}
		else {
			// Use rationale dialog for explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Ask the user to decide
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							// The stored pendingRequestCode is passed as the request code, so the
							// result maps back to the same ringtone type.
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Radio248768.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No further action
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
					{@Override public final void onCancel(DialogInterface dialog)
					{
						// No further action
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}});
				return;
			}
			// Use system dialog
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}

		if (granted) {
			// Continue
			int trackIndex = pendingRequestType;
			switch (pendingRequestCode) {
				case REQUEST_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
		// Handled
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private void startSetRingtone(int trackIndex, int type)
	{
		// The checks run in order: storage, playlist, valid index, not a live stream, and a phone
		// radio for ringtones only. Each failure shows a long toast and stops, so the service is
		// started only for a downloadable item.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// isValidIndex guards getItem, so a stale position after a playlist reload yields the
		// "could not get selected item" toast instead of a wrong track.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// Start the service
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The service gets the item, the playlist's folder and the RingtoneManager type;
		// getRingtoneTypeName is called only with the three types that the callers pass.
		intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void applyThemeColors(int toolbarColor)
	{
		// Get the theme colors
		if (toolbarColor == -1) {
			// A toolbarColor of -1 means the primary color comes from the toolbar theme, and any
			// other value is used as the primary color directly. The secondary color is then
			// derived from the theme relative to that primary color.
			int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themeStyle = ThemeAttrs.getThemedContext(this, themeResId);
				primaryColor = ThemeAttrs.getPrimaryColor(themeStyle);
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themeStyle = ThemeAttrs.getThemedContext(this, themeResId);
			secondaryColor = ThemeAttrs.getSecondaryColor(themeStyle, primaryColor);
		}

		// Color the controls
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN tints the button image with the color while keeping its shape, so the icons
			// recolor without new drawables.
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// A primary swatch of -1 leaves the controls background unchanged. The swatch's secondary
		// color is passed to applyThemeColors, where it becomes the tint for the buttons and
		// texts.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu, keeps or removes the share and refresh items, and applies a spinner
		// that was requested before this menu existed.
		MenuInflater inflater = getMenuInflater();
		// Add the menu resource
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Add the share action
		if (showShareIcon) {
			// With the share item present it is pinned to the toolbar and given the share icon;
			// otherwise the item is removed from the menu entirely.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Add the refresh action
		if (needRefresh) {
			// refreshMenuItem is recorded only when refresh is kept. A spinner requested earlier,
			// recorded as refreshing, is applied now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflated menu to the base class's three-argument overload for any further
		// handling.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {

			// Current item options
			case R.id.goto_current_track:
				// Scrolls to the current track only when the playlist has a valid current index,
				// and otherwise shows a toast.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Save the scroll position
				saveListPosition();
				// The list position is saved first, because the expanded playlist's refreshList
				// restores the list position from it.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Playlist options
			case R.id.repeat_mode_all:
				// Each repeat choice is applied only when a playlist exists; without one, handled
				// stays false and the item passes to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Share option
			case R.id.share: {
				// Prefers the service's live title, without the no_track text, and adds the uri
				// for a remote track. Next it tries the selected playlist item, then the app's
				// default title.
				String trackTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					// Ignore the "No current track" title
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, currentTitle);
					}
					// Append the track uri if it's a remote track
					AudioItem nowPlayingTrack = audioService.getCurrentItem();
					if (nowPlayingTrack != null && nowPlayingTrack.isRemote()) {
						if (trackTitle.length() > 0)
							trackTitle += " ";
						trackTitle += nowPlayingTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackTitle = describeTrack(playlist.getCurrentItem());
				}
				if (trackTitle.length() == 0) {
					// The application's default title
					trackTitle = getString(R.string.listening_to, AppUtils.getStationName(this, themeColor));
				}
				// Create the sharing intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);
				handled = true;
				break;
			}

			// The shuffle items do not set handled, so after the mode changes the selection is
			// also passed to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Player options
			case R.id.stop:
				// Stop is sent as a service intent with the service's own stop action, so the
				// service handles it in its command path.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}

		// If we didn't handle it, let Android handle it
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on the view id. Player buttons send service intents, prev and next either
		// drive the service or move the local selection, and the shuffle and repeat indicators
		// toggle modes with a toast.
		if (v == null)
			return;

		int id = v.getId();

		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before play is sent, and the track index is
				// the playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, prev and next go to the service. Otherwise
			// only the local selection moves, and the adapter is refreshed to show it.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Select the previous track
				playlist.previous();
				// Update the UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Select the next track
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				// Update the UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// A toggle between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast naming
			// the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF, treating a
			// missing playlist or mode as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	private boolean isPlayingThisPlaylist()
	{
		// "Playing" here means the service holds the same playlist, whatever its player state;
		// paused and stopped players on this playlist also count.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// The menu item id is the adapter position, the group id the action
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no list position, so such items go to the base class.
		int adapterPosition = item.getItemId();
		if (adapterPosition == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		// Handle item selection
		switch (item.getGroupId()) {

		// Storing the item and then showing the progress dialog is enough to start the fetch,
		// because onPrepareDialog begins it for pendingTrackItem.
		case CONTEXT_MENU_GET_TRACK_INFO:
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null) {
					pendingTrackItem = track;
					// Get real-time metadata before bringing up the track info dialog
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case CONTEXT_MENU_RINGTONE:
			if (ringtoneAllowed) {
				// On Android 6.0 and later the write-settings grant is obtained first, and then
				// the storage permission; on older versions the flow goes straight to the storage
				// permission.
				if (canWriteSettings()) {
					requestSetAsPermission(REQUEST_RINGTONE, adapterPosition);
				}
				else {
					requestWriteSettingsPermission(REQUEST_RINGTONE, adapterPosition);
				}
			}
			break;

		case CONTEXT_MENU_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSetAsPermission(REQUEST_NOTIFICATION, adapterPosition);
				}
				else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION, adapterPosition);
				}
			}
			break;

		case CONTEXT_MENU_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSetAsPermission(REQUEST_ALARM, adapterPosition);
				}
				else {
					requestWriteSettingsPermission(REQUEST_ALARM, adapterPosition);
				}
			}
			break;

		case CONTEXT_MENU_SHARE:
			if (shareAllowed) {
				// When describeTrack returns empty, the share text falls back to the station name,
				// matching the toolbar share action.
				intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(adapterPosition);
					if (track != null) {
						String title = describeTrack(track);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppUtils.getStationName(this, themeColor));
						}
						// Create the sharing intent
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Cache the file and play it when done
		case CONTEXT_MENU_CACHE_AND_PLAY:
			// Only downloadable items that are not live streams can be cached; anything else is
			// ignored silently.
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next(). A
					// PendingIntent with the same intent and request code would be reused, and
					// without an update flag it keeps its old extras, so another track's index and title
					// could be sent.
					int requestCode = RequestCodes.next();
					String title = track.title;
					// Intent that plays the track once it is cached
					Intent playIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", adapterPosition);
					playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID",
								playlist.id);
					}
					playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX",
							Radio248768_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", title);
					}
					// The attached load PendingIntent gets a request code of its own, separate
					// from the play intent's code.
					Intent loadIntent = Radio248768_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					// FLAG_IMMUTABLE keeps whoever sends this PendingIntent from changing its
					// intent. A null result shows the "unable to start audio service" toast
					// instead of starting a download.
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
					if (autoplayIntent != null) {
						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// starts it with the uri and the autoplay intent as extras.
						if (audioCacheService != null) {
							audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
						}
						else {
							// Start the caching service
							intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", track.uri);
							intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
							intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_MENU_CACHE:
			// Same eligibility rule as cache-and-play, but without autoplay; a bound service is
			// used directly.
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
					if (audioCacheService == null) {
						intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", track.uri);
						intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
						audioCacheService.download(track.uri);
				}
			}
			break;

		case CONTEXT_MENU_REMOVE:
			// Cancelling a download needs the bound cache service; without it the action does
			// nothing.
			if (playlist != null &&
				 audioCacheService != null)
			{
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
				}
			}
			break;

		case CONTEXT_MENU_START_THIS_TRACK:
		case CONTEXT_MENU_PLAY_THIS_TRACK:
			playTrack(adapterPosition);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case CONTEXT_MENU_PAUSE:
			// Pause and stop apply only to the row that is the current track of the service's own
			// playlist, so a context menu on another row cannot pause unrelated playback.
			if (audioService != null &&
				 playlist != null &&
				 playlist.isSamePlaylist(audioService.getPlaylist()) &&
				 playlist.isCurrentIndex(adapterPosition))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_MENU_STOP:
			if (audioService != null &&
				 playlist != null &&
				 playlist.isSamePlaylist(audioService.getPlaylist()) &&
				 playlist.isCurrentIndex(adapterPosition))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_MENU_RESTART:
			// Restart seeks the service to 0 for the current track of this playlist and resets the
			// cache progress to 0. When the playlist is not the service's, only the cache progress
			// is reset, and only while the cache service is bound.
			boolean update = false;
			if (audioService != null &&
					playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(adapterPosition)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					// Update the cache progress
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(adapterPosition), 0);
					}
					update = true;
				}
				// Background playlist
				else if (audioCacheService != null) {
					// update records whether anything changed, so the adapter is refreshed only
					// then.
					audioCacheService.setItemProgress(playlist.getUri(adapterPosition), 0);
					update = true;
				}
				if (update) {
					// Update the adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case CONTEXT_MENU_DELETE:
			if (playlist != null) {
				AudioItem track = playlist.getItem(adapterPosition);
				if (track != null) {
					if (audioCacheService == null) {
						intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", track.uri);
						startService(intent);
					}
					else
						audioCacheService.deleteCachedFile(track.uri);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Handled
		return true;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Item ids are set to the list position, which onContextItemSelected reads back. The track
		// info entry appears only for a real item.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also requires a phone radio, mirroring the check in startSetRingtone.
		if (ringtoneAllowed && hasPhoneRadio()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, the grant is checked again; when it was given
		// and both pending values are set, the storage permission step continues with them.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Got a response from the WRITE_SETTINGS permission settings Activity
			if (canWriteSettings()) {
				// Continue with the pending request
				if (pendingRequestCode != -1 && pendingRequestType != -1)
					requestSetAsPermission(pendingRequestCode, pendingRequestType);
			}
			else {
				// No further action
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int trackIndex;
		// An empty grantResults array, as when the prompt is interrupted, is treated as denied.
		// The pending values are cleared after every result, granted or not.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				trackIndex = pendingRequestType;
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				trackIndex = pendingRequestType;
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				trackIndex = pendingRequestType;
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear any pending request
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		// Show track info
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so the dialog's contents are not
							// saved as showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}

		// Show a progress dialog
		case DIALOG_GETTING_TRACK_INFO: {
			// An indeterminate spinner that stays up until showTrackInfo removes it or the user
			// cancels.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel the request
					if (trackInfoTask != null) {
						// Cancelling stops the fetch and drops the pending item. removeDialog
						// discards the managed dialog, so the next request creates a fresh one
						// through onCreateDialog.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						// This sits inside the null check, so a cancel arriving after the task was
						// already cleared leaves the dialog to its normal dismissal.
						Radio248768.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills the track info views on each show, and for the progress dialog starts the metadata
		// fetch that fits the item's source.
		super.onPrepareDialog(id, dialog);

		// Populate the alert dialog with the results
		if (id == DIALOG_TRACK_INFO) {
			// Fields are applied only while showingTrackInfo is set and the view exists, so stale
			// contents are never written into a dialog being restored.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					// A null or empty title is replaced with the "no title" text, so the title row
					// is always visible, unlike the other rows.
					String title = trackInfoTitle;
					if (title == null ||
						 title.length() == 0)
						title = getString(R.string.track_has_no_title);
					text.setText(title);
				}
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional row follows one rule: a non-empty value shows its heading, divider
				// and text, and an empty value hides all three.
				String artist = trackInfoArtist;
				if (artist != null && artist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(artist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				if (album != null && album.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(album);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if (year != null && year.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(year);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(shoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if (description != null && description.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(description);
						text.setVisibility(View.VISIBLE);
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog lays out the text;
						// scrolling before layout would have no content height to move through.
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch is chosen by source. A live stream gets ShoutcastInfoTask, unless its path
			// equals lastBadHtml, in which case empty metadata is shown. An asset gets
			// AssetInfoTask, and anything else gets RemoteInfoLoader on the path.
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				// Live stream
				if (track.source.isLiveStream()) {
					// pendingTrackItem is set again before the task starts, so a cancel during the
					// fetch still finds it.
					if (hasNewBadHtml(track.uri)) {
						pendingTrackItem = track;
						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new Radio248768StreamInfoListener(this, track));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { track.uri });
						return;
					}
					// Shows the dialog with empty metadata, so it still carries the item's title
					// and description.
					showTrackInfo(track, TrackMetadata.empty());
					return;
				}
				pendingTrackItem = track;
				InfoCallback callback = new Radio248768TrackInfoCallback(this, track);
				// Asset
				if (track.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String path = track.uri;
						String audioFolder = (playlist != null) ? playlist.folder : null;
						// A non-empty folder is prefixed to the asset path: folder "audio" and uri
						// "a.mp3" give "audio/a.mp3", and a null or empty folder leaves "a.mp3".
						String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + path : path;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						// Couldn't open asset
						e.printStackTrace();
						// If the asset cannot be opened, the dialog still appears with the item's
						// title and description. The pending state is cleared first, so a cancel
						// does nothing further.
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio248768ShowTrackInfoRunnable(this, track));
						}
						return;
					}
				}
				// File
				RemoteInfoLoader fileInfoTask = new RemoteInfoLoader(callback);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[] { track.uri });
				return;
			}
			// With no pending item, the progress dialog is removed through a post, with a toast
			// that the info could not be had. The removal then runs after the current show has
			// finished, not while the dialog is being prepared.
			if (handler != null) {
				handler.post(new Radio248768TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Reconciles the cache service's records with files on disk and with the player's state,
	 * returning true when any record changed so onPostExecute refreshes the list. It works through
	 * fields of the owning activity.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio248768 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... args)
		{
			// Nothing is done unless both a playlist and a bound cache service exist, and result
			// then stays false.
			Playlist playlist = activity.playlist;
			boolean result = false;
			// Cache settings are read once per run, so every item is judged by the same values.
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepCache = NetworkState.isCacheEnabled();
				boolean autoCache = NetworkState.isAutoDownloadEnabled();
				// Sync with the audio player
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the playlists differ, isCurrentTrack never decides anything, because
					// both uses below also test samePlaylist.
					AudioItem audioTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentTrack = item.isSameAs(audioTrack);
							// Only items that the cache service already tracks are adjusted by the
							// rules below.
							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								// A record marked downloaded is unmarked when caching is off or
								// its file is missing. A record in state DOWNLOADED but not yet
								// marked is marked when the file exists, and otherwise reset to
								// NONE.
								if (cacheItem.downloaded) {
									// Not caching or the cache file has gone missing
									if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(path, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Mark a file that was already downloaded as cached
									if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(path, true);
									}
									else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// Resume queued downloads
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED item that is downloadable and
								// not a live stream is downloaded again. Otherwise, a record still
								// PLAYING or STREAMING that is not the service's current track is
								// set to STOPPED.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								// Stopped or playing a different item?
								else if ((state == CacheItem.CacheState.PLAYING ||
										  state == CacheItem.CacheState.STREAMING) &&
										 (!samePlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// Sync with the audio service
							if (samePlaylist && isCurrentTrack) {
								// The current track of this playlist takes its status from the
								// service: STREAMING or PLAYING while playing, and PAUSED while
								// paused.
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(path,
										activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									result = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the downloaded-flag rules run; playback states are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								if (cacheItem.downloaded) {
									// Not caching or the cache file has gone missing
									if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(path, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Mark a file that was already downloaded as cached
									if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(path, true);
									}
									else {
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Update the UI only if execution was not cancelled
			if (!isCancelled() && (Boolean)result && activity.recyclerView != null) {
				// The list is refreshed only when the task was not cancelled and reported a
				// change.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Whether the cached file exists
	private boolean cachedFileExists(String filePath)
	{
		// Null or empty names and an unbound cache service all count as missing; otherwise the
		// cache service maps the name to a path checked on disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
				new File(audioCacheService.getCachedFilePath(filePath)).exists();
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null) {
			// Both the activity's playlist and the service's playlist are updated, since they can
			// be different instances.
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the saved mode is in place before
				// getPlaylistMode runs again.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		// Save to the player
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Save to the current playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Save to the preferences
		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE in the same preferences file as the shuffle mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Show the toast last
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	// The configured shuffle mode takes precedence
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A saved preference wins; otherwise the mode comes from the playlist, then the service,
		// and finally defaults to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAppPrefs();
		String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// Enum.valueOf throws IllegalArgumentException when the stored name matches no
			// ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Convenience function to display a confirmation dialog
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayButtons(boolean success)
	{
		// Pause is shown only when the caller reports success and the service holds this playlist;
		// otherwise play is shown.
		boolean playing = success && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Return true if the content is not marked as the last bad HTML
	private boolean hasNewBadHtml(String content)
	{
		// A null uri counts as already bad, so a live stream without a uri skips the fetch and
		// shows empty metadata.
		return content != null && !content.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem pendingTrackItem, final TrackMetadata metadata)
	{
		// The pending state is cleared at once, before the posted work runs, so a cancel that
		// arrives in between finds no task to cancel.
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (handler != null) {
			// The rest is posted to the handler so that dialog changes run on the UI thread,
			// whichever thread delivered the result.
			handler.post(new Runnable() {
				@Override public final void run()
				{
					// Dismiss progress
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Create the Shoutcast metadata
					if (metadata == null ||
						 metadata == TrackMetadata.empty()) {
						// TrackMetadata.empty() is compared by identity. Null or the empty
						// instance keeps only the item's title and blanks the stream status text.
						trackInfoTitle = pendingTrackItem.title;
						trackInfoShoutcast = "";
					}
					else {
						final String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is placed under the item title after two line
						// separators; otherwise the item title stands alone.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ?
								pendingTrackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
								pendingTrackItem.title;
						// The status block has one line each for online state, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, joined by the
						// system line separator.
						trackInfoShoutcast =
								getString(metadata.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
										lineSeparator +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners, metadata.uniqueListeners) +
										lineSeparator +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
										lineSeparator +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) +
										lineSeparator +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = pendingTrackItem.description;
					trackInfoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					Radio248768.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(pendingTrackItem.uri);
				}
			});
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid toggles replace the visible text instead of queuing
			// new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types have names; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
		return getString(resId);
	}

	// Keeps the service's playlist in sync with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Carries the service's place into a freshly loaded playlist and hands it over. When the
		// service already holds a different playlist, that playlist is left as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service holds an equal copy of the current playlist, the index step is
				// skipped and only the player state is copied.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if it still points at the
					// service's current item. Otherwise the item is looked up in the new playlist,
					// first as an item and then by uri.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if index 2 no longer matches current item X and X sits
							// at 5 in the new list, the new index is 5. If X is not found, -1
							// leaves the new playlist's own index.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The player state is copied so the new playlist reports the same playing, paused
				// or stopped state as the old one.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// A service without a playlist takes the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The flag is computed before the playlist field is replaced, so it compares the
			// service with the previous playlist.
			if ("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the service only if it has no other playlist
				boolean updatingAudioService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Reloaded playlists always start with repeat OFF and the saved shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Update the playlist
				Playlist tempPlaylist = Radio248768_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					// The order matters: sync the service, refresh the list, which also runs any
					// pending autoplay, save, and then update the playback UI.
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update the list display (includes restoring position)
					refreshList();
					// Save the playlist
					savePlaylist();
					if (updatingAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Update the UI for a paused but still bound player
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt by expanding the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the service only if it has no other playlist
				boolean updatingAudioService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Update the playlist
				Playlist tempPlaylist = Radio248768_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Update the list display (includes restoring position)
					refreshList();
					// The expansion request already asked the manager to save afterward, so unlike
					// a load no save is sent here; the spinner is hidden whether or not a playlist
					// came back.
					if (updatingAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hide the progress animation
				hideRefreshAction();
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is turned into a PlaylistStatus constant; only ERROR_EXPANDING
				// has an effect, which is to stop the spinner.
				String status = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback never changes these controls.
			String action = intent.getAction();
			// Ignore messages from a different playlist
			if (!isPlayingThisPlaylist())
				return;
			if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {
				// The state name must be a PlayerState constant. The player type extra is read
				// here, but its value is not used.
				String stateName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
				intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Preparing shows pause at once and resets the time and seek bar to zero
					// before audio starts.
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Stopped resets the progress, shows play and blanks the title, except when
					// the title already shows the "no track" text.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					stopBlinking();
					// Clear the status unless it already shows no track
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing goes through updatePlaybackUi, which restarts the once-per-second
					// progress updates.
					updatePlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					// Paused shows play and blinks the time display until the state changes again.
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Update the list item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change refreshes the list, so each row can redraw its own play
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0, which displays as the start of the
					// track.
					int position = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the Now Playing status
				String nowPlaying = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". While stopped, a new text blanks the title
				// unless the title already reads "no track".
				if (nowPlaying == null ||
						nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// Stop blinking and show the current time
	private void stopBlinking()
	{
		// Nothing happens until the time view has been looked up; otherwise the blinker stops and
		// the view is left visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void restoreListPosition()
	{
		// Get the previous scroll position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// Preferences private to this activity; with no saved value the list scrolls to
			// position 0.
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition()
	{
		// Get the scroll position
		if (layoutManager != null) {
			// The first fully visible row is saved; an empty list gives NO_POSITION, which is
			// stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Handle an empty list
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			// Save the scroll position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// The player state and current track are written alongside the list position
					// in one commit.
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Save the current player state
						editor.putString("playerState", playlist.playerState.name());
						// Save the current track
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;
		// The adapter is created once and later only given the new playlist, so the RecyclerView
		// keeps its adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio248768));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position
		restoreListPosition();

		// Stream autoplay
		if (playlist != null &&
			 audioService != null)
		{
			// Autoplay here follows the same rules as onServiceConnected: a requested track wins,
			// and otherwise track 0 plays only on a stopped player, or on one paused on another
			// playlist. Without a bound service nothing is consumed, so onServiceConnected acts on
			// the flags later.
			if (autoPlayTrack >= 0) {
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && playlistChanged))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && playlistChanged))
				{
					playTrack(0);
				}
			}
			else {
				// With no autoplay pending there is nothing to clear, so the method ends here.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	private void expandPlaylist()
	{
		// The manager reads the current playlist from static state, so it is set before the
		// service starts. The resource ids tell it which arrays to expand.
		Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio248768_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio248768/radio_playlist_5";
		playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		// The placeholder carries the same name, id and modes as the resource playlist built in
		// onCreate.
		Radio248768_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio248768_track_files);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio248768_track_titles);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio248768_track_descriptions);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio248768_track_types);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Asks the manager to save after expanding, which is why the EXPANDED broadcast handler
		// does not save.
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.action.LOAD",
				null, this, Radio248768_PlaylistManager.class);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager compares the saved file's age with this limit in milliseconds.
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.action.SAVE",
				null, this, Radio248768_PlaylistManager.class);
		intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Must come before startService, since the manager saves whatever playlist it holds as
		// current.
		Radio248768_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart()
	{
		// Binds the service, registers the receivers and refreshes the playback UI; onStop undoes
		// each step.
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the media player service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and player type 3 go with the bind intent, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent serviceIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the receivers
		// Audio service receiver
		if (audioServiceReceiver == null) {
			// All receivers go through LocalBroadcastManager, which delivers only broadcasts sent
			// inside this process.
			IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Ringtone setter
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritafen.japanesemeditationmusic.Radio248768.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the track position and play buttons
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is saving it
		if (playlistExpandable &&
				!Radio248768_PlaylistManager.isSaving(this))
		{
			// Expandable playlists are saved on each stop, unless the manager is already saving
			// one.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			// The sync task reads this activity's fields, so it is cancelled before the service
			// references it uses are released.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the audio service
		if (serviceBound || bindRequested) {
			// Either flag means a bind is live or pending, and both need unbindService.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Free the receivers
		if (audioServiceReceiver != null) {
			// Each receiver is unregistered and nulled so onStart registers a fresh one.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clear reference to status text view
		trackTitleView = null;

		// Clean up the seekbar resources
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Ignore pending results from the track info task
		if (trackInfoTask != null) {
			// Cancelling stops the fetch, and clearing the fields means a result that still
			// arrives finds no task or item to act on.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the list position
		saveListPosition();

		// Reset here and set again only when a configuration-change retain is requested.
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only playlists that come from the manager are rechecked on restart.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			// Check the playlist status
			PlaylistStatus status = Radio248768_PlaylistManager.readStatus(this);

			// Expand the playlist if it was never saved locally
			if (status == PlaylistStatus.EXPANDED) {
				// EXPANDED means the playlist was never saved locally, so it is expanded again;
				// SAVED reloads it with the one-day age limit.
				expandPlaylist();
				return;
			}
			// Re-load the playlist and expand it if it's too old
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Each key written here is read back under the same name in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// Which track (if any) we are getting details for
		if (pendingTrackItem != null) {
			// The pending item is written only when a fetch is running; a missing key reads back
			// as null.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Whether the track info dialog is showing
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live dialog view only while it is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo &&
			 trackInfoView != null)
		{
			// Get the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Whether the refresh action is active
		// Whether to add the refresh button
		// Whether the playlist is expandable
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status/song detail text view
		savedInstanceState.putString("StatusText", statusText);
	}

	private void setTrackTitle(String title)
	{
		// Remembered before the view lookup, so the text survives even when the view is not found.
		statusText = title;
		// The cached view is set to null in onStop and playTrack, which forces a fresh lookup
		// here.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		// Looked up once and cached; when it is missing, the text is simply not shown.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void playTrack(int position)
	{
		// The index is set before the adapter is asked for the item, and the adapter is expected
		// to hold this same playlist.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// Get the track
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when both the row's item and the service exist; otherwise the
		// selection moves without playing.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (item != null &&
			 audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			// Start (or play) the track
			Intent tempIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			tempIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", position);
			startService(tempIntent);
			// Clearing the cached title view makes updatePlaybackUi take the title from the
			// service again.
			trackTitleView = null;
			// If the service isn't already bound, bind to the player service
			if (!serviceBound) {
				// When not yet bound, the play intent is reused for binding, and
				// onServiceConnected updates the UI once the connection arrives.
				bindRequested = true;
				bindService(tempIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Update the UI
			updatePlaybackUi();
		}
	}

	private void showRefreshAction()
	{
		// Show the progress animation, or show it once the menu item is ready
		if (refreshMenuItem != null) {
			// With the menu item ready, the spinner is attached now and nothing is left pending;
			// without it, refreshing asks onCreateOptionsMenu to attach it later.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshing = false;
		}
		else {
			refreshing = true;
		}
	}

	private void hideRefreshAction()
	{
		// Remove the progress animation
		if (refreshMenuItem != null) {
			// Removing the action view restores the plain refresh icon, and clearing refreshing
			// cancels a spinner still waiting for the menu.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshing = false;
	}

	private void updatePlaybackUi()
	{
		// Only a service holding this playlist updates the controls; otherwise the UI is left as
		// it is.
		if (audioService != null &&
			 isPlayingThisPlaylist())
		{
			// Update the position controls
			if (audioService.hasTrack()) {
				// Restore the status text view
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Update progress
				int pos = audioService.getPosition();
				// A position of -1 shows "0:00".
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing the callbacks first keeps at most one progress chain pending, so
					// the once-per-second updates never double.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			// Update the playback button visibility
			updatePlayButtons(audioService.isPlaying());
		}
	}
}
