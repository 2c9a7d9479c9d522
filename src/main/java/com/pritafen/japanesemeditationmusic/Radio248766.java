/*
 * Shows an audio playlist, drives playback through a bound AudioService, and offers per-track
 * actions: sharing, caching, ringtone setting and a track info dialog. onCreate either builds the
 * playlist directly from resource arrays or asks Radio248766_PlaylistManager to load or expand it,
 * and PlaylistManagerReceiver installs each result in the shared playlist field. onStart binds
 * AudioService and registers three local receivers, which onStop removes again; audioConnection
 * hands the playlist to the service and fires any pending auto-play once both the list and the
 * service exist. Player broadcasts reach AudioServiceReceiver, which updates the title, time, seek
 * bar and play/pause buttons only while the service holds this activity's playlist. Ringtone
 * actions pass through write-settings and storage permission steps before SetRingtoneService is
 * started, and track info opens progress dialog 3, whose fetch ends in info dialog 2.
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

public class Radio248766 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by all instances of the activity; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper =
            new AndromoActivity.ParentChecker();
    /**
     * Background color from onToolbarSwatchReady, painted onto the music_controls section; it
     * stays 0 until a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can store it under "StatusText" and onCreate can show it again.
     * AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. The binder's
     * reference lookup can yield null, so nearly every caller checks this field before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and nulled in onStop; the null check in onStart
     * prevents a second registration while one is active.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * The bound cache service. While it is null, the download and delete menu actions send intents
     * to AudioCacheService instead of calling it directly, and the cancel-download action does
     * nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Receives the results broadcast by SetRingtoneService; registered and removed with the same
     * onStart/onStop pairing as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's loaded, not-loaded, expanded, saved and error broadcasts
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it, and its loop checks for
     * cancellation between playlist items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved with instance state and reapplied
     * after the dialog lays out; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings below are what dialog 2 displays. Each is saved under a
     * "TrackInfo" key so a recreated activity can show the same dialog again with the same
     * content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value in saved
     * state makes onCreate treat track info as being restored, which changes the playlist load age
     * to 0.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * as soon as showTrackInfo runs.
     */
    AudioInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml to avoid fetching stream info again; volatile so a write from
     * another thread is seen by the UI thread. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding through the
     * playlist manager. It then selects loading over direct building in onCreate, saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both a playlist and a service plays track 0 (when
     * allowed) and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, non-null only when refreshNeeded was true as the options menu was
     * built; the refresh spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu starts
     * the spinner when it sees this, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while info dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onCreate uses it to pick a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler. onServiceConnected can replace it with the service's copy
     * and PlaylistManagerReceiver with the manager's result, so other code rereads the field
     * instead of holding a reference.
     */
    private Playlist playlist;
    private AdController cacheOperation;
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and nulled in onStop.
     * progressUpdater and the position broadcast take a different path when it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. It also carries posted progressUpdater runs, which onStop
     * and updateNowPlaying remove.
     */
    private TextView currentTimeView;
    /**
     * Nulled by playTrack and onStop so the next updateNowPlaying sets the title again;
     * setTrackTitle then looks the view up anew.
     */
    private TextView trackTitleView;
    /**
     * The control buttons are found in onCreate after the controls stub is inflated.
     * updatePlayPauseButtons looks them up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate then fills it from AppUtils.getDefaultColor.
     */
    int themeColor = -1;
    /**
     * Context menu group waiting for a permission (1 ringtone, 2 notification, 3 alarm); -1 means
     * none. It doubles as the permission request code, so onRequestPermissionsResult can map the
     * code back to a ringtone type.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending permission request applies to. It is reset to -1 together with
     * pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast already shown
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Both colors start at this fixed value and are overwritten by applyToolbarColors.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set by the connection callbacks and cleared in onStop after unbindService.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. It stops onStart from binding again while a
     * connection is still on its way, and lets onStop unbind a bind that never connected.
     */
    private boolean bindPending = false;
    /**
     * These flags decide which context menu items onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; only sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is shown on the toolbar with an icon; when false, it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the time view; each tick flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread. showTrackInfo and the info
     * fetch error paths post UI work through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It takes precedence over
     * autoPlayPending and is cleared once acted on.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on each connection. It takes the service, refreshes the now-playing area, restarts
        // the time blink if this playlist is paused, reconciles playlists, then handles pending
        // auto-play. If the service already holds a non-empty copy of the same playlist, the
        // activity adopts the service's object. If the service holds nothing, it receives the
        // activity's list. If it holds a different list, neither side changes.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            // The binder holds a reference whose get() can return null, which is why each step
            // below checks audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Shows title, time and play/pause state first, and restarts the one-second progress
            // updates if the service is already playing this list.
            updateNowPlaying();

            // If the service is paused, start the blinker.
            if ( audioService != null && isCurrentPlaylistActive()
                 && audioService.getPlayerState() == AudioService.PlayerState.Paused )
            {
                if ( timeBlinker != null )
                {
                    timeBlinker.start();
                }
            }

            if ( playlist != null && audioService != null )
            {
                Playlist serviceList = audioService.getPlaylist();

                if ( serviceList != null && serviceList.size() != 0 )
                {
                    if ( playlist.isSamePlaylist(serviceList) )
                    {
                        // The playlist is already loaded into the audio service; use the service's copy.

                        playlist = serviceList;

                        // Each hand-over or control call in this class sets player type 3 and
                        // turns auto-start off before acting.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Re-pointing the adapter makes the rows reflect the service's current
                        // index and state instead of the activity's previous object.
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)playlistView.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // The playlist is not loaded in the audio service yet.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play may only interrupt a stopped service or one paused on a different
                // playlist. Example: a service paused on this same list gives false, so a track
                // the user paused is not restarted; a service paused on another list gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
                    !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over generic auto-play. Both flags are cleared even
                // when canAutoPlay is false, and the return skips the track-0 path.
                if ( pendingAutoPlayTrack >= 0 )
                {
                    if ( canAutoPlay )
                    {
                        playTrack(pendingAutoPlayTrack);
                    }

                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Generic auto-play starts from track 0.
                if ( autoPlayPending )
                {
                    if ( canAutoPlay )
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at "audio_cache.dat" first and only then calls mergeAndDelete
        // with this activity's own cache file name, so the merge runs after the current file is
        // chosen.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio248766_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheOperation is dropped together with the binding.
            cacheBound = false;
            cacheOperation = null;
        }
    };

    /**
     * Blinks the elapsed time while playback is paused. BlinkController runs this on its own
     * schedule; the Paused state starts it, and Preparing, Stopped and Playing stop it and then
     * force the view visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                // Applies the flag and then flips it, so consecutive ticks alternate between
                // visible and invisible.
                currentTimeView.setVisibility(
                        timeBlinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar (when present) and in the time text, then reposts
     * itself every 1000 ms while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();

                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Rescheduling only while playing lets the chain end on its own once playback
                    // stops or pauses.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar, only the time text is updated, and the next run is
                    // posted on the time view.
                    int position = audioService.getPosition();

                    if ( position != -1 )
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates the reachability check to the shared parentHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Negative indexes are ignored; otherwise playTrack sets the index and starts the track.
     */
    @Override
    public final void onItemClick(int index)
    {
        if ( index < 0 )
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The analytics title comes from the activity title string; the type is the fixed "Radio"
     * label.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio248766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Each menu item stores its action in the group id and the row position in the item id;
     * onContextItemSelected decodes both. Example: long-pressing row 5 with sharing enabled adds
     * an item with group 4 and id 5. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if ( playlist != null && playlist.isValidIndex(pos) )
        {
            final AudioItem item = playlist.getItem(pos);

            // The track info entry (group 6) appears only for an existing item; a null item gets
            // just the generic header.
            if ( item != null )
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that reports a phone type.
            if ( ringtoneMenuEnabled && isPhoneAvailable() )
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationMenuEnabled )
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmMenuEnabled )
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareMenuEnabled )
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Second step of the ringtone chain. It records the request; if WRITE_EXTERNAL_STORAGE is
     * already granted, it sets the sound at once; otherwise it asks for the permission, first
     * explaining why when Android advises a rationale. The request code equals the context menu
     * group (1 ringtone, 2 notification, 3 alarm), so the permission result can be mapped back to
     * a RingtoneManager type.
     */
    private void requestStoragePermissionThenSet(int requestCode,
                                                 int pos)
    {
        // Stored before any dialog so the asynchronous callbacks and onRequestPermissionsResult
        // can find the request again.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = pos;

        if ( ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
             != PackageManager.PERMISSION_GRANTED )
        {
            // Android advises a rationale after the user has denied the permission before without
            // choosing not to be asked again.
            if ( ActivityCompat
                         .shouldShowRequestPermissionRationale(
                                 this,
                                 Manifest
                                         .permission
                                         .WRITE_EXTERNAL_STORAGE) )
            {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface
                                .OnClickListener()
                        {
                            @Override
                            public final void
                            onClick(DialogInterface dialog, int which)
                            {
                                // showConfirmDialog wires this listener to both buttons, so any
                                // button other than positive drops the pending request.
                                switch ( which )
                                {
                                    case DialogInterface
                                            .BUTTON_POSITIVE:
                                    {
                                        // The result is received in onRequestPermissionsResult(...).

                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio248766.this,
                                                        new String[]{
                                                                Manifest
                                                                        .permission
                                                                        .WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);

                                        break;
                                    }
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface
                                .OnCancelListener()
                        {
                            @Override
                            public final void
                            onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale, the system prompt is requested directly, with the group as
                // the request code.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]
                                        {
                                                Manifest
                                                        .permission
                                                        .WRITE_EXTERNAL_STORAGE
                                        },
                                requestCode);
            }
        }
        else
        {
            // The permission is already held. The code picks the RingtoneManager type and
            // setAsRingtone runs synchronously; unknown codes do nothing.
            switch ( requestCode )
            {
                case 1:
                {
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);

                    break;
                }
                case 2:
                {
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }
                case 3:
                {
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);

                    break;
                }
                default:
                {
                    break;
                }
            }

            // Cleared here because no permission callback follows on this path.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the ringtone chain when the app can't write system settings. After the user
     * confirms, the system's write-settings screen opens for this package with request code 50,
     * and onActivityResult resumes the chain. Declining or cancelling drops the pending request.
     */
    private void requestSettingsPermission(int requestCode,
                                           int pos)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface
                        .OnClickListener()
                {
                    @Override
                    public final void
                    onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface
                                    .BUTTON_POSITIVE:
                            {
                                // Let the user grant the write settings permission.

                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The "package:" URI makes the settings screen show this app's own
                                // toggle.
                                intent.setData(Uri
                                        .parse(
                                                "package:com.pritafen.japanesemeditationmusic"));

                                // Request code 50 is what onActivityResult matches to resume the
                                // chain.
                                startActivityForResult(intent, 50);

                                break;
                            }
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface
                        .OnCancelListener()
                {
                    @Override
                    public final void
                    onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Resumes the ringtone chain when the write-settings screen returns. If the permission is now
     * held and a request is pending, the storage step runs with the stored group and position;
     * otherwise the request is dropped. Example: "Set as alarm" on row 2 without the permission
     * calls requestSettingsPermission(3, 2); granting it leads here to
     * requestStoragePermissionThenSet(3, 2) and finally to setAsRingtone(2, TYPE_ALARM).
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                // User granted the permission.

                if ( pendingPermissionRequest != -1
                     && pendingTrackIndex != -1 )
                {
                    requestStoragePermissionThenSet(
                            pendingPermissionRequest,
                            pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1, 2 and 3 back to the ringtone, notification and alarm types, and sets
     * the sound when the first grant result is granted; an empty result array counts as denied.
     * Other codes go to the base class. The pending request is cleared for every code.
     */
    @Override
    public void
    onRequestPermissionsResult(int requestCode,
                               String[] permissions,
                               int[] grantResults)
    {
        switch ( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                if ( grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if ( grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The item id carries the row position and the group id the action. Groups 1 to 3 run the
     * ringtone permission chain, 4 shares, and 6 opens track info. Groups 11 to 19 cover download
     * with auto-play, plain download, cancel, play, pause, stop, progress reset and cached-file
     * deletion. A matched group returns true even when its checks leave nothing to do; unknown
     * groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();

        if ( pos != -1 )
        {
            switch ( item.getGroupId() )
            {
                case 1:
                {
                    // The enabled flag is checked again because the selection arrives separately
                    // from building the menu.
                    if ( !ringtoneMenuEnabled )
                    {
                        break;
                    }

                    // Write-settings permission is needed before storage. Below API 23,
                    // canWriteSettings returns true, so that step is skipped.
                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionThenSet(
                                1,
                                pos);
                    }
                    else
                    {
                        requestSettingsPermission(
                                1,
                                pos);
                    }

                    break;
                }
                case 2:
                {
                    if ( !notificationMenuEnabled )
                    {
                        break;
                    }

                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionThenSet(
                                2,
                                pos);
                    }
                    else
                    {
                        requestSettingsPermission(
                                2,
                                pos);
                    }

                    break;
                }
                case 3:
                {
                    if ( !alarmMenuEnabled )
                    {
                        break;
                    }

                    if ( canWriteSettings() )
                    {
                        requestStoragePermissionThenSet(
                                3,
                                pos);
                    }
                    else
                    {
                        requestSettingsPermission(
                                3,
                                pos);
                    }

                    break;
                }
                case 4:
                {
                    if ( !shareMenuEnabled )
                    {
                        break;
                    }

                    // A non-zero emptyResId selects an error toast, and a non-null sendIntent
                    // starts sharing; the code below sets at most one of them.
                    int emptyResId = 0;
                    String message = "";
                    Intent sendIntent = null;

                    if ( playlist != null )
                    {
                        final AudioItem currentItem =
                                playlist.getItem(pos);

                        if ( currentItem != null )
                        {
                            message = describeItem(currentItem);

                            // describeItem returns an empty string when the item has neither title
                            // nor URI; the station name is shared instead.
                            if ( message.length() == 0 )
                            {
                                message = getString(
                                        R.string.listening_to,
                                        AppUtils
                                                .getStationName(
                                                        this,
                                                        themeColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent
                                    .setType("text/plain");
                            sendIntent
                                    .putExtra(
                                            Intent.EXTRA_TEXT,
                                            message);
                        }
                        else
                        {
                            emptyResId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        emptyResId = R.string.error_no_playlist;
                    }

                    if ( emptyResId != 0 )
                    {
                        Toast.makeText(
                                this,
                                emptyResId,
                                Toast.LENGTH_LONG).show();
                    }

                    if ( sendIntent != null )
                    {
                        startActivity(sendIntent);
                    }

                    break;
                }
                // Download with auto-play, for a downloadable item that is not a live stream. A
                // PendingIntent is built that asks AudioService to play this row. It carries the
                // player type, playlist id, the manager's action prefix, the title, and a nested
                // PendingIntent that reloads "Radio248766_playlist.json". It goes to the bound
                // cache service, or inside a DOWNLOAD intent to AudioCacheService when none is
                // bound.
                case 11:
                {
                    if ( playlist != null )
                    {
                        final AudioItem currentItem =
                                playlist.getItem(pos);

                        if ( currentItem != null
                                && currentItem
                                .isDownloadable()
                                && !currentItem
                                .source
                                .isLiveStream() )
                        {
                            // Create a pending intent that the cache service can use to trigger auto-play.

                            int requestCode =
                                    RequestCodes.next();
                            Context context =
                                    this;
                            Playlist currentPlaylist =
                                    playlist;
                            String title =
                                    currentItem.title;

                            Intent autoPlayIntent =
                                    new Intent("com.pritafen.japanesemeditationmusic.audio.action.PLAY", null, context, AudioService.class);

                            autoPlayIntent
                                    .putExtra(
                                            "com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX",
                                            pos);
                            autoPlayIntent
                                    .putExtra(
                                            "com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE",
                                            3);

                            if ( currentPlaylist != null )
                            {
                                autoPlayIntent
                                        .putExtra(
                                                "com.pritafen.japanesemeditationmusic.extra.PLAYLIST_ID",
                                                currentPlaylist
                                                        .id);
                            }

                            autoPlayIntent
                                    .putExtra(
                                            "com.pritafen.japanesemeditationmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio248766_PlaylistManager.getActionPrefix());

                            if ( title != null
                                    && !title.isEmpty() )
                            {
                                autoPlayIntent
                                        .putExtra(
                                                "com.pritafen.japanesemeditationmusic.extra.TITLE",
                                                title);
                            }

                            // The manager builds this load intent for the saved playlist file; it
                            // is wrapped as a PendingIntent inside the play intent.
                            Intent loadIntent =
                                    Radio248766_PlaylistManager
                                            .createLoadIntent(
                                                    context,
                                                    "Radio248766_playlist.json");

                            autoPlayIntent
                                    .putExtra(
                                            "com.pritafen.japanesemeditationmusic.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent
                                                    .getService(
                                                            this,
                                                            RequestCodes.next(),
                                                            loadIntent,
                                                            PendingIntent.FLAG_IMMUTABLE));

                            // Each call takes fresh request codes from RequestCodes.next().
                            // PendingIntent matching ignores extras, so without FLAG_UPDATE_CURRENT an old
                            // PendingIntent would otherwise be reused, carrying the previous
                            // track's TRACK_INDEX and TITLE.
                            PendingIntent pendingAutoPlayIntent =
                                    PendingIntent
                                            .getService(
                                                    context,
                                                    requestCode,
                                                    autoPlayIntent,
                                                    PendingIntent.FLAG_IMMUTABLE);

                            // A null PendingIntent ends with an error toast instead of a download.
                            if ( pendingAutoPlayIntent != null )
                            {
                                if ( cacheService != null )
                                {
                                    cacheService
                                            .startDownload(
                                                    currentItem.uri,
                                                    false,
                                                    true,
                                                    pendingAutoPlayIntent);
                                }
                                else
                                {
                                    // Without a bound cache service, the same request travels as
                                    // extras: the source URI, auto-play on, and the play
                                    // PendingIntent.
                                    Intent downloadIntent =
                                            new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent
                                            .putExtra(
                                                    "com.pritafen.japanesemeditationmusic.extra.FROM_URI",
                                                    currentItem.uri);
                                    downloadIntent
                                            .putExtra(
                                                    "com.pritafen.japanesemeditationmusic.extra.AUTOPLAY",
                                                    true);
                                    downloadIntent
                                            .putExtra(
                                                    "com.pritafen.japanesemeditationmusic.extra.AUTOPLAY_INTENT",
                                                    pendingAutoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;
                }
                // Plain download of a downloadable, non-live item, without auto-play. It is a
                // direct call when the cache service is bound, otherwise a DOWNLOAD intent with
                // AUTOPLAY false.
                case 12:
                {
                    if ( playlist != null )
                    {
                        final AudioItem currentItem =
                                playlist.getItem(pos);

                        if ( currentItem != null
                             && currentItem.isDownloadable()
                             && !currentItem.source.isLiveStream() )
                        {
                            if ( cacheService == null )
                            {
                                Intent intent =
                                        new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.download(currentItem.uri);
                            }
                        }
                    }

                    break;
                }
                // Cancelling needs a bound cache service; without one, nothing happens.
                case 13:
                {
                    if ( playlist != null && cacheService != null )
                    {
                        final AudioItem currentItem =
                                playlist.getItem(pos);

                        if ( currentItem != null )
                        {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }

                    break;
                }
                // Both groups play the selected row.
                case 14:
                case 15:
                {
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                // Pause acts only when the service holds this playlist and the selected row is its
                // current index. Example: the service is playing row 3 of this list; choosing
                // pause on row 5 does nothing.
                case 16:
                {
                    if ( audioService != null && playlist != null )
                    {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        boolean isSameList =
                                playlist
                                        .isSamePlaylist(servicePlaylist);
                        boolean isSameTrack =
                                isSameList ? playlist.isCurrentIndex(pos) : false;

                        if ( isSameTrack )
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }
                // Stop follows the same rule as pause: it acts only on the current row of the
                // playlist the service holds.
                case 17:
                {
                    if ( audioService != null && playlist != null )
                    {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        boolean isSameList =
                                playlist
                                        .isSamePlaylist(servicePlaylist);
                        boolean isSameTrack =
                                isSameList ? playlist.isCurrentIndex(pos) : false;

                        if ( isSameTrack )
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }
                // Resets the row's saved playback position. On the current row of the active list,
                // the service also seeks to 0. On any other row, only the cache progress is reset,
                // which needs a bound cache service. The list is redrawn only when something
                // changed.
                case 18:
                {
                    if ( audioService != null && playlist != null )
                    {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        boolean isSameList =
                                playlist
                                        .isSamePlaylist(servicePlaylist);
                        boolean isSameTrack =
                                isSameList ? playlist.isCurrentIndex(pos) : false;
                        boolean changed = false;

                        // Reset the item's playback position, both in the service and in the cache.

                        if ( isSameTrack )
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if ( cacheService != null )
                            {
                                cacheService
                                        .setItemProgress(
                                                playlist
                                                        .getUri(pos),
                                                0);
                            }

                            changed = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService
                                    .setItemProgress(
                                            playlist
                                                    .getUri(pos),
                                            0);

                            changed = true;
                        }

                        if ( changed )
                        {
                            RecyclerView.Adapter adapter =
                                    playlistView.getAdapter();

                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                {
                    if ( playlist != null )
                    {
                        AudioItem currentItem =
                                playlist.getItem(pos);

                        if ( currentItem != null )
                        {
                            if ( cacheService == null )
                            {
                                Intent intent =
                                        new Intent("com.pritafen.japanesemeditationmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pritafen.japanesemeditationmusic.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(currentItem.uri);
                            }
                        }
                    }

                    break;
                }
                // Stores the item and opens progress dialog 3; onPrepareDialog for id 3 then
                // starts the fetch for gettingTrackItem.
                case 6:
                {
                    if ( playlist != null )
                    {
                        AudioItem currentItem =
                                playlist.getItem(pos);

                        if ( currentItem != null )
                        {
                            gettingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in this order: controls stub and buttons, the recycler, the theme color,
     * saved state, the launch intent, the auto-play decision, then the playlist, volume stream,
     * content ad, rotation and toolbar colors. When the manager is not loading, an expandable
     * playlist is requested from it and any other is built here from resources. When the manager
     * is already loading, only the flags and spinner are set, and its broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248766_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if ( stub != null )
        {
            // The stub takes the radio_controls layout, and NO_ID keeps the inflated root's own
            // id. A failed inflation hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if ( stub.inflate() == null )
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub has inflated, so buttons inside the controls layout can be
        // found.
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton == null )
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if ( stopButton != null )
        {
            stopButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that row changes don't alter its own size, so it can skip
        // relayout of itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if ( themeColor == -1 )
        {
            themeColor = AppUtils.getDefaultColor(this);
        }

        // True when the info dialog was showing or an info fetch was in progress at save time. It
        // makes an expandable playlist load with a max age of 0.
        boolean restoringTrackInfo;

        if ( savedInstanceState != null )
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here mirror those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if ( gettingTrackItem != null )
            {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Shows the saved title text again right away.
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if ( intent != null )
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // Auto-play happens only on a fresh start not opened from a notification. Example: a
        // launch from the home screen gives true; a rotation (saved state present) or a
        // notification tap gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not loading, the playlist's kind decides: expandable lists are
        // loaded, others are built here.
        if ( !Radio248766_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248766_track_types,
                    R.array.Radio248766_track_files);

            if ( playlistExpandable )
            {
                refreshNeeded = true;
                // Loaded with a max age of 86400000 ms (one day), or 0 while track info is shown
                // or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the resource arrays and shown
                // at once. They get the saved shuffle mode, repeat off, and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Same name as in expandPlaylist, so playlists built either way are given the same
                // identity.
                expander.name = "Radio248766/radio_playlist_3";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio248766_track_files,
                        R.array.Radio248766_track_titles,
                        R.array.Radio248766_track_descriptions,
                        R.array.Radio248766_track_types);

                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // With the manager already loading, a fresh start computes the expandable flags
            // itself, while a restored start keeps those read from the bundle. The spinner runs
            // only while the manager is expanding.
            if ( savedInstanceState == null )
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio248766_track_types,
                        R.array.Radio248766_track_files);
            }

            if ( Radio248766_PlaylistManager.isExpanding(this) )
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if ( display != null )
        {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's color; onToolbarSwatchReady can apply a swatch color
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info alert built on trackInfoView, and id 3 is the
     * indeterminate progress shown while info is fetched. Their content is filled in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch ( id )
        {
            case 2:
            {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both closing paths clear the flag, so a recreated activity won't
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) creates it anew. If no task is running, the
                        // cancel leaves the state as it is.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then shows or removes the share action. The refresh item is kept
     * only when refreshNeeded, and a spinner requested earlier through progressPending starts now
     * that the item exists. The method finishes through the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if ( showShareAction )
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if ( shareItem != null )
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareItem != null )
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if ( refreshNeeded )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( progressPending )
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles toolbar actions; anything not marked handled falls through to the base class. The
     * shuffle items set the mode but report not handled, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                // Scrolls to the current track when its index is valid; otherwise tells the user
                // there is none.
                if ( playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()) )
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Saves the scroll position before expanding. The new list arrives through
                // PLAYLIST_EXPANDED, and refreshPlaylistView restores the scroll from what was
                // saved here.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat modes need a playlist; without one, the item is passed to the base class.
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // When the service has a track, the share text is its now-playing text wrapped in
            // listening_to (skipped if it equals the no_track text), followed by a space and the
            // item's URI for remote items. Otherwise it is describeItem of the list's current
            // item. If both come out empty, it is listening_to with the station name.
            case R.id.share:
            {
                String message = "";

                if ( audioService != null && audioService.hasTrack() )
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ( nowPlaying != null && nowPlaying.length() > 0
                         && !nowPlaying.equals(getString(R.string.no_track)) )
                    {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        if ( message.length() > 0 )
                        {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                String shareText = message.length() == 0
                                   ? getString(R.string.listening_to, AppUtils.getStationName(this, themeColor))
                                   : message;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop needs the service; the item counts as handled either way.
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * On API 23 and later, the write-settings permission is checked with Settings.System.canWrite;
     * earlier versions report true.
     */
    private boolean canWriteSettings()
    {
        boolean result = false;

        if ( Build.VERSION.SDK_INT >= 23 )
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Builds the share text for one item. Example: title "Rain", album "Calm", year "2001" gives
     * "Rain (Calm, 2001)". A remote item also appends a space and its URI. With no title the URI
     * is used alone, and with neither the result is empty. Otherwise it is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String artistText = "";

        if ( item != null )
        {
            String title = item.title;

            if ( title != null && title.length() > 0 )
            {
                artistText = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example with only an artist "Kai" and a year "1999": "Rain (Kai, 1999)". With no
                // album, artist or year, no parentheses are added.
                if ( hasAlbum || hasArtist || hasYear )
                {
                    artistText += " (";

                    if ( hasAlbum )
                    {
                        artistText += album;

                        if ( hasArtist )
                        {
                            artistText += ", " + artist;
                        }

                        if ( hasYear )
                        {
                            artistText += ", " + year;
                        }
                    }
                    else if ( hasArtist )
                    {
                        artistText += artist;

                        if ( hasYear )
                        {
                            artistText += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        artistText += year;
                    }

                    artistText += ")";
                }

                if ( item.isRemote() )
                {
                    if ( artistText.length() > 0 )
                    {
                        artistText += " ";
                    }

                    artistText += item.uri;
                }
            }
            else if ( item.uri
                    != null
                    && item.uri
                    .length()
                       > 0 )
            {
                artistText = item.uri;
            }
        }

        // Empty text stays empty rather than being wrapped, so callers can pick their own
        // fallback.
        return artistText.length() > 0 ? getString(R.string.listening_to, artistText) : artistText;
    }

    /**
     * Asks Radio248766_PlaylistManager to load "Radio248766_playlist.json", passing the max age in
     * milliseconds. Its answers arrive at PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilli)
    {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.action.LOAD",
                null, this, Radio248766_PlaylistManager.class);

        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME", "Radio248766_playlist.json");
        intent.putExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(intent);
    }

    /**
     * For id 2, fills the info view from the track fields. Each of artist, album, year, stream
     * info and description shows or hides its heading, divider line and text together, depending
     * on whether its text is empty. For id 3, starts the fetch for gettingTrackItem: a live stream
     * uses ShoutcastInfoTask unless isNewHtml rejects its URI, an asset uses AssetInfoTask on a
     * file descriptor, and anything else uses RemoteInfoLoader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if ( id == 2 )
        {
            // The fields are applied only while the dialog is meant to be shown and its view
            // exists.
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if ( titleView != null )
                {
                    // An empty title shows the track_has_no_title text.
                    String str = trackTitle;

                    if ( str != null && str.length() > 0 )
                    {
                        titleView.setText(str);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading1 = trackInfoView.findViewById(R.id.artist_heading);
                View line1 = trackInfoView.findViewById(R.id.artist_line);
                TextView text1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                String str = trackArtist;

                if ( str != null && str.length() > 0 )
                {
                    if ( heading1 != null )
                    {
                        heading1.setVisibility(View.VISIBLE);
                    }
                    if ( line1 != null )
                    {
                        line1.setVisibility(View.VISIBLE);
                    }
                    if ( text1 != null )
                    {
                        text1.setText(str);
                        text1.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( heading1 != null )
                    {
                        heading1.setVisibility(View.GONE);
                    }
                    if ( line1 != null )
                    {
                        line1.setVisibility(View.GONE);
                    }
                    if ( text1 != null )
                    {
                        text1.setVisibility(View.GONE);
                    }
                }

                View heading2 = trackInfoView.findViewById(R.id.album_heading);
                View line2 = trackInfoView.findViewById(R.id.album_line);
                TextView text2 = (TextView)trackInfoView.findViewById(R.id.album_text);

                str = trackAlbum;

                if ( str != null && str.length() > 0 )
                {
                    if ( heading2 != null )
                    {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if ( line2 != null )
                    {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if ( text2 != null )
                    {
                        text2.setText(str);
                        text2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( heading2 != null )
                    {
                        heading2.setVisibility(View.GONE);
                    }
                    if ( line2 != null )
                    {
                        line2.setVisibility(View.GONE);
                    }
                    if ( text2 != null )
                    {
                        text2.setVisibility(View.GONE);
                    }
                }

                View heading5 = trackInfoView.findViewById(R.id.year_heading);
                View line5 = trackInfoView.findViewById(R.id.year_line);
                TextView text5 = (TextView)trackInfoView.findViewById(R.id.year_text);

                str = trackYear;

                if ( str != null && str.length() > 0 )
                {
                    if ( heading5 != null )
                    {
                        heading5.setVisibility(View.VISIBLE);
                    }
                    if ( line5 != null )
                    {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if ( text5 != null )
                    {
                        text5.setText(str);
                        text5.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( heading5 != null )
                    {
                        heading5.setVisibility(View.GONE);
                    }
                    if ( line5 != null )
                    {
                        line5.setVisibility(View.GONE);
                    }
                    if ( text5 != null )
                    {
                        text5.setVisibility(View.GONE);
                    }
                }

                View heading3 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line3 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text3 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                str = trackShoutcast;

                if ( str != null && str.length() > 0 )
                {
                    if ( heading3 != null )
                    {
                        heading3.setVisibility(View.VISIBLE);
                    }
                    if ( line3 != null )
                    {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if ( text3 != null )
                    {
                        text3.setText(str);
                        text3.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( heading3 != null )
                    {
                        heading3.setVisibility(View.GONE);
                    }
                    if ( line3 != null )
                    {
                        line3.setVisibility(View.GONE);
                    }
                    if ( text3 != null )
                    {
                        text3.setVisibility(View.GONE);
                    }
                }

                View heading4 = trackInfoView.findViewById(R.id.description_heading);
                View line4 = trackInfoView.findViewById(R.id.description_line);
                TextView text4 = (TextView)trackInfoView.findViewById(R.id.description_text);

                str = trackDescription;

                if ( str != null && str.length() > 0 )
                {
                    if ( heading4 != null )
                    {
                        heading4.setVisibility(View.VISIBLE);
                    }
                    if ( line4 != null )
                    {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if ( text4 != null )
                    {
                        text4.setText(str);
                        text4.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text. ScrollView clamps scrollTo to the current content height, so
                        // scrolling earlier could lose the offset.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if ( scrollView != null )
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView
                                            .scrollTo(
                                                    0,
                                                    trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( heading4 != null )
                    {
                        heading4.setVisibility(View.GONE);
                    }
                    if ( line4 != null )
                    {
                        line4.setVisibility(View.GONE);
                    }
                    if ( text4 != null )
                    {
                        text4.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            final AudioItem currentItem = gettingTrackItem;

            if ( currentItem != null )
            {
                if ( currentItem.source.isLiveStream() )
                {
                    // A URI equal to lastBadHtml is not fetched again.
                    if ( isNewHtml(currentItem.uri) )
                    {
                        gettingTrackItem = currentItem;

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio248766StreamInfoListener(this, currentItem));

                        trackInfoTask = task;

                        task.execute(new String[]{currentItem.uri});
                        return;
                    }

                    // This stream already failed; show what is known without retrying.
                    showTrackInfo(currentItem, TrackMetadata.empty());
                    return;
                }

                gettingTrackItem = currentItem;

                InfoCallback callback = new Radio248766TrackInfoCallback(this, currentItem);

                // Assets are read from the app package, and every other item goes through
                // RemoteInfoLoader.
                if ( currentItem.isAsset() )
                {
                    AssetInfoTask task = new AssetInfoTask(callback);

                    trackInfoTask = task;
                    try
                    {
                        String assetFilename = currentItem.uri;
                        // The asset path is "folder/file" when the playlist has a non-empty
                        // folder, otherwise the bare URI. Example: folder "music" and URI "a.mp3"
                        // give "music/a.mp3".
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                           ? assetFolder + "/" + assetFilename
                                           : assetFilename;

                        // openFd throws IOException when the asset is missing or can't be opened
                        // as a descriptor. The catch clears the fetch state and posts
                        // Radio248766ShowTrackInfoRunnable instead.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch ( IOException exc )
                    {
                        exc.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if ( uiHandler != null )
                        {
                            uiHandler
                                    .post(new Radio248766ShowTrackInfoRunnable(this, currentItem));
                        }
                        return;
                    }
                }

                RemoteInfoLoader task = new RemoteInfoLoader(callback);

                trackInfoTask = task;

                // Other items are fetched by URI through RemoteInfoLoader with the same callback.
                task.execute(new String[]{currentItem.uri});
                return;
            }

            // Without an item, an error runnable is posted instead of a fetch.
            if ( uiHandler != null )
            {
                uiHandler
                        .post(new Radio248766TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Ends an info fetch. It clears the fetch state at once, then on the UI thread removes
     * progress dialog 3, builds the texts and opens dialog 2. Metadata is used only when it is
     * non-null and not the TrackMetadata.empty() instance, compared by reference. Example: item
     * "Station A" with song "Song B" gets the title "Station A", a blank line, then "Song B". The
     * stream text lists online status, current and unique listeners, peak, maximum and bitrate,
     * one per line.
     */
    void showTrackInfo(final AudioItem mediaItem,
                               final TrackMetadata metadata)
    {
        gettingTrackItem = null;
        trackInfoTask = null;

        if ( uiHandler != null )
        {
            uiHandler
                    .post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);

                                    String title = "";
                                    String alias = "";
                                    String nl = System.getProperty("line.separator");

                                    if ( metadata != null
                                            && metadata
                                            != TrackMetadata
                                            .empty() )
                                    {
                                        if ( metadata
                                                .getSongTitle()
                                                .length()
                                             > 0 )
                                        {
                                            title = mediaItem.title
                                                    + nl
                                                    + nl
                                                    + metadata.getSongTitle();
                                        }
                                        else
                                        {
                                            title = mediaItem.title;
                                        }

                                        alias = getString(
                                                metadata.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                                + nl
                                                + getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners)
                                                + nl
                                                + getString(
                                                R.string.metadata_peak_listeners,
                                                metadata.peakListeners)
                                                + nl
                                                + getString(
                                                R.string.metadata_max_listeners,
                                                metadata.maxListeners)
                                                + nl
                                                + getString(
                                                R.string.metadata_bitrate,
                                                metadata.bitrate);
                                    }
                                    else
                                    {
                                        title = mediaItem.title;
                                    }

                                    // Artist, album and year are blanked, so onPrepareDialog hides
                                    // their sections; the description comes from the playlist
                                    // item.
                                    trackTitle = title;
                                    trackShoutcast = alias;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackDescription = mediaItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);

                                    isNewHtml(mediaItem.uri);
                                }
                            });
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, and stores its name under
     * "REPEAT_MODE" with a synchronous commit. A non-empty hint is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String hint)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode(mode);
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( hint != null && hint.length() > 0 )
        {
            showToast(hint);
        }
    }

    /**
     * Records the text before touching the view, so it can be saved even when no title view is
     * present.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, which may be the
     * same object. It stores the mode under "PLAYLIST_MODE", where getPlaylistMode reads it back,
     * and shows a non-empty hint as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String hint)
    {
        if ( playlist != null )
        {
            playlist
                    .shuffleMode = mode;
        }

        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if ( servicePlaylist != null )
        {
            servicePlaylist
                    .shuffleMode = mode;
        }

        SharedPreferences preferences =
                getAudioPreferences();

        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();

            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if ( hint != null && hint.length() > 0 )
        {
            showToast(hint);
        }
    }

    /**
     * Handles transport and indicator taps. Play hands the activity's list to the service and
     * sends PLAY with the current index (0 without a list). Previous and next go to the service
     * only while it holds this list; otherwise they move the local index and redraw. Shuffle
     * toggles between sequential and shuffle, and repeat cycles through OFF, ONE_TRACK and
     * ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            int id = view.getId();

            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    // The service gets the activity's list before PLAY, so the index refers to
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if ( id == R.id.prev )
            {
                if ( isCurrentPlaylistActive() )
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if ( playlist != null )
                {
                    // Only the local index changes; nothing is played.
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next )
            {
                if ( isCurrentPlaylistActive() )
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if ( playlist != null )
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                if ( getPlaylistMode()
                     == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Example: with repeat OFF, a tap selects ONE_TRACK, the next ALL_TRACKS, and a
                // third returns to OFF. Without a playlist, the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch ( mode )
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * True when the service is bound, the activity has a list, and the service holds the same
     * playlist. Receivers and controls use it to tell whether the player's state belongs to this
     * screen.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Replaces the refresh item with the refresh_progress layout; without the item, the request is
     * remembered in progressPending.
     */
    private void startRefreshSpinner()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            // The menu isn't ready yet; start the spinner once it is.
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered request.
     */
    private void stopRefreshSpinner()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        progressPending = false;
    }

    /**
     * Refreshes the now-playing area, but only while the service holds this list. Without a track
     * it shows "0:00". Otherwise it sets the title (when the title view was dropped) and the
     * formatted position, and while playing starts a new one-second progress chain after removing
     * any queued run. The play/pause buttons follow the service's playing state.
     */
    private void updateNowPlaying()
    {
        if ( audioService != null && isCurrentPlaylistActive() )
        {
            if ( !audioService
                    .hasTrack() )
            {
                setTimeText("0:00");
            }
            else
            {
                if ( trackTitleView == null )
                {
                    setTrackTitle(
                            audioService
                                    .getNowPlayingText());
                }

                int position = audioService.getPosition();
                String currentTime =
                        position != -1 ? TimeFormatter.format(position) : "0:00";

                setTimeText(currentTime);

                if ( audioService.isPlaying() && currentTimeView
                                                 != null )
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView
                            .postDelayed(
                                    progressUpdater,
                                    1000L);
                }
            }

            updatePlayPauseButtons(
                    audioService.isPlaying());
        }
    }

    /**
     * Shows pause only while this screen's playlist is playing; in every other case, play is shown
     * and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if ( playing && isCurrentPlaylistActive() )
        {
            if ( playButton == null )
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if ( playButton != null )
            {
                playButton.setVisibility(View.GONE);
            }
            if ( pauseButton == null )
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if ( pauseButton != null )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if ( playButton == null )
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if ( playButton != null )
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if ( pauseButton == null )
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if ( pauseButton != null )
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the label of a RingtoneManager type for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int labelResId = 0;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                labelResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: "
                                                   + String.valueOf(type));
            }
        }

        String labelString = getString(labelResId);

        return labelString;
    }

    /**
     * Last step of the ringtone chain. It checks, in order: external storage mounted, a playlist,
     * a valid item, not a live stream, and a phone for the ringtone type. When all pass, it starts
     * SetRingtoneService with the item, the playlist folder and the type; each failed check shows
     * its own toast.
     */
    private void setAsRingtone(int pos,
                               int type)
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if ( item != null )
                {
                    if ( !item
                            .source
                            .isLiveStream() )
                    {
                        if ( isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE )
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent
                                    .putExtra(
                                            "com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_ITEM",
                                            item);
                            setRingtoneIntent
                                    .putExtra(
                                            "com.pritafen.japanesemeditationmusic.SetRingtoneService.AUDIO_FOLDER",
                                            playlist
                                                    .folder);
                            setRingtoneIntent
                                    .putExtra(
                                            "com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the SAVE request
     * for "Radio248766_playlist.json", so it is in place when the manager handles the request.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.action.SAVE",
                        null, this, Radio248766_PlaylistManager.class);

        intent
                .putExtra(
                        "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                        "Radio248766_playlist.json");
        Radio248766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a full expansion. A template playlist with the same name and id, automatic expansion,
     * the saved shuffle mode and repeat off is published as the manager's current playlist. The
     * intent carries the resource array ids, the file name and a save-after flag. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio248766_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander
                .name = "Radio248766/radio_playlist_3";
        expander
                .expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander
                .shuffleMode = getPlaylistMode();
        expander
                .repeatMode = Playlist.RepeatMode.OFF;
        expander
                .id = getClass().getName();

        Radio248766_PlaylistManager.setCurrentPlaylist(expander.build());

        intent
                .putExtra(
                        "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio248766_track_files);
        intent
                .putExtra(
                        "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio248766_track_titles);
        intent
                .putExtra(
                        "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio248766_track_descriptions);
        intent
                .putExtra(
                        "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio248766_track_types);
        intent
                .putExtra(
                        "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.FILENAME",
                        "Radio248766_playlist.json");
        intent
                .putExtra(
                        "com.pritafen.japanesemeditationmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the playlist into the recycler, creating the adapter the first time and swapping the
     * list afterwards. It then restores the saved scroll position and runs pending auto-play with
     * the same rule as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if ( playlistView == null )
        {
            return;
        }

        if ( playlistView
                     .getAdapter()
             == null )
        {
            playlistView
                    .setAdapter(
                            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248766));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)playlistView.getAdapter();

            if ( adapter != null )
            {
                adapter
                        .setPlaylist(
                                playlist);
            }
        }

        restoreScrollPosition();

        if ( playlist != null && audioService != null )
        {
            if ( pendingAutoPlayTrack >= 0 )
            {
                boolean isSameList =
                        playlist
                                .isSamePlaylist(audioService.getPlaylist());

                // && binds before ||: play when the service is stopped, or when it is paused on
                // another list.
                if ( audioService.isStopped() || audioService.isPaused() && !isSameList )
                {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else
            {
                // Without any pending auto-play, nothing more is done.
                if ( !autoPlayPending )
                {
                    return;
                }

                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if ( audioService.isStopped() || audioService.isPaused() && !isSameList )
                {
                    playTrack(0);
                }
            }

            // Reached after either branch, so a pending track index also clears generic auto-play.
            autoPlayPending = false;
        }
    }

    /**
     * Mode 0 opens a private preferences file; this class stores the shuffle and repeat modes in
     * it.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(
                "com.pritafen.japanesemeditationmusic.AudioActivity",
                0);
    }

    /**
     * True when the device reports a phone type other than none, or when no telephony manager is
     * available.
     */
    private boolean isPhoneAvailable()
    {
        boolean available = false;
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if ( telephony != null )
        {
            int phoneType = telephony.getPhoneType();

            if ( phoneType != TelephonyManager.PHONE_TYPE_NONE )
            {
                available = true;
            }
        }
        else
        {
            // Without a telephony manager the phone type can't be checked; assume a phone.
            available = true;
        }

        return available;
    }

    /**
     * Takes the shuffle mode from "PLAYLIST_MODE" first, then the current playlist, then the
     * service, and falls back to SEQUENTIAL. A stored name with no matching constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private static Playlist.RepeatMode RepeatMode_OFF()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Installs playlists published by Radio248766_PlaylistManager. LOADED and EXPANDED both copy
     * the manager's list into the activity with repeat off and the saved shuffle mode, align it
     * with the service, and show it. They hand it to the service when the service held no list or
     * the old one. LOADED also saves it and refreshes the now-playing area; EXPANDED stops the
     * spinner. NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_LOADED"
                         .equals(action) )
            {
                // Computed before the field is replaced, because it compares the service's list
                // with the old playlist.
                boolean isServiceActive =
                        audioService != null
                        && (
                                audioService.getPlaylist()
                                == null
                                || audioService.getPlaylist()
                                .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                // This local variable shadows the field; Radio248766.this.playlist names the
                // field.
                Playlist playlist =
                        Radio248766_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null )
                {
                    Radio248766.this.playlist = playlist;
                    Radio248766.this.playlist
                            .repeatMode =
                            repeatMode;
                    Radio248766.this.playlist
                            .shuffleMode =
                            shuffleMode;

                    // Aligns the new list with the service's current track and state before it is
                    // shown.
                    similarizePlaylist(
                            Radio248766.this.playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if ( isServiceActive )
                    {
                        audioService.setPlaylist(
                                Radio248766.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restarts the time blink when the service is paused on this list.
                    if ( audioService != null && isCurrentPlaylistActive()
                         && audioService.getPlayerState() == AudioService.PlayerState.Paused )
                    {
                        if ( timeBlinker != null )
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ( "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                              .equals(action) )
            {
                // With no saved list to load, the playlist is expanded from resources.
                expandPlaylist();
            }
            else if ( "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                              .equals(action) )
            {
                boolean isServiceActive =
                        audioService != null
                        && (
                                audioService.getPlaylist()
                                == null
                                || audioService.getPlaylist()
                                .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                Playlist playlist =
                        Radio248766_PlaylistManager.getCurrentPlaylist();

                if ( playlist != null )
                {
                    Radio248766.this.playlist = playlist;
                    Radio248766.this.playlist
                            .repeatMode =
                            repeatMode;
                    Radio248766.this.playlist
                            .shuffleMode =
                            shuffleMode;

                    similarizePlaylist(
                            Radio248766.this.playlist);

                    refreshPlaylistView();

                    if ( isServiceActive )
                    {
                        audioService.setPlaylist(
                                Radio248766.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ( "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_SAVED"
                              .equals(action) )
            {
            }
            else if ( "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.ERROR"
                              .equals(action) )
            {
                String statusString =
                        intent.getStringExtra("com.pritafen.japanesemeditationmusic.PlaylistManager.extra.STATUS");

                if ( statusString != null )
                {
                    // The status string names a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state.
     */
    private boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the first fully visible row under "listIndex" (0 when there is none, for example with
     * an empty list). It also stores the playlist's player state and current index, all in the
     * activity's own preferences.
     */
    private void saveListState()
    {
        if ( layoutManager != null )
        {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( position == RecyclerView.NO_POSITION )
            {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();

                if ( editor != null )
                {
                    editor.putInt("listIndex", position);

                    if ( playlist != null )
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(0);

        if ( preferences != null )
        {
            int position = preferences.getInt("listIndex", 0);

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void similarizePlaylist(Playlist newPlaylist)
    {
        // Acts only with both a service and a new list. Both callers set the activity's playlist
        // field to the new list beforehand. When the service's list differs from that field by
        // isEqualTo yet isSamePlaylist matches it, the new list's current index is set to the
        // service's track. The index comes from the service list when it points at the current
        // item, else from searching the new list by item, then by URI. Example: item X at service
        // index 4 becomes current index 6 in the new list. The player state is copied whenever the
        // service has a list.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if ( currentPlaylist != null )
            {
                Playlist.ensureInitialized();

                if ( !currentPlaylist.isEqualTo(playlist) )
                {
                    if ( !currentPlaylist.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();

                    if ( index == -1
                         || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if ( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the one toast is created on first use and only its text
     * is replaced afterwards.
     */
    private void showToast(String message)
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast
                        .makeText(
                                this,
                                "",
                                Toast.LENGTH_SHORT);
            }

            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the playlist's current index. When the adapter has an item at that index and the
     * service exists, it hands the list over and sends PLAY with the index. Dropping
     * trackTitleView lets the next updateNowPlaying set the title; when the service is not bound,
     * the same intent also binds it, and audioConnection refreshes the screen. Without an item or
     * service, only the index changes.
     */
    private void playTrack(int index)
    {
        if ( playlist != null )
        {
            playlist
                    .setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

        AudioItem mediaItem = adapter != null
                ? (AudioItem)adapter
                .getItem(index) : null;

        if ( mediaItem != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if ( !serviceBound )
            {
                bindPending = true;
                bindService(intent,
                        audioConnection,
                        BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Parent classes for navigation come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        android.content.res.Resources resources = getResources();
        int classesResId = R.array.activity_000_classes;

        String[] classNames = resources.getStringArray(classesResId);

        return classNames;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService with a START intent carrying player type 3, unless a bind exists or is on
     * its way. It registers the player, ringtone and playlist receivers once each, then refreshes
     * the now-playing area.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(
                this);

        if ( !serviceBound && !bindPending )
        {
            bindPending = true;

            final Intent intent = new Intent("com.pritafen.japanesemeditationmusic.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if ( audioReceiver == null )
        {
            // Listen for state changes of the player managed by AudioService.

            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver(
                        audioReceiver, intentFilter);
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction(
                            "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction(
                            "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction(
                            "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction(
                            "com.pritafen.japanesemeditationmusic.Radio248766.PlaylistManager.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver =
                    new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
            {
                broadcastManager
                        .registerReceiver(
                                playlistReceiver,
                                intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves the list's scroll state each time the activity pauses.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance =
                false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reverses onStart. It saves an expandable playlist when the manager is not busy, cancels the
     * cache task, unbinds the audio service, unregisters the three receivers and stops the
     * progress chain. The cached title and seek bar views are dropped so they are looked up again,
     * and the spinner is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Radio248766_PlaylistManager.isBusy(this) )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is undone as well as a completed one.
        if ( serviceBound || bindPending )
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(
                    audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Shows a message with OK and Cancel. Both buttons call the same listener, which tells them
     * apart by its which argument; dismissing the dialog any other way calls the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesClickListener)
                .setNegativeButton(android.R.string.cancel, yesClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A background of -1 leaves the controls' color unchanged. The foreground color always goes to
     * applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;

            LinearLayout section = (LinearLayout)findViewById(R.id.music_controls);

            if ( section != null )
            {
                section.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * Tints the play, pause and stop images and colors the title and time text with the primary
     * color. For -1, the primary color comes from the toolbar theme when that attribute resolves;
     * otherwise the previous primaryColor is kept.
     */
    private void applyToolbarColors(int newPrimaryColor)
    {
        if ( newPrimaryColor == -1 )
        {
            // Fall back to the toolbar theme's color, if there is one.
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 )
            {
                newPrimaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                primaryColor = newPrimaryColor;
            }
        }
        else
        {
            primaryColor = newPrimaryColor;
        }

        // The accent defaults to the primary color and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        accentColor = primaryColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 )
        {
            accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);

        if ( playImage != null )
        {
            playImage
                    .setColorFilter(
                            primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if ( pauseImage != null )
        {
            pauseImage
                    .setColorFilter(
                            primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);

        if ( titleText != null )
        {
            titleText
                    .setTextColor(
                            primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if ( timeCurrent != null )
        {
            timeCurrent
                    .setTextColor(
                            primaryColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);

        if ( stopImage != null )
        {
            stopImage
                    .setColorFilter(
                            primaryColor,
                            PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Example: with lastBadHtml "u1", the URI "u2" counts as new and "u1" does not; a null URI
     * never counts as new.
     */
    private boolean isNewHtml(String uri)
    {
        // A URI is new unless it is the last one whose info couldn't be retrieved.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Cancels a running info fetch before the activity goes away, and drops the item and service
     * references.
     */
    @Override
    public void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists only. On return to the activity, expansion is re-run when the
     * manager reports EXPANDED, and the list is reloaded with a one-day max age when it reports
     * SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Radio248766_PlaylistManager
                    .getStatus(this);

            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }

            if ( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from the
     * live view and written only while the dialog is shown; otherwise no offset is stored, and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem item = gettingTrackItem;

        if ( item != null )
        {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);

        outState.putString("TrackInfoDescription",
                trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows the content ad again once a delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager
                .showContentAd(
                        this,
                        (LinearLayout)findViewById(
                                R.id.contentAdLayout));
    }

    /**
     * Applies player broadcasts to the screen, ignoring all of them while the service holds
     * another playlist. State changes update the title, buttons, blink and seek bar, then redraw
     * the list. Position updates set the seek bar and time, text changes set the title, and errors
     * show their message as the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ( !isCurrentPlaylistActive() )
            {
                return;
            }

            if ( "com.pritafen.japanesemeditationmusic.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateString =
                        intent.getStringExtra(
                                "com.pritafen.japanesemeditationmusic.extra.STATE");
                intent.getIntExtra(
                        "com.pritafen.japanesemeditationmusic.extra.PLAYER_TYPE",
                        0);
                // The STATE extra holds the name of an AudioService.PlayerState constant.
                AudioService.PlayerState state =
                        AudioService.PlayerState
                                .valueOf(
                                        stateString);

                switch ( state )
                {
                    case Preparing:
                    {
                        // Preparing shows the new track's title and the pause button, and resets
                        // the time and seek bar to 0.
                        if ( audioService != null )
                        {
                            setTrackTitle(
                                    audioService
                                            .getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ( timeBlinker != null && currentTimeView != null )
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek bar and time.

                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }
                    // Stopped looks up the seek bar if needed, resets time and progress, shows
                    // play, and clears the title unless it is the no_track text.
                    case Stopped:
                    {
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ( timeBlinker != null && currentTimeView != null )
                        {
                            timeBlinker.stop();
                            currentTimeView
                                    .setVisibility(
                                            View.VISIBLE);
                        }

                        if ( statusText != null
                             && !statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Playing refreshes the whole now-playing area, which also starts the progress
                    // chain.
                    case Playing:
                    {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if ( timeBlinker != null && currentTimeView != null )
                        {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused shows play and starts blinking the time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if ( timeBlinker != null )
                        {
                            timeBlinker.start();
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // The list is redrawn after each state change so rows can show the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if ( adapter != null )
                {
                    adapter
                            .notifyDataSetChanged();
                }
            }
            else if ( "com.pritafen.japanesemeditationmusic.broadcast.POSITION_CHANGED".equals(action) )
            {
                // Update the seek bar and time.

                if ( seekBar != null )
                {
                    int position =
                            intent.getIntExtra(
                                    "com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int currentTime =
                            intent.getIntExtra(
                                    "com.pritafen.japanesemeditationmusic.extra.SEEK_POSITION",
                                    0);
                    setTimeText(TimeFormatter.format(currentTime));
                }
            }
            else if ( "com.pritafen.japanesemeditationmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String text =
                        intent.getStringExtra(
                                "com.pritafen.japanesemeditationmusic.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped, with the title showing something other than no_track, clears
                // the title instead. Example: stopped with the title "Song A", an incoming "Song
                // B" leads to an empty title.
                if ( text == null || text.length() == 0 )
                {
                    text = getString(R.string.no_track);
                }
                else if ( audioService != null
                          && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                          && statusText != null
                          && !statusText.equals(getString(R.string.no_track)) )
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ( "com.pritafen.japanesemeditationmusic.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if ( "com.pritafen.japanesemeditationmusic.broadcast.ERROR".equals(action) )
            {
                String message =
                        intent.getStringExtra(
                                "com.pritafen.japanesemeditationmusic.extra.ERROR_MESSAGE");

                if ( message != null )
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks the time view up on first use; without it, the text is dropped.
     */
    private void setTimeText(String text)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText(text);
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();

            if ( !"com.pritafen.japanesemeditationmusic.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.pritafen.japanesemeditationmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist and the cached files in the
     * background, returning whether any entry changed. With the audio service bound, it also syncs
     * the playing, streaming or paused status of the current track, and stops entries that claim
     * to play other tracks. It starts queued downloads when auto-download is on. Without the audio
     * service, only file existence is reconciled.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Radio248766 activity;

        @Override
        protected final Object doInBackground(Object[] items)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean scanned = false;

            // Needs both a playlist and a bound cache service.
            if ( currentPlaylist != null && activity.cacheService != null )
            {
                boolean cacheEnabled =
                        NetworkState.isCacheEnabled();
                boolean autoDownloadEnabled =
                        NetworkState.isAutoDownloadEnabled();

                // Synchronize each cache item with its playlist item.
                if ( activity.audioService != null )
                {
                    // The service's current item is used for comparison only when the service
                    // holds the same playlist; otherwise AudioItem.empty() is used.
                    boolean samePlaylist = activity
                            .playlist.isSamePlaylist(
                            activity
                                    .audioService
                                    .getPlaylist());
                    AudioItem mediaItem =
                            samePlaylist ? activity
                                    .audioService
                                    .getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity
                            .playlist.size();

                    // Cancellation is checked for each item, so cancelling from onStop stops the
                    // pass between entries.
                    for ( int index = 0; index < trackCount
                                         && !isCancelled(); index++ )
                    {
                        AudioItem item = activity
                                .playlist.getItem(index);

                        if ( item != null )
                        {
                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(
                                    mediaItem);

                            if ( activity
                                    .cacheService
                                    .containsItem(key) )
                            {
                                CacheItem cacheItem =
                                        activity
                                                .cacheService
                                                .getCacheItem(
                                                        key);

                                // An entry marked downloaded whose file is missing, or whose cache
                                // is disabled, is marked not downloaded.
                                if ( cacheItem.downloaded )
                                {
                                    // A downloaded item whose file is missing gets reset.

                                    boolean exists =
                                            cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                                .getCachedFilePath(cacheItem.fileName)).exists();

                                    if ( !exists )
                                    {
                                        activity
                                                .cacheService
                                                .setItemDownloaded(key, false);
                                        scanned = true;
                                    }
                                }
                                else if ( cacheItem.state
                                          == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // An entry in the DOWNLOADED state without the downloaded flag
                                    // gets the flag when its file exists; otherwise its state goes
                                    // to NONE.
                                    boolean exists =
                                            cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                                .getCachedFilePath(cacheItem.fileName)).exists();

                                    if ( exists )
                                    {
                                        activity
                                                .cacheService
                                                .setItemDownloaded(key, true);
                                    }
                                    else
                                    {
                                        activity
                                                .cacheService
                                                .setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    scanned = true;
                                }

                                CacheItem.CacheState state =
                                        cacheItem.state;

                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable, non-live items.
                                if ( autoDownloadEnabled && state == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item
                                            .isDownloadable()
                                         && !item
                                            .source
                                            .isLiveStream() )
                                    {
                                        activity
                                                .cacheService
                                                .download(key);
                                    }
                                }
                                else if ( (state == CacheItem.CacheState.PLAYING
                                           || state == CacheItem.CacheState.STREAMING)
                                          && (!samePlaylist || !currentTrack) )
                                {
                                    // Only the current item may be playing or streaming.
                                    activity
                                            .cacheService
                                            .setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    scanned = true;
                                }
                            }

                            // The current track of the same list takes its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            if ( samePlaylist && currentTrack )
                            {
                                if ( activity
                                        .audioService
                                        .isPlaying() )
                                {
                                    if ( activity
                                            .audioService
                                            .isStreaming() )
                                    {
                                        activity
                                                .cacheService
                                                .setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity
                                                .cacheService
                                                .setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    scanned = true;
                                }
                                else if ( activity
                                        .audioService
                                        .isPaused() )
                                {
                                    activity
                                            .cacheService
                                            .setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    scanned = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio service is not bound.

                    int trackCount = activity
                            .playlist.size();

                    // With the audio service unbound, only the downloaded flag and the state are
                    // checked against the cached files.
                    for ( int index = 0; index < trackCount
                                         && !isCancelled(); index++ )
                    {
                        AudioItem item = activity
                                .playlist.getItem(index);

                        if ( item != null )
                        {
                            String key =
                                    item.uri;

                            if ( activity
                                    .cacheService
                                    .containsItem(key) )
                            {
                                CacheItem cacheItem =
                                        activity
                                                .cacheService
                                                .getCacheItem(
                                                        key);

                                if ( cacheItem.downloaded )
                                {
                                    boolean exists =
                                            cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                                .getCachedFilePath(cacheItem.fileName)).exists();

                                    if ( !exists )
                                    {
                                        activity.cacheService.setItemDownloaded(key, false);
                                        scanned = true;
                                    }
                                }
                                else if ( cacheItem.state
                                          == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean exists =
                                            cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                                .getCachedFilePath(cacheItem.fileName)).exists();

                                    if ( exists )
                                    {
                                        activity
                                                .cacheService
                                                .setItemDownloaded(key, true);
                                    }
                                    else
                                    {
                                        activity
                                                .cacheService
                                                .setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    scanned = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.cacheService;
            }

            return scanned;
        }

        /**
         * Redraws the list only when the task was not cancelled and the pass changed an entry.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean scanned = (Boolean)result;

            if ( !isCancelled() && scanned && activity.playlistView != null )
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
