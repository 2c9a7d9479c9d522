/*
 * Runs an audio playlist screen. It builds or loads a playlist and shows it in a RecyclerView.
 * Playback goes through a bound AudioService, and an AudioCacheService reference tracks downloaded
 * and cached items. The service reports playback state back as local broadcasts, handled by
 * AudioServiceReceiver. Playlist loads and expansions run in Audio458025_PlaylistManager and
 * report back through PlaylistManagerReceiver, which takes the resulting list from the manager's
 * static current playlist. The service is bound and receivers are registered in onStart, then
 * released in onStop, so UI updates arrive only while the screen is started. Shuffle and repeat
 * choices persist in shared preferences.
 */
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
import android.view.SubMenu;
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
 * Acts as click listener for the control buttons and as item click and item context-menu listener
 * for PlaylistAdapter, so taps on rows and on the transport controls all come back to methods of
 * this activity.
 */
public class Audio458025 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into changes to the seek bar, time labels, title and
     * play/pause buttons. It is created and registered in onStart and unregistered and nulled in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist is the one shown here.
            // Playback started from another screen therefore never moves this seek bar or rewrites
            // this title.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
                int playerType = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE",
                    0);

                // The STATE extra must hold the exact name of an AudioService.PlayerState constant.
                // Enum.valueOf throws on any other string, including a missing extra.
                switch (AudioService.PlayerState.valueOf(state)) {

                    // Preparing means a track is about to start. The title comes from the service,
                    // the pause button is shown, any pause blinking stops, and position and
                    // current time reset to zero.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopFlashing();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        // onStop nulls seekBar, so the view is looked up again before its progress
                        // is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopFlashing();
                        // The title is blanked only when it is not already the no-track text, so
                        // that placeholder stays on screen when nothing was playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:

                        // updateSeekBar re-reads duration and position from the service and
                        // schedules progressRunnable, which then ticks once a second while the
                        // service reports it is playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopFlashing();
                        break;

                    case Paused:

                        // While paused the current-time label blinks through blinker. Preparing,
                        // Stopped and Playing all call stopFlashing, which ends the blink and
                        // makes the label visible again.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // The adapter is told to rebind every row after any state change, not just the row
                // that changed. recyclerView is not null-checked here, so it must already be set
                // up by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The extra holds the new position. It is used both as seek bar progress and,
                    // through TimeFormatter, as the current-time text. A missing extra gives 0.
                    int position = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to the no-track string. Non-empty text is still
                // blanked when the service is stopped and the title is not already the
                // placeholder, which matches what the Stopped branch does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {

                // A missing message leaves the title as it was. Otherwise the error text takes the
                // title's place until the next state or title broadcast.
                String errorMessage = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio458025_PlaylistManager. The intents carry only an action and, for
     * errors, a status. The playlist itself is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // buildQueue is computed before the playlist field is replaced, so it compares the
                // service's list with the old displayed one. It is true when the service has no
                // list or is on this same list, and only then is the service given the new list.
                boolean buildQueue = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap. When no preference is available, the fallback in
                // getRepeatMode and getShuffleMode uses the old playlist, so its modes carry over
                // onto the loaded one instead of the file's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio458025_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService moves the service's current track onto the new
                    // list's index and hands the new list to the service. It relies on playlist
                    // already being set to the new list.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written straight back through the manager with the
                    // current modes applied. The expanded branch below skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (buildQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Refreshes seek bar, times and buttons now that the displayed list may match
                    // the service's list.
                    updateSeekBar();

                    // If the service is already paused on this list, the pause blink is restarted
                    // here, in the same way onServiceConnected does after binding.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // When no stored playlist could be loaded, the list is rebuilt from resources.
                // expandPlaylist also starts the refresh spinner, and PLAYLIST_EXPANDED or ERROR
                // later stops it.
                expandPlaylist();
            }
            else if ("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, except there is no save here and no
                // pause-blink check.
                boolean buildQueue = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio458025_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (buildQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over, so a
                // finished expansion never leaves it running.
                stopRefreshAnimation();
            }
            else if ("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // PlaylistStatus.valueOf throws if the status string is not an exact constant
                // name. Only ERROR_EXPANDING changes anything: it stops the spinner. Other error
                // statuses leave the screen as it is.
                String status = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the displayed playlist that brings AudioCacheService records in line
     * with the files on disk and with what the service is playing. It returns a Boolean telling
     * onPostExecute whether rows need redrawing. It reads the activity's fields from the worker
     * thread, and the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio458025 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {

            boolean updateList = false;

            // With no playlist or no cache service nothing is checked and the result is false, so
            // no redraw happens.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // When caching is disabled, every cachedFileExists test below is false. Every
                // permanently downloaded item then loses its downloaded flag, and every DOWNLOADED
                // item drops to NONE.
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean cacheAhead = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    /* Iterate through all the items in the playlist unless cancelled. */
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service is on another list, currentItem is AudioItem.empty(). Every
                    // use of isCurrentItem below is also paired with isOurPlaylist.
                    AudioItem currentItem = (isOurPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // pass between items instead of after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {

                                // Check if the cached file still exists.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Permanently downloaded items only lose their flag when the file
                                // is gone. When the file is still there nothing changes and
                                // updateList is left as it was.
                                if (cacheItem.downloaded) {

                                    boolean cachedFileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists());

                                    if (! cachedFileExists) {

                                        // The file does not exist, so it was deleted.
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Not a permanent download, so make sure the file still exists.
                                    boolean cachedFileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists());

                                    // A DOWNLOADED record is settled either way: an existing file
                                    // promotes it to downloaded, a missing one resets it to NONE.
                                    // updateList is set in both cases.
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                // cacheState comes from the same cacheItem fetched for this item's
                                // file checks above.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Restart downloads that are still queued for caching ahead.
                                if (cacheAhead && cacheState == CacheItem.CacheState.QUEUED) {

                                    // Queued items are restarted only when auto-download is on,
                                    // and only if they can be downloaded and are not live streams,
                                    // which cannot be cached to a file.
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item of this list is reset to STOPPED. For example,
                                    // after switching tracks the old track's leftover STREAMING
                                    // mark becomes STOPPED.
                                    if (! isOurPlaylist || ! isCurrentItem) {

                                        // This item isn't the current item, so mark it as stopped.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            /* If it is the currently playing item, update its cached status. */
                            if (isOurPlaylist && isCurrentItem) {
                                // The current item's mark follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused. In any other state
                                // its mark is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri, ((activity.audioService.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING));
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {

                    /* Update status only. */
                    int count = activity.playlist.size();

                    // Without an AudioService only the file-existence checks run. Queue restarts
                    // and playing marks are skipped because they depend on the service's current
                    // item.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsItem(uri)) {

                                // Check if the cached file still exists.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {

                                    boolean cachedFileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists());

                                    if (! cachedFileExists) {

                                        // The file does not exist, so it was deleted.
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updateList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Not a permanent download, so make sure the file still exists.
                                    boolean cachedFileExists = (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists());

                                    if (cachedFileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean. onPostExecute casts the result back to Boolean, so every
            // return from this method must be a Boolean.
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            /* In case this was cancelled at the last minute just before finishing. */
            if (! isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * TRACK_INFO shows the gathered details, and GETTING_INFO is the progress dialog shown while
     * they are fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int GETTING_INFO_DIALOG_ID = 3;

    private static boolean
        firstLaunch = true;

    /**
     * Permission request codes. The first three also tell handleRingtonePermission and
     * onRequestPermissionsResult which kind of sound to set. WRITE_SETTINGS_PERMISSION_REQUEST is
     * the startActivityForResult code for the system write-settings screen.
     */
    private final static int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
    private final static int SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private final static int SET_ALARM_SOUND_PERMISSIONS_REQUEST = 3;
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Sound types passed to SetRingtoneService and mapped to display names by getRingtoneTypeName.
     * Any other value makes getRingtoneTypeName throw.
     */
    private final static int RINGTONE_TYPE = 1;
    private final static int NOTIFICATION_SOUND_TYPE = 2;
    private final static int ALARM_SOUND_TYPE = 4;

    // checks whether the parent activity is reachable
    private static AndromoActivity.ParentChecker
        helper = new AndromoActivity.ParentChecker();

    /**
     * pendingRequestCode and pendingItemIndex carry a set-sound request across permission prompts,
     * with -1 meaning none. Every decline, cancel, denial or completion resets both. toolbarColor
     * is set from onToolbarSwatchReady.
     */
    private int
        pendingRequestCode = -1,
        pendingItemIndex = -1,
        toolbarColor;

    /**
     * Scroll offset of the track info dialog's content. It is restored in onPrepareDialog,
     * captured in onSaveInstanceState only while the dialog is showing, and reset to 0 for each
     * new dialog.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog. It is filled before showDialog and saved and restored across
     * recreation, so the dialog can be shown again with the same content.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * Mirror of the title text, kept by setTrackTitle even when the view is missing. Several
     * places compare it with the no-track string to decide whether a new title may replace it.
     */
    private String statusText;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Item whose details are being fetched. It is non-null while the progress dialog is up and is
     * parcelled in onSaveInstanceState, so after recreation onPrepareDialog starts the fetch
     * again.
     */
    AudioItem pendingItem;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * playlistExpandable records whether the playlist comes from the manager rather than straight
     * from resources. autoPlayPending asks for track 0 to start once both list and service are
     * ready. needRefreshAction keeps the refresh menu entry. startProgressWhenReady defers the
     * spinner until that menu item exists.
     */
    private boolean

        playlistExpandable,

        autoPlayPending,

        needRefreshAction,
        retainingInstance,

        startProgressWhenReady;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * callbacks clear it, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The displayed list. It is replaced by loaded or expanded lists, and by the service's own
     * instance when both describe the same playlist, so the two can share one object.
     */
    private Playlist playlist;

    private AdController metadataLoader;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    AudioInfoTask infoTask;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private Toast toast = null;

    /**
     * bindRequested is set when bindService is called and serviceBound once the connection
     * arrives. onStop unbinds if either is set, then clears both. The enabled flags decide which
     * entries the item context menu offers.
     */
    private boolean
        serviceBound = false,
        bindRequested = false,
        ringtoneEnabled = true,
        notificationEnabled = true,
        alarmEnabled = true,
        shareEnabled = true,
        shareInMenu = true,
        flashVisible = false;

    /**
     * autoPlayTrack is the index from the launching intent's AutoPlayTrack extra, -1 for none, and
     * is cleared after its first use. accentColor and tintColor are replaced by applyToolbarColors
     * during onCreate.
     */
    private int
        accentColor = 0xdfffffff,
        autoPlayTrack = -1,
        rotation = -1,
        tintColor = 0xdfffffff;

    /**
     * Created with the activity, so posted runnables run on the main thread. Callbacks from the
     * info tasks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the value that onError last reported for response codes -3 or -1. differsFromLastHtml
     * compares item URLs against it, and a successful stream info fetch resets it to an empty
     * string.
     */
    volatile String lastBadHtml;

    /**
     * Computed once in onCreate from AppUtils.getDefaultColor, with -1 meaning not yet computed.
     * It is only passed to AppUtils.getStationName for the fallback share text.
     */
    int defaultTag = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {

            // The binder is a ServiceBinder, and the AudioService instance is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            /* Update the seek bar to show progress. */
            updateSeekBar();

            /* Start blinking if the track is paused. */
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no list or an empty one adopts this
            // list without auto-starting. When both describe the same playlist, this screen adopts
            // the service's instance. A service playing a different list keeps it.
            if (playlist != null && audioService != null ) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // Sharing one object means a current-index change made by either side shows in
                    // both, and the adapter is pointed at the same instance.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(playlist);
                    }
                }
                // Autoplay is allowed when the service is stopped, or paused on a different list.
                // For example, coming back to a track paused on this list gives false, so the
                // paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                    !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent takes precedence over the default first-track
                // autoplay. Both are cleared whether or not playback started, so refreshList
                // cannot trigger a second start.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after binding because getShuffleMode and getRepeatMode
            // may fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {

            // Once connected, the cache service is pointed at audio_cache.dat, and mergeAndDelete
            // is then called with this activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio458025_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    private boolean cacheBound;

    /**
     * Each run flips the current-time label between visible and invisible, and the pace is set by
     * BlinkController. stopFlashing stops it and forces the label back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((flashVisible) ? View.VISIBLE : View.INVISIBLE);
                flashVisible = !flashVisible;
            }
        }
    });

    /**
     * Wires up the controls, restores saved state, then starts getting a playlist. If the manager
     * is already busy, the result arrives by broadcast. An expandable playlist is loaded through
     * the manager. Otherwise the list is built synchronously from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio458025_activity_title);

        // Inflates the music controls into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps its own layout id, which onToolbarSwatchReady looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The button fields are cached after the first lookup. updatePlayPauseButtons uses the
        // same lazy lookup.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in several other methods, so the
        // audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTag == -1)
            defaultTag = AppUtils.getDefaultColor(this);

        boolean trackInfoPending;
        // After recreation, trackInfoPending is true when the info dialog was showing or a fetch
        // was still running. It forces a zero max age in loadPlaylist below.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle updates both statusText and the title view, so a restored title
            // survives until a broadcast replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack names a track index to start once ready. -1, which is also the
            // default, means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Autoplay only on a fresh start that did not come from the notification. A recreated
        // activity never auto-starts the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, for example across a rotation, no second
        // request is made. The list comes from the manager's broadcast handled by
        // PlaylistManagerReceiver.
        if (!Audio458025_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio458025_track_types,
                R.array.Audio458025_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 hours, in the usual case. It is 0 when
                // the info dialog was showing or pending. For example, a fresh start has both
                // flags false and so passes 86400000.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built directly from four resource arrays. It uses the
                // same name and class-name id as expandPlaylist, then refreshList binds it to the
                // adapter.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.name = "Audio458025/playlist_0";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                    R.array.Audio458025_track_files,
                    R.array.Audio458025_track_titles,
                    R.array.Audio458025_track_descriptions,
                    R.array.Audio458025_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {

            if (savedInstanceState == null) {
                // After recreation these flags come from saved state. Only a fresh start
                // recomputes them, and the refresh action is offered exactly when the list is
                // expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio458025_track_types, R.array.Audio458025_track_files);
            }
            // If an expansion is running, the spinner is resumed. Before the menu exists this only
            // sets startProgressWhenReady, which onCreateOptionsMenu acts on.
            if (Audio458025_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored in rotation. If there is no display it stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarColors take the accent from the toolbar theme instead of a palette
        // swatch.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInMenu is true, share is forced onto the action bar with the share icon.
        // Otherwise the entry is removed.
        if (shareInMenu) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        // With no refresh action, refreshMenuItem is nulled so startRefreshAnimation only records
        // a pending start. Otherwise any start deferred before the menu existed is applied now.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean status = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Scrolls to the current track when the index is valid, otherwise shows a toast.
                // The handled result is true either way.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                status = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before expanding, so restoreListPosition in
                // refreshList returns there when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                status = true;
                break;

            // The repeat entries are only handled when a playlist exists. Without one, status
            // stays false and super.onOptionsItemSelected gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    status = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                break;

            // Shuffle entries leave status false, so super.onOptionsItemSelected is also called
            // for them after the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                String message = "";

                /* If the audio service has a track, get its name. */
                if (audioService != null && audioService.hasTrack()) {

                    // The now-playing text is used unless it is the no-track placeholder, and
                    // remote items add their URI. For example, "Track A" on a remote item gives
                    // the listening_to text for "Track A", a space, then the URI.
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        ! nowPlayingText.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {

                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else {

                    /* Use the track that is cued up in the playlist. */
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // With no track in the service, the share text comes from the list's cued
                        // item through getListeningText.
                        message = getListeningText(playlist.getCurrentItem());
                    }
                }

                // When nothing gave any text, the station name from AppUtils is shared instead.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getStationName(this, defaultTag));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                status = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as the service's own stop action through startService rather
                    // than by a direct call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                status = true;
                break;

            default:
                break;
        }

        return (status || super.onOptionsItemSelected(item));
    }

    /**
     * Checks the radio entry that matches the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        /* Check the selected shuffle mode. */
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {

            SubMenu subMenu1 = shuffleItem.getSubMenu();
            if (subMenu1 != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int idx = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;

                MenuItem item1 = subMenu1.findItem(idx);
                if (item1 != null)
                    item1.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {

            SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int idx = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK: idx = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: idx = R.id.repeat_mode_all; break;
                    default: break;
                }

                MenuItem item2 = subMenu2.findItem(idx);
                if (item2 != null)
                    item2.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {

        super.onStart();

        // The player type preference is re-read on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind when onStart runs again before onStop has unbound.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bind = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null, this,
                AudioService.class);
            bind.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
            bindService(bind, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and nulls the field, so there is one registration per start.
        if (audioReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
            filter1.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            filter1.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            filter1.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter1);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter3);
        }

        // Refreshes the controls from whatever service reference is held. onServiceConnected
        // refreshes them again once binding completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The list is saved only when it is expandable, and only when the manager is not already
        // saving or expanding, so a save is not queued on top of one in progress.
        if (playlistExpandable && !Audio458025_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            // cancel(true) makes CacheSyncTask stop between items and skip its redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection never arrived, since bindRequested alone means
        // bindService was called.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped here. setTrackTitle and updateSeekBar look them up again
        // on next use.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears startProgressWhenReady, so an expansion still running does
        // not restart the spinner on recreation from this flag alone.
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                    });

                dialog = builder.create();
                break;

            case GETTING_INFO_DIALOG_ID:

                // An indeterminate progress dialog. Cancelling it stops the running info task,
                // drops pendingItem and removes the dialog, so it is rebuilt on the next
                // showDialog.
                final ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = dialog2;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDestroy() {

        // The info task is cancelled so its callback cannot show dialogs on a destroyed activity.
        // audioService is dropped with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills each section from the trackInfo fields and hides empty ones.
        // For the progress dialog, starts the fetch that matches the item: ShoutcastInfoTask for
        // live streams, AssetInfoTask for bundled assets, RemoteInfoLoader otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {

            // Fields are filled only while showingTrackInfo is set and the dialog view exists from
            // onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {

                TextView text1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text1 != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank heading.
                    String titleText1 = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                    text1.setText(titleText1);
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider line and text of each section are shown or hidden together.
                // An empty value hides all three, so no empty heading appears. Album, year, stream
                // data and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(trackInfoArtist);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(trackInfoAlbum);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(trackInfoYear);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(trackInfoShoutcast);
                        bodyView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                bodyView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (bodyView != null) {
                        bodyView.setText(trackInfoDescription);
                        bodyView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (bodyView != null)
                        bodyView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_INFO_DIALOG_ID) {

            if (pendingItem != null) {
                // Live streams get listener counts and bitrate from ShoutcastInfoTask. Other items
                // get tag data instead.
                if (pendingItem.source.isLiveStream()) {

                    // A URL whose last fetch returned unusable HTML is not fetched again; the
                    // dialog shows the item without stream data. Success resets lastBadHtml to an
                    // empty string.
                    if (differsFromLastHtml(pendingItem.uri)) {

                        final AudioItem item = pendingItem;

                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {

                            @Override
                            public void onMetadata(TrackMetadata metadata) {

                                // metadata is compared with TrackMetadata.empty() by identity, so
                                // only that exact empty instance counts as having no data.
                                if (metadata != null && metadata != TrackMetadata.empty()) {

                                    lastBadHtml = "";
                                    showTrackInfo(item, metadata);
                                }
                                else {
                                    // Dialog and toast work is posted through handler so it runs
                                    // on the main thread whatever thread calls the listener.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG_ID);

                                            Toast.makeText(Audio458025.this,
                                                getString(R.string.failed_to_load_shoutcast_data),
                                                Toast.LENGTH_LONG).show();
                                            pendingItem = null;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String lastBadHtml, int responseCode) {

                                // Only codes -3 and -1 mean the URL never answers; onMetadata
                                // follows with the empty metadata and closes the dialog.
                                if (responseCode == -3 || responseCode == -1)
                                    Audio458025.this.lastBadHtml = lastBadHtml;
                            }
                        };

                        pendingItem = item;

                        // The task is stored in infoTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    }
                    else {
                        // For a URL that failed before, the dialog opens at once with the item's
                        // own text and no stream data.
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }

                /* Not a Shoutcast stream. */
                else {

                    final AudioItem item = pendingItem;

                    InfoCallback listener = new InfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The dialog shows the playlist item's own title and description with
                            // the file's tags; without tags, artist, album and year are blank.
                            removeDialog(GETTING_INFO_DIALOG_ID);
                            infoTask = null;
                            pendingItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    pendingItem = item;

                    /* Bundled asset. */
                    if (item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(listener);
                        infoTask = assetLoader;
                        try {

                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String trackPath = item.uri;
                            String playlistPath = (playlist != null) ? playlist.folder : null;
                            if (playlistPath != null && ! "".equals(playlistPath))
                                trackPath = playlistPath + "/" + trackPath;

                            // getAssets().openFd throws IOException when the asset cannot be
                            // opened as a file descriptor, which is handled just below.
                            assetLoader.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(trackPath)
                            });
                        }
                        catch (IOException e) {
                            // On failure the task and pending item are dropped, and the dialog is
                            // removed with the same failure toast the stream path uses.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG_ID);
                                        Toast.makeText(Audio458025.this,
                                            getString(R.string.failed_to_load_shoutcast_data),
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    /* Online file. */
                    else {
                        // Remote files have their tags read through RemoteInfoLoader using the
                        // item URI.
                        RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                        infoTask = remoteLoader;
                        remoteLoader.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is closed
                // with the failure toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_INFO_DIALOG_ID);
                            Toast.makeText(Audio458025.this,
                                getString(R.string.failed_to_load_shoutcast_data),
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds share text: the title, then a parenthesised artist, album and year, each only when
     * present, then the URI for remote items. For example, title "Rain", artist "X" and year
     * "1999" give "Rain (X, 1999)". The result is wrapped in listening_to, or left empty so
     * callers can use a fallback.
     */
    private String getListeningText(AudioItem item) {

        String itemText = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {

                    String newTitle = title + " (";
                    if (hasArtist)
                        newTitle += artist;
                    if (hasAlbum)
                        newTitle += ((hasArtist) ? ", " : "") + album;
                    if (hasYear)
                        newTitle += ((hasArtist || hasAlbum) ? ", " : "") + year;
                    title = newTitle + ")";
                }

                if (item.isRemote())  {

                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                itemText = title;
            }
            else {

                // With no title the uri stands in. If that is empty too, the text stays empty.
                title = item.uri;
                if (title != null && title.length() > 0)
                    itemText = item.uri;
            }
        }

        // An empty result stays empty, which lets both share paths test its length and use the
        // station name.
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static ParentChecker.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The saved preference comes first. The playlist's mode, then the service's, then OFF are used
     * only when loadRepeatMode returns null, which it does only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {

            repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ?
                audioService.getRepeatMode() :
                Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {

            shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ?
                audioService.getShuffleMode() :
                Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys. It is separate from
     * getPreferences, which stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to read the stored playlist file if it is no older than the given age. The
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and an age of 0 is passed when
     * the info dialog was involved.
     */
    private void loadPlaylist(long storedCacheTime) {

        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.action.LOAD",
            null, this, Audio458025_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
            "Audio458025_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
            storedCacheTime);
        startService(intent);
    }

    /**
     * The adapter is created once and later only given the new playlist. The saved scroll position
     * is re-applied each time, then the same one-shot autoplay rules as onServiceConnected run
     * when both playlist and service are present.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio458025));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The application
     * context is used as the intent's context.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio458025_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio458025/playlist_0";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();

        // The template playlist, carrying name, id, expansion mode and current modes, is handed to
        // the manager through its static current playlist rather than through the intent.
        Audio458025_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio458025_track_files);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio458025_track_titles);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio458025_track_descriptions);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio458025_track_types);

        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
            "Audio458025_playlist.json");

        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458025_activity_title);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {

        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a reported PHONE_TYPE_NONE, as on a
     * device without telephony, gives false, and false blocks the ringtone entry and ringtone
     * setting.
     */
    private boolean isPhone() {

        boolean isPhone = false;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            isPhone = true;
        return isPhone;
    }

    /**
     * False whenever either the service or the playlist is missing. Otherwise the lists are
     * compared with isSamePlaylist, so a reloaded copy of the same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {

        boolean currentPlaylist = audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return currentPlaylist;
    }

    private static boolean isExternalStorageMounted() {

        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state, such as
        // removed or read-only, returns false.
        if ("mounted".equals(Environment.getExternalStorageState()))
            return true;
        else
            return false;
    }

    private boolean differsFromLastHtml(String url) {

        // A null URL returns false, so no stream fetch starts for it. Any other URL differs unless
        // it equals lastBadHtml.
        return (url != null) && ! url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then asks whether to open the system write-settings screen for
     * this package. The answer arrives in onActivityResult, and declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:" +
                            "com.pritafen.japanesemeditationmusic"));
                        startActivityForResult(manageIntent, WRITE_SETTINGS_PERMISSION_REQUEST);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the write-settings screen returns, the grant is checked again. If granted, the
        // stored request continues to the storage permission step. Otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {

            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    handleRingtonePermission(pendingRequestCode, pendingItemIndex);
            }
            else {

                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Every result, this one included, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result counts, and an empty array counts as denied. The sound is
        // set with pendingItemIndex before both pending fields are reset, which happens whatever
        // the outcome.
        int permissionCheck;

        switch (requestCode) {

            case SET_RINGTONE_PERMISSIONS_REQUEST:

                permissionCheck = PackageManager.PERMISSION_DENIED;
                if (grantResults.length > 0)
                    permissionCheck = grantResults[0];

                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingItemIndex, RINGTONE_TYPE);
                break;

            case SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:

                permissionCheck = PackageManager.PERMISSION_DENIED;
                if (grantResults.length > 0)
                    permissionCheck = grantResults[0];

                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingItemIndex, NOTIFICATION_SOUND_TYPE);
                break;

            case SET_ALARM_SOUND_PERMISSIONS_REQUEST:

                permissionCheck = PackageManager.PERMISSION_DENIED;
                if (grantResults.length > 0)
                    permissionCheck = grantResults[0];

                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingItemIndex, ALARM_SOUND_TYPE);
                break;

            default:
                // Unknown request codes go to the base class. Pending fields are still reset
                // afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Second permission step. When storage write is granted, the sound is set at once. Otherwise
     * the permission is requested, first with an explanation dialog when the platform asks for
     * one. The request code equals the SET code, so onRequestPermissionsResult knows which sound
     * type to set.
     */
    private void handleRingtonePermission(int requestCode, int itemId) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed, so it
                                // must still hold this request's code at that time.
                                ActivityCompat.requestPermissions(Audio458025.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else {

                // No explanation needed, so the system prompt is shown directly with the SET code
                // as request code.
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {

            switch (requestCode) {

                case SET_RINGTONE_PERMISSIONS_REQUEST:
                    startRingtoneService(itemId, RINGTONE_TYPE);
                    break;

                case SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                    startRingtoneService(itemId, NOTIFICATION_SOUND_TYPE);
                    break;

                case SET_ALARM_SOUND_PERMISSIONS_REQUEST:
                    startRingtoneService(itemId, ALARM_SOUND_TYPE);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Group ids pick the action and the item id is the playlist index. The actions are ringtone 1,
     * notification 2, alarm 3, share 4, track info 6, download-and-play 11, cache download 12,
     * cancel download 13, play 14 or 15, pause 16, stop 17, reset progress 18, and remove from
     * cache 19.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        /* The id is the index into the playlist of the item selected or -1 for something else. */
        int id = item.getItemId();
        // The item id is the playlist index and the group id selects the action. The groups added
        // in onCreateItemContextMenu must match these branches.
        if (id != -1) {

            int parentId = item.getGroupId();

            /* Set as ringtone. */
            if (parentId == 1) {

                // Setting a sound needs write-settings first and storage write second. Each step
                // may prompt and resume later through the stored pending request.
                if (ringtoneEnabled) {

                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                        handleRingtonePermission(SET_RINGTONE_PERMISSIONS_REQUEST, id);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST, id);
                }
            }

            /* Set as notification sound. */
            else if (parentId == 2) {

                if (notificationEnabled) {

                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                        handleRingtonePermission(SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, id);
                    else
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, id);
                }
            }

            /* Set as alarm sound. */
            else if (parentId == 3) {

                if (alarmEnabled) {

                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                        handleRingtonePermission(SET_ALARM_SOUND_PERMISSIONS_REQUEST, id);
                    else
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSIONS_REQUEST, id);
                }
            }

            /* Share. */
            else if (parentId == 4) {

                // Shares the selected row, not the playing track. An empty listening text falls
                // back to the station name.
                if (shareEnabled) {

                    Intent sendIntent = null;
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {

                            String text = getListeningText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getStationName(this,
                                defaultTag));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
            }

            /* Download audio file and play it when finished. */
            else if (parentId == 11) {

                // Download then play. A PLAY intent for the chosen index is wrapped in a
                // PendingIntent that the cache download fires when finished. It carries the
                // playlist id, the manager prefix and a second PendingIntent that loads the
                // playlist, so the service can rebuild the list if it has none.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                        String title = audioItem.title;

                        int requestCode = RequestCodes.next();

                        Intent playIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID",
                            playlist.id);
                        playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio458025_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                            playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", title);

                        /* Lets the service load the playlist if needed. */
                        Intent loadIntent = Audio458025_PlaylistManager.createLoadIntent(this,
                            "Audio458025_playlist.json");

                        // Each PendingIntent gets its own code from RequestCodes.next(). Otherwise
                        // an earlier PendingIntent with a matching code and intent could be
                        // returned in place of a new one.
                        PendingIntent playlistLoading = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT",
                            playlistLoading);

                        PendingIntent onFinished = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (onFinished != null) {

                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service, with autoplay and the PendingIntent
                            // passed as extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, onFinished);
                            }
                            else {
                                Intent intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", onFinished);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            /* Download to cache. */
            else if (parentId == 12) {

                // Queues a cache download without autoplay. Live streams and items that cannot be
                // downloaded are ignored.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {

                        /* Queue it for download. */
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD",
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
            }

            /* Stop download. */
            else if (parentId == 13) {

                // Cancelling needs a bound cache service. Without one nothing happens.
                if (playlist != null && audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            /* Remove from cache. */
            else if (parentId == 19) {

                // Removal works with or without a bound cache service. Without one, a DELETE
                // intent carries the URI.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {

                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
            }

            /* Play. */
            else if (parentId == 14 || parentId == 15) {

                /* Plays from the selected position. */
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
            }

            /* Pause. */
            else if (parentId == 16) {

                // Pause and stop act only when the service is on this list and the selected row is
                // its current track. Pausing another row does nothing.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                    // Player type and auto-start are reset, so the service doesn't restart the track on
                    // its own after this pause.
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            }

            /* Stop. */
            else if (parentId == 17) {

                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                    audioService.playerType = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }

            /* Reset. */
            else if (parentId == 18) {

                // For the service's current track, playback seeks to 0 and the saved progress is
                // cleared. For any other row only the saved progress is cleared, which needs the
                // cache service. The list is redrawn only if something was reset.
                boolean isReset = false;
                if (audioService != null && playlist != null) {

                    /* Stop if playing from current playlist. */
                    boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id);

                    if (canStop) {

                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        isReset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            isReset = true;
                        }
                    }
                }

                if (isReset) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
            }

            /* Get Track Info. */
            else if (parentId == 6) {

                // Sets pendingItem first, because onPrepareDialog reads it when the progress
                // dialog opens and starts the fetch from it.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
            }

            else {
                // Groups with no branch here go to the base class.
                return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int context) {

        // Negative positions are ignored.
        if (context < 0)
            return;

        playTrackAt(context);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Entries are added only for valid indexes. Track info needs a real item, and the ringtone
        // entry also needs isPhone. The group ids must match the branches in
        // onContextItemSelected.
        if (playlist != null) {

            if (playlist.isValidIndex(index)) {

                String title = "";
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {

                    title = audioItem.title;

                    menu.setHeaderTitle(title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhone())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The blink is stopped only when the label exists. The label is forced visible because the
     * blink may have left it hidden.
     */
    private void stopFlashing() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {

            // Play first pushes this screen's playlist to the service, then asks it to play the
            // list's current index, or 0 without a list.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
                startService(play);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {

            // When the service is on this list, previous and next are sent to it. Otherwise only
            // this list's cursor moves and rows are redrawn, with no playback.
            if (isPlayingThisPlaylist()) {

                Intent bIntent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(bIntent);
            }
            else {

                if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {

                Intent fIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(fIntent);
            }
            else {

                if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast confirms the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in tintColor. ONE_TRACK uses the repeat-one icon in
     * accentColor, and ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView view1 = (ImageView) findViewById(R.id.indicator_repeat);
        if (view1 != null) {

            switch (mode) {

                case OFF:
                    view1.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    view1.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view1.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    view1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view1.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    view1.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    view1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view1.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    view1.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in tintColor. SHUFFLE only recolours to accentColor and
     * keeps whatever icon is already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton view2 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view2 != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view2.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    view2.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view2.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    view2.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list is handed to the manager through its static current playlist before the SAVE
     * request, which carries only the file name.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.pritafen.japanesemeditationmusic.Audio458025.PlaylistManager.action.SAVE",
            null, this, Audio458025_PlaylistManager.class);
        saveIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
            "Audio458025_playlist.json");

        /* Set the current playlist for the service to save. */
        Audio458025_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Hands a new copy of the playlist to the service while keeping its current track. The
     * service's own index is kept when it still points at the service's current item. Otherwise
     * the item is searched for in the new list, first as an item, then by URI. If the service is
     * on a different list, nothing changes. If the service has no list, it simply takes the new
     * one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.ensureInitialized();
                // Callers set playlist to newPlaylist before calling, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    /* Carry the service's current track over to the new playlist. */
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, with a service index of -1 and its current item at position 5
                    // of the new list, index becomes 5 and the new list's cursor is set there. If
                    // the item cannot be found, the new list's cursor is left alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's player state, which saveListPosition later
                // stores.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service gets the new list whenever a service exists, including when it had none
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the mode to the displayed list, shuffling it when turned on, and to the service's
     * list, then redraws the indicator and stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when it is not the list shown here, so the
            // same list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || ! servicePlaylist.isEqualTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode is set on the service and on the displayed list, redrawn and stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast instance is reused and its text replaced. Quick repeated taps update the visible
     * toast instead of queueing several.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Enum.valueOf throws if the stored string is not an exact RepeatMode name. With no stored
     * value, OFF is returned, so a null result requires prefs to be null.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        return mode;
    }

    /**
     * Same as loadRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        return mode;
    }

    /**
     * One click listener serves both buttons, and callers tell them apart by the which argument.
     * The cancel listener covers back-button and outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's last stored
        // status. EXPANDED expands again, SAVED reloads with a 24-hour max age, and other statuses
        // leave the list alone.
        if (playlistExpandable) {

            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio458025_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void updateSeekBar() {

        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The seek bar is enabled and filled only when the service is on this list. Otherwise
        // every control resets to the no-track state.
        if (audioService != null && isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {

                seekBar.setMax(audioService.getDuration());

                // The title is replaced by the service's text only when no title view is cached
                // yet, or the title is missing or still the placeholder.
                if (trackTitleView == null || statusText == null || statusText.equals(
                    getString(R.string.no_track))) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time;
                // A position of -1 means none is known, so the bar and the label show zero.
                if (position != -1) {

                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(time);

                if (audioService.isPlaying()) {
                    // Removing pending callbacks first means repeated calls leave exactly one
                    // scheduled tick, not several ticking in parallel.
                    seekBar.removeCallbacks(progressRunnable);
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags seek, and only when the service is on this list. The time
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {

                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play or pause is shown from the service's live state. updatePlayPauseButtons also
            // checks that the service is on this list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopFlashing();

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
                a.notifyDataSetChanged();
        }
    }

    /**
     * Ticks the progress once a second. Each run reschedules itself only while the service is
     * playing, so pausing or stopping ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar == null || audioService == null)
                    return;

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the view is missing.
     */
    private void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button is shown only when playing and on this list. Every other case shows the
        // play button.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves this list's cursor to the index, then plays only if the adapter has an item there and
     * a service reference exists. The playlist is pushed to the service again before the PLAY
     * request.
     */
    private void playTrackAt(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {

            /* Explicitly build the queue in case it has been emptied. */
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                this,
                audioService.getClass());
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the service is not bound, the PLAY intent is also used to bind, and
            // onServiceConnected refreshes the controls. Otherwise they are refreshed now.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
     * is not a live stream and, for ringtones only, that the device is a phone. Each failure shows
     * its own toast. When all pass, SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void startRingtoneService(int id, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (audioItem != null) {

                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = isPhone();

                        if (!isPhone && ringtoneType == RINGTONE_TYPE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            /* Start a service to set the ringtone async. */
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name. Any value other than the three type constants throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int id = R.string.ringtone;
        switch (type) {

            case RINGTONE_TYPE: break;
            case NOTIFICATION_SOUND_TYPE: id = R.string.notification_sound; break;
            case ALARM_SOUND_TYPE: id = R.string.alarm_sound; break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Clears the task and pending item immediately, then posts the dialog switch to the main
     * thread. With stream metadata, the title gets the song title after a blank line, and the
     * stats are joined one per line. Artist, album and year are blanked for streams.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(GETTING_INFO_DIALOG_ID);

                    String shoutcast = "";

                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = ((metadata.getSongTitle().length() > 0) ?
                                item.title + separator + separator + metadata.getSongTitle() :
                                item.title);

                        shoutcast = getString(
                            ((metadata.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)) + separator +

                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + separator +

                            getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator +

                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator +

                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {

                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, so refreshList can restore
        // them later.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Reads the position from the activity's own preferences, separate from getPrefs. It defaults
     * to the top when nothing is saved.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // Uses the first fully visible row. -1, meaning none is fully visible, is stored as 0.
            // Player state and current track are written alongside when a list exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is captured only while
     * the info dialog is showing with its scroll view, and onCreate defaults it to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    /**
     * Swaps the refresh item for a progress view when the menu exists. Otherwise it only sets
     * startProgressWhenReady, which onCreateOptionsMenu turns into the animation once the item is
     * created.
     */
    private void startRefreshAnimation() {

        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the progress view and the deferred flag, so a spinner requested before the menu
     * existed will not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is requested again once the base class reports its delayed ad load.
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * swatch -1 takes the accent from the toolbar theme's primary colour, and any other value is
     * used as the accent directly. tintColor is the theme's secondary colour derived from that
     * accent, or the accent itself without a theme. The accent is applied to buttons and time
     * text, and the tint to the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int swatch) {

        if (swatch == -1) {

            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
        }
        else {
            accentColor = swatch;
        }

        tintColor = accentColor;

        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this,
                    toolbarTheme), accentColor);

        ImageView view0 = (ImageView) findViewById(R.id.play);
        if (view0 != null)
            view0.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView view1 = (ImageView) findViewById(R.id.pause);
        if (view1 != null)
            view1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView view2 = (TextView) findViewById(R.id.track_title);
        if (view2 != null)
            view2.setTextColor(accentColor);

        TextView view3 = (TextView) findViewById(R.id.time_current);
        if (view3 != null)
            view3.setTextColor(accentColor);

        ImageView view4 = (ImageView) findViewById(R.id.prev);
        if (view4 != null)
            view4.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView view5 = (ImageView) findViewById(R.id.next);
        if (view5 != null)
            view5.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView view7 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view7 != null)
            view7.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView view8 = (ImageView) findViewById(R.id.indicator_repeat);
        if (view8 != null)
            view8.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView view9 = (TextView) findViewById(R.id.time_total);
        if (view9 != null)
            view9.setTextColor(accentColor);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {

        // -1 means no primary swatch, so the controls keep their background and only the accent is
        // applied.
        if (primary != -1) {
            toolbarColor = primary;

            /* The music controls share the toolbar color. */
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
