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
 * Serves as the click listener for the transport buttons. It is also the row click and
 * context-menu listener that PlaylistAdapter calls, which is why refreshList passes this activity
 * into the adapter.
 */
public class Audio458338 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainedInstance;
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;
    /**
     * Holds the refresh action only while onCreateOptionsMenu keeps it. Null means no spinner can
     * be shown yet, so startRefreshProgress falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was asked for before the menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is set, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set whenever the
     * playlist is expandable and carried across recreation in the saved bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the bound service are present. It is
     * set only on a fresh launch that did not come from a notification, and cleared by whichever
     * of onServiceConnected or refreshList consumes it with both available.
     */
    private boolean autoPlayPending;
    /**
     * The list shown in the RecyclerView. It is replaced by the service's instance when both
     * describe the same playlist, and by the manager's current list after a load or expansion.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Both tint colors start at the literal 0xDFFFFFFF until applyThemeColors derives them from
     * the toolbar theme or swatch. Primary tints active controls; secondary tints the idle shuffle
     * and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * A ringtone request parked while permission screens are shown. The type is 1, 2 or 3 as used
     * in setAsTypeWithPermission, and -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK button and cancel
     * clear it, it is saved across recreation, and onPrepareDialog checks it before filling the
     * dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied
     * after the description is laid out. showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. showTrackInfo fills them, onPrepareDialog reads them, and they
     * travel through the saved bundle so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3) so
     * onPrepareDialog knows what to load, saved across recreation, and cleared when the fetch ends
     * or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch for pendingInfoItem, kept so that cancelling dialog 3 or destroying the
     * activity can cancel it.
     */
    AudioInfoTask infoTask;
    /**
     * Holds the uri of the last stream whose metadata request failed for good (codes -1 and -3).
     */
    volatile String lastBadHtml;
    /**
     * -1 marks the accent color as not yet chosen; onCreate then takes the app default, which the
     * share fallback passes to getStationName.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AdController cacheHelper;
    private PlaylistCacheTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Current phase of the time blink; the blinker runnable shows or hides the elapsed time and
     * flips this flag each time it runs.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Flashes the elapsed time while playback of this playlist is paused. It is started from the
     * connection callback, the Paused broadcast and a playlist load, and stopped by stopBlinking,
     * which also makes the time visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 after one attempt, whether or not
     * playback was allowed.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Polls the service once a second for the position. It reposts itself only while the service
     * reports playing, so it dies out by itself after a pause or stop, and refreshPlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 is the service's answer for no known position; the text then reads 0:00
                // instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0" + ":" + "00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Receives the AudioService instance through ServiceBinder, then reconciles the two playlists,
     * consumes any pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every later use in this method checks audioService for null, which covers a binder
            // whose serviceReference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so isPlayingThisPlaylist is judged against
            // whatever list the service held at connection time.
            refreshPlaybackUi();
            // A paused session of this playlist resumes the flashing time at once instead of
            // waiting for the next Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's playlist with
                // autostart off, so binding alone does not start sound.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists are the same playlist, the service's instance replaces the
                    // local one, so the shown current index and player state match what is
                    // playing. The adapter is pointed at it too.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // Auto-play is allowed when the service is stopped, or paused on another playlist.
                // Example: paused on this same list gives false and leaves that session alone;
                // paused on a different list gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                    !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index takes precedence over the plain auto-play request. Both
                // flags are cleared even when canAutoPlay was false, so auto-play is tried only
                // once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn here because getShuffleMode and getRepeatMode can fall back to the newly
            // connected service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it selects audio_cache.dat as the current cache
     * file and calls mergeAndDelete with Audio458338_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio458338_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Turns a RingtoneManager type into the label used in error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted, and setAsRingtone is only reached with those
     * three.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other type stops with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }
    /**
     * Builds the listening_to text. For example, title "Rain", artist "Ann", no album, year "1999"
     * and uri "a.mp3" give "Rain (Ann, 1999) a.mp3". Without a title only the uri is used. A null
     * item, or one with neither a title nor a uri, gives an empty string.
     */
    private String describeTrack (AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part appears only when artist, album or year is present, kept
                // in that order and comma-separated. Example: title "Rain", album "Sky", year
                // "2001" and no artist give "Rain (Sky, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    info = title + " (";
                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", " + album;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveAlbum) {
                        info +=  album;
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveYear) {
                        info += year;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                // Remote items get their uri after one space; once a title exists, local items
                // never show their uri.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        // Only a non-empty description is wrapped in listening_to, so callers can test for an
        // empty result and pick their own fallback.
        return info.length() > 0 ? getString(R.string.listening_to, info) : info;
    }
    /**
     * SHUFFLE keeps whichever drawable is set and tints it with primaryColor. Every other mode
     * restores the plain shuffle icon with secondaryColor. Nothing happens when the layout lacks
     * the button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * ONE_TRACK swaps in the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat icon.
     * The two active modes end up tinted with primaryColor and OFF with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies the mode to the local playlist first, then to the service's list, then redraws,
     * stores and toasts. SHUFFLE calls shuffle() at once, while SEQUENTIAL only changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is updated separately because it may be a different instance, or a
        // different playlist altogether.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that is this one is not shuffled a second time. A different
                // service list gets its own shuffle.
                if (playlist == null || !svcPlaylist.isEqualTo(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, the key getSavedShuffleMode reads
                // back. commit writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null and stay silent; only the indicator button supplies a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }
    /**
     * Follows the same order as setShuffleMode, except that the service changes through its own
     * setRepeatMode call while the local playlist field is written directly. The mode is stored
     * under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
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
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }
    /**
     * statusText is updated even when no title view exists, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up lazily because onStop and playTrackAt set titleView to null to force a fresh
        // lookup.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Cached lookup of the elapsed-time view; once found it stays cached for the life of the
     * activity.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Marks pos as current on the local list. Then, when the adapter has an item there and the
     * service is known, it gives the service this playlist and sends its play action with
     * TRACK_INDEX set to pos. Without a service only the local index changes.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // The item comes from the adapter rather than the playlist, so nothing plays before
        // refreshList has attached an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            // startService delivers the play intent even when the activity is not yet bound;
            // binding below then lets onServiceConnected refresh the UI.
            Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                    Audio458338.this, audioService.getClass());
            svcIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", pos);
            startService(svcIntent);
            titleView = null;
            // While bound, the UI is refreshed at once. Otherwise a bind is requested with the
            // same intent, and the connection callback does the refresh.
            if (!serviceBound) {
                bindRequested = true;
                bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * Needs both the blinker and the time view. Forcing VISIBLE afterwards matters because the
     * blink may have stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * With -1 the colors come from the toolbar_theme attribute, and if that attribute does not
     * resolve, primaryColor keeps its previous value. Any other argument becomes primaryColor
     * directly. secondaryColor defaults to primaryColor unless the theme supplies one.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int attrResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                toolbarColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, attrResId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int attrResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, attrResId), primaryColor);
        }
        // Play, pause, previous, next, the title and both times take primaryColor. The shuffle and
        // repeat indicators take secondaryColor here regardless of their mode, until their update
        // methods run again.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }
    /**
     * Only a fully mounted state counts; for example, MEDIA_MOUNTED_READ_ONLY returns false, which
     * blocks setting a ringtone.
     */
    private static boolean isStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }
    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager exist before refreshList can run. Saved state is read
     * before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio458338_activity_title);
        // The stub may be missing from the layout; then the controls are simply absent, and every
        // lookup below is null-checked.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }
        // Not null-checked: the layout must contain R.id.recycler, and later code such as
        // playTrackAt relies on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultColor(this);
        }
        boolean savedShowingTrackInfo = false;
        // Every value read here must use the same key as onSaveInstanceState. A restored
        // pendingInfoItem means a track info fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
            pendingInfoItem = item;
            if (item != null) {
                savedShowingTrackInfo = true;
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
                // Pushes the restored text back into the title view after recreation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean handled = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start. fromNotification counts as already handled, so
            // a return from the notification does not restart track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            handled = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the launcher with no saved state gives true; a rotation (saved
        // state present) or a notification tap gives false.
        autoPlayPending = savedInstanceState == null && !handled;
        // When the manager is already loading, its broadcast will deliver the list, so that branch
        // only restores flags and the spinner. Otherwise the list is obtained now.
        if (!Audio458338_PlaylistManager.isLoading(this)) {
            // Whether the resource lists need expansion decides between asking the manager for the
            // json list and building the list directly from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio458338_track_types, R.array.Audio458338_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away while track info is being shown, otherwise only when older than a day.
                boolean loadIfOlder = savedShowingTrackInfo || showingTrackInfo;
                loadPlaylistIfStale(loadIfOlder ? 0L : 86400000L);
            } else {
                // Built with the same name, expansion mode and id as in expandPlaylist, with the
                // modes read from preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio458338/playlist_1";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio458338_track_files,
                        R.array.Audio458338_track_titles,
                        R.array.Audio458338_track_descriptions,
                        R.array.Audio458338_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // audioService is still null this early in a new instance, since binding happens
                // in onStart, so refreshList only attaches the adapter, and any auto-play waits
                // for onServiceConnected.
                refreshList();
            }
        } else {
            // A recreated activity already has these flags from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio458338_track_types, R.array.Audio458338_track_files);
                needRefreshAction = expandable;
                playlistExpandable = expandable;
            }
            // At this point startRefreshProgress only records the request, because the options
            // menu is not built yet.
            if (Audio458338_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Called with -1 so the colors come from the theme; onToolbarSwatchReady may repaint them
        // later.
        applyThemeColors(-1);
    }
    /**
     * Sends a LOAD request naming the json file and the maximum age. The answer comes back through
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.action.LOAD", null,
                this, Audio458338_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Audio458338_playlist.json");
        // Callers pass 0 from onCreate while track info was showing, and 86400000 ms, that is 24
        // hours, otherwise.
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The share action is pinned to the toolbar when showShareMenu is set and removed otherwise.
     * The refresh action exists only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before this moment is applied now that the refresh item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Runs each time the menu opens and checks the submenu items matching the current modes. Every
     * shuffle mode other than SEQUENTIAL maps to shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // repeat_mode_off is the starting choice, so an unmatched mode still checks the
                // off item.
                switch (repeatMode) {
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Each case sets handled only when it consumed the item; anything left unhandled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // These two cases leave handled false, so after changing the mode the item is still
            // offered to the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat entries act only when a local playlist exists; with none they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll position before asking the manager to rebuild the list, so
            // refreshList can return to it when PLAYLIST_EXPANDED arrives. expandPlaylist also
            // starts the spinner.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Sends the service its stop action. Without a bound service the item is consumed and
            // nothing happens.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio458338.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Share text comes from the first source that yields one. First is the service's
            // now-playing text, ignoring the no_track placeholder, plus the uri of a remote
            // current item. Next is describeTrack of the local current item, and last is
            // listening_to with the station name.
            case R.id.share: {
                String shareText = "";
                // Example: now-playing "Rain" on a remote item "a.mp3" shares listening_to("Rain")
                // followed by " a.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // Reached when every source above gave nothing, for instance with no current track
                // anywhere.
                if (shareText.length() == 0) {
                    String shareTitle = AppUtils.getStationName(this, accentColor);
                    shareText = getString(R.string.listening_to, shareTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * swatchColor -1 means no swatch, so the control background is left alone. textColor goes on
     * to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The list position is written on every pause, so refreshList can restore it later through
     * restoreScrollPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Keys must match those read in onCreate. The dialog scroll is re-read only while dialog 2 is
     * showing; otherwise the last known value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Put only when present; onCreate reads a missing entry as null, which means no fetch was
        // under way.
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Binds to AudioService once per start with PLAYER_TYPE 0 and registers the three local
     * receivers. Each registration is guarded by its field, so a repeat call does not register
     * twice, and onStop undoes all of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before the bind, so neither a second onStart nor playTrackAt binds
        // again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Local broadcasts reach only receivers registered through the same LocalBroadcastManager,
        // which is why onStop unregisters through broadcastManager as well.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
        // Subscribes to all five manager outcomes; PLAYLIST_SAVED is accepted but the receiver
        // does nothing with it.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date with whatever service reference is already held. With
        // none, the no-track state is shown until onServiceConnected calls this again.
        refreshPlaybackUi();
    }
    /**
     * Tears down what onStart set up. It also saves an expandable playlist unless the manager is
     * already saving, cancels any cache task, and drops cached view references so they are looked
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Hands the current list to the manager on every stop, so a later load finds the latest
        // order and state.
        if (playlistExpandable && !Audio458338_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding while only bindRequested is true releases a bind that has not connected yet.
        // Both flags are reset so onStart binds again.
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
        // seekBar is set to null, so position broadcasts are ignored until refreshPlaybackUi finds
        // it again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * With the refresh item present, its action view becomes the progress layout. Without it, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }
    /**
     * Restores the normal refresh icon and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Exactly one of play and pause is visible: pause only while playing is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playerActive = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playerActive ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio458338_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Counts the device as able to ring unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                "com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Checks run in order: storage mounted, playlist present, a valid index holding an item, not a
     * live stream, and telephony for the ringtone type. Only then does SetRingtoneService receive
     * the item, the playlist folder and the type. Each failure shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            // Read once into a local, so every check below works on the same list.
            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused, with the type's label in the message.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // The telephony check applies only to the ringtone type; notification and
                        // alarm sounds pass on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so playback started elsewhere never
            // changes this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for a name that is not a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button at once, and resets
                    // progress to 0:00 before any position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0" + ":" + "00");
                        break;
                    }
                    // Playing goes through refreshPlaybackUi, which sets the seek range from the
                    // duration and restarts the once-a-second progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused swaps to the play button and starts the time flashing.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop may have cleared it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0" + ":" + "00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text, so that
                        // placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the current track's row can
                // reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while no seek bar is cached; a missing SEEK_POSITION reads as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped
                // becomes blank, unless the title already shows no_track; in that case the new
                // text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a null message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * Applies Audio458338_PlaylistManager results. LOADED and EXPANDED adopt the manager's current
     * list, NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistPlaying;
            if ("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the one shown until now. A service with no list counts as playing it.
                isPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static current playlist rather than in
                // the intent; a null leaves the screen unchanged.
                Playlist p = Audio458338_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The stored modes are reapplied because the loaded list may carry other
                    // values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved back at once.
                    savePlaylist();
                    // audioService is non-null here because isPlaylistPlaying requires it.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving here, because expandPlaylist
                // already asked for SAVE_AFTER_EXPANDING, and without the playback UI refresh. The
                // spinner stops even when no list came back.
                isPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio458338_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored; a name that is not a PlaylistStatus constant
                // makes valueOf throw IllegalArgumentException.
                String stateName = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. With a service that holds no list, the
        // service simply takes newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // A service list equal to this one needs no reselection. A service list that is
                // not the same playlist returns here, so the service keeps its own list and
                // playerType is left as it is.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item there is still the service's
                    // current item. Otherwise newPlaylist is searched for that item, first by item
                    // and then by uri; with no current item the index is -1.
                    int index = svcPlaylist.getCurrentIndex();
                    // Example: if index 3 of the service list is not the service's current item
                    // "b.mp3", and "b.mp3" sits at 5 in the new list, the index becomes 5.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, -1 included, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so rows show what the service
                // reports.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // playerType 0 is the value this activity sets everywhere it hands a playlist to the
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    /**
     * Handles the control buttons. Each playback action reaches the service as an intent through
     * startService; shuffle and repeat only change modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local current index, or 0 when there is no local playlist.
                    intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio458338.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio458338.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // only the local current index moves and the rows redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio458338.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio458338.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown
     * while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes dialog 3, so it is built anew the
                // next time it is shown.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AudioInfoTask taskInProgress = infoTask;
                        if (taskInProgress != null) {
                            taskInProgress.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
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
     * One listener serves both buttons and tells them apart by its which argument; cancelling by
     * back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Parks the request, then offers to open the system write-settings screen for this package.
     * The answer arrives in onActivityResult under request code 50; declining or cancelling clears
     * the parked values.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.pritafen.japanesemeditationmusic"));
                                // 50 must match the code onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Below Android M the permission is granted at install, so the check always passes there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Only expandable playlists react. An EXPANDED status triggers a fresh expansion, and a SAVED
     * status reloads the json list if it is older than 86400000 ms, that is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio458338_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * True only when the cache service is connected, the uri is non-empty, and a file exists at
     * the path the cache service gives for it.
     */
    private boolean isTrackAvailable(String uri) {
        boolean result = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File file = new File(audioCacheService.getCachedFilePath(uri));
            result = file.exists();
        }
        return result;
    }
    /**
     * Compares the local list with the service's list through isSamePlaylist; false when either is
     * missing. Broadcast handling, the prev and next buttons, and the play state all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position lives
     * separately, in the activity preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.pritafen.japanesemeditationmusic.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.action.SAVE", null,
                Audio458338.this, Audio458338_PlaylistManager.class);
        saveIntent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Audio458338_playlist.json");
        // The list goes through the manager's static setter before the SAVE request starts, so the
        // manager can reach it when it handles the intent.
        Audio458338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    /**
     * Gives the manager a playlist built without fromResources, carrying the current modes, plus the
     * resource array ids to fill it from. SAVE_AFTER_EXPANDING writes the result to the same json
     * file that loadPlaylistIfStale reads, and the finished list comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Audio458338.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio458338_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio458338/playlist_1";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before startService, as in savePlaylist, so the manager can reach the built list.
        Audio458338_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458338_track_files);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458338_track_titles);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458338_track_descriptions);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458338_track_types);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Audio458338_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshProgress();
    }
    /**
     * Looks first at preferences, then the local playlist, then the service, and finally
     * SEQUENTIAL. The preference read supplies SEQUENTIAL as its default, so the later fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Same order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * An absent key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }
    /**
     * Same reading for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. When both a playlist and a service are present, it runs the same
     * auto-play rule as onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio458338));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved by saveScrollPosition, or to 0 when none was saved.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 4 with a stopped service plays track 4 and resets
            // autoPlayTrack to -1. If the service was paused on this same list, nothing plays, but
            // the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // No request is pending, so the flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * Reads from the activity's own preferences, not from the named file used for the modes.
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
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, as with an empty list, and is stored as
            // 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playlist's player state and current index are stored beside the scroll
                    // position.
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
     * Looks the seek bar up anew each time. It then shows live progress when the service holds
     * this playlist, and an idle state otherwise.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration the service reports, so the positions from
                    // getPosition map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or the
                    // placeholder is showing, so an error text or blank title set by a broadcast
                    // is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0" + ":" + "00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0" + ":" + "00");
                    }
                    // removeCallbacks comes first, so repeated calls never leave two updaters
                    // posted.
                    if (audioService.isPlaying()) {
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh. Only user drags move playback, and only
                // while the service still holds this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Without this playlist in the service, the bar is disabled and every label shows
                // its idle value.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0" + ":" + "00");
                setTotalTimeText("0" + ":" + "00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is parked, the flow continues to the storage permission step; if not,
     * the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setAsTypeWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * requestType doubles as the runtime-permission request code, so its values 1, 2 and 3 must
     * match the cases in onRequestPermissionsResult. When storage access is already granted, the
     * sound is set at once and the parked request is cleared.
     */
    private void setAsTypeWithPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first. Accepting requests the permission with the parked
            // type as request code; declining or cancelling clears the parked values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio458338.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Request types 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
            switch (requestType) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after the direct path, since nothing further waits on them.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Cases 1 to 3 are the request types from setAsTypeWithPermission, and each sets the sound
     * only if the first result is a grant. Every code clears the parked request afterwards,
     * including one passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Takes the fetched metadata, clears the task fields at once, and posts all dialog work to
     * handler, which runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info;
                    String newline = System.getProperty("line.separator");
                    // Null, or the instance TrackMetadata.empty() returns, means no stream
                    // details. The title is then the item's title and the stream section stays
                    // empty, so onPrepareDialog hides it.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        info = "";
                    } else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online 0 selects the offline label. The following lines give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        info = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared so a previous item's values do not show,
                    // and the scroll returns to the top.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }
    /**
     * The item id carries the track position and the group id carries the action. Groups 1 to 4
     * and 6 are the ones onCreateItemContextMenu adds, so their numbers must stay in step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position arrives as the item id; -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            boolean handled = true;
            switch (groupId) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound. The route
                // depends on whether the app may already write system settings.
                case 1: {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setAsTypeWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setAsTypeWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setAsTypeWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Shares describeTrack of the row's item, or listening_to with the station name
                // when that text is empty.
                case 4: {
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackInfo = describeTrack(audioItem);
                                String shareText = trackInfo;
                                if (trackInfo.length() == 0) {
                                    String shareTitle = AppUtils.getStationName(this, accentColor);
                                    shareText = getString(R.string.listening_to, shareTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Starts the info fetch indirectly: showDialog(3) calls onPrepareDialog, which
                // reads pendingInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live item with a PendingIntent that asks
                // AudioService to play this position of this playlist afterwards. The request goes
                // to the connected cache service, or as a DOWNLOAD intent to AudioCacheService
                // when none is connected.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable()) {
                            if (!item2.source.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = item2.title;
                                Intent playIntent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio458338_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", title);
                                }
                                Intent refreshIntent = Audio458338_PlaylistManager.createLoadIntent(this, "Audio458338_playlist.json");
                                // Takes its own request code from RequestCodes for the same reason,
                                // so this reload intent is not matched to an earlier one carrying
                                // other extras.
                                PendingIntent pendingRefreshIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), refreshIntent, PendingIntent.FLAG_IMMUTABLE);
                                playIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT", pendingRefreshIntent);
                                // PendingIntents that differ only in their extras count as the
                                // same one, and without FLAG_UPDATE_CURRENT an existing match keeps its old
                                // extras. The fresh request code from RequestCodes makes this play
                                // intent, with its own TRACK_INDEX, PLAYLIST_ID and TITLE, a
                                // separate PendingIntent.
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item2.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent task = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        task.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item2.uri);
                                        task.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
                                        task.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(task);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Plain download without auto-play, through the same two routes.
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable()) {
                            if (!item2.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri);
                                } else {
                                    Intent task = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    task.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item2.uri);
                                    task.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
                                    startService(task);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the connected cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Both ids play the chosen row exactly as a tap does.
                case 14:
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause acts only when the service holds this playlist and isCurrentIndex accepts the
                // position.
                case 16: {
                    boolean isPlayingSelection = audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlayingSelection) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, Audio458338.this, audioService.getClass()));
                    }
                    break;
                }
                // Stop follows the same rule as pause: this playlist must be in the service and
                // the position must be its current index.
                case 17: {
                    boolean isPlayingSelection = audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlayingSelection) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, Audio458338.this, audioService.getClass()));
                    }
                    break;
                }
                // Resets stored progress to 0. The playing track also seeks to the start, and
                // other rows only have their cached progress reset. Without a cache service those
                // other rows stay unchanged and nothing is redrawn.
                case 18: {
                    boolean changed = true;
                    if (audioService != null &&
                            playlist != null) {
                        boolean isPlayingSelection = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlayingSelection) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the connected service, or through a DELETE
                // intent to AudioCacheService otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
            if (!handled) {
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
    /**
     * Builds the row menu for valid positions only. Each entry's group id is the action that
     * onContextItemSelected switches on, and its item id is the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a real item; without one the header falls back to
                // a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Reconciles each playlist item's cache record with the files on disk and, when a service is
     * known, with what it is playing. The loop stops early once cancelled, and the task reports
     * whether any record changed so onPostExecute can redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio458338 activity;

        @Override
        protected Object doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache already tracks are checked. A downloaded flag
                            // with no file, or with caching disabled, is cleared. A DOWNLOADED
                            // state without the flag is confirmed if the file exists and reset to
                            // NONE otherwise.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.isTrackAvailable(cacheItem.uri))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isTrackAvailable(cacheItem.uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on and the
                                // item is downloadable and not live. A PLAYING or STREAMING mark
                                // on anything but this playlist's current item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This playlist's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; otherwise it is left as it is.
                            if (isThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service only the file checks run; play states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && activity.isTrackAvailable(cacheItem.uri))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isTrackAvailable(cacheItem.uri)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            // The adapter redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Cancels a running info fetch and drops the service reference before the superclass finishes
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * lastBadHtml holds the uri of the last stream whose metadata request failed for good. That uri
     * returns false, and so does null, so the same failing stream is not queried again until another
     * one fails.
     */
    private boolean differsFromLastBad(String html) {
        boolean result = html != null;
        if (result) {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }
    /**
     * Dialog 2 copies the saved texts into its views; dialog 3 starts the fetch for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is true and the view exists; a missing title
                // becomes track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together only when
                    // the text is non-empty, and all three are hidden otherwise. The same pattern
                    // repeats for album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied only in the description branch.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll happens after the new text has gone
                                // through layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams use ShoutcastInfoTask unless their uri matches the last failed
                    // one; in that case empty metadata is shown at once.
                    if (item.source.isLiveStream()) {
                        boolean isNew = differsFromLastBad(item.uri);
                        if (isNew) {
                            pendingInfoItem = item;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoLoadListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        InfoCallback listener = new TrackDetailsHandler(this, item);
                        // Assets are opened from the app's assets, prefixed with the playlist
                        // folder when one is set. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetLoader = new AssetInfoTask(listener);
                            infoTask = assetLoader;
                            try {
                                String assetName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // ShowTrackInfoRunnable is posted for the item instead.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is fetched by RemoteInfoLoader from its uri.
                            RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                            infoTask = remoteLoader;
                            remoteLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item, the progress dialog is removed, and the failure
                    // shown, on the next turn of the main loop instead of waiting for a load.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }
}
