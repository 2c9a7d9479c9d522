/*
 * Runs a radio playlist screen. It gets a Playlist built from resource arrays or loaded and
 * expanded by Radio248770_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and
 * controls playback by binding to AudioService and sending it intents whose actions the service
 * supplies. Playback state returns as local broadcasts, which AudioServiceReceiver turns into
 * title, time, play/pause and list updates, while PlaylistManagerReceiver swaps in newly loaded or
 * expanded playlists and hands them to the service. The service binding and all three receivers
 * are set up in onStart and torn down in onStop. Auto-play is tried once, by onServiceConnected or
 * refreshList, whichever runs first with both a playlist and a bound service. The item context
 * menu leads to track info dialogs, ringtone setting behind permission prompts, sharing and cache
 * actions.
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

import com.pritafen.japanesemeditationmusic.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Activity that serves as its own click listener for the control buttons and as PlaylistAdapter's
 * item click and context menu listener. Nearly every path reads the shared fields playlist,
 * audioService and audioCacheService, and checks each one for null first because the services
 * arrive asynchronously.
 */
public class Radio248770 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * or starts its content each time it is shown.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE. The scroll position, player
     * state and current track go to getPreferences instead, which is a separate per-activity file.
     */
    private final static String AUDIO_PREFS = "com.pritafen.japanesemeditationmusic.AudioActivity";
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private final static int CHANGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Marks that no ringtone request is pending. Otherwise pendingRequestCode holds 1, 2 or 3 for
     * ringtone, notification or alarm, and pendingItemIndex holds the playlist position it applies
     * to.
     */
    private final static int REQUEST_NONE = -1;

    private static boolean initialLaunch = true;
    /**
     * Shared by every instance and used only by isParentReachable to test reachability of the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Filled in by audioConnection and set back to null in onDestroy. Until the binding completes,
     * controls that need the service do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by audioCacheConnection. When audioCacheService is null, the download and delete actions
     * start AudioCacheService with explicit intents instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after a restart.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the track info dialog. setTrackInfo fills them,
     * onPrepareDialog shows each non-empty one in its own section, and they survive restarts
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value saved in the bundle makes onCreate treat
     * a lookup as still running, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingTrackItem;
    AudioInfoTask trackInfoTask;
    /**
     * Last URI recorded as giving bad info. isNewBadHtml compares against it, so a live stream
     * with this URI skips the Shoutcast fetch. volatile makes every read see the latest write from
     * any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion. The playlist then comes through the manager
     * service, is saved in onStop, and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification. It is cleared after the first
     * auto-play attempt so later binds or refreshes never start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the framework retains state for a configuration change and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is true for expandable playlists and is
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. It is saved across restarts and cleared by the
     * dialog's OK button or by a cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdController cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getDefaultColor, and the value is
     * passed to AppUtils.getStationName to build the fallback share text.
     */
    int stationId = -1;
    private int pendingRequestCode = REQUEST_NONE;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Colour applied to the play, pause and stop icons and to the title and time texts.
     * applyToolbarColors overwrites it unless it gets -1 and no toolbar theme resolves.
     */
    private int toolbarTint = -536870913;
    private int toolbarTintSecondary = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested
     * blocks a second bindService call while a bind is still pending, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries of the item context menu
     * and their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the per-item share entry. showShareAction decides whether the toolbar
     * share action is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick. The runnable flips it each time.
     */
    private boolean timerVisibleToggle = false;
    /**
     * Bound to the thread that constructs the activity. Track info callbacks post their dialog
     * work here so it runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrack. On connect it
     * reconciles the activity's playlist with the service's, and only then makes the single
     * auto-play attempt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder carries a reference to the service, which is cast here. syncPlaybackState
        // runs first so the title and time reflect the service before any playlist swap.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlaybackState();

            // When the activity returns to a paused service playing this playlist, the time
            // display resumes blinking to show the pause.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty copy of this playlist, the activity
                // adopts the service's instance so both share one current index and state. If the
                // service holds a different non-empty playlist, it is left untouched. An empty or
                // missing service playlist is replaced with the activity's own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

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

                // Auto-play is allowed when the service is stopped, or when it is paused on a
                // different playlist. For example, a service paused on this playlist gives false,
                // so a paused session is not restarted from a track position.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                    !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins. The early return skips the
                // autoPlayOnStart branch, and both flags are cleared even when canAutoPlay was
                // false.
                if (autoPlayTrack >= 0) {
                    // Only attempt auto-play once
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    // Only attempt auto-play once
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. setCurrentFile selects the shared cache record file
     * before mergeAndDelete folds in this activity's own cache file, so the merged entries land in
     * the shared file.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio248770_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops cacheClient.
            cacheClient = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // On each tick the time view flips between visible and invisible. Since timerVisibleToggle
        // starts false, the first tick hides it. stopBlinking makes it visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (timerVisibleToggle) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                timerVisibleToggle = !timerVisibleToggle;
            }
        }
    });

    /**
     * Polls the service position once per second while it is playing and writes it to the seek bar
     * and the time text. It re-posts itself on the seek bar when there is one, otherwise on the
     * time view, and the chain ends on the first tick after playback stops. A position of -1 means
     * none is known and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here keeps the seek bar path from also scheduling a second chain
                    // through the time view below.
                    return;
                }

                // Path for layouts without a seek bar. setCurrentTime looks up the time view
                // first, so the view is normally set before the re-post below uses it.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Repeat every 1 second
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns the listening_to string around the item text. Example: title "Rain", album "Calm",
     * no artist or year gives "Rain (Calm)". A shareable item adds " " and its URI. With an empty
     * title the URI is used alone, and with neither the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                // Prefer title with artist, album and year, if available
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Only the metadata present goes inside the parentheses, joined by ", ". For
                // example, artist "Kai" with year "1999" and no album gives "Rain (Kai, 1999)",
                // and album alone gives "Rain (Calm)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items always get the URI appended after a space. The title is non-empty
                // at this point, so the length check always adds the space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can detect it and
        // substitute the station name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Second step of setting a sound, after write-settings access. The ringtone type code (1 to 3)
     * also serves as the runtime permission request code, so onRequestPermissionsResult can map
     * the answer back. The code and index are stored first because both the rationale dialog and
     * the system prompt finish asynchronously.
     */
    private void handleWritePermission(int permission, int itemIndex) {
        this.pendingRequestCode = permission;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the app's own dialog explains
            // the need first. Only its OK button leads on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // The stored pendingRequestCode is used here, not the parameter, so
                            // the permission result carries the code the later callback expects.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio248770.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }
                            // Both the negative button and a cancel drop the pending request, so a
                            // stale item index is never applied later.
                            default: {
                                pendingRequestCode = REQUEST_NONE;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = REQUEST_NONE;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
                return;
            }

            // With no rationale to show, the system prompt is requested at once. The pending
            // fields stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permission);
            return;
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
        switch (permission) {
            case 1: {
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        // The pending request is cleared after a direct grant. Without this, a later
        // onActivityResult could replay it.
        pendingRequestCode = REQUEST_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, treating it as valid only
     * up to ttlMilliseconds old. 86400000 ms is 24 hours. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long ttlMilliseconds) {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.action.LOAD",
                null, this, Radio248770_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                "Radio248770_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ttlMilliseconds);
        startService(intent);
    }

    /**
     * Completion point of a track info lookup, also used when no lookup is needed. Task state is
     * cleared immediately, and the dialog swap is posted to the handler, which replaces the
     * progress dialog with a freshly prepared info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and the service's, which may be different
     * objects. It then stores the mode so getPlaylistMode and later loads pick it up. commit
     * writes synchronously. A null or empty message shows no toast, which the options menu uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The service takes the repeat mode through its own setter rather than a playlist field, and
     * the mode is stored under REPEAT_MODE. Playlist loads in PlaylistManagerReceiver still reset
     * the playlist to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the track info fields from the item and optional stream metadata. The comparison with
     * TrackMetadata.empty() is by reference, so only that exact instance counts as no metadata.
     * For example, item title "Radio" with song title "Tide" gives "Radio", two line separators,
     * then "Tide". Artist, album and year are always blanked here, which hides those dialog
     * sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        String metadata;

        if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
            String lineFeed = System.getProperty("line.separator");

            if (trackMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineFeed + lineFeed + trackMetadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Five lines, one per stat: online or offline status, current and unique listeners,
            // peak, maximum, and bitrate, each formatted by its string resource and joined with
            // the platform line separator.
            metadata = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineFeed
                    + getString(R.string.metadata_current_listeners,
                    trackMetadata.currentListeners,
                    trackMetadata.uniqueListeners)
                    + lineFeed
                    + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                    + lineFeed
                    + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                    + lineFeed
                    + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            metadata = "";
        }

        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause shows only when the service is playing this activity's playlist. In any other case
     * play shows, including playback of some other playlist. The buttons are looked up lazily and
     * cached.
     */
    private void updateControls(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only if the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists on disk. A null or empty path returns false without asking the service.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI returns false.
     */
    private boolean isNewBadHtml(String fromUri) {
        return (fromUri != null) && !fromUri.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app cannot modify system settings. OK opens this
     * package's write-settings screen with request code 50, and onActivityResult continues to
     * handleWritePermission once access is granted. Negative or cancel clear the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.japanesemeditationmusic"));
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    default: {
                        pendingRequestCode = REQUEST_NONE;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = REQUEST_NONE;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Aligns the given playlist's current index and player state with the service, then installs
     * it in the service. If the service holds a different, non-matching playlist, it returns
     * without touching the service. When the service has no playlist, the given one is installed
     * directly.
     */
    private void syncPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.ensureInitialized() runs before any comparison of the two playlists.
                Playlist.ensureInitialized();

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the given
                    // playlist, first as an item and then by its URI. For example, a reordered
                    // reload may keep the URI at a new position.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if ((playlistIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            playlistIndex = playlist.indexOf(currentServiceItem);

                            if (playlistIndex == -1) {
                                playlistIndex = playlist.indexOf(currentServiceItem.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1 or any out-of-range value leaves the playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(playlistIndex)) {
                        playlist.setCurrentIndex(playlistIndex);
                    }
                }

                playlist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast gets the text and is shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar text colour to the controls. A textColor of -1 means none was supplied,
     * and the primary colour of the toolbar_theme attribute is used if it resolves. The secondary
     * colour derives from the theme with toolbarTint as its base. Only play, pause, stop, the
     * title and the time are tinted here.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeId));
                toolbarTint = textColor;
            }
        }
        else {
            toolbarTint = textColor;
        }

        toolbarTintSecondary = toolbarTint;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintSecondary = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeId), toolbarTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order, each failure ending with a long toast: external storage mounted,
     * playlist present, valid item, not a live stream, and for ringtones only, a phone radio on
     * the device. Otherwise SetRingtoneService gets the item, the playlist folder and the type,
     * and reports back by broadcast.
     */
    private void setRingtone(final int itemIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                final AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        serviceIntent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                }
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The time view is looked up once and cached. onStop does not clear it, unlike the title view
     * and seek bar.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The index is set first so the playlist handed to the service already points at the chosen
     * track. Clearing trackTitleView makes the next syncPlaybackState re-read the title from the
     * service, since that method only sets the title while the view reference is null. When
     * unbound, the same play intent is used to bind, and onServiceConnected syncs later.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so playback needs a list adapter even though the
        // index was set on the playlist.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackState();
        }
    }

    /**
     * statusText is also saved in the instance state, and the Stopped and now-playing handlers
     * compare it with the no_track string.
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
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            id = R.string.alarm_sound;
        }
        else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            id = R.string.ringtone;
        }
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            id = R.string.notification_sound;
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built with name, modes and id as the manager's current playlist, then
     * has the manager service expand the four resource arrays into it and save the result to the
     * JSON file. Repeat starts OFF and shuffle comes from getPlaylistMode. The refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio248770_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio248770/radio_playlist_7";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio248770_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248770_track_files);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248770_track_titles);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248770_track_descriptions);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248770_track_types);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                "Radio248770_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once. Later calls only give it the current playlist, so row state in
     * the adapter survives refreshes. The saved scroll position is reapplied after each call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // If there is no current adapter attached, create a new one.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248770));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            boolean playingThisPlaylist;

            // Auto-play happens only while the service is stopped, or paused on a different
            // playlist, so running playback is never interrupted. autoPlayOnStart is cleared only
            // once the service is bound. Until then the attempt waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                // Only attempt auto-play once
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                // Only attempt auto-play once
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Uses the "listIndex" saved by saveScrollPosition, or 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, when no row is fully visible, is stored as
     * 0. The player state and current track are saved alongside it when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Blinking needs the time view. If it has not been looked up yet, nothing starts.
     */
    private void startBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False while unbound or without a playlist. Otherwise isSamePlaylist decides whether the
     * service's playlist is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks up the seek bar if it is not cached, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * A null TelephonyManager counts as available. Only PHONE_TYPE_NONE, a device without a phone
     * radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu item exists, a progress action view replaces it now. Otherwise the request is
     * recorded for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean delayed = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            delayed = false;
        }

        startProgressWhenReady = delayed;
    }

    /**
     * Also clears the deferred request so a later menu creation does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // The blink may stop in its hidden phase, so the time is shown again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is only set
     * when trackTitleView is null, which after the first lookup happens once playTrack or onStop
     * has cleared it. Removing pending callbacks before posting keeps at most one progress chain
     * running.
     */
    private void syncPlaybackState() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // Sync with state of service
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                setCurrentTime(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Schedule position update
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager service takes the playlist from its static current slot, so that slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.action.SAVE",
                null,
                this,
                Radio248770_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                "Radio248770_playlist.json");
        Radio248770_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // This callback is invoked when an item in playlist is clicked
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries encode the action as the group id and the playlist position as the item id.
     * onContextItemSelected decodes both. Track info (group 6) is offered only for a real item,
     * and the sound entries need their flags, with ringtones also needing a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared themeChecker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the write-settings screen. If access is now granted and a
     * request is still pending, the flow continues to the storage permission step. If access was
     * refused, the pending request is dropped. Other request codes only go to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHANGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != REQUEST_NONE)
                        && (pendingItemIndex != -1)) {
                    handleWritePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = REQUEST_NONE;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Pause and stop go straight to the service. Previous and next go to the
     * service only when it is playing this playlist. Otherwise they move the local playlist cursor
     * and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int buttonId = view.getId();

        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click from that state turns
            // shuffle off.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist it
            // starts from OFF, and a toast names the new mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    // This callback is invoked when an item in the context menu is selected
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item id -1 is not a playlist position, so such items go to super. Groups 1 to 3 get
        // write-settings access first, then storage permission, before setting the sound. Group 4
        // shares the item's text. Groups 11 to 19 handle download, play, pause, stop, restart and
        // cache deletion. Unknown groups go to super, and every handled group returns true.
        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        int itemIndex = menuItem.getItemId();

        Intent intent;
        switch (groupId) {
            case 6:
                // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleWritePermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        handleWritePermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        handleWritePermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    // The initial value is never shown. Whenever shareIntent stays null, one of
                    // the branches below has replaced it with a real error message.
                    int errorId = android.R.string.ok;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                // With an empty description the share text falls back to
                                // "listening to" plus the station name.
                                message = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11: {
                // Download and play when the download finishes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each of the two PendingIntents gets its own RequestCodes.next() value.
                        // PendingIntents with the same request code and equal intents would
                        // otherwise be shared by the system.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        // The play intent names AudioService and the PLAY action directly, so it
                        // works even when the service is not bound. It carries the track index,
                        // player type, playlist id and manager action prefix, and a PendingIntent
                        // that loads this activity's playlist file.
                        Intent playPendingIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playPendingIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", itemIndex);
                        playPendingIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playPendingIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playPendingIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248770_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playPendingIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Radio248770_PlaylistManager.createLoadIntent(this, "Radio248770_playlist.json");
                        playPendingIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // The play intent is wrapped as an immutable service PendingIntent and
                        // passed on with the download, to be fired when the download finishes.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playPendingIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Plain download uses the same two paths as download-and-play, but with
                        // AUTOPLAY false and no PendingIntent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both play entries behave like a row click.
                playTrack(itemIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. Otherwise the menu entry does nothing.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshList = false;

                    // For the current track, the service seeks to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, which needs
                    // the bound cache service. The list redraws only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Without a bound cache service, a DELETE intent carrying the item's URI
                        // does the removal.
                        if (audioCacheService == null) {
                            intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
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
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, because the buttons live in
     * the inflated layout. The saved state is restored before the playlist is chosen, since a
     * track info dialog, shown or pending, changes the load's maximum age. Toolbar colours are
     * applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248770_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            viewStub.setInflatedId(-1);
            View stubChild = viewStub.inflate();
            if (stubChild == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getDefaultColor(this);
        }

        boolean startedFromNotification = false;
        boolean gettingTrackInfo;

        // A lookup counts as in progress if the info dialog was showing or a pending item was
        // saved.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        // A non-null saved state or the "fromNotification" extra disables auto-play. For example,
        // a rotation or a tap on the playback notification never starts a track by itself.
        // "AutoPlayTrack" is still read in every case.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Check savedInstanceState since configuration changes can cause activity restart
        autoPlayOnStart = (savedInstanceState == null) && !startedFromNotification;

        // If not loading in background, load or build the playlist
        if (!Radio248770_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist loads from the saved JSON with a 24-hour maximum age, or with
            // 0 while track info was up or being fetched. A non-expandable playlist is built
            // synchronously from the four resource arrays and listed at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248770_track_types,
                    R.array.Radio248770_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Radio248770/radio_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio248770_track_files,
                        R.array.Radio248770_track_titles,
                        R.array.Radio248770_track_descriptions,
                        R.array.Radio248770_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // When the manager is already busy, expandability is recomputed only on a fresh start,
            // since a restart has restored it. The spinner is shown only while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio248770_track_types,
                        R.array.Radio248770_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio248770_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a real colour.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can fill it and read its scroll position. Cancelling the progress dialog cancels the running
     * lookup and removes the dialog so it is rebuilt next time. If no task is running, the cancel
     * does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflator = LayoutInflater.from(this);
                trackInfoView = layoutInflator.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, clickListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is shown as an always-visible action with its icon, or removed. Refresh stays only for
     * expandable playlists, and a spinner deferred by startRefreshAnimation is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled and the service reference dropped so neither outlives the
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, because refreshList restores it
     * afterwards. The repeat items act only when a playlist exists and otherwise go to super. The
     * shuffle items always go to super after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.share: {
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so it is never shared. For example,
                    // "Song - Artist" becomes the listening_to text, and a remote current item
                    // adds a space and its URI.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    /**
     * Saving here keeps the scroll position and player state on disk before the activity may be
     * killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog on every show. Each of the artist, album, year, stream and description
     * sections has a heading, a divider and a text. All three show when its text is non-empty and
     * all three are gone otherwise. Nothing is filled unless showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                View itemView;

                String trackTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackTitle);
                }

                itemView = trackInfoView.findViewById(R.id.artist_heading);
                View itemLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.album_heading);
                itemLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.year_heading);
                itemLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                itemView = trackInfoView.findViewById(R.id.description_heading);
                itemLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (itemView != null) {
                        itemView.setVisibility(View.VISIBLE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the
                            // description. Otherwise the restored offset could exceed the
                            // unmeasured height.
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
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                    if (itemLine != null) {
                        itemLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts a lookup for the pending item. Live streams use ShoutcastInfoTask,
                // bundled assets use AssetInfoTask on a descriptor from the app's assets, and
                // anything else uses RemoteInfoLoader. Each task reports through a listener that
                // ends in showTrackInfo.
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem == null) {
                    // No pending item means nothing to look up, for example after a cancel. The
                    // progress dialog is removed, with a toast, in a posted runnable so the removal
                    // happens outside this prepare callback.
                    if (handler != null) {
                        handler.post(new RadioTrackInfoErrorTask(this));
                    }
                    break;
                }

                if (trackItem.source.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the network fetch and shows
                    // the dialog without metadata. Any other URI starts a ShoutcastInfoTask, and
                    // its completion calls showTrackInfo.
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new RadioTrackInfoListener(this, trackItem));
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                        break;
                    }

                    showTrackInfo(trackItem, TrackMetadata.empty());
                    break;
                }

                pendingTrackItem = trackItem;

                InfoCallback infoCompleteListener = new RadioInfoCallback(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoCompleteListener);
                    trackInfoTask = task;
                    try {
                        // Asset URIs are relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3", and a null or empty folder
                        // uses the URI as is.
                        String assetPath = trackItem.uri;

                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // dialog is shown through a posted task instead of hanging on the progress
                        // dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new RadioShowTrackInfoTask(this, trackItem));
                        }
                    }
                    break;
                }

                RemoteInfoLoader task = new RemoteInfoLoader(infoCompleteListener);
                trackInfoTask = task;
                task.execute(new String[] { trackItem.uri });
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types set in handleWritePermission, and the item index comes from
     * pendingItemIndex. An empty grantResults, as after an interrupted request, sets nothing. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = REQUEST_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-runs the expansion,
     * and SAVED reloads the file with the 24-hour maximum age. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio248770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the configuration-change path. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate, including "LastBad7Html" and "GettingTrackInfo".
     * The dialog's scroll offset is read live only while it shows. Otherwise the previous
     * trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService, creating it if needed, and registers the three local receivers, each
     * only once. They stay registered until onStop. The final sync refreshes the title and time if
     * the service is already bound from an earlier start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * unbinds, unregisters the receivers and stops the progress chain. The cached title view and
     * seek bar are dropped so the next sync looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Make sure playlist is saved
        if (playlistExpandable && !Radio248770_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        // And get rid of the animation wheel if present
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour, so the controls keep their background. The text colour always
     * goes through applyToolbarColors, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Handles the manager service's results. A loaded playlist replaces the activity's, is synced
     * with the service, listed, re-saved and given to the service. A missing saved file starts an
     * expansion from resources. An expanded playlist is installed the same way without re-saving.
     * An ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // The replace decision is taken before this.playlist is swapped, because
                    // isSamePlaylist() must compare the service playlist with the playlist the activity
                    // had until now. A null service playlist also counts as replaceable.
                    // replacePlaylist can only be true when audioService was non-null, so the
                    // dereference further down needs no extra check.
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(Radio248770.this.playlist)) {
                        replacePlaylist = true;
                    }
                }

                // Each newly loaded playlist starts with repeat OFF, while shuffle keeps the
                // stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio248770_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Use the new playlist
                    Radio248770.this.playlist = loadedPlaylist;
                    Radio248770.this.playlist.repeatMode = repeatMode;
                    Radio248770.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylist(Radio248770.this.playlist);
                    refreshList();

                    // Update saved playlist
                    savePlaylist();

                    if (replacePlaylist) {
                        audioService.setPlaylist(Radio248770.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI
                    syncPlaybackState();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement rule as for a loaded playlist, decided before the swap.
                boolean replacePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(Radio248770.this.playlist)) {
                        replacePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio248770_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // Use the new playlist
                    Radio248770.this.playlist = expandedPlaylist;
                    Radio248770.this.playlist.repeatMode = repeatMode;
                    Radio248770.this.playlist.shuffleMode = shuffleMode;

                    // Playlist has already been saved
                    syncPlaylist(Radio248770.this.playlist);
                    refreshList();

                    if (replacePlaylist) {
                        audioService.setPlaylist(Radio248770.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded playlist was published.
                stopRefreshAnimation();
            } else if (!"com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pritafen.japanesemeditationmusic.Radio248770.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException.
                String statusName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
     * sets the buttons, blinking and progress for Preparing, Stopped, Playing and Paused, then
     * redraws the list. POSITION_CHANGED updates the time, NOW_PLAYING_TEXT_CHANGED updates the
     * title, and ERROR puts the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts from audio service if not playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);

                // stateName must name an AudioService.PlayerState constant for valueOf to succeed.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        // Blinking runs only in Paused; the other states stop it and show the time.
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();

                        // A stop clears the title unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // syncPlaybackState also restarts the once-per-second position updates.
                        syncPlaybackState();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Refresh to update play indicator icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows "0:00".
                    int position = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped and the title holds a
                // real status, new text blanks the title instead. For example, a late title update
                // after a stop leaves the title empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null)
                            && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * playback state, off the main thread. doInBackground returns true when any record changed,
     * and onPostExecute then redraws the list. Both loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio248770 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With caching disabled, every cached file counts as unavailable, so downloaded
                // items lose their downloaded flag.
                boolean cachingAllowed = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, items are compared with AudioItem.empty().
                    // The status update below also requires playingThisPlaylist, so no item here
                    // is marked as playing.
                    AudioItem audioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A set downloaded flag is cleared if its file is gone. A
                                // DOWNLOADED state without the flag is either confirmed by setting
                                // the flag or reset to NONE.
                                if (cacheItem.downloaded) {
                                    // Make sure the file still exists and update cache item
                                    if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Make sure the file still exists and update cache item
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // state left from earlier playback becomes STOPPED unless this is
                                // the current item of the playing playlist.
                                if (autoDownload && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while it plays, or PAUSED
                            // while paused. A stopped service leaves its state as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run. Playback states are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Make sure the file still exists and update cache item
                                    if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Make sure the file still exists and update cache item
                                    if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a pass with no changes skips the redraw.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
