package com.pritafen.japanesemeditationmusic;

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

/**
 * Activity hosting the radio playlist; it is the click listener for the transport buttons and the
 * item-click and context-menu listener for its PlaylistAdapter rows, and overrides several
 * AndromoActivity hooks.
 */
public class Radio248767 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1, meaning unset; onCreate fills it from AppUtils.getDefaultColor, and the share
     * actions pass it to AppUtils.getStationName when no track text is available.
     */
    int stationId = -1;
    /**
     * Media type chosen from the context menu (1 ringtone, 2 notification sound, 3 alarm sound),
     * kept while a permission screen or dialog is open and also used as the storage permission
     * request code; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that goes with permissionRequestCode across the same permission round
     * trip; set back to -1 whenever the request finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in each onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Keeps its initial value until applyToolbarColor stores a swatch or theme color; that method
     * tints the play, pause and stop icons and the title and time text with it.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Recomputed in applyToolbarColor from the theme's secondary color, falling back to
     * toolbarTextColor when the toolbar theme attribute does not resolve.
     */
    private int toolbarAccentColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so a start arriving while a bind is
     * still pending does not bind a second time; onStop unbinds when either this flag or
     * serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * While false the ringtone entry is left out of the context menu and a group 1 selection is
     * ignored; the next two flags gate the notification and alarm entries the same way.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the per-track share entry (group 4) in the context menu and its handling.
     */
    private boolean canShare = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flip state for the blink runnable: it is applied to the time view and then inverted, so
     * successive ticks alternate visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Last text passed to setTrackTitle; saved as "StatusText" and re-applied on restore, and
     * compared with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; consumed once, on service
     * connection or in setupRecyclerAdapter once both playlist and service exist, then set back to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService instance, reconciles the service's playlist with the one shown,
     * and performs at most one pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; the reference it yields is checked for
            // null before the playlist steps below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, so a track already playing shows up at
            // once, before any playlist reconciliation.
            updateNowPlayingUi();
            // A track paused on this playlist gets the blinking time display, the same as when a
            // Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // If the service already holds a non-empty playlist that Playlist.isSamePlaylist
            // matches, that instance is adopted; an empty or missing service playlist is replaced
            // by ours; a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Replacing the local field with the service's object means later index
                        // changes made here act on the same playlist object the service plays
                        // from.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on some other
                // playlist, so it never interrupts playback or a paused track of this playlist.
                // Example: service paused on this playlist gives false; a stopped service gives
                // true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                    !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over plain auto-play; both requests are
                // cleared whether or not playback started, so each is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // First-launch auto-play starts from track 0 under the same canAutoPlay rule.
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Receives AudioCacheService, selects the shared cache file and folds the per-activity cache
     * file into it.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // The current file is set before the merge, so the merged entries land in
            // "audio_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio248767_cache.dat");
        }

        // The handle is dropped together with the flag when the cache service disconnects.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheConnectionHandle = null;
        }
    };
    /**
     * Background task checking cache entries against files on disk and against playback; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local, in-process broadcast manager used for every register and unregister in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Root of the track info dialog (id 2), created in onCreateDialog and searched for its fields
     * in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; saved only while the dialog is showing, reset to 0
     * for each new track, and applied after the description text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    AudioInfoTask trackInfoLoader;
    /**
     * Volatile, so a write from any thread is seen by the others; isNewHtml compares a stream uri
     * with it, and an equal uri skips the shoutcast fetch and opens the dialog with empty
     * metadata. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts this screen's resource arrays; such playlists are
     * loaded, expanded and saved through the playlist manager and get a refresh action.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch, with no saved state, that did not come from a notification;
     * cleared after the first auto-play attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept from onCreateOptionsMenu; null before the menu is created or when the
     * refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a progress spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can apply it later. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it, and a saved true value makes onCreate treat track info as pending.
     */
    boolean showingTrackInfo;
    /**
     * Each tick toggles the elapsed-time view using titleVisible; started for a paused track, and
     * stopTimeBlink stops it and leaves the view visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Shows the service position once and, while the service is playing, reposts itself after 1000
     * ms; when playback stops or pauses the chain ends by itself. It posts through the seek bar
     * when one exists, else through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the bar is set to -1 and the text to
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated; the repost goes through
                    // currentTimeView, which setCurrentTimeText has looked up if it was still
                    // null.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Playlist shown in the list; it may be replaced by the service's instance or by one from the
     * playlist manager, and is handed to the service before play requests.
     */
    private Playlist playlist;
    private AdController cacheConnectionHandle;
    /**
     * The views below are looked up lazily where used; seekBar and trackTitleView are set back to
     * null in onStop so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Null doubles as a signal: updateNowPlayingUi writes the service's now-playing text only
     * while this is null, so clearing it forces a title refresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; most actions check it for null and
     * do nothing without it.
     */
    private AudioService audioService;

    /**
     * Background color from the toolbar swatch, applied to the music controls strip.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248767_activity_title);
    }

    /**
     * Class names from the activity_000_classes array, used by the base class for parent
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color always goes through applyToolbarColor, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override: nothing runs when the user leaves, and the base implementation is not
     * called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores track-info dialog state, refresh flags and status text; each key here must match the
     * one read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A track whose info was still being fetched is saved so the request counts as pending
        // after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and restore uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // The spinner request survives recreation so the new menu can show it again.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here; onCreate reads the saved bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds views and list, restores saved state, decides auto-play, and then either waits for a
     * running expansion, asks the manager to load the saved playlist, or builds the playlist
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize the contents of this activity

        setToolbarTitle(R.string.Radio248767_activity_title);

        // The control stub is inflated first, so the button lookups below can also find views from
        // radio_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's id.
            stub.setInflatedId(-1);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Lookups only fill fields still null, so cached views are reused, and each button found
        // gets this activity as click listener.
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

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; a value already set in this instance is kept.
        if (stationId == -1) {
            stationId = AppUtils.getDefaultColor(this);
        }

        // Set when a track info dialog was showing or a fetch was in progress; it makes the
        // playlist load below use a max age of 0 instead of one day.
        boolean trackInfoPending = false;
        boolean fromNotification = false;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Read back under the same key it was saved with.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight request also counts as pending track info.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored text goes to the title view at once; setTrackTitle also stores it back into
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The "AutoPlayTrack" extra selects a track to start; "fromNotification" suppresses the
        // plain first-track auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true; recreation after rotation, or a
        // launch from the notification, gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // if the playlist is being expanded we don't have to install it, we just have to wait

        if (Radio248767_PlaylistManager.isExpanding(this)) {
            // After recreation these flags come from the bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio248767_track_types, R.array.Radio248767_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while the manager is still loading; the playlist arrives later
            // through a PLAYLIST_EXPANDED or PLAYLIST_LOADED broadcast.
            if (Radio248767_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }
        else {
            // No expansion running, so the choice between loading through the manager and building
            // locally is made now.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248767_track_types, R.array.Radio248767_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; with track info pending the max age is 0 instead. The
                // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with shuffle from the saved preference and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio248767/radio_playlist_4";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Radio248767_track_files, R.array.Radio248767_track_titles, R.array.Radio248767_track_descriptions, R.array.Radio248767_track_types);
                loadedExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The activity class name serves as the playlist id, the same as in
                // expandPlaylist, so both paths produce playlists with the same id.
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                setupRecyclerAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation at creation is recorded in lastRotation.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's primary color until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Starts the playlist manager with a LOAD action for "Radio248767_playlist.json" and the given
     * max age; the outcome comes back as a broadcast to PlaylistManagerReceiver, where NOT_LOADED
     * leads on to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        // load the last saved local playlist
        Intent loadIntent = new Intent("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.action.LOAD", null, this, Radio248767_PlaylistManager.class);
        loadIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248767_playlist.json");
        loadIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Binds to AudioService and registers the three receivers; onStop undoes each step, so they
     * are active only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set the play type.

        streamType = PodcastPreferences.getPlayerType(this);

        // Start the AudioService
        if (!serviceBound) {
            // Binds once; bindRequested stays set until onStop, so repeated starts in between do
            // not bind again.
            if (!bindRequested) {
                bindRequested = true;
                // The intent carries the START action and the player type extra; with
                // BIND_AUTO_CREATE the bind creates the service if it is not running.
                Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register the receivers for playback, ringtone and playlist broadcasts
        if (audioServiceReceiver == null) {
            // Playback events: state, now-playing text, position, track change and error.
            IntentFilter audioServiceFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        // Result and error broadcasts from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Load, not-loaded, save, expand and error broadcasts from the playlist manager; the null
        // check keeps a receiver from being registered twice.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // If already playing, need to initialize the UI controls based on what's already playing
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds, unregisters the receivers,
     * stops the progress loop and forgets cached views, reversing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio248767_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop receiving broadcasts
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected; both flags
            // are cleared here rather than waiting for onServiceDisconnected.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is set back to null after unregistering so the next onStart creates and
        // registers a fresh one.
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
        // Stops the progress loop posted on the time view; updateNowPlayingUi posts it again on
        // the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Forgetting these views makes the next updateNowPlayingUi rewrite the title, and lets
        // later code look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Saves the list position and current track before the activity may go away.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Id 2 fills the track info dialog from the trackInfo fields; id 3 starts a background
     * metadata fetch for pendingTrackItem whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view exists only after onCreateDialog built dialog 2, and fields are filled
                // only while the dialog is meant to be showing.
                if (showingTrackInfo && trackInfoView != null) {
                    View labelView;
                    TextView valueView;
                    View viewLine;

                    // Set the title
                    TextView tvTrackInfoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tvTrackInfoTitle != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        tvTrackInfoTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each field row (heading, divider line and value) is shown only when its
                    // value is non-empty and hidden entirely otherwise; album, year, shoutcast and
                    // description follow the same pattern.
                    viewLine = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout could not reach the stored offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch matching the track's source; each branch records its task in
            // trackInfoLoader so cancelling dialog 3 can stop it.
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem activeRequest = pendingTrackItem;
                    // Live streams get shoutcast metadata; other sources go to the asset or remote
                    // tag readers below.
                    if (activeRequest.source.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the network request and opens the
                        // dialog with empty metadata.
                        if (!isNewHtml(activeRequest.uri)) {
                            showTrackInfo(activeRequest, TrackMetadata.empty());
                        }
                        else {
                            // The item stays pending until showTrackInfo clears it when the result
                            // comes in.
                            pendingTrackItem = activeRequest;
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(new Radio248767StreamInfoListener(this, activeRequest));
                            trackInfoLoader = infoTask;
                            infoTask.execute(new String[]{activeRequest.uri});
                        }
                    }
                    else {
                        // Either LocalFile or AssetFile
                        InfoCallback callback = new Radio248767TrackInfoCallback(this, activeRequest);
                        // Files and assets report through a track info callback rather than a
                        // stream listener.
                        pendingTrackItem = activeRequest;
                        if (activeRequest.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            trackInfoLoader = infoTask;
                            try {
                                String trackUri = activeRequest.uri;
                                // Example: folder "mp3" and uri "rain.ogg" open "mp3/rain.ogg"; a
                                // null or empty folder opens the uri as it is.
                                String audioFolder = (playlist != null) ? playlist.folder : null;

                                // If specified, add the audio folder (e.g. "mp3")
                                String trackPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + trackUri : trackUri;

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                                infoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio248767ShowTrackInfoRunnable(this, activeRequest));
                                }
                            }
                        }
                        else {
                            // Remaining non-stream items are read from their uri by
                            // RemoteInfoLoader.
                            RemoteInfoLoader infoTask = new RemoteInfoLoader(callback);
                            trackInfoLoader = infoTask;
                            infoTask.execute(new String[]{activeRequest.uri});
                        }
                    }
                }
                else {
                    // Dialog 3 shown with no item to look up posts an error runnable instead.
                    if (handler != null) {
                        handler.post(new Radio248767TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Pins or removes the share action, keeps the refresh entry only when needRefreshAction is
     * set, and applies a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The null check and setShowAsAction appear twice; the net effect is that share is shown
        // as an action with the share icon.
        if (showShareAction) {
            MenuItem shareIem = menu.findItem(R.id.share);
            if (shareIem != null) {
                shareIem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareIem != null) {
                    shareIem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareIem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshAction, now that refreshMenuItem is set, swaps in the progress view and
            // clears refreshing.
            if (refreshing) {
                showRefreshAction();
            }
        }
        else {
            // Without a refresh entry the field is cleared, so later show and hide calls only
            // touch the refreshing flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles refresh, stop, jump to current track, repeat, shuffle and share; anything not fully
     * handled here falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The list position is saved before a new expansion so it can be restored when the new
            // playlist is installed.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Scrolls the list to the current track, or shows no_current_track when there is no
            // playlist or its current index is invalid.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Repeat choices from the menu change service, playlist and preference without a
            // toast; with no playlist the item goes to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            // Shuffle is applied here but handled stays false, so the base class also receives the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Share text priority: now-playing text plus the uri of a remote current item, then a
            // label for the playlist's current item, and finally the station name.
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: title "Rain" on a remote item gives the listening_to text for
                    // "Rain", a space, then the item's uri.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing: describe the playlist's current item instead; buildTrackLabel
                    // returns "" when it has nothing to say.
                    trackInfo = buildTrackLabel(playlist.getCurrentItem());
                }
                // Empty text falls back to a listening_to line with the station name.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled or partly handled items go to the base class, whose answer is returned.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls and the repeat and shuffle indicators; previous and next
     * either go through the service or only move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the service this playlist and asks it to start at the current index,
                // or at 0 when there is no playlist; nothing happens without a service reference.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int startingTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", startingTrack);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // While the service plays this playlist it moves the track itself; otherwise only
                // the local selection moves and the list is redrawn to show it.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Same split as previous, advancing with the MANUAL reason.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS, back to OFF, and
                // toasts the new mode; a missing playlist or mode counts as OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE starting from the resolved current mode,
                // and toasts the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    /**
     * For expandable playlists, picks up work the manager finished while the activity was stopped:
     * expand again when the status is EXPANDED, reload the saved file with a one-day max age when
     * it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Radio248767_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Asks the manager to save the current playlist to "Radio248767_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.action.SAVE", null, this, Radio248767_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248767_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE request is started.
        Radio248767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries for the playlist's items with files on disk and with the current
     * playback, returning true when anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean cacheChanged = false;
            // Needs both a playlist and the cache service; otherwise nothing changes and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is disabled, no cached file is treated as present, so downloaded
                // entries are reset below.
                boolean keepCache = NetworkState.isCacheEnabled();
                boolean queueCache = NetworkState.isAutoDownloadEnabled();
                // With the audio service known, entries are also updated to match playback;
                // without it only the file checks in the second loop run.
                if (activity.audioService != null) {
                    // For another playlist, items are compared with AudioItem.empty() instead of
                    // the service's item, and the current-track block further down is skipped.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is tested for each item, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            // Only items known to the cache get the file and queue checks; the
                            // playback-state update further down runs for the current track in any
                            // case.
                            if (activity.audioCacheService.containsItem(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                                // A downloaded entry whose file is missing, or any downloaded
                                // entry while caching is off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean valid = false;
                                    if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                        valid = new File(fullPath).exists();
                                    }
                                    if (!valid) {
                                        activity.audioCacheService.setItemDownloaded(itemPath, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in state DOWNLOADED but not flagged downloaded gets
                                    // the flag when its file exists, or goes back to NONE when it
                                    // does not.
                                    boolean requeue = false;
                                    if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                        requeue = new File(fullPath).exists();
                                    }
                                    if (requeue) {
                                        activity.audioCacheService.setItemDownloaded(itemPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // The state is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items that are downloadable and not live streams are
                                // started when auto-download is on.
                                if (queueCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !currentTrack)) {
                                    // A PLAYING or STREAMING mark on anything but the track now
                                    // playing here becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves its state as it is.
                            if (isPlayingCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same file checks as the first loop, without any playback states.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.audioCacheService.containsItem(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
                                if (cacheItem.downloaded) {
                                    boolean valid = false;
                                    if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                        valid = new File(fullPath).exists();
                                    }
                                    if (!valid) {
                                        activity.audioCacheService.setItemDownloaded(itemPath, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean requeue = false;
                                    if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                                        requeue = new File(fullPath).exists();
                                    }
                                    if (requeue) {
                                        activity.audioCacheService.setItemDownloaded(itemPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return cacheChanged;
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this cast and the unboxing below
            // hold.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        Radio248767 activity;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Turns playback broadcasts into UI changes; everything is ignored while the service plays a
     * different playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about another playlist must not change this screen's title, time or
            // buttons.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name; valueOf throws for any other string
                // or for null.
                switch (AudioService.PlayerState.valueOf(strState)) {
                    // Preparing: show the new title, the pause button and zero time, with blinking
                    // stopped.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: reset time and bar, show play, and blank the title unless it
                    // already shows the no_track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: full refresh, which also restarts the one-second progress loop.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused: show play and start blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, if present, moves to the broadcast position and the time text
                // follows; otherwise only the text changes.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text is blanked when the
                // player is stopped and the title is not already no_track, matching the Stopped
                // handling above.
                String trackTitle = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMsg = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager, starts an expansion when no saved
     * playlist could be loaded, and manages the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service is given the new
                // playlist only if it had none or was on the old one.
                boolean playIfAudioServiceActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio248767.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded playlist gets repeat OFF and the shuffle mode from preferences,
                // replacing whatever it carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio248767_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio248767.this.playlist = playlist;
                    Radio248767.this.playlist.repeatMode = repeatMode;
                    Radio248767.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state over to the new instance
                    // before the list is bound to it.
                    fixPlaylistPosition(Radio248767.this.playlist);
                    setupRecyclerAdapter();
                    // The loaded playlist is saved back right away.
                    savePlaylist();
                    // fixPlaylistPosition may already have handed it over; this also covers a
                    // service whose own playlist did not match.
                    if (playIfAudioServiceActive) {
                        audioService.setPlaylist(Radio248767.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the now-playing UI against the new playlist and resumes blinking
                    // if this playlist's track is paused.
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to use, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without saving here, since the expand request
                // asked the manager to save after expanding; the spinner is hidden even when no
                // playlist came back.
                boolean playIfAudioServiceActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio248767.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio248767_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio248767.this.playlist = playlist;
                    Radio248767.this.playlist.repeatMode = repeatMode;
                    Radio248767.this.playlist.shuffleMode = shuffleMode;
                    fixPlaylistPosition(Radio248767.this.playlist);
                    setupRecyclerAdapter();
                    if (playIfAudioServiceActive) {
                        audioService.setPlaylist(Radio248767.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; other statuses leave it. The STATUS
                // extra must be a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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

    /**
     * Starts the manager's EXPAND action for the resource arrays and shows the spinner; the
     * expanded playlist comes back through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expansionIntent = new Intent("com.pritafen.japanesemeditationmusic.Radio248767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248767_PlaylistManager.class);
        // The expander carries the same name, modes and id as the locally built playlist but no
        // resource data; the manager gets the resource ids through the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio248767/radio_playlist_4";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The built playlist goes into the manager's static slot before the service is started.
        Radio248767_PlaylistManager.setCurrentPlaylist(expander.build());
        expansionIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248767_track_files);
        expansionIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248767_track_titles);
        expansionIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248767_track_descriptions);
        expansionIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248767_track_types);
        expansionIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248767_playlist.json");
        // Asks the manager to save the result to the same file that loadPlaylistWithMaxAge reads.
        expansionIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expansionIntent);
        showRefreshAction();
    }

    /**
     * Binds the list to the current playlist, restores the saved scroll, and runs at most one
     * auto-play, an explicit track first.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248767));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the position saved by saveListState, or 0 when none is stored.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Auto-start happens only when the service is stopped or is paused on some other
            // playlist, so a track already playing here is not restarted.
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingCurrent)) {
                    // Start playing the requested track
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a requested auto-play nothing starts and the flag is left as it is.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingCurrent)) {
                    // Start playing the first track
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so an explicit track also cancels the plain auto-play.
            autoPlayOnStart = false;
        }
    }

    /**
     * Creates the track info dialog (id 2) and the getting-track-info progress dialog (id 3);
     * their content is filled in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog fetchingDialog;
        switch (id) {
            case 2:
                // Inflated without a parent; onPrepareDialog and onSaveInstanceState find the
                // fields through this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Dismissing with OK or by cancelling both clear showingTrackInfo, so
                            // the dialog is not treated as open after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // Indeterminate spinner shown while a track info task runs.
            case 3:
                fetchingDialog = new ProgressDialog(this);
                dialog = fetchingDialog;
                fetchingDialog.setMessage(getString(R.string.getting_track_info));
                fetchingDialog.setIndeterminate(true);
                fetchingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and drops the request; with no task
                        // running, cancelling changes nothing.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            // The dialog is discarded so the next request creates a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Result path for track info fetches: it clears the request at once and posts the dialog work
     * to the main thread, so it may be called from task callbacks.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before posting, so the progress dialog's cancel handler no longer finds a task
        // to stop.
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(3);
                    String shoutcastInfo;
                    // Metadata other than the shared empty value adds the stream's song title and
                    // a status block; otherwise only the item's own title and description are
                    // shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            // With title "Rain" and song title "128k", the dialog title becomes
                            // "Rain", two line separators, then "128k".
                            trackInfoTitle = item.title + ls + ls + trackInfoTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Status block lines: online or offline, current and unique listeners,
                        // peak, maximum, and bitrate, each on its own line.
                        shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += ls + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += ls + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo += ls + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo += ls + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        // Without metadata the shoutcast value is empty, so onPrepareDialog hides
                        // that row.
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    // Artist, album and year are always empty in this path, so those rows are
                    // hidden; the description comes from the playlist item.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Marked showing before showDialog so onPrepareDialog fills the fields.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item, wrapped in listening_to; returns "" when the item has
     * neither title nor uri.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Rain", artist "Ann", no album, year "2001" gives "Rain (Ann,
                // 2001)"; with none of the three the label is just "Rain".
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = title + " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                else {
                    trackLabel = title;
                }
                // Remote items get their uri appended after a space.
                if (audioItem.isRemote()) {
                    trackLabel += trackLabel.length() > 0 ? " " : "";
                    trackLabel += audioItem.uri;
                }

            }
            else {
                // Untitled items fall back to their uri, or stay empty without one.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        // The listening_to wrapping applies only when the label is not empty.
        if (trackLabel.length() > 0) {
            trackLabel = getString(R.string.listening_to, trackLabel);
        }
        return trackLabel;
    }

    /**
     * A row tap starts that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu; the group id names the action and the item id carries the
     * track position for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Group 6 opens track info; it is offered only when the position holds an
                    // item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony; notification and alarm sounds do not.
                if (canSetRingtone && isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id: track info, ringtone types, share, cache downloads,
     * playback controls and cache removal.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set in onCreateItemContextMenu; -1 belongs to no track
        // of ours and goes to super.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group 6 is checked before the switch and always reports handled.
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Dialog 3 starts the fetch for this item from onPrepareDialog.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 check write-settings access first; storage permission is checked next
            // in applyMediaWithPermission.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the label of the chosen item, or the station line when the label is empty.
            case 4:
                if (canShare) {
                    String trackInfo;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfo = buildTrackLabel(audioItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads the item and hands the cache service a PendingIntent that asks
            // AudioService to play this position, carrying the playlist id, manager action prefix,
            // title and a second PendingIntent for the manager's load request.
            case 11:                                    // Download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX", Radio248767_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio248767_PlaylistManager.createLoadIntent(this, "Radio248767_playlist.json");
                        autoPlayIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // A known cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same uri and auto-play intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Queues the download without auto-play; live streams and non-downloadable items are
            // skipped.
            case 12:                                    // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Needs the cache service; without it nothing is cancelled.
            case 13:                                    // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups start the chosen track.
            case 14:                                    // Play
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, like stop below, acts only when the position is the current track of the
            // playlist the service is playing.
            case 16:                                    // Pause
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: {                                  // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restart sets the stored progress back to 0; for the current track of the playing
            // playlist it also seeks the player to 0.
            case 18: {                                  // Restart
                boolean doRefresh = false;
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file through the cache service directly, or through a DELETE
            // intent when no service reference is held.
            case 19: {                                  // Remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Unknown groups go to the base class.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Selects the track, hands the playlist to the service and sends a play request for that
     * index; nothing is sent unless the adapter holds an item there.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so nothing plays before setupRecyclerAdapter has
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view makes updateNowPlayingUi rewrite the title with the new track's
            // text.
            trackTitleView = null;
            // When the binding was lost, the play intent is also used to bind again, and the UI
            // refresh then happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }


    /**
     * True for a non-null uri different from lastBadHtml; null gives false, so such an item gets
     * no shoutcast fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Preferences file under a fixed name; it stores the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode resolution order: saved preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name must match a ShuffleMode constant; valueOf throws otherwise.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, which may be
     * different objects, then saves it and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode right after reads the new
                // value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, saves it as "REPEAT_MODE",
     * and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Below API 23 (Android M) it returns true without checking; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending action and track, then asks the user to open the system write-settings
     * screen; the answer comes back in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this app's package so the settings screen
                                // opens on its entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pritafen.japanesemeditationmusic"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any button other than OK, drops the pending
                                // request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The result code is not consulted: access is checked again, and the saved action is replayed
     * when it was granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must be set; otherwise there is nothing to replay.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        applyMediaWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the media types used by applyMediaWithPermission; a grant sets
     * the sound for the pending track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Example: code 2 with a grant sets the pending track as notification sound.
                    int toneType = (requestCode == 1 ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
                    setAsRingtone(pendingTrackIndex, toneType);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the result, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ensures storage permission before setting a track as ringtone (1), notification sound (2) or
     * alarm (3); with permission it acts at once, otherwise it asks and continues in
     * onRequestPermissionsResult.
     */
    private void applyMediaWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a confirm dialog explains first; OK then requests
            // the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio248767.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Requests without explanation; the media type doubles as the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here only in the direct path; the asynchronous paths clear them in their
            // callbacks.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to a display string for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * True when the service is known and Playlist.isSamePlaylist matches the local playlist with
     * the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Syncs title, elapsed time, progress loop and buttons with the service, but only while it
     * plays this playlist.
     */
    private void updateNowPlayingUi() {

        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view is not cached, which holds after onStop
                // or playTrackAt; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                {
                    int timeNowMs = audioService.getPosition();
                    final String nowString = (timeNowMs != -1 ? TimeFormatter.format(timeNowMs) : "0:00");
                    setCurrentTimeText(nowString);
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing first keeps a single progress loop running even when this
                        // method is called repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                // No track loaded: show zero time.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows either play or pause, never both; playback on another playlist counts as not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the control icons and texts with the given color, or with the theme's primary color
     * for -1, and derives the accent color from the theme.
     */
    private void applyToolbarColor(int textColor) {
        // -1 means no swatch color: fall back to the toolbar theme's color
        if (textColor == -1) {
            int themeResource = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute does not resolve, toolbarTextColor keeps its previous
            // value.
            if (themeResource != 0) {
                textColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeResource));
                toolbarTextColor = textColor;
            }
        }
        else {
            toolbarTextColor = textColor;
        }
        // The accent starts as the text color and is replaced by the theme's secondary color when
        // the theme resolves.
        toolbarAccentColor = toolbarTextColor;
        int themeResource = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            toolbarAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeResource), toolbarTextColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps each icon's shape and paints it in the text color.
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the chosen track and type after checking storage, playlist,
     * index, stream type and telephony; each failed check ends in a toast instead.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    // Live streams cannot be set; the toast names the kind of sound requested.
                    if (!audioItem.source.isLiveStream()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set on any device.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The playlist's audio folder travels with the item, the same folder
                            // onPrepareDialog prefixes to asset paths.
                            setRingtoneIntent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String settingWhat = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, settingWhat), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String settingWhat = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, settingWhat), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; without a TelephonyManager it
     * also returns true.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            capable = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return capable;
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present, the spinner replaces it and the request is satisfied; otherwise
     * refreshing records it for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    /**
     * Restores the normal refresh icon and clears any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view once and caches it; does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is recorded in statusText even when no title view exists, so it can still be saved
     * and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stopping leaves the view visible, since the blinker may have stopped while it was hidden.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the time blink; stopTimeBlink ends it.
     */
    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Zeros the seek bar, if the layout has one, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Carries the service's current track and player state over to the given playlist
    private void fixPlaylistPosition(Playlist playlist) {
        // Needs both the service and a playlist; when the service holds no playlist the given one
        // is simply handed over.
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Playlist.ensureInitialized is called before the comparisons below.
                Playlist.ensureInitialized();
                // When the service's playlist isEqualTo the activity's playlist field, index
                // matching is skipped and only the player state is copied.
                if (!svcPlaylist.isEqualTo(this.playlist)) {
                    // A service playing an unrelated playlist is left untouched, and the method
                    // returns without handing anything over.
                    if (!svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if its item matches the
                    // service's current item; otherwise the given playlist is searched for that
                    // item, then for its uri. Example: index -1 with the current item at position
                    // 4 of the new playlist gives 4.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the playlist's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getPlayerState();
            }
            // The service ends up holding the given playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scrolls to the "listIndex" stored by saveListState in the activity's private preferences; 0
     * when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity's private preferences.
     */
    private void saveListState() {
        int firstVisiblePosn = 0;
        if (layoutManager != null) {
            firstVisiblePosn = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, position 0 is stored.
            if (firstVisiblePosn == RecyclerView.NO_POSITION) {
                firstVisiblePosn = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosn);
                    if (playlist != null) {
                        // The player state is stored by enum name, so playerState must be non-null
                        // here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Written synchronously so the values are stored before the activity may stop.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change; the base class
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the content ad once the delayed ad load finishes, in the same layout used by onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info task and drops the pending request and the service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
}
