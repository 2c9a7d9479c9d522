/*
 * Shows one radio screen's track list and controls playback by sending action intents to
 * AudioService, while a binding to that service supplies the state shown in the controls. The
 * playlist is either built at once from four resource arrays or, when Playlist.isExpandable allows
 * it, requested from Radio248774_PlaylistManager, whose result arrives by local broadcast together
 * with the manager's static loaded playlist. Service broadcasts update the view only while the
 * service holds a playlist with this screen's id. Receivers and the audio binding live from
 * onStart to onStop, and per-track cache actions reach AudioCacheService directly when it is
 * bound, or as started-service intents when it is not.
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
 * Activity showing a radio playlist. Playback runs in AudioService and cache state in
 * AudioCacheService. The playlist comes either from resource arrays or from
 * Radio248774_PlaylistManager, and the two sides are kept in sync through local broadcasts.
 */
public class Radio248774 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Activity's Theme ID for theme handling
    int themeColor = -1;

    /**
     * The view inflated for dialog 2, the track details dialog. It stays null until onCreateDialog
     * builds that dialog; onPrepareDialog fills its fields and onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The dialog's texts and scroll offset live in fields rather than in the dialog itself, so
     * onSaveInstanceState can store them and onPrepareDialog can rebuild the same dialog after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and when it comes back non-null, onCreate asks the playlist manager with
     * an age limit of 0 instead of one day.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running details fetch. Cancelling progress dialog 3 cancels it, and showTrackInfo clears
     * it once a result is shown.
     */
    AudioInfoTask trackInfoTask;
    /**
     * A stream uri compared by isNewHtml: a live stream whose uri equals this value skips the
     * server query and opens the dialog with empty metadata. It is restored from and written to
     * the saved instance state.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the playlist goes through the playlist manager. It decides whether onRestart reloads
     * or expands again and whether onStop saves, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of the service
     * connection or refreshPlaylistView first sees both a playlist and the service uses it once to
     * start track 0, then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean configChangePending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh entry of the options menu, or null before the menu exists or when the refresh
     * action was removed; the refresh spinner is shown as this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * start it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; true only for playlists the manager
     * expands.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the details dialog is confirmed or cancelled. While it is
     * true, onCreate requests the playlist with an age limit of 0.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist, null until it is built or loaded. On service connection it may be
     * replaced by the service's instance with the same id, so index and state changes made by the
     * service show in this list.
     */
    private Playlist playlist;
    private AdController pendingRequest;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Views are looked up lazily and set back to null in onStop so the next use finds them again.
     * A null trackTitleView also tells updatePlaybackState to refresh the now playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last text given to the title line, kept even when the view is missing so it can be saved
     * under "StatusText". Several branches compare it with R.string.no_track before clearing the
     * title.
     */
    private String statusText;
    private int toolbarSwatchColor;

    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * serviceBinding marks a bind in progress and serviceConnected a live connection. Together
     * they keep onStart from binding twice and let onStop unbind in either case.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Read from the preferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Null while not registered; onStart registers a new receiver only when this is null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The bound service, taken from the binder; null until the first connection. Most callers
     * check it before sending an action.
     */
    private AudioService audioService;
    /**
     * Runs when the audio binding completes: it refreshes the controls, reconciles the screen's
     * playlist with the service's, and then performs any pending auto play once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service object out of the ServiceBinder; every step below checks it for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceConnected = true;

            // Update UI based on Service state
            updatePlaybackState();

            // If playback is paused, blink the current time
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // A paused track of this playlist makes the current time blink until playback
                // resumes or stops.
                startTitleBlink();
            }

            // The audio service connects asynchronously, so the playlist stored in
            // the service may be out of sync with our UI playlist.
            if (playlist != null && audioService != null) {
                // A non-empty service playlist with this screen's id is adopted so both sides hold
                // one object. An empty or missing one is replaced by ours. A non-empty playlist of
                // another screen is left in the service, so this screen's broadcasts stay ignored
                // until a track is played here.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Make sure our client references match.
                        playlist = servicePlaylist;
                        // Every place that hands the playlist to the service also sets playerType
                        // to 3, and most also switch auto start off.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter must show the adopted instance, or highlighting of the
                        // current track would follow the old object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto play is allowed when the service is stopped, or paused on another playlist.
                // A track of this playlist that is paused is left paused, so reopening the screen
                // does not restart it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                    !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launching intent wins over autoPlayOnStart. Both are
                // cleared even when auto play is not allowed, so the attempt happens only once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceConnected = false;
        }
    };
    /**
     * The track to start on connection, from the launching intent's "AutoPlayTrack" extra; -1
     * means none. It is consumed once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * On connection it makes "audio_cache.dat" the service's current file and passes this screen's
     * own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio248774_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending request is dropped together with the cache binding.
            pendingRequest = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Each tick flips the current time's visibility. With BlinkController's 500 ms period the time
     * is hidden for half a second and shown for half a second; a tick without a time view changes
     * nothing, including the flag.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the next one shows it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on its thread, so background callbacks can post dialog and field
     * work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the position once and schedules itself again one second later only while the service
     * is playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00". It
     * is posted on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, and -1 for
     * none. The type also serves as the permission request code, and both fields are reset after
     * every answer.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 to take the colors from the
     * toolbar theme.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * These flags gate both the context menu entries and the actions taken on them; the ringtone
     * entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = false;
    private Toast toast = null;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar, false removes it.
     */
    private boolean showShareAction = true;

    /**
     * Builds the sharing text from the tags present. Title "Rain" with artist "Ko" and year "2001"
     * gives "Rain (Ko, 2001)"; album and year alone give "Rain (Album, 2001)"; no tags give
     * "Rain". With no title the uri is used alone. A null item, or one with neither title nor uri,
     * returns an empty string that callers replace with the station name.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    // Artist, album and year appear in that fixed order, separated by commas,
                    // inside one pair of parentheses.
                    nowPlayingText = title + " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // For a remote track the uri is appended after a space, so the shared text carries
                // the stream's address.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The result goes through R.string.listening_to unless no title or uri was found.
        if (nowPlayingText.length() > 0) {
            // The found text is passed as the argument of R.string.listening_to.
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    /**
     * Last link of the set-as-sound chain, after write-settings access. It stores the type and
     * track first so the dialog and the permission callback can finish the job later. With storage
     * permission already granted it sets the sound at once; otherwise it asks, with an explaining
     * dialog first when the platform says to show one.
     */
    private void requestStorageAndSetSound(int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed, and
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Radio248774.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing forgets the pending request, so a later
                                // grant acts on nothing.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancel_listener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1, 2 and 3 map to the ringtone, notification and alarm types of
            // RingtoneManager; any other type sets nothing, yet both fields are still cleared.
            switch (type) {
                case 1:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the playlist manager to load "Radio248774_playlist.json" under the given age limit. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.action.LOAD", null,
                this, Radio248774_PlaylistManager.class);

        // Load playlist from a generated JSON file
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248774_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Can be called from a background task listener, so all dialog and field work is posted to the
     * handler. The handler was created with the activity and runs on its thread. Clearing the task
     * and pending item first keeps onSaveInstanceState from recording a fetch that has finished.
     * TrackDownloadCallback calls it with the stream's statistics.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog; dialog 2 is then filled from the fields set
                    // below.
                    removeDialog(3);

                    // Metadata that is null, or is the very object TrackMetadata.empty() returns,
                    // gives a dialog with the title alone and no stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A song title reported by the server goes under the track title, after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: status, current and unique listeners,
                        // peak listeners, maximum listeners, and bitrate, joined by the system
                        // line separator with none after the last.
                        StringBuilder builder = new StringBuilder();
                        // A nonzero online value is shown as online.
                        String status = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        builder.append(status);
                        builder.append(newline);
                        status = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        builder.append(status);
                        builder.append(newline);
                        status = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        builder.append(status);
                        builder.append(newline);
                        status = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        builder.append(status);
                        builder.append(newline);
                        int stream_bitrate = metadata.bitrate;
                        status = getString(R.string.metadata_bitrate, stream_bitrate);
                        builder.append(status);

                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never has album, artist or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the dialog at its top, unlike a rebuilt dialog, which
                    // keeps the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields above into the
                    // views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object or another screen's. The mode's name is saved under "PLAYLIST_MODE", which
     * getPlaylistOrder reads back before anything else. A null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastEvent) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the playlist shuffle order preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistOrder call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastEvent != null && toastEvent.length() > 0) {
            showToast(toastEvent);
        }
    }

    /**
     * Sets the mode on the service, then on this screen's playlist, and stores its name under
     * "REPEAT_MODE". Playlists that later arrive from the manager are set back to OFF by
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastEvent) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the playlist repeat mode preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastEvent != null && toastEvent.length() > 0) {
            showToast(toastEvent);
        }
    }

    /**
     * One Toast is reused, so a quick second message replaces the text of the one shown instead of
     * queueing another.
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
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(
            String prompt,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel_listener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks the
     * path the service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * A null uri gives false. Otherwise it is true whenever the uri differs from lastErrorHtml,
     * including when lastErrorHtml is null.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastErrorHtml));
    }

    /**
     * First link of the set-as-sound chain when the app may not write system settings. OK opens
     * the system page for this package; onActivityResult then checks the access again and goes on
     * to requestStorageAndSetSound with the stored type and track.
     */
    private void requestWriteSettingsAndSetSound(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.japanesemeditationmusic"));
                        startActivityForResult(intent, SET_RINGTONE_PERMISSIONS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancel_listener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the track it is
     * on. When the service holds another instance with the same id, the service's current item is
     * looked up in the new list. Example: the service plays uri X at index 4 of the old list and X
     * is at index 2 in the new one, so the new playlist's current index becomes 2.
     */
    private void mergePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's instance is a playlist of another screen, nothing is handed
                // over and the service keeps playing its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current one
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept only if it still points at the item
                    // the service reports; otherwise the item is searched for in the new list,
                    // first by isSameAs and then by uri alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found stays -1 and leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied only when the service already held a playlist; a
                // service without one gets the new list with its default state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony for ringtones. It then passes the item, the playlist's assets folder and the
     * type to SetRingtoneService. Each failed check shows a long toast instead. The type must be a
     * RingtoneManager sound type, because getSoundTypeName throws on anything else.
     */
    private void setTrackAsSound(int track, int type) {
        boolean default_to_ringtone_type = false;
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without telephony can't take a ringtone
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            // A device without telephony gets a toast instead of a ringtone;
                            // notification and alarm sounds are still set there.
                            default_to_ringtone_type = true;
                        }

                        if (!default_to_ringtone_type) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * -1 means take the primary color from the toolbar theme attribute; when that attribute does
     * not resolve, the previous toolbar color stays. The accent then comes from the theme's
     * secondary color, with the toolbar color as the fallback argument, and the toolbar color
     * tints play, pause and stop and colors the title and time texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme_id = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, theme_id));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // Find the default accent color
        toolbarAccentColor = toolbarColor;
        int theme_id = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            toolbarAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, theme_id), toolbarColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so it survives into the
     * saved state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes the track current in this playlist, then reads the item from the adapter at the same
     * position. Only with both an item and a service does it hand the playlist over and send the
     * play action with TRACK_INDEX. When the connection was lost, it binds again with the same
     * intent and leaves the refresh to onServiceConnected. An invalid position, a missing adapter
     * or no service changes nothing beyond the current index.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // Just in case the service is playing something else...
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", track);
            startService(intent);

            trackTitleView = null;  // so we update the now playing text if we resume after a pause
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // The service broadcasts will keep our state and UI in sync afterwards.
            updatePlaybackState();
        }
    }

    /**
     * Names the sound type for messages; any type outside ringtone, notification and alarm throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int text_resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text_resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text_resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                text_resource = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        String name = getString(text_resource);
        return name;
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Acts only when the time view is known, and then forces the view visible so a stop halfway
     * through a blink never leaves the time hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the reference.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the views looked up below exist from here on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248774_activity_title);

        // Set the play control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub gets the radio layout; NO_ID keeps the stub's own id from being copied
        // to the inflated view. If inflation gives no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // playTrack, the receivers and the menu actions use recyclerView without a null check, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) (findViewById(R.id.recycler));

        // Set some properties of our RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getDefaultColor(this);
        }

        // This local holds the saved text; setTrackTitleText copies it into the field of the same
        // name.
        String statusText = null;

        boolean gettingTrackInfo = false;
        // These keys match the ones onSaveInstanceState writes; each restored value decides how
        // the dialog and the refresh action come back after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we got here by clicking on a notification,
        // get the positions so we can start the right track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A notification click can carry the track to start; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the home screen gives true; recreation after a rotation (saved state
        // present) or a launch from a notification gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, the screen decides again between the managed playlist and one
        // built on the spot; while it is busy, the result is awaited by broadcast.
        if (!Radio248774_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248774_track_types,
                    R.array.Radio248774_track_files
            );

            // If the playlist can be expanded, load it from the playlist manager service.
            if (playlistExpandable) {
                needRefreshAction = true;

                // If we are not showing track info, we can check how old the saved playlist is
                long maxAgeMilliseconds = showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000;

                // An open or pending details dialog gives an age limit of 0; otherwise it is
                // 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // This is not an expandable playlist type, so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built from the resource arrays on the spot. The id is the class name, which
                // isSamePlaylist compares, so the service recognises this screen's playlist across
                // restarts; the name is also the assets folder that build derives.
                expander.name = "Radio248774/radio_playlist_11";
                expander = expander.fromResources(this,
                        R.array.Radio248774_track_files,
                        R.array.Radio248774_track_titles,
                        R.array.Radio248774_track_descriptions,
                        R.array.Radio248774_track_types
                );
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Loading or expanding is in progress
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio248774_track_types,
                        R.array.Radio248774_track_files
                );
                // After a recreation the saved flags are kept; only a fresh start asks the
                // resources again.
                needRefreshAction = playlistExpandable;
            }

            if (Radio248774_PlaylistManager.isExpanding(this)) {
                // Only expansion shows the spinner; a load in progress shows none.
                startRefreshAnimation();
            }
        }

        // Control volume via the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);

        WindowManager window_manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window_manager.getDefaultDisplay();
        // getDefaultDisplay may give null, which leaves the rotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the default toolbar color based on the theme
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction the share item is always on the toolbar with its icon; otherwise it
        // is removed.
        if (showShareAction) {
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
        // The refresh entry exists only for managed playlists. A spinner requested before the menu
        // existed starts now that the item can hold it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Scrolls to the current track when there is a valid one; otherwise a long toast
                // says there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // The repeat entries count as handled only when a playlist exists, so without one they
            // pass to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                break;
            // The shuffle entries leave handled false, so the item also reaches the superclass
            // after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            // The scroll position is saved first, so the list can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            // Stop works through the service's action intent even when the service holds another
            // screen's playlist.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                handled = true;
                String playingText = "";
                // Prefers the service's now playing text when it has a track, unless that text is
                // empty or equals no_track. A remote current item adds its uri. Without a service
                // track, this playlist's current item is used, and with nothing at all the station
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (playingText.length() == 0) {
                    // Default playingText to app name if not playing anything
                    String appName = AppUtils.getStationName(this, themeColor);
                    playingText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                break;

        }

        // If it was one of ours, then return handled, otherwise let the parent handle it:
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts its current index, which
                    // is -1 when no track has been chosen yet.
                    if (audioService != null) {
                        // Just in case the service is playing something else...
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Radio248774.this, audioService.getClass());
                        int track = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", track);
                        intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventPrefix();
                        Radio248774.this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Radio248774.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Radio248774.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, previous and next go to the service.
                    // Otherwise only the local current index moves and the list is redrawn;
                    // nothing starts playing.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Radio248774.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Radio248774.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                // The toggle reads the mode through getPlaylistOrder, so the saved preference
                // decides the next mode even when it differs from the playlist's field.
                case R.id.indicator_shuffle:
                    // toggle shuffle
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // step; without a playlist it acts as if OFF.
                case R.id.indicator_repeat:
                    // toggle through repeat modes
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Retrieve the type of player we are supposed to play with
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindService() is documented to start the service if it isn't already running
        if (!serviceConnected && !serviceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // the PLAYER_TYPE extra of 3 travel in the bind intent.
            serviceBinding = true;
            Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Connect to the local application broadcast receivers.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, so a repeated onStart never
            // registers one twice; onStop clears the fields again.
            IntentFilter localFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
            }
        }

        // Brings the controls up to date with whatever the service is already doing for this
        // playlist.
        updatePlaybackState();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart: status EXPANDED expands again, SAVED
        // loads with a one-day limit, and any other stored status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio248774_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24*60*60*1000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and this playlist's state before the screen can be destroyed.
        saveListState();

        configChangePending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the file anyway.
        if (playlistExpandable && !Radio248774_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still in progress is released here as well as a completed connection.
        if (serviceConnected || serviceBinding) {
            // Unbinding while a bind is still in progress cancels it as well, so both flags are
            // reset together.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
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

        // Stops the progress loop scheduled on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Set these to null so we will have the right values
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner from the menu item and clears the flag, so the spinner is not
        // started again from a stale state.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 leaves the controls' background alone; the text color goes to
        // applyToolbarColor, where -1 means the theme color.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the sound type given to requestPermissions; a grant sets the stored
        // track with the matching RingtoneManager type. The pending fields are cleared for every
        // code, including those passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings page: the access itself is checked again, not
        // the result code, and a granted access moves on to the storage step.
        if (requestCode == SET_RINGTONE_PERMISSIONS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag so we know a configuration change is pending
        configChangePending = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads. The dialog's scroll offset is read live from its scroll view
     * only while the dialog is shown; otherwise the key is omitted and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the fact that we are getting track info, if that is the case
        // so we can restore the display to match
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        // Save the track info dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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


        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the now playing status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only a phone type of NONE counts as no telephony; a device with no telephony manager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // It's Wifi-Only
            return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Before Android 6.0 no separate write-settings access exists, so this is true.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * With a menu item present the progress layout becomes its action view; without one the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean need_to_start_spinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            need_to_start_spinner = false;
        }
        startProgressWhenReady = need_to_start_spinner;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    private void updatePlaybackState() {
        // Acts only while the service holds this playlist. The title is fetched only when the
        // title view reference is null, which happens after onStop and playTrack. Removing the
        // updater before posting it keeps a single one-second loop running.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // Despite the variable's name, this is the playback position.
                int duration = audioService.getPosition();
                String time = null;
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                } else {
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action; an id of -1 goes to the
        // superclass.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean refreshList = false;
        switch (item.getGroupId()) {
            // Showing dialog 3 makes onPrepareDialog start the fetch for the stored item.
            case TRACK_INFO_MENU: {
                // Get information on the selected track
                if (playlist != null) {
                    AudioItem item_track_info = playlist.getItem(track);
                    if (item_track_info != null) {
                        pendingTrackInfoItem = item_track_info;
                        showDialog(3);
                    }
                }
                break;
            }
            // With write-settings access the chain starts at the storage step; without it at the
            // system settings page.
            case RINGTONE_MENU: {
                // Set the selected track as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, track);
                    } else {
                        requestWriteSettingsAndSetSound(1, track);
                    }
                }
                break;
            }
            case NOTIFICATION_MENU: {
                // Set the selected track as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, track);
                    } else {
                        requestWriteSettingsAndSetSound(2, track);
                    }
                }
                break;
            }
            case ALARM_MENU: {
                // Set the selected track as alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, track);
                    } else {
                        requestWriteSettingsAndSetSound(3, track);
                    }
                }
                break;
            }
            // Shares the selected track's text, or the station name when the track yields none.
            case SHARE_MENU:
                // Share the selected track
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item_selected = playlist.getItem(track);
                        if (item_selected != null) {
                            String playingText = getNowPlayingText(item_selected);
                            if (playingText.length() == 0) {
                                // Default playingText to app name if not playing anything
                                String appName = AppUtils.getStationName(this, themeColor);
                                playingText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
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
            // Downloads the track and plays it when ready. The play PendingIntent names the track,
            // playlist id, manager prefix and title, and carries a pending load intent so the
            // playlist file can be loaded first. Two separate request codes from
            // RequestCodes.next() keep the two PendingIntents from being merged by the platform. A
            // bound cache service is called directly; otherwise a DOWNLOAD intent carries the same
            // data.
            case DOWNLOAD_AND_PLAY_MENU: {
                // Download the file into the cache and play it when done
                if (playlist != null) {
                    AudioItem item_to_cache = playlist.getItem(track);
                    if (item_to_cache != null && item_to_cache.isDownloadable() && !item_to_cache.source.isLiveStream()) {
                        int request_code = RequestCodes.next();
                        String title = item_to_cache.title;
                        Intent play_intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY",
                                null, this, AudioService.class);
                        play_intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", track);
                        play_intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            play_intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        play_intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248774_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play_intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TITLE", title);
                        }
                        Intent load_intent = Radio248774_PlaylistManager.createLoadIntent(this, "Radio248774_playlist.json");
                        play_intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load_intent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplay_intent = PendingIntent.getService(this, request_code, play_intent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplay_intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item_to_cache.uri, false, true, autoplay_intent);
                            } else {
                                intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item_to_cache.uri);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", true);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT", autoplay_intent);
                                startService(intent);
                            }
                            getEventPrefix();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_MENU: {
                // Download the file into the cache
                if (playlist != null) {
                    AudioItem item_to_cache = playlist.getItem(track);
                    // Only downloadable tracks that are not live streams are downloaded; others
                    // are ignored without a message.
                    if (item_to_cache != null && item_to_cache.isDownloadable() && !item_to_cache.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item_to_cache.uri);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item_to_cache.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case CANCEL_DOWNLOAD_MENU: {
                // Cancels the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item_to_cancel = playlist.getItem(track);
                    if (item_to_cancel != null) {
                        audioCacheService.cancelDownload(item_to_cancel.uri);
                    }
                }
                break;
            }
            case PLAY_MENU:
            case RESUME_MENU:
                // Start playing audio for the selected track
                playTrack(track);

                getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is on in this screen's playlist;
            // any other track is ignored.
            case PAUSE_MENU: {
                // Pauses playback of this track, if it is playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Radio248774.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case STOP_MENU: {
                // Stop playback for this track, if it is playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Radio248774.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track of a playlist the service is playing, playback also seeks to
            // 0; the stored progress is reset in the cache when the cache service is bound. The
            // list is redrawn only when something was reset.
            case CLEAR_PROGRESS_MENU: {
                // Reset the bookmark to the beginning of the file
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(track), 0);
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
            // Deletion goes to the bound cache service, or as a DELETE intent when it is not
            // bound.
            case DELETE_FROM_CACHE_MENU: {
                // Delete the file from the cache directory
                if (playlist != null) {
                    AudioItem item_to_uncache = playlist.getItem(track);
                    if (item_to_uncache != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", item_to_uncache.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(item_to_uncache.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248774_activity_title);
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Compares by id, not by instance, and is true even when the service is stopped, as long as it
     * holds this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Ignore this call if the playlist has changed
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audio = playlist.getItem(track);
            if (audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(TRACK_INFO_MENU, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows track details and dialog 3 the progress while they are fetched. Confirming or
     * cancelling dialog 2 clears showingTrackInfo; cancelling dialog 3 cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Open the track information dialog holder
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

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
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                // Pass the dialog ID to the parent
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section, with its heading and line, is shown only when its text is
                // non-empty, so empty fields leave no blank headings.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistUnderlineView != null) {
                            artistUnderlineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistUnderlineView != null) {
                            artistUnderlineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (albumUnderline != null) {
                            albumUnderline.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (albumUnderline != null) {
                            albumUnderline.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (yearUnderline != null) {
                            yearUnderline.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (yearUnderline != null) {
                            yearUnderline.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setText(trackInfoShoutcast);
                            shoutCastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (shoutcastUnderline != null) {
                            shoutcastUnderline.setVisibility(View.GONE);
                        }
                        if (shoutCastTextView != null) {
                            shoutCastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // text has its height; a scroll made earlier would be clamped.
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
                    } else {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                        if (descriptionUnderline != null) {
                            descriptionUnderline.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Chooses the fetch by source: a live stream asks its server, a bundled asset has
                // its tags read, and anything else is read from its uri. Each started task keeps
                // the item pending until its callback arrives.
                final AudioItem item_for_track_info = pendingTrackInfoItem;
                if (item_for_track_info != null) {
                    if (item_for_track_info.source.isLiveStream()) {
                        // Ask the stream server for its details unless that failed before
                        if (isNewHtml(item_for_track_info.uri)) {
                            // Live streams query the stream server unless this uri is the one
                            // recorded in lastErrorHtml. In that case the dialog opens with empty
                            // metadata.
                            pendingTrackInfoItem = item_for_track_info;
                            // TrackDownloadCallback later calls showTrackInfo with the server's
                            // statistics.
                            ShoutcastInfoTask info_task = new ShoutcastInfoTask(new TrackDownloadCallback(this, item_for_track_info));
                            trackInfoTask = info_task;
                            info_task.execute(new String[]{item_for_track_info.uri});
                            return;
                        }
                        showTrackInfo(item_for_track_info, TrackMetadata.empty());
                        return;
                    }

                    // This is not streaming media, so read the tags of the audio file
                    pendingTrackInfoItem = item_for_track_info;
                    InfoCallback handler_task_complete = new TrackInfoCallback(this, item_for_track_info);

                    if (item_for_track_info.isAsset()) {
                        AssetInfoTask asset_task = new AssetInfoTask(handler_task_complete);
                        trackInfoTask = asset_task;
                        try {
                            String file_from_name = item_for_track_info.uri;
                            String folder_name = (playlist != null) ? playlist.folder : null;
                            if (folder_name != null && !"".equals(folder_name)) {
                                // With folder "Radio248774/radio_playlist_11" and uri "a.mp3" the
                                // asset opened is "Radio248774/radio_playlist_11/a.mp3"; a null or
                                // empty folder uses the uri alone.
                                file_from_name = folder_name + "/" + file_from_name;
                            }
                            AssetFileDescriptor file_to_analyze = getAssets().openFd(file_from_name);
                            asset_task.execute(new AssetFileDescriptor[]{file_to_analyze});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The fetch never started, so the pending state is cleared and the
                            // details are shown from the item alone.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio248774ShowTrackInfoRunnable(this, item_for_track_info));
                            }
                        }
                        return;
                    }

                    RemoteInfoLoader media_task = new RemoteInfoLoader(handler_task_complete);
                    trackInfoTask = media_task;
                    media_task.execute(new String[]{item_for_track_info.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed again and the user told so.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * A named preferences file for the play order and repeat mode, separate from getPreferences,
     * which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        final String AB = "com.pritafen.japanesemeditationmusic.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(AB, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Order of sources: the saved "PLAYLIST_MODE", then this playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffle_order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_name = prefs.getString("PLAYLIST_MODE", null);
            if (mode_name != null) {
                shuffle_order = Playlist.ShuffleMode.valueOf(mode_name);
            }
        }
        if (shuffle_order == null) {
            if (playlist != null) {
                shuffle_order = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_order = audioService.getShuffleMode();
            } else {
                shuffle_order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_order;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are handed to the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio248774));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // The same rule as on connection: play when the service is stopped, or paused on
                // another playlist. The && binds tighter than ||, so stopped alone is enough.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrackIndex);
                }
                // The track index is consumed even when nothing was played.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences, 0 when missing.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // We store the top item index
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListState() {
        // We store the top item index
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is stored
            // as 0.
            int scroll_pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scroll_pos == -1) {
                scroll_pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scroll_pos);
                    if (playlist != null) {
                        // Save the playlist state so we can recover it when relaunching
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and then save it. The
     * expander here gets no tracks; its built playlist only carries name, id and modes to the
     * manager through the static loaded playlist, which must be set before the service starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248774_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio248774/radio_playlist_11";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio248774_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248774_track_files);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248774_track_titles);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248774_track_descriptions);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248774_track_types);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                "Radio248774_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED branch does not save again.
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static slot, so it is set before the SAVE intent
     * is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.action.SAVE", null,
                this, Radio248774_PlaylistManager.class);
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248774_playlist.json");
        Radio248774_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the results of load, save and expand requests sent to Radio248774_PlaylistManager.
     * The playlist itself is passed through the manager's static current playlist, not through the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service exists and
                // either holds no playlist or holds one with this screen's id. A service busy with
                // another screen's playlist gives false and is left alone here.
                boolean need_to_bind = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_order = getPlaylistOrder();

                Playlist new_playlist = Radio248774_PlaylistManager.getLoadedPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    // A loaded playlist always starts with repeat OFF and with the shuffle mode
                    // from getPlaylistOrder.
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_order;

                    // Keep the service's current track
                    mergePlaylistState(playlist);

                    refreshPlaylistView();

                    // Saves the loaded playlist back to the file right away.
                    savePlaylist();

                    if (need_to_bind) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();

                    // If playback is paused, blink the current time
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file: the playlist is built from the resources instead.
                expandPlaylist();
            } else if ("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean need_to_bind = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_order = getPlaylistOrder();

                Playlist new_playlist = Radio248774_PlaylistManager.getLoadedPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_order;

                    // Keep the service's current track
                    mergePlaylistState(playlist);

                    refreshPlaylistView();

                    if (need_to_bind) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.pritafen.japanesemeditationmusic.Radio248774.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_message = intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");
                if (status_message != null) {
                    // The status travels by name; only ERROR_EXPANDING stops the spinner. A name
                    // that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_message);
                    switch (status) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the UI to reflect the playback state

            String action = intent.getAction();
            // Broadcasts about another screen's playlist leave this screen unchanged.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action)) {
                String state_text = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.STATE");
                intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of a PlayerState constant; a missing or unknown
                // name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(state_text);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, and the time
                        // restarts at "0:00".
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pause starts the blinking time that Preparing, Playing and Stopped end.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Update the list for the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // Update the position of the seekbar
                    int pos = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    // Update the text with the current timecode
                    int pos = intent.getIntExtra("com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, any other text is
                // blanked instead, unless the title already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Clear the title when stopped
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitleText(title);
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; an error without a message leaves it
                // unchanged.
                String trackTitle = intent.getStringExtra("com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitleText(trackTitle);
                }
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone results arrive here and neither changes the screen.
            if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Brings the cache entries of every track in line with the files on storage and with playback,
     * off the main thread. The radio field must be set before execute, because doInBackground
     * reads the activity's fields through it directly.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio248774 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean have_updates = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Reading cached files needs storage mounted, even read-only; starting queued
                // downloads needs it mounted writable.
                boolean allow_cache_io = NetworkState.isCacheEnabled();
                boolean allow_cache_downloads = NetworkState.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean is_playing_this_playlist
                            = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // For another screen's playlist the comparison item is AudioItem.empty(), so
                    // matching depends only on this playlist's entries.
                    AudioItem current_track = is_playing_this_playlist
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    // Bring the cache states in line with the files and the playback
                    int items = radio.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int position = 0; position < items && !isCancelled(); position++) {
                        AudioItem audio_item = radio.playlist.getItem(position);
                        if (audio_item != null) {
                            String media_uri = audio_item.uri;
                            boolean playing_this_item = audio_item.isSameAs(current_track);
                            if (radio.audioCacheService.containsItem(media_uri)) {
                                CacheItem cache_item = radio.audioCacheService.getCacheItem(media_uri);
                                // A downloaded entry whose file is missing, or cannot be read
                                // right now, is marked as not downloaded.
                                if (cache_item.downloaded) {
                                    if (!(allow_cache_io && radio.cachedFileExists(cache_item.fileName))) {
                                        radio.audioCacheService.setItemDownloaded(media_uri, false);
                                        have_updates = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, or goes back to NONE when it does not.
                                    if (allow_cache_io && radio.cachedFileExists(cache_item.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(media_uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(media_uri, CacheItem.CacheState.NONE);
                                    }
                                    have_updates = true;
                                }
                                // Start a queued download if downloads are allowed
                                CacheItem.CacheState status = cache_item.state;
                                // A queued download starts only when storage is writable and the
                                // track is downloadable and not a live stream.
                                if (allow_cache_downloads && status == CacheItem.CacheState.QUEUED) {
                                    if (audio_item.isDownloadable() && !audio_item.source.isLiveStream()) {
                                        radio.audioCacheService.download(audio_item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!is_playing_this_playlist || !playing_this_item)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not on is turned into STOPPED.
                                    radio.audioCacheService.setItemStatus(media_uri, CacheItem.CacheState.STOPPED);
                                    have_updates = true;
                                }
                            }
                            // The track the service is on is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped service leaves its mark
                            // alone.
                            if (is_playing_this_playlist && playing_this_item) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(media_uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(media_uri, CacheItem.CacheState.PLAYING);
                                    }
                                    have_updates = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(media_uri, CacheItem.CacheState.PAUSED);
                                    have_updates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded files are checked
                    int items = radio.playlist.size();
                    // Without the audio service only the downloaded flags are checked; the
                    // continue statements skip entries that need no change, so they do not count
                    // as updates.
                    for (int position = 0; position < items && !isCancelled(); position++) {
                        AudioItem audio_item = radio.playlist.getItem(position);
                        if (audio_item != null) {
                            String media_uri = audio_item.uri;
                            if (radio.audioCacheService.containsItem(media_uri)) {
                                CacheItem cache_item = radio.audioCacheService.getCacheItem(media_uri);
                                if (cache_item.downloaded) {
                                    if (allow_cache_io && radio.cachedFileExists(cache_item.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemDownloaded(media_uri, false);
                                } else {
                                    if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allow_cache_io && radio.cachedFileExists(cache_item.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(media_uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(media_uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                have_updates = true;
                            }
                        }
                    }
                }
            }
            return have_updates;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and the task was not
            // cancelled.
            Boolean have_updates = (Boolean) result;
            if (!isCancelled() && have_updates && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // Context menu groups
    private final static int RINGTONE_MENU = 1;
    /**
     * Context menu group ids, which onContextItemSelected switches on; the item id carries the
     * track, so a group id names the action alone.
     */
    private final static int NOTIFICATION_MENU = 2;
    private final static int ALARM_MENU = 3;
    private final static int SHARE_MENU = 4;
    private final static int TRACK_INFO_MENU = 6;
    private final static int DOWNLOAD_AND_PLAY_MENU = 11;
    private final static int DOWNLOAD_MENU = 12;
    private final static int CANCEL_DOWNLOAD_MENU = 13;
    private final static int PLAY_MENU = 14;
    private final static int RESUME_MENU = 15;
    private final static int PAUSE_MENU = 16;
    private final static int STOP_MENU = 17;
    private final static int CLEAR_PROGRESS_MENU = 18;
    private final static int DELETE_FROM_CACHE_MENU = 19;
    /**
     * Request code for the system write-settings page; onActivityResult matches it to go on with
     * the set-as-sound chain.
     */
    private final static int SET_RINGTONE_PERMISSIONS_REQUEST_CODE = 50;

}
